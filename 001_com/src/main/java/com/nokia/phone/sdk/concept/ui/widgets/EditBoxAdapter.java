/*
 * Declares the calls an edit box makes back into whatever shows it, with no state or behaviour of
 * its own. Each owner supplies a subclass that answers from its own display, indicators and
 * repaint logic. The edit box code therefore stays the same whichever owner it sits in.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Connects an EditBoxImpl to the screen or item that shows it. The edit box reaches the display,
 * the status zone and the repaint machinery of its owner only through this adapter; TextBox and
 * TextField each provide one.
 */
public abstract class EditBoxAdapter
{
    /**
     * There is nothing for subclasses to pass up, since the adapter keeps no fields.
     */
    public EditBoxAdapter()
    {
    }

    /**
     * The display the owner is shown on, or null while it is not shown.
     */
    public abstract Display getDisplay();

    /**
     * Asks the owner to repaint the edit box.
     */
    public abstract void callRepaint();

    /**
     * Called after the text was changed by the user.
     */
    public abstract void notifyContentChanged();

    /**
     * The system key (1 power, 2 send, 3 end, 4 clear, 0 none) behind a key code.
     */
    public abstract int getSystemKey(int keyCode);

    /**
     * Shows the given input mode in the owner's indicators.
     */
    public abstract void showInputMode(int inputMode);

    /**
     * Shows displayable on display, after the owner has refreshed its commands.
     */
    public abstract void setCurrent(Displayable displayable, Display display);

    /**
     * True when the owner shows its own indicators; the edit box then raises no alert of its
     * own when the text reaches its maximum size.
     */
    public abstract boolean hasIndicators();
}
