/*
 * Draws a frame from theme images: four corner images, plus four edge images tiled between the
 * corners, with padding and image ids taken from the shared theme. setStyle sets the left and
 * right padding. setFlags, together with the frame's selection, state and visibility, decides
 * which id each corner and edge getter returns. paintTiles reads those ids every time it paints,
 * so a change to style or flags shows at the next paint. computeSize asks the same getters for the
 * top-left and bottom-right corner sizes, then widens the result to fit the superclass size and
 * the text box held in children[0].
 */
package com.nokia.phone.sdk.prototype.decor;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Point;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.text.WrappedTextBox;

public class FrameBorder extends Frame {
    /**
     * setStyle also accepts 3, which has no named constant here; the constructor uses that value.
     */
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_RAISED = 1;
    public static final int STYLE_SUNKEN = 2;
    public static final int POS_TOP_LEFT = 0;
    public static final int POS_TOP_RIGHT = 1;
    public static final int POS_BOTTOM_LEFT = 2;
    public static final int POS_BOTTOM_RIGHT = 3;
    /**
     * Chooses the padding metrics in setStyle and the corner image ranges in the corner getters;
     * setStyle accepts only 0 to 3.
     */
    protected int style;
    /**
     * Bit 0 (value 1) makes every icon getter return its alternate id while the frame is visible
     * and not selected. paintFrame tests bit 1 (value 2). initBorder resets the whole field to 0.
     */
    protected int borderFlags = 0;
    /**
     * Supplies both metrics and images. It is assigned at field initialisation, before the
     * constructor body runs, so setStyle can already call getMetric.
     */
    protected Theme images = ThemeFactory.getInstance();
    private boolean enabled;

    public FrameBorder() {
        // Style 3 sets the left and right padding. Top and bottom padding are set only in this
        // constructor, so later setStyle calls leave them as they are.
        setStyle(3);
        padding.top = images.getMetric(140);
        padding.bottom = images.getMetric(141);
        setDirty(true);
        initBorder();
    }

    private void initBorder() {
        this.setFlags(0);
        // The cast throws ClassCastException if children[0] holds anything other than a
        // WrappedTextBox. A null passes the cast and is skipped by the check below.
        WrappedTextBox textBox = (WrappedTextBox) this.children[0];
        if (textBox != null) {
            if (textBox.getText() != null) {
                if (textBox.getText().length() > 0) {
                    // Only non-empty text resizes the box to its content bounds; null or empty
                    // text leaves the box size unchanged.
                    textBox.setSize(textBox.getContentBounds());
                }
            }
        }
    }

    /**
     * Each style reads its own pair of theme metrics for left and right padding. Any style outside
     * 0 to 3 throws a RuntimeException whose message ends with the style value. The field is
     * already stored when that happens.
     */
    public void setStyle(final int style) {
        this.style = style;
        switch (this.style) {
            case 0: {
                this.padding.left = this.images.getMetric(132);
                this.padding.right = this.images.getMetric(133);
                break;
            }
            case 1: {
                this.padding.left = this.images.getMetric(134);
                this.padding.right = this.images.getMetric(135);
                break;
            }
            case 2: {
                this.padding.left = this.images.getMetric(136);
                this.padding.right = this.images.getMetric(137);
                break;
            }
            case 3: {
                this.padding.left = this.images.getMetric(138);
                this.padding.right = this.images.getMetric(139);
                break;
            }
            default: {
                throw new RuntimeException(decode("") + this.style);
            }
        }
    }

    public void setFlags(final int flags) {
        this.borderFlags = flags;
    }

    /**
     * The corner images are looked up with the current selection, state, style and flags, so the
     * computed size can change whenever any of these change.
     */
    public Dimension computeSize() {
        final GDIImage topLeftImage = this.images.getIcon(this.getTopLeftIcon());
        final Dimension topLeftSize = new Dimension(topLeftImage.getWidth(), topLeftImage.getHeight());
        final GDIImage bottomRightImage = this.images.getIcon(this.getBottomRightIcon());
        final Dimension bottomRightSize = new Dimension(bottomRightImage.getWidth(), bottomRightImage.getHeight());
        // The two opposite corners are summed. Example: a top-left of 8x8 and a bottom-right of
        // 6x6 give 14x14, and a superclass size of 20x10 then raises this to 20x14.
        final Dimension cornerSize = new Dimension(topLeftSize);
        cornerSize.width += bottomRightSize.width;
        cornerSize.height += bottomRightSize.height;
        final Dimension baseSize = super.computeSize();
        cornerSize.height = Math.max(cornerSize.height, baseSize.height);
        cornerSize.width = Math.max(cornerSize.width, baseSize.width);
        Dimension textSize = new Dimension();

        if (this.children[0] != null) {
            final WrappedTextBox textBox = (WrappedTextBox) this.children[0];
            final int[] metrics = new int[2];
            textBox.readSize(metrics);
            final GDIFont font = textBox.getFont();
            // Both entries are replaced by the font's height and baseline position before they are
            // passed to setSize as width and height.
            metrics[0] = font.getHeight();
            metrics[1] = font.getBaselinePosition();
            textBox.setSize(metrics[0], metrics[1]);
            // The content bounds after that resize become the text size. Without a text box,
            // textSize stays a default-constructed Dimension.
            textSize = textBox.getContentBounds();
        }

        final Dimension result = new Dimension();
        // Each axis takes the larger of corners and text. Continuing the example, a text bound of
        // 30x12 against 20x14 gives 30x14.
        result.width = Math.max(cornerSize.width, textSize.width);
        result.height = Math.max(cornerSize.height, textSize.height);
        return result;
    }

    protected void paintBackground(final GDIGraphics graphics, final Rect2 region) {
        // The region argument is not used; the frame is painted over its whole bounds.
        this.paintFrame(graphics, this.getBounds());
    }

    // Image ids are chosen by selection, state, style and the highlight bit of the flags.
    protected int getTopLeftIcon() {
        // Selection takes precedence and ignores visibility and flags. Styles 1 and 3 use ids 5 to
        // 9 and the other styles use 0 to 4. Example: style 3, not selected, state 0, visible,
        // flags 1 gives 7; the same frame when not visible gives 6.
        if (this.isSelected()) {
            switch (this.style) {
                case 1:
                case 3: {
                    return 5;
                }
                default: {
                    return 0;
                }
            }
        } else if (this.getState() == 0) {
            switch (this.style) {
                case 1:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 7 : 6;
                    }
                    return 6;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 2 : 1;
                    }
                    return 1;
                }
            }
        } else {
            switch (this.style) {
                case 1:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 9 : 8;
                    }
                    return 8;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 4 : 3;
                    }
                    return 3;
                }
            }
        }
    }

    /**
     * Same precedence as the top-left getter, but styles 2 and 3 pick the 50 range and the others
     * the 40 range. Example: style 1, not selected, state other than 0, visible, flag bit set
     * gives 44.
     */
    protected int getBottomRightIcon() {
        if (this.isSelected()) {
            switch (this.style) {
                case 2:
                case 3: {
                    return 50;
                }
                default: {
                    return 40;
                }
            }
        } else if (this.getState() == 0) {
            switch (this.style) {
                case 2:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 52 : 51;
                    }
                    return 51;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 42 : 41;
                    }
                    return 41;
                }
            }
        } else {
            switch (this.style) {
                case 2:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 54 : 53;
                    }
                    return 53;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 44 : 43;
                    }
                    return 43;
                }
            }
        }
    }

    /**
     * Pairs with the bottom-right getter: styles 2 and 3 pick the 30 range and the other styles
     * the 20 range.
     */
    protected int getTopRightIcon() {
        if (this.isSelected()) {
            switch (this.style) {
                case 2:
                case 3: {
                    return 30;
                }
                default: {
                    return 20;
                }
            }
        } else if (this.getState() == 0) {
            switch (this.style) {
                case 2:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 32 : 31;
                    }
                    return 31;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 22 : 21;
                    }
                    return 21;
                }
            }
        } else {
            switch (this.style) {
                case 2:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 34 : 33;
                    }
                    return 33;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 24 : 23;
                    }
                    return 23;
                }
            }
        }
    }

    /**
     * Pairs with the top-left getter: styles 1 and 3 pick the 65 to 69 ids and the other styles 60
     * to 64.
     */
    protected int getBottomLeftIcon() {
        if (this.isSelected()) {
            switch (this.style) {
                case 1:
                case 3: {
                    return 65;
                }
                default: {
                    return 60;
                }
            }
        } else if (this.getState() == 0) {
            switch (this.style) {
                case 1:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 67 : 66;
                    }
                    return 66;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 62 : 61;
                    }
                    return 61;
                }
            }
        } else {
            switch (this.style) {
                case 1:
                case 3: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 69 : 68;
                    }
                    return 68;
                }
                default: {
                    if (this.isVisible()) {
                        return ((this.borderFlags & 1) > 0) ? 64 : 63;
                    }
                    return 63;
                }
            }
        }
    }

    /**
     * Edge ids do not depend on style, only on selection, state, visibility and flag bit 0.
     */
    protected int getTopEdgeIcon() {
        if (this.isSelected()) {
            return 80;
        } else if (this.getState() == 0) {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 82 : 81;
            }
            return 81;
        } else {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 84 : 83;
            }
            return 83;
        }
    }

    /**
     * Same three-way choice as the top edge, over the 100 to 104 ids.
     */
    protected int getBottomEdgeIcon() {
        if (this.isSelected()) {
            return 100;
        } else if (this.getState() == 0) {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 102 : 101;
            }
            return 101;
        } else {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 104 : 103;
            }
            return 103;
        }
    }

    /**
     * Same three-way choice, over the 119 to 123 ids.
     */
    protected int getLeftEdgeIcon() {
        if (this.isSelected()) {
            return 119;
        } else if (this.getState() == 0) {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 121 : 120;
            }
            return 120;
        } else {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 123 : 122;
            }
            return 122;
        }
    }

    /**
     * Same three-way choice, over the 139 to 143 ids.
     */
    protected int getRightEdgeIcon() {
        if (this.isSelected()) {
            return 139;
        } else if (this.getState() == 0) {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 141 : 140;
            }
            return 140;
        } else {
            if (this.isVisible()) {
                return ((this.borderFlags & 1) > 0) ? 143 : 142;
            }
            return 142;
        }
    }

    /**
     * Returns -1 whatever the selection or state.
     */
    protected int getNoIcon() {
        if (!this.isSelected()) {
            this.getState();
        }
        return -1;
    }

    /**
     * Shrinks the rectangle inward by the padding. Example: bounds (0,0)-(100,50) with padding
     * left 4, right 6, top 2, bottom 3 become (4,2)-(94,47).
     */
    protected Rect2 adjustBounds(final Rect2 bounds) {
        final Rect2 adjusted = new Rect2(bounds);
        adjusted.topLeft.x += this.padding.left;
        adjusted.topLeft.y += this.padding.top;
        adjusted.bottomRight.x -= this.padding.right;
        adjusted.bottomRight.y -= this.padding.bottom;
        return adjusted;
    }

    protected void paintFrame(final GDIGraphics g, final Rect2 bounds) {
        // These state checks draw nothing of their own; only the tiles are painted.
        if (this.isSelected()) {
        }

        if (this.isVisible() && (this.borderFlags & 0x2) > 0) {
        }
        final WrappedTextBox textBox = (WrappedTextBox) this.children[0];
        if (textBox != null) {
        }
        if (this.isVisible()) {
            final int highlight = this.borderFlags & 0x2;
        }
        // Draws into the bounds passed in; paintBackground passes getBounds().
        this.paintTiles(g, bounds);
        if ((WrappedTextBox) this.children[0] != null) {
        }
    }

    /**
     * The corners are drawn first under the caller's clip. Each edge is then drawn as a run of
     * tiles, each under its own clip, and the caller's clip is restored at the end.
     */
    protected void paintTiles(final GDIGraphics g, final Rect2 bounds) {
        final int anchor = 0;

        // The clip is saved because every edge tile replaces it. Without the final restore, later
        // drawing would be limited to the last tile drawn.
        final short clipX = g.getClipX();
        final short clipY = g.getClipY();
        final short clipWidth = g.getClipWidth();
        final short clipHeight = g.getClipHeight();

        final GDIImage topLeftImage = this.images.getIcon(this.getTopLeftIcon());
        final Dimension topLeftSize = new Dimension(topLeftImage.getWidth(), topLeftImage.getHeight());
        g.drawImage(topLeftImage, bounds.topLeft.x, bounds.topLeft.y, anchor);

        final GDIImage bottomRightImage = this.images.getIcon(this.getBottomRightIcon());
        final Dimension bottomRightSize = new Dimension(bottomRightImage.getWidth(), bottomRightImage.getHeight());
        // The right and bottom corners are placed so their far sides meet bottomRight. Example:
        // bottomRight.x 100 and a 10-wide image put the image at x 90.
        final Point bottomRightPos = new Point(bounds.bottomRight.x - bottomRightSize.width,
                bounds.bottomRight.y - bottomRightSize.height);
        g.drawImage(bottomRightImage, bottomRightPos.x, bottomRightPos.y, anchor);

        final GDIImage topRightImage = this.images.getIcon(this.getTopRightIcon());
        final Dimension topRightSize = new Dimension(topRightImage.getWidth(), topRightImage.getHeight());
        final Point topRightPos = new Point(bounds.bottomRight.x - topRightSize.width, bounds.topLeft.y);
        g.drawImage(topRightImage, topRightPos.x, topRightPos.y, anchor);

        final GDIImage bottomLeftImage = this.images.getIcon(this.getBottomLeftIcon());
        final Dimension bottomLeftSize = new Dimension(bottomLeftImage.getWidth(), bottomLeftImage.getHeight());
        final Point bottomLeftPos = new Point(bounds.topLeft.x, bounds.bottomRight.y - bottomLeftSize.height);
        g.drawImage(bottomLeftImage, bottomLeftPos.x, bottomLeftPos.y, anchor);

        // Edges are tiled between the corners; the last tile is clipped to fit.
        final GDIImage topImage = this.images.getIcon(this.getTopEdgeIcon());
        final Dimension topSize = new Dimension(topImage.getWidth(), topImage.getHeight());
        // Example: top-left width 10, top-right at x 90 and tile width 15 put tiles at 10, 25, 40,
        // 55, 70 and 85. The tile at 85 is clipped to width 5.
        final Point topPos = new Point(bounds.topLeft.x + topLeftSize.width, bounds.topLeft.y);
        // When the corners meet or overlap, the loop body never runs and no top edge is drawn.
        while (topPos.x < topRightPos.x) {
            Dimension tile = new Dimension(topSize);
            if (topPos.x + topSize.width > topRightPos.x) {
                tile.width = topRightPos.x - topPos.x;
            }
            g.setClip(topPos.x, topPos.y, tile.width, tile.height);
            g.drawImage(topImage, topPos.x, topPos.y, anchor);
            topPos.x += topSize.width;
        }

        final GDIImage bottomImage = this.images.getIcon(this.getBottomEdgeIcon());
        final Dimension bottomSize = new Dimension(bottomImage.getWidth(), bottomImage.getHeight());
        // The bottom row lines up with the top of the bottom-left corner and runs up to the x of
        // the bottom-right corner. Its start x uses the top-left corner's width.
        final Point bottomPos = new Point(bounds.topLeft.x + topLeftSize.width, bounds.bottomRight.y - bottomLeftSize.height);
        while (bottomPos.x < bottomRightPos.x) {
            Dimension tile = new Dimension(bottomSize);
            if (bottomPos.x + bottomSize.width > bottomRightPos.x) {
                tile.width = bottomRightPos.x - bottomPos.x;
            }
            g.setClip(bottomPos.x, bottomPos.y, tile.width, tile.height);
            g.drawImage(bottomImage, bottomPos.x, bottomPos.y, anchor);
            bottomPos.x += bottomSize.width;
        }

        final GDIImage leftImage = this.images.getIcon(this.getLeftEdgeIcon());
        final Dimension leftSize = new Dimension(leftImage.getWidth(), leftImage.getHeight());
        final Point leftPos = new Point(bounds.topLeft.x, bounds.topLeft.y + topLeftSize.height);
        // The left column runs from below the top-left corner down to the y of the bottom-left
        // corner; the last tile's height is shortened to fit.
        while (leftPos.y < bottomLeftPos.y) {
            Dimension tile = new Dimension(leftSize);
            if (leftPos.y + leftSize.height > bottomLeftPos.y) {
                tile.height = bottomLeftPos.y - leftPos.y;
            }
            g.setClip(leftPos.x, leftPos.y, tile.width, tile.height);
            g.drawImage(leftImage, leftPos.x, leftPos.y, anchor);
            leftPos.y += leftSize.height;
        }

        final GDIImage rightImage = this.images.getIcon(this.getRightEdgeIcon());
        final Dimension rightSize = new Dimension(rightImage.getWidth(), rightImage.getHeight());
        // The right column's x uses the top-right corner's width, so its tiles are left-aligned
        // with that corner. It starts just below that corner.
        final Point rightPos = new Point(bounds.bottomRight.x - topRightSize.width, bounds.topLeft.y + topRightSize.height);
        // The column stops at the y of the bottom-right corner; the last tile's height is
        // shortened to fit.
        while (rightPos.y < bottomRightPos.y) {
            Dimension tile = new Dimension(rightSize);
            if (rightPos.y + rightSize.height > bottomRightPos.y) {
                tile.height = bottomRightPos.y - rightPos.y;
            }
            g.setClip(rightPos.x, rightPos.y, tile.width, tile.height);
            g.drawImage(rightImage, rightPos.x, rightPos.y, anchor);
            rightPos.y += rightSize.height;
        }

        // Puts back the clip saved at the start so that painting after this frame is not confined
        // to the last edge tile.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected void onActiveChanged(final boolean active) {
    }

    // XOR with a repeating five-value key.
    private static String decode(String text) {
        // Each character is XORed in place with the key picked by its index modulo 5, so applying
        // the method twice returns the input.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}
