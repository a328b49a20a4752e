/*
 * Splits text into lines that fit a pixel width, measuring each char with a GDIFont. Instances are
 * pooled: getBreaker hands out a free one and marks it busy, and release clears its state and
 * frees it again. A caller sets font and text, then calls getNextLine until it returns null.
 * doesNextWordFitInto can be called first with the same width to make a trial break, and
 * getNextLine then reuses that result. breakTextForArea drives this loop, appending lines to a
 * Vector and returning the widest line width and the summed line heights.
 */
package com.nokia.phone.sdk.concept.ui.gdi;

import java.util.Vector;

/**
 * @internal
 */
public class TextBreaker
{
    /**
     * Returns the whole line when it fits; otherwise keeps the longest prefix that still leaves
     * room for "..." and appends the dots. Example: width 20, dots 9 wide, every char 4 wide:
     * after "ab" the width is 8, and adding "c" gives 8+9+4=21 > 20, so the result is "ab...".
     */
    public static String getTruncatedString(char[] curLine, GDIFont font, int width)
    {
        String truncatedText = new String(curLine);
        String dots = "...";
        int dotWidth = font.stringWidth(dots);
        int currentWidth = 0;
        if (font.charsWidth(curLine, 0, curLine.length)> width)
        {
            for (int i = 0; i < curLine.length; i++)
            {
                int newWidth = font.charWidth(curLine[i]);
                if (currentWidth + dotWidth + newWidth> width)
                {
                    truncatedText = new String(curLine, 0, i);
                    truncatedText = truncatedText + dots;
                    break;
                }
                currentWidth += newWidth;
            }
        }
        return truncatedText;
    }

    /**
     * Starts with five instances, created in the static block below, and grows by one when all are
     * busy. The array initializer must stay above that block, since static initialization runs in
     * source order.
     */
    private static TextBreaker[] breakers = new TextBreaker[5];
    private boolean isBreaking;
    /**
     * Synchronized so two threads cannot claim the same instance. Each call must be matched by
     * release, or the instance stays busy and later calls keep growing the array.
     */
    public static synchronized TextBreaker getBreaker()
    {
        for (int i = 0; i < breakers.length; i++)
        {
            if (!breakers[i].isBreaking)
            {
                breakers[i].isBreaking = true;
                return breakers[i];
            }
        }
        // All instances are busy, so the array is copied into one that is one longer, and the new
        // last element is handed out.
        TextBreaker[] buffer = new TextBreaker[breakers.length + 1];
        System.arraycopy(breakers, 0, buffer, 0, breakers.length);
        buffer[breakers.length] = new TextBreaker();
        breakers = buffer;
        breakers[breakers.length - 1].isBreaking = true;
        return breakers[breakers.length - 1];
    }
    static
    {
        breakers[0] = new TextBreaker();
        breakers[1] = new TextBreaker();
        breakers[2] = new TextBreaker();
        breakers[3] = new TextBreaker();
        breakers[4] = new TextBreaker();

    }


  /**
   * Chars being broken; curLoc is the scan position in it, and getRemainingText reads from there.
   */
  private char [] text;

  private int curLoc;

  private GDIFont font =  GDIFont.getDefaultFont();
  private TextBreaker()
  {

  }
  /**
   * Clears the trial-break cache and restores the default flags so the next holder starts clean;
   * font and text stay until the next setFont and setText.
   */
  public void release()
  {
      cachedAskedWidth = -1;
      cachedTokenStart = -1;
      cachedNextLine = null;
      wordWrappingEnabled = true;
      truncatingEnabled = false;
      isBreaking = false;
      this.lastLineEndedToLineBreaker = false;
  }

  private boolean wordWrappingEnabled = true;
  private boolean truncatingEnabled = false;

  private boolean lastLineEndedToLineBreaker=false;
  public void enableWordWrapping(boolean enable)
  {
    wordWrappingEnabled = enable;
  }

  public void enableTruncating(boolean enable)
  {
    truncatingEnabled = enable;
  }

  /**
   * Restarts breaking at the first char; null becomes an empty text, so getNextLine then returns
   * null at once.
   */
  public void setText(String newText)
  {
    curLoc = 0;
    tokenStart = 0;
    tokenEnd = 0;
    if (newText == null)
    text = new char[0];
    else text = newText.toCharArray();
  }

  /**
   * Returns null, not an empty string, once every char has been consumed.
   */
  public String getRemainingText()
  {
    if (curLoc == text.length)
      return null;
    return new String(text,curLoc,text.length - curLoc);
  }

  public void setFont(GDIFont newFont)
  {
    font = newFont;
  }

  public boolean lastLineEndedToLineBreak()
  {
      return lastLineEndedToLineBreaker;
  }

  /**
   * tokenStart is where the next line begins; it moves past each line that is returned.
   */
  int tokenStart,tokenEnd;
  String cachedNextLine;
  /**
   * A width and start of -1 mean that no trial result is cached.
   */
  int cachedAskedWidth = -1;
  int cachedTokenStart = -1;
  /**
   * Trial break from tokenStart that leaves the real breaking position alone and ignores the
   * word-wrapping flag. It stops after a line break (CR LF counts as one). Once the width is
   * exceeded, it backs up to just after the last space or underscore; with no such char nothing
   * fits and it returns false. Example: "ab cd", each char 3 wide, width 10: a, b and the space
   * reach 9, c makes 12, so the trial line is "ab " and it returns true.
   */
  public boolean doesNextWordFitInto(int width)
  {
      cachedAskedWidth = width;
      cachedTokenStart = tokenStart;
      int line_width = 0;
      int tmpCurLoc = cachedTokenStart;
      if (tmpCurLoc >= text.length)
      {
          return false;
      }

      int lastBreakerChar = -1;

      while(tmpCurLoc < text.length)

      {
          if (text[tmpCurLoc] == '\n' || text[tmpCurLoc] == '\r' || text[tmpCurLoc] == '\u2028')
          {
              boolean cr_found = (text[tmpCurLoc] == '\r');
              tmpCurLoc++;

              if (cr_found && tmpCurLoc < text.length)
              {
                  if (text[tmpCurLoc] == '\n')
                  {
                      tmpCurLoc++;
                  }
              }
              break;
          }
          if (text[tmpCurLoc] == ' ' || text[tmpCurLoc] == '_')
          {
              lastBreakerChar = tmpCurLoc;

          }
          line_width += font.charWidth( text[tmpCurLoc]);
          if (line_width > width)
          {
              if (lastBreakerChar != -1)
              {
                  tmpCurLoc = lastBreakerChar+1;

              }
              else
              {
                  tmpCurLoc  = cachedTokenStart;
              }
              break;
          }
          tmpCurLoc++;
      }
      String retStr = null;

      if (  tmpCurLoc - cachedTokenStart  > 0)
      {
          retStr = new String(text,cachedTokenStart,tmpCurLoc - cachedTokenStart);
          cachedTokenStart = tmpCurLoc;
      }
      else
      {
          cachedTokenStart = tmpCurLoc;

      }
      cachedNextLine = retStr;
      if (cachedNextLine != null)
          return true;
      return false;
  }

  /**
   * Returns the next line, including any line-break chars that end it, or null when the text is
   * used up or nothing fits.
   */
  public String getNextLine(int width)
  {
      // A trial result is reused only if it was made for this same width; a result for another
      // width is dropped below.
      if (cachedAskedWidth == width && cachedNextLine != null)
      {
          String retStr = cachedNextLine;
          tokenStart = cachedTokenStart;
          curLoc = tokenStart;
          cachedAskedWidth = -1;
          cachedTokenStart = -1;
          cachedNextLine = null;

          return retStr;
      }
      if (cachedNextLine != null)
      {
          cachedAskedWidth = -1;
          cachedTokenStart = -1;
          cachedNextLine = null;
      }

      lastLineEndedToLineBreaker = false;
      curLoc = tokenStart;
    if (curLoc >= text.length)
      return null;
    // Truncating mode puts all remaining text into one line, cut with "...", and consumes it.
    if (truncatingEnabled)
    {
      String curLine = new String(text,curLoc,text.length - curLoc);
      String truncatedText = getTruncatedString(curLine.toCharArray(),font,width);
      curLoc = text.length;
      tokenStart = curLoc;
      return truncatedText;
    }
    else
    {

    int line_width = 0;
    int lastBreakerChar = -1;

    while(curLoc < text.length)

      {
      // A line break ends the line and is consumed with it; a CR directly followed by LF is
      // consumed as a pair.
      if (text[curLoc] == '\n' || text[curLoc] == '\r' || text[curLoc] == '\u2028')
	{
	boolean cr_found = (text[curLoc] == '\r');
		lastLineEndedToLineBreaker = true;
		curLoc++;

	if (cr_found && curLoc < text.length)
	    {
	    if (text[curLoc] == '\n')
		{
		curLoc++;
		}
	    }
	break;
	}
      if (text[curLoc] == ' ' || text[curLoc] == '_')
	{
	lastBreakerChar = curLoc;

	}
      line_width += font.charWidth( text[curLoc]);
      // With wrapping on, the scan backs up to after the last space or underscore, or to the start
      // when there is none, which yields null. With wrapping off, curLoc stays on the overflowing
      // char, so the line is cut just before it: "abcdef" with 3-wide chars and width 10 gives
      // "abc".
      if (line_width > width)
	{
	if (lastBreakerChar != -1 && wordWrappingEnabled)
	    {
	    curLoc = lastBreakerChar+1;

	    }
	else if (wordWrappingEnabled)
	    {
	    curLoc  = tokenStart;
	    }
	break;
	}
      curLoc++;
      }
    String retStr = null;

    // An empty span still moves tokenStart, but the call returns null.
    if (  curLoc - tokenStart  > 0)
      {
      retStr = new String(text,tokenStart,curLoc - tokenStart);
      tokenStart = curLoc;
      }
    else
	{
	tokenStart = curLoc;

	}
    return retStr;
    }
  }

  /**
   * Unbounded height, with the font's own height used as the line height.
   */
  public static int [] breakTextForWidth(String text,GDIFont font,int fWidth,Vector lines)
  {
      return breakTextForArea(text,font,font.getHeight(),fWidth,Integer.MAX_VALUE,lines);
  }
  /**
   * Like the overload above, but with a line height given by the caller.
   */
  public static int [] breakTextForWidth(String text,GDIFont font,int height, int fWidth,Vector lines)
  {
      return breakTextForArea(text,font,height,fWidth, Integer.MAX_VALUE,lines);
  }

  /**
   * Null or all-whitespace text adds no lines and returns {0, 0}. Otherwise the result is {widest
   * line's stringWidth, lineHeight times line count}; for example, three lines at lineHeight 12
   * give a height of 36. Lines are appended to the given Vector without clearing it.
   */
  public static int [] breakTextForArea(String text,GDIFont font,int lineHeight, int width, int height,Vector lines)
  {
      int fWidth = width;
      int hd = 0;

      int wd = 0;

      boolean breakingNotFinished = true;
      if (text != null && text.trim().length()> 0)
      {



	  int textHeight =  lineHeight;



          // The breaker comes from the shared pool and is released after the loop.
          TextBreaker tb = getBreaker();
          tb.setFont(font);
          tb.setText(text);
          tb.enableWordWrapping(true);
          boolean first = false;
          while (breakingNotFinished)
          {
              String nextLine = null;
              String line = null;
              boolean wordFits = tb.doesNextWordFitInto(fWidth);
              // a word that does not fit a whole line is cut at the width instead
              if (!wordFits)
              {
                  tb.enableWordWrapping(false);
              }
              else tb.enableWordWrapping(true);

              // Uses the same width as the trial call, so the cached trial line is reused when one
              // was found.
              line = tb.getNextLine(fWidth);

              if (line != null)
              {
                  int w = font.stringWidth(line);
                  hd+=textHeight;
                  if (wd < w)
                  {
                      wd = w;
                  }
                  lines.addElement(line);
              }
              else
                  breakingNotFinished = false;
          }
	  tb.release();
      }

      return new int [] {wd,hd};
  }
}
