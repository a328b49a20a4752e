package com.nokia.phone.sdk.concept.event;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.IOException;

/**
 * Runs one thread that pulls events over connection 0 and routes each by its handler slot. Slot -1
 * ends the loop, slot -2 goes to the window manager handler, and any other slot indexes the
 * handlers array.
 */
public class EventDispatcher
{

    /**
     * Starts with three slots. registerEventHandler grows the array when a larger slot is asked
     * for.
     */
    EventHandler[] handlers = new EventHandler[3];
    WindowManagerEventHandler wmeh;
    private Thread dispatchThread;
    boolean running;
    /**
     * The dispatch thread clears this when it finishes, so a later exitInternal does not wait for
     * a notify that has already been sent.
     */
    boolean useExitInternalWait = true;

    Object exitInternalLock = new Object();

    public EventDispatcher()
    {
        wmeh = new WindowManagerEventHandler();
        // The connection pool is set up before handlers are fetched, because fetching talks over
        // connection 0.
        initializeConnection();

        // fetch extension properties which are
        // the names of additional event handlers
        fetchAndRegisterHandlers();

        dispatchThread = new Thread()
        {

            public void run()
            {
                running = true;
                wmeh.start();
                // Blocks in getEvent until the remote queue returns an event. A failure to get one
                // ends the loop. An event that fails in its handler, or whose slot has no handler or
                // is past the end of the array, is dropped.
                while (true)
                {
                    Event evt = null;
                    try
                    {

                        evt = getEvent();
                        if (evt.getHandlerSlot() == -1)
                        {
                            // shutdown
                            running = false;
                            break;
                        } else if (evt.getHandlerSlot() == -2)
                        {
                            // window manager event
                            wmeh.handleEvent(evt);
                        } else
                        {
                            handlers[evt.getHandlerSlot()].handleEvent(evt);
                        }
                    } catch (Exception ex)
                    {
                        if (evt != null)
                            continue;
                        running = false;
                        break;
                    }

                }

                // The notify and the flag change happen together under the lock. A thread in
                // exitInternal is then either already waiting and woken, or sees the flag false
                // and skips the wait.
                synchronized (exitInternalLock)
                {
                    exitInternalLock.notify();
                    useExitInternalWait = false;
                }

                // The window manager handler is stopped only after no more events can reach it.
                wmeh.stop();
            }
        };

        dispatchThread.start();
    }

    /**
     * The slot must be zero or more and not taken. A slot past the end grows the array to slot + 1
     * and copies the old entries. For example, slot 5 with 3 entries gives 6 entries.
     */
    public void registerEventHandler(EventHandler h, int slot)
    {
        if (slot < 0)
        {
            throw new IllegalArgumentException("Slot: " + slot + " is not allowed");
        }

        if (slot < handlers.length && handlers[slot] != null)
        {
            throw new IllegalStateException("Slot: " + slot + " is already taken by " + handlers[slot].getClass().getName());
        }

        if (slot > handlers.length - 1)
        {
            EventHandler[] tmp = new EventHandler[slot + 1];
            System.arraycopy(handlers, 0, tmp, 0, handlers.length);
            handlers = tmp;
        }

        handlers[slot] = h;
    }


    /**
     * Throws for a slot outside the array. Clearing a slot that is already empty is allowed.
     */
    public void unregisterEventHandler(int slot)
    {
        if (slot < 0 || slot > handlers.length - 1)
        {
            throw new IllegalArgumentException("Slot: " + slot + " is not allowed");
        }

        handlers[slot] = null;
    }

    public EventHandler getEventHandler(int slot)
    {
        // No bounds check: a slot outside the array throws ArrayIndexOutOfBoundsException.
        return handlers[slot];
    }

    private void initializeConnection()
    {
        // does all the necessary things for initial connection,
        // but does not send or receive anything. This happens in
        // MEMirrorConnectionPool.getInstance()
        MEMirrorConnectionPool.getInstance();
    }


    /**
     * The core handler goes into slot 0 before anything else. Any failure past that point is
     * ignored, so the dispatcher still starts with only the core handler. Connection 0 is always
     * released in the finally block.
     */
    private void fetchAndRegisterHandlers()
    {
        // register at least one, the main event handler, this is neccessary
        // to be able to get additional event handlers!
        registerEventHandler(new CoreEventHandler(), 0);

        // reserve mirror connection
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(0);
        conn.reserve();

        try
        {
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();

            out.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror",
                    "getAllExtensionProperties",
                    false);
            out.flush();

            in.readResponseHeader();

            if (in.isError())
            {
                System.out.println("Error while fetching extension properties");
                System.out.println("-- Target:" + in.getErrorClassName());
                System.out.println("-- Msg   :" + in.getErrorMsg());
            }

            // read extension properties, the names
            // are mapping this way:
            //
            // "extra_api0"             = "the name of the event handler that is allowed to use slot 0"
            // "extra_api1"             = "the name of the event handler that is allowed to use slot 1"

            String[] s = in.readStringArray();

            // The reply is a flat list of name/value pairs. Fewer than two entries means there is
            // no complete pair.
            if (s == null || s.length < 2)
            {
                // no additional event handler exists,
                // only core can be used
                return;
            }

            for (int i = 0; i < s.length; )
            {
                // Each pass reads a name and then its value, so i moves on by two.
                String name = s[i++];
                String value = s[i++];

                if (name.startsWith("extra_api"))
                {
                    try
                    {
                        // substring(9) drops the "extra_api" prefix, so "extra_api1" gives slot 1.
                        // A bad number, a missing class or a taken slot is printed and skipped,
                        // and the remaining pairs are still tried.
                        int slot = Integer.parseInt(name.substring(9));
                        Class apiClazz = Class.forName(value);
                        registerEventHandler((EventHandler) apiClazz.newInstance(), slot);
                    } catch (Exception exp)
                    {
                        System.out.println("Error while registering event handler:" + value);
                        exp.printStackTrace();
                    }
                }

                // Stops once fewer than two entries are left, so a trailing name without a value
                // is never read. With 5 entries the loop stops at i = 4.
                if (i >= s.length - 1)
                {
                    return;
                }
            }
        } catch (Exception ex)
        {
            // ignore
        } finally
        {
            conn.release();
        }
    }

    /**
     * Blocks until the remote event queue hands back one event. Connection 0 is reserved for the
     * whole round trip.
     */
    final Event getEvent()
            throws IOException
    {
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(0);
        conn.reserve();
        MirrorOutputStream out = conn.getMirrorOutput();
        MirrorInputStream in = conn.getMirrorInput();

        byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.lcdui.EventQueue", "getEvent", false);
        out.writeRequestHeader(reqHdr);
        out.flush();

        in.readResponseHeader();
        Event evt = new Event(in.readByteArray());

        conn.release();

        return evt;
    }

    /**
     * Calls every registered handler and skips empty slots.
     */
    public void releaseResources()
    {
        for (int i = 0; i < handlers.length; i++)
        {
            if (handlers[i] != null)
            {
                handlers[i].releaseResources();
            }
        }
    }

    /**
     * Releases, stops and clears every handler, then tells the device it may shut down. A stop
     * failure is suppressed so that every slot still gets cleared.
     */
    public void shutdown()
    {
        releaseResources();

        // stop and unregister all handlers
        for (int i = 0; i < handlers.length; i++)
        {
            if (handlers[i] != null)
            {
                try
                {
                    handlers[i].stop();
                } catch (Throwable t)
                {
                    // supress, we are shutting down anyways
                }

                unregisterEventHandler(i);
            }
        }

        // send shutdown event back
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);

        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            conn.getMirrorInput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.lcdui.Device", "signalReadyToShutdown", true);
            out.writeRequestHeader(reqHdr);
            out.flush();
        } catch (Exception ex)
        {
            // ignore
        } finally
        {
            conn.release();
        }
    }

    /**
     * Does nothing once the dispatch loop has ended. Otherwise it does the same cleanup as
     * shutdown, sends an exitInternal request, and then blocks until the dispatch thread finishes.
     */
    public void exitInternal()
    {
        if (!running)
        {
            return;
        }

        releaseResources();

        // stop and unregister all handlers
        for (int i = 0; i < handlers.length; i++)
        {
            if (handlers[i] != null)
            {
                try
                {
                    handlers[i].stop();
                } catch (Throwable t)
                {
                    // suppress, we are trying to exit anyways
                }

                unregisterEventHandler(i);
            }
        }

        // send exit request back
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);

        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            conn.getMirrorInput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.lcdui.Device", "exitInternal", true);
            out.writeRequestHeader(reqHdr);
            out.flush();
        } catch (Exception ex)
        {
            // ignore
        } finally
        {
            conn.release();
        }

        // now wait until the event dispatch thread
        // has finished, unless it already has

        synchronized (exitInternalLock)
        {
            // Waits only while the dispatch thread has not finished yet. An interrupt also ends
            // the wait.
            if (useExitInternalWait)
            {
                try
                {
                    exitInternalLock.wait();
                } catch (Exception ex)
                {
                }
            }
        }
    }
}
