/*
 * Base UI element that keeps its state in one int of bit flags, plus a position and a size vector
 * stored in padding. getChildCount and getChild report no children here, so every recursive walk
 * (activate, painting, setPosition, visibility, focus and pointer routing) depends on subclasses
 * overriding them. A pointer event enters through handlePointerEvent, which updates SELECTED and
 * other bits and notifies the listener with numeric codes, then routePointerEvent passes it down
 * to at most one child. Painting runs paint, then paintBackground, then paintChildrenWithin, which
 * clips each child to its parent's rectangle. Most on* hooks are empty so subclasses can override
 * them.
 */
package com.nokia.phone.sdk.prototype.widget;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.ui.event.KeyEvent;
import com.nokia.phone.sdk.prototype.ui.event.PointerEvent;
import com.nokia.phone.sdk.prototype.ui.geom.Point;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;

public class Widget {

    public static final int FLAG_4 = 0x000004;
    
    public static final int DIRTY = 0x000008;
    public static final int SELECTABLE = 0x000010;
    public static final int HIDDEN = 0x000020;
    public static final int HIGHLIGHTED = 0x000040;
    public static final int SELECTED = 0x000080;
    public static final int FOCUSED = 0x000100;
    public static final int INPUT_DISABLED = 0x000200;

   
    public static final int FLAG_1024 = 0x000400;
    public static final int FLAG_2048 = 0x000800;
    public static final int BORDERED = 0x001000;
    public static final int LAYOUT_PENDING = 0x002000;
    public static final int FLAG_16384 = 0x004000;
    public static final int FLAG_32768 = 0x008000;
    
    public static final int OPAQUE = 0x010000;
    public static final int FLAG_131072 = 0x020000;
    public static final int FLAG_262144 = 0x040000;
    public static final int FLAG_524288 = 0x080000;
    public static final int FLAG_1048576 = 0x100000;

    public static boolean swapped;
    
    private Listener listener;

    protected Point position = new Point();
    /**
     * Serves as the widget's size: getBounds builds the rectangle from position and this vector,
     * and setLayout stores its dimensions here.
     */
    protected Vector2 padding = new Vector2();
    /**
     * When true, getBounds starts at (0,0) instead of position and setPosition moves only this
     * widget. Parents' paintChildrenWithin, routePointerEvent and moveFocus also skip a child with
     * this set.
     */
    public boolean enabled;
    // bit-field of all flags
    private int flags;

    public Widget() {
        
    }

    /**
     * Does nothing without a listener. handlePointerEvent sends 3 on an accepted press, 2 after
     * that press was routed, and 5 when the widget is highlighted.
     */
    protected void notifyListener(int message) {
        if (listener != null) {
            listener.onEvent(this, message);
        }
    }

    protected void onInit() {
        
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void applyPadding(Vector2 padding) {
        this.padding = new Vector2(padding);
    }

    public Widget getChild(int index) {
        return null;
    }

    public boolean isFocusable() {
        return false;
    }

    public Vector2 getPadding() {
        return padding;
    }

    public void onChildAttached(Widget widget) {

    }

    /**
     * Marks this widget and all of its children as selectable.
     */
    public void activate() {
        // With FLAG_524288 set, activation throws before any flag or child is touched.
        if ((getFlags() & FLAG_524288) > 0) {
            throw new OutOfMemoryError();
        }
        // SELECTABLE is set only once, but the child loop below runs on every call, so the whole
        // subtree gets SELECTABLE even when this widget already had it.
        if ((getFlags() & SELECTABLE) <= 0) {
            flags |= SELECTABLE;
            if (isEnabled()) {
                if ((getFlags() & LAYOUT_PENDING) > 0) {
                    requestLayout();
                }
                isFocused();
            }
        }
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            getChild(i).activate();
        }
    }

    public int getChildCount() {
        return 0;
    }

    public void onChildRemoved(Widget oldItem) {

    }

    public void dispatch(int message) {
        dispatchToChildren(message);
    }

    /**
     * Draws only when isPaintable holds, and the widget's own bounds become the clip rectangle
     * handed to its children.
     */
    public final void paint(GDIGraphics gfx) {
        if (isPaintable()) {
            Rect2 bounds = getBounds();
            isFocused();
            paintBackground(gfx, bounds);
            paintChildrenWithin(gfx, bounds);
        }
    }

    /**
     * A focused widget paints itself first; recursion then goes only into enabled children, the
     * opposite choice from paintChildrenWithin, which visits the non-enabled ones.
     */
    public void paintChildren(GDIGraphics gfx) {
        if (isFocused()) {
            paint(gfx);
        }
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            Widget child = getChild(i);
            if (child.isEnabled()) {
                child.paintChildren(gfx);
            }
        }
    }

    /**
     * true sets DIRTY and clears FLAG_1048576 (0x100000); false clears DIRTY. The hook receives
     * true only when publish is set and the widget is paintable at that moment.
     */
    public void setSelectedState(boolean value, boolean publish) {
        if (value) {
            flags |= DIRTY;
            flags &= ~0x100000;
        } else if ((flags & DIRTY) > 0) {
            flags &= ~DIRTY;
        }
        onVisibilityChanged(publish && isPaintable());
    }

    /**
     * Position and size are both replaced before onLayoutChanged runs, so the hook sees the new
     * values together.
     */
    public void setLayout(Point position, Vector2 dimensions) {
        isEnabled();
        this.position = new Point(position);
        padding = new Vector2(dimensions);
        onLayoutChanged();
    }

    public void setPadding(Vector2 dimensions) {
        applyPadding(dimensions);
        onLayoutChanged();
    }

    /**
     * The condition reduces to isEnabled(). Enabled widgets move alone; otherwise children shift
     * by the same delta. Moving from (10,10) to (15,7) gives delta (5,-3), so a child at (12,20)
     * goes to (17,17) through its own setPosition, which recurses further.
     */
    public void setPosition(Point point) {
        if (!(isEnabled() ? false : true)) {
            this.position = new Point(point);
            onBoundsChanged();
        } else {
            Point delta = new Point(point.x - this.position.x, point.y - this.position.y);
            this.position = new Point(point);
            // Update all children
            for (int i = 0, n = getChildCount(); i < n; ++i) {
                Widget child = getChild(i);
                Point point1 = child.getPosition();
                child.setPosition(new Point(point1.x + delta.x, point1.y + delta.y));
            }
            // Invoke own update
            onBoundsChanged();
        }
    }

    public void setBounds(Rect2 bounds) {
        setLayout(bounds.topLeft, bounds.getSize());
    }

    /**
     * The loop has no break, so the last child that is selected and not enabled wins. Recursing
     * into it sends focus down to the deepest such widget, and onEnter runs on the first widget
     * that has none.
     */
    public void moveFocus() {
        Widget target = null;
        for (int i = 0; i < getChildCount(); ++i) {
            Widget child = getChild(i);
            if (child.isSelected() && !child.isEnabled()) {
                target = child;
            }
        }
        if (target != null) {
            target.moveFocus();
        } else {
            onEnter();
        }
    }

    /**
     * For types 0 and 2, the first child in index order that is not enabled, is visible and
     * contains the point gets the event. Other types go to the selected child, which is the one
     * that accepted an earlier type-0 event, because handlePointerEvent sets SELECTED on it.
     */
    protected void routePointerEvent(PointerEvent e) {
        int count = getChildCount();
        if (count <= 0) {
            return;
        }
        Widget target = null;
        if (e.type != 0 && e.type != 2) {
            target = findSelectedChild();
        } else {
            for (int i = 0; i < count; ++i) {
                Widget child = getChild(i);
                if (!child.isEnabled() && child.isVisible() && child.getBounds().contains(e.point)) {
                    target = child;
                    break;
                }
            }
        }
        if (target != null) {
            target.handlePointerEvent(e);
        }
    }
    
    public void onFocus() {
        
    }
    
    public boolean isDirty() { 
        return (getFlags() & DIRTY) > 0;
    }

    public boolean isVisible() { 
        return (getFlags() & HIDDEN) <= 0;
    }

    public boolean isHighlighted() { 
        return (getFlags() & HIGHLIGHTED) > 0;
    }

    public Vector2 getInsets() {
        return padding;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Size always comes from padding; the origin is (0,0) for enabled widgets and position
     * otherwise.
     */
    public Rect2 getBounds() {
        return new Rect2(isEnabled() ? new Point(0, 0) : position, padding);
    }

    public Point getAbsolutePosition() {
        throw new RuntimeException(decryptString(""));
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Locates the index of a child widget.
     *
     * @param source The widget to look for
     * @return index >= 0 if the widget is found, -1 if not found.
     */
    public int indexOf(Widget source) {
        // Children are matched by reference with ==, not equals, and the first match is returned.
        int index = -1;
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            if (source == getChild(i)) {
                index = i;
                break;
            }
        }
        return index;
    }

    protected void onVisibilityChanged(boolean value) {
    }

    protected void onLayoutChanged() {
    }

    protected void onBoundsChanged() {
    }

    private void requestLayout() {
    }

    public void onTick(int time) {
    }

    public int handleKey(KeyEvent e, int key) {
        return -2;
    }

    protected void onEnter() {
    }

    public void onShown() {
    }

    public void disableInput() {
        flags |= INPUT_DISABLED;
    }

    public void setInputEnabled(boolean value) {
        if (value) {
            this.flags &= ~INPUT_DISABLED;
        } else {
            this.flags |= INPUT_DISABLED;
        }
    }

    public boolean isInputDisabled() {
        return (getFlags() & INPUT_DISABLED) > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected boolean isSelectable() { 
        return (getFlags() & SELECTABLE) > 0;
    }

    public boolean isFocused() { 
        return (getFlags() & FOCUSED) > 0;
    }

    /**
     * Type 0 clears SELECTED and stops for hidden widgets. Highlighted widgets send 5 and stop.
     * Otherwise the widget sends 3 unless it is dirty or has input disabled, then sets SELECTED. A
     * selected widget releases SELECTED on type 1. An unselected one continues only with FLAG_1024
     * set, and while FLAG_16384 is set the point must lie inside its bounds; a type-1 event
     * outside clears that bit and stops.
     */
    public final void handlePointerEvent(PointerEvent pointerEvent) {
        boolean processed = false;
        if (pointerEvent.type == 0) {
            setSelected(false);
            if (!isVisible()) {
                return;
            }
            if (isHighlighted()) {
                notifyListener(5);
                return;
            }
            if (!isDirty() && !isInputDisabled()) {
                notifyListener(3);
                processed = true;
            }
            setSelected(true);
        } else if (isSelected()) {
            if (pointerEvent.type == 1) {
                setSelected(false);
            }
        } else {
            if ((getFlags() & FLAG_1024) <= 0) {
                return;
            }
            if ((getFlags() & FLAG_16384) > 0) {
                if (getBounds().contains(pointerEvent.point)) {
                    flags &= ~FLAG_16384;
                } else {
                    if (pointerEvent.type == 1) {
                        flags &= ~FLAG_16384;
                    }
                    return;
                }
            }
        }
        // While FLAG_32768 (set by markRecalc) is on, nothing is routed to children; a type-1
        // event clears it but is itself still blocked.
        if ((getFlags() & FLAG_32768) > 0) {
            if (pointerEvent.type == 1) {
                flags &= ~FLAG_32768;
            }
            return;
        }
        routePointerEvent(pointerEvent);
        // Code 2 follows the children's handling, so listeners see 3 before and 2 after routing
        // for the same press.
        if (processed) {
            notifyListener(2);
        }
    }

    /**
     * force is ignored. The two bits let handlePointerEvent accept unselected events, the first of
     * them only inside the bounds.
     */
    public void markDirty(boolean force) {
        flags |= (FLAG_1024 | FLAG_16384);
    }

    public void markRecalc() {
        flags |= FLAG_32768;
    }

    private boolean isSelected() {
        return (getFlags() & SELECTED) > 0;
    }

    private void setSelected(boolean pressed) {
        if (pressed) {
            this.flags |= SELECTED;
        } else {
            this.flags &= ~SELECTED;
        }
    }

    public void setOpaque(boolean opaque) {
        if (opaque) {
            flags |= OPAQUE;
        } else {
            flags &= ~OPAQUE;
        }
    }

    public void setTransparent(boolean transparent) {
        if (transparent) {
            flags |= FLAG_131072;
        } else {
            flags &= ~FLAG_131072;
        }
    }

    /**
     * Returns early when the state is unchanged, so repeated calls do not walk the children. Only
     * OPAQUE widgets push the new state down through each child's setVisible.
     */
    private void propagateVisibility(boolean value) {
        if (isVisible() == value) {
            return;
        }
        if (!isEnabled() && isSelectable()) {
            isFocused();
        }
        if (value) {
            flags &= ~HIDDEN;
        } else {
            flags |= HIDDEN;
        }
        if ((getFlags() & OPAQUE) > 0) {
            for (int i = 0, n = getChildCount(); i < n; ++i) {
                getChild(i).setVisible(value);
            }
        }
    }

    /**
     * SELECTABLE must be set and HIDDEN clear, or FOCUSED overrides both. With flags 0x30
     * (SELECTABLE|HIDDEN) the mask gives 0x30, which is not 0x10, so the result is false unless
     * 0x100 is also set.
     */
    protected boolean isPaintable() {
        return (getFlags() & (HIDDEN | SELECTABLE)) == SELECTABLE || (getFlags() & FOCUSED) > 0;
    }
   
    private int getFlags() { 
        return this.flags; 
    }

    protected boolean hasBackground() {
        return (getFlags() & BORDERED) > 0;
    }

    protected void dispatchToChildren(int val) {
        // only fetches each child; the value is not forwarded
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            getChild(i);
        }
    }

    /**
     * The bit is always cleared first, so passing false clears it and passing true sets it again
     * and requests a layout.
     */
    public void setNeedsLayout(boolean needsLayout) {
        flags &= ~LAYOUT_PENDING;
        if (needsLayout) {
            flags |= LAYOUT_PENDING;
            requestLayout();
        }
    }

    /**
     * Returns the first selected child in index order, or null when none is selected.
     */
    protected Widget findSelectedChild() {
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            Widget selected = getChild(i);
            if (selected.isSelected()) {
                return selected;
            }
        }
        return null;
    }

    public void paintItem(GDIGraphics gfx, Rect2 rect) {
    }

    /**
     * Only BORDERED widgets fill. Width and height are corner differences, so the rect
     * (2,3)-(10,8) fills 8 by 5 at (2,3).
     */
    protected void paintBackground(GDIGraphics gfx, Rect2 rect) {
        if (hasBackground()) {
            gfx.setColor(0xFFFFFFFF);
            gfx.fillRect(rect.topLeft.x, rect.topLeft.y,
                    rect.bottomRight.x - rect.topLeft.x, rect.bottomRight.y - rect.topLeft.y);
        }
    }

    /**
     * Children with FLAG_2048 reuse the parent's rect as is; the others are clipped to the overlap
     * of their bounds and that rect. Because of the recursion, each level narrows the clip
     * further.
     */
    private void paintChildrenWithin(GDIGraphics gfx, Rect2 rect) {
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            Widget widget = getChild(i);
            boolean childIsPaintable = widget.isEnabled() ? false : widget.isVisible();
            if (childIsPaintable) {
                Rect2 overlap;
                if ((widget.getFlags() & FLAG_2048) > 0) {
                    overlap = rect;
                } else {
                    overlap = new Rect2(widget.getBounds());
                    overlap.intersect(rect);
                }
                widget.paintBackground(gfx, overlap);
                widget.paintChildrenWithin(gfx, overlap);
            }
        }
    }

    private void onDetach() {
    }

    /**
     * Each character is XORed with one of five keys, picked by its index modulo 5. Because XOR
     * undoes itself, running the result through again gives back the input.
     */
    private static String decryptString(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        int i = 0;
        // the first character is decoded before the length is checked
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            flags |= HIGHLIGHTED;
        } else {
            flags &= ~HIGHLIGHTED;
        }
    }

    /**
     * A pending layout is requested again after the visibility change.
     */
    public void setVisible(boolean visible) {
        propagateVisibility(visible);
        if ((getFlags() & LAYOUT_PENDING) > 0) {
            requestLayout();
        }
    }
    
    
}
