/*
 * Queues window manager events and dispatches them on its own thread. handleEvent appends to the
 * queue under evtLock. run keeps calling dispatch0, which pops the oldest event and routes it by
 * ID to WindowManager for key, command, pointer, foreground and background events, or to the core
 * handler in slot 0 for a repaint. The constructor starts the thread.
 */
package com.nokia.phone.sdk.concept.event;

import com.nokia.phone.sdk.concept.main.MIDPMain;
import com.nokia.phone.sdk.concept.ui.widgets.WindowManager;

import java.util.Vector;

public class WindowManagerEventHandler implements EventHandler, Runnable
{
    private Object evtLock = new Object();
    /**
     * Each start makes a new thread, and both run and popEvent compare this field to the current
     * thread. An older thread that is still waiting sees the mismatch after its timed wait and
     * exits.
     */
    private volatile Thread wndThread;
    private Vector queue;
    private boolean running;

    public WindowManagerEventHandler()
    {
        queue = new Vector(10);
        start();
    }

    public void handleEvent(Event evt)
    {
        pushEvent(evt);
    }

    /**
     * A repeat call while running does nothing.
     */
    public void start()
    {
        if (running)
        {
            return;
        }

        running = true;
        wndThread = new Thread(this);
        wndThread.start();
    }

    public void stop()
    {
        if (!running)
        {
            return;
        }

        running = false;
        synchronized (evtLock)
        {
            evtLock.notify();
        }
    }

    public void releaseResources()
    {
    }

    private Event popEvent()
    {
        Event e = null;
        synchronized (evtLock)
        {
            while (queue.size() <= 0 && running && wndThread == Thread.currentThread())
            {
                try
                {
                    // The 200 ms timeout makes the loop recheck running and wndThread even when no
                    // notify arrives.
                    evtLock.wait(200);
                } catch (Exception exp)
                {
                }
            }

            // After stop, one event already in the queue can still be returned and dispatched
            // before run sees running is false.
            if (queue.size() > 0 && wndThread == Thread.currentThread())
            {
                e = (Event) queue.elementAt(0);
                queue.removeElementAt(0);
            }
        }

        return e;
    }

    private void pushEvent(Event e)
    {
        synchronized (evtLock)
        {
            queue.addElement(e);
            evtLock.notify();
        }
    }

    private void dispatch0()
    {
        Event e = popEvent();

        if (e == null)
        {
            return;
        }

        if (e.getID() == KEY_EVENT)
        {
            try
            {
                // The payload holds type then key code, and they are passed to handleKeyEvent in
                // the reverse order.
                int type    = e.readInt();
                int keyCode = e.readInt();

                WindowManager.getInstance().handleKeyEvent(keyCode, type);
            } catch (Exception exp)
            {
                exp.printStackTrace();
            }
        }
        else if (e.getID() == -100)
        {
            // repaint request
            EventDispatcher edi = MIDPMain.getEventDispatcher();
            // Without a dispatcher there is no core handler, so the repaint is skipped.
            if (edi == null)
            {
                return;
            }

            CoreEventHandler ceh = (CoreEventHandler) edi.getEventHandler(0);
            // Schedules a repaint of the fixed region from 0,0 with width 176 and height 208, then
            // services it right away.
            ceh.scheduleRepaint(0,0,176,208,this);
            ceh.serviceRepaints();

        }
        else if (e.getID() == -256)
        {
            // foreground notification
            try
            {
                WindowManager.getInstance().handleForegroundNotify();
            } catch  (Exception exp)
            {
            }
        }
        else if (e.getID() == -257)
        {
            // background notification
            try
            {
                WindowManager.getInstance().handleBackgroundNotify();
            } catch (Exception exp)
            {
            }
        }
        else if (e.getID() == COMMAND_EVENT)
        {
            try
            {
                // A command event carries one int index, and any failure is ignored.
                int index = e.readInt();
                WindowManager.getInstance().handleCommandEvent(index);
            } catch (Exception exp)
            {
            }
        }
        else if (e.getID() == POINTER_EVENT)
        {
            try
            {
                // A pointer event carries type, x and y in that order.
                int type = e.readInt();
                int xpos = e.readInt();
                int ypos = e.readInt();
                WindowManager.getInstance().handlePointerEvent(type, xpos, ypos);
            } catch  (Exception ex) {}
        }
    }

    public void run()
    {
        // Exits once stop clears running or a newer start replaces wndThread.
        while (running && wndThread == Thread.currentThread())
        {
            dispatch0();
        }
    }
}
