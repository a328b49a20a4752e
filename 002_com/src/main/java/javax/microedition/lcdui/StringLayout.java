/*
 * Breaks a string into lines that fit a pixel width and paints them one line at a time. lineBreaks
 * holds the exclusive end index of each line, and height is numLines times the fixed 18-pixel line
 * height. setWidth, setString and setMaxHeight recompute the breaks; drawContent paints only the
 * lines inside the clip rectangle. When the wrapped text is taller than maxHeight, the last
 * visible line is shortened so an ellipsis fits, and the pixel offset for the ellipsis is
 * recorded. In truncate mode, wrapping is skipped and a single pre-truncated line is drawn.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.lcdui.StringUtils;
import com.nokia.phone.sdk.concept.ui.Device;
import com.sun.midp.lcdui.Resource;

class StringLayout implements Layout {

    private String str;
    private String truncatedLine;
    /**
     * Line i covers characters from lineBreaks[i-1] (or 0 for the first line) up to lineBreaks[i];
     * the array can be longer than numLines.
     */
    private short[] lineBreaks;
    private int numLines;
    private int width;
    private int height;
    private int maxHeight;
    protected Font f;
    protected int lineHeight;
    protected int offsetWidth;
    private int startX;
    private boolean truncateLine;
    private boolean isOffset;
    /**
     * Index of the last visible line when the text is clipped by maxHeight, or -1 when nothing is
     * clipped.
     */
    private int clippingIndicatorLineNumber;
    private static final String ELLIPSIS_CHAR = Resource.getString("...");
    /**
     * The width reserved for the ellipsis includes one space before it.
     */
    private int widthOfEllipsisChar;
    private int ellipsisXOffset;

    private boolean isEllipsis = false;

    StringLayout(String str, Font font) {
        // A width of -1 makes the first non-negative setWidth call compute the breaks; a maxHeight
        // of -1 means no height limit.
        this.width = -1;
        this.maxHeight = -1;
        this.startX = 0;
        this.truncateLine = false;
        this.lineBreaks = new short[2];
        this.str = str;
        this.f = font;
        this.lineHeight = 18;
        this.offsetWidth = 18;
        this.clippingIndicatorLineNumber = -1;

        //now calculate the width needed for showing ellipsis character.
        this.widthOfEllipsisChar = f.stringWidth(" ") + f.stringWidth(ELLIPSIS_CHAR);
    }

    void setStringStartPos(int stringStartX) {
        this.startX = stringStartX;
    }

    int getStringStartPos() {
        return this.startX;
    }

    public void setTruncateLine(boolean truncate) {
        this.truncateLine = truncate;
    }

    /**
     * Get the width of layout.
     *
     * @return width of the layout in pixels
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Set the width of layout.
     */
    public int setWidth(int newWidth) {
        // An unchanged or negative width leaves the layout as it is and returns the cached height.
        if (this.width != newWidth) { // a change occurred?
            if (newWidth >= 0) {
                this.width = newWidth;
                if (this.truncateLine) {
                    this.truncatedLine = StringUtils.getTruncatedString(this.str, f, this.width);
                    this.numLines = 1;
                    // A single break at index 1 makes drawContent see one line of length 1, so its
                    // n > 0 test passes and it draws truncatedLine instead.
                    this.lineBreaks = new short[]{'\1'};
                    this.height = 18;
                } else {
                    this.updateLineBreaks();
                }
            }
        }
        return this.height;
    }

    /**
     * Get the height of layout.
     *
     * @return height of the layout in pixels
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Set the layout height. The layout height limits the number of lines that
     * are added into the layout.
     *
     * @param newMaxHeight height of the layout in pixels
     */
    public void setMaxHeight(int newMaxHeight) {
        // Negative limits are clamped to 0, and the breaks are recomputed at once, even if the
        // width has not been set yet.
        if (newMaxHeight < 0) {
            newMaxHeight = 0;
        }
        this.maxHeight = newMaxHeight;
        this.updateLineBreaks();
    }

    /**
     * @return the height of one line in pixels.
     */
    public int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * draw content of Layout. Only find the lines we need to draw based on
     * clipRect.
     *
     * @return The y-coordinate of the last drawn line.
     */
    int drawContent(Graphics g, boolean paintItem, boolean hasFocus) {
        int ll = this.numLines;
        if (ll <= 0) {
            return 0;
        }

        int from = 0;
        int y = g.getClipY();

        if (y > this.height) {
            return 0;
        }

        int yEnd = y + g.getClipHeight();

        if (yEnd > this.height) {
            yEnd = this.height;
        }

        // The first line drawn is the one containing the clip top. For example, a clip y of 40
        // with 18-pixel lines gives from = 2, and drawing starts at y = 36.
        if (y < 0) {
            y = 0;
        } else if (y > 0) {
            from = y / this.lineHeight;
            if (from >= ll) {
                return 0;
            }
            y = from * this.lineHeight;
            if (y > yEnd) {
                return 0;
            }
        }

        if (paintItem) {
            g.setColor(hasFocus ? Device.BG_H_COLOR : Device.BG_COLOR);
            g.fillRect(0, y, this.width, this.height + 1);
        }
        g.setFont(this.f);
        g.setColor(hasFocus ? Device.FG_H_COLOR : Device.FG_COLOR);

        int prevIndex = (from == 0) ? 0 : this.lineBreaks[from - 1];
        int i = from;
        int x;
        String temp = str == null ? "" : str;
        for (; i < ll && y < yEnd; i++) {
            int index = this.lineBreaks[i];
            int n = index - prevIndex;
            // A trailing newline ends the line, but it is excluded from the drawn characters.
            if (temp.length() > 0 && temp.charAt(index - 1) == '\n') {
                n--;
            }
            if (n > 0) {
                x = this.isOffset ? this.offsetWidth + this.startX : this.startX;
                // A line that would cross the bottom of the clip, or the height, is not drawn;
                // this is how a layout clamped to maxHeight hides its extra lines.
                if (y + this.lineHeight > yEnd) {
                    break;
                }

                if (this.truncateLine) {
                    g.drawString(this.truncatedLine, x, y, 20 | 4);
                    return y;
                }


                String tmp = str == null ? "" : str;
                g.drawSubstring(tmp, prevIndex, n, x, y, 20 | 4);
            }
            y += this.lineHeight;
            prevIndex = index;
        }

        //now check if we need to draw the ellipsis char at the last line.
        if ((i - 1 == this.clippingIndicatorLineNumber) && isEllipsis) {
            g.drawString(ELLIPSIS_CHAR, ellipsisXOffset, y - lineHeight, 20 | 4);
        }

        return y;
    }

    void setDrawEllipsis(boolean value) {
        isEllipsis = value;
    }

    public void paint(Graphics g, boolean eraseStringBg, boolean invertColors) {
        this.drawContent(g, eraseStringBg, invertColors);
    }

    String getString() {
        return this.str;
    }

    void setOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    /**
     * The return value is the change in height. It is 0 without recomputation while the width is 0
     * or unset.
     */
    int setString(String str) {
        this.str = str;
        if (this.width > 0) {
            int oldHeight = this.height;
            this.updateLineBreaks();
            return this.height - oldHeight;
        } else {
            return 0;
        }
    }

    /**
     * The array grows by two slots at a time. Callers increment numLines themselves, and they use
     * the returned value as the width available to the next line.
     */
    private int addBreak(short spot) {
        if (this.numLines == this.lineBreaks.length) {
            short[] newBreaks = new short[this.lineBreaks.length + 2];
            System.arraycopy(this.lineBreaks, 0, newBreaks, 0, this.lineBreaks.length);
            this.lineBreaks = newBreaks;
        }

        this.lineBreaks[this.numLines] = spot;
        return this.isOffset ? this.width - this.offsetWidth : this.width;
    }

    /**
     * Wrapping is greedy. An overflowing line breaks just after the last space seen on it, or at
     * the current character when no space was seen. For example, "ab cd ef" with 6-pixel
     * characters and a 30-pixel width overflows at the second space (index 5), breaks at 6, and
     * ends with breaks {6, 8}.
     */
    private void updateLineBreaks() {
        this.clippingIndicatorLineNumber = -1;
        if (this.str != null && this.str.length() != 0 && this.width > 0) {
            this.numLines = 0;
            int lineWidth = this.isOffset ? this.width - this.offsetWidth : this.width;
            int curWidth = 0;
            int wordWidth = 0;
            int spaceIndex = 0;

            int numChars = (this.str == null) ? 0 : this.str.length();
            for (int i = 0; i < numChars; i++) {
                char ch = this.str.charAt(i);

                int charWidth = this.f.charWidth(ch);

                if (ch == '\n') {
                    this.addBreak((short) (i + 1));
                    this.numLines += 1;

                    wordWidth = 0;
                    curWidth = 0;
                    spaceIndex = 0;
                } else {
                    if (ch == ' ') {
                        spaceIndex = i;
                        wordWidth = 0;
                    } else {
                        wordWidth += charWidth;
                    }

                    curWidth += charWidth;
                    if (curWidth > lineWidth) {
                        // spaceIndex 0 also marks "no space on this line", so a space at string
                        // index 0 never serves as a break point.
                        if (spaceIndex == 0) {
                            lineWidth = this.addBreak((short) i);
                            curWidth = charWidth;
                        } else {
                            lineWidth = this.addBreak((short) (spaceIndex + 1));
                            curWidth = (i == spaceIndex) ? 0 : wordWidth;
                        }

                        this.numLines += 1;
                        spaceIndex = 0;
                    }
                }
            }

            // The final break always closes the last line at the string end.
            this.addBreak((short) numChars);
            if (numChars > 0) {
                this.numLines += 1;
            }

            this.height = this.numLines * this.lineHeight;
            if (this.maxHeight != -1 && this.height > this.maxHeight) {
                this.clippingIndicatorLineNumber = Math.max(this.maxHeight / this.lineHeight - 1, 0);

                short startOfLine = 0;
                //If ellipsis is to be added then truncate this line to accomodate that.
                if (this.clippingIndicatorLineNumber > 0) {
                    startOfLine = this.lineBreaks[this.clippingIndicatorLineNumber - 1];
                }

                short newLineBreak = this.lineBreaks[this.clippingIndicatorLineNumber];

                int allowedWidth = this.width - widthOfEllipsisChar;

                int currWidth = this.f.substringWidth(this.str, startOfLine, newLineBreak - startOfLine);

                ellipsisXOffset = 0;

                // the currWidth may be less or more than allowedWidth here.
                //first add on chars if needed, if we have chars.
                while (currWidth < allowedWidth && newLineBreak < numChars) {
                    currWidth += this.f.charWidth(this.str.charAt(newLineBreak++));
                }

                while (currWidth > allowedWidth) {
                    currWidth -= this.f.charWidth(this.str.charAt(--newLineBreak));
                }

                ellipsisXOffset = currWidth;

                this.lineBreaks[this.clippingIndicatorLineNumber] = newLineBreak;

                // numLines and the breaks after the clipped line stay as they are; only the height
                // is clamped, and drawContent stops at that height.
                this.height = this.maxHeight;
                return;

            }


        } else {
            // Null or empty text, or a width that is not positive, gives zero lines and zero
            // height.
            this.lineBreaks[0] = 0;
            this.numLines = 0;
            this.height = 0;
        }
    }
}
