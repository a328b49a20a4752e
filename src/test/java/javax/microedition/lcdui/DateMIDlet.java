/*
 * Prints how DATE and TIME fields reduce the dates they are given, then shows a form with a DATE,
 * a TIME and an empty DATE_TIME field, all in GMT. The Read command prints each field's current
 * date in milliseconds, or null when the field holds none.
 */
package javax.microedition.lcdui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DATE, TIME and DATE_TIME fields edited in their edit screen; first the rules of
 * the DATE and TIME modes.
 */
public class DateMIDlet extends JobMIDlet {
    /**
     * All fields and dates use GMT, so printed milliseconds do not depend on the host zone.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private final Command read = new Command("Read", Command.SCREEN, 1);
    private DateField day, time, both;

    void start() {
        rules();
        Form form = listen(new Form("Dates"), read);
        day = new DateField("Day", DateField.DATE, GMT);
        day.setDate(date(2009, Calendar.MARCH, 15, 10, 30));
        time = new DateField("Time", DateField.TIME, GMT);
        // 9:15 is (9 * 60 + 15) * 60000 = 33300000 ms from the epoch, a time within day zero.
        time.setDate(new Date((9 * 60 + 15) * 60000L));
        both = new DateField("Both", DateField.DATE_TIME, GMT);
        form.append(day);
        form.append(time);
        form.append(both);
        display.setCurrent(form);
    }

    static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(GMT);
        // Clearing to the epoch first zeroes seconds and milliseconds, which set(year, month, day,
        // hour, minute) leaves as they were.
        c.setTime(new Date(0));
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    /** A DATE keeps midnight, a TIME no more than a day; anything else is "no date". */
    private void rules() {
        DateField d = new DateField(null, DateField.DATE, GMT);
        d.setDate(date(2009, Calendar.MARCH, 15, 10, 30));
        // The DATE field is given 10:30 on 15 March 2009; the printed milliseconds show what it
        // kept of that time.
        String s = d.getDate().getTime() + " ";
        d.setDate(null);
        s += d.getDate() + " ";
        DateField t = new DateField(null, DateField.TIME, GMT);
        // 90 minutes is 5400000 ms, a time inside the first day.
        t.setDate(new Date(90 * 60000L));
        s += t.getDate().getTime() + " ";
        // A full date is given to a TIME field; the last value on the line is then printed as a
        // Date or null.
        t.setDate(date(2009, Calendar.MARCH, 15, 10, 30));
        out("rule.date", s + t.getDate());
        try {
            // 4 is not one of the accepted modes.
            new DateField("Bad", 4);
        } catch (IllegalArgumentException e) {
            mistake("datefield", e);
        }
    }

    void command(Command c, Displayable d) {
        out("dates", stamp(day) + " " + stamp(time) + " " + stamp(both));
    }

    private static Object stamp(DateField f) {
        Date d = f.getDate();
        // Boxed so an empty field prints "null" instead of failing.
        return d == null ? null : Long.valueOf(d.getTime());
    }
}
