package com.nokia.phone.sdk.prototype.insets;

import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.widget.Widget;

/**
 * Used for defining the margins of a bounding rectangle.
 */
public class Insets {

    /**
     * The left side margin.
     */
    public int left;

    /**
     * The right side margin.
     */
    public int right;

    /**
     * The top side margin.
     */
    public int top;

    /**
     * The bottom side margin.
     */
    public int bottom;

    public static boolean swapped;

    /**
     * Creates an Insets object with all margins set to zero.
     */
    public Insets() {
    }

    /**
     * Creates an Insets object with the same values as the given Insets. This
     * is basicly a copy operation.
     * 
     * @param insets
     *            The Insets that gives the values of this Insets.
     */
    public Insets(final Insets insets) {
        boolean temp = swapped;
        this.left = insets.left;
        this.right = insets.right;
        this.top = insets.top;
        this.bottom = insets.bottom;
        if (Widget.swapPhase) swapped = !temp;
    }

    /**
     * Creates and returns a new Rect2 instance with bounds of the specified
     * one, having margins taken off.
     * 
     * @param rect
     *            the specified Rect2 that will be decreased by margins to the
     *            new one
     */
    public Rect2 applyTo(final Rect2 rect) {
        boolean temp = swapped;
        Rect2 ret = new Rect2();
        ret.set(rect);
        ret.topLeft.x += left;
        ret.topLeft.y += top;
        ret.bottomRight.x -= right;
        ret.bottomRight.y -= bottom;
        if (temp) Widget.swapPhase = !Widget.swapPhase;
        return ret;
    }

    /**
     * Return the dimension of the inset.
     * 
     * @return Dimension of the inset
     */
    public Dimension getSize() {
        return new Dimension(left + right, top + bottom);
    }
}
