/*
 * Queues MMA player events and delivers them in arrival order to player listeners on a separate
 * worker thread. handleEvent appends to pendingEvents under pushLock. The worker loop in run takes
 * events through popEvent and decodes a player id, event name and parameter. handleEvent0 then
 * turns these into listener data and calls playerUpdate on each listener of that player. start and
 * stop toggle running and wake the worker.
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

/**
 * Handles incoming MMA event.
 */
public class MMAEventHandler implements EventHandler, Runnable {
  private Object pushLock = new Object();
  private Vector pendingEvents = new Vector(15);
  private volatile Thread mmaThread;
  private boolean running = false;


  public MMAEventHandler() {
    start();
    SystemPropertiesConfig[] spc = MMAConfigAccess.
      getCurrentConfig().getPropertiesForSystem();
    // Copies each MMA system property that has a value into the MIDP system properties.
    for (int i = 0; i < spc.length; i++) {
      if (spc[i].getValue() != null) {
        MIDPConfigAccess.getInstance().setSystemProperty(spc[i].getName(), spc[i].getValue());
      }
    }
  }

  public void handleEvent(Event evt) {
    //we enqueue events here and another thread executes them in serial order.
    synchronized(pushLock) {
      pendingEvents.addElement(evt);
      // Wakes the worker if it is waiting in popEvent.
      pushLock.notify();
    }
  }

  private void handleEvent0(int playerId, String evt, String param) {
    PlayerListener[] playerListeners;
    SimulatorPlayer player;

    player = PlayerTable.getInstance().getPlayer(playerId);
    playerListeners = PlayerTable.getInstance().getPlayerListeners(playerId);

    Object eventData = null;

    // Most names get a Long parsed from param, device and error events keep param as a String, and
    // volumeChanged and sizeChanged get a control from the player. closed or any unknown name
    // passes null data. A non-numeric param throws NumberFormatException, which run prints before
    // it takes the next event.
    if (evt.equals("started")) {
      evt = "started";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("stopped")) {
      evt = "stopped";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("stoppedAtTime")) {
      evt = "stoppedAtTime";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("endOfMedia")) {
      evt = "endOfMedia";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("durationUpdated")) {
      evt = "durationUpdated";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("deviceUnavailable")) {
      evt = "deviceUnavailable";
      eventData = param;
    } else if (evt.equals("deviceAvailable")) {
      evt = "deviceAvailable";
      eventData = param;
    } else if (evt.equals("volumeChanged")) {
      evt = "volumeChanged";
      eventData = player.getControl(1);
    } else if (evt.equals("sizeChanged")) {
      evt = "sizeChanged";
      eventData = player.getControl(64);
    } else if (evt.equals("error")) {
      evt = "error";
      eventData = param;
    } else if (evt.equals("closed")) {
      evt = "closed";
    } else if (evt.equals("recordStarted")) {
      evt = "recordStarted";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("recordStopped")) {
      evt = "recordStopped";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("recordError")) {
      evt = "recordError";
      eventData = param;
    } else if (evt.equals("bufferingStarted")) {
      evt = "bufferingStarted";
      eventData = new Long(Long.parseLong(param));
    } else if (evt.equals("bufferingStopped")) {
      evt = "bufferingStopped";
      eventData = new Long(Long.parseLong(param));
    }

    if (playerListeners != null) {
      for (int i = 0; i < playerListeners.length; i++) {
        playerListeners[i].playerUpdate(player,
                                        evt, eventData);
      }
    }
  }

  public synchronized void start() {
    // A second start without a stop throws, so each start-stop cycle has one worker.
    if (running)
        throw new RuntimeException("Attempt to re-start MMA event handler before stopping it first!");

    running = true;
    mmaThread = new Thread(this);
    mmaThread.start();
  }

  public synchronized  void stop() {
    if (!running) return;

    // mmaThread is kept; the notify below wakes a waiting worker, which then sees that running is
    // false.
    running = false;
    synchronized(pushLock) {
      pushLock.notify();
    }
  }

  public synchronized void releaseResources() {
    MirrorConnection mcon = null;
    try {
      // Sends releasePlayers on connection 1 without reading a response; checked exceptions are
      // dropped and runtime ones are rethrown.
      mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
      mcon.reserve();
      mcon.getMirrorInput();
      MirrorOutputStream mout = mcon.getMirrorOutput();
      mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager",
                              "releasePlayers", true);
      mout.flush();
    } catch (Exception ex) {
      if (ex instanceof RuntimeException) throw (RuntimeException)ex;
    } finally {
      try {
	  // Release failures are swallowed so they cannot replace an exception rethrown above.
	  mcon.release();
      } catch (Exception exp) {
      }
    }
  }

  private Event popEvent() {
    Event e = null;
    synchronized(pushLock) {
      // Waits while the queue is empty, the handler is running and this thread is still the
      // worker.
      while (pendingEvents.size() == 0 && running && mmaThread == Thread.currentThread()) {
        try {
          pushLock.wait();
        } catch (Exception exp) {}
      }
      // Null when woken with nothing queued, or when a newer worker has replaced this thread, even
      // if events remain.
      if (pendingEvents.size() == 0 || mmaThread != Thread.currentThread())
          return null;
      e = (Event)pendingEvents.elementAt(0);
      pendingEvents.removeElementAt(0);

      pushLock.notify();
      return e;
    }
  }

  public void run() {
    while (running) {
      Event e = popEvent();
      // Checked again after waking, so an event popped after stop is discarded; null means the
      // handler was stopped, or restarted on a newer thread.
      if (!running || e == null)
          return;

      try {
        // Payload order is the player id, then the event name, then its parameter.
        int playerID = e.readInt();
        String evt   = e.readUTF();
        String param = e.readUTF();

        handleEvent0(playerID, evt, param);
      } catch (RuntimeException ex) {
        ex.printStackTrace();
      }
    }
  }
}
