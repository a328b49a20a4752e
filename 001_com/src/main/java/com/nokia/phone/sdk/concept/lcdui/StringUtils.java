package com.nokia.phone.sdk.concept.lcdui;

import javax.microedition.lcdui.Font;

public class StringUtils {
    /*
     * Returns a string that is truncated by ... if needed.
     *
     * @param orig the string that possibly needs to be truncated.
     * @param font the font used to draw 'orig'.
     * @param maxw maximum width of the string.
     */
    public static String getTruncatedString(final String orig,
                                            final Font font,
                                            final int maxw) {

        char[] str_arr = orig.toCharArray();
        
        // Text that already fits is returned as the same object.
        if (font.charsWidth(str_arr, 0, str_arr.length) <= maxw) {
            return orig;
        }
        
        String ret = new String(orig);
        String trunc = "...";        
        int truncw = font.stringWidth(trunc);
        int sumw = 0;
        
        for (int i=0; i<str_arr.length; i++) {
            int charw = font.charWidth(str_arr[i]);
            // Each kept character must leave room for "...". With maxw 30, "..." 9 wide and 5-wide
            // characters, four characters fit (20+9=29) and a fifth would reach 34.
            if (sumw+truncw+charw > maxw) {
                ret = new String(str_arr, 0, i);
                ret = ret + trunc;
                break;
            } else {
                sumw += charw;
            }
        }
        // If maxw is narrower than "...", the result is "..." alone, still wider than maxw.
        return ret;
    }

    /*
     * Breaks the string 'content' to lines of 'content_font' and
     * strores them to 'lines' starting from index 'previous_lines'.
     *
     * Only the first 'maxlines' lines are counted. If maxlines = 0,
     * all lines are counted.
     *
     * @param lines an array of strings where the bok lines are put.
     * @param previous_lines number of previous lines in 'lines'.
     * @param content the text to be broken into lines.
     * @param content_font the font used to break the lines.
     * @param content_x the column/x coordinate used for breakig the lines.
     * @param maxw maximum width, all counted from 'content_x'.
     * @param maxlines maximum number of lines stored. If 0, means stored
     * to the end of 'lines' or until the text is ended.
     *
     * @return an empty string if fewer than 'maxlines' lines were stored,
     * otherwise the text left after the stored lines.
     */
    public static String breakToLines(String[] lines,
                                      int previous_lines,
                                      final String content,
                                      final Font content_font,
                                      final int content_x,
                                      final int maxw,
                                      final int maxlines) {
        // lines must have room for up to maxlines entries after previous_lines, or the stores
        // below throw ArrayIndexOutOfBoundsException.
        char[] str_arr = content.toCharArray();
        
        // ret is the line where we are currently putting the rest of the text
        String ret = null;
        
        // breakindex is the space index closest to the current different
        // that does not go over maxw.
        int breakindex = 0;
        int linecount = 0;

        // start is the beginning of the line we are currently breaking
        int start = 0;

        // index is the end of the line during the breaking and other cases
        int index = 0;

        // Only the first line is offset by content_x; later lines count from zero.
        int sumw = content_x;
        int charw = 0;
        int wordw = 0;

        while (index < str_arr.length) {
            charw = content_font.charWidth(str_arr[index]);

            if (str_arr[index] == '\n') {
                // Put line break here
                lines[previous_lines++] = 
                    (new String(str_arr, start, index-start)).trim();
                linecount++;
                // The next line starts at the '\n' itself; trim() drops it along with edge spaces.
                start = index;
                breakindex = 0;
                wordw = 0;
                sumw = 0;
                if (maxlines > 0 && linecount == maxlines) {
                    break;
                }
            } else {
                if (str_arr[index] == ' ') {
                    breakindex = index;
                    // wordw is the width of the word after the last space, which is what moves
                    // down if the line breaks there.
                    wordw = 0;
                } else {
                    wordw += charw;
                }
                sumw += charw;
                if (sumw > maxw) {
                    // Line break. In indices, start = lines from, end = non-inclusive
                    if (breakindex == 0) {
                        // No previous ' ' found, so we just break line to last character
                        lines[previous_lines++] = 
                            (new String(str_arr, start, index-start)).trim();
                        linecount++;
                        start = index;
                        // With no space on this line, the overflowing character opens the new
                        // line, so its width starts the count.
                        sumw = charw; // The width on the new line.
                        if (maxlines > 0 && linecount == maxlines) {
                            break;
                        }
                    } else {
                        lines[previous_lines++] = 
                            (new String(str_arr, start, breakindex-start)).trim();
                        linecount++;
                        start = breakindex;
                        // The word after the space, this character included, moves down with width
                        // wordw; if the space itself overflowed, the new line starts empty.
                        sumw = (index == breakindex ? 0 : wordw); 
                        if (maxlines > 0 && linecount == maxlines) {
                            break;
                        }
                    }
                    breakindex = 0;
                }
            }
            index++;
        }
        if (linecount < maxlines) {
            lines[previous_lines++] = 
                (new String(str_arr, start, str_arr.length-start)).trim();
            linecount++;
            ret = "";
        } else {
            ret = (new String(str_arr, start, str_arr.length-start)).trim();
        }        
        return ret;
    }
}
