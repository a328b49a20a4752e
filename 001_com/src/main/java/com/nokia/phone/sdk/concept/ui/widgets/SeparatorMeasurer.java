/*
 * Holds one overridable test per character and no state, so one measurer can serve any number of
 * views.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

/**
 * Tells a TextView where words end, so a line that runs out of room is wrapped after the last
 * separator instead of inside a word. Line breaks are handled by the view itself before it asks.
 * A view may be given another measurer through setSeparatorMeasurer.
 */
public class SeparatorMeasurer
{
    /**
     * Spaces of every kind (the plain space, tab, no-break and the other Unicode space
     * separators) end a word.
     */
    public boolean isWordSeparator(char c)
    {
        // Tab is tested on its own because Character.isSpaceChar does not count it as a space.
        return c == '\t' || Character.isSpaceChar(c);
    }
}
