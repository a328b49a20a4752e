/*
 * Checks the rules in rules() first, so its lines are printed before anything is shown. Then start
 * shows a Form with three gauges and the commands Read, Timed and Modal. command reads the
 * interactive gauge or shows an alert in front of the form; the form returns after the alert.
 */
package javax.microedition.lcdui;

/**
 * Interactive, progress and indefinite gauges in a Form, a timed alert with an
 * indefinite gauge and a modal alert; first the bounds of gauge values.
 */
public class AlertMIDlet extends JobMIDlet {
    private final Command read = new Command("Read", Command.SCREEN, 1);
    private final Command timed = new Command("Timed", Command.SCREEN, 2);
    private final Command modal = new Command("Modal", Command.SCREEN, 3);
    private Gauge volume;
    private Form form;

    void start() {
        rules();
        // listen hands back the Form with read, timed and modal attached, and command receives
        // their actions.
        form = listen(new Form("Gauges"), read, timed, modal);
        volume = new Gauge("Vol", true, 10, 3);
        form.append(new Gauge("Busy", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        form.append(volume);
        form.append(new Gauge("Done", false, 100, 40));
        display.setCurrent(form);
    }

    /** Values are held within 0..max; an indefinite gauge takes only its four states. */
    private void rules() {
        // The initial value 15 is above the maximum of 10, so the first value in the line shows
        // how it is held.
        Gauge g = new Gauge(null, true, 10, 15);
        String s = g.getValue() + " ";
        // -3 is below 0.
        g.setValue(-3);
        s += g.getValue() + " ";
        g.setValue(8);
        // The maximum drops below the current value of 8, so the third value shows what the value
        // becomes.
        g.setMaxValue(5);
        s += g.getValue();
        Gauge busy = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
        try {
            // 7 is none of the four states of an indefinite gauge. If it throws, the value left in
            // place is recorded.
            busy.setValue(7);
        } catch (IllegalArgumentException e) {
            s += " indefinite " + busy.getValue();
        }
        try {
            // An interactive gauge with an indefinite maximum is expected to throw.
            new Gauge(null, true, Gauge.INDEFINITE, 0);
        } catch (IllegalArgumentException e) {
            s += " interactive";
        }
        out("rule.gauge", s);
        try {
            // A negative maximum and a timeout of 0 are expected to throw; mistake reports each
            // exception.
            new Gauge("Bad", false, -5, 0);
        } catch (IllegalArgumentException e) {
            mistake("gauge", e);
        }
        try {
            new Alert("Bad").setTimeout(0);
        } catch (IllegalArgumentException e) {
            mistake("alert", e);
        }
    }

    void command(Command c, Displayable d) {
        if (c == read) {
            out("volume", volume.getValue());
        } else if (c == timed) {
            Alert a = new Alert("Wait", "Working", null, AlertType.INFO);
            a.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
            a.setTimeout(1500);
            // setCurrent(a, form) shows the alert and then the form once its 1500 timeout has
            // passed.
            display.setCurrent(a, form);
        } else if (c == modal) {
            Alert a = new Alert("Oops", "Stays\nuntil\nDone\nor\nso", null, AlertType.ERROR);
            // FOREVER keeps the alert until it is dismissed. The five-line message makes it
            // taller.
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, form);
        }
    }
}
