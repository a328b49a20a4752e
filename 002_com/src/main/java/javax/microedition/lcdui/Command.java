/*
 * Describes a user action that the application fixes once: two labels, a type and a priority. The
 * constructor checks them a single time and exposes them only through getters. Package code
 * numbers each command in the current command set through setInternalID and reads that number back
 * with getID. It also uses the package-private flags to mark commands it added itself or wants
 * placed on a particular key.
 */
package javax.microedition.lcdui;

/**
 * A semantic action the user can choose: a label, an optional long label, a type and a priority.
 * The phone decides where it appears (soft key or menu).
 */
public class Command {

    /** An application-defined command for the current screen. */
    public static final int SCREEN = 1;

    /** Goes back to the previous screen. */
    public static final int BACK = 2;

    /** A negative answer to a dialog. */
    public static final int CANCEL = 3;

    /** A positive answer to a dialog. */
    public static final int OK = 4;

    /** Asks for help. */
    public static final int HELP = 5;

    /** Stops a running operation. */
    public static final int STOP = 6;

    /** Leaves the application. */
    public static final int EXIT = 7;

    /** A command for the focused item. */
    public static final int ITEM = 8;

    /** The label shown on the soft key; the implementation may change it (for example Mark/UnMark). */
    String shortLabel;

    /** The label shown in menus, or null. */
    String longLabel;

    /** One of the type constants. */
    private int commandType;

    /** Lower values are more important. */
    private int priority;

    /** The number Display gives the command in the current command set; -1 when not numbered. */
    private int id = -1;

    /** Set by Display when the command came from getInternalCommands(). */
    boolean internalCommand;

    /** Asks the phone to put the command on the right soft key. */
    boolean forcedRight;

    /** Asks the phone to put the command on the middle (select) key. */
    boolean forcedMiddle;

    /**
     * Creates a command with a short label only.
     *
     * @exception NullPointerException if label is null
     * @exception IllegalArgumentException if commandType is not one of the type constants
     */
    public Command(String label, int commandType, int priority) {
        // Passes a null long label, so menus show only the short label.
        this(label, null, commandType, priority);
    }

    /**
     * Creates a command with a short and a long label.
     *
     * @exception NullPointerException if shortLabel is null
     * @exception IllegalArgumentException if commandType is not one of the type constants
     */
    public Command(String shortLabel, String longLabel, int commandType, int priority) {
        if (shortLabel == null) {
            throw new NullPointerException();
        }
        // The type constants run without gaps from SCREEN (1) to ITEM (8), so this range check
        // rejects every other value. For example, 0 and 9 both throw. The priority is not checked
        // and may be any int, including a negative one.
        if (commandType < SCREEN || commandType > ITEM) {
            throw new IllegalArgumentException();
        }
        // The check above keeps shortLabel non-null; longLabel may stay null.
        this.shortLabel = shortLabel;
        this.longLabel = longLabel;
        this.commandType = commandType;
        this.priority = priority;
    }

    public String getLabel() {
        return shortLabel;
    }

    public String getLongLabel() {
        return longLabel;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns the number package code assigned, or the initial -1 if the command was never
     * numbered.
     */
    int getID() {
        return id;
    }

    /**
     * Package code writes this number; the application cannot reach it.
     */
    void setInternalID(int id) {
        this.id = id;
    }
}
