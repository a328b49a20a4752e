/*
 * Record store exception for a record id that names no record; getRecord throws it.
 */
package javax.microedition.rms;

/**
 * Thrown when a record id does not name a record of the store.
 */
public class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException() {
        super();
    }

    public InvalidRecordIDException(String message) {
        super(message);
    }
}
