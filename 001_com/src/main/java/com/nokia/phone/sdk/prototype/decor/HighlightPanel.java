/*
 * A widget that hands its background painting to an ItemState. The state paints the content first.
 * Then, in non-zero theme mode or when the widget is opaque, the rectangle from the state's
 * computeBounds is filled with colour -1.
 */
package com.nokia.phone.sdk.prototype.decor;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class HighlightPanel extends Widget
{
    protected ItemState info = new ItemState();
    protected Theme theme;

    public HighlightPanel()
    {
        theme = ThemeFactory.getInstance();
    }

    public HighlightPanel(ItemState state)
    {
        info = state;
        theme = ThemeFactory.getInstance();
    }

    /**
     * Replaces the state object rather than updating it, so a reference obtained earlier from
     * getInfo no longer affects painting.
     */
    public void setState(int state)
    {
        info = new ItemState(state);
    }

    public ItemState getInfo()
    {
        return info;
    }

    /**
     * The fill uses the widget's own bounds rather than rect, with width and height taken from the
     * corner differences.
     */
    protected void paintBackground(GDIGraphics g, Rect2 rect)
    {
        Rect2 myRegion = getBounds();

        info.paintContent(g, rect, isSelected());

        if (ThemeFactory.mode != 0 || isOpaque()) {
            Rect2 region = info.computeBounds(myRegion);
            g.setColor(-1);
            g.fillRect(region.topLeft.x, region.topLeft.y,
                region.bottomRight.x - region.topLeft.x,
                region.bottomRight.y - region.topLeft.y);
        }
    }
}
