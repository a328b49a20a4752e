/*
 * Checked base exception for record store failures; the other record store exceptions extend it.
 */
package javax.microedition.rms;

/**
 * Thrown when a record store operation fails.
 */
public class RecordStoreException extends Exception {

    public RecordStoreException() {
        super();
    }

    public RecordStoreException(String message) {
        super(message);
    }
}
