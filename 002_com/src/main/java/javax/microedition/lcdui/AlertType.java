/*
 * Defines five fixed alert kinds as shared instances, each carrying the number the phone knows it
 * by. playSound hands the instance to Display.playAlertSound, which can read that number back
 * through getType.
 */
package javax.microedition.lcdui;

/**
 * The kind of an Alert, which picks the sound the phone plays for it.
 */
public class AlertType {

    /** An informative alert. */
    public static final AlertType INFO = new AlertType(1);

    /** A warning of a possibly dangerous operation. */
    public static final AlertType WARNING = new AlertType(2);

    /** An error. */
    public static final AlertType ERROR = new AlertType(3);

    /** An event the user was waiting for, such as an alarm. */
    public static final AlertType ALARM = new AlertType(4);

    /** The confirmation of a user action. */
    public static final AlertType CONFIRMATION = new AlertType(5);

    /** The number the phone knows this type by. */
    private final int type;

    protected AlertType() {
        // A subclass instance always carries 0, which getType reports as an application-defined
        // type. Only this class can create instances with other numbers, because the numbering
        // constructor is private.
        this(0);
    }

    private AlertType(int type) {
        this.type = type;
    }

    /**
     * Asks the phone to play the sound of this type on the given display.
     *
     * @return true if the sound was sent, false if the display is in the background or painting
     *         is suspended
     * @exception NullPointerException if display is null
     */
    public boolean playSound(Display display) {
        // The null check comes before the sound call, so a null display fails here with a plain
        // NullPointerException.
        if (display == null) {
            throw new NullPointerException();
        }
        return display.playAlertSound(this);
    }

    /**
     * The number sent to the phone: 1 info, 2 warning, 3 error, 4 alarm, 5 confirmation, 0 for an
     * application-defined type.
     */
    int getType() {
        return type;
    }
}
