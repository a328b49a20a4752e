/*
 * Lays out and draws multi-line text inside a view. setText stores the text without one trailing
 * line break and counts lines at line feeds and carriage returns. setWidth and onSizeChanged call
 * wrapText while the locked flag is set; wrapText turns overflowing spaces into line feeds and
 * records them in layout2.items so that removeMarkers can restore them. getBoundsFor and
 * computeHeight derive the size from the widest line, the line count, spacing and padding.
 * paintBackground splits the text at its breaks again and draws each line, truncating where
 * needed. The layout2 track carries the shared wrap, limit and size state.
 */
package com.nokia.phone.sdk.prototype.text;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.widget.Widget;

/**
 * Text box that wraps words.
 */
public class WrappedTextBox extends ViewBase
{
   /**
    * Current text.
    */
   protected String text;
   /**
    * Font used to draw the text.
    */
   protected GDIFont font;
   
   /**
    * Lines counted at break characters and capped by layout2.maxX when that is positive; setText,
    * relayout, removeMarkers, wrapText and setMaxLines each overwrite it.
    */
   protected int lineCount;
   
   /**
    * Pixels added between consecutive lines: computeHeight adds it once per gap, and
    * paintBackground uses it as gapAbove for every line after the first.
    */
   protected int lineSpacing = 0;
   
   protected static final int FLAG_UNDERLINED = 0x02;
   
   protected static final int FLAG_MARKED = 0x04;
   
   /**
    * Same bit as FLAG_CUSTOM_HEIGHT, so getMinX tests the bit that setSize sets.
    */
   protected static final int FLAG_CUSTOM_SIZE = 0x08;
   
   /**
    * Set by setLocked and cleared by setDirty2(true); while it is set, width changes rewrap the
    * text.
    */
   protected static final int FLAG_LOCKED2 = 0x40;

   /**
    * Required flag set with the size property.
    */
   protected static final int FLAG_CUSTOM_HEIGHT = 0x08;
   
   /**
    * Flags.
    */
   protected int textFlags;
   
   /**
    * Tested on layout2.capacity, not textFlags, as the dirty bit.
    */
   protected static final int FLAG_BIT_ONE = 1;
   
   protected static final int FLAG_CLIPPED2 = 0x2;
   
   /**
    * Default line limit, and also the hard cap on lines in computeHeight.
    */
   private static final int MAX_LINES = 50;
   
   private Track layout2;
   private int pending;
   
   private static final int ALIGN_NONE = 0;

   public WrappedTextBox()
   {
      font = GDIFont.getDefaultFont();
      // The track is created here without setting maxX, so ensureLayout does nothing afterwards
      // and maxX keeps the track's own initial value until setMaxLines runs.
      layout2 = new Track();
   }
   
   /**
    * Finds the first line feed or carriage return.
    * @return Index of the break, or -1 if there is none.
    */
   static int indexOfLineBreak(String text)
   {
      char[] array = text.toCharArray();
      // Returns whichever break character comes first, so "ab\r\ncd" gives 2.
      for (int cursor = 0; cursor < array.length; cursor++)
         if (array[cursor] == 10 | array[cursor] == 13)
            return cursor;
      return -1;
   }
   
   /**
    * Counts the lines of the text into lineCount[0], capped by the layout's line limit.
    * @return Always -1.
    */
   static int measureLines(final String text, int[] lineCount, Track map)
   {
      // Starts at one because text without breaks is a single line; null text also counts as one
      // line, and "a\r\nb" counts as three because each character of the pair is counted.
      lineCount[0] = 1;
      if (text != null)
      {
         char[] charArray = text.toCharArray();
         for (int i = 0; i < charArray.length; i++)
         {
            if (charArray[i] == 10)
               lineCount[0]++;
            else if (charArray[i] == 13)
               lineCount[0]++;
         }
      }
      // A limit of zero or less leaves the count uncapped; with maxX 3, text containing five
      // breaks gives 6, which is cut to 3.
      int limit = (map != null) ? map.maxX : MAX_LINES; 
      if (limit > 0)
      {
         if (limit < lineCount[0])
            lineCount[0] = limit;
      }
      return -1;
   }
   
   private void ensureLayout()
   {
      if (layout2 != null)
         return;
      layout2 = new Track();
      layout2.maxX = MAX_LINES;
   }

   /**
    * Sets the text; one trailing line feed or carriage return is dropped.
    * @param text New text. Can be null.
    */
   public void setText(String text)
   {
      // Only one break is dropped, so "ab\n\n" becomes "ab\n".
      if (text != null)
      {
         if (text.length() > 0)
         {
            final char last = text.charAt(text.length() - 1);
            if (last == 10)
               text = text.substring(0, text.length() - 1);
            else if (last == 13)
               text = text.substring(0, text.length() - 1);
         }
      }
      this.text = text;
      ensureLayout();
      // The recorded wrap points index into the old text, so they are cleared before removeMarkers
      // could replay them on the new text.
      layout2.items.removeAllElements();
      int[] count = new int[1];
      count[0] = lineCount;
      measureLines(this.text, count, layout2);
      lineCount = count[0];
      // Paired with getBoundsFor, which toggles globalFlip when swapPhase is set.
      if (ViewBase.globalFlip)
         Widget.swapPhase = !Widget.swapPhase;
   }

   /**
    * Gets the text.
    * @return Current text.
    */
   public String getText()
   {
      return text;
   }

   /**
    * Sets the font.
    * @param font New font.
    */
   public void setFont(GDIFont font)
   {
      this.font = font;
   }

   /**
    * Gets the font used.
    * @return Current font.
    */
   public GDIFont getFont()
   {
      return font;
   }

   /**
    * Gets the number of lines in the box.
    * @return Line count.
    */
   public int getLineCount()
   {
      return lineCount;
   }

   /**
    * Sets the text as underlined.
    * @param set True for underlined text.
    */
   public void setUnderlined(boolean set)
   {
      if (set)
         textFlags |= FLAG_UNDERLINED;
      else
         textFlags &= ~FLAG_UNDERLINED;
   }
   
   /**
    * Tests whether the text is underlined.
    * @return Underlined status.
    */
   public boolean isUnderlined()
   {
      return ((textFlags & FLAG_UNDERLINED) > 0);
   }
   
   public void setMarked(boolean set)
   {
      if (set)
         textFlags |= FLAG_MARKED;
      else
         textFlags &= ~FLAG_MARKED;
   }
   
   public boolean isMarked()
   {
      return ((textFlags & FLAG_MARKED) > 0);
   }
   
   public void setLocked(boolean set)
   {
      if (set)
         textFlags |= FLAG_LOCKED2;
      else
         textFlags &= ~FLAG_LOCKED2;
   }
   
   public boolean isLocked()
   {
      return ((textFlags & FLAG_LOCKED2) > 0);
   }
   
   /**
    * True clears the lock and sets the dirty bit; false clears every capacity bit and, when there
    * is text, undoes all wrap points.
    */
   public void setDirty2(boolean dirty)
   {
      if (dirty)
      {
         textFlags &= ~FLAG_LOCKED2;
         layout2.capacity |= FLAG_BIT_ONE;
      }
      else
      {
         layout2.capacity = 0;
         if (text != null && layout2 != null)
            removeMarkers();
      }
   }
   
   public boolean isDirty2()
   {
      return ((layout2.capacity & FLAG_BIT_ONE) > 0);
   }
   
   /**
    * minY is the wrap width, which also clamps the width in getBoundsFor; the text is rewrapped at
    * once only while locked.
    */
   public void setWidth(int width)
   {
      ensureLayout();
      layout2.minY = width;
      if (isLocked() && text != null)
         relayout();
   }
   
   /**
    * A limit of zero or less disables the cap; the current count is only ever reduced here, never
    * raised.
    */
   public void setMaxLines(int limit)
   {
      ensureLayout();
      layout2.maxX = limit;
      if (limit <= 0)
         return;
      if (lineCount > limit)
         lineCount = limit;
   }
   
   public int getDefaultMaxLines()
   {
      return MAX_LINES;
   }
   
   /**
    * The value goes to layout2.used, which wrapText reads as the line count at which it stops
    * wrapping; lineSpacing is not changed.
    */
   public void setLineGap(int width)
   {
      ensureLayout();
      layout2.used = width;
   }
   
   public int getLineSpacing()
   {
      return lineSpacing;
   }
 
   public int getMinX()
   {
      if (layout2 != null)
         return (textFlags & FLAG_CUSTOM_SIZE) > ALIGN_NONE ? layout2.minX : 0;
      return 0;
   }
   
   public Dimension getSize()
   {
      return size;
   }
   
   /**
    * The first argument becomes the per-line height (maxY) in computeHeight and paintBackground,
    * and the second becomes the baseline offset (stride) in paintBackground.
    */
   public void setSize(int width, int height)
   {
      ensureLayout();
      layout2.maxY = width;
      layout2.stride = height;
      textFlags |= FLAG_CUSTOM_HEIGHT;
   }
   
   /**
    * sink needs at least two elements; it holds zeros unless setSize has run.
    */
   public void readSize(int[] sink)
   {
      sink[0] = 0;
      sink[1] = 0;
      if ((textFlags & FLAG_CUSTOM_HEIGHT) == 0)
         return;
      if (layout2 == null)
         return;
      sink[0] = layout2.maxY;
      sink[1] = layout2.stride;
   }
 
   public Dimension getContentBounds()
   {
      return getBoundsFor(text);
   }

   public Dimension preferredSize()
   {
      return getContentBounds();
   }
   
   /**
    * Clamps the widest line to minY when locked or dirty and minY is positive, so a 120-pixel line
    * with minY 100 gives 100 plus the left and right padding.
    */
   protected Dimension getBoundsFor(String text)
   {
      int width = measureWidth(text);
      if (isLocked() && layout2 != null && layout2.minY > 0 && width > layout2.minY)
         width = layout2.minY;
      else if (isDirty2())
      {
         if (layout2 != null)
         {
            if (layout2.minY > 0)
            {
               if (width > layout2.minY)
                  width = layout2.minY;
            }
         }
      }
      int height = computeHeight();
      final Dimension bounds = new Dimension(layout.left + layout.right + width, height);
      if (Widget.swapPhase)
         ViewBase.globalFlip = !ViewBase.globalFlip;
      return bounds;
   }
   
   /**
    * With 3 lines, font height 12, spacing 2 and padding 4 above and below, the result is 4 + 4 +
    * 2 * 2 + 3 * 12 = 48; a custom size uses maxY in place of the font height.
    */
   private int computeHeight()
   {
      int maxLines = lineCount;
      if (maxLines > MAX_LINES)
         maxLines = MAX_LINES;
      int height = 0;
      if ((textFlags & FLAG_CUSTOM_HEIGHT) > 0)
      {
         height = layout2.maxY * maxLines;
         height += layout.top + layout.bottom + lineSpacing * (maxLines - 1);
         return height;
      }
      height = layout.top + layout.bottom;
      height += lineSpacing * (maxLines - 1);
      height += ((maxLines) * (font.getHeight() + 0));
      return height;
   }
   
   /**
    * Measures the width of the widest line of the text.
    */
   private int measureWidth(String text)
   {
      // Measures each piece between breaks: "ab\ncdef" yields the larger of the widths of "ab" and
      // "cdef"; a "\r\n" pair yields an empty piece between its characters.
      int max = 0;
      String ns = text;
      while (true)
      {
         int nl = indexOfLineBreak(ns);
         String s = ns;
         if (nl >= 0)
            s = ns.substring(0, nl);
         int f = font.stringWidth(s);
         if (f > max)
            max = f;
         if (nl < 0)
            break;
         ns = ns.substring(nl + 1);
      }
      return max;
   }
   
   /**
    * The count that wrapText raised is replaced by a fresh count of the breaks, capped by maxX.
    */
   private void relayout()
   {
      wrapText(layout2.minY);
      int[] count = new int[1];
      measureLines(text, count, layout2);
      lineCount = count[0];
   }
   
   /**
    * Rewraps only when locked, with text, the inner width changed and a positive minY already
    * present, so setWidth must have set a width first.
    */
   protected void onSizeChanged()
   {
      if (isLocked())
      {
         int width = size.width - (layout.left + layout.right);
         if (text != null)
         {
            if (layout2 != null)
            {
               if (layout2.minY != width)
               {
                  if (layout2.minY > 0)
                  {
                     layout2.minY = width;
                     relayout();
                  }  
               }
            }
         }
      }
   }
   
   /**
    * Same counting as measureLines but with no maxX cap; text must not be null.
    */
   private void countLines(final String text, int[] lineCount)
   {
      lineCount[0] = 1;
      char[] charArray = text.toCharArray();
      for (int i = 0; i < charArray.length; i++)
      {
         if (charArray[i] == 10)
            lineCount[0]++;
         else if (charArray[i] == 13)
            lineCount[0]++;
      }
   }

   /**
    * Undoes the recorded wrap points, newest first, and recounts the lines.
    */
   private void removeMarkers()
   {
      // Walks the wrap points newest first, so deleting a character never shifts the index of a
      // point still to be processed; visible points were spaces turned into line feeds and become
      // spaces again.
      final StringBuffer sb = new StringBuffer(text);
      for (int i = layout2.items.size() - 1; i >= 0; i--)
      {
         final Cursor cursor = (Cursor)layout2.items.elementAt(i);
         if (cursor.visible)
            sb.setCharAt(cursor.index, ' ');
         else
            sb.delete(cursor.index, cursor.index + 1);
      }
      layout2.items.removeAllElements();
      text = sb.toString();
      int[] count = new int[1];
      // This count is not capped by maxX, unlike the one in measureLines.
      countLines(text, count);
      lineCount = count[0];
   }
   
   /**
    * Counts how many leading characters fit into the given width.
    */
   private int measureFit(String text, GDIFont font, int max)
   {
      // Returns the index of the first character that overflows: with 6-pixel characters and max
      // 20 the running widths are 6, 12, 18, 24, giving 3.
      if (text != null)
         if (text.length() == 0)
            return 0;
      int width = 0;   
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         width += font.charWidth(chars[i]); 
         if (width > max)
            return i;
      }
      return chars.length;
   }
   
   /**
    * Breaks each line that does not fit the width at its last space that fits and records the wrap points.
    * @return Always -1.
    */
   private int wrapText(int width)
   {
      final int result = -1;
      if (width > 0)
      {
         // Restores the unwrapped text first, so repeated calls do not stack wrap points.
         removeMarkers();
         StringBuffer sb = new StringBuffer(text);
         int index = 0;
         int breakAt = 0;
         int cut = 0;
         final int length = width;
         while (sb.length() > 0)
         {
            // A positive line cap from setLineGap stops wrapping once lineCount reaches it.
            if (layout2.used > 0)
            {
               if (lineCount >= layout2.used)
                  return -1;
            }
            int fit = measureFit(sb.toString(), font, length);
            if (sb.length() <= fit)
               break;
            // Not even one character fits, so no break is possible.
            if (fit == 0)
               break;
            // Searches backwards from the first overflowing character, which may itself be the
            // space: "hello world" with fit 5 breaks at index 5.
            breakAt = sb.toString().lastIndexOf(' ', fit);
            cut = breakAt + 1;
            int lineBreak = indexOfLineBreak(sb.toString());
            // An explicit break at or before the fit point wins, and cut skips past it.
            if (lineBreak <= fit)
            {
               if (lineBreak != -1)
               {
                  cut = lineBreak + 1;
                  breakAt = lineBreak;
               }
            }
            // No space and no break within reach means a word wider than the box; wrapping stops
            // there.
            if (breakAt < 0)
               break;
            char candidate = sb.charAt(breakAt);
            if (candidate != 10 && candidate != 13)
            {
               Cursor wrapPoint = new Cursor();
               // index is where sb starts inside text, so the recorded point is absolute.
               wrapPoint.index = breakAt + index;
               wrapPoint.visible = sb.charAt(breakAt) == ' ';
               layout2.items.addElement(wrapPoint);
               if (wrapPoint.visible)
               {
                  // The space is swapped for '\n' without changing the length, so later indices
                  // stay valid.
                  text = text.substring(0, wrapPoint.index) + '\n' + text.substring(wrapPoint.index + 1);
                  lineCount++;
               }
            }
            index += cut;
            // sb is rebuilt from the updated text starting after the break.
            sb = new StringBuffer(text.substring(index));
         }
      }
      return result;
   }

   /**
    * Splits the text into at most 50 segments and stores each one's width and break index.
    */
   private void measureSegments(String text, ItemList marks, GDIFont font)
   {
      // For each segment, start holds its pixel width and end holds the break index relative to
      // the remaining string, or -1 for the final segment.
      String s = text;
      int count = 0;
      while (true)
      {
         int nl = indexOfLineBreak(s);
         String segment = s;
         if (nl >= 0)
            segment = s.substring(0, nl != 0 ? nl - 1 : 0);
         Range range = new Range();
         range.start = font.stringWidth(segment);
         range.end = nl;
         marks.add(range);
         if (nl < 0)
            return;
         count++;
         // Stops after 50 breaks, matching the 50-line limit in paintBackground.
         if (count == 50)
            return;
         s = s.substring(nl + 1);
      }
   }
   
   /**
    * Renders the text line by line inside the view bounds.
    * @param g Graphics object.
    */
   protected void paintBackground(GDIGraphics g, Rect2 bounds)
   {
      // Opaque black as ARGB; underlined text is drawn in opaque blue with an extra font style
      // bit.
      int color = 0xff000000;
      if (text == null)
         return;
      g.setFont(font);
      if (isUnderlined())
      {
         g.setFont(new GDIFont(font.getFace(), font.getStyle() | 4, font.getSize()));
         color = 0xff0000ff;
      }
      Rect2 bd = getBounds();
      int spare = bd.getHeight() - computeHeight();
      int gapAbove = 0;
      int extra = 0;
      // With bits 16 all spare height goes below the last line, with 32 above, and with 48 it is
      // split; a spare of 7 gives 4 above and 3 below.
      if (spare > 0)
      {
         // distributes the unused height above and below the text
         switch (anchor & 0x30)
         {
            case 16:
               extra += spare;
               break;
            case 32:
               gapAbove += spare;
               break;
            case 48:
               int half = spare / 2;
               gapAbove += spare - half;
               extra += half;
               break;
            default:
               break;
         }
      }
      int line = 0;
      String s = text;
      Rect2 inner = layout.applyTo(bd);
      Rect2 rect = new Rect2(inner);
      boolean clipped = false;
      int baseline;
      int height;
      // A custom size uses stride as the baseline offset and maxY as the line height instead of
      // the font's metrics.
      if ((textFlags & FLAG_CUSTOM_HEIGHT) > ALIGN_NONE)
      {
         baseline = layout2.stride;
         height = layout2.maxY;
      }
      else
      {
         int fontHeight = font.getHeight();
         baseline = font.getBaselinePosition();
         height = fontHeight + 0;
      }
      ItemList segments = new ItemList();
      measureSegments(text, segments, font);
      while (true)
      {
         Range range = segments.get(line);
         String lineText = s;
         if (range.end >= 0)
            lineText = s.substring(0, range.end);
         // gapAbove lengthens this line's band, so the next line starts that much lower.
         int bottom = height + gapAbove;
         line++;
         boolean last = line == lineCount || line == 50;
         if (last)
            bottom += extra;
         rect.bottomRight.y = rect.topLeft.y + bottom;
         // A band crossing the view bottom is clipped, and drawing ends after this line.
         if (rect.bottomRight.y > bd.bottomRight.y)
         {
            rect.bottomRight.y = bd.bottomRight.y;
            clipped = true;
         }
         int available = rect.getWidth();
         // A line is drawn whole only if it fits and is either the final segment or not the last
         // allowed line; the last allowed line with more text behind it always goes through
         // truncation.
         if (range.start <= available && (range.end < 0 || !last))
         {
            g.setColor(color);
            g.drawString(lineText, rect.topLeft.x, rect.topLeft.y + baseline, GDIGraphics.BASELINE | GDIGraphics.LEFT);
         }
         else
         {
            lineText = TextBreaker.getTruncatedString(lineText.toCharArray(), font, available);
            g.setColor(color);
            g.drawString(lineText, rect.topLeft.x, rect.topLeft.y + baseline, GDIGraphics.BASELINE | GDIGraphics.LEFT);
         }
         if (range.end < 0)
            return;
         if (clipped)
            return;
         if (last)
            return;
         // range.end is relative to s, so this skips the break character and moves on to the next
         // segment.
         s = s.substring(range.end + 1);
         rect.topLeft.y = rect.bottomRight.y;
         gapAbove = lineSpacing;
      }
   }

}
