/*
 * Base class for the form test MIDlets. startApp fetches the Display before calling start, so
 * start and later handlers can use display. Exit ends the MIDlet; every other command goes to the
 * overridable command method. Item state changes print "read changed=LABEL" lines, which
 * ScreenJobsTest.Run.reads parses.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * Base of the test MIDlets of ScreenJobsTest. What a MIDlet reads back goes to standard output as
 * "read KEY=VALUE"; its commands other than Exit go to command(c, d).
 */
abstract class JobMIDlet extends MIDlet implements CommandListener, ItemStateListener {
    final Command exit = new Command("Exit", Command.EXIT, 1);
    Display display;

    protected void startApp() {
        display = Display.getDisplay(this);
        start();
    }

    abstract void start();

    void command(Command c, Displayable d) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            // Calling notifyDestroyed ends the MIDlet without going through destroyApp.
            notifyDestroyed();
        } else {
            command(c, d);
        }
    }

    public void itemStateChanged(Item item) {
        out("changed", item.getLabel());
    }

    /** Adds Exit and the commands and makes this MIDlet the listener of the screen. */
    <T extends Displayable> T listen(T d, Command... commands) {
        d.addCommand(exit);
        for (int k = 0; k < commands.length; k++) {
            d.addCommand(commands[k]);
        }
        d.setCommandListener(this);
        // Only a Form takes an item state listener, so Lists and other screens report commands
        // only.
        if (d instanceof Form) {
            ((Form) d).setItemStateListener(this);
        }
        return d;
    }

    static void out(String key, Object value) {
        System.out.println("read " + key + "=" + value);
    }

    /** Reports the exception a harmless mistake gave. */
    static void mistake(String key, RuntimeException e) {
        // Only the simple class name is printed, for example "read
        // mistake.form=IndexOutOfBoundsException".
        out("mistake." + key, e.getClass().getSimpleName());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
