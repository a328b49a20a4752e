/*
 * Shows a titled Canvas that prints each key, pointer, show, hide and size event as a report line
 * and paints its whole area green. Key # toggles full-screen mode, key 5 changes the title, and
 * key * switches to a blue untitled canvas that any key leaves again. On its first paint it queues
 * one callSerially run. That run prints whether it is on the dispatch thread and the results of
 * vibrate, flashBacklight and a negative vibrate.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.midlet.Scheduler;

import javax.microedition.midlet.MIDlet;

/**
 * Test MIDlet (CanvasJobsTest): a Canvas that prints every key, pointer, show/hide and size event
 * as "midlet key=value" lines and fills its whole area green. Its title is "Keys", key 5 makes it
 * "Five". Key # switches full-screen mode, key * shows a second (blue) canvas with no title, which
 * any key on it takes away again. After its first paint it
 * asks Display.callSerially for a run that vibrates and flashes the backlight.
 */
public class InputMIDlet extends MIDlet {

    private Display display;
    /**
     * Created with the MIDlet, so the same canvas keeps its title and full-screen state across
     * switches.
     */
    private final Canvas main = new Main();
    /**
     * Has no title, so the phone shows no title while it is current.
     */
    private final Canvas other = new Canvas() {
        protected void paint(Graphics g) {
            g.setColor(0x0000FF);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        protected void keyPressed(int keyCode) {
            display.setCurrent(main);
        }
    };

    /**
     * Forwards to PaintMIDlet.report, so lines from this MIDlet appear in the same format.
     */
    static void report(String key, Object value) {
        PaintMIDlet.report(key, value);
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        main.setTitle("Keys");
        display.setCurrent(main);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    class Main extends Canvas {
        private boolean full, painted;

        protected void paint(Graphics g) {
            // Prints clip y, clip height and canvas height, for example "0,96,96" normally and
            // "0,128,128" in full-screen mode.
            report("paint", g.getClipY() + "," + g.getClipHeight() + "," + getHeight());
            g.setColor(0x00FF00);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The flag limits the serial request to the first paint, so later repaints queue
            // nothing.
            if (!painted) {
                painted = true;
                display.callSerially(new Runnable() {
                    public void run() {
                        report("serially", String.valueOf(Scheduler.getScheduler().isDispatchThread()));
                        report("vibrate", display.vibrate(200) + "," + display.flashBacklight(300));
                        try {
                            display.vibrate(-1);
                        } catch (IllegalArgumentException e) {
                            report("vibrateNegative", "IllegalArgumentException");
                        }
                    }
                });
                // Reported before paint returns, so a line written by the serial run after it
                // shows the run waited for the paint.
                report("paintDone", "");
            }
        }

        protected void keyPressed(int keyCode) {
            // Key code, game action and key name, such as "53,8,5" for key 5.
            report("pressed", keyCode + "," + getGameAction(keyCode) + "," + getKeyName(keyCode));
            if (keyCode == '#') {
                // The flag flips on each #, so presses alternate full-screen on and off.
                full = !full;
                setFullScreenMode(full);
            } else if (keyCode == '*') {
                display.setCurrent(other);
            } else if (keyCode == '5') {
                setTitle("Five");
            }
        }

        protected void keyReleased(int keyCode) {
            report("released", String.valueOf(keyCode));
        }

        protected void keyRepeated(int keyCode) {
            report("repeated", String.valueOf(keyCode));
        }

        protected void pointerPressed(int x, int y) {
            report("pointerPressed", x + "," + y);
        }

        protected void pointerDragged(int x, int y) {
            report("pointerDragged", x + "," + y);
        }

        protected void pointerReleased(int x, int y) {
            report("pointerReleased", x + "," + y);
        }

        protected void showNotify() {
            report("show", "");
        }

        protected void hideNotify() {
            report("hide", "");
            try {
                // Key code 0 is invalid, so the catch reports the refusal each time the canvas is
                // hidden.
                getGameAction(0);
            } catch (IllegalArgumentException e) {
                report("keyZero", "IllegalArgumentException");
            }
        }

        protected void sizeChanged(int w, int h) {
            // Called when full-screen mode changes the canvas size, for example "128x128" and then
            // back to "128x96".
            report("size", w + "x" + h);
        }
    }
}
