/*
 * Receives media player events, queues them, and turns them into player listener callbacks on its
 * own worker thread. handleEvent only appends to pendingEvents under pushLock, and run pops each
 * event and reads an int player id and two UTF strings from it. handleEvent0 maps the event name
 * to the listener constant and its data, then calls every listener registered for that player. The
 * constructor starts the worker and copies the media system properties into the MIDP
 * configuration. releaseResources sends a releasePlayers request over connection 1.
 */
package com.nokia.phone.sdk.concept.event;

import com.nokia.mmedia.MMAConfigAccess;
import com.nokia.mmedia.PlayerTable;
import com.nokia.mmedia.SimulatorPlayer;
import com.nokia.mmedia.config.SystemPropertiesConfig;
import com.nokia.phone.sdk.concept.MIDPConfigAccess;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.util.Vector;

import javax.microedition.media.PlayerListener;

public class MMAEventHandler implements EventHandler, Runnable
{
    /**
     * Guards pendingEvents and is the monitor the worker waits on for new events or for stop.
     */
    private Object pushLock = new Object();
    private Vector pendingEvents;
    private Thread mmaThread;
    private boolean running;

    private final String RECORD_STARTED  = "recordStarted";
    private final String RECORD_STOPPED  = "recordStopped";
    private final String RECORD_ERROR    = "recordError";

    public MMAEventHandler()
    {
        pendingEvents = new Vector(15);
        running = false;
        // The worker is already running once construction ends, so a later start() throws unless
        // stop() comes first.
        start();

        // upon instantiation, we should transfer system properties to the simulator
        SystemPropertiesConfig[] spc = MMAConfigAccess.getCurrentConfig().getPropertiesForSystem();
        for (int i = 0; i < spc.length; ++i)
        {
            MIDPConfigAccess.getInstance().setSystemProperty(spc[i].getName(), spc[i].getValue());
        }
    }

    /**
     * Runs on the caller's thread and only enqueues, so decoding and listener calls happen on
     * mmaThread rather than in the caller.
     */
    public void handleEvent(Event evt)
    {
        synchronized (pushLock)
        {
            pendingEvents.addElement(evt);
            pushLock.notify();
        }
    }



    // Translates a received player event and notifies the player's listeners
    private void handleEvent0(int playerId, String evt, String param)
    {
        // Names that match no branch pass through unchanged with null data. Example: "started"
        // with param "1500" becomes STARTED with a Long of 1500. A non-numeric param throws
        // NumberFormatException, which run catches and prints.
        SimulatorPlayer player = PlayerTable.getInstance().getPlayer(playerId);

        PlayerListener[] playerListeners = PlayerTable.getInstance().getPlayerListeners(playerId);

        Object eventData = null;

        if (evt.equals("started"))
        {
            evt = PlayerListener.STARTED;
            eventData = new Long(Long.parseLong(param));
        }
        else if (evt.equals("stopped"))
        {
            evt = PlayerListener.STOPPED;
            eventData = new Long(Long.parseLong(param));
        }
        else if (evt.equals("endOfMedia"))
        {
            evt = PlayerListener.END_OF_MEDIA;
            eventData = new Long(Long.parseLong(param));
        }
        else if (evt.equals("durationUpdated"))
        {
            evt = PlayerListener.DURATION_UPDATED;
            eventData = new Long(Long.parseLong(param));
        }
        else if (evt.equals("deviceUnavailable"))
        {
            evt = PlayerListener.DEVICE_UNAVAILABLE;
            eventData = param;
        }
        else if (evt.equals("deviceAvailable"))
        {
            evt = PlayerListener.DEVICE_AVAILABLE;
            eventData = param;
        }
        else if (evt.equals("volumeChanged"))
        {
            evt = PlayerListener.VOLUME_CHANGED;
            // The data for this event is the result of player.getControl(1), not param.
            eventData = player.getControl(1);
        }
        else if (evt.equals("error"))
        {
            evt = PlayerListener.ERROR;
            eventData = param;
        }
        else if (evt.equals("closed"))
        {
            // CLOSED is reported with null data.
            evt = PlayerListener.CLOSED;
        }
        else if (evt.equals(RECORD_STARTED))
        {
            evt = RECORD_STARTED;
            eventData = new Long(Long.parseLong(param));
        }
        else if (evt.equals(RECORD_STOPPED))
        {
            evt = RECORD_STOPPED;
            eventData = new Long(Long.parseLong(param));
        }
        else if (evt.equals(RECORD_ERROR))
        {
            evt = RECORD_ERROR;
            eventData = param;
        }

        // A null listener array means no one is notified.
        if (playerListeners != null)
        {
            for (int i=0; i<playerListeners.length; i++)
            {
                playerListeners[i].playerUpdate(player, evt, eventData);
            } // end 'for' loop
        } // end 'if' block
    }

    public synchronized void start()
    {
        if (running)
        {
            throw new RuntimeException("Attempt to re-start MMA event handler " +
                                       "before stopping it first!");
        }

        running = true;
        mmaThread = new Thread(this);
        mmaThread.start();
    }

    public synchronized void stop()
    {
        if (!running)
        {
            return;
        }

        // Clearing running before the notify lets a worker waiting in popEvent wake, leave its
        // loop and return.
        running = false;
        synchronized (pushLock)
        {
            pushLock.notify();
        }
    }

    public synchronized void releaseResources()
    {
        MirrorConnection mcon = null;

        try
        {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager",
                                    "releasePlayers",
                                    true);

            mout.flush();
        } catch (Exception ex)
        {
            // RuntimeExceptions are rethrown, but the finally block still runs first and releases
            // the connection.
            if (ex instanceof RuntimeException) 
            {
                throw (RuntimeException)ex;
            }
            // other exceptions, like IOExceptions, are ignored
        }
        finally
        {
            try
            {
                // If getConnection failed, mcon is still null here, and the exception from release
                // is swallowed by this catch.
                mcon.release();
            } catch (Exception exp)
            {
            }
        }
    }

    private Event popEvent()
    {
        Event e = null;

        synchronized (pushLock)
        {
            // Waits until an event arrives or running is cleared by stop.
            while (pendingEvents.size() == 0 && running)
            {
                try
                {
                    pushLock.wait();
                } catch (Exception exp)
                {
                }
            }

            if (pendingEvents.size() > 0)
            {
                e = (Event) pendingEvents.elementAt(0);
                pendingEvents.removeElementAt(0);
                pushLock.notify();
            }
        }

        return e;
    }

    public void run()
    {
        while (running)
        {
            Event e = popEvent();
            // When stop ran while this thread was waiting, any event popEvent returned is dropped
            // without being handled.
            if (!running)
            {
                return;
            }

            try
            {
                // The payload order is fixed: player id, then event name, then parameter.
                int playerID = e.readInt();
                String evt   = e.readUTF();
                String param = e.readUTF();

                handleEvent0(playerID, evt, param);
            } catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
