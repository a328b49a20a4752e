/*
 * Holds the state every displayable shares (title, ticker, command list and listener, paint area)
 * and the hooks Display calls on its event thread. Public setters change this state under
 * Display.LCDUILock. When the displayable is visible on its Display, they also push the change out
 * at once: the title goes to the status zone, the ticker is swapped and the command set is resent.
 * currentDisplay, set by callShowNotify, links the object to its Display; before the first show,
 * calls change only local state. Tickers are reference-counted through their activity field by
 * startTicker and stopTicker.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

/**
 * An object that can be placed on the display. It holds the title, the ticker, the commands and
 * the command listener; Display reaches it through the package-private call* hooks, which the
 * subclasses override.
 */
public abstract class Displayable {

    /** The Display this displayable was last shown on; set by callShowNotify and kept on hide. */
    Display currentDisplay;

    /**
     * The displayable that paints for this one. It is this object itself unless a subclass hands
     * its painting to another screen.
     */
    Displayable paintDelegate;

    /** True when the displayable takes the whole display (no status zone, no soft keys). */
    boolean fullScreenMode;

    /**
     * The area the displayable paints in, relative to its pane: x, y, width, height. Display sets
     * the width and height from the pane layout before every callShowNotify.
     */
    int[] viewport;

    /** The listener told about the commands of this displayable. */
    CommandListener listener;

    /** The title, or null. */
    private String title;

    /** The ticker, or null. */
    private Ticker ticker;

    /** The commands; only the first numCommands entries are valid. */
    private Command[] commands;

    /** The number of valid entries in commands. */
    private int numCommands;

    Displayable() {
        paintDelegate = this;
        // Until Display lays it out, the displayable takes the size the panes give its kind.
        viewport = new int[] { 0, 0, Device.getLayoutWidthFor(this), Device.getLayoutHeightFor(this) };
    }

    Displayable(String title) {
        this();
        this.title = title;
    }

    /**
     * Gets the title, or null if there is none.
     */
    public String getTitle() {
        synchronized (Display.LCDUILock) {
            return title;
        }
    }

    /**
     * Sets the title; null removes it. A shown displayable puts it in the status zone at once.
     */
    public void setTitle(String s) {
        synchronized (Display.LCDUILock) {
            title = s;
        }
        // isShown is checked after the lock is released, so the status zone is painted without
        // holding LCDUILock. A displayable that is not shown only records the title;
        // Screen.callShowNotify paints it on the next show.
        if (isShown()) {
            paintTitle();
        }
    }

    /**
     * Puts the title in the phone's status zone.
     */
    void paintTitle() {
        StatusZone.paintTitle(getTitle());
    }

    /**
     * Gets the ticker, or null if there is none.
     */
    public Ticker getTicker() {
        synchronized (Display.LCDUILock) {
            return ticker;
        }
    }

    /**
     * Sets the ticker; null removes it. A shown displayable swaps the running ticker at once.
     */
    public void setTicker(Ticker t) {
        Ticker old;
        boolean shown;
        synchronized (Display.LCDUILock) {
            old = ticker;
            // Setting the same ticker again returns early, so neither the owner registration nor
            // the activity count is touched twice.
            if (old == t) {
                return;
            }
            if (old != null) {
                // The old ticker drops this owner before the new ticker adds it, and both changes
                // happen inside the lock.
                old.removeOwner(this);
            }
            ticker = t;
            if (t != null) {
                t.addOwner(this);
            }
            // shown is captured inside the lock, but the tickers are stopped and started only
            // after the lock is released. A ticker shared with another visible displayable keeps
            // running. For example, at activity 2 the stop leaves 1 and the ticker is not
            // cancelled.
            shown = isShown();
        }
        if (shown) {
            stopTicker(old);
            startTicker(t);
        }
    }

    /**
     * Tells whether the displayable is visible on the display.
     */
    public boolean isShown() {
        // currentDisplay is read once into a local, so the test and the call use the same value.
        // The field stays set after a hide, so the answer comes from Display.isShown and not from
        // the field alone.
        Display d = currentDisplay;
        return (d != null) && d.isShown(this);
    }

    /**
     * Gets the width of the area the displayable can paint in.
     */
    public int getWidth() {
        return viewport[2];
    }

    /**
     * Gets the height of the area the displayable can paint in.
     */
    public int getHeight() {
        return viewport[3];
    }

    /**
     * Adds a command; a command already present is not added again.
     *
     * @exception NullPointerException if cmd is null
     */
    public void addCommand(Command cmd) {
        synchronized (Display.LCDUILock) {
            addCommandImpl(cmd);
        }
    }

    /**
     * Removes a command; an absent command or null changes nothing.
     */
    public void removeCommand(Command cmd) {
        synchronized (Display.LCDUILock) {
            removeCommandImpl(cmd);
        }
    }

    /**
     * Sets the listener for the commands; null removes it.
     */
    public void setCommandListener(CommandListener l) {
        synchronized (Display.LCDUILock) {
            listener = l;
        }
    }

    /**
     * Called when the size of the paint area changes; does nothing unless overridden.
     */
    protected void sizeChanged(int w, int h) {
    }

    void addCommandImpl(Command cmd) {
        if (cmd == null) {
            throw new NullPointerException();
        }

        // Duplicates are found by reference.
        for (int i = 0; i < numCommands; i++) {
            if (commands[i] == cmd) {
                return;
            }
        }

        // The array is created lazily and grows four slots at a time. For example, a fifth add to
        // a full array of 4 makes an array of 8 and copies the first 4 entries.
        if (commands == null || numCommands == commands.length) {
            Command[] newCommands = new Command[numCommands + 4];
            if (commands != null) {
                System.arraycopy(commands, 0, newCommands, 0, numCommands);
            }
            commands = newCommands;
        }
        commands[numCommands] = cmd;
        numCommands++;

        // The command set is resent only while this displayable is shown on its Display.
        updateCommandSet();
    }

    void removeCommandImpl(Command cmd) {
        for (int i = 0; i < numCommands; i++) {
            // Matching is by reference, as in addCommandImpl. addCommandImpl never stores a
            // command twice, so removing the first match removes the command completely.
            if (commands[i] == cmd) {
                // The remaining commands keep their order.
                numCommands--;
                // For example, with 5 commands, removing index 1 sets numCommands to 4 and copies
                // entries 2..4 down to 1..3. The freed last slot is then set to null so the array
                // no longer refers to the removed command.
                System.arraycopy(commands, i + 1, commands, i, numCommands - i);
                commands[numCommands] = null;

                updateCommandSet();
                return;
            }
        }
    }

    /**
     * Returns the command array itself; only the first getCommandCount() entries are valid. May be
     * null when no command was ever added.
     */
    Command[] getCommands() {
        return commands;
    }

    int getCommandCount() {
        return numCommands;
    }

    CommandListener getCommandListener() {
        return listener;
    }

    /**
     * The commands the implementation adds by itself (for example Clear in a TextBox); none here.
     */
    Command[] getInternalCommands() {
        return null;
    }

    /**
     * Runs one of the commands from getInternalCommands(); there are none here.
     */
    void launchInternalCommand(Command c) {
    }

    /**
     * The item that holds the focus, whose commands join the command set; none here.
     */
    Item getCurrentItem() {
        return null;
    }

    /**
     * Completes an interaction in progress before a command is delivered; nothing is pending here.
     */
    void commitPendingInteraction() {
    }

    /**
     * A system screen (an editor or popup opened on behalf of an item) is not reported by
     * Display.getCurrent(); the screen it was opened from is reported instead.
     */
    boolean isSystemScreen() {
        return false;
    }

    /**
     * Sends the current command set to the phone when this displayable is shown.
     */
    void updateCommandSet() {
        // Display.updateCommandSet runs while LCDUILock is held.
        synchronized (Display.LCDUILock) {
            Display d = currentDisplay;
            if (d != null && d.isShown(this)) {
                d.updateCommandSet();
            }
        }
    }

    int getVerticalScrollPosition() {
        return 0;
    }

    /**
     * 100 means the whole content is visible; Screen overrides both scroll values with the state
     * it records.
     */
    int getVerticalScrollProportion() {
        return 100;
    }

    // Hooks Display calls on the event thread.

    void callPaint(Graphics g, Object target) {
    }

    /**
     * currentDisplay is set under the lock before the ticker starts. callHideNotify never clears
     * it.
     */
    void callShowNotify(Display d) {
        synchronized (Display.LCDUILock) {
            currentDisplay = d;
        }
        startTicker(getTicker());
    }

    void callHideNotify(Display d) {
        // Hiding only stops the ticker; currentDisplay keeps pointing at the Display.
        stopTicker(getTicker());
    }

    void callKeyPressed(int keyCode) {
    }

    void callKeyReleased(int keyCode) {
    }

    void callKeyRepeated(int keyCode) {
    }

    void callKeyTyped(char c) {
    }

    void callPointerPressed(int x, int y) {
    }

    void callPointerReleased(int x, int y) {
    }

    void callPointerDragged(int x, int y) {
    }

    void callInvalidate(Item item) {
    }

    void callItemStateChanged(Item item) {
    }

    /**
     * Asks for the given area (in viewport coordinates) to be painted; target is passed on to
     * callPaint. Nothing happens unless this displayable is current in the foreground.
     */
    void callRepaint(int x, int y, int w, int h, Object target) {
        // The request is dropped only before the first show; after that, Display decides whether
        // to paint.
        Display d = currentDisplay;
        if (d != null) {
            d.repaintImpl(this, x, y, w, h, target);
        }
    }

    /**
     * Asks for the whole displayable to be painted.
     */
    void callRepaint() {
        // The area runs from 0,0 to the viewport's far corner, so it also covers the viewport
        // offset. For example, a viewport of 0,20,176,188 gives a repaint of 0,0,176,208.
        callRepaint(0, 0, viewport[0] + viewport[2], viewport[1] + viewport[3], null);
    }

    /**
     * Paints at once any repaint pending for this displayable.
     */
    void callServiceRepaints() {
        Display d = currentDisplay;
        if (d != null) {
            d.serviceRepaints(this);
        }
    }

    /**
     * Starts showing a ticker; tickers count the displayables that show them.
     */
    static void startTicker(Ticker t) {
        if (t != null) {
            // The count goes up, and reset and start are called, on every show. This happens even
            // when the ticker is already running for another displayable.
            t.activity++;
            t.reset();
            t.start();
        }
    }

    /**
     * Stops showing a ticker once no shown displayable uses it.
     */
    static void stopTicker(Ticker t) {
        if (t != null) {
            // The count never drops below zero. The ticker is cancelled whenever the count is zero
            // afterwards: activity 1 becomes 0 and cancels, while 2 becomes 1 and keeps running.
            if (t.activity > 0) {
                t.activity--;
            }
            if (t.activity == 0) {
                t.cancel();
            }
        }
    }
}
