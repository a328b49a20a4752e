package javax.microedition.lcdui;

/**
 * Told when the user changed the state of an item in a Form.
 */
public interface ItemStateListener {

    /**
     * Called when the state of item changed.
     */
    void itemStateChanged(Item item);
}
