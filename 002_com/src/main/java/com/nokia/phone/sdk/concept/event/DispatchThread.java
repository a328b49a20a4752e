package com.nokia.phone.sdk.concept.event;

/**
 * Reads events until slot -1 or a failure to get one, then wakes any caller waiting in exitInternal.
 * An event that fails in its handler, or whose slot has no handler, is dropped.
 */
class DispatchThread extends Thread {
   private final EventDispatcher dispatcher;

   DispatchThread(EventDispatcher dispatcher) {
     this.dispatcher = dispatcher;
   }
   public void run() {
     dispatcher.running = true;
     try {
       while (true) {
         Event evt = dispatcher.getEvent();
         if (evt.getHandlerSlot() == -1) {
           //lets exit
           dispatcher.running = false;
           break;
         }
         // Slot -2 goes to the window manager handler, which is kept outside the handlers array.
         // Any other slot indexes the array directly.
         try {
         if (evt.getHandlerSlot() == -2)
           dispatcher.wmeh.handleEvent(evt);
         else
         dispatcher.handlers[evt.getHandlerSlot()].handleEvent(evt);
         } catch (Exception dropped) {
         }
       }
     } catch (Exception ex) {
       dispatcher.running = false;
     }

     // The notify and the flag change happen under one lock. So exitInternal is either woken or
     // sees the flag false and skips its wait.
     synchronized(dispatcher.exitInternalLock) {
       dispatcher.exitInternalLock.notify();
       dispatcher.useExitInternalWait = false;
     }
   }
 }
