/*
 * Plain JUnit tests that build small widget trees in memory and check their geometry and event
 * handling directly. Panel serves a fixed child array, as Frame does. Events records each event
 * code in order, so a whole sequence can be compared as the list's string form. The tests cover
 * insets and rectangle arithmetic, moving children with a parent, pointer hit testing and focus,
 * and Frame clicks and toggling.
 */
package com.nokia.phone.sdk.prototype.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.nokia.phone.sdk.prototype.decor.Frame;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Point;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.insets.Insets;
import com.nokia.phone.sdk.prototype.text.ImageWidget;
import com.nokia.phone.sdk.prototype.ui.event.PointerEvent;

/** The rules the widget library rests on: bounds and insets, pointer hit testing, focus. No phone needed. */
public class WidgetRulesTest
{
    /** A container names its children, as Frame does. */
    static class Panel extends Widget {
        final Widget[] items;
        Panel(Widget[] items) { this.items = items; }
        public int getChildCount() { return items.length; }
        public Widget getChild(int i) { return items[i]; }
    }

    /** Records what a widget reports. */
    static class Events implements ItemListener {
        final List<Integer> got = new ArrayList<Integer>();
        /**
         * Codes are appended in arrival order, so "[3, 2]" means 3 came before 2.
         */
        public void onWidgetEvent(Widget widget, int event) { got.add(event); }
    }

    static Rect2 rect(int x, int y, int w, int h) {
        return new Rect2(new Point(x, y), new Dimension(w, h));
    }

    static PointerEvent pointer(int type, int x, int y) {
        return new PointerEvent(type, new Point(x, y));
    }

    @Test
    public void insetsShrinkBoundsAndAFrameLaysItsChildOutInsideItsPadding() {
        Insets insets = new Insets();
        insets.left = 2; insets.top = 3; insets.right = 4; insets.bottom = 5;
        Rect2 outer = rect(10, 20, 100, 50);
        // Each side is moved in: x 10 + 2 = 12, y 20 + 3 = 23, width 100 - 2 - 4 = 94, height 50 -
        // 3 - 5 = 42.
        assertEquals(rect(12, 23, 94, 42), insets.applyTo(outer));
        // applyTo returns a new rectangle and leaves its argument unchanged.
        assertEquals(rect(10, 20, 100, 50), outer);
        // The size is left + right = 6 wide and top + bottom = 8 high.
        assertEquals(6, insets.getSize().width);
        assertEquals(8, insets.getSize().height);

        final ImageWidget icon = new ImageWidget();
        Frame frame = new Frame() {{
            padding.left = 4; padding.top = 2; padding.right = 6; padding.bottom = 8;
            children[0] = icon;
        }};
        frame.setBounds(outer);
        // The child is laid out inside the padding: x 10 + 4 = 14, y 20 + 2 = 22, width 100 - 4 -
        // 6 = 90, height 50 - 2 - 8 = 40.
        assertEquals(rect(14, 22, 90, 40), icon.getBounds());
    }

    @Test
    public void rectanglesClipAndUniteAndAMovedParentCarriesItsChildren() {
        Rect2 clip = rect(0, 0, 50, 50);
        clip.intersect(rect(30, 40, 50, 50));
        // intersect changes clip in place. The overlap is x 30 to 50 and y 40 to 50, so
        // (30,40,20,10).
        assertEquals(rect(30, 40, 20, 10), clip);
        Rect2 both = rect(0, 0, 10, 10);
        both.union(rect(20, 5, 10, 10));
        // union grows the rectangle in place to cover x 0 to 30 and y 0 to 15.
        assertEquals(rect(0, 0, 30, 15), both);
        // Rectangles that only touch at x = 10 do not intersect. An overlap of a single pixel at
        // (9,9) does.
        assertEquals(false, rect(0, 0, 10, 10).intersects(rect(10, 0, 10, 10)));
        assertEquals(true, rect(0, 0, 10, 10).intersects(rect(9, 9, 10, 10)));

        Widget child = new Widget();
        child.setBounds(rect(5, 5, 10, 10));
        Panel parent = new Panel(new Widget[] { child });
        parent.setPosition(new Point(10, -2));
        // The child's bounds move by the parent's new position: (5,5) becomes (15,3).
        assertEquals(rect(15, 3, 10, 10), child.getBounds());
    }

    @Test
    public void hitTestingSkipsDisabledChildrenAndTakesTheFirstOnASharedEdge() {
        Widget top = new Widget(), bottom = new Widget();
        top.setBounds(rect(0, 0, 50, 20));
        bottom.setBounds(rect(0, 20, 50, 20));
        Panel list = new Panel(new Widget[] { top, bottom });

        // y = 20 is both top's lower edge and bottom's upper edge. The test expects the first
        // child in order, top, to take the hit.
        list.dispatchPointer(pointer(0, 10, 20));
        assertSame(top, list.getFocusedChild());
        list.dispatchPointer(pointer(1, 10, 20));

        top.updateFocus(false);
        // With top's focus turned off by updateFocus(false), the same point now goes to bottom.
        list.dispatchPointer(pointer(0, 10, 20));
        assertSame(bottom, list.getFocusedChild());
        list.dispatchPointer(pointer(1, 10, 20));

        bottom.updateFocus(false);
        // (10,30) lies only in bottom, whose focus is now off too, so no child takes focus.
        list.dispatchPointer(pointer(0, 10, 30));
        assertNull(list.getFocusedChild());
    }

    @Test
    public void aPressMovesTheFocusToTheItemHitAndTheReleaseFollowsIt() {
        final List<Widget> gained = new ArrayList<Widget>();
        Widget first = new Widget(), second = new Widget() {
            protected void onFocusGained() { gained.add(this); }
        };
        first.setBounds(rect(0, 0, 50, 20));
        second.setBounds(rect(0, 30, 50, 20));
        Panel list = new Panel(new Widget[] { first, second });
        Events events = new Events();
        list.setListener(events);

        // (10,35) lies only in second, which spans y 30 to 50.
        list.dispatchPointer(pointer(0, 10, 35));
        assertSame(second, list.getFocusedChild());
        // After propagateFocus, second has gained focus exactly once and first not at all.
        list.propagateFocus();
        assertEquals(1, gained.size());
        assertSame(second, gained.get(0));
        // The list's listener got 3 and then 2 for this one event.
        assertEquals("[3, 2]", events.got.toString());

        // dragged and released far outside: still routed to the focused item, which lets go
        list.dispatchPointer(pointer(1, 400, 400));
        // After the release the list has no focused child.
        assertNull(list.getFocusedChild());

        // Once the list is selected, the same event at (10,35) reports only 5 and gives no child
        // focus.
        list.setSelected(true);
        list.dispatchPointer(pointer(0, 10, 35));
        assertEquals("[3, 2, 5]", events.got.toString());
        assertNull(list.getFocusedChild());
    }

    @Test
    public void aFrameClicksOnlyWhenPressedAndReleasedInside() {
        final ImageWidget icon = new ImageWidget();
        Frame frame = new Frame() {{ children[0] = icon; }};
        frame.setBounds(rect(0, 0, 40, 20));
        Events events = new Events();
        frame.setListener(events);

        frame.dispatchPointer(pointer(0, 5, 5));
        // The second event is at a different point but still inside the 40x20 frame, and it yields
        // one event 4.
        frame.dispatchPointer(pointer(1, 6, 6));
        assertEquals("[4]", events.got.toString());

        frame.dispatchPointer(pointer(0, 5, 5));
        // The type-3 event at (90,5) lies outside the frame. After it, the release at (90,5) adds
        // no event.
        frame.dispatchPointer(pointer(3, 90, 5));
        frame.dispatchPointer(pointer(1, 90, 5));
        assertEquals("[4]", events.got.toString());
    }

    @Test
    public void aFrameInToggleModeTogglesItsStateOnEachClick() {
        final List<Integer> states = new ArrayList<Integer>();
        Frame toggle = new Frame() {
            { children[0] = new ImageWidget(); }
            protected void onStateChanged() { states.add(getState()); }
        };
        // With this mode, two clicks are expected to report the states 0, 1 and then 1, 0 through
        // onStateChanged.
        toggle.setMode(0x100);
        toggle.setBounds(rect(0, 0, 40, 20));
        for (int k = 0; k < 2; k++) {
            toggle.dispatchPointer(pointer(0, 5, 5));
            toggle.dispatchPointer(pointer(1, 5, 5));
        }
        assertEquals("[0, 1, 1, 0]", states.toString());
    }

    @Test
    public void aFrameWithoutCaptionLaysOutAfterItsIconIsCleared() {
        final ImageWidget icon = new ImageWidget();
        // Only children[1] is set, so this Frame has no caption, only an icon.
        Frame frame = new Frame() {{ children[1] = icon; }};
        frame.setBounds(rect(0, 0, 40, 20));
        // Clearing the icons leaves no children. The next setBounds must still lay out without
        // error, and getChildCount is then 0.
        frame.setIcons(null, null);
        frame.setBounds(rect(0, 0, 50, 20));
        assertEquals(0, frame.getChildCount());
    }
}
