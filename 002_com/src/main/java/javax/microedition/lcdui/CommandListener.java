package javax.microedition.lcdui;

/**
 * Receives the commands the user chooses on a Displayable.
 */
public interface CommandListener {

    /**
     * Called when command c was chosen on displayable d.
     */
    void commandAction(Command c, Displayable d);
}
