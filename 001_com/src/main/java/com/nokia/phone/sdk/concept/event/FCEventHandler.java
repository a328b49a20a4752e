/*
 * Event handler that accepts each event and lifecycle call and does nothing with them.
 */
package com.nokia.phone.sdk.concept.event;

public class FCEventHandler implements EventHandler
{
    public FCEventHandler()
    {
        
    }

    public void handleEvent(Event evt)
    {
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public void releaseResources()
    {
    }
}
