/*
 * Declares a control with a display component, obtained from initDisplayMode with a mode and a
 * mode-specific argument.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * A control that has a user interface component.
 */
public interface GUIControl extends Control {

    /** Mode in which initDisplayMode returns a GUI primitive (an lcdui Item). */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
