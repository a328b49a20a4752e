/*
 * Static helpers with no state. Each call rereads microedition.locale, asks java.text for that
 * locale's pattern, and rewrites the pattern with fill, putting the caller's strings in place of
 * the pattern letters. The three public formatters differ only in which pattern they fetch and
 * which of the eight parts they pass. partOf maps a pattern letter to a slot in that part array,
 * and a null slot drops the letter run. Nothing is cached, so a change to the locale property
 * takes effect on the next call.
 */
package com.sun.midp.lcdui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The locale-dependent strings of the lcdui widgets: their UI texts, the order in which a date
 * and a time are written, and the first day of the week.
 * <p>
 * The locale is the MIDP system property microedition.locale ("en-US"), or the platform's
 * default when it is not set. Dates and times follow that locale's java.text patterns: the
 * full date pattern ("EEEE, MMMM d, y" in en-US, "EEEE, d. MMMM y" in de-DE) and the short time
 * pattern ("h:mm a", "HH:mm"). The caller formats the parts itself; this class only puts them
 * in the locale's order with its separators. A part the pattern does not use is left out, so
 * a 24-hour locale shows no am/pm marker and neither pattern shows the seconds.
 */
public class Resource {

    /** Positions of the parts in the array handed to fill. */
    private static final int DAY_OF_WEEK = 0;
    /**
     * These slots line up with the arrays built in the three public methods: date parts in 0 to 3,
     * time parts in 4 to 7.
     */
    private static final int DAY = 1;
    private static final int MONTH = 2;
    private static final int YEAR = 3;
    private static final int HOUR = 4;
    private static final int MINUTE = 5;
    private static final int SECOND = 6;
    private static final int AMPM = 7;

    private Resource() {
    }

    /**
     * Returns the text for key: the runtime has no translated UI texts, so the key itself.
     */
    public static String getString(String key) {
        return key;
    }

    /**
     * A date from its parts: the day-of-week name, the day, the month name and the year.
     */
    public static String getDateString(String dayOfWeek, String day, String month,
                                       String year) {
        // The time slots are null, so any time letters in a full date pattern are dropped.
        return fill(datePattern(DateFormat.getDateInstance(DateFormat.FULL, getLocale())),
                    new String[] {dayOfWeek, day, month, year, null, null, null, null});
    }

    /**
     * A time from its parts: hours, minutes, seconds and the am/pm marker.
     */
    public static String getTimeString(String hour, String minute, String second,
                                       String ampm) {
        // Example: "h:mm a" with "9", "05", null, "PM" gives "9:05 PM", and "HH:mm" with "09",
        // "05" gives "09:05".
        return fill(datePattern(DateFormat.getTimeInstance(DateFormat.SHORT, getLocale())),
                    new String[] {null, null, null, null, hour, minute, second, ampm});
    }

    /**
     * A date and a time together, joined the way the locale joins them.
     */
    public static String getDateTimeString(String dayOfWeek, String day, String month,
                                           String year, String hour, String minute,
                                           String second, String ampm) {
        return fill(datePattern(DateFormat.getDateTimeInstance(DateFormat.FULL,
                                                               DateFormat.SHORT,
                                                               getLocale())),
                    new String[] {dayOfWeek, day, month, year, hour, minute, second, ampm});
    }

    /**
     * The first day of the week in the current locale, as a Calendar day (Calendar.SUNDAY,
     * Calendar.MONDAY, ...).
     */
    public static int getFirstDayOfWeek() {
        return Calendar.getInstance(getLocale()).getFirstDayOfWeek();
    }

    /**
     * The locale named by microedition.locale: a language, optionally followed by '-' or '_'
     * and a country.
     */
    private static Locale getLocale() {
        String name = System.getProperty("microedition.locale");
        if (name == null || name.length() == 0) {
            return Locale.getDefault();
        }
        // A '-' is looked for first. "en-US" and "en_US" both give language "en" and country "US",
        // while "de" alone gives a language-only locale.
        int sep = name.indexOf('-');
        if (sep < 0) {
            sep = name.indexOf('_');
        }
        if (sep < 0) {
            return new Locale(name);
        }
        // Everything after the first separator becomes the country, including any further
        // separators.
        return new Locale(name.substring(0, sep), name.substring(sep + 1));
    }

    /**
     * The pattern behind one of the locale's formats; the JDK makes them all SimpleDateFormats.
     */
    private static String datePattern(DateFormat format) {
        return ((SimpleDateFormat) format).toPattern();
    }

    /**
     * Writes pattern with each run of pattern letters replaced by its part. Quoted text is
     * copied without the quotes, and "''" gives one quote. Letters with no part (the era, the
     * time zone, the milliseconds) and parts that are null are left out, as is the space around
     * them at the ends.
     */
    private static String fill(String pattern, String[] parts) {
        // Example: "EEEE, d. MMMM y" with parts W, D, M, Y gives "W, D. M Y".
        StringBuffer out = new StringBuffer();
        int n = pattern.length();
        int i = 0;
        while (i < n) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                // Outside quoted text, two quotes in a row give one quote.
                if (i + 1 < n && pattern.charAt(i + 1) == '\'') {
                    out.append('\'');
                    i += 2;
                    continue;
                }
                // A quote with no closing partner quotes the rest of the pattern; i then passes n
                // and the loop ends.
                int end = pattern.indexOf('\'', i + 1);
                if (end < 0) {
                    end = n;
                }
                out.append(pattern.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                int end = i;
                // A run is only one repeated letter, so "MMMM" is one part while "Md" is two.
                while (end < n && pattern.charAt(end) == c) {
                    end++;
                }
                int part = partOf(c);
                // A dropped run leaves the literals around it. For example, "h:mm a" with a null
                // am/pm gives "9:05 ", and trim then removes the trailing space.
                if (part >= 0 && parts[part] != null) {
                    out.append(parts[part]);
                }
                i = end;
                continue;
            }
            out.append(c);
            i++;
        }
        // Only leading and trailing blanks are trimmed; a separator left between two kept parts
        // stays.
        return out.toString().trim();
    }

    private static int partOf(char letter) {
        switch (letter) {
        // The letters 'c', 'L' and 'Y' share the slots of 'E', 'M' and 'y'.
        case 'E': case 'c':
            return DAY_OF_WEEK;
        case 'd':
            return DAY;
        case 'M': case 'L':
            return MONTH;
        case 'y': case 'Y':
            return YEAR;
        // All four hour letters (0-23, 1-12, 0-11, 1-24) fill one slot, and the caller's hour
        // string is used as given.
        case 'H': case 'h': case 'K': case 'k':
            return HOUR;
        case 'm':
            return MINUTE;
        case 's':
            return SECOND;
        case 'a':
            return AMPM;
        default:
            return -1;
        }
    }
}
