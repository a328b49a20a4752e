/*
 * Draws rectangular frames with GDIGraphics.drawRect, casting every coordinate to short.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

/**
 * @internal
 */
public class Border
{
    public static void drawLineBorder(GDIGraphics g,int color, int thickness,int x,int y,int width,int height)
    {
        g.setColor(color);

        // Each pass insets one pixel per side, so thickness 2 at width 10 draws widths 10 and 8;
        // thickness 0 draws nothing.
        for (int i = 0;i < thickness;i++)
        {
            g.drawRect((short)(x+i),(short) (y+i), (short)(width - 2 * i),(short) (height - 2 * i));
        }
    }

    public static void drawBorderType2(GDIGraphics g,int color1, int color2,int x,int y,int width,int height)
    {
        // The inner frame ends one pixel inside the outer one on each side.
        g.setColor(color2);
        g.drawRect((short)(x+1),(short) (y+1), (short)(width - 3),(short) (height - 3));
        g.setColor(color1);
        g.drawRect((short)(x),(short) (y), (short)(width -1),(short) (height -1));
    }



}
