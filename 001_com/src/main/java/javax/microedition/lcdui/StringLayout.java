/*
 * Breaks a string into lines that fit a pixel width and paints those lines into a Graphics clip
 * area. setWidth, setString and setMaxHeight rebuild the layout through updateLineBreaks, which
 * fills lineBreaks with the exclusive end offset of each line and sets lineCount and height.
 * drawContent then walks those offsets, drawing only the lines that fall inside the clip. If the
 * laid-out height exceeds maxHeight, the last visible line is shortened, and an ellipsis can be
 * drawn after it. In single-line truncate mode, one pre-truncated string is drawn instead.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.lcdui.StringUtils;
import com.nokia.phone.sdk.concept.ui.Device;
import com.sun.midp.lcdui.Resource;

class StringLayout implements Layout
{
    private String text;

    private String truncatedText;

    /**
     * Exclusive end offsets into text, one per line. Only the first lineCount entries are current,
     * and addBreak enlarges the array two slots at a time.
     */
    private short[] lineBreaks = new short[2];

    private int lineCount;

    /**
     * Stays -1 until setWidth gets a non-negative value, and setString relays out only once the
     * width is positive.
     */
    private int width = -1;

    private int height;

    /**
     * A value of -1 means there is no height limit.
     */
    private int maxHeight = -1;

    protected Font font;

    protected int lineHeight;

    /**
     * When offsetEnabled is set, this indent is taken from the usable width and added to each
     * line's x position.
     */
    protected int offsetWidth;

    private int stringStartPos = 0;

    private boolean truncateLine = false;

    private boolean offsetEnabled;

    /**
     * Index of the line shortened to make room for the ellipsis, or -1 when no line is shortened.
     */
    private int truncateLineIndex;

    private static final String ellipsis = Resource
            .getString(decodeString(""));
    /**
     * Includes the width of one space so that a gap separates the text from the ellipsis.
     */
    private int ellipsisWidth;

    /**
     * x position where the ellipsis starts, which equals the pixel width of the shortened line's
     * text.
     */
    private int ellipsisX;

    private boolean drawEllipsis = false;

    StringLayout(String theText, Font theFont)
    {
        text = theText;
        font = theFont;
        lineHeight = 18;
        offsetWidth = 18;
        truncateLineIndex = -1;
        // The ellipsis is measured once, using the font passed to the constructor.
        ellipsisWidth = font.stringWidth(" ")
                + font.stringWidth(ellipsis);
    }

    void setStringStartPos(int pos)
    {
        stringStartPos = pos;
    }

    int getStringStartPos()
    {
        return stringStartPos;
    }

    public void setTruncateLine(boolean state)
    {
        truncateLine = state;
    }

    public int getWidth()
    {
        return width;
    }

    /**
     * Returns the current height without relaying out when the width is unchanged or negative.
     */
    public int setWidth(int newWidth)
    {
        if (width == newWidth || newWidth < 0)
        {
            return height;
        }

        width = newWidth;

        if (truncateLine)
        {
            truncatedText = StringUtils.getTruncatedString(text, font, width);
            lineCount = 1;
            // A single break at 1 gives drawContent one line with a length of 1, so it reaches the
            // truncatedText branch. The height is one line of 18.
            lineBreaks = new short[] { 1 };
            height = 18;
        }
        else
        {
            updateLineBreaks();
        }

        return height;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Negative limits are stored as 0. The layout is rebuilt at once, which does nothing while the
     * width is unset.
     */
    public void setMaxHeight(int maxHeight)
    {
        if (maxHeight < 0)
        {
            maxHeight = 0;
        }

        this.maxHeight = maxHeight;

        updateLineBreaks();
    }

    public int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Returns the y just below the last drawn line, or 0 when no line falls inside the clip.
     */
    int drawContent(Graphics g, boolean drawBackground, boolean highlighted)
    {
        if (lineCount <= 0)
        {
            return 0;
        }

        int startLine;
        int startY;
        int endY;
        int clipY = g.getClipY();
        if (clipY > height)
        {
            // clip start is under the last line
            return 0;
        }
        else
        {
            g.getClipY();
            if ((endY = g.getClipY() + g.getClipHeight()) > height)
            {
                endY = height;
            }
            if (clipY < 0)
            {
                startLine = 0;
                startY = 0;
            }
            else if (clipY > 0)
            {
                // The first line is found by whole line steps. For example, clipY 40 with
                // lineHeight 18 gives startLine 2 and startY 36.
                startLine = clipY / lineHeight;
                if (startLine >= lineCount)
                {
                    // clip start is under the last line
                    return 0;
                }
                startY = startLine * lineHeight;
                if (startY > endY)
                {
                    return 0;
                }
            }
            else
            {
                startLine = 0;
                startY = clipY;
            }
        }

        if (drawBackground)
        {
            g
                    .setColor(highlighted ? Device.BG_H_COLOR
                            : Device.BG_COLOR);
            g.fillRect(0, startY, width, height + 1);
        }

        g.setFont(font);
        g.setColor(highlighted ? Device.FG_H_COLOR : Device.FG_COLOR);
        // The start offset of startLine is the end offset of the line before it.
        int lastBreak = startLine == 0 ? 0 : lineBreaks[startLine - 1];
        int i;
        int lineBreak;
        int xOffset;
        String str;
        for (i = startLine, str = text == null ? "" : text; i < lineCount
                && startY < endY; i++, lastBreak = lineBreak)
        {
            lineBreak = lineBreaks[i];
            int sublen = lineBreak - lastBreak;
            if (str.length() > 0 && str.charAt(lineBreak - 1) == '\n')
            {
                sublen--;
            }
            if (sublen > 0)
            {
                xOffset = offsetEnabled ? offsetWidth + stringStartPos
                        : stringStartPos;
                // A line that would extend past endY ends the loop, so partly clipped lines are
                // not drawn.
                if (startY + lineHeight > endY)
                {
                    break;
                }

                if (truncateLine)
                {
                    g.drawString(truncatedText, xOffset, startY, Graphics.TOP
                            | Graphics.LEFT);
                    return startY;
                }

                g.drawSubstring(text == null ? "" : text, lastBreak, sublen,
                        xOffset, startY, Graphics.TOP | Graphics.LEFT);
            }
            startY += lineHeight;
        }

        // The ellipsis is drawn only when the last line the loop handled is the shortened one, and
        // it goes on that line's row.
        if (i - 1 == truncateLineIndex)
        {
            if (drawEllipsis)
            {
                g.drawString(ellipsis, ellipsisX, startY - lineHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        return startY;
    }

    void setDrawEllipsis(boolean draw)
    {
        drawEllipsis = draw;
    }

    public void paint(Graphics g, boolean drawBackground, boolean highlighted)
    {
        drawContent(g, drawBackground, highlighted);
    }

    String getString()
    {
        return text;
    }

    void setOffset(boolean isEnabled)
    {
        offsetEnabled = isEnabled;
    }

    /**
     * Returns the change in height so the caller can adjust to it. The result is 0 while no width
     * is set.
     */
    int setString(String s)
    {
        text = s;
        if (width > 0)
        {
            int oldHeight = height;
            updateLineBreaks();
            return height - oldHeight;
        }
        return 0;
    }

    /**
     * Stores pos at index lineCount without incrementing it, so the caller must increment
     * lineCount. The return value is the usable width for the next line.
     */
    private int addBreak(short pos)
    {
        if (lineCount == lineBreaks.length)
        {
            short[] array = new short[lineBreaks.length + 2];
            System.arraycopy(lineBreaks, 0, array, 0, lineBreaks.length);
            lineBreaks = array;
        }
        lineBreaks[lineCount] = pos;
        return offsetEnabled ? width - offsetWidth : width;
    }

    private void updateLineBreaks()
    {
        truncateLineIndex = -1;
        if (text == null || text.length() == 0 || width <= 0)
        {
            // initialize list of breaks
            lineBreaks[0] = 0;
            lineCount = 0;
            height = 0;
            return;
        }
        lineCount = 0;
        int currentIndex;
        // currentOffset is the width used on the current line. wordIndex is the last space on that
        // line, where 0 means none, and wordWidth is the width of the characters since that space.
        int currentOffset = 0;
        int currentWidth = offsetEnabled ? width - offsetWidth : width;
        int wordWidth = 0;
        int wordIndex = 0;
        int wordCount = text == null ? 0 : text.length();
        for (int i = 0; i < wordCount; i++)
        {
            char ch = text.charAt(i);
            int currentCharWidth = font.charWidth(ch);
            if (ch == '\n')
            {
                // A newline ends its line after itself, and the next line starts empty.
                addBreak((short) (i + 1));
                lineCount++;
                wordIndex = 0;
                wordWidth = 0;
                currentOffset = 0;
                continue;
            }
            if (ch == ' ')
            {
                wordIndex = i;
                wordWidth = 0;
            }
            else
            {
                wordWidth += currentCharWidth;
            }
            currentOffset += currentCharWidth;
            if (currentOffset > currentWidth)
            {
                // out of free width
                if (wordIndex == 0)
                {
                    // No space on this line means the break goes before character i, which then
                    // opens the next line.
                    currentWidth = addBreak((short) i);
                    currentOffset = currentCharWidth;
                }
                else
                {
                    // The break goes after the last space, and the partial word moves down. For
                    // example, with width 50, 10-pixel characters and "abc defg", 'e' overflows at
                    // 60, the break is 4, and the next line starts at 20 for "de".
                    currentWidth = addBreak((short) (wordIndex + 1));
                    currentOffset = i == wordIndex ? 0 : wordWidth;
                }
                lineCount++;
                wordIndex = 0;
            }
        }

        // Closes the final line at the end of the text. wordCount is always positive here because
        // empty text returned earlier.
        addBreak((short) wordCount);
        if (wordCount > 0)
        {
            lineCount++;
        }

        if ((height = lineCount * lineHeight) != 0 && maxHeight != -1
                && height > maxHeight)
        {
            // shorten the last visible line so that the ellipsis fits
            truncateLineIndex = Math.max(maxHeight / lineHeight - 1, 0);
            currentIndex = 0;
            if (truncateLineIndex > 0)
            {
                currentIndex = lineBreaks[truncateLineIndex - 1];
            }

            int currentLineIndex = lineBreaks[truncateLineIndex];
            int lineWidth = width - ellipsisWidth;
            int truncatedLineWidth = font.substringWidth(text, currentIndex,
                    currentLineIndex - currentIndex);
            ellipsisX = 0;
            // Extends the line forward, possibly taking in text from later lines, while it is
            // narrower than width minus the ellipsis width.
            for (; truncatedLineWidth < lineWidth
                    && currentLineIndex < wordCount; currentLineIndex++)
            {
                truncatedLineWidth += font.charWidth(text
                        .charAt(currentLineIndex));
            }

            // Steps back one character at a time until the line plus the ellipsis fits within the
            // width.
            for (; truncatedLineWidth > lineWidth; truncatedLineWidth -= font
                    .charWidth(text.charAt(--currentLineIndex)))
            {
            }

            ellipsisX = truncatedLineWidth;
            lineBreaks[truncateLineIndex] = (short) currentLineIndex;
            // The reported height is capped at the limit even though more lines were laid out.
            height = maxHeight;
        }
    }

    // decodes an obfuscated string constant
    private static String decodeString(String str)
    {
        // Works on a copy of the characters, XORing each one with one of five fixed values chosen
        // by its position modulo 5.
        char[] data = str.toCharArray();
        final int len = data.length;
        boolean okay = len != 1;
        int idx = 0;
        while (true)
        {
            if (okay)
            {
                if (idx >= len)
                {
                    break;
                }
                okay = false;
                continue;
            }

            int k = idx;
            while (true)
            {
                char c = data[k];
                char cipher;
                switch (idx % 5)
                {
                    case 0:
                        cipher = 125;
                        break;
                    case 1:
                        cipher = 42;
                        break;
                    case 2:
                        cipher = 11;
                        break;
                    case 3:
                        cipher = 103;
                        break;
                    default:
                        cipher = 105;
                        break;
                }

                data[k] = (char) (c ^ cipher);
                idx++;
                if (len != 0)
                {
                    okay = true;
                    break;
                }
                k = len;
            }
        }
        return new String(data);
    }
}
