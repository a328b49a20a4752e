/*
 * Holds a string with a font and draws it as up to 50 stacked lines, breaking at newline and
 * carriage-return characters and optionally at spaces to fit a width limit. setText trims one
 * trailing break and counts lines, while setWidthLimit or onLayoutChanged re-wrap by turning
 * chosen spaces into newlines and recording each as a Cell in the shared ItemBuffer, which
 * removeMarkedSpaces later reverts. computeSize and computeTextHeight report the space needed.
 * paint splits the text with addLineInfos, places each line by font metrics or by the values given
 * to setAnchor, and shortens lines that overflow. The ItemBuffer fields double as settings
 * storage, so setters and readers must agree on which field holds what.
 */
package com.nokia.phone.sdk.prototype.text.layout;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;

public class WrappedText extends Sprite
{
    /**
     * Upper bound on lines: countLines uses it when no ItemBuffer exists, and addLineInfos and
     * paint stop after this many lines.
     */
    private static final int MAX_LINES = 50;
    /**
     * Zero, used as the empty mask and zero value in comparisons throughout the class.
     */
    private static final int FLAG_NONE = 0;
    protected static final int FLAG_SELECTED = 2;
    protected static final int FLAG_UNDERLINED = 4;
    /**
     * Set by setAnchor; switches line height and in-line text offset from font metrics to the
     * values stored in the ItemBuffer.
     */
    protected static final int FLAG_CURSOR = 8;
    protected static final int FLAG_WRAPPED = 64;
    protected static final int PADDING = 8;
    /**
     * Bit stored in layout.firstIndex, not in textFlags, to mark truncated mode.
     */
    protected static final int FLAG_ONE = 1;
    protected static final int FLAG_HIGHLIGHT = 2;
    protected String text;
    protected GDIFont font;
    /**
     * Number of lines in text after the last count, clamped by the max-lines setting; paint uses
     * it to recognise the last line.
     */
    protected int lineCount;
    /**
     * Extra pixels between consecutive lines, added once per gap, so n lines get n-1 gaps.
     */
    protected int lineSpacing = 0;
    protected int textFlags;
    /**
     * Reused as settings: minValue holds the max line count, endIndex the width limit, count the
     * line limit for wrapping, maxValue and lastIndex the anchor line height and offset, bit 0 of
     * firstIndex the truncated mode, and items the Cell records of spaces turned into line breaks.
     */
    private ItemBuffer layout;
    private int spare;

    /**
     * The buffer created here does not get minValue set to MAX_LINES; only the one ensureLayout
     * creates lazily does, so until setMaxLines is called the cap depends on ItemBuffer's own
     * default.
     */
    public WrappedText()
    {
        font = GDIFont.getDefaultFont();
        layout = new ItemBuffer();
    }

    /**
     * Recreates the buffer only if it is missing, giving it the default cap of 50 lines.
     */
    private void ensureLayout()
    {
        if (layout == null)
        {
            layout = new ItemBuffer();
            layout.minValue = MAX_LINES;
        }
    }

    /**
     * Sums top and bottom padding, one line height per line and lineSpacing per gap. Example: 3
     * lines, a 12-pixel font, spacing 2 and padding 4 on each side give 4 + 4 + 2*2 + 3*12 = 48.
     */
    private int computeTextHeight()
    {
        int lineLimit = lineCount;
        if (lineLimit > MAX_LINES)
        {
            lineLimit = MAX_LINES;
        }
        // Anchor mode takes the per-line height from layout.maxValue instead of the font.
        if ((textFlags & FLAG_CURSOR) > FLAG_NONE)
        {
            return 0 + textMetrics.topPadding + layout.maxValue * lineLimit
                   + textMetrics.bottomPadding + lineSpacing * (lineLimit - 1);
        }
        return 0 + textMetrics.topPadding + textMetrics.bottomPadding
               + lineSpacing * (lineLimit - 1) + lineLimit * (font.getHeight());
    }

    /**
     * Returns the pixel width of the widest segment between line breaks, so "ab\ncdef" yields the
     * width of "cdef"; a \r\n pair contributes an empty segment of width 0.
     */
    private int measureWidth(String input)
    {
        String checkInput = input;
        int maxWidth = 0;
        while (true)
        {
            int breakIndex = findLineBreak(checkInput);
            String chunk = checkInput;
            if (breakIndex >= 0)
            {
                chunk = checkInput.substring(0, breakIndex);
            }
            int chunkWidth = font.stringWidth(chunk);
            if (chunkWidth > maxWidth)
            {
                maxWidth = chunkWidth;
            }
            if (breakIndex < 0)
            {
                break;
            }
            // Skips the break character itself before searching the rest.
            checkInput = checkInput.substring(breakIndex + 1);
        }
        return maxWidth;
    }

    /**
     * Index of the first '\n' or '\r', or -1 when there is none; measuring, wrapping and painting
     * all split lines with it.
     */
    static int findLineBreak(String input)
    {
        char[] chars = input.toCharArray();
        for (int i = 0; (i < chars.length); i += 1)
        {
            boolean line = ((chars[i] == '\n') | (chars[i] == '\r'));
            if (line)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reports the count through lineCount[0] and always returns -1. Each '\n' and '\r' adds a
     * line, so "a\r\nb" counts 3 and null counts 1. The count is capped at layout.minValue when
     * that is positive, not capped when it is zero or negative, and capped at MAX_LINES when
     * layout is null. Example: "a\nb\nc" with minValue 2 gives 2.
     */
    static int countLines(String input, int[] lineCount, ItemBuffer layout)
    {
        lineCount[0] = 1;
        if (input != null)
        {
            char[] chars = input.toCharArray();
            for (int i = 0; (i < chars.length); i += 1)
            {
                if (chars[i] == '\n')
                {
                    lineCount[0] += 1;
                }
                else
                    if (chars[i] == '\r')
                    {
                        lineCount[0] += 1;
                    }
            }
        }
        int maxLines = MAX_LINES;
        if (layout != null)
        {
            maxLines = layout.minValue;
        }
        if (maxLines > FLAG_NONE)
        {
            if (maxLines < lineCount[0])
            {
                lineCount[0] = maxLines;
            }
        }
        return -1;
    }

    /**
     * Only one trailing break is removed, so "ab\r\n" keeps its '\r'.
     */
    public void setText(String text)
    {
        if (text != null)
        {
            if (text.length() > FLAG_NONE)
            {
                char ending = text.charAt(text.length() - 1);
                if (ending == '\n')
                {
                    text = text.substring(0, text.length() - 1);
                }
                else
                    if (ending == '\r')
                    {
                        text = text.substring(0, text.length() - 1);
                    }
            }
        }
        this.text = text;
        ensureLayout();
        // Drops records of earlier wrapping, since their indices refer to the old string.
        layout.items.removeAllElements();
        int lineCountData[] = new int[1];
        // The preset value is overwritten by countLines.
        lineCountData[0] = lineCount;
        countLines(this.text, lineCountData, layout);
        lineCount = lineCountData[0];
    }

    public String getText()
    {
        return text;
    }

    public void setFont(GDIFont font)
    {
        this.font = font;
    }

    public GDIFont getFont()
    {
        return font;
    }

    public int getLineCount()
    {
        return lineCount;
    }

    public void setLinkStyle(boolean selected)
    {
        if (selected)
        {
            textFlags |= FLAG_SELECTED;
        }
        else
        {
            // XOR with all ones forms the complement mask, so only this bit is cleared.
            textFlags &= (0xFFFFFFFF ^ FLAG_SELECTED);
        }
    }

    public boolean isLinkStyle()
    {
        return ((textFlags & FLAG_SELECTED) > FLAG_NONE);
    }

    public void setUnderlined(boolean underlined)
    {
        if (underlined)
        {
            textFlags |= FLAG_UNDERLINED;
        }
        else
        {
            textFlags &= (0xFFFFFFFF ^ FLAG_UNDERLINED);
        }
    }

    public boolean isUnderlined()
    {
        return ((textFlags & FLAG_UNDERLINED) > FLAG_NONE);
    }

    public void setWrapped(boolean wrapped)
    {
        if (wrapped)
        {
            textFlags |= FLAG_WRAPPED;
        }
        else
        {
            textFlags &= (0xFFFFFFFF ^ FLAG_WRAPPED);
        }
    }

    public boolean isWrapped()
    {
        return ((textFlags & FLAG_WRAPPED) > FLAG_NONE);
    }

    /**
     * Turning truncation on also clears wrapped mode; turning it off clears the bit and, when text
     * is set, restores the spaces that wrapping turned into newlines.
     */
    public void setTruncated(boolean truncated)
    {
        if (truncated)
        {
            textFlags &= (0xFFFFFFFF ^ FLAG_WRAPPED);
            layout.firstIndex |= FLAG_ONE;
        }
        else
        {
            // 0 & FLAG_ONE is 0, so every bit of firstIndex is cleared.
            layout.firstIndex = (0 & FLAG_ONE);
            if (text == null)
            {
                return;
            }
            if (layout == null)
            {
                return;
            }
            removeMarkedSpaces();
        }
    }

    public boolean isTruncated()
    {
        return ((layout.firstIndex & FLAG_ONE) > FLAG_NONE);
    }

    /**
     * Stores the width in layout.endIndex and re-wraps at once only in wrapped mode with text
     * present; otherwise the width only caps computeSize.
     */
    public void setWidthLimit(int width)
    {
        ensureLayout();
        layout.endIndex = width;
        if (isWrapped() && text != null)
        {
            relayout();
        }
        else
            if (isTruncated())
            {
            }
    }

    /**
     * A non-positive limit disables the cap in countLines. The current lineCount is only lowered,
     * never raised here; a higher limit applies at the next count.
     */
    public void setMaxLines(int lineCount)
    {
        ensureLayout();
        layout.minValue = lineCount;
        if (lineCount <= FLAG_NONE)
        {
            return;
        }
        if (lineCount > this.lineCount)
        {
            return;
        }
        this.lineCount = lineCount;
    }

    public int getDefaultMaxLines()
    {
        return MAX_LINES;
    }

    /**
     * wrapToWidth reads the stored value as a line limit: when it is positive, wrapping stops once
     * lineCount reaches it.
     */
    public void setScrollOffset(int offset)
    {
        ensureLayout();
        layout.count = offset;
    }

    public int getLineSpacing()
    {
        return lineSpacing;
    }

    /**
     * Returns layout.startIndex only in anchor mode; otherwise 0.
     */
    public int getStartIndex()
    {
        int start = FLAG_NONE;
        if (layout == null)
        {
            return start;
        }
        if ((textFlags & FLAG_CURSOR) > FLAG_NONE)
        {
            start = layout.startIndex;
        }
        return start;
    }

    public Vector2 getInsets()
    {
        return padding;
    }

    /**
     * x becomes the per-line height and y the vertical offset of the text within each line, as
     * computeTextHeight and paint use them.
     */
    public void setAnchor(int x, int y)
    {
        ensureLayout();
        layout.maxValue = x;
        layout.lastIndex = y;
        textFlags |= FLAG_CURSOR;
    }

    /**
     * Fills coords with 0,0 unless anchor mode is on.
     */
    public void getAnchor(int[] coords)
    {
        coords[0] = 0;
        coords[1] = 0;
        if ((textFlags & FLAG_CURSOR) == FLAG_NONE)
        {
            return;
        }
        if (layout == null)
        {
            return;
        }
        coords[0] = layout.maxValue;
        coords[1] = layout.lastIndex;
    }

    public Vector2 getPadding()
    {
        return computeSize(text);
    }

    /**
     * Width is left padding plus left offset plus the widest line, capped at a positive width
     * limit in wrapped or truncated mode; height comes from computeTextHeight.
     */
    protected Vector2 computeSize(String text)
    {
        int lineWidth = measureWidth(text);
        if (isWrapped())
        {
            if (layout != null)
            {
                if (layout.endIndex > FLAG_NONE)
                {
                    if (lineWidth > layout.endIndex)
                    {
                        lineWidth = layout.endIndex;
                    }
                }
            }
        }
        if (isTruncated())
        {
            if (layout != null)
            {
                if (layout.endIndex > FLAG_NONE)
                {
                    if (lineWidth > layout.endIndex)
                    {
                        lineWidth = layout.endIndex;
                    }
                }
            }
        }
        return new Vector2(textMetrics.leftPadding + textMetrics.leftOffset + lineWidth, computeTextHeight());
    }

    /**
     * In wrapped mode, derives the wrap width from padding.x minus the left insets and re-wraps
     * only when text is present, a positive limit was already set and the width changed, so
     * repeated layout passes at the same width do no work.
     */
    protected void onLayoutChanged()
    {
        if (isWrapped())
        {
            int wrapWidth = padding.x - (textMetrics.leftPadding + textMetrics.leftOffset);
            if (text == null)
            {
                return;
            }
            if (layout == null)
            {
                return;
            }
            if (layout.endIndex == wrapWidth)
            {
                return;
            }
            if (layout.endIndex <= FLAG_NONE)
            {
                return;
            }
            layout.endIndex = wrapWidth;
            relayout();
            return;
        }
    }

    /**
     * Re-wraps, then recounts so lineCount reflects the inserted newlines and the max-lines cap.
     */
    private void relayout()
    {
        wrapToWidth(layout.endIndex);
        int lineCountData[] = new int[1];
        countLines(text, lineCountData, layout);
        lineCount = lineCountData[0];
    }

    /**
     * Same counting as countLines but without the cap or a null check.
     */
    private void countLineBreaks(String inputText, int[] lineCount)
    {
        lineCount[0] = 1;
        char[] chars = inputText.toCharArray();
        for (int i = 0; (i < chars.length); i += 1)
        {
            boolean line = ((chars[i] == '\n') | (chars[i] == '\r'));
            if (line)
            {
                lineCount[0] += 1;
            }
        }
    }

    /**
     * Walks the records from last to first so deleting a character does not shift indices still to
     * be processed. Records with selected true get a space back and others have their character
     * removed; then the records are cleared and lines recounted without the cap.
     */
    private void removeMarkedSpaces()
    {
        int count = layout.items.size();
        Cell info = new Cell();
        StringBuffer sb = new StringBuffer(text);
        for (int i = count - 1; (i >= 0); i -= 1)
        {
            info = ((Cell)(layout.items.elementAt(i)));
            if (!info.selected)
            {
                sb.delete(info.index, info.index + 1);
            }
            else
            {
                sb.setCharAt(info.index, ' ');
            }
        }
        layout.items.removeAllElements();
        text = sb.toString();
        int lineCountData[] = new int[1];
        countLineBreaks(text, lineCountData);
        lineCount = lineCountData[0];
    }

    /**
     * Breaks text at spaces so each line fits width pixels, replacing the space with '\n' and
     * recording its index as a Cell; always returns -1. Example with 6-pixel characters and width
     * 60: "hello world again" fits 10 characters, the last space up to index 10 is at 5, giving
     * "hello\nworld again"; the pass from offset 6 breaks at 11, giving "hello\nworld\nagain", and
     * "again" fits.
     */
    private int wrapToWidth(int width)
    {
        int result = -1;
        if (width <= FLAG_NONE)
        {
            return result;
        }
        // Undoes earlier wrapping so breaks are chosen from the unwrapped text.
        removeMarkedSpaces();
        StringBuffer sb = new StringBuffer(text);
        String fitting;
        int maxChars;
        int charsBeforeBreak = FLAG_NONE;
        int offset = FLAG_NONE;
        int advance = FLAG_NONE;
        int availableWidth = width;
        while (sb.length() > FLAG_NONE)
        {
            // stop once the configured line limit has been reached
            if (layout.count > FLAG_NONE)
            {
                if (lineCount >= layout.count)
                {
                    return -1;
                }
            }
            fitting = sb.toString();
            maxChars = charsFitting(fitting, font, availableWidth);
            // Stops when the rest fits, or when not even one character fits.
            if ((sb.length() <= maxChars) || (maxChars == FLAG_NONE))
            {
                break;
            }
            // Searches up to index maxChars inclusive, the first character that did not fit, so a
            // space there is still a valid break.
            charsBeforeBreak = fitting.lastIndexOf(' ', maxChars);
            advance = charsBeforeBreak + 1;
            int nextWrapIndex = findLineBreak(sb.toString());
            // An existing line break within reach wins over a space; it gets no record, since it
            // is already counted.
            if ((nextWrapIndex <= maxChars) && (nextWrapIndex != -1))
            {
                advance = nextWrapIndex + 1;
                charsBeforeBreak = nextWrapIndex;
            }
            // With no space or break within reach, such as a word wider than the limit, wrapping
            // stops and the rest stays on one line.
            if (charsBeforeBreak < FLAG_NONE)
            {
                break;
            }
            char test = sb.charAt(charsBeforeBreak);
            if ((test != '\n') && (test != '\r'))
            {
                Cell cell = new Cell();
                // Indices are absolute in text, since sb holds only the part after offset.
                cell.index = charsBeforeBreak + offset;
                test = sb.charAt(charsBeforeBreak);
                cell.selected = (test == ' ');
                layout.items.addElement(cell);
                if (cell.selected)
                {
                    text = text.substring(0, cell.index) + '\n' + text.substring(cell.index + 1);
                    lineCount += 1;
                }
            }
            offset += advance;
            // sb is rebuilt from text because text may just have had a space replaced.
            sb = new StringBuffer(text.substring(offset));
        }
        if (result != -1)
        {
            removeMarkedSpaces();
        }
        return result;
    }

    /**
     * Appends one Point per line: x is a pixel width, y the index of the break within the
     * remaining string, or -1 for the final segment. The measured part leaves out the character
     * just before the break, and the loop stops after MAX_LINES breaks.
     */
    private void addLineInfos(String input, ItemList lines, GDIFont font)
    {
        int lineCount = FLAG_NONE;
        while (true)
        {
            int breakIndex = findLineBreak(input);
            String str = input;
            if (breakIndex >= 0)
            {
                int cutOffIndex = breakIndex;
                if (breakIndex != FLAG_NONE)
                {
                    cutOffIndex -= 1;
                }
                str = str.substring(0, cutOffIndex);
            }
            Point p = new Point();
            p.x = font.stringWidth(str);
            p.y = breakIndex;
            lines.addItem(p);
            if (breakIndex < 0)
            {
                break;
            }
            lineCount += 1;
            if (lineCount == MAX_LINES)
            {
                break;
            }
            input = input.substring(breakIndex + 1);
        }
    }

    /**
     * Draws nothing when text is null. Link style uses a derived font with style bit 4 added and
     * opaque blue instead of opaque black.
     */
    protected void paint(GDIGraphics gc, Rect2 rect)
    {
        int color = 0xFF000000;
        if (text == null)
        {
            return;
        }
        gc.setFont(font);
        if (isLinkStyle())
        {
            gc.setFont(new GDIFont(font.getFace(), font.getStyle() | 4, font.getSize()));
            color = 0xFF0000FF;
        }
        Rect2 b = getBounds();
        // Spare vertical space, shared out by the alignment bits below; none is applied when the
        // text is taller than the bounds.
        int yOffset = b.getHeight() - computeTextHeight();
        int yOffsetTop = FLAG_NONE;
        int yOffsetBottom = FLAG_NONE;
        if (yOffset > FLAG_NONE)
        {
            // vertical alignment bits of the anchor
            switch (anchorFlags & 0x30)
            {
                // 16 puts the slack below the last line, 32 above the first, and 48 splits it with
                // the larger half on top: slack 7 gives 4 above and 3 below.
                case 16:
                    yOffsetBottom += yOffset;
                    break;
                case 32:
                    yOffsetTop += yOffset;
                    break;
                case 48:
                    int half = yOffset / 2;
                    yOffsetTop += yOffset - half;
                    yOffsetBottom += half;
                    break;
            }
        }
        int lineNo = FLAG_NONE;
        String textPart = text;
        Rect2 bRect = textMetrics.inset(b);
        Rect2 lineRect = new Rect2(bRect);
        boolean undef = false;
        int align;
        int lineHeight;
        // Anchor mode uses the stored offset and height directly; otherwise the baseline shifts
        // the first line down and the last line up by the same amount.
        if ((textFlags & FLAG_CURSOR) > FLAG_NONE)
        {
            align = layout.lastIndex;
            lineHeight = layout.maxValue;
        }
        else
        {
            int fontHeight = font.getHeight();
            int baseline = font.getBaselinePosition();
            yOffsetTop += baseline;
            yOffsetBottom -= baseline;
            align = fontHeight - baseline;
            lineHeight = fontHeight + 0;
        }
        ItemList lines = new ItemList();
        // Splits the whole text once; the loop below walks these entries in step with textPart.
        addLineInfos(text, lines, font);
        do
        {
            Point line = lines.getItem(lineNo);
            String str = textPart;
            if (line.y >= 0)
            {
                str = textPart.substring(0, line.y);
            }
            int nextTextY = lineHeight + yOffsetTop;
            lineNo += 1;
            // The counted last line or the 50th line is treated as last, even if more text follows
            // it.
            boolean last = (lineNo == lineCount) || (lineNo == MAX_LINES);
            if (last)
            {
                nextTextY += yOffsetBottom;
            }
            lineRect.bottomRight.y = lineRect.topLeft.y + nextTextY;
            // A line reaching past the bounds is clipped to them, and painting ends after it is
            // drawn.
            if (lineRect.bottomRight.y > b.bottomRight.y)
            {
                lineRect.bottomRight.y = b.bottomRight.y;
                undef = true;
            }
            int maxWidth = lineRect.getWidth();
            // Lines wider than the box, and a last line with more text after it, are shortened
            // with TextBreaker; others are drawn as they are.
            boolean trunc = line.x > maxWidth;
            if (!trunc && ((line.y < FLAG_NONE) || !last))
            {
                gc.setColor(color);
                gc.drawString(str, lineRect.topLeft.x, lineRect.topLeft.y + align, 68);
            }
            else
            {
                str = TextBreaker.getTruncatedString(str.toCharArray(), font, maxWidth);
                gc.setColor(color);
                gc.drawString(str, lineRect.topLeft.x, lineRect.topLeft.y + align, 68);
            }
            if ((line.y < FLAG_NONE) || undef || last)
            {
                break;
            }
            textPart = textPart.substring(line.y + 1);
            lineRect.topLeft.y = lineRect.bottomRight.y;
            // After the first line only lineSpacing separates lines, so the top slack applies
            // once.
            yOffsetTop = lineSpacing;
        }
        while (true);
    }

    /**
     * Sums character widths and returns how many leading characters fit within width pixels; 0 for
     * null or empty text. Example: 6-pixel characters and width 60 give 10, since the eleventh
     * brings the sum to 66.
     */
    private int charsFitting(String text, GDIFont font, int width)
    {
        int count = FLAG_NONE;
        if (text == null)
        {
            return count;
        }
        if (text.length() == FLAG_NONE)
        {
            return count;
        }
        char[] chars = text.toCharArray();
        int widthPos = FLAG_NONE;
        for (int i = 0; (i < chars.length); i += 1)
        {
            widthPos += font.charWidth(chars[i]);
            if (widthPos > width)
            {
                return i;
            }
        }
        return chars.length;
    }
}
