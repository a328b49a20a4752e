package com.nokia.phone.sdk.concept.event;

/**
 * The EventHandler interface defines all methods that are
 * necessary to dispatch any kind of event correctly from
 * the phone to the simulator host (either M3G, 3D, API ...). The handleEvent(Event evt)
 * method will be automatically called by a dispatcher thread.
 * API implementations must return their corresponding event handler.
 */
public interface EventHandler
{
    /**
     * Event kinds, compared against Event.getID() by the window manager handler.
     */
    public static final int KEY_EVENT = 1;
    public static final int POINTER_EVENT = 2;
    public static final int COMMAND_EVENT = 3;
    public static final int SYSTEM_EVENT = 4;

    /**
     * Values repeat across groups: PRESSED and SUSPEND_ALL are both 1, and DRAGGED equals
     * REPEATED. Their meaning depends on the event kind.
     */
    public static final int PRESSED = 1;
    public static final int RELEASED = 2;
    public static final int REPEATED = 3;
    public static final int TYPED = 4;

    public static final int IME = 5;

    public static final int MENU_REQUESTED = -1;
    public static final int MENU_DISMISSED = -2;
    public static final int DRAGGED = 3;

    public static final int SYSTEM_KEY_POWER = 1;
    public static final int SYSTEM_KEY_SEND = 2;
    public static final int SYSTEM_KEY_END = 3;
    public static final int SYSTEM_KEY_CLEAR = 4;

    public static final int SUSPEND_ALL = 1;
    public static final int RESUME_ALL = 2;
    public static final int SHUTDOWN = 3;

    public static final int SUSPEND_CURRENT = 4;
    public static final int RESUME_PREVIOUS = 5;
    public static final int KILL_CURRENT = 6;


    /**
     * Called on the dispatcher thread for every event routed to this handler's slot.
     */
    public void handleEvent(Event evt);

    public void start();

    public void stop();

    public void releaseResources();

}
