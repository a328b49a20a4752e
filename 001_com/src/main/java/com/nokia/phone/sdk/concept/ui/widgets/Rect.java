/*
 * A mutable rectangle with public fields, set directly or through set. contains, intersects and
 * doUnion all treat a width or height of zero or less as empty before doing any arithmetic.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

/**
 * A rectangle held as its top-left corner and its size. It is the base of Window and of the
 * Form's layout elements, and the window manager keeps its dirty region in one.
 * A rectangle with a width or height of zero or less is empty: it contains no point and meets
 * no other rectangle.
 */
public class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    public void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The right and bottom edges are outside: (x + width, y) is not contained.
     */
    public boolean contains(int px, int py)
    {
        // Example: Rect(0, 0, 10, 5) contains (9, 4) but not (10, 4) or (9, 5).
        return width > 0 && height > 0
            && px >= x && px < x + width
            && py >= y && py < y + height;
    }

    /**
     * True when the two areas share at least one point; touching edges do not count.
     */
    public boolean intersects(int rx, int ry, int rw, int rh)
    {
        if (width <= 0 || height <= 0 || rw <= 0 || rh <= 0)
            return false;
        // Two spans overlap when each one starts before the other ends. (0, 0, 10, 10) and (10, 0,
        // 5, 5) only touch, because 10 < 10 is false.
        return rx < x + width && x < rx + rw
            && ry < y + height && y < ry + rh;
    }

    public boolean intersects(Rect r)
    {
        return intersects(r.x, r.y, r.width, r.height);
    }

    /**
     * Grows this rectangle to the smallest one covering both. An empty side adds nothing, so the
     * union of an empty rectangle with r is r itself.
     */
    public void doUnion(Rect r)
    {
        if (r.width <= 0 || r.height <= 0)
            return;
        if (width <= 0 || height <= 0) {
            set(r.x, r.y, r.width, r.height);
            return;
        }
        // The far edges are taken from the old values, before x and y change. Example: (0, 0, 4,
        // 4) with (2, 3, 5, 5) gives x2 = 7 and y2 = 8, so the result is (0, 0, 7, 8).
        int x2 = Math.max(x + width, r.x + r.width);
        int y2 = Math.max(y + height, r.y + r.height);
        x = Math.min(x, r.x);
        y = Math.min(y, r.y);
        width = x2 - x;
        height = y2 - y;
    }
}
