package javax.microedition.lcdui;

import com.nokia.mmedia.control.SVideoControl;
import com.nokia.phone.sdk.concept.event.CoreEventHandler;
import com.nokia.phone.sdk.concept.event.EventHandler;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.main.MIDPMain;
import com.nokia.phone.sdk.concept.midlet.MIDletMap;
import com.nokia.phone.sdk.concept.midlet.MIDletState;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.nokia.phone.sdk.concept.midlet.Scheduler;
import com.nokia.phone.sdk.concept.ui.CommandAccess;
import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.DisplayAccess;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.nokia.phone.sdk.concept.ui.GameMap;
import com.nokia.phone.sdk.concept.ui.InterceptorManager;
import com.nokia.phone.sdk.concept.ui.PaneManager;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.widgets.CommandSet;
import com.sun.midp.lcdui.MIDletEventListener;
import com.sun.midp.lcdui.SystemEventListener;
import com.sun.midp.lcdui.Text;
import com.sun.midp.main.Configuration;
import com.sun.midp.security.SecurityToken;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * This class is the manager of the display and input devices of the device (see
 * Screen for definition). 
 * 
 */
public 
class Display {
    
    /** <code>List</code> element*/
    public static final int LIST_ELEMENT   = 1;
    /** <code>ChoiceGroup</code> element*/
    public static final int CHOICE_GROUP_ELEMENT = 2;
    /** <code>Alert</code> element*/
    public static final int ALERT        = 3;

    /** Color specifier for the Canvas background color. */
    public static final int COLOR_BACKGROUND           = 0;

    /** Color specifier for the Canvas foreground color. */
    public static final int COLOR_FOREGROUND           = 1;

    /** Color specifier for the highlighted background color. */
    public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;

    /** Color specifier for the highlighted foreground color. */
    public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;

    /** Color specifier for the border color. */
    public static final int COLOR_BORDER               = 4;

    /** Color specifier for the highlighted border color. */
    public static final int COLOR_HIGHLIGHTED_BORDER     = 5;

    /**
     * Lock guarding the LCDUI state.
     */
    static final Object LCDUILock = new Object();

    // Held while making callouts into application code so that they
    // are handled serially.
    static final Object calloutLock = new Object();

    /** One and only DisplayManagerImpl instance used by this app */
    private static DisplayManagerImpl displayManagerImpl;
    private static CoreEventHandler eventHandler;

    /** Display graphics object only created once */
    static final Graphics screenGraphics;

    /** The access class for this Display */
    private DisplayAccessor accessor;

    /** The MIDlet associated with this Display */
    private MIDlet midlet;

    /**
     * The Displayable currently set on this Display.
     */
    private Displayable current;
    
    /**
     * The last non-system Displayable, reported by getCurrent() while
     * a system screen is shown.
     */
    private Displayable realCurrent;

    /** True if this display wants to be in the foreground. */
    private boolean wantsForeground;

    /** Sticky key state mask. */
    private int stickyKeyMask;

    /** Current key state mask. */
    private int currentKeyMask;

    private MIDletEventListener midletEventListener;

    /**
     * A flag to indicate if repaints should be suspended
     */
    private boolean paintSuspended;

    /**
     * True if this display is in the foreground.
     */
    private boolean hasForeground;


    static {
        // Pass the device colors on to the text renderer
        Text.FG_COLOR = Device.FG_COLOR;
        Text.FG_H_COLOR =  Device.FG_H_COLOR;
        Text.BG_COLOR = Device.BG_COLOR;
        Text.BG_H_COLOR = Device.BG_H_COLOR;

        screenGraphics = new Graphics(Device.getGraphics());

        displayManagerImpl = new DisplayManagerImpl();
        DisplayManagerBin.SetDisplayManagerImpl(displayManagerImpl);

        DirectGraphicsAccessor.init();

        SVideoControl.setMMCreator(new MMCImp(false));

        // Create the event handler
        eventHandler =
            (CoreEventHandler) MIDPMain.getEventDispatcher().getEventHandler(0);
        
        // start the event handler
        eventHandler.start();
    }

    /**
     * Creates a Display for the given MIDlet.
     */
    Display(MIDlet m) {
        midlet = m;
        accessor = new DisplayAccessor();
        commandAccessor = new CommandAccessor();
        // setCommandAccess is static, so the most recently constructed Display's accessor is the
        // one installed.
        CommandSet.setCommandAccess(commandAccessor);
        drawTrustedIcon(false);
    }

    /**
     * Get the Display for this MIDlet. Each Display is uniquely 
     * tied to the MIDlet with which it was created.
     *
     * @param m MIDlet whose display is to be retrieved
     * @return Display for the MIDlet
     * @exception IllegalStateException if the <code>MIDlet</code> has not 
     * had a <code>Display</code> constructed for it.
     */
    public static Display getDisplay(MIDlet m) {
        // An IllegalStateException is thrown when the MIDlet has no state or its state has no
        // Display.
        synchronized (LCDUILock) {
            MIDletState ms = MIDletMap.getState(m);
            if (ms != null) {
                Display d = ms.getDisplay();
                if (d != null) {
                    return d;
                }
            }

            throw new IllegalStateException(
                "No display created for given MIDlet");
        }
    }
    
    /**
     * Returns a Color from the specified color specifier
     *
     * Specifier can be COLOR_BACKGROUND, COLOR_FOREGROUND,
     * COLOR_HIGHLIGHTED_BACKGROUND, COLOR_HIGHLIGHTED_FOREGROUND,
     * COLOR_BORDER, or COLOR_HIGHLIGHTED_BORDER.
     *
     * @param colorSpecifier The specifier for the color to return.
     * @return The ARGB value of the color specified.
     * @exception IllegalArgumentException If colorSpecifier is not in the range.
     */
    public int getColor(int colorSpecifier) {
        switch(colorSpecifier) {
        case COLOR_BACKGROUND: 
            return Device.BG_COLOR;
        case COLOR_FOREGROUND:
            return Device.FG_COLOR;
        case COLOR_HIGHLIGHTED_BACKGROUND:
            return Device.BG_H_COLOR;
        case COLOR_HIGHLIGHTED_FOREGROUND:
            return Device.FG_H_COLOR;
        case COLOR_BORDER:
            return Device.BORDER_COLOR;
        case COLOR_HIGHLIGHTED_BORDER:
            return Device.BORDER_H_COLOR ;
        default:
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Returns the style of a border object.
     *
     * @param highlighted Whether the border style is highlighted or not.
     * @return The border style.
     */
    public int getBorderStyle(boolean highlighted) {
        return highlighted ? Graphics.SOLID : Graphics.DOTTED;
    }
    
    /**
     * Queries the device as to whether it has color or not
     *
     * @return true if color supported, false else
     */
    public boolean isColor() {
        return Device.isColor();
    }
    
    /**
     * Returns the number of colors supported by the display.
     *
     * @return The number of colors supported by the display.
     */
    public int numColors() {
        return Device.numColors();
    }
    
    /**
     * Returns the number of alpha-blending levels the display can represent.
     *
     * @return The number of alpha-blending levels the display supports.
     */
    public int numAlphaLevels() {
        return Device.numAlphaLevels();
    }
    
    /**
     * Gets the current Displayable object set for this Display. 
     * Note that this method may not necessarily return whatever 
     * was most recently passed in to setCurrent()
     *
     * @return the current Displayable, or null if none
     */
    public Displayable getCurrent() {

        // While a system screen is shown, the last normal screen is reported, which may be null.
        if (current != null) {
            if (current.isSystemScreen()) {
                return realCurrent;
            } else {
                return current;
            }
        } else {
            return current;
        }
    }
    
    /**
     * Sets the current Displayable for this Display to be the 
     * specified instance. If an Alert is passed, the current
     * Displayable becomes its return screen.
     *
     * @param nextDisplayable the new Displayable to be shown, or null
     */
    public void setCurrent(Displayable nextDisplayable) {
        synchronized (LCDUILock) {
            // With the one-argument form, an Alert returns to whatever was current before, which
            // may be null.
            if (nextDisplayable instanceof Alert) {
                ((Alert)nextDisplayable).setReturnScreen(current);
            }
            setCurrentImpl(nextDisplayable);
        }
    }
    
    /**
     * Sets the Alert current for this Display and arranges for control 
     * to be returned to the nextDisplayable upon dismissal of the 
     * Alert. If the next Displayable is also an Alert, an 
     * IllegalArgumentException MUST be thrown.
     *
     * @param alert the Alert to be shown
     * @param nextDisplayable the Displayable to be shown after the 
     * alert is dismissed
     * @exception NullPointerException if alert is null or if nextDisplayable 
     * is null
     * @exception IllegalArgumentException if nextDisplayable is of type Alert
     */
    public void setCurrent(Alert alert, Displayable nextDisplayable) {
        
        if ((alert == null) || (nextDisplayable == null)) {
            throw new NullPointerException();
        }
        if (nextDisplayable instanceof Alert) {
            throw new IllegalArgumentException();
        }
        synchronized (LCDUILock) {
            alert.setReturnScreen(nextDisplayable);
            setCurrentImpl(alert);
        }
    }
    
    /**
     * Makes the screen containing the specified item current and,
     * for a Form, makes the item its current item.
     *
     * @param item the item to show
     * @exception NullPointerException if the argument is null
     * @exception IllegalStateException if the item is not owned
     * by a screen
     */
    public void setCurrentItem(Item item) {
        synchronized (LCDUILock) {
            Screen nextDisplayable = item.getOwner(); 
            // A Form's current item is set before the owner check. An item with no owner fails the
            // instanceof test and reaches the exception; a null item throws NullPointerException
            // from getOwner.
            if (nextDisplayable instanceof Form) {
                ((Form)nextDisplayable).setCurrentItem(item);
            }
            if (nextDisplayable == null) {
                throw new IllegalStateException();
            }

            setCurrentImpl(nextDisplayable);
        }
    }
    
    /**
     * Queues the Runnable to be run serially on the event thread.
     *
     * @param r the Runnable to be run
     */
    public void callSerially(Runnable r) {
        if (r == null) {
            throw new NullPointerException();
        }
        // The Runnable is added under LCDUILock so it cannot race the queue swap in
        // getCallSerially.
        synchronized (LCDUILock) {
            currentQueue.addElement(r);
            eventHandler.scheduleCallSerially();
        }
    }

    /**
     * Performs flashing of the display's background,
     * for the specified duration, if supported by the display.
     * <p>
     * If called while the display is not in the foreground, returns false.
     * </p>
     * @param duration the duration in milliseconds for the flashing. 
     * @return true if the backlight was flashed successfully, false otherwise.
     */
    public boolean flashBacklight(int duration) {
        if (!hasForeground) {
            return false;
        }

	return Device.flashBacklight(duration);
    }
    
    /**
     * Requests the display to vibrate for a specified duration, if the device
     * supports such a feature.
     * <p> If called while the display is not in the foreground, returns false.
     * @param duration The duration in milliseconds during which the phone 
     * should vibrate. Any negative value is illegal and throws an 
     * IllegalArgumentException.
     * @return true if the device vibrated, false otherwise.
     * @exception IllegalArgumentException if duration is negative
     *
     */
    public boolean vibrate(int duration) {
        
        if (!hasForeground) {
            return false;
        }

        // The foreground test comes first, so a negative duration in the background returns false
        // instead of throwing.
        if (duration < 0) {
            throw new IllegalArgumentException();
        }

        Device.vibrate(duration);
        return true;
    }

    public int getBestImageWidth(int imageType) {
        
        switch (imageType) {
            case LIST_ELEMENT:
                return UIConstants.BEST_LIST_IMG_SIZE[0];
            case CHOICE_GROUP_ELEMENT:
                return UIConstants.BEST_CHOICE_IMG_SIZE[0];
            case ALERT:
                return UIConstants.BEST_ALERT_IMG_SIZE[0];
            default:
                throw new IllegalArgumentException();
        }
    }

    public int getBestImageHeight(int imageType) {
        
        switch (imageType) {
            case LIST_ELEMENT:
                return UIConstants.BEST_LIST_IMG_SIZE[1];
            case CHOICE_GROUP_ELEMENT:
                return UIConstants.BEST_CHOICE_IMG_SIZE[1];
            case ALERT:
                return UIConstants.BEST_ALERT_IMG_SIZE[1];
            default:
                throw new IllegalArgumentException();
        }
    }

    void setCurrentImpl(Displayable nextDisplayable) {
        boolean previousWantsForeground = wantsForeground;
        wantsForeground = (nextDisplayable != null);

        // When this display is in the foreground, the change is handed to the event thread and the
        // method returns without a wants-foreground notification. Otherwise current is set
        // directly, so the screen shows once foreground is granted. A null argument only clears
        // wantsForeground.
        if (wantsForeground & nextDisplayable != current) {
            if (hasForeground) {
                // A system screen shown while painting is suspended is cleared first, so the
                // scheduled change is not held back by the suspension.
                if (paintSuspended) {
                    // Handle the current system page before changing
                    // to the new screen
                    eventHandler.clearSystemScreen();
                    paintSuspended = false;
                }
                eventHandler.scheduleScreenChange(this, nextDisplayable);
                return;
            } else {
                current = nextDisplayable;
            }
            
        }

        if (wantsForeground != previousWantsForeground) {
            displayManagerImpl.notifyWantsForeground(accessor,
                                                     wantsForeground);
        }
    }

    void screenChange(Displayable d) {
        synchronized (LCDUILock) {
            // While painting is suspended the screen is only stored. resumePainting later shows it
            // through registerNewCurrent.
            if (current == d && !paintSuspended) {
                // Screen change already registered
                return;
            }

            if (paintSuspended) {
                // Just save the new screen; it is shown once
                // painting resumes
                current = d;
                return;
            }
        }

        registerNewCurrent(d, false);
    }

    void clearAlert(Displayable returnScreen) {
        eventHandler.scheduleScreenChange(this, returnScreen);
    }

    boolean playAlertSound(AlertType t) {
        if (t == null) {
            return false;
        }

        String TARGET = "com.nokia.phone.sdk.concept.mirrors.lcdui.AlertMirror";
        MirrorConnection connection = null;

        try {
            if (paintSuspended || !hasForeground) {
                return false;
            }

            // Ask the alert mirror to play the sound of this alert type
            connection = MEMirrorConnectionPool.getInstance().getConnection(1);
            connection.reserve();
            MirrorOutputStream out = connection.getMirrorOutput();
            byte[] header = MirrorOutputStream.mirrorTargetToBytes(TARGET,
                                                                   "playAlertSound", true);
            out.write(header);
            out.writeInt(t.getType());
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.release();
            }
        }
    }

    void invalidate(Item item) {
        eventHandler.scheduleInvalidate(item);
    }

    void itemStateChanged(Item item) {
        eventHandler.scheduleItemStateChanged(item);
    }

    MIDlet getMIDlet() {
        return midlet;
    }

    void repaintImpl(Displayable d, int x, int y, 
		     int w, int h, Object target) {

        synchronized (LCDUILock) {
            // Repaint requests are only forwarded for the current displayable, in the foreground,
            // with painting active. Scheduling happens outside the lock.
            if (paintSuspended) {
                return;
            }

            if (!hasForeground) {
                return;
            }

            if (d != current) {
                return;
            }
        }

        eventHandler.scheduleRepaint(x, y, w, h, target);
    }

    void serviceRepaints(Displayable d) {
        synchronized (LCDUILock) {
            if (paintSuspended) {
                return;
            }

            if (!hasForeground) {
                return;
            }

            if (d != current) {
                return;
            }
        }

        eventHandler.serviceRepaints();
    }

    void repaint(int x1, int y1, int x2, int y2, Object target) {
        /** use local var (instead of current) to have an access to
            correct value outside synchronized block */
        Displayable currentCopy=null;

        synchronized (LCDUILock) {
            if (paintSuspended) {
                return;
            }

            if (!hasForeground) {
                return;
            }
            currentCopy=current;
        }

        if(currentCopy==null) {
            return ;
        }

        // The rectangle is painted by the screen's UIInterceptor if it has one, otherwise by the
        // displayable, and then pushed to the device.
        screenGraphics.reset(x1, y1, x2, y2);

        // If we are displaying a native-context lcdui screen, we don't want
        // our paint method to be called.  The only way to do that is getting
        // the UIInterceptor and letting it paint instead.  If there is no
        // interceptor, then the Java-context lcdui widgets should paint themselves.

        UIInterceptor uice = InterceptorManager.getInstance().getUIInterceptor(current);
        
        if (uice == null) {
            current.callPaint(screenGraphics, target);
        } else {
            uice.paint(screenGraphics);
        }
        
        refresh(x1, y1, x2, y2);
    }

    /**
     * Gets the key code associated with the specified game action for 
     * the current device.
     *
     * @param gameAction indicates one of the game actions
     * @return key code corresponding to the game action
     * @exception IllegalArgumentException - if there is no key assigned for 
     * that game action for this device.
     */
    static int getKeyCode(int gameAction) {
        return Device.getKeyCode(gameAction);
    }

    /**
     * With no current displayable the position is 0, and the proportion below is 100.
     */
    int getVerticalScrollPosition() {
        if (current != null) {
	    return current.getVerticalScrollPosition();
	}
        return 0;
    }

    int getVerticalScrollProportion() {
	if (current != null) {
	    return current.getVerticalScrollProportion();
	} 
	return 100;
    }

    /**
     * Gets the game action associated with the given key code of the
     * current device. The mapping 
     * is one useful for single-handed navigation without a keypad.
     *
     * @param keyCode key code on the device
     * @return game action associated with the key code
     * @exception IllegalArgumentException - if there is no game 
     * action assigned for this keyCode
     */
    static int getGameAction(int keyCode) {
        return Device.getGameAction(keyCode);
    }
    
    /**
     * Gets the system key associated with the given key code of the
     * current device.
     *
     * @param keyCode key code on the device
     * @return system key associated with the key code
     */
    static int getSystemKey(int keyCode) {
        return Device.getSystemKey(keyCode);
    }
    
    /**
     * Gets the user-friendly name of the key of the current device.
     *
     * @param keyCode key code on the device
     * @return user-friendly name of key 
     */
    static String getKeyName(int keyCode) {
        return Device.getKeyName(keyCode);
    }

    /**
     * Sets the vertical scroll position.
     *
     * @param scrollPosition the scroll position
     * @param scrollProportion the scroll proportion
     */
    void setVerticalScroll(int scrollPosition, int scrollProportion) {
        // Not used in basic MIDP
    }
    
    void setInputMode(int mode) {
        // Not used in basic MIDP
    }

    void updateCommandSet() {

        // Internal IDs are assigned in one contiguous range in this order: screen commands,
        // internal screen commands, item commands, internal item commands. For example, 2 screen,
        // 1 internal screen, 3 item and 1 internal item command get IDs 0-1, 2, 3-5 and 6. current
        // must be non-null, and the caller holds LCDUILock.
        int screenComCount, itemComCount, internalScreenComCount;
        
        // no need to synchronize 'current' here which is taken care of by
        // the caller method.

        Command[] screenCommands = current.getCommands();
        // Only the first getCommandCount() entries of the returned array are numbered.
        screenComCount = current.getCommandCount();
        for (int i = 0; i < screenComCount ; ++i) {
            screenCommands[i].setInternalID(i);
        }

        Command[] internalScreenCmds = current.getInternalCommands();
        internalScreenComCount = 0;

        if (internalScreenCmds != null) {
            internalScreenComCount = internalScreenCmds.length;
            for (int i = 0; i < internalScreenCmds.length ; ++i) {
                internalScreenCmds[i].setInternalID(i + screenComCount);
            }
        }
        
        Item curItem = current.getCurrentItem();
        if (curItem != null) {

            Command[] itemCommands = curItem.getCommands();
            itemComCount = curItem.getCommandCount();

            for (int i = 0; i < itemComCount ; ++i) {
                itemCommands[i].setInternalID(i + screenComCount + 
                                              internalScreenComCount);
            }

            Command[] internalItemCmds = curItem.getInternalCommands();

            if (internalItemCmds != null) {
                for (int i = 0; i < internalItemCmds.length ; ++i) {
                    internalItemCmds[i].setInternalID(i + screenComCount + 
                                                      internalScreenComCount + 
                                                      itemComCount);
                }
            }
            CommandSet.updateCommandSet(internalScreenCmds,
                                        internalItemCmds, 
                                        itemCommands,
                                        itemComCount,
                                        screenCommands,
                                        screenComCount);
        } else {

            CommandSet.updateCommandSet(internalScreenCmds, 
                                        null, 
                                        null,
                                        0,                                      
                                        screenCommands,
                                        screenComCount);
        }
    }

    boolean isShown(Displayable d) {
        // A displayable counts as shown only in the foreground, with painting active, and outside
        // a screen change.
        return (hasForeground && !paintSuspended && 
                current == d && !screenChangeGoingOn);
    }

    /**
     * True while there is a screen change going on. Used by
     * eventHandler to check if screen change completed.
     */
    private boolean screenChangeGoingOn = false;

    /**
     * Handles <code>Throwable</code> by printing the stack trace.
     * @param t the <code>Throwable</code> to handle
     */
    static void handleThrowable(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Tells whether the given Graphics is the screen's Graphics.
     */
    static boolean isGraphicsDisplay(Graphics gfx) {
        return screenGraphics == gfx;
    }

    private static EventHandler getEventHandler() {
        String n = Configuration.getProperty("com.sun.midp.lcdui.eventHandler");

        try {
            return (EventHandler) Class.forName(n).newInstance();
        } catch (Exception e) {
            if (Configuration.getProperty("microedition.configuration") != null) {
                try {
                    return (EventHandler) Class.forName("com.sun.midp.lcdui.AutomatedEventHandler").newInstance();
                } catch (Exception e1) {
                    try {
                        return (EventHandler) Class.forName("com.sun.midp.lcdui.DefaultEventHandler").newInstance();
                    } catch (Exception e2) {
                        throw new Error("Unable to establish EventHandler");
                    }
                }
            }

            try {
                return (EventHandler) Class.forName("com.sun.midp.lcdui.AWTEventHandler").newInstance();
            } catch (Exception e1) {
                throw new Error("Unable to establish EventHandler");
            }
        }
    }

    /**
     * <code>DisplayAccessor</code> implements the
     * <code>DisplayAccess</code> interface.
     * The <code>DisplayAccessor</code> serves as bridge between the
     * <code>DisplayManagerImpl</code> and the <code>Display</code>, in that
     * it grants the display manager implementation exclusive access to
     * display internals.
     * <p>
     * Public methods of this class are run on the foreground's event thread.
     */

    class DisplayAccessor implements DisplayAccess {

        /**
	 * Indicates that a pointer press was seen.
	 * This is used for error checking.
	 */
	boolean sawPointerPress;

	/**
	 * Indicates that a key press was seen.
	 * This is used for error checking.
	 */
	boolean sawKeyPress;

	/**
	 * This is used to suspend painting while a foreign UI framework
	 * uses the display for a while.
	 * The <code>Display</code> calls <code>hideNotify()</code>
	 * on the <code>Displayable</code>.
	 */
	public void suspendPainting() {
	    Displayable currentCopy = null;

	    // Setting paintSuspended under the lock stops repaintImpl, serviceRepaints, repaint and
	    // flush at once.
	    synchronized (LCDUILock) {
		paintSuspended = true;
 		currentCopy = current;

		// Clear the screen's reset-to-top flag
		if ( current instanceof Screen ) {
		    ((Screen)current).resetToTop = false;
		}
    	    }
		
  	    if (currentCopy != null) {
                currentCopy.callHideNotify(Display.this);
            }
            
            // Notify of updated view position to set back to top
            setVerticalScroll(0,100);
	}

	/**
	 * This is used to resume painting while a foreign UI framework
	 * uses the display for a while.
	 * The <code>Display</code> calls <code>showNotify()</code>
	 * on the <code>Displayable</code>.
	 */
	public void resumePainting() {
	    // This re-registers the stored current, which clears paintSuspended and calls showNotify
	    // again.
	    registerNewCurrent(current, false);
	}

	/**
	 * Run the event for commandAction.
	 *
	 * <P>This dispatches the commandAction event to the listener
	 * corresponding to the specified command within the 
	 * current displayable .</P> 
	 *
	 * @param id    the id of the <code>Command</code> in the current screen command set.
	 */
	public void commandAction(int id) {
	    CommandListener listener = null;
	    ItemCommandListener itemListener = null;
	    Command c = null;
	    Displayable currentCopy=null;
	    Item curItem = null;

	    synchronized (LCDUILock) {
		if (current == null) {
		    return;
		}

		// The lookup order is internal displayable commands, internal item commands, displayable
		// commands (only if a CommandListener is set), then item commands (only if an
		// ItemCommandListener is set). The first match wins.
		Command commands[];

		// Check the internal commands of the current 
		// displayable 
		if ((commands = current.getInternalCommands()) != null) {
		    
		    for (int i = 0; i < commands.length; ++i) {
			if (commands[i] != null && commands[i].getID() == id) {
			    
			    c = commands[i];
			    c.internalCommand = true;
			    currentCopy=current;
			    break;
			}
		    }
		}
		
		
		// Checks the internal commands of the current 
		// item.
		if (c == null && (curItem = current.getCurrentItem()) != null &&
		    (commands = curItem.getInternalCommands()) != null) {
		    
		    for (int i = 0; i < commands.length; ++i) {
			if (commands[i] != null && commands[i].getID() == id) {
			    c = commands[i];
			    c.internalCommand = true;
			    break;
			}
		    }
		}

		// Checks the commands associated to the current 
		// displayable
		if (c == null && 
		    (listener = current.getCommandListener()) != null &&
		    (commands = current.getCommands()) != null) {
		    
		    
		    int nc = current.getCommandCount();
		    
		    for (int i = 0; i < nc; ++i) {
			if (commands[i] != null && commands[i].getID() == id) {
			    c = commands[i];
			    currentCopy=current;
			    break;
			}
		    }
		} 
		
		// Checks the commands associated to the 
		// current item of the current displayable
		if (c == null && 
		    (curItem = current.getCurrentItem()) != null && 
		    (itemListener = curItem.getItemCommandListener()) != null &&
		    (commands = curItem.getCommands()) != null) {
	    
		    int nc = curItem.getCommandCount();

		    for (int i = 0; i < nc; ++i) {
			if (commands[i] != null && commands[i].getID() == id) {
			    c = commands[i];
			    
			    break;
			}
		    }
		}
		
		// command is not found!
		if (c == null) {
		    return;
		}
		
		// A non-null currentCopy means the match came from the displayable's own lists; otherwise
		// curItem owns the command.
		if(currentCopy!=null) {
		    currentCopy.commitPendingInteraction();
		}
		else {
		    curItem.commitPendingInteraction();
		}
	    }

	    try {
		
		// Application code is called outside LCDUILock but under calloutLock, so callouts stay
		// serial while the UI state remains available to other threads.
		synchronized (calloutLock) {
		    
		    if (c.internalCommand) {
			if (currentCopy != null) {
			    currentCopy.
                                launchInternalCommand(c);
			} 
			else {
			    curItem.launchInternalCommand(c);
			}
		    } else {		    
			if (currentCopy != null) {
			    if (listener != null) {
				listener.commandAction(c, currentCopy);
			    }
			} else {	    
			    itemListener.
                                commandAction(c, curItem);
			}
		    }
		}
	    } catch (Throwable thr) {
		handleThrowable(thr);
	    }
	}
	    
	/**
	 * Run the eventPointer.
	 * 
	 * <P>Determines the type of pointer event ( pressed, released, dragged )
	 * sends the corresponding pointer event to the current
	 * Displayable.</P>
	 * 
	 * @param type the type of pointer event ( 1 = press, 2 = release, 3 = drag ) 
	 * @param x the x position on a Canvas
	 * @param y the y position on a Canvas
	 */
	public void pointerEvent(int type, int x, int y) {
	    Displayable currentCopy = null;
	    int eventType = -1;

	    synchronized (LCDUILock) {
		if (current == null) {
		    return;
		}
		currentCopy = current;
		switch(type) {
		case 1 : // PRESS
		    sawPointerPress = true;
		    eventType = 0;
		    break;
		case 2 : // RELEASE
		    // A release or drag is dropped unless a press was seen since the last screen change;
		    // registerNewCurrent resets these flags.
		    if (sawPointerPress) {
			eventType = 1;
		    }
		    break;
		case 3 : // DRAG
		    if (sawPointerPress) {
			eventType = 2;
		    }
		    break;
		}
	    }
	    
	    // Delivery uses the snapshot taken under the lock, so a screen change during the callback
	    // does not redirect this event.
	    switch (eventType) {
	    case -1:
		return;
	    case 0:
                currentCopy.callPointerPressed(x, y);
		break;
	    case 1:
                currentCopy.callPointerReleased(x, y);
		break;
	    case 2:
                currentCopy.callPointerDragged(x, y);
		break;
	    }
	}


	/**
	 * Run the event for a key event.
	 *
	 * <p>Determines the type of key event ( pressed, released, repeated, typed )
	 * sends the corresponding key event to the current
	 * Displayable.
	 *
	 * @param type the type of key event ( 1 = press, 2 = release, 3 = repeat, 4 = type ) 
	 * @param keyCode the keyCode that the key event contains
	 */
	public void keyEvent(int type, int keyCode) {
	    Displayable currentCopy = null;
	    int eventType = -1;
	    synchronized (LCDUILock) {
		if (current == null) {
		    return;
		}
		currentCopy = current;

		switch(type) {
		case 1 : // PRESS
		    sawKeyPress = true; 
		    eventType = 0;
		    break;
		case 2 : // RELEASE
		    if (sawKeyPress) {
			eventType = 1;
		    }
		    break;
		case 3 : // REPEAT
		    if (sawKeyPress) { 
			eventType = 2;
		    }
		    break;
		// Typed keys are always delivered, even without a preceding press.
		case 4 : // KEY_TYPED
		    eventType = 3;
		}

		// A currentKeyMask of -1 means the current screen is not a GameCanvas, as set in
		// registerNewCurrent. Masks are only tracked for a GameCanvas, and only for events that
		// will be delivered.
		if (currentKeyMask > -1 && eventType != -1) {
		    // Only needed if a GameCanvas is current and the key event 
		    // is a type we care about
		    
		    if (eventType == 1) {
			releaseKeyMask(keyCode);
		    } else {
			setKeyMask(keyCode);
		    }
		}
	    }
	    switch(eventType) {
	    case -1:
		return;
	    case 0:
                currentCopy.callKeyPressed(keyCode);
		break;
	    case 1:
                currentCopy.callKeyReleased(keyCode);
		break;
	    case 2:
                currentCopy.callKeyRepeated(keyCode);
		break;
	    case 3:
                currentCopy.callKeyTyped((char) keyCode);
		break;
	    }
        }

	/**
	 * Convenience method for checking and registring a new 
	 * Displayable as current for this Display instance.
	 *
	 * @param d the new Displayable to be shown
	 */
	public void screenChange(Displayable d) {

	    synchronized (LCDUILock) {
		// While painting is suspended, the same screen is still stored so it is re-shown on
		// resume.
		if (current == d && !paintSuspended) {
		    // Screen change already registered
		    return;
		}

		// Unlike Display.screenChange, this also only stores the screen when the display is in the
		// background. It is shown once the foreground is granted.
		if (paintSuspended || !hasForeground) {
		    // We store the current alert/screen object and proceed
		    // once it can be shown
		    current = d;
		    return;
		}
	    }       

	    registerNewCurrent(d, false);
	}

	public void repaint(int x1, int y1, int x2, int y2, Object target) {
	    Display.this.repaint(x1, y1, x2, y2, target);
	}

	public void callSerially() {
	    Display.this.getCallSerially();
	}

	public void callInvalidate(Item src) {
	    Display.this.callInvalidate(src);
	}

	public void callItemStateChanged(Item src) {
	    Display.this.callItemStateChanged(src);
	}

	public void inputMethodEvent(String str) {
	    TextBox textBoxCopy = null;

	    synchronized (LCDUILock) {
		// Input-method text goes only to a TextBox, inserted at its caret. For any other screen it
		// is dropped.
		if(current instanceof TextBox) {
		    textBoxCopy = (TextBox)current;
		}
	    }

	    if (textBoxCopy != null) {
		textBoxCopy.insert(str, textBoxCopy.getCaretPosition());
	    }
	}
	
	public boolean wantsForeground() {
	    return wantsForeground;
	}
	
	public Display getDisplay() {
	    return Display.this;
	}
	
        public void foregroundNotify(boolean hasForeground) {
	    // Only a change from background to foreground registers the screen. Pending repaints are
	    // serviced first when on the dispatch thread.
	    if (hasForeground && !Display.this.hasForeground) {
                // Ensure that any repaints that would be serviced
                // by the event handler's current servicing iteration
                // arrive before the screen change is enqueued
                if (Scheduler.getScheduler().isDispatchThread()) {
                    eventHandler.serviceRepaints();
                }
		registerNewCurrent(current, true);
	    } else {
		Displayable currentCopy = null;

		// Both flags are set together under the lock so repaints stop at once. hideNotify is
		// called after the lock is released.
		synchronized (LCDUILock) {
		    Display.this.hasForeground = false;
                    paintSuspended = true;
		    currentCopy = current;
		}

		if (currentCopy != null) {
		    currentCopy.callHideNotify(Display.this);
		}
            
		// Notify of updated view position to set back to top
		setVerticalScroll(0,100);
            }
        }
        
	public int getKeyMask() {
	    int savedMaskCopy = 0;
	    
	    synchronized (LCDUILock) {
		// The sticky bits keep a press that was released before the game polled. For example, if
		// UP is pressed and released between two calls, currentKeyMask is 0 but stickyKeyMask is
		// 0x0002, so this call returns 0x0002 and the next returns 0. Sticky bits are cleared on
		// every read.
		savedMaskCopy = stickyKeyMask | currentKeyMask;
		stickyKeyMask = 0;
	    }

	    return savedMaskCopy;
	}
	public void flush(Displayable d, Image offscreen_buffer, 
                   int x, int y, int width, int height) {

	    synchronized (LCDUILock) {
		// Only the current displayable may flush, and only while in the foreground with painting
		// active.
		if (paintSuspended || !hasForeground || d != current) {
		    return;
		}

		// The rectangle is passed as corners, not sizes. For example, x=10 and width=50 give
		// x2=60. The buffer is drawn at 0,0, so its coordinates are screen coordinates.
		int x2 = x + width;
		int y2 = y + height;
		screenGraphics.reset(x, y, x2, y2);
		screenGraphics.drawImage(offscreen_buffer, 0, 0, 
					 Graphics.TOP | Graphics.LEFT);
		refresh(x, y, x2, y2);
	    }
	}

	/**
	 * Sets the icon if trusted.
	 * @param token security token for the protected API being invoked 
	 * @param drawTrustedIcon Whether or not to display the lock icon.
	 */
	public void setTrustedIcon(SecurityToken token, boolean drawTrustedIcon) {
	    token.checkIfPermissionAllowed(0);				
	    Display.this.drawTrustedIcon(drawTrustedIcon);
	}
	
        /**
         * Update the key state mask based on the pressed key.
         *
         * @param keyCode The key that was pressed
	 */
        private void setKeyMask(int keyCode) {
	
	    // Presses are not recorded while painting is suspended or the display is in the
	    // background.
	    if (paintSuspended || !hasForeground) {
		return;
	    }

            // Each bit is 1 shifted left by the Canvas game-action value, matching the GameCanvas
            // *_PRESSED layout. For example, FIRE (8) gives 0x0100. Keys with no game action leave
            // both masks unchanged.
            switch (Device.getGameAction(keyCode)) {
            case Canvas.UP:
                stickyKeyMask |= 0x0002;
                currentKeyMask |= 0x0002;
                break;
            case Canvas.LEFT:
                stickyKeyMask |= 0x0004;
                currentKeyMask |= 0x0004;
                break;
            case Canvas.RIGHT:
                stickyKeyMask |= 0x0020;
                currentKeyMask |= 0x0020;
                break;
            case Canvas.DOWN:
                stickyKeyMask |= 0x0040;
                currentKeyMask |= 0x0040;
                break;
            case Canvas.FIRE:
                stickyKeyMask |= 0x0100;
                currentKeyMask |= 0x0100;
                break;
            case Canvas.GAME_A:
                stickyKeyMask |= 0x0200;
                currentKeyMask |= 0x0200;
                break;
            case Canvas.GAME_B:
                stickyKeyMask |= 0x0400;
                currentKeyMask |= 0x0400;
                break;
            case Canvas.GAME_C:
                stickyKeyMask |= 0x0800;
                currentKeyMask |= 0x0800;
                break;
            case Canvas.GAME_D:
                stickyKeyMask |= 0x1000;
                currentKeyMask |= 0x1000;
                break;
            default:
                break;
            }
        }

        /**
         * Update the key mask based on the released key.
         *
         * @param keyCode The key that was released
         */
        private void releaseKeyMask(int keyCode) {
	
	    if (paintSuspended || !hasForeground) {
		// A release seen while suspended or in the background clears every held bit, so no key can
		// stay held across the switch. The sticky bits are kept.
		currentKeyMask = 0;
		return;
	    }

            switch (Device.getGameAction(keyCode)) {
            case Canvas.UP:
                currentKeyMask &= ~0x0002;
                break;
            case Canvas.LEFT:
                currentKeyMask &= ~0x0004;
                break;
            case Canvas.RIGHT:
                currentKeyMask &= ~0x0020;
                break;
            case Canvas.DOWN:
                currentKeyMask &= ~0x0040;
                break;
            case Canvas.FIRE:
                currentKeyMask &= ~0x0100;
                break;
            case Canvas.GAME_A:
                currentKeyMask &= ~0x0200;
                break;
            case Canvas.GAME_B:
                currentKeyMask &= ~0x0400;
                break;
            case Canvas.GAME_C:
                currentKeyMask &= ~0x0800;
                break;
            case Canvas.GAME_D:
                currentKeyMask &= ~0x1000;
                break;
            default:
                break;
            }
        }
    }

    private void getCallSerially() {

        // Grab the current runnable queue
        Vector q = null;
        synchronized (LCDUILock) {
            q = currentQueue;
            // callSerially runnables are double-buffered: the queue being drained is swapped out
            // under LCDUILock, so a Runnable that calls callSerially while running lands in the
            // other vector and runs on the next pass rather than in this loop. For example, if A
            // queues B, B waits for the next getCallSerially.
            currentQueue = (q == queue1) ? queue2 : queue1;
        }

        // Now process the work
        synchronized (calloutLock) {
            // The runnables run in queue order, one pass at a time, under calloutLock so they are
            // serialised with command callouts. A Throwable from one is handled and the rest still
            // run.
            for (int i = 0; i < q.size(); i++) {
                try {
                    Runnable r = (Runnable)q.elementAt(i);
                    r.run();
                } catch (Throwable thr) {
                    handleThrowable(thr);
                }
            }
        }

        // Purge the vector in order to free references to
        // the run methods
        q.removeAllElements();
    }

    private void callInvalidate(Item item) {
	Displayable currentCopy = current;
        if (currentCopy != null) {
            currentCopy.callInvalidate(item);
        }
    }

    private void callItemStateChanged(Item item) {
	Displayable currentCopy = current;
        if (currentCopy != null) {
            currentCopy.callItemStateChanged(item);
        }
    }

    /**
     * Shows or hides the trusted-MIDlet icon; does nothing here.
     */
    private void drawTrustedIcon(boolean drawTrusted) {
    }

    /**
     * Routes device events and DisplayAccess calls to the foreground display. displays holds
     * active displays and also serves as the monitor for preemption waits and as the preemption
     * token. noForeground is a placeholder Display with no MIDlet, so foreground is normally
     * non-null.
     */
    private static class DisplayManagerImpl 
        implements DisplayManager {

        /** List of SystemEventListener instances */
        private Vector systemEventListeners =
            new Vector(5,5);

        /** List of DisplayAccess instances created */
        private Vector displays = new Vector(5,5);

        /** Placeholder display used when no display is in the foreground */
        private final DisplayAccess noForeground = new Display(null).accessor;

        /** Current foreground display, or null. */
        private DisplayAccess foreground = noForeground;

        /** Currently suspended foreground display, or null. */
        private DisplayAccess suspended;

        /** Indicates that all displays are suspended */
        private boolean allSuspended;

        /** Display that was in the foreground before preemption, or null */
        private DisplayAccess preempted;

        public void addSystemEventListener(SystemEventListener l) {
            systemEventListeners.addElement(l);
        }

        public void activate(MIDletEventListener l, MIDlet m) {
            Display d = Display.getDisplay(m);
            DisplayAccess da = (DisplayAccess)d.accessor;

            synchronized (displays) {
                // Activating an already active display is a no-op.
                if (displays.indexOf(da) != -1) {
                    return;
                }

                // Set the state

                d.midletEventListener = l;

                // Now allow this MIDlet to become visible with its
                // correct state

                displays.addElement(da);
                // The listener is set before the display joins the list. Its current wish is then
                // applied at once.
                notifyWantsForeground(da, da.wantsForeground());
            }
        }

        public void deactivate(MIDlet m) {
            Display d = Display.getDisplay(m);
            DisplayAccess da = (DisplayAccess)d.accessor;

            synchronized (displays) {
                if (da == suspended) {
                    suspended = null;
                    return;
                }

                displays.removeElement(da);

                if (da == foreground) {
                    Display.eventHandler.clearSystemScreen();
                    notifyWantsForeground(da, false);
                } else if (da == preempted) {
                    preempted = noForeground;
                }
            }
        }
        
        public Object preemptDisplay(SecurityToken token, MIDletEventListener l,
                                     Displayable d, boolean waitForDisplay)
            throws InterruptedException {
            token.checkIfPermissionAllowed(0);

            synchronized (displays) {
                // With waitForDisplay false, a busy manager returns null instead of blocking.
                if (preempted != null || allSuspended) {
                    if (!waitForDisplay) {
                        return null;
                    }
                    displays.wait();
                }

                // The preempting screen lives on a temporary Display with no MIDlet. The previous
                // foreground is kept in preempted for donePreempting.
                Display tempDisplay = new Display (null);
                tempDisplay.setCurrent(d);
                tempDisplay.midletEventListener = l;

                foreground.foregroundNotify(false);
                preempted = foreground;
                foreground = tempDisplay.accessor;
                foreground.foregroundNotify(true);

                // The displays vector is the token; donePreempting accepts only this exact object.
                return displays;
            }
        }

        public void donePreempting(Object preemptToken) {
            // If an incompatible preemptToken is given, silently ignore it
            if (preemptToken != displays) {
                return;
            }

            synchronized (displays) {
                foreground.foregroundNotify(false);

                if (!allSuspended) {
                    // The preempted display gets the foreground back only if it still wants it.
                    // notify wakes one caller waiting in preemptDisplay.
                    if (preempted.wantsForeground()) {
                        foreground = preempted;
                        foreground.foregroundNotify(true);
                    } else {
                        foreground = noForeground;
                        notifyWantsForeground(noForeground, false);
                    }
                    displays.notify();
                }

                preempted = null;
            }

            // Repaint whatever is now in the foreground
            if (foreground != null) {
                foreground.repaint(0, 0, Device.getDisplayWidth(),
                                   Device.getDefaultLayoutHeight(), null);
            }
        }

        public void releaseSystemEventListener(SystemEventListener l) {
            systemEventListeners.removeElement(l);
        }

        public void suspendAll() {
            synchronized (displays) {
                if (allSuspended) {
                    return;
                }

                // Once set, notifyWantsForeground makes no changes until resumeAll clears the
                // flag.
                allSuspended = true;

                foreground.foregroundNotify(false);

                for (int i = 0; i < displays.size(); i++) {
                    DisplayAccess da = (DisplayAccess)displays.elementAt(i);
                    Display d = da.getDisplay();
                    d.midletEventListener.pauseMIDlet(d.midlet);
                }

                // A separately suspended display rejoins the list so that resumeAll restarts it
                // with the others.
                if (suspended != null) {
                    displays.addElement(suspended);
                    suspended = null;
                }
            }
        }

        public void resumeAll() {
            synchronized (displays) {
                allSuspended = false;

                for (int i = 0; i < displays.size(); i++) {
                    DisplayAccess da = (DisplayAccess)displays.elementAt(i);
                    Display d = da.getDisplay();
                    d.midletEventListener.startMIDlet(d.midlet);
                }

                // The previous foreground is restored only if it still wants the foreground.
                // Otherwise waiters on displays are woken.
                if (foreground.wantsForeground()) {
                    foreground.foregroundNotify(true);
                } else {
                    foreground = noForeground;
                    notifyWantsForeground(foreground, false);
                    displays.notify();
                }
            }
        }

        public void shutdown() {
            synchronized (systemEventListeners) {
                for (int i = 0; i < systemEventListeners.size(); ++i) {
                    SystemEventListener l = (SystemEventListener)
                        systemEventListeners.elementAt(i);
                    l.shutdown();
                }
            }
        }

        public void suspendCurrent() {
            synchronized (displays) {
                // If there is no current display.
                if (foreground == noForeground) {
                    return;
                }

                // We can't suspend another MIDlet if another MIDlet
                // is already suspended, or all displays are suspended,
                // or a display is currently preempted.
                if (suspended != null ||
                    allSuspended ||
                    preempted != null) {
                    return;
                }

                Display d = foreground.getDisplay();
                d.midletEventListener.pauseMIDlet(d.midlet);

                deactivate(d.midlet);
                suspended = (DisplayAccess)d.accessor;
            }
        }

        public void resumePrevious() {
            synchronized (displays) {
                if (suspended == null)
                    return;

                Display d = suspended.getDisplay();
                d.midletEventListener.startMIDlet(d.midlet);
                displays.addElement(suspended);

                if (suspended.wantsForeground()) {
                    foreground.foregroundNotify(false);
                    foreground = suspended;
                    foreground.foregroundNotify(true);
                }

                suspended = null;
            }

        }

        public void killCurrent() {

            synchronized (displays) {
                if (foreground == noForeground) {
                    return;
                }

                if (foreground != null) {
                    Display d = foreground.getDisplay();
                    if (d != null) {
                        // Failures while destroying the MIDlet are ignored.
                        try {
                            if (d.midletEventListener != null) {
                                d.midletEventListener.destroyMIDlet(d.midlet);
                            }
                        } catch (Exception exp) {
                            // ignore
                        }
                    }
                }
            }
        }

        public void commandAction(int id) {
            foreground.commandAction(id);
        }

        public void pointerEvent(int type, int x, int y) {
            foreground.pointerEvent(type, x, y);
        }

        public void keyEvent(int type, int keyCode) {
            foreground.keyEvent(type, keyCode);
        }
        
        public void screenChange(Display parent, Displayable screen) {
            parent.screenChange(screen);
        }

        public void initSecurityToken(SecurityToken token) {
            Display.initSecurityToken(token);
        }

        public DisplayAccess createDisplay(SecurityToken token, MIDlet midlet) {
            token.checkIfPermissionAllowed(0);
            return (new Display(midlet)).accessor;
        }

        public Image getTrustedMIDletIcon() {
            /**
             * Check the permission of the calling suite
             */
            MIDletSuite suite = Scheduler.getScheduler().getMIDletSuite();
            if (suite != null) {
                suite.checkIfPermissionAllowed(0);
            }

            Image m = Image.createIcon("lib/trustedmidlet_icon.png");
            return m;
        }

        // Route DisplayAccess calls to top-level display     
        public void repaint(int x1, int y1, int x2, int y2, Object target) {
            foreground.repaint(x1, y1, x2, y2, target);
        }
        
        public void callSerially() {
            foreground.callSerially();
        }
        
        public void callInvalidate(Item item) {
            foreground.callInvalidate(item);
        }
        
        public void callItemStateChanged(Item item) {
            foreground.callItemStateChanged(item);
        }
	
        public void suspendPainting() {
            foreground.suspendPainting();
        }

        public void resumePainting() {
            foreground.resumePainting();
        }
             
        public void inputMethodEvent(String str) {
            foreground.inputMethodEvent(str);
        }

	private synchronized void notifyWantsForeground(DisplayAccess display, 
                                         boolean wantsForeground) 
	{
            synchronized (displays) {
		// No foreground change happens while all displays are suspended, or when the foreground
		// display still wants it. None happens either when another display drops its wish, or asks
		// while the foreground still wants it.
		if (allSuspended || 
		    (display == foreground && wantsForeground) ||
		    (display != foreground && 
		     (!wantsForeground || foreground.wantsForeground())))
		{
		    return;
		}

		// The choice goes to the first display that wants the foreground. Failing that, it goes to
		// the last display with a non-null current, and otherwise to noForeground. For example,
		// with [A(has current), B(wants), C], B wins. With [A(has current), C(has current)] and no
		// one wanting it, C wins.
		DisplayAccess newForeground = noForeground;
		
		for (int i = 0; i < displays.size(); i++) {
		    DisplayAccess temp = (DisplayAccess)displays.elementAt(i);
		    // Fall back to a display that has something to show;
		    // the first one wanting the foreground wins.
		    if (temp.getDisplay().getCurrent() != null) {
			newForeground = temp;
		    }
		    if (temp.wantsForeground()) {
			newForeground = temp;
			break;
		    }
		}
	
		foreground.foregroundNotify(false);
		foreground = newForeground;
		foreground.foregroundNotify(true);
	    }
        }
    } // class DisplayManagerImpl

    /* Command Access */
        
    private CommandSet commandSet;

    class CommandAccessor implements CommandAccess { 
            
        public void setID(Command c, int id) {
            c.setInternalID(id);
        }
        
        public String getLabel(Command c) {
            return c.getLabel();
        }
        
        public String getLongLabbel(Command c) {
            return c.getLongLabel();
        }
        
        public int getType(Command c) {
            return c.getCommandType();
        }
        
        public int getPriority(Command c) {
            return c.getPriority(); 
        }
        
        public int getID(Command c) {
            return c.getID(); 
        }

        public boolean isForcedRight(Command c) {
            return c.forcedRight; 
        }

        public boolean isForcedMiddle(Command c) {
             return c.forcedMiddle;
        }
    }

    private CommandAccessor commandAccessor;
        
    /* Logic */

    private static Vector queue1 = new Vector();
    private static Vector queue2 = new Vector();
    private static Vector currentQueue = queue1; // queue for callSerially

    private static SecurityToken classSecurityToken;
	
    private static void initSecurityToken(SecurityToken token) {
	// Only the first token is kept; later calls are ignored.
	if (classSecurityToken != null) {
	    return;
	}
	classSecurityToken = token;
    }

    private void registerNewCurrent(Displayable newCurrent,
                                    boolean foregroundNotify) {

        // While this is true, isShown reports false for every displayable.
        screenChangeGoingOn = true;
        Displayable currentCopy = null;
        
        if (newCurrent != null) {
            // pick the pane layout for the new screen
            if (newCurrent.fullScreenMode) {

                PaneManager.getPaneManager().changeLayout(null);

            } else {
                
                PaneManager.getPaneManager().changeLayout(newCurrent);

            }

            // The pane bounds are applied to the screen graphics and viewport before showNotify,
            // so showNotify runs with the new size already set. Full-screen mode passes null to
            // changeLayout.
            int layout[] = PaneManager.getPaneManager().getCurrentBounds();
            screenGraphics.setLayout(layout);
            newCurrent.viewport[2] = layout[2];
            newCurrent.viewport[3] = layout[3];

            // showNotify and the interceptor are called before LCDUILock is taken.
            newCurrent.callShowNotify(this);
            
            UIInterceptor uice = InterceptorManager.getInstance().
                getUIInterceptor(newCurrent);
            if (uice != null) {
                uice.setVisible(true);
            }
        }
        synchronized (LCDUILock) {

            if (foregroundNotify) {
                // Notify the the Display is now in the foreground
                hasForeground = true;
                
                // Gaining the foreground with nothing to show fills the whole display with the
                // background colour and empties the command set. current is left unchanged in this
                // case.
                if (newCurrent == null) {
                    // Nothing to show: clear the screen

                    screenGraphics.reset(0, 0, Device.getDisplayWidth(),
                                         Device.getDisplayHeight());
                    screenGraphics.setColor(Device.BG_COLOR);
                    screenGraphics.fillRect(0, 0, Device.getDisplayWidth(),
                                     Device.getDisplayHeight());
                    
                    refresh(0, 0, Device.getDisplayWidth(),
                                     Device.getDisplayHeight());
                    CommandSet.updateCommandSet(null, null, null, 0, null, 0);
                    screenChangeGoingOn = false;
                    return;
                }
            }

            // Releases, drags and repeats on the new screen need a fresh press first.
            accessor.sawKeyPress = false;
            accessor.sawPointerPress = false;
            
            paintSuspended = false;

            // The previous screen is remembered so that hideNotify and interceptor hiding run for
            // it after the lock is released.
            if(current != null) {
                currentCopy = current;
            }

            current = newCurrent;

            // A new GameCanvas starts with no keys held or latched.
            if (current instanceof GameCanvas) {

                GameMap.register(current, accessor);

                currentKeyMask = 0;
                stickyKeyMask = 0;
            } else {
                // A value of -1 disables key-mask tracking in keyEvent for non-GameCanvas screens.
                currentKeyMask = -1;
                stickyKeyMask = -1;
            }

            if (current instanceof Canvas) {
        
                screenGraphics.clear();

            }

            updateCommandSet();
	}	

        if (currentCopy != null && currentCopy != current) {
            currentCopy.callHideNotify(Display.this);

            // Entering a system screen from a normal one remembers the normal one for getCurrent.
            // Moving between system screens keeps the earlier value, and moving to a normal screen
            // clears it.
            if (current.isSystemScreen()) {
                if (!currentCopy.isSystemScreen()) {
                    realCurrent = currentCopy;
                }
            } else {
                realCurrent = null;
            }

            UIInterceptor uice = InterceptorManager.getInstance().getUIInterceptor(currentCopy);
            if (uice != null) {
                uice.setVisible(false);
            }
        }

        // The new screen is repainted over the whole current layout. repaint itself does nothing
        // if not in the foreground.
        repaint(0, 0, Device.getCurrLayoutWidth(),
                Device.getCurrLayoutHeight(), null);

        screenChangeGoingOn = false;
    }
    
    private void refresh(int x1, int y1, int x2, int y2) {
        // Coordinates are narrowed to short, so values outside -32768..32767 wrap. For example,
        // 40000 becomes -25536.
        GDIGraphics.refresh((short)x1, (short)y1, (short)x2, (short)y2);
    }
}
