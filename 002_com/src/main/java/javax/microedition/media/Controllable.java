package javax.microedition.media;

/**
 * An object that hands out controls for the media it processes.
 */
public interface Controllable {

    /**
     * Returns every control this object supports; an empty array if it supports none.
     */
    Control[] getControls();

    /**
     * Returns the control of the given type, or null if it is not supported. The type is the
     * control's interface name, fully qualified or (for the standard controls) short.
     */
    Control getControl(String controlType);
}
