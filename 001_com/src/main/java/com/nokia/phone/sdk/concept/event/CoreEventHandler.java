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
 * 
 * The core event handler that receives events, both from
 * the VM and the MIDP display manager admin objects.  
 * These events are then passed back to the appropriate
 * admin objects. Pending events are held on a MIDP event
 * queue and dispatched by a dedicated event thread, or
 * pumped explicitly through pumpEvents().
 */
public class CoreEventHandler implements EventHandler
{
   /**
    * Pending events are funnelled through the MIDP event queue and dispatched under eventLock, so
    * display manager calls from different sources never overlap.
    */
   private static final int HANDLER_CATEGORY = 0;
   private EventQueue   vmEventQueue;
   private MIDPEventQueue eventQueue;
   private DisplayManager displayManager;
   private Object         eventLock;
   private Thread eventThread;
   private boolean inMenu;
   private Thread vmEventThread;
   private VMEventHandler vmEventHandler;
   private QueuedEventHandler queuedEventHandler;
   private boolean firstPump = false;
   
   /**
    * Default constructor
    */
   public CoreEventHandler()
   {
      
   }
   
   
   /**
    * Starts the Core Event Handler and initialises all of the 
    * relevant Event Handlers
    */
   public void start()
   {
      // The display manager must be set before either thread starts, because both threads dispatch
      // into it.
      displayManager = DisplayManagerBin.getDisplayManager();
      eventLock = new Object();
 
      try
      {
         // The QueuedEventHandler constructor creates eventQueue. It has to run before the VM
         // thread starts, because that thread pushes every VM event into eventQueue.
         queuedEventHandler = new QueuedEventHandler();
         eventThread = new Thread(queuedEventHandler);
         eventThread.start();
      }
      catch (Throwable t)
      {
         // A failure here is only printed. eventThread or queuedEventHandler may then stay null,
         // and pumpEvents and isDispatchThread depend on them.
         t.printStackTrace();
      }
      
      try
      {
         // vmEventQueue is created inside this thread's run(), not here. Until that happens,
         // handleEvent drops events.
         vmEventHandler = new VMEventHandler();
         vmEventThread = new Thread(vmEventHandler);
         vmEventThread.start();
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
   }
   
   /**
    * Stops the Core Event Handler, currently does nothing
    */
   public void stop()
   {
      
   }
   
   public void releaseResources()
   {
            
   }
   
   /**
    * Clears the System Screen by leaving menu mode and
    * dismissing the command menu
    */
   public void clearSystemScreen()
   {  
     // Leaving menu mode here means the next command event is treated as an ordinary command, not
     // a menu exit.
     inMenu = false;
     CommandSet.dismissMenu();
   }
   
   
   /**
    * Is the current thread the dispatch thread
    * @return true if the current thread is the dispatch thread
    * @return false if the current thread is not the dispatch thread
    */
   public boolean isDispatchThread()
   {
      // Only the thread started in start() counts. A thread calling pumpEvents is not the dispatch
      // thread even while it dispatches events.
      return Thread.currentThread() == eventThread;
   }
   
   /**
    * Pumps events from the MIDP event queue, whilst the condition
    * is satisfied, and dispatches them.
    * @param c The condition needed to continue processing events
    */
   public void pumpEvents(Conditional c)
   {
      // Wakes the VM thread if it is waiting on a previous event. The next VM event can then reach
      // the queue while this caller pumps.
      vmEventHandler.proceed();
      
      // pumpOneEvent can block until something is pending, so the condition is re-checked only
      // after at least one event has been handled.
      while (c.evaluate())
         queuedEventHandler.pumpOneEvent();
   }
   
   /**
    * Handles the posting of an event, by posting it on
    * the VM event queue, so that it can be processed
    * at the appropriate time (i.e. pumpEvents())
    * @param evt The event to handle
    */
   public void handleEvent(Event evt)
   {
       // The VM queue is null until the VM thread has started running, and events posted before
       // then are dropped.
       if( vmEventQueue != null ){
           vmEventQueue.push(evt);
       }
   }

   /**
    * Handles the posting of an key event
    * @param type The type of event that has occurred
    * @param inputSequence The input method text, used when type is IME
    * @param code The keycode of the event
    */
   void keyEvent(int type, String inputSequence, int code)
   {
     try
     {
         // IME carries input method text rather than a key code, so the code argument is
         // ignored.
         if( type == IME ){
             // inputMethod call
             synchronized (eventLock)
             {
                 displayManager.inputMethodEvent( inputSequence );
             }
             
         } else {
                 
              // For SYSTEM_KEY_END, only RELEASED ends the current application. Other types for that
              // key go through as ordinary key events.
              if( Device.getSystemKey(code) == SYSTEM_KEY_END && type == RELEASED )
              {
                  synchronized (eventLock)
                  {
                     displayManager.killCurrent();
                  }
              }  
              else
              {
                 synchronized (eventLock)
                 {
                    displayManager.keyEvent(type, code);
                 }
              }
         }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }    
     
   }


   /**
    * Handles the posting of an pointer event
    * @param type The type of event that has occurred
    * @param x The x location of the event
    * @param y The y location of the event
    */
   void pointerEvent(int type, int x, int y)
   {   
     try
     {
         synchronized (eventLock)
         {
            displayManager.pointerEvent(type, x, y);
         }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }
   }

   /**
    * Handles the posting of an command event
    * @param code The unique code of the event that has occurred
    */
   void commandEvent(int code)
   {   
      try
      {
            synchronized (eventLock)
            {
                // Code -1 only opens the command menu. It sets menu mode and is not passed on to
                // any listener.
                if(code == -1)
                {   
                   CommandSet.paintMenu();
                   inMenu = true;
                   return;
                }
                else if(inMenu)
                    inMenu = false;
                
                // Negative codes other than -6 and -7 are dropped after menu mode is cleared. Only
                // non-negative codes, -6 and -7 reach the handlers.
                if(code<0 && code!=-6 && code!=-7)
                    return;
                
                // The window manager gets the command first. If it consumes the command, the
                // display manager never sees it.
                if(WindowManager.getInstance().handleCommandEvent(code))
                    return;
                
                displayManager.commandAction(code);
            }
      }
      catch(Throwable t)
      {
          // errors in command handling are ignored
      }
   }

   /**
    * Handles the posting of system event
    * @param code The unique code of the system event that has occurred
    */
   void systemEvent(int code)
   {  
      try
      {
            synchronized (eventLock)
            {
               // Other codes are ignored.
               switch (code)
               {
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
               }
            }
      }
      catch (Throwable t) 
      {
          t.printStackTrace();   
      }
   }

  
   /**
    * Handles the posting of a screen change event
    * @param oldDisplay The display owning the new screen
    * @param newScreen The new screen to switch to 
    */
   void screenChangeEvent(Display oldDisplay, Displayable newScreen)
   {  
     try
     {
         synchronized (eventLock)
         {
            displayManager.screenChange(oldDisplay, newScreen);
         }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }
   }

   /**
    * Handles the posting of a repaint event
    * @param x The left edge of the repaint area
    * @param y The top edge of the repaint area
    * @param w The right edge of the repaint area
    * @param h The bottom edge of the repaint area
    * @param c The component being repainted
    */
   void repaintScreenEvent(int x, int y, int w, int h, Object c)
   {  
     try
     {
        synchronized (eventLock)
        {
           // A WindowManagerEventHandler target repaints all windows and refreshes a fixed area,
           // whatever rectangle was requested.
           if( c instanceof WindowManagerEventHandler ){
              WindowManager.getInstance().handlePaint();
              GDIGraphics.refresh(0, 0, 176, 208);
           } 
           else if( !WindowManager.getInstance().hasVisibleWindows() )
           {
              displayManager.repaint(x, y, w, h, c);
           }
        }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }

   }


   /**
    * Handles the posting of a callSerially
    */
   void callSeriallyEvent()
   {     
     try
     {
         synchronized (eventLock)
         {    
              displayManager.callSerially();
         }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }
   }


   /**
    * Handles the posting of an invalidate event
    * @param item The item that has become invalid
    */
   void validateEvent(Item item)
   {
     try
     {
         synchronized (eventLock)
         {    
              displayManager.callInvalidate(item);
         }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }
   }

  /**
    * Handles the posting of an itemStateChanged event
    * @param item The item whose state has changed
    */
   void itemStateChangedEvent(Item item)
   {
     try
     {
         synchronized (eventLock)
         {    
              displayManager.callItemStateChanged(item);
         }
     }
     catch (Throwable t)
     {
         t.printStackTrace();
     }
   }
   

   /**
    * Handles the posting of an unknown event
    */
   void unknownVMEvent(Event evt)
   {
      System.err.println("Unknown VM Event: " + evt.getID() );
   }

   /**
    * Schedules a screen change event
    * @param oldDisplay The display owning the new screen
    * @param d The screen change
    */
   public void scheduleScreenChange(Display oldDisplay, Displayable d)
   {
      // Scheduling only fills a slot and wakes the event thread. The change itself happens later
      // on the dispatch thread.
      eventQueue.push(oldDisplay, d);
   }

   /**
    * Schedules a repaint event
    * @param x The x location
    * @param y The y location
    * @param w The width of the repaint area
    * @param h The height of the repaint area
    * @param c The component to repaint
    */
   public void scheduleRepaint(int x, int y, int w, int h, Object c)
   {
      eventQueue.push(x, y, w, h, c);
   }

   /**
    * Schedules a callSerially event
    */
   public void scheduleCallSerially()
   {
      eventQueue.push();
   }

   /**
    * Schedules an invalidate event
    * @param item The item to repaint
    */
   public void scheduleInvalidate(Item item)
   {
      eventQueue.push(item, true);
   }

   /**
    * Schedules an itemChangedState event
    * @param item The item that has changed state
    */
   public void scheduleItemStateChanged(Item item)
   {
      eventQueue.push(item, false);
   }
   
   /**
    * Dispatches any repaint request pending on the MIDP event queue
    */
   public void serviceRepaints()
   {
      try
      {
           // Runs on the caller's thread, so the merged repaint is delivered at once and the
           // dispatch thread does not deliver it again.
           eventQueue.serviceRepaints();
      }
      catch (Throwable t)
      {
          t.printStackTrace();
      }
   }
   
   /**
    * The MIDPEventQueue class holds the pending MIDP events, one slot
    * per event type, so that they can be retrieved and dispatched at
    * the appropriate time.  Repaint requests are merged into a single
    * bounding area before being dispatched.
    */
   class MIDPEventQueue
   {
     /**
      * paintX1 == -1 marks "no repaint pending". Coordinates are stored as left, top, right and
      * bottom edges.
      */
     int paintX1, paintY1, paintX2 = -1, paintY2 = -1;
      Object paintTarget;
      Object qLock; 
      Event  vmEvent;
      Display parentOfNextScreen;
      Displayable nextScreen;
      boolean callSeriallyPending;
      boolean invalidatePending;
      Item invalidItem;
      Item changedItem;
      
      MIDPEventQueue()
      {
         qLock = new Object();
         // The field initialisers leave paintX1 and paintY1 at 0, which would look like a pending
         // repaint. All four are reset to the -1 marker here.
         paintX1 = paintY1 = paintX2 = paintY2 = -1;
      }

      /**
       * Services the repaint request, which means that the 
       * grouped repaint events are sent onto the Event handler
       * and these are then passed onto the appropriate Admin
       * object for handling
       */
      public void serviceRepaints()
      {
         int x1 = 0, y1 = 0, x2, y2;
         Object target;
           
         synchronized (qLock)
         {
            // No pending repaint, so nothing is dispatched.
            if (paintX1 == -1)
               return;
               
            x1 = paintX1;
            y1 = paintY1;
            x2 = paintX2;
            y2 = paintY2;
            target = paintTarget;
            // The area is cleared while qLock is still held, so a repaint pushed during dispatch
            // starts a new area instead of being lost.
            paintX1 = paintY1 = paintX2 = paintY2 = -1;
            paintTarget = null;
         }
      
         // Dispatched outside qLock, because repaintScreenEvent takes eventLock and new events may
         // be pushed while it runs.
         repaintScreenEvent(x1, y1, x2, y2, target);
      } 
      
      /**
       * Pushes a VM Event onto the queue and notifies the
       * event handler that a new event has been placed on
       * the event queue
       * @param e The event to place on the queue
       */
      protected void push(Event e)
      {
         synchronized (qLock)
         {
             // A single slot is enough, because the VM thread waits for proceed() before pushing
             // the next VM event.
             vmEvent = e;
         }
         
         // The slot has to be filled before process() notifies. tryToSleep checks the slots under
         // the same monitor, so the wake-up cannot fall between its check and its wait.
         queuedEventHandler.process();
      }
      
      /**
       * Pushes a callSerially onto the queue and notifies
       * the event handler that a new event has been 
       * placed on the event queue
       */
      protected void push()
      {
         synchronized (qLock)
         {
             callSeriallyPending = true;
         }

         queuedEventHandler.process();
      }
      
      /**
       * Pushes a invalidate event or an itemStateChanged event
       * onto the event queue and notifies the event handler
       * that a new event is now pending
       * @param item The component which is invalid or
       *             which has undergone a state change
       */
      protected void push(Item item, boolean invalidate)
      {
         synchronized (qLock)
         {
             // An invalidate is tracked by its own flag, so it is pending even for a null item. A
             // state change is tracked only by a non-null changedItem, so a null item is not
             // recorded.
             if (invalidate)
             {
                 invalidatePending = true;
                 invalidItem = item;
             }
             else
             {
                changedItem = item;
             }
         }
         
         queuedEventHandler.process();
      }
      
      /**
       * Pushes a screen change event onto the event queue
       * and notifies the event handler that a new event 
       * is pending
       * @param oldDisplay The display owning the new screen
       * @param newScreen The new screen to be displayed
       */
      protected void push(Display oldDisplay, Displayable newScreen)
      {
         synchronized (qLock)
         {
            // Only the latest screen change is kept. A second push before dispatch replaces the
            // first.
            parentOfNextScreen = oldDisplay;
            nextScreen = newScreen;
         }
         
         queuedEventHandler.process();
      }
      
      /**
       * Pushes a repaint event onto the event queue and
       * notifies the event handler, however the paint requests
       * are grouped to ensure that numerous small repaints
       * events do not impact performance.
       */
      protected void push(int x1, int y1, int x2, int y2, Object c)
      {
         try
         {
            // convert width and height into right and bottom edges
            x2 += x1;
            // Width and height become edges here. For example, x=10 and w=20 give x2=30.
            y2 += y1;
        
            // Clamping happens after the right edge is computed, so x=-5 and w=20 give 0..15.
            // Right and bottom edges are not clamped.
            if( x1 < 0 )
               x1 = 0;
            
            if( y1 < 0 )
               y1 = 0;
            
    
            synchronized (qLock)
            {
               if (paintX1 == -1)
               {
                  paintX1 = x1;
                  paintY1 = y1;
                  paintX2 = x2;
                  paintY2 = y2;
                  paintTarget = c;
               }
               else
               {
                  // Merges into the smallest rectangle covering both. For example, (0,0,10,10)
                  // plus (20,20,30,30) gives (0,0,30,30).
                  if (paintX1 > x1)
                     paintX1 = x1;
                  if (paintY1 > y1)
                     paintY1 = y1;
                  if (paintX2 < x2)
                     paintX2 = x2;
                  if (paintY2 < y2)
                     paintY2 = y2;
                  // After a merge the requests may have had different targets, so the target is
                  // set to null.
                  paintTarget = null;
               }
            }
         }
         catch( Throwable t)
         {
             t.printStackTrace();
         }    
     
        queuedEventHandler.process();
      }
   }
   
   /**
    * QueueEventHandler used for managing events on the MIDP event queue.
    */
   class QueuedEventHandler implements Runnable
   {
       /**
        * x2 is already -1 from its initialiser. All four edges start at the "no repaint" marker.
        */
       public QueuedEventHandler(){
           x1 = -1;
           y1 = -1;
           y2 = -1;
           target = null;
           // This is a side effect on the outer class: the queue exists only once this handler has
           // been created.
           eventQueue = new MIDPEventQueue();     
       }
       
       protected synchronized void process()
       {
          try
          {
             // Wakes one thread waiting in tryToSleep, either the event thread or a caller of
             // pumpOneEvent.
             notify();
          }
          catch (Exception e)
          {
             e.printStackTrace();
          }
       }
       
       protected synchronized void tryToSleep()
       {
          // Sleeps only when every slot is empty. The wait is not looped, so an early wake-up just
          // causes one empty pass.
          if( eventQueue.nextScreen == null
                  && eventQueue.paintX1 == -1
                  && !eventQueue.callSeriallyPending
                  && !eventQueue.invalidatePending
                  && eventQueue.changedItem == null
                  && eventQueue.vmEvent == null){  
             try
             {
                 wait();
             }
             catch (Exception e)
             {
                 e.printStackTrace();
             }
          }
       }
       
       int type = 0;
       Display parentOfNextScreen = null;
       Displayable nextScreen = null;
       boolean callSerially = false, validate = false;
       Item validateItem = null, changedItem = null;
       /**
        * These fields keep values taken from the queue until they are dispatched. x1 == -1 means
        * no repaint is pending.
        */
       int x1, y1, x2 = -1, y2;
       Object target;
       
       public void pumpOneEvent(){
           tryToSleep();
           
           synchronized (eventLock)
           {
           
           if (eventQueue.vmEvent != null)
           {
              Event vmEvent;
              vmEvent = eventQueue.vmEvent;
              eventQueue.vmEvent = null;
              
              switch (vmEvent.getID())
              {
                 case KEY_EVENT:
                    // Fields must be read in the order they were written. A key event is the type
                    // followed by either a UTF string (IME) or an int code.
                    type = vmEvent.readInt();
                    
                    if( type == IME ){
                        // inputMethod
                        keyEvent(type, vmEvent.readUTF(), 0);
                    } else {
                        keyEvent(type, null, vmEvent.readInt());
                    }
                    break;

                 case POINTER_EVENT:
                    // Java evaluates the arguments left to right, so the reads return type, x and
                    // y in stream order.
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
              
              // Lets the VM thread push its next event, now that this one has been handled.
              vmEventHandler.proceed();
           }
           
           synchronized (eventQueue.qLock)
           {
               // Pick up any screen changes
               if (eventQueue.nextScreen != null)
               {
                   parentOfNextScreen = eventQueue.parentOfNextScreen;
                   nextScreen = eventQueue.nextScreen;
                   eventQueue.nextScreen = null;
                   // A screen change discards any pending repaint, and in that pass only the
                   // screen change is taken.
                   eventQueue.paintX1 = eventQueue.paintY1 = eventQueue.paintX2 = eventQueue.paintY2 = -1;
                   eventQueue.paintTarget = null;
               }
               else
                 // If no screen changes, pick up any repaints
                 if (eventQueue.paintX1 != -1)
               {
                     x1 = eventQueue.paintX1;
                     y1 = eventQueue.paintY1;
                     x2 = eventQueue.paintX2;
                     y2 = eventQueue.paintY2;
                     target = eventQueue.paintTarget;
                     eventQueue.paintX1 = eventQueue.paintY1 = eventQueue.paintX2 = eventQueue.paintY2 = -1;
                     eventQueue.paintTarget = null;
               }
               
               if( eventQueue.callSeriallyPending )
               {
                   callSerially = true;
                   eventQueue.callSeriallyPending = false;
               }
               
               if( eventQueue.invalidatePending )
               {
                   validate = true;
                   validateItem = eventQueue.invalidItem;
                   eventQueue.invalidItem = null;
                   eventQueue.invalidatePending = false;
               }
               
               if( eventQueue.changedItem != null ){
                   changedItem = eventQueue.changedItem;
                   eventQueue.changedItem = null;
               }
           }

           // Dispatch happens outside qLock so handlers can schedule new events. The order is
           // fixed: screen change, repaint, callSerially, validate, item state change.
           if (nextScreen != null)
           {
               screenChangeEvent(parentOfNextScreen, nextScreen);
               parentOfNextScreen = null;
               nextScreen = null;
           }
           
           if (x1 != -1)
           {
               repaintScreenEvent(x1, y1, x2, y2, target);
               x2 = y2 = x1 = y1 = -1;
               target = null;
           }
           
           if (callSerially)
           {
               callSeriallyEvent();
               callSerially = false;
           }
           
           if (validate)
           {
               validateEvent(validateItem);
               validateItem = null;
               validate = false;
           }
           
           if (changedItem != null)
           {
               itemStateChangedEvent(changedItem);
               changedItem = null;
           }
           }
       }
       
       /**
        * Dispatch loop of the event thread. It also delivers itemStateChanged events.
        */
       public void run()
       {
          while (true)
          {
             try
             {
                 tryToSleep();
                 
                 synchronized (eventLock)
                 {
                 
                 // VM events are handled before the MIDP slots on each pass.
                 if (eventQueue.vmEvent != null)
                 {
                     Event vmEvent;
                     vmEvent = eventQueue.vmEvent;
                     eventQueue.vmEvent = null;
                     
                     switch (vmEvent.getID())
                     {
                        case KEY_EVENT:
                           type = vmEvent.readInt();
                           
                           if( type == IME ){
                               // inputMethod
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
                     
                     // Releases the VM thread only after the event has been fully dispatched.
                     vmEventHandler.proceed();
                  }
                  
                  synchronized (eventQueue.qLock)
                  {
                      // Pick up any screen changes
                        if (eventQueue.nextScreen != null)
                        {
                            parentOfNextScreen = eventQueue.parentOfNextScreen;
                            nextScreen = eventQueue.nextScreen;
                            eventQueue.nextScreen = null;
                            eventQueue.paintX1 = eventQueue.paintY1 = eventQueue.paintX2 = eventQueue.paintY2 = -1;
                            eventQueue.paintTarget = null;
                        }
                        else
                          // If no screen changes, pick up any repaints
                          if (eventQueue.paintX1 != -1)
                        {
                              x1 = eventQueue.paintX1;
                              y1 = eventQueue.paintY1;
                              x2 = eventQueue.paintX2;
                              y2 = eventQueue.paintY2;
                              target = eventQueue.paintTarget;
                              eventQueue.paintX1 = eventQueue.paintY1 = eventQueue.paintX2 = eventQueue.paintY2 = -1;
                              eventQueue.paintTarget = null;
                        }
                        
                        if( eventQueue.callSeriallyPending )
                        {
                            callSerially = true;
                            eventQueue.callSeriallyPending = false;
                        }
                        
                        if( eventQueue.invalidatePending )
                        {
                            validate = true;
                            validateItem = eventQueue.invalidItem;
                            eventQueue.invalidItem = null;
                            eventQueue.invalidatePending = false;
                        }
                        
                        if( eventQueue.changedItem != null ){
                            changedItem = eventQueue.changedItem;
                            eventQueue.changedItem = null;
                        }
                  }
 
                     if (nextScreen != null)
                     {
                         screenChangeEvent(parentOfNextScreen, nextScreen);
                         parentOfNextScreen = null;
                         nextScreen = null;
                     }
                     
                     if (x1 != -1)
                     {
                         repaintScreenEvent(x1, y1, x2, y2, target);
                         x1 = -1;
                         y1 = -1;
                         x2 = -1; 
                         y2 = -1;
                         target = null;
                     }
                     
                     if (callSerially)
                     {
                         callSeriallyEvent();
                         callSerially = false;
                     }
                     
                     if (validate)
                     {
                         validateEvent(validateItem);
                         validateItem = null;
                         validate = false;
                     }
                     
                     if (changedItem != null)
                     {                
                         itemStateChangedEvent(changedItem);
                         changedItem = null;
                    }
                 }
             }
             catch (Throwable t)
             {
                 t.printStackTrace();
             }
          }
       }
   }
   
   /**
    * EventHandler used for VM Events: it takes each event off the VM
    * event queue, hands it to the MIDP event queue and waits until
    * that event has been processed before taking the next one.
    */
   class VMEventHandler implements Runnable
   {
      /**
       * Releases run(), which waits after handing each event to the MIDP queue.
       */
      protected synchronized void proceed()
      {
         try
         {
            notify();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
    
      public void run()
      {
         // Created on this thread before the loop, and handleEvent drops events until then.
         vmEventQueue = new EventQueue(15); 
         Event evt;
        
         while (true)
         {
            try
            {
               evt = vmEventQueue.pop(); 
               
               // The push and the wait happen under the same monitor. proceed() cannot notify
               // until wait() has released it, so a quickly handled event cannot leave this thread
               // waiting forever.
               synchronized (this)
               {
                  eventQueue.push(evt);
                  
                  try
                  {
                     wait();
                  }
                  catch (Throwable t)
                  {
                     t.printStackTrace();
                  }
               }
            }
            catch (Throwable t)
            {
               t.printStackTrace();
            }
         }
      }
   }
}
