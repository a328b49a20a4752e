/*
 * Shows an Alert as a blocking modal dialog: show() takes over the display through the
 * DisplayManager using the class-wide security token, then does not return until dispose() clears
 * the pumpEvents flag. On the event dispatch thread it keeps processing events while it waits; on
 * any other thread it sleeps on this object's monitor. dispose() must be called, for example from
 * the alert's command listener, or show() never returns.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.event.Conditional;
import com.nokia.phone.sdk.concept.event.CoreEventHandler;
import com.nokia.phone.sdk.concept.event.EventDispatcher;
import com.nokia.phone.sdk.concept.main.MIDPMain;
import com.nokia.phone.sdk.concept.ui.CommandAccess;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.sun.midp.lcdui.MIDletEventListener;
import com.sun.midp.security.SecurityToken;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ModalAlert implements MIDletEventListener
{
    private Alert alert;
    private CommandAccess commandAccess;
    private DisplayManager displayManager;
    private boolean pumpEvents;
    private Object preemptToken;
    /**
     * Shared by all instances. It is passed to preemptDisplay, so initSecurityToken must run
     * before the first show().
     */
    private static SecurityToken modalAlertClassSecurityToken;

    public static void initSecurityToken(SecurityToken token)
    {
        // The first non-null token is kept, and later calls leave it unchanged.
        if(modalAlertClassSecurityToken != null)
            return;
        else
        {
            modalAlertClassSecurityToken = token;
            return;
        }
    }

    public ModalAlert(String str)
    {
        this(str, null, null, null);
    }

    public ModalAlert(String title, String str, Image alertImage, AlertType alertType)
    {
        alert = new Alert(title, str, alertImage, alertType);
        // With no timeout, the alert never dismisses itself, so show() can end only through
        // dispose().
        alert.setTimeout(Alert.FOREVER);
    }

    public void addCommand(Command command)
    {
        alert.addCommand(command);
    }

    public void removeCommand(Command command)
    {
        alert.removeCommand(command);
    }

    public void setCommandListener(CommandListener listener)
    {
        alert.setCommandListener(listener);
    }

    public void show()
    {
        displayManager = DisplayManagerBin.getDisplayManager();
        EventDispatcher dispatcher = MIDPMain.getEventDispatcher();
        CoreEventHandler eventHandler = (CoreEventHandler)dispatcher.getEventHandler(0);
        synchronized(this)
        {
            // Raised before the alert is shown, because both wait paths below keep looping while
            // this flag is true.
            pumpEvents = true;
        }
        try
        {
            preemptToken = displayManager.preemptDisplay(modalAlertClassSecurityToken, this, alert, true);
        }
        catch(Exception ignored) { }

        // On the dispatch thread keep pumping events until dispose(); otherwise block
        if(eventHandler.isDispatchThread())
        {
            pumpEvents = true;
            // Blocking here would stall the thread that delivers the alert's commands. Instead,
            // events are processed until the Conditional reads false.
            eventHandler.pumpEvents(new Conditional() {

                public boolean evaluate()
                {
                    return pumpEvents;
                }
            });
        } else
        {
            synchronized(this)
            {
                try
                {
                    // The loop rechecks the flag, so a wakeup that comes before dispose() simply
                    // waits again.
                    while(pumpEvents)
                        wait();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Runs after either wait path and gives the display back.
        displayManager.donePreempting(preemptToken);

    }

    public void dispose()
    {
        synchronized(this)
        {
            pumpEvents = false;
            // Wakes a thread blocked in show(). The event-pumping path sees the cleared flag
            // through its Conditional instead.
            notify();
        }
    }

    /**
     * The MIDlet lifecycle callbacks do nothing for a modal alert.
     */
    public void pauseMIDlet(MIDlet midlet)
    {
    }

    public void startMIDlet(MIDlet midlet)
    {
    }

    public void destroyMIDlet(MIDlet midlet)
    {
    }


}
