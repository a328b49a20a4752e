/*
 * Lays out up to two child views inside the widget's padded bounds. Slot 0 holds a wrapped text
 * box created by setText, and slot 1 holds an image widget created by setIcons. layoutFlags packs
 * a type/layout value in the low nibble, alignment in bits 4–7 and a display policy in bits 8–11,
 * and the policy decides which children are shown. computeSize, getChildCount, getChild,
 * layoutChildren and onSizeChanged repeat the same policy test so that sizing, enumeration and
 * placement agree. A non-zero ThemeFactory.mode sends each of these down a separate path that
 * treats both slots as filled.
 */
package com.nokia.phone.sdk.prototype.decor;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Point;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.insets.Insets;
import com.nokia.phone.sdk.prototype.text.ImageWidget;
import com.nokia.phone.sdk.prototype.text.StatefulWidget;
import com.nokia.phone.sdk.prototype.text.ViewBase;
import com.nokia.phone.sdk.prototype.text.WrappedTextBox;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class Frame extends StatefulWidget
{
    /**
     * Masks over layoutFlags; TYPE_MASK covers only the low three of the four bits that setLayout
     * clears.
     */
    private static final int TYPE_MASK = 0x07;
    private static final int LAYOUT_MASK = 0x0f;
    private static final int ALIGN_MASK = 0xf0;
    private static final int POLICY_MASK = 0xf00;

    public static final int LAYOUT_0 = 0x00;
    public static final int LAYOUT_1 = 0x01;
    public static final int LAYOUT_2 = 0x02;
    public static final int LAYOUT_3 = 0x03;
    public static final int FLAG_NONE = 0x00;
    public static final int ALIGN_TOP = 0x10;
    public static final int ALIGN_BOTTOM = 0x20;
    /**
     * FIRST keeps only the text box, SECOND keeps only the icon when both exist, and BOTH shows
     * both, side by side or stacked.
     */
    public static final int POLICY_FIRST = 0x100;
    public static final int POLICY_SECOND = 0x200;
    public static final int POLICY_BOTH = 0x300;

    protected Insets padding = new Insets();
    /**
     * Slot 0 is cast to WrappedTextBox and slot 1 receives the ImageWidget, so other view types
     * must not be stored in these slots.
     */
    protected ViewBase[] children = new ViewBase[2];

    protected int layoutFlags;
    /**
     * Extra offset added to both x and y of the content area after padding is removed.
     */
    private int inset;

    /**
     * Policy BOTH is set before the alignment and layout fields are cleared; each setter touches
     * only its own bits.
     */
    public Frame()
    {
        setMode(LAYOUT_0);
        setPolicy(POLICY_BOTH);
        setAlign(FLAG_NONE);
        setLayout(FLAG_NONE);

        markDirty();
    }

    /**
     * In mode 0 the text box is created once, on the first call, with the default font and the
     * theme's TEXTBOX_WIDTH and TEXTBOX_HEIGHT metrics as its size; later calls only replace the
     * text.
     */
    public void setText(String text)
    {
        if ((ThemeFactory.mode == 0) && (children[0] == null)) {
            WrappedTextBox box = new WrappedTextBox();
            box.setFont(GDIFont.getDefaultFont());
            children[0] = box;

            Theme theme = ThemeFactory.getInstance();
            box.setSize(theme.getMetric(ResourceIds.TEXTBOX_WIDTH), theme.getMetric(ResourceIds.TEXTBOX_HEIGHT));
        }

        ((WrappedTextBox)children[0]).setText(text);
    }

    /**
     * A non-null icon replaces the icon widget, and the new widget takes over the old one's bounds
     * so it stays in place; in mode 0 the method returns there without re-layout. A null icon when
     * mode is 0 and there is no icon widget does nothing.
     */
    public void setIcons(GDIImage icon, GDIImage highlightedIcon)
    {
        if (icon != null) {
            ImageWidget widget = new ImageWidget();
            widget.setImages(icon, highlightedIcon);

            // queried, but the result is not used
            if (isDisplayable()) {
            }

            widget.refresh();

            if (children[1] != null) {
                Rect2 bounds = new Rect2(children[1].getBounds());

                // queried, but the result is not used
                if (bounds.getWidth() > 0) {
                }

                widget.setBounds(bounds);
            }

            children[1] = widget;

            if (ThemeFactory.mode == 0) {
                return;
            }
        }
        else if ((ThemeFactory.mode == 0) && (children[1] == null)) {
            return;
        }

        // Clearing slot 1 makes the policy tests in layoutChildren treat the frame as text-only
        // before the layout is redone.
        children[1] = null;

        layoutChildren();
    }

    /**
     * Splits r into two columns. The icon takes its preferred width at the left edge and r's full
     * height, and the text box takes the rest. Example: r from (0,0) to (100,20) with a 16-wide
     * icon gives the icon x 0..16 and the text box x 16..100. Both slots must be filled.
     */
    private void routeEvent(Rect2 r)
    {
        int width = children[1].preferredSize().width;
        children[1].setBounds(new Rect2(r.topLeft, new Dimension(width, r.getHeight())));
        children[0].setBounds(new Rect2(new Point(r.topLeft.x + width, r.topLeft.y), r.bottomRight));
    }

    /**
     * The content area is the bounds minus padding on each side, then shifted by inset. Example:
     * bounds (0,0)-(100,40), padding 2 all round and inset 1 give (2,2)-(98,38), then
     * (3,3)-(99,39).
     */
    private void layoutChildren()
    {
        Rect2 bounds = model.copyItem(getBounds());
        bounds.setBounds(bounds.topLeft.x + padding.left, bounds.topLeft.y + padding.top,
            bounds.bottomRight.x - padding.right, bounds.bottomRight.y - padding.bottom);
        bounds.translate(inset, inset);

        if (ThemeFactory.mode != 0) {
            children[1].setBounds(bounds);
            children[0].setBounds(bounds);
            routeEvent(bounds);
            return;
        }

        // The text box alone fills the area when there is no icon or the policy is FIRST. When
        // text exists and the policy is not SECOND, routeEvent splits the area between both;
        // otherwise the icon fills it.
        if ((children[1] == null) || ((layoutFlags & POLICY_MASK) == POLICY_FIRST))
        {
            if (children[0] != null)
                children[0].setBounds(bounds);
        }
        else if ((children[0] != null) && ((layoutFlags & POLICY_MASK) != POLICY_SECOND))
        {
            routeEvent(bounds);
        }
        else {
            children[1].setBounds(bounds);
        }
    }

    /**
     * In mode 0 only type values 1 and 2 count as horizontal; in other modes any odd type value
     * (1, 3, 5, 7) does.
     */
    public boolean isHorizontal()
    {
        if (ThemeFactory.mode != 0) {
            return ((layoutFlags & TYPE_MASK) & 1) != 0;
        }
        switch (layoutFlags & TYPE_MASK) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * The value is ORed in unmasked, so callers must pass only bits inside POLICY_MASK; the same
     * holds for setLayout and setAlign.
     */
    public void setPolicy(int policy)
    {
        layoutFlags &= ~POLICY_MASK;
        layoutFlags |= policy;
    }

    public WrappedTextBox getTextBox()
    {
        return (children[0] != null) ? (WrappedTextBox)children[0] : null;
    }

    public void setLayout(int flags)
    {
        layoutFlags &= ~LAYOUT_MASK;
        layoutFlags |= flags;
    }

    public void setAlign(int flags)
    {
        layoutFlags &= ~ALIGN_MASK;
        layoutFlags |= flags;
    }

    /**
     * The frame's own selection is set first and then passed on to each existing child.
     */
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        if (ThemeFactory.mode != 0) {
            children[0].setSelected(selected);
            return;
        }

        if (children[0] != null) {
            children[0].setSelected(selected);
        }

        if (children[1] != null) {
            children[1].setSelected(selected);
        }
    }

    /**
     * In mode 0 each filled slot counts, but with both filled only POLICY_BOTH reports 2. For
     * example, text and icon under POLICY_FIRST count as 1, matching what layoutChildren shows.
     */
    public int getChildCount()
    {
        if (ThemeFactory.mode != 0) {
            return (children[0] != null) ? 1 : 0;
        }

        int ret = 0;
        if (children[0] != null) ret++;
        if (children[1] != null) ret++;

        if (ret == 2)
           ret = ((layoutFlags & POLICY_MASK) == POLICY_BOTH) ? 2 : 1;

        return ret;
    }

    /**
     * Mirrors the policy test of layoutChildren. The index matters only when both children are
     * shown: 0 gives the text box and any other value gives the icon.
     */
    public Widget getChild(int index)
    {
        if (ThemeFactory.mode != 0) {
            return children[1];
        }
        if ((children[1] == null) || ((layoutFlags & POLICY_MASK) == POLICY_FIRST)) {
            return children[0];
        }
        if ((children[0] != null) && ((layoutFlags & POLICY_MASK) != POLICY_SECOND)) {
            return (index == 0) ? children[0] : children[1];
        }
        return children[1];
    }

    /**
     * Starts from the padding total and adds the preferred sizes of the shown children, chosen by
     * the same policy test as layout.
     */
    public Dimension computeSize()
    {
        Dimension empty = new Dimension();
        Dimension sizeOne;
        Dimension sizeTwo;

        if (ThemeFactory.mode == 0) {
            sizeOne = (children[0] == null) ? empty :
                children[0].preferredSize();
            sizeTwo = (children[1] == null) ? empty :
               children[1].preferredSize();
        }
        else {
            sizeOne = children[0].preferredSize();
            sizeTwo = children[1].preferredSize();
        }

        Dimension rslt = new Dimension(padding.left + padding.right,
            padding.top + padding.bottom);

        // Outside mode 0 both children are measured. With any policy bit set, the result is the
        // sum of both arrangements: 50x10 and 16x16 give 116x42 before padding.
        if (ThemeFactory.mode != 0) {
            // any policy bit set adds the stacked size before the side-by-side size
            if ((layoutFlags & POLICY_MASK) != 0) {
                rslt.height += sizeOne.height + sizeTwo.height + 0;
                rslt.width += Math.max(sizeOne.width, sizeTwo.width);
            }
            rslt.width += sizeOne.width + sizeTwo.width + 0;
            rslt.height += Math.max(sizeOne.height, sizeTwo.height);
            return rslt;
        }

        if ((children[1] == null) || ((layoutFlags & POLICY_MASK) == POLICY_FIRST))
        {
            rslt = Dimension.add(rslt, sizeOne);
        }
        else if ((children[0] == null) || ((layoutFlags & POLICY_MASK) == POLICY_SECOND))
        {
            rslt = Dimension.add(rslt, sizeTwo);
        }
        else
        {
            // When both are shown, a horizontal type stacks the children, summing heights and
            // taking the widest width; any other type puts them side by side. Example: text 50x10
            // and icon 16x16 with zero padding give 50x26 when horizontal and 66x16 otherwise.
            if (isHorizontal()) {
                rslt.height += sizeOne.height + sizeTwo.height + 0;
                rslt.width += Math.max(sizeOne.width, sizeTwo.width);
            }
            else {
                rslt.width += sizeOne.width + sizeTwo.width + 0;
                rslt.height += Math.max(sizeOne.height, sizeTwo.height);
            }
        }

        return rslt;
    }

    /**
     * Repeats layoutChildren step for step, so any change to placement must be made in both.
     */
    protected void onSizeChanged()
    {
        Rect2 bounds = model.copyItem(getBounds());
        bounds.setBounds(bounds.topLeft.x + padding.left, bounds.topLeft.y + padding.top,
            bounds.bottomRight.x - padding.right, bounds.bottomRight.y - padding.bottom);
        bounds.translate(inset, inset);

        if (ThemeFactory.mode != 0) {
            children[1].setBounds(bounds);
            children[0].setBounds(bounds);
            routeEvent(bounds);
            return;
        }

        if ((children[1] == null) || ((layoutFlags & POLICY_MASK) == POLICY_FIRST))
        {
            if (children[0] != null)
                children[0].setBounds(bounds);
        }
        else if ((children[0] != null) && ((layoutFlags & POLICY_MASK) != POLICY_SECOND))
        {
            routeEvent(bounds);
        }
        else {
            children[1].setBounds(bounds);
        }
    }
}
