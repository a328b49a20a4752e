package javax.microedition.lcdui;

/**
 * Layout of an item's content.
 */
interface Layout {

    /**
     * Gets the current content width.
     * @return content width.
     */
    int getWidth();

    /**
     * Sets available width of layout.
     * @param width  available width.
     * @return new layout width after set.
     */
    int setWidth(int width);

    /**
     * Gets height of layout.
     * @return height of the layout.
     */
    int getHeight();

    /**
     * Sets maximum height of the layout.
     * @param height  maximum height.
     */
    void setMaxHeight(int height);

    /**
     * Gets height of line in layout.
     * @return height of line in layout.
     */
    int getLineHeight();

    /**
     * Sets flag whether the layout should simply truncate the text.
     * @param hasTruncateLine <code>true</code> if the item has no scrolling layout and truncated
     * line.
     */
    void setTruncateLine(boolean hasTruncateLine);

    /**
     * Paints layout on previously set rectangle position.
     * @param g  graphics to use for painting
     * @param focused  <code>true</code> in case this is focused layout
     * @param highlight  <code>true</code> in case this is highlighted layout
     */
    void paint(Graphics g, boolean focused, boolean highlight);
}
