/*
 * Holds a visual style made of ARGB color defaults, state bit constants and a mode field, along
 * with drawing and sizing hooks. Here paint and setMode do nothing and isFocusable reports false.
 * createBounds returns a new Rect2 built from the given rect, and createPadding returns a fresh
 * Vector2, so subclasses have to supply the real behavior.
 */
package com.nokia.phone.sdk.prototype.style;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;

public class Style {

    public static final int FOCUSED = 0x000001;
    public static final int HIGHLIGHTED = 0x000002;
    public static final int PRESSED = 0x000004;
    
    public static final int FLAG_16 = 0x000010;
    public static final int FLAG_32 = 0x000020;
    public static final int FLAG_64 = 0x000040;
    
    /**
     * Each default has 0xFF in the top byte, which is the alpha channel when colors are packed as
     * 0xAARRGGBB.
     */
    public int backgroundColor = 0xFF000000;
    public int foregroundColor = 0xFFFFFFFF;
    public int shadowColor = 0xFF0F0F0F;
    public int highlightColor = 0xFF101010;
    public int borderColor = 0xFF111111;
    public int textColor = 0xFFFFFFFF;
    
    public int mode;

    public Style() {
    }

    public Style(int value) {
    }

    public Style(int value, int other) {
    }

    public boolean isFocusable() {
        return false;
    }

    public void setMode(int flags) {

    }

    public void paint(GDIGraphics gfx, Rect2 rect) {

    }

    public Rect2 createBounds(Rect2 rect) {
        return new Rect2(rect);
    }

    public Vector2 createPadding() {
        return new Vector2();
    }

}
