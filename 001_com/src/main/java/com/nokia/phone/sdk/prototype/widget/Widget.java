/*
 * Keeps a UI element's state as one int of bit flags plus a position and a size, and provides the
 * recursive walks that child-holding subclasses reuse through getChildCount and getChild, which
 * here report no children. Pointer input enters at dispatchPointer, which updates the highlight
 * bit and sends listener codes, then routeEvent passes the event to one child: the child hit by
 * the point for types 0 and 2, the first highlighted child otherwise. paint fills an opaque
 * background and then recurses through enabled, non-attached children, each clipped to its
 * parent's rectangle. Enable state, position and refresh also spread down the child tree, each
 * under its own conditions.
 */
package com.nokia.phone.sdk.prototype.widget;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.ui.event.InputEvent;
import com.nokia.phone.sdk.prototype.ui.event.PointerEvent;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Point;
import com.nokia.phone.sdk.prototype.geometry.Rect2;

public class Widget {

    /**
     * Powers of two from 4 upward, so they combine with OR; values 1 and 2 are not defined.
     * Several setters use a flag whose name differs from their own: markDirty sets
     * FLAG_LAYOUT_REQUIRED, setLayoutRequested toggles FLAG_LOCKED, and setScrollable toggles
     * FLAG_WRAP.
     */
    public static final int
            FLAG_DIRTY = 4,
            FLAG_VISIBLE = 8,
            FLAG_FOCUSABLE = 16,
            FLAG_DISABLED = 32,
            FLAG_SELECTED = 64,
            FLAG_HIGHLIGHTED = 128,
            FLAG_PAINTED = 256,
            FLAG_LAYOUT_REQUIRED = 512,
            FLAG_EXPANDED = 1024,
            FLAG_MODAL = 2048,
            FLAG_CLIPPED = 4096,
            FLAG_LOCKED = 8192,
            FLAG_TRANSPARENT = 16384,
            FLAG_SCROLLABLE = 32768,
            FLAG_WRAP = 65536,
            FLAG_INTERACTIVE = 131072,
            FLAG_BORDERED = 262144,
            FLAG_HOVERED = 524288,
            FLAG_CAPTURED = 1048576;

    /**
     * Private, so every bit change goes through this class's methods; a new widget starts at 0,
     * meaning enabled, invisible and unhighlighted.
     */
    private int flags;
    private ItemListener listener;

    protected Point position = new Point();
    protected Dimension size = new Dimension();
    /**
     * Static, so all widgets share it; while true, each setBounds(Point, Dimension) call
     * increments Point.counter.
     */
    public static boolean swapPhase = false;
    /**
     * An attached widget reports its bounds at the origin, is skipped by parent hit-testing and
     * painting, and does not carry its children along in setPosition.
     */
    public boolean attached;

    /**
     * Returns -2 for every event until a subclass overrides it.
     */
    public int handleEvent(InputEvent event, int code)
    {
        return -2;
    }

    /**
     * onLayout runs after the enable change only while FLAG_LOCKED is set, which
     * setLayoutRequested(true) does.
     */
    public void updateFocus(boolean enabled)
    {
        applyFocus(enabled);
        if ((getFlags() & FLAG_LOCKED) > 0)
            onLayout();
    }

    public void setSelected(boolean selected)
    {
        if (selected)
        {
            flags |= FLAG_SELECTED;
            return;
        }

        flags &= ~FLAG_SELECTED;
    }

    public void onChildAdded(Widget widget)
    {
    }

    public void refresh()
    {
        if ((getFlags() & FLAG_HOVERED) > 0)
            throw new OutOfMemoryError();

        // Only the first call sets FLAG_FOCUSABLE; later calls skip this block but still recurse,
        // so each refresh walks the whole subtree.
        if ((getFlags() & FLAG_FOCUSABLE) <= 0)
        {
            flags |= FLAG_FOCUSABLE;
            if (isAttached())
            {
                if ((getFlags() & FLAG_LOCKED) > 0)
                    onLayout();

                isPainted();
            }
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++)
            getChild(i).refresh();
    }

    public void onActivate()
    {
    }

    public void onTick(int tick)
    {
    }

    public void onChildRemoved(Widget widget)
    {
    }

    public boolean isContainer()
    {
        return false;
    }

    public Dimension getPreferredSize()
    {
        return size;
    }

    public void notifyChildren(int task)
    {
        touchChildren(task);
    }

    protected void onResize()
    {
    }

    /**
     * Returns early unless isDisplayable holds; the rectangle comes from getBounds, so an attached
     * widget paints at the origin.
     */
    public final void paint(GDIGraphics g)
    {
        Widget w = this;
        if (!w.isDisplayable())
            return;

        Rect2 r = w.getBounds();
        isPainted();
        paintBackground(g, r);
        paintChildrenIn(g, r);
    }

    public void paintChildren(GDIGraphics g)
    {
        if (isPainted())
            paint(g);

        // Only attached children are recursed into here; non-attached children are reached through
        // paint's own child walk.
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            Widget child = getChild(i);
            if (child.isAttached())
                child.paintChildren(g);
        }
    }

    /**
     * The quick argument reaches onActiveChanged unchanged only if the widget is displayable; for
     * example, setActive(true, true) on a disabled, unpainted widget calls onActiveChanged(false).
     */
    public void setActive(boolean visible, boolean quick)
    {
        if (visible)
        {
            flags |= FLAG_VISIBLE;
            flags &= ~FLAG_CAPTURED;
        }
        else if ((flags & FLAG_VISIBLE) > 0)
        {
            flags &= ~FLAG_VISIBLE;
        }

        if (!quick)
        {
            onActiveChanged(quick);
            return;
        }

        if (!isDisplayable())
            quick = false;

        onActiveChanged(quick);
    }

    public void setBounds(Point p, Dimension dim)
    {
        if (isAttached())
        {

        }

        // Unlike setPosition, this overload never moves children.
        position = new Point(p);
        size = new Dimension(dim);
        onSizeChanged();
        if (swapPhase)
            Point.counter++;

    }

    public void setSize(Dimension d)
    {
        // Storage goes through the overridable applySize before onSizeChanged fires.
        applySize(d);
        onSizeChanged();
    }

    public void setPosition(Point p)
    {
        if (isAttached())
        {
            position = new Point(p);
            onPositionChanged();
            return;
        }

        // Example: moving from (10,10) to (15,8) gives an offset of (5,-2), so a child at (12,20)
        // goes to (17,18); its own children follow because child.setPosition applies the same
        // rule.
        Point pDiff = new Point(p.x - position.x, p.y - position.y);
        position = new Point(p);

        // children are moved by the same offset as this widget
        int count = getChildCount();
        for (int i = 0; i < count; ++i)
        {
            Widget child = getChild(i);
            Point cPos = child.getPosition();
            child.setPosition(new Point(cPos.x + pDiff.x, cPos.y + pDiff.y));
        }

        onPositionChanged();
    }

    public void setBounds(Rect2 r)
    {
        // Delegates with the rectangle's top-left corner and size.
        setBounds(r.topLeft, r.getSize());
    }

    public void onRemoved()
    {
    }

    public boolean isVisible()
    {
        return ((getFlags() & FLAG_VISIBLE) > 0);
    }

    public boolean isEnabled()
    {
        // Enabled means FLAG_DISABLED is clear.
        return ((getFlags() & FLAG_DISABLED) <= 0);
    }

    public boolean isSelected()
    {
        return ((getFlags() & FLAG_SELECTED) > 0);
    }

    public Dimension getSize()
    {
        return size;
    }

    public Point getPosition()
    {
        return position;
    }

    public Rect2 getBounds()
    {
        // A new Rect2 is built on each call.
        return new Rect2((isAttached() ? new Point(0, 0) : position), size);
    }

    public Point getAnchor()
    {
        // Always throws; the message is produced by decodeString.
        throw new RuntimeException(decodeString(""));
    }

    public void setListener(ItemListener l)
    {
        listener = l;
    }

    public ItemListener getListener()
    {
        return listener;
    }

    /**
     * Compares by identity and returns the first match, or -1; in this base class the loop never
     * runs, so the result is -1.
     */
    public int indexOf(Widget w)
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
            if (w == getChild(i))
                return i;

        return -1;
    }

    public void markDirty()
    {
        flags |= FLAG_LAYOUT_REQUIRED;
    }

    /**
     * The sense is inverted: true clears FLAG_LAYOUT_REQUIRED, so isDirty() then returns false,
     * and false sets it.
     */
    public void setDirty(boolean value)
    {
        if (value)
        {
            flags &= ~FLAG_LAYOUT_REQUIRED;
            return;
        }

        flags |= FLAG_LAYOUT_REQUIRED;
    }

    public boolean isDirty()
    {
        return ((getFlags() & FLAG_LAYOUT_REQUIRED) > 0);
    }

    public boolean isAttached()
    {
        return attached;
    }

    public boolean isPainted()
    {
        return ((getFlags() & FLAG_PAINTED) > 0);
    }

    private void onLayout()
    {
    }

    public void setLayoutRequested(boolean requested)
    {
        // FLAG_LOCKED is cleared first, so false always leaves it off; while it is on, updateFocus
        // and refresh also run onLayout.
        flags &= ~FLAG_LOCKED;
        if (requested)
        {
            flags |= FLAG_LOCKED;
            onLayout();
        }
    }

    public void setPressed(boolean pressed)
    {
        // Sets FLAG_TRANSPARENT and FLAG_EXPANDED, which the non-highlighted branch of
        // dispatchPointer then tests.
        flags |= FLAG_TRANSPARENT | FLAG_EXPANDED;
    }

    public void markInvalid()
    {
        // While set, dispatchPointer drops events until a type-1 event clears it.
        flags |= FLAG_SCROLLABLE;
    }

    public void setScrollable(boolean scrollable)
    {
        // FLAG_WRAP decides whether applyFocus passes an enable change on to children.
        if (scrollable)
        {
            flags |= FLAG_WRAP;
            return;
        }

        flags &= ~FLAG_WRAP;
    }

    public void setClipped(boolean clipped)
    {
        if (clipped)
        {
            flags |= FLAG_INTERACTIVE;
            return;
        }

        flags &= ~FLAG_INTERACTIVE;
    }

    /**
     * The highlighted child is the one routeEvent sends non-hit-test events to and the one
     * propagateFocus follows.
     */
    private void setHighlighted(boolean highlighted)
    {
        if (highlighted)
        {
            flags |= FLAG_HIGHLIGHTED;
            return;
        }

        flags &= ~FLAG_HIGHLIGHTED;
    }

    private boolean isHighlighted()
    {
        return ((getFlags() & FLAG_HIGHLIGHTED) > 0);
    }

    public final void dispatchPointer(PointerEvent pe)
    {
        boolean pressed = false;
        // Type 0 first clears the highlight; a disabled widget then stops, and a selected one
        // reports 5 and stops.
        if (pe.type == 0)
        {
            setHighlighted(false);
            if (!isEnabled())
            {
                return;
            }

            if (isSelected())
            {
                notifyListener(5);
                return;
            }

            // A type-0 event on a widget that is neither visible nor dirty reports 3 now and 2
            // after the event has been routed.
            if (!isVisible() && !isDirty())
            {
                notifyListener(3);
                pressed = true;
            }

            setHighlighted(true);
        }
        else if (isHighlighted())
        {
            // A type-1 event ends the highlight; other types pass through with it kept.
            if (pe.type == 1)
            {
                setHighlighted(false);
            }
        }
        else
        {
            // Without highlight, events pass only with FLAG_EXPANDED; if FLAG_TRANSPARENT is also
            // set, the first event inside the bounds clears it and continues, while events outside
            // are dropped, and a type-1 event outside also clears it.
            if ((getFlags() & FLAG_EXPANDED) <= 0)
            {
                return;
            }

            if ((getFlags() & FLAG_TRANSPARENT) > 0)
            {
                if (getBounds().contains(pe.point))
                {
                    flags &= ~FLAG_TRANSPARENT;
                }
                else
                {
                    if (pe.type == 1)
                    {
                        flags &= ~FLAG_TRANSPARENT;
                    }

                    return;
                }
            }
        }

        // Every path that reaches here is checked: while FLAG_SCROLLABLE is set nothing is routed,
        // and a type-1 event clears it so later events pass.
        if ((getFlags() & FLAG_SCROLLABLE) > 0)
        {
            if (pe.type == 1)
            {
                flags &= ~FLAG_SCROLLABLE;
            }

            return;
        }

        routeEvent(pe);

        if (pressed)
        {
            notifyListener(2);
        }
    }

    public void propagateFocus()
    {
        Widget keyWidget = null;
        // The loop does not break, so the last qualifying child wins; with children 0 and 2 both
        // highlighted, focus descends into child 2.
        for (int i = 0; i < getChildCount(); i++)
        {
            Widget candidate = getChild(i);
            if (candidate.isHighlighted() && !candidate.isAttached())
            {
                keyWidget = candidate;
            }
        }

        if (keyWidget != null)
        {
            keyWidget.propagateFocus();
            return;
        }

        // Only the deepest widget on the highlighted chain receives onFocusGained.
        onFocusGained();
    }

    protected void routeEvent(PointerEvent pe)
    {
        int nOfChildren = getChildCount();
        if ((nOfChildren <= 0))
        {
            return;
        }

        Widget receiver = null;
        // Types other than 0 and 2 go to the first highlighted child, even if it is disabled or
        // attached.
        if (pe.type != 0 && pe.type != 2)
        {
            receiver = getFocusedChild();
        }
        else
        {
            // hit-test the enabled, non-attached children
            for (int i = 0; i < nOfChildren; i++)
            {
                Widget child = getChild(i);
                if (child.isAttached() || !child.isEnabled())
                {
                    continue;
                }

                // Children are tested in index order, so when bounds overlap the lower index
                // receives the event.
                if (child.getBounds().contains(pe.point))
                {
                    receiver = child;
                    break;
                }
            }
        }

        if (receiver == null)
        {
            return;
        }

        receiver.dispatchPointer(pe);
    }

    public void onPaint(GDIGraphics g, Rect2 r)
    {
    }

    protected void onFocusGained()
    {
    }

    protected void onActiveChanged(boolean quick)
    {
    }

    protected void onSizeChanged()
    {
    }

    protected void onPositionChanged()
    {
    }

    private void release()
    {
    }

    public int getChildCount()
    {
        return 0;
    }

    public Widget getChild(int task)
    {
        return null;
    }

    protected void notifyListener(int progress)
    {
        // Without a listener, codes are dropped silently.
        if (listener == null)
        {
            return;
        }

        listener.onWidgetEvent(this, progress);
    }

    protected void applySize(Dimension d)
    {
        size = new Dimension(d);
    }

    protected boolean isDisplayable()
    {
        // Example: FLAG_FOCUSABLE | FLAG_DISABLED masks to 48, not 16, so such a widget is
        // displayable only if FLAG_PAINTED is set; focusable and enabled is enough alone.
        int f = getFlags();
        // focusable and enabled, or painted
        if ((f & (FLAG_FOCUSABLE | FLAG_DISABLED)) != FLAG_FOCUSABLE)
        {
            if ((f & FLAG_PAINTED) <= 0)
            {
                return false;
            }
        }

        return true;
    }

    protected boolean isFocusable()
    {
        return ((getFlags() & FLAG_FOCUSABLE) > 0);
    }

    protected boolean isOpaque()
    {
        // Opacity is read from FLAG_CLIPPED; paintBackground fills only when it is set.
        return ((getFlags() & FLAG_CLIPPED) > 0);
    }

    protected Widget getFocusedChild()
    {
        // Takes the first highlighted child in index order, with no enable or attach check.
        int count = getChildCount();
        for (int i = 0; i < count; ++i)
        {
            Widget child = getChild(i);
            if (child.isHighlighted())
            {
                return child;
            }
        }

        return null;
    }

    protected void touchChildren(int task)
    {
        int count = getChildCount();
        for (int i = 0; i < count; ++i)
        {
            getChild(i);
        }
    }

    protected void paintBackground(GDIGraphics g, Rect2 r)
    {
        if (isOpaque())
        {
            g.setColor(0xffffffff);
            // Width and height are taken as bottomRight minus topLeft, so the fill covers the
            // rectangle exactly.
            g.fillRect(r.topLeft.x, r.topLeft.y, r.bottomRight.x - r.topLeft.x, r.bottomRight.y - r.topLeft.y);
        }
    }

    private void paintChildrenIn(GDIGraphics g, Rect2 r)
    {
        int count = getChildCount();
        for (int k = 0; k < count; ++k)
        {
            Widget child = getChild(k);
            if (child.isAttached() || !child.isEnabled())
            {
                continue;
            }

            // unless modal, a child is clipped to the parent's area
            Rect2 cBounds = r;
            // A modal child gets the parent rectangle unchanged; others get their bounds
            // intersected with it, and that clipped rectangle is passed on, so grandchildren stay
            // within it.
            if ((child.getFlags() & FLAG_MODAL) <= 0)
            {
                cBounds = new Rect2(child.getBounds());
                cBounds.intersect(r);
            }

            child.paintBackground(g, cBounds);
            child.paintChildrenIn(g, cBounds);
        }
    }

    private int getFlags()
    {
        return flags;
    }

    private void applyFocus(boolean enabled)
    {
        // An unchanged state returns early, so repeated calls neither touch the flag nor reach
        // children.
        if (isEnabled() == enabled)
        {
            return;
        }

        if (!isAttached() && isFocusable())
        {
            isPainted();
        }

        if (enabled)
        {
            flags &= ~FLAG_DISABLED;
        }
        else
        {
            flags |= FLAG_DISABLED;
        }

        // Children are updated through updateFocus only when FLAG_WRAP is set, and each child then
        // applies the same rule to its own children.
        if ((getFlags() & FLAG_WRAP) <= 0)
        {
            return;
        }

        int count = getChildCount();
        for (int i = 0; i < count; ++i)
        {
            Widget child = getChild(i);
            child.updateFocus(enabled);
        }
    }

    private static String decodeString(String input)
    {
        // XORs each character with one of five constants chosen by its index modulo 5, so applying
        // the method twice restores the input.
        char[] str = input.toCharArray();
        int N = str.length;
        int i = 0;
        while (i < N)
        {
            switch (i % 5)
            {
                case 0:
                    str[i] ^= 25;
                    break;
                case 1:
                    str[i] ^= 38;
                    break;
                case 2:
                    str[i] ^= 14;
                    break;
                case 3:
                    str[i] ^= 87;
                    break;
                default:
                    str[i] ^= 49;
                    break;
            }
            ++i;
        }
        return new String(str);
    }
}
