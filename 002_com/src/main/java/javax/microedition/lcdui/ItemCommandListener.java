package javax.microedition.lcdui;

/**
 * Receives the commands the user chooses on an Item.
 */
public interface ItemCommandListener {

    /**
     * Called when command c was chosen on item.
     */
    void commandAction(Command c, Item item);
}
