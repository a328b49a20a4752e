/*
 * Thrown by openRecordStore, with the store name as message, when the folder is absent and
 * creation was not asked for.
 */
package javax.microedition.rms;

/**
 * Thrown when the record store asked for does not exist.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

    public RecordStoreNotFoundException() {
        super();
    }

    public RecordStoreNotFoundException(String message) {
        super(message);
    }
}
