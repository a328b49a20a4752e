/*
 * Records one of four display states for an item and turns it into margins read from the shared
 * Theme. The painting hooks do nothing, computeBounds returns a copy of its argument, and
 * adjustBounds and getPreferredSize return null, so subclasses must supply any real behaviour. The
 * theme is fetched once per instance, at construction.
 */
package com.nokia.phone.sdk.prototype.decor;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.insets.Insets;

public class ItemState
{
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_SHOWN = 1;
    public static final int STATE_FOCUSED = 2;
    public static final int STATE_PRESSED = 3;

    /**
     * Any int is accepted; values outside 0..3 get zero margins from getMargins.
     */
    private int state = STATE_HIDDEN;
    private Theme theme = null;

    public ItemState()
    {
        theme = ThemeFactory.getInstance();
    }

    public ItemState(int s)
    {
        state = s;
        theme = ThemeFactory.getInstance();
    }

    public void paintBackground(GDIGraphics g, Rect2 rect)
    {
    }

    public void paintContent(GDIGraphics g, Rect2 rect, boolean selected)
    {
    }

    public void paintBorder(GDIGraphics g, Rect2 rect)
    {
    }

    public Rect2 computeBounds(Rect2 b)
    {
        return new Rect2(b);
    }

    public Rect2 adjustBounds(Rect2 b)
    {
        return null;
    }

    public void setState(int st)
    {
        state = st;
    }

    public Dimension getPreferredSize()
    {
        return null;
    }

    /**
     * Outside mode 0 the theme's insets are returned whatever the state. In mode 0, SHOWN reads
     * the ITEM_MARGIN metrics, FOCUSED reads the ITEM_SELECTION metrics, PRESSED returns the theme
     * insets, and HIDDEN or any unknown value gets zero on every side. Each metric-based case
     * builds a new Insets.
     */
    public Insets getMargins()
    {
        if (ThemeFactory.mode != 0) return theme.getInsets();
        switch (state) {
            case STATE_SHOWN: {
                Insets ret = new Insets();
                ret.left = theme.getMetric(ResourceIds.ITEM_MARGIN_LEFT);
                ret.right = theme.getMetric(ResourceIds.ITEM_MARGIN_RIGHT);
                ret.top = theme.getMetric(ResourceIds.ITEM_MARGIN_TOP);
                ret.bottom = theme.getMetric(ResourceIds.ITEM_MARGIN_BOTTOM);
                return ret;
            } case STATE_FOCUSED: {
                Insets ret = new Insets();
                ret.left = theme.getMetric(ResourceIds.ITEM_SELECTION_LEFT);
                ret.right = theme.getMetric(ResourceIds.ITEM_SELECTION_RIGHT);
                ret.top = theme.getMetric(ResourceIds.ITEM_SELECTION_TOP);
                ret.bottom = theme.getMetric(ResourceIds.ITEM_SELECTION_BOTTOM);
                return ret;
            } case STATE_PRESSED: {
                return theme.getInsets();
            }

            default: {
                Insets ret = new Insets();
                ret.left = 0;
                ret.right = 0;
                ret.top = 0;
                ret.bottom = 0;
                return ret;
            }
        }
    }

    public int getState()
    {
        return state;
    }
}
