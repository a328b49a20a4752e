/*
 * Routes events fetched over mirror connection 0 to handlers chosen by slot, and tears those
 * handlers down at exit. The constructor registers the core handler in slot 0 and any extra
 * handlers named by configuration. It then starts a DispatchThread that loops on getEvent, sharing
 * the handler array and the running and exit-wait flags with it as package fields. shutdown and
 * exitInternal both release, stop and unregister each handler before sending a request on
 * connection 1, and exitInternal then waits for the dispatch thread to leave its loop.
 */
package com.nokia.phone.sdk.concept.event;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.IOException;

public class EventDispatcher {
  /**
   * Indexed by slot and grown in registerEventHandler, so unused slots are null.
   */
  EventHandler[] handlers = new EventHandler[3];
  WindowManagerEventHandler wmeh;
  private Thread dispatchThread;
  /**
   * DispatchThread writes both flags, and it clears useExitInternalWait under exitInternalLock
   * when its loop ends.
   */
  boolean running, useExitInternalWait = true;
  Object exitInternalLock = new Object();

  public EventDispatcher() {
    wmeh = new WindowManagerEventHandler();
    wmeh.start();
    initializeConnection();
    fetchAndRegisterHandlers();
    // Started last, so no event is fetched before the configured handlers are registered.
    dispatchThread = new DispatchThread(this);
    dispatchThread.start();
  }

  public void registerEventHandler(EventHandler handler, int slot) {
    if (slot < 0 ) throw new IllegalArgumentException("Slot: " + slot + " is not allowed");

    if (slot < handlers.length && handlers[slot] != null)
      throw new IllegalStateException("Slot: " + slot + " is already taken by " + handlers[slot].getClass().getName());
    //if we're above allowable slot lets extend our capacity
    if (slot > handlers.length -1) {
      // Grows to exactly slot+1 entries: slot 5 on a three-entry array gives six entries, with
      // slots 3 and 4 left null.
      EventHandler[] tmp = new EventHandler[slot+1];
      System.arraycopy(handlers, 0, tmp, 0, handlers.length);
      handlers = tmp;
    }
    handlers[slot] = handler;
  }

  public void unregisterEventHandler(int slot) {
    if ( slot < 0 || slot > handlers.length - 1) throw new IllegalArgumentException("Slot: " + slot + " is not allowed");
    else handlers[slot] = null;
  }

  public EventHandler getEventHandler(int slot) {
    // An empty slot gives null, and a slot outside the array throws
    // ArrayIndexOutOfBoundsException.
    return handlers[slot];
  }

  private void initializeConnection() {
    //make sure we obtain first connection
    MEMirrorConnectionPool.getInstance();
  }

  private void fetchAndRegisterHandlers() {
    registerEventHandler(new CoreEventHandler(), 0);
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(0);
    conn.reserve();
    try {
      MirrorOutputStream out = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();
      out.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror",
                             "getAllExtensionProperties", false);
      out.flush();
      in.readResponseHeader();
      if (in.isError()) {
        System.out.println("Error while fetching extension properties");
        System.out.println("-- Target:" + in.getErrorClassName());
        System.out.println("-- Msg   :" + in.getErrorMsg());
      }
      String[] props = in.readStringArray();
      if (props == null || props.length < 2) return;
      int pos = 0;
      // Reads name-value pairs while at least two entries remain: with five entries, pairs 0-1 and
      // 2-3 are read and entry 4 is ignored.
      do {
        String name, value;
        name = props[pos++];
        value = props[pos++];
        if (name.startsWith("extra_api")) {
          try {
            int slot;
            Class apiClazz;

            // Drops the nine-character prefix, so extra_api2 registers the class named by its
            // value in slot 2; a failure here skips only this pair.
            slot = Integer.parseInt(name.substring(9));
            apiClazz = Class.forName(value);
            registerEventHandler((EventHandler)apiClazz.newInstance(), slot);
          } catch (Exception exp) {
            System.out.println("Error while registering event handler:" + value);
            exp.printStackTrace();
          }
        }
      } while ( pos < props.length - 1 );

    } catch (Exception ex) {
      conn.release();
      return;
    } finally {
      conn.release();
    }
  }

  /**
   * Each call holds connection 0 for one request and response, and the Event's handler slot then
   * decides its routing in DispatchThread.
   */
  final Event getEvent() throws IOException {
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(0);
    conn.reserve();
    MirrorOutputStream out = conn.getMirrorOutput();
    MirrorInputStream in = conn.getMirrorInput();
    byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.lcdui.EventQueue",
        "getEvent", false);
    out.writeRequestHeader(reqHdr);
    out.flush();
    in.readResponseHeader();
    Event evt = new Event(in.readByteArray());
    conn.release();
    return evt;
  }

  public void releaseResources() {
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i] != null) handlers[i].releaseResources();
    }
  }

  public void shutdown() {
    releaseResources();
    for (int i = 0; i < handlers.length; i++) {
          if (handlers[i] != null){
            try {
              // If stop throws, unregister is skipped and the handler keeps its slot.
              handlers[i].stop();
              unregisterEventHandler(i);
            } catch(Exception ex) {}
          }
    }
    //now signal that we're ready to exit
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
    try {
      conn.reserve();
      MirrorOutputStream out = conn.getMirrorOutput();
      conn.getMirrorInput();
      byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.lcdui.Device",
          "signalReadyToShutdown", true);
      // The request is flushed, but no response is read.
      out.writeRequestHeader(reqHdr);
      out.flush();
    } catch (Exception ex) {
    } finally {
      conn.release();
    }
  }

  public void exitInternal() {
    // Skipped once the dispatch thread has cleared running.
    if (running) {
      releaseResources();
      for (int i = 0; i < handlers.length; i++) {
        if (handlers[i] != null){
          try {
            handlers[i].stop();
            unregisterEventHandler(i);
          } catch(Exception ex) {}
        }
      }
      //now signal that we're ready to exit
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      try {
        conn.reserve();
        MirrorOutputStream out = conn.getMirrorOutput();
        conn.getMirrorInput();
        byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.mirrors.lcdui.Device",
                               "exitInternal", true);
        out.writeRequestHeader(reqHdr);
        out.flush();
      } catch (Exception ex) {

      } finally {
        conn.release();
      }

      //wait until the dispatch thread has left its loop
      synchronized(exitInternalLock) {
        // Checked under the same lock the dispatch thread notifies on, so a thread that has
        // already finished is not waited for.
        if (useExitInternalWait) {
          try {
            exitInternalLock.wait();
          } catch (Exception ex) {
          }
        }
      }
    }
  }

} // end EventDispatcher
