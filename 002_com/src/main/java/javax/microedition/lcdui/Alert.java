/*
 * An lcdui Screen whose content is painted directly into fixed UIConstants zones rather than laid
 * out as items. The zones chosen depend on whether a ticker and an indicator gauge are present.
 * Showing the alert plays its type's sound and starts a shared daemon Timer task that calls
 * dismiss, and hiding it cancels the task. While the application has added no commands, the alert
 * pretends to hold DISMISS_COMMAND and falls back to an internal listener, so any choice returns
 * to the remembered screen. Field writes take Display.LCDUILock, while the timeout task is guarded
 * by the alert's own monitor.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.PaneManager;
import com.nokia.phone.sdk.concept.ui.UIConstants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A screen that shows a message (text, image and an optional progress gauge) for a while, then
 * returns to the screen it was shown over. With a timeout of FOREVER, or once the application has
 * added commands of its own, it stays until a command is chosen.
 */
public class Alert extends Screen {

    /** The timeout that keeps the alert until the user dismisses it. */
    public static final int FOREVER = -2;

    /**
     * The command the alert offers while the application has added none. Choosing it (or any
     * command, while no listener is set) returns to the screen the alert was shown over.
     */
    public static final Command DISMISS_COMMAND = new Command("Done", Command.OK, 0);

    /** The timeout, in milliseconds, of a new alert. */
    private static final int DEFAULT_TIMEOUT = 3000;

    /** The command set shown while the application has added no command. */
    private static final Command[] DISMISS_ONLY = { DISMISS_COMMAND };

    /** Runs the timeouts of all alerts. */
    private static Timer timer;

    /**
     * Content fields are written under LCDUILock but read without it in getters and callPaint.
     */
    private String text;
    private Image image;
    private AlertType type;
    /**
     * Milliseconds, or FOREVER; setTimeout keeps it positive or FOREVER.
     */
    private int timeout = DEFAULT_TIMEOUT;
    /**
     * The gauge this alert owns; its bounds are filled in by layoutIndicator and cleared when it
     * is replaced.
     */
    private Gauge indicator;

    /** The screen shown again when the alert is dismissed. */
    private Displayable returnScreen;

    /** The pending timeout of the shown alert, or null. */
    private TimerTask timeoutTask;

    /** Dismisses the alert when no command listener is set. */
    private final CommandListener dismissListener = new CommandListener() {
        // Used only when the application set no listener, through getCommandListener.
        public void commandAction(Command c, Displayable d) {
            dismiss();
        }
    };

    public Alert(String title) {
        this(title, null, null, null);
    }

    public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
        super(title);
        synchronized (Display.LCDUILock) {
            text = alertText;
            image = alertImage;
            type = alertType;
        }
    }

    public int getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the time the alert stays, in milliseconds, or FOREVER. A shown alert starts counting
     * again from now.
     *
     * @exception IllegalArgumentException if time is not positive and not FOREVER
     */
    public void setTimeout(int time) {
        // FOREVER (-2) is the only non-positive value accepted; 0 and -1 throw before anything
        // changes.
        if (time <= 0 && time != FOREVER) {
            throw new IllegalArgumentException();
        }
        synchronized (Display.LCDUILock) {
            timeout = time;
        }
        // The restart happens outside the lock. For a shown alert, setTimeout(5000) cancels the
        // pending task and counts 5000 ms from now, and FOREVER just cancels it.
        if (isShown()) {
            startTimeout();
        }
    }

    public AlertType getType() {
        return type;
    }

    public void setType(AlertType type) {
        synchronized (Display.LCDUILock) {
            this.type = type;
        }
    }

    public String getString() {
        return text;
    }

    public void setString(String str) {
        synchronized (Display.LCDUILock) {
            text = str;
        }
        repaintContents();
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image img) {
        synchronized (Display.LCDUILock) {
            image = img;
        }
        repaintContents();
    }

    public Gauge getIndicator() {
        return indicator;
    }

    /**
     * Sets the progress gauge shown under the text; null removes it.
     *
     * @exception IllegalArgumentException if the gauge is interactive or belongs to another screen
     */
    public void setIndicator(Gauge gauge) {
        boolean shown;
        Gauge old;
        synchronized (Display.LCDUILock) {
            // Validation runs before any change, so a rejected gauge leaves the current indicator
            // in place; a gauge owned by any screen, this one included, is refused.
            if (gauge != null && (gauge.isInteractive() || gauge.getOwner() != null)) {
                throw new IllegalArgumentException();
            }
            old = indicator;
            if (old != null) {
                // The replaced gauge is released (no owner, no bounds) so it can be given to
                // another screen and is no longer painted here.
                old.setOwner(null);
                old.bounds = null;
            }
            indicator = gauge;
            if (gauge != null) {
                gauge.setOwner(this);
                layoutIndicator();
            }
            shown = isShown();
        }
        // The shown state is sampled under the lock, but the show and hide notifications and the
        // repaint happen after it is released.
        if (shown) {
            if (old != null) {
                old.callHideNotify();
            }
            if (gauge != null) {
                gauge.callShowNotify();
            }
            repaintContents();
        }
    }

    /**
     * Adds a command; from then on the alert stays until a command is chosen. DISMISS_COMMAND
     * cannot be added.
     */
    void addCommandImpl(Command cmd) {
        // DISMISS_COMMAND is never stored, so it cannot make super.getCommandCount nonzero and
        // turn the alert modal.
        if (cmd == DISMISS_COMMAND) {
            return;
        }
        super.addCommandImpl(cmd);
    }

    /**
     * Removes a command; DISMISS_COMMAND cannot be removed.
     */
    void removeCommandImpl(Command cmd) {
        if (cmd == DISMISS_COMMAND) {
            return;
        }
        super.removeCommandImpl(cmd);
    }

    Command[] getCommands() {
        // With no application commands, the screen reports the single dismiss command; with two
        // added commands, it reports those two and no dismiss.
        return (super.getCommandCount() == 0) ? DISMISS_ONLY : super.getCommands();
    }

    int getCommandCount() {
        // Never 0: 1 stands for the implicit dismiss command while none was added.
        return (super.getCommandCount() == 0) ? 1 : super.getCommandCount();
    }

    /**
     * Without a listener of its own, a chosen command dismisses the alert.
     */
    CommandListener getCommandListener() {
        CommandListener l = super.getCommandListener();
        // An application listener replaces the auto-dismiss, so with one set, choosing
        // DISMISS_COMMAND goes to it and the alert stays shown until the application changes the
        // screen.
        return (l != null) ? l : dismissListener;
    }

    /**
     * Remembers the screen to return to. An alert does not return to itself.
     */
    void setReturnScreen(Displayable d) {
        synchronized (Display.LCDUILock) {
            // Passing the alert itself keeps the earlier return screen, so dismiss never tries to
            // return to the alert.
            if (d != this) {
                returnScreen = d;
            }
        }
    }

    /**
     * Called by the indicator gauge when its value changed.
     */
    void callSetGaugeValue(int value) {
        repaintIndicator();
    }

    /**
     * Called by the indicator gauge when its maximum changed.
     */
    void callSetGaugeMaxValue(int maxValue) {
        repaintIndicator();
    }

    /**
     * The show order is layout, gauge notification, sound and finally the countdown, so the
     * timeout counts from the end of showing.
     */
    void callShowNotify(Display d) {
        super.callShowNotify(d);

        Gauge g;
        AlertType t;
        synchronized (Display.LCDUILock) {
            g = indicator;
            t = type;
            if (g != null) {
                // The layout is redone on every show because the gauge's bounds depend on the
                // ticker and the pane origin at that moment.
                layoutIndicator();
            }
        }
        if (g != null) {
            g.callShowNotify();
        }
        if (t != null) {
            t.playSound(d);
        }
        startTimeout();
    }

    void callHideNotify(Display d) {
        super.callHideNotify(d);
        // Cancelled first, so an alert replaced by another screen cannot dismiss itself later.
        cancelTimeout();

        Gauge g = indicator;
        if (g != null) {
            g.callHideNotify();
        }
    }

    void callPaint(Graphics g, Object target) {
        super.callPaint(g, target);

        boolean ticker = (getTicker() != null);
        boolean gauge = (indicator != null);
        int[] borderZone;
        int[] textZone;
        int[] imageZone;
        if (gauge) {
            // An alert with a gauge uses the ALERT2 zones, which leave room for the gauge, and
            // each set has a ticker variant; the image is drawn in the zone named G.
            borderZone = ticker ? UIConstants.ALERT2_TICKER_BORDER_ZONE : UIConstants.ALERT2_BORDER_ZONE;
            textZone = ticker ? UIConstants.ALERT2_TICKER_T_ZONE : UIConstants.ALERT2_T_ZONE;
            imageZone = ticker ? UIConstants.ALERT2_TICKER_G_ZONE : UIConstants.ALERT2_G_ZONE;
        } else {
            borderZone = ticker ? UIConstants.ALERT_TICKER_BORDER_ZONE : UIConstants.ALERT_BORDER_ZONE;
            textZone = ticker ? UIConstants.ALERT_TICKER_T_ZONE : UIConstants.ALERT_T_ZONE;
            imageZone = ticker ? UIConstants.ALERT_TICKER_G_ZONE : UIConstants.ALERT_G_ZONE;
        }

        // The zones are display coordinates; the graphics origin is the pane's corner.
        int ox = PaneManager.getPaneManager().getCurrentX();
        int oy = PaneManager.getPaneManager().getCurrentY();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // The clip was read in pane coordinates, so after this shift it is restored as cx + ox, cy
        // + oy; for a pane at (0, 20) with clip (0, 0, w, h), setClip(0, 20, w, h) covers the same
        // pixels.
        g.translate(-ox, -oy);
        Border.drawBorder(g, borderZone, Border.BORDERTYPE2);

        if (image != null) {
            // The image is clipped to its zone, centred horizontally and aligned to the zone's
            // top.
            g.clipRect(imageZone[0], imageZone[1], imageZone[2], imageZone[3]);
            g.drawImage(image, imageZone[0] + imageZone[2] / 2, imageZone[1],
                        Graphics.TOP | Graphics.HCENTER);
            g.setClip(cx + ox, cy + oy, cw, ch);
        }

        if (text != null) {
            // The text wraps to the zone's width and is cut with an ellipsis where it would exceed
            // the zone's height.
            StringLayout layout = new StringLayout(text, Font.getDefaultFont());
            layout.setWidth(textZone[2]);
            layout.setMaxHeight(textZone[3]);
            layout.setDrawEllipsis(true);
            g.translate(textZone[0], textZone[1]);
            g.clipRect(0, 0, textZone[2], textZone[3]);
            layout.drawContent(g, false, false);
            g.translate(-textZone[0], -textZone[1]);
            g.setClip(cx + ox, cy + oy, cw, ch);
        }
        // Back to pane coordinates, where gauge bounds are kept, so the clip is restored with the
        // unshifted cx and cy.
        g.translate(ox, oy);

        Gauge gg = indicator;
        // A gauge not yet laid out (bounds null) is skipped rather than painted at an unknown
        // place.
        if (gg != null && gg.bounds != null) {
            int[] b = gg.bounds;
            g.translate(b[0], b[1]);
            g.clipRect(0, 0, b[2], b[3]);
            gg.callPaint(g, b[2], b[3]);
            g.translate(-b[0], -b[1]);
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Places the indicator gauge in its zone, in the screen's coordinates.
     */
    private void layoutIndicator() {
        // The caller must have checked that indicator is non-null and holds LCDUILock. The zone is
        // turned into pane coordinates: a zone at (10, 100) with the pane at (0, 20) gives bounds
        // (10, 80) at the zone's size.
        int[] zone = (getTicker() != null) ? UIConstants.ALERT2_TICKER_GAUGE_ZONE
                                            : UIConstants.ALERT2_GAUGE_ZONE;
        PaneManager pm = PaneManager.getPaneManager();
        indicator.bounds = new int[] { zone[0] - pm.getCurrentX(), zone[1] - pm.getCurrentY(),
                                       zone[2], zone[3] };
    }

    private void repaintIndicator() {
        Gauge g = indicator;
        if (g != null && g.bounds != null) {
            // The area is given relative to the gauge, covering its whole size.
            repaintItem(g, 0, 0, g.bounds[2], g.bounds[3]);
        }
    }

    /**
     * The alert stays until a command is chosen when its timeout is FOREVER or the application has
     * added commands.
     */
    private boolean isModal() {
        // super.getCommandCount counts only application commands; the override would always report
        // at least 1 and make every alert modal.
        return timeout == FOREVER || super.getCommandCount() > 0;
    }

    /**
     * (Re)starts the countdown of a shown, non-modal alert.
     */
    private synchronized void startTimeout() {
        cancelTimeout();
        if (isModal()) {
            return;
        }
        // One daemon timer serves all alerts and is created on first use, so pending timeouts do
        // not keep the JVM alive.
        if (timer == null) {
            timer = new Timer(true);
        }
        timeoutTask = new TimerTask() {
            public void run() {
                synchronized (Alert.this) {
                    // A task that was cancelled after it had already begun running finds itself
                    // replaced or cleared here and does nothing.
                    if (timeoutTask != this) {
                        return;
                    }
                    timeoutTask = null;
                }
                // dismiss runs outside the alert's monitor, and only if the alert is still shown.
                if (isShown()) {
                    dismiss();
                }
            }
        };
        // The delay is the timeout in milliseconds; a modal alert has returned earlier, so FOREVER
        // is never scheduled.
        timer.schedule(timeoutTask, timeout);
    }

    private synchronized void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Shows the return screen again.
     */
    private void dismiss() {
        Display d;
        Displayable r;
        synchronized (Display.LCDUILock) {
            d = currentDisplay;
            r = returnScreen;
        }
        // Without a current display or a remembered return screen, dismissing does nothing and the
        // alert stays.
        if (d != null && r != null) {
            d.clearAlert(r);
        }
    }
}
