package com.nokia.phone.sdk.concept.event;

import com.nokia.phone.sdk.concept.main.MIDPMain;
import com.nokia.phone.sdk.concept.ui.widgets.WindowManager;

import java.util.Vector;

/**
 * Queues incoming window manager events and dispatches them on its own
 * thread, either to the WindowManager or, for repaint requests, to the
 * core event handler.
 */
public class WindowManagerEventHandler implements EventHandler, Runnable {
  /**
   * Key, pointer, command and foreground/background events go to WindowManager. ID -100 triggers a
   * repaint through the core handler.
   */
  private Object evtLock = new Object();
  private volatile Thread wndThread;
  private Vector queue = new Vector(10);
  private volatile boolean running;

  public WindowManagerEventHandler() {
    // The thread starts at construction, and later start calls are ignored while it runs.
    start();
  }

  public void handleEvent(Event evt) {
    //simply enqueue
    pushEvent(evt);
  }

  public void start() {
    if (running) return;
    running = true;
    wndThread = new Thread(this);
    wndThread.start();
  }

  public void stop() {
    if (!running) return;
    running = false;
    synchronized(evtLock) {
      wndThread = null;
      evtLock.notify();
    }
  }

  public void releaseResources() {
  }

  private Event popEvent() {
    Event e = null;
    synchronized(evtLock) {
      while (queue.size() <= 0 && wndThread == Thread.currentThread()) {
        try {
          // The 200 ms timeout only rechecks the queue; this loop returns once an event
          // exists or this thread is no longer the dispatcher.
          evtLock.wait(200);
        } catch (Exception exp) {}
      }
      if (wndThread != Thread.currentThread()) return null;
      e = (Event)queue.elementAt(0);
      queue.removeElementAt(0);
      return  e;
    }
  }

  private void pushEvent(Event e) {
    synchronized(evtLock) {
      queue.addElement(e);
      evtLock.notify();
    }
  }

  private void dispatch0() {
    Event e = popEvent();
    if (e == null) return;
    if (e.getID() == KEY_EVENT) {
      try {
        // The payload carries type before keyCode, while handleKeyEvent takes them in the reverse
        // order.
        int  type  = e.readInt();
        int keyCode = e.readInt();
        WindowManager.getInstance().handleKeyEvent(keyCode, type);
      } catch (Exception exp) {
        exp.printStackTrace();
      }
    } else if (e.getID() == -100) {
      // We'll retrigger repaint here
      EventDispatcher edi = MIDPMain.getEventDispatcher();
      if (edi == null) return; //sanity check
      // Relies on slot 0 holding the CoreEventHandler that EventDispatcher registers first.
      CoreEventHandler ceh = (CoreEventHandler)edi.getEventHandler(0);
      ceh.scheduleRepaint(0, 0, 176, 208, this);
      ceh.serviceRepaints();
    } else if (e.getID() == -256) {
      try {
        WindowManager.getInstance().handleForegroundNotify();
      } catch (Exception exp) {
      }
    } else if (e.getID() == -257) {
      try {
        WindowManager.getInstance().handleBackgroundNotify();
      } catch (Exception exp) {
      }
    } else if (e.getID() == COMMAND_EVENT) {
      try {
        int index = e.readInt();
	WindowManager.getInstance().handleCommandEvent(index);
      } catch (Exception exp) {}
    } else if (e.getID() == POINTER_EVENT) {
      try {
        // Payload order is type, x, y. Any failure is dropped silently.
        int type = e.readInt();
        int xpos = e.readInt();
        int ypos = e.readInt();
        WindowManager.getInstance().handlePointerEvent(type, xpos, ypos);
      } catch (Exception ex){}
    }
  }

  /**
   * After stop, the loop ends once dispatch0 returns, without waiting for another event.
   */
  public void run() {
    while (running && wndThread == Thread.currentThread()) dispatch0();
  }
}// end WindowManagerEventHandler
