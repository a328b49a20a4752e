package com.nokia.phone.sdk.prototype.style;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.widget.Widget;

/**
 * Style of UI components.
 */
public class Style {
    /** Component background(fill) color. */
    public int backColor = 0xFF000000;
    /** Text color. */
    public int textColor = 0xFFFFFFFF;
    /** Used for border and text highlighting. */
    public int highlightColor = 0xFF0F0F0F;
    /** Used for border and text shadowing. */
    public int shadowColor = 0xFF101010;
    /** Used for border and text dimming. */
    public int dimColor = 0xFF111111;
    /** Text color of selected items. */  
    public int selectedTextColor = 0xFFFFFFFF;
    public int anchorFlags;
    /**
     * Each anchor is a separate bit, so anchors combine with OR into anchorFlags.
     */
    public static final int ANCHOR_TOP      = 0x0001;
    public static final int ANCHOR_LEFT     = 0x0002;
    public static final int ANCHOR_RIGHT    = 0x0004;
    public static final int ANCHOR_BOTTOM   = 0x0010;
    public static final int ANCHOR_CENTER   = 0x0020;
    public static final int ANCHOR_BASELINE = 0x0040;
    /**
     * Shared by all instances, so every constructor call below changes it globally.
     */
    public static boolean toggled;
    
    
    public Style() {
    }

    public Style(int mask) {
        boolean oldVal = toggled;
        // Flips the shared toggle only while Widget.swapPhase is set.
        if (Widget.swapPhase) {
            toggled = !oldVal;
        }
    }

    public Style(int mask, int options) {
        boolean oldVal = toggled;
        // Flips Widget.swapPhase only while the shared toggle is set.
        if (oldVal) {
            Widget.swapPhase = !Widget.swapPhase;
        }
    }
    
    public void setAnchor(int anchors) {
    }
    public boolean isEnabled() {
        return false;
    }
    public void paint(GDIGraphics g, Rect2 rect) {
    }

    /**
     * @return Dimension
     */
    public Dimension createItemData() {
        // Returns a new instance on each call.
        return new Dimension();
    }

    /**
     * @param src
     * @return Rect2 
     */
    public Rect2 copyItem(Rect2 src) {
        // Returns a new Rect2 built from src, not src itself.
        return new Rect2(src);
    }
}
