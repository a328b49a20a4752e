/*
 * Draws a text caret as a vertical line, colored either by the owner TextArea's foreground and
 * background or by its own two colors. CARET_CHOOSE makes it blink by drawing only on alternate
 * calls.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

public class Caret
{
    /**
     * @internal
     */
    public static final int CARET_ERASE  = 0;

    /**
     * @internal
     */
    public static final int CARET_DRAW   = 1;

    /**
     * @internal
     */
    public static final int CARET_CHOOSE = 2;

    protected int     colorOn;
    protected int     colorOff;

    protected boolean isOn;
    /**
     * True when built by the no-argument constructor; the colors are then read from the owner on
     * each draw.
     */
    protected boolean useOwnerColors;

    /**
     * @internal
     */
    public Caret()
    {
        useOwnerColors = true;
    }

    /**
     * @internal
     */
    public Caret(int colorOn, int colorOff)
    {
        this.colorOn = colorOn;
        this.colorOff = colorOff;
        useOwnerColors = false;
    }

    /**
     * @internal
     */
    public synchronized void draw(GDIGraphics g, int drawmode, int startPos, short x, short y, short height, TextArea owner)
    {
        int fg = (useOwnerColors) ? owner.getForeground() : colorOn;
        int bg = (useOwnerColors) ? owner.getBackground() : colorOff;
        switch (drawmode)
        {
        case CARET_ERASE:
            g.setColor(bg);
            break;

        case CARET_DRAW:
            g.setColor(fg);
            break;

        // When on, draws in the foreground and turns off; when off, it only turns on and draws
        // nothing.
        case CARET_CHOOSE:
            if (isOn)
            {
                g.setColor(fg);
                isOn = !isOn;
            }
            else
            {
                isOn = !isOn;
                return;
            }
            break;
        }
        // Centers the caret on the font height within the row: height 20 and font 14 give an inset
        // of 3, so the line runs from y+3 to y+17. A font taller than the row clamps the inset to
        // 0.
        int iincr = (height - owner.getFont().getHeight()) / 2;
        iincr = (iincr < 0) ? 0 : iincr;
        g.drawLine(x, y + iincr, x, (short) (y + height - iincr));
    }
}
