package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.CharBuf;
import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

/**
 * Shows textual data to user.
 */
public class TextView extends CharBuf {
    /**
     * Same value as the left anchor bit that drawTextLine ORs in.
     */
    public static final int ALIGN_LEFT = 4;
    /**
     * Same value as the right anchor bit that drawTextLine ORs in.
     */
    public static final int ALIGN_RIGHT = 8;
    

    public static final int FLOW_TOP_TO_BOTTOM = 0;
    public static final int FLOW_BOTTOM_TO_TOP = 1;
    
    protected SeparatorMeasurer measurer;

    /**
     * Height divided by line height, so a partly fitting line is not counted. Stays 0 until a
     * positive line height is set.
     */
    protected int numOfVisibleLines;
    protected int firstVisibleLine = 0;

    /**
     * Entry i is the buffer offset just past the end of line i, which is also where line i+1
     * starts. Line 0 always starts at 0.
     */
    protected int[] lineBreaks;

    protected GDIFont font;

    protected int align;
    protected int flow;

    protected int lineHeight;
    protected int foreColor;
    protected int backColor;
    
    protected short x;
    protected short y;
    protected short width;
    protected short height;

    protected int numLines;
    
    public TextView() {
        super();
        measurer = new SeparatorMeasurer();

        align = ALIGN_LEFT;
        flow  = FLOW_TOP_TO_BOTTOM;

        // Alpha byte set, so both defaults are opaque.
        foreColor = 0xFF000000;
        backColor = 0xFFFFFFFF;

        x = y = 0;
        width = height = 128;

        // Initial capacity only; setBreak grows the table on demand.
        lineBreaks = new int[4];
    }

    /**
     * the the align of this text view.
     *
     * @return the align
     */
    public int getAlign() {
        return align;
    }

    /**
     * the the align of this text view.
     *
     * @param align the align to set
     */
    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * the the flow of this text view.
     *
     * @return the flow
     */
    public int getFlow() {
        return flow;
    }

    /**
     * the the flow of this text view.
     *
     * @param flow the flow to set
     */
    public void setFlow(int flow) {
        this.flow = flow;
    }

    /**
     * Sets the location of this text view.
     *
     * @param x the x to set
     * @param y the y to set
     */
    public void setLocation(int x, int y) {
        // Truncated to short, like every stored coordinate.
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * called to update the bounds of this text view.
     */
    public void setBounds(short x, short y, short width, short height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        if(lineHeight > 0) {
            // Example: height 128 and lineHeight 14 give 9 lines. The guard avoids dividing by
            // zero.
            numOfVisibleLines = this.height / lineHeight;
        } else {
            numOfVisibleLines = 0;
        }

        // Width changes move every wrap point, so wrapping restarts at offset 0.
        updateLinebreaks(0);
    }

    /**
     * get the x coordinate of this text view.
     */
    public int getX() {
        return x;
    }

    /**
     * get the y coordinate of this text view.
     */
    public int getY() {
        return y;
    }

    /**
     * get the width of this text view.
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * get the height of this text view.
     */
    public int getHeight() {
        return height;
    }

    /**
     * get the the bounds of this text view.
     */
    public int [] getBounds() {
        return new int [] {this.x, this.y, this.width, this.height};
    }
    
    /**
     * get the number of visible lines (ala page size).
     */
    public int getVisibleLineCount() {
        return this.numOfVisibleLines;
    }

    /**
     * Return the height this text would need to be for every known line to be visible at this time.
     */
    public int getPreferredHeight() {
        return numLines * lineHeight;
    }

    /**
     * sets the current separator measurer.
     */
    public void setSeparatorMeasurer(SeparatorMeasurer measurer) {
        this.measurer = measurer;
    }

    /**
     * @return The line height of this text view.
     */
    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Sets the line height for this text view.
     *
     * @param newLineHeight The newLineHeight to set
     */
    public void setLineHeight(int newLineHeight) {
        lineHeight = newLineHeight;
        if(lineHeight > 0) {
            numOfVisibleLines = this.height / lineHeight;
        }
    }

    /**
     * Set the foreground color of this text view.
     *
     * @param color The foreground color to set
     */
    public void setForeground(int color) {
        foreColor = color;
    }

    /**
     * Return the foreground color of this text view.
     *
     * @return The foregroundColor
     */
    public int getForeground() {
        return foreColor;
    }

    /**
     * Sets the background color of this text view.
     *
     * @param newBackgroundColor The newBackgroundColor to set
     */
    public void setBackground(int newBackgroundColor) {
        this.backColor = newBackgroundColor;
    }

    /**
     * Returns the background color of this text view.
     *
     * @return The background color
     */
    public int getBackground() {
        return this.backColor;
    }

    /**
     * Returns the active font for this text view.
     *
     * @return The font
     */
    public GDIFont getFont() {
        return font;
    }

    /**
     * Set the font for this text view.
     *
     * @param font The font to set
     */
    public void setFont(GDIFont font) {
        this.font = font;
        updateLinebreaks(0);
    }
    
    /**
     * Set the the first visible line of this text view.
     *
     * @param firstVisibleLine The firstVisibleLine to set
     */
    public void setFirstVisibleLine(int firstVisibleLine) {
        // Clamp to the valid range.
        firstVisibleLine = ((firstVisibleLine + numOfVisibleLines) >= numLines) ? (numLines - numOfVisibleLines) : firstVisibleLine;
        // Example: 20 lines with 9 visible allow at most 11. When there are fewer lines than fit,
        // the line above gives a negative value and this sets it to 0.
        firstVisibleLine = (firstVisibleLine < 0) ? 0 : firstVisibleLine;

        this.firstVisibleLine = firstVisibleLine;
    }

    /**
     * Scroll up nlines starting from the current first visible line.
     *
     * @param nlines Number of lines to scroll up
     */
    public void scrollUp(int nlines) {
        // In bottom-to-top flow line 0 is drawn lowest, so scrolling up means moving to higher
        // line indices.
        if(flow == FLOW_TOP_TO_BOTTOM) {
            setFirstVisibleLine(firstVisibleLine - nlines);
        } else {
            setFirstVisibleLine(firstVisibleLine + nlines);
        }
    }

    /**
     * Scroll down nlines starting from the current first visible line.
     *
     * @param nlines Number of lines to scroll down
     */
    public void scrollDown(int nlines) {
        if(flow == FLOW_TOP_TO_BOTTOM) {
            setFirstVisibleLine(firstVisibleLine + nlines);
        } else {
            setFirstVisibleLine(firstVisibleLine - nlines);
        }
    }

    /**
     * @return the number of lines
     */
    public int getLineCount() {
        return numLines;
    }

    public int getLineStart(int linenumber) {
        int start = 0;
        if(linenumber > 0) {
            start = lineBreaks[linenumber - 1];
        }

        return start;
    }

    /**
     * Returns the first line whose break lies past position. An offset exactly on a break belongs
     * to the next line. Example: breaks {5, 10} put offset 5 on line 1. Offsets past the end map
     * to the last line, and an empty table maps everything to 0.
     */
    public int getLineOfPosition(int position) {
        int pos = 0;
        for(int i = 0; i < numLines; i++) {
            pos = i;
            if(lineBreaks[i] > position) {
                break;
            }
        }

        return pos;
    }
    
    /**
     * The length includes any trailing line terminator, because breaks are set after it.
     * Out-of-range lines give 0.
     */
    public int getLineLength(int linenumber) {
        if((linenumber < 0) || (linenumber >= numLines)) {
            return 0;
        }
        int start = getLineStart(linenumber);
        return lineBreaks[linenumber] - start;
    }

    public int delete(int offset, int len) {
        int result = super.delete(offset, len);
        // Rewraps only when the buffer reports a change, and only from the changed offset onward.
        if(result > 0) {
            updateLinebreaks(offset);
        }

        return result;
    }

    public synchronized void set(char [] data, int offset, int length) {
        super.set(data, offset, length);
        updateLinebreaks(0);
    }
    
    public synchronized int overwrite(char[] data, int offset, int length, int position) {
        int result = super.overwrite(data, offset, length, position);
        if(result > 0) {
            updateLinebreaks(position);
        }

        return result;
    }

    public synchronized int insert(char [] data, int offset, int length, int position) {
        int result = super.insert(data, offset, length, position);
        if(result > 0) {
            updateLinebreaks(position);
        }
        
        return result;
    }
    
    /**
     * Draw this text view.
     */
    public void draw(GDIGraphics g) {
        // Background first, so the text is drawn over it.
        drawBackground(g);
        drawTextContent(g);
    }
    
    /**
     * Draw background for the view.
     */
    protected void drawBackground(GDIGraphics g) {
        g.setColor(backColor);
        g.fillRect(x, y, width, height);
    }
    
    /**
     * Draw actual text of the view.
     */
    protected void drawTextContent(GDIGraphics g) {
        g.setFont(font);
        g.setColor(foreColor);

        int starty = y;
        int lineIncr = lineHeight;
        
        if(flow == FLOW_BOTTOM_TO_TOP) {
            starty = y + height;
            lineIncr = -lineHeight;
        }
        
        // Only lines that fit completely are drawn. Example: y 0, height 128, lineHeight 14 draws
        // lines at 0..112, which is 9 lines and matches numOfVisibleLines.
        for(int i = firstVisibleLine; (i < numLines) && 
                                      (flow == FLOW_BOTTOM_TO_TOP ? (starty - lineHeight >= y) :
                                                                    (starty + lineHeight <= y + height));
                                      starty += lineIncr, i++) {
            // Draw each line.
            drawTextLine(g, i, starty);
        }
    }

    /**
     * Draws one line.
     */
    protected void drawTextLine(GDIGraphics g, int linenumber, int y) {
        int anchor = GDIGraphics.TOP;
        int bufstart = 0;
        int linelen = 0;
        int x = 0;
        
        // Vertical offset that centers the font within the line height.
        int iincr = (lineHeight - font.getHeight()) / 2;
        iincr = iincr < 0 ? 0 : iincr;
        
        if (linenumber > 0) {
            bufstart = lineBreaks[linenumber - 1];
        }
        linelen = lineBreaks[linenumber] - bufstart;

        if(flow == FLOW_BOTTOM_TO_TOP) {
            anchor = GDIGraphics.BOTTOM;
            y -= iincr;

            // When flow is changed, the linebreak-table must be reversed.
            bufstart = length() - linelen - bufstart;
        } else {
            anchor = GDIGraphics.TOP;
            y += iincr;
        }
        
        switch (align){
          case ALIGN_LEFT:
              anchor |= GDIGraphics.LEFT;
              x = this.x;
              break;
          case ALIGN_RIGHT:
              anchor |= GDIGraphics.RIGHT;
              // The anchor is right, so the line ends at the view's right edge.
              x = this.x + width;
          default:
              break;
        }
        
        // Delegate the actual drawing to an overridable method.
        drawTextLine0(g, linenumber, contents, bufstart, linelen, x, y, anchor);
    }

    /**
     * Copies exactly len chars so the draw call gets a tight array. Subclasses can override this
     * to draw differently.
     */
    protected void drawTextLine0(GDIGraphics g, int lineNum, char [] sourceChars, int offset, int len, int x, int y, int anchor) {
        char [] chars = new char[len];
        System.arraycopy(sourceChars, offset, chars, 0, len);
        g.drawChars(chars, 0, len, x, y, anchor);
    }
    
    /**
     * A general linebreak procedure wrap-word.
     */
    protected void updateLinebreaks(int modifyOffset) {
        // If modification offset is bigger than buffers length, lets recalculate
        // linebreaks from beginning.
        if(modifyOffset > length()) {
            clearLineBreaks(0);
            numLines = 0;
            
            return;
        }
        
        // Get the start-offset for line, which offset is specified.
        int line = getLineOfPosition(modifyOffset);
        clearLineBreaks(line);
        int start = getLineStart(line);
        // Without a font no widths can be measured, so in that case the table stays cut at this
        // line.
        numLines = line++;

        // If there is no font set, lets return at this point.
        if (font == null) {
            return;
        }
        
        // Begin looping from start-offset.
        int lineWidth = 0;
        // Offset 0 also means no separator seen on this line yet, so a separator at buffer offset
        // 0 is never used as a wrap point.
        int latestWhiteSpaceOffset = 0;
        int wordWidth = 0;
        boolean breakCreated = false;
        for(int tmp = start;tmp < length(); tmp++) {
            breakCreated = false;
            char c = charAt(tmp);
            // Handles '\n', '\r' and Unicode LINE SEPARATOR as hard breaks.
            if (c!='\n' && c!='\r' && c!= 0x2028) { // not a line break
                int aCharWidth = charWidth(charAt(tmp));
                
                // Check is char a space or not.
                if(measurer.isWordSeparator(c)) {
                    latestWhiteSpaceOffset = tmp;
                    wordWidth = 0;
                } else {
                    wordWidth += aCharWidth;
                }
                lineWidth += aCharWidth;
                
                // The line breaks once it reaches the width, not only when it exceeds it.
                if(lineWidth >= width){
                    if(latestWhiteSpaceOffset == 0) {
                        // Word didn't fit to one line so lets cut it.
                        setBreak(numLines++, tmp);
                        // The break falls before this char, so it opens the new line.
                        lineWidth = aCharWidth;
                        breakCreated = true;
                    } else {
                        //Do the wrapping to the earliest space in a word.
                        setBreak(numLines++, latestWhiteSpaceOffset + 1);
                        // The word's width so far carries over to the new line. If the overflowing
                        // char is the separator itself, the new line starts empty.
                        lineWidth = tmp == latestWhiteSpaceOffset ? 0 : wordWidth;
                        breakCreated = true;
                    }
                    latestWhiteSpaceOffset = 0;
                }
            } else {
                // "\r\n" counts as one break, and both chars stay on the ending line.
                if(c == '\r' && tmp + 1 < length() && charAt(tmp + 1) == '\n') {
                    tmp++;
                }
                
                setBreak(numLines++, tmp + 1);
                latestWhiteSpaceOffset = 0;
                lineWidth = wordWidth = 0;
                breakCreated = true;
            }
        }
        
        // Next to line break table the last line break.
        setBreak(numLines++, length());
    }
    
    private void clearLineBreaks(int fromLine) {
        for(int i = fromLine; i < lineBreaks.length; i++) {
            lineBreaks[i] = -1;
        }
    }

    private void setBreak(int line, int bufferspot) {
        if (line >= lineBreaks.length) {
            // Example: with 4 slots, writing index 4 grows the table to 14. New slots start at 0,
            // not -1.
            int[] newBreaks = new int[line + 10];
            System.arraycopy(lineBreaks, 0, newBreaks, 0, lineBreaks.length);
            lineBreaks = newBreaks;
        }
        lineBreaks[line] = bufferspot;
    }

    protected int charWidth(char ch) {
        return font.charWidth(ch);
    }

    protected int charsWidth(int offset, int nchars) {
        // Zero or negative counts skip the copy and measure as width 0.
        if(nchars <= 0) {
            return 0;
        }

        char [] chars = new char[nchars];
        System.arraycopy(contents, offset, chars, 0, nchars);
        return font.charsWidth(chars, 0, chars.length);
    }

    protected void printLineBreaks() {
        System.out.println("LineBreakTable");
        for (int i = 0; i < this.numLines; i++) {
            System.out.println("  LB : " +lineBreaks[i]);
        }
    }
}
