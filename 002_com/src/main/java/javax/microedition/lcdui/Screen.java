/*
 * Adds scrolling, title painting and background clearing to Displayable. view holds the scroll
 * offset and the content size in content coordinates, while viewport holds the paint area on the
 * pane; repaintItem converts item coordinates through both. On each show, the title is repainted
 * and the scroll returns to the top unless resetToTop was cleared. Layout requests and item state
 * changes go through the current Display, and nothing happens before the first show.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;

/**
 * The common base of the high-level screens (Form, List, TextBox, Alert and the editors opened
 * for items). The title goes to the phone's status zone; the content scrolls inside the viewport.
 */
public abstract class Screen extends Displayable {

    /**
     * The scrolled content, in the screen's own coordinates: x and y of the visible part (the
     * scroll offset), then the width and height of the whole content.
     */
    int[] view = new int[4];

    /** Whether callPaint fills the area with the background colour before a full repaint. */
    boolean clear = true;

    /**
     * Whether the next callShowNotify scrolls back to the top. It is cleared by whoever hides the
     * screen only for a while (painting suspended, an editor opened on its behalf, a chosen current
     * item), and set again once the screen is shown.
     */
    boolean resetToTop = true;

    /** The scroll position and proportion last reported through setVerticalScroll. */
    private int scrollPosition = 0;
    private int scrollProportion = 100;

    Screen() {
        super();
    }

    Screen(String title) {
        super(title);
    }

    void callShowNotify(Display d) {
        super.callShowNotify(d);

        synchronized (Display.LCDUILock) {
            // resetToTop is read and set back to true under LCDUILock, so clearing it skips the
            // reset for exactly one show.
            if (resetToTop) {
                view[0] = 0;
                view[1] = 0;
                scrollPosition = 0;
            }
            // Hiding the screen normally scrolls it back to the top next time.
            resetToTop = true;
        }
        // The title is painted after the lock is released.
        paintTitle();
    }

    /**
     * A full repaint (no target) of a clearing screen starts from the background colour.
     */
    void callPaint(Graphics g, Object target) {
        // Displayable.callPaint does nothing, and the fill then covers only the current clip. A
        // partial repaint clears only its own area.
        super.callPaint(g, target);

        if (clear && target == null) {
            g.setColor(Device.BG_COLOR);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(Device.FG_COLOR);
        }
    }

    /**
     * Sets the content size; the base screen's content is as large as its viewport. Subclasses
     * that lay out items compute it themselves after calling this.
     */
    void layout() {
        view[2] = viewport[2];
        view[3] = viewport[3];
    }

    /**
     * Repaints the viewport.
     */
    void repaintContents() {
        callRepaint(viewport[0], viewport[1], viewport[2], viewport[3], null);
    }

    /**
     * Repaints part of an item: x, y, w and h are in the item's coordinates, and the item is passed
     * as the paint target.
     */
    void repaintItem(Item item, int x, int y, int w, int h) {
        int[] b = item.bounds;
        // An item without bounds has no place on this screen, so there is nothing to repaint.
        if (b == null) {
            return;
        }
        // Converts content coordinates to screen coordinates: item bounds, plus the viewport
        // offset, minus the scroll offset, plus the point inside the item. For example, an item at
        // y 300 with the viewport at y 20, scrolled to 250, gives y = 300+20-250 = 70 for its top.
        callRepaint(b[0] + viewport[0] - view[0] + x, b[1] + viewport[1] - view[1] + y, w, h, item);
    }

    /**
     * Asks for the item (or, with null, the whole screen) to be laid out again on the event thread.
     */
    void invalidate(Item item) {
        Display d = currentDisplay;
        if (d != null) {
            d.invalidate(item);
        }
    }

    /**
     * Reports a state change of an item to the screen's item listener, through the event thread.
     */
    void itemStateChanged(Item item) {
        Display d = currentDisplay;
        if (d != null) {
            d.itemStateChanged(item);
        }
    }

    /**
     * Records the scroll state (position and visible proportion, in percent) and passes it on to
     * the display while the screen is shown.
     */
    void setVerticalScroll(int scrollPosition, int scrollProportion) {
        synchronized (Display.LCDUILock) {
            this.scrollPosition = scrollPosition;
            this.scrollProportion = scrollProportion;
        }
        Display d = currentDisplay;
        // The values are stored even while the screen is hidden, and the getters below return
        // them.
        if (d != null && isShown()) {
            d.setVerticalScroll(scrollPosition, scrollProportion);
        }
    }

    int getVerticalScrollPosition() {
        return scrollPosition;
    }

    int getVerticalScrollProportion() {
        return scrollProportion;
    }
}
