/*
 * Moves native VM events and MIDP UI requests onto one dispatch thread that drives the
 * DisplayManager. start() launches two threads. The VM thread pops each event from vmEventQueue,
 * puts it in the single vmEvent slot of MIDPEventQueue, and then waits until the dispatch thread
 * has handled it and calls proceed(). The schedule methods fill coalescing slots under qLock and
 * wake the dispatch thread: screen change, merged repaint rectangle, callSerially, invalidate and
 * item change. The dispatch thread copies and clears those slots, then dispatches them in a fixed
 * order. Each dispatch method holds eventLock, so the dispatch thread and a pumpEvents caller
 * never call the DisplayManager at the same time.
 */
package com.nokia.phone.sdk.concept.event;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.widgets.CommandSet;
import com.nokia.phone.sdk.concept.ui.widgets.WindowManager;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * The implementation of the EventHandler interface.
 */
public class CoreEventHandler implements EventHandler {
    private static final int HANDLER_CATEGORY = 0;

    /**
     * The dispatch thread running QueuedEventHandler.run; isDispatchThread compares the current
     * thread against it, so a thread inside pumpEvents does not count.
     */
    private Thread eventThread;
    private VMEventHandler vmEventHandler;
    private QueuedEventHandler queuedEventHandler;
    /**
     * Assigned by the QueuedEventHandler constructor, so it stays null until start() runs and any
     * schedule call made earlier throws.
     */
    private MIDPEventQueue eventQueue;
    /**
     * Created by the VM thread at the top of its run, not in start(); handleEvent silently drops
     * events that arrive before that thread gets to run.
     */
    private EventQueue vmEventQueue;
    private DisplayManager displayManager;
    /**
     * Held around every DisplayManager, WindowManager and CommandSet call made by the dispatch
     * methods below.
     */
    private Object eventLock;
    /**
     * Set when command code -1 paints the menu; cleared by any other command code or by
     * clearSystemScreen.
     */
    private boolean inMenu;

    /**
     * Feeds VM events to the dispatch thread one at a time: after handing one over it blocks on
     * its own monitor until proceed() is called.
     */
    class VMEventHandler implements Runnable {

        /**
         * Synchronized because notify() needs this monitor. A call made while the VM thread is not
         * waiting wakes nobody and is not remembered.
         */
        protected synchronized void proceed() {
            try {
                notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //messy. in fact this should be avoided.
        public void run() {
            vmEventQueue = new EventQueue(15);
            Event evt = null;
            while (true) {
                try {
                    evt = vmEventQueue.pop();
                    // The push and the wait() share one synchronized block. The dispatch thread's
                    // proceed() needs this same monitor, so it cannot notify between the push and
                    // the wait, and the release is not missed.
                    synchronized (this) {
                        eventQueue.push(evt);
                        try {
                            wait();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the dispatch loop. It also serves pumpOneEvent, so the dispatch thread and a pumpEvents
     * caller share its snapshot fields.
     */
    class QueuedEventHandler implements Runnable {

        /**
         * The x1 value -1 marks "no repaint pending"; x2 is already -1 from its field initializer.
         * The constructor also creates the outer eventQueue that every schedule call relies on.
         */
        public QueuedEventHandler() {
            x1 = -1;
            y1 = -1;
            y2 = -1;
            target = null;
            eventQueue = new MIDPEventQueue();
        }

        protected synchronized void process() {
            try {
                notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Blocks only when every slot is empty. process() needs the same monitor, so a producer's
         * notify cannot land between this check and wait(). A slot filled in that gap still wakes
         * the thread once wait() releases the monitor.
         */
        protected synchronized void tryToSleep() {

            if (eventQueue.nextScreen == null && eventQueue.paintX1 == -1
                    && !eventQueue.callSeriallyPending
                    && !eventQueue.invalidatePending
                    && eventQueue.changedItem == null
                    && eventQueue.vmEvent == null) {
                try {
                    wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Runs one pass of the run loop on the caller's thread. It blocks in tryToSleep when
         * nothing is pending. Unlike run, it catches nothing, so an exception from reading the
         * event reaches pumpEvents.
         */
        public void pumpOneEvent() {
            tryToSleep();
            Event vmEvent;
            // The slot is read and cleared under qLock, so a later push is neither lost nor
            // dispatched twice.
            synchronized (eventQueue.qLock) {
                vmEvent = eventQueue.vmEvent;
                eventQueue.vmEvent = null;
            }
            if (vmEvent != null) {

                // Each payload is read in field order: key events give the type and then either a
                // UTF string (IME) or a keycode; pointer events give three ints; command and
                // system events give one int.
                switch (vmEvent.getID()) {
                    case KEY_EVENT:
                        type = vmEvent.readInt();
                        // IME carries a UTF string instead of a key code.
                        if (type == IME) {
                            keyEvent(type, vmEvent.readUTF(), 0);
                        } else {
                            keyEvent(type, null, vmEvent.readInt());
                        }
                        break;
                    case POINTER_EVENT:
                        // Java evaluates arguments left to right, so the three ints are read as
                        // type, x, y, in that order.
                        pointerEvent(vmEvent.readInt(), vmEvent.readInt(), vmEvent.readInt());
                        break;
                    case COMMAND_EVENT:
                        commandEvent(vmEvent.readInt());
                        break;
                    case SYSTEM_EVENT:
                        systemEvent(vmEvent.readInt());
                        break;
                    default:
                        unknownVMEvent(vmEvent);
                        break;
                }
                // Called only after dispatch, which keeps at most one VM event in flight between
                // the two threads.
                vmEventHandler.proceed();
            }

            synchronized (eventQueue.qLock) {
                // A pending screen change wipes out any pending repaint region and its target, so
                // only the screen change is dispatched on this pass.
                if (eventQueue.nextScreen != null) {
                    parentOfNextScreen = eventQueue.parentOfNextScreen;
                    nextScreen = eventQueue.nextScreen;

                    eventQueue.nextScreen = null;
                    eventQueue.paintX1 = -1;
                    eventQueue.paintY1 = -1;
                    eventQueue.paintX2 = -1;
                    eventQueue.paintY2 = -1;
                    eventQueue.paintTarget = null;
                } else {
                    if (eventQueue.paintX1 != -1) {
                        x1 = eventQueue.paintX1;
                        y1 = eventQueue.paintY1;
                        x2 = eventQueue.paintX2;
                        y2 = eventQueue.paintY2;
                        target = eventQueue.paintTarget;

                        eventQueue.paintX1 = -1;
                        eventQueue.paintY1 = -1;
                        eventQueue.paintX2 = -1;
                        eventQueue.paintY2 = -1;
                        eventQueue.paintTarget = null;
                    }
                }

                if (eventQueue.callSeriallyPending) {
                    callSerially = true;
                    eventQueue.callSeriallyPending = false;
                }

                if (eventQueue.invalidatePending) {
                    validate = true;
                    validateItem = eventQueue.invalidItem;
                    eventQueue.invalidItem = null;
                    eventQueue.invalidatePending = false;
                }

                if (eventQueue.changedItem != null) {
                    changedItem = eventQueue.changedItem;
                    eventQueue.changedItem = null;
                }
            }

            // Dispatch happens outside qLock, so producers can keep pushing meanwhile. The order
            // is fixed: screen change, repaint, callSerially, validate, item change.
            if (nextScreen != null) {
                screenChangeEvent(parentOfNextScreen, nextScreen);
                parentOfNextScreen = null;
                nextScreen = null;
            }

            if (x1 != -1) {
                repaintScreenEvent(x1, y1, x2, y2, target);
                // Resetting to -1 and null keeps the next pass from repeating this repaint unless
                // a new region was copied.
                x1 = x2 = -1;
                y1 = y2 = -1;
                target = null;
            }

            if (callSerially) {
                callSeriallyEvent();
                callSerially = false;
            }

            if (validate) {
                validateEvent(validateItem);
                validateItem = null;
                validate = false;
            }

            if (changedItem != null) {
                itemStateChangedEvent(changedItem);
                changedItem = null;
            }

        }

        /**
         * These fields hold the copy taken under qLock until it is dispatched. They are reset
         * after each dispatch.
         */
        int type = 0;
        Display parentOfNextScreen = null;
        Displayable nextScreen = null;
        boolean callSerially = false;
        boolean validate = false;
        Item validateItem = null;
        Item changedItem = null;

        /**
         * x1 == -1 means no repaint is waiting; the four values are start and end coordinates, not
         * a width and height.
         */
        int x1, y1, x2 = -1, y2;
        Object target;

        // called on separate thread to allow VM to continue
        public void run() {
            // Same body as pumpOneEvent, wrapped in a catch of Throwable so one failing pass does
            // not end the dispatch thread.
            while (true) {
                try {

                    tryToSleep();

                    Event vmEvent;
                    synchronized (eventQueue.qLock) {
                        vmEvent = eventQueue.vmEvent;
                        eventQueue.vmEvent = null;
                    }
                    if (vmEvent != null) {

                        switch (vmEvent.getID()) {
                            case KEY_EVENT:
                                type = vmEvent.readInt();
                                if (type == IME) {
                                    keyEvent(type, vmEvent.readUTF(), 0);
                                } else {
                                    keyEvent(type, null, vmEvent.readInt());
                                }
                                break;
                            case POINTER_EVENT:
                                pointerEvent(vmEvent.readInt(), vmEvent.readInt(), vmEvent.readInt());
                                break;
                            case COMMAND_EVENT:
                                commandEvent(vmEvent.readInt());
                                break;
                            case SYSTEM_EVENT:
                                systemEvent(vmEvent.readInt());
                                break;
                            default:
                                unknownVMEvent(vmEvent);
                                break;
                        }

                        vmEventHandler.proceed();
                    }

                    synchronized (eventQueue.qLock) {
                        if (eventQueue.nextScreen != null) {
                            parentOfNextScreen = eventQueue.parentOfNextScreen;
                            nextScreen = eventQueue.nextScreen;

                            eventQueue.nextScreen = null;
                            eventQueue.paintX1 = -1;
                            eventQueue.paintY1 = -1;
                            eventQueue.paintX2 = -1;
                            eventQueue.paintY2 = -1;
                            eventQueue.paintTarget = null;

                        } else {
                            if (eventQueue.paintX1 != -1) {
                                x1 = eventQueue.paintX1;
                                y1 = eventQueue.paintY1;
                                x2 = eventQueue.paintX2;
                                y2 = eventQueue.paintY2;
                                target = eventQueue.paintTarget;

                                eventQueue.paintX1 = -1;
                                eventQueue.paintY1 = -1;
                                eventQueue.paintX2 = -1;
                                eventQueue.paintY2 = -1;
                                eventQueue.paintTarget = null;
                            }
                        }

                        if (eventQueue.callSeriallyPending) {
                            callSerially = true;
                            eventQueue.callSeriallyPending = false;
                        }

                        if (eventQueue.invalidatePending) {
                            validate = true;
                            validateItem = eventQueue.invalidItem;
                            eventQueue.invalidItem = null;
                            eventQueue.invalidatePending = false;
                        }

                        if (eventQueue.changedItem != null) {
                            changedItem = eventQueue.changedItem;
                            eventQueue.changedItem = null;
                        }
                    }

                    if (nextScreen != null) {
                        screenChangeEvent(parentOfNextScreen, nextScreen);
                        parentOfNextScreen = null;
                        nextScreen = null;
                    }

                    if (x1 != -1) {
                        repaintScreenEvent(x1, y1, x2, y2, target);
                        x1 = x2 = -1;
                        y1 = y2 = -1;
                        target = null;
                    }

                    if (callSerially) {
                        callSeriallyEvent();
                        callSerially = false;
                    }

                    if (validate) {
                        validateEvent(validateItem);
                        validateItem = null;
                        validate = false;
                    }

                    if (changedItem != null) {
                        itemStateChangedEvent(changedItem);
                        changedItem = null;
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds one slot per request kind rather than a list. A new push overwrites the slot (screen,
     * event, items), sets a flag (callSerially) or merges into it (repaint), then wakes the
     * dispatch thread.
     */
    class MIDPEventQueue {

        Event vmEvent;
        Display parentOfNextScreen;
        Displayable nextScreen;
        boolean callSeriallyPending;
        boolean invalidatePending;
        Item invalidItem;
        Item changedItem;
        /**
         * The pending repaint as start and end coordinates; paintX1 == -1 means none is pending.
         */
        int paintX1, paintY1, paintX2, paintY2;
        Object paintTarget;
        Object qLock = new Object();

        MIDPEventQueue() {
            paintX1 = paintY1 = paintX2 = paintY2 = -1;
        }

        /**
         * Takes any pending repaint away from the dispatch thread and paints it now on the calling
         * thread; it does nothing if none is pending.
         */
        public void serviceRepaints() {
            int x1, y1, x2, y2;
            Object target;
            synchronized (qLock) {
                if (paintX1 == -1) {
                    return;
                }
                x1 = paintX1;
                y1 = paintY1;
                x2 = paintX2;
                y2 = paintY2;
                target = paintTarget;

                paintX1 = paintY1 = paintX2 = paintY2 = -1;
                paintTarget = null;
            }
            // Painting happens after qLock is released, so pushes made during the repaint are not
            // blocked.
            repaintScreenEvent(x1, y1, x2, y2, target);
        }

        /**
         * Overwrites the slot. This is safe only because the VM thread waits for proceed() before
         * it pushes the next event.
         */
        protected void push(Event evt) {
            synchronized (qLock) {
                vmEvent = evt;
            }

            queuedEventHandler.process();
        }

        /**
         * Several calls before the next dispatch collapse into a single callSerially.
         */
        protected void push() {
            synchronized (qLock) {
                callSeriallyPending = true;
            }

            queuedEventHandler.process();
        }

        /**
         * Only the last item per kind is kept, so invalidating two items before a dispatch drops
         * the first.
         */
        protected void push(Item item, boolean validate) {
            synchronized (qLock) {
                if (validate) {
                    invalidatePending = true;
                    invalidItem = item;
                } else {
                    changedItem = item;
                }
            }

            queuedEventHandler.process();
        }

        /**
         * The latest requested screen wins; earlier ones that have not been dispatched are
         * discarded.
         */
        protected void push(Display display, Displayable next) {
            synchronized (qLock) {
                parentOfNextScreen = display;
                nextScreen = next;
            }

            queuedEventHandler.process();
        }

        /**
         * Converts the size into end coordinates before clamping the start. For example, push(-5,
         * 10, 20, 30) stores (0,10)-(15,40). A following push(10, 0, 50, 5) has end (60,5) and
         * merges to (0,0)-(60,40).
         */
        protected void push(int x, int y, int width, int height,
                            Object target) {
            try {
                width += x;
                height += y;

                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                synchronized (qLock) {
                    if (paintX1 == -1) {
                        paintX1 = x;
                        paintY1 = y;
                        paintX2 = width;
                        paintY2 = height;
                        paintTarget = target;
                    } else {
                        if (paintX1 > x) {
                            paintX1 = x;
                        }
                        if (paintY1 > y) {
                            paintY1 = y;
                        }
                        if (paintX2 < (width)) {
                            paintX2 = width;
                        }
                        if (paintY2 < (height)) {
                            paintY2 = height;
                        }

                        // A merged region no longer belongs to one target, so the target is
                        // dropped. repaintScreenEvent then never takes its WindowManager branch
                        // for it.
                        paintTarget = null;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            queuedEventHandler.process();
        }
    }

    private boolean firstPump = false;

    /**
     * Must be called before any schedule or handle method, because both queues and both handler
     * objects are created here or by the threads started here.
     */
    public void start() {
        displayManager = DisplayManagerBin.getDisplayManager();
        eventLock = new Object();

        try {
            queuedEventHandler = new QueuedEventHandler();
            eventThread = new Thread(queuedEventHandler);
            eventThread.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // Started second; its own thread creates vmEventQueue, so there is a short window in
            // which handleEvent still sees null.
            vmEventHandler = new VMEventHandler();
            (new Thread(vmEventHandler)).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void stop() {

    }

    public void releaseResources() {

    }

    /**
     * Closes any open command menu and resets the menu flag, so the next command code is not
     * treated as coming from the menu.
     */
    public void clearSystemScreen() {
        inMenu = false;
        CommandSet.dismissMenu();
    }

    public boolean isDispatchThread() {
        return Thread.currentThread() == eventThread;
    }

    /**
     * Lets a caller dispatch events on its own thread until cond is false. It wakes the VM thread
     * first and then pumps. Each pumpOneEvent may block until something is scheduled, so cond is
     * only rechecked after an event.
     */
    public void pumpEvents(Conditional cond) {
        //check that the VM is awake and continue looping if flag is true.
        vmEventHandler.proceed();
        while (cond.evaluate()) {
            queuedEventHandler.pumpOneEvent();
        }
    }

    /**
     * If there is a valid VMEvent to be processed send it to the
     * specialized worker thread.
     */
    public void handleEvent(Event evt) {
        //queue up the VMEvent to be pumped asynchronously
        if (vmEventQueue != null) {
            // The queue is created on the VM thread, so this null check drops events that arrive
            // too early instead of throwing.
            vmEventQueue.push(evt);
        }
    }

    /**
     * IME events pass their string to the input method. The END system key, on release only, kills
     * the current application. Every other key, including the END press, goes to
     * DisplayManager.keyEvent.
     */
    void keyEvent(int type, String string, int keycode) {
        try {
            if (type == IME) {
                synchronized (eventLock) {
                    displayManager.inputMethodEvent(string);
                }
            } else {
                if (Device.getSystemKey(keycode) == SYSTEM_KEY_END && type == RELEASED) {
                    synchronized (eventLock) {
                        displayManager.killCurrent();
                    }
                } else {
                    synchronized (eventLock) {
                        displayManager.keyEvent(type, keycode);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    void pointerEvent(int type, int x, int y) {
        try {
            synchronized (eventLock) {
                displayManager.pointerEvent(type, x, y);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Code -1 paints the command menu and sets inMenu. Any other code clears inMenu first.
     */
    void commandEvent(int commandCode) {
        try {
            synchronized (eventLock) {
                if (commandCode == -1) {
                    CommandSet.paintMenu();
                    inMenu = true;
                } else {
                    if (inMenu)
                        inMenu = false;

                    // Only non-negative codes and -6 and -7 are forwarded. WindowManager gets the
                    // first chance, and DisplayManager.commandAction runs only if it returns
                    // false. Other negative codes are ignored.
                    if (((commandCode >= 0) || (commandCode == -6) || (commandCode == -7))
                            && !WindowManager.getInstance().handleCommandEvent(commandCode)) {
                        displayManager.commandAction(commandCode);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Maps each system code to one DisplayManager lifecycle call; unrecognised codes do nothing.
     */
    void systemEvent(int systemEvent) {
        try {
            synchronized (eventLock) {
                switch (systemEvent) {
                    case SUSPEND_ALL:
                        displayManager.suspendAll();
                        break;
                    case RESUME_ALL:
                        displayManager.resumeAll();
                        break;
                    case SHUTDOWN:
                        displayManager.shutdown();
                        break;
                    case SUSPEND_CURRENT:
                        displayManager.suspendCurrent();
                        break;
                    case RESUME_PREVIOUS:

                        displayManager.resumePrevious();
                        break;
                    case KILL_CURRENT:
                        displayManager.killCurrent();
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    void screenChangeEvent(Display display, Displayable next) {
        try {
            synchronized (eventLock) {
                displayManager.screenChange(display, next);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Despite their names, width and height receive the end coordinates copied from the queue, not
     * a size.
     */
    void repaintScreenEvent(int x, int y, int width, int height, Object target) {
        try {
            synchronized (eventLock) {
                if ((target instanceof WindowManagerEventHandler)) {
                    WindowManager.getInstance().handlePaint();
                    // After WindowManager paints, a fixed region from the origin, 176 by 208, is
                    // refreshed, whatever region was requested.
                    GDIGraphics.refresh(0, 0, 176, 208);
                } else {
                    // While WindowManager has a visible window, repaints for other targets are
                    // dropped, not deferred.
                    if (!WindowManager.getInstance().hasVisibleWindows())
                        displayManager.repaint(x, y, width, height, target);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    void callSeriallyEvent() {
        try {
            synchronized (eventLock) {
                displayManager.callSerially();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    void validateEvent(Item item) {
        try {
            synchronized (eventLock) {
                displayManager.callInvalidate(item);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    void itemStateChangedEvent(Item item) {
        try {
            synchronized (eventLock) {
                displayManager.callItemStateChanged(item);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reports the event ID on standard error and otherwise drops the event. The VM thread is still
     * released afterwards.
     */
    void unknownVMEvent(Event evt) {
        System.err.println("Unknown VM Event: " + evt.getID());
    }


    /**
     * Each schedule method only records the request and wakes the dispatch thread. The work runs
     * later on that thread, or sooner through serviceRepaints for a repaint.
     */
    public void scheduleScreenChange(Display display, Displayable next) {
        eventQueue.push(display, next);
    }

    public void scheduleRepaint(int dx, int dy, int width, int height,
                                Object target) {
        eventQueue.push(dx, dy, width, height, target);
    }

    public void scheduleCallSerially() {
        eventQueue.push();
    }

    public void scheduleInvalidate(Item item) {
        eventQueue.push(item, true);
    }

    public void scheduleItemStateChanged(Item item) {
        eventQueue.push(item, false);
    }

    /**
     * Forces a pending repaint to run synchronously on the caller's thread; exceptions from the
     * repaint are printed, not thrown.
     */
    public void serviceRepaints() {
        try {
            eventQueue.serviceRepaints();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
