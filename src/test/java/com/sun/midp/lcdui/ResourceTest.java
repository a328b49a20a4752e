/*
 * Checks that Resource formats dates and times and picks the first day of the week from the
 * microedition.locale property, read at call time. The property is saved when each test instance
 * is made and restored after each test.
 */
package com.sun.midp.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

public class ResourceTest
{
    private final String savedLocale = System.getProperty("microedition.locale");

    @After
    public void restoreLocale() {
        // A property that was unset before is cleared again rather than left as the test's value.
        if (savedLocale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", savedLocale);
        }
    }

    @Test
    public void partsFollowTheLocalesOrderAndItsClock() {
        System.setProperty("microedition.locale", "en-US");
        assertEquals("Monday, Jan 05, 2024", Resource.getDateString("Monday", "05", "Jan", "2024"));
        String time = Resource.getTimeString("02", "30", "15", "PM");
        // en-US uses a 12-hour clock with the AM/PM marker and drops the seconds.
        assertTrue(time, time.startsWith("02:30") && time.endsWith("PM") && time.indexOf("15") < 0);
        assertEquals(Calendar.SUNDAY, Resource.getFirstDayOfWeek());

        System.setProperty("microedition.locale", "de-DE");
        // de-DE puts the day before the month with a dot, uses a 24-hour clock and drops both the
        // seconds and the marker.
        assertEquals("Monday, 05. Jan 2024", Resource.getDateString("Monday", "05", "Jan", "2024"));
        assertEquals("14:30", Resource.getTimeString("14", "30", "15", "PM"));
        String both = Resource.getDateTimeString("Monday", "05", "Jan", "2024", "14", "30", "15", "PM");
        // The combined string is the date followed by the time.
        assertTrue(both, both.startsWith("Monday, 05. Jan 2024") && both.endsWith("14:30"));
        assertEquals(Calendar.MONDAY, Resource.getFirstDayOfWeek());
    }
}
