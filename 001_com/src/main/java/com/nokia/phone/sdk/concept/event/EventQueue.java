/*
 * Fixed-capacity circular queue of events for use across threads: push blocks while full and pop
 * blocks while empty, each waking the other through notify on the queue's monitor, and peek
 * returns the oldest event without removing it, or null.
 */
package com.nokia.phone.sdk.concept.event;

public class EventQueue
{
    private Event[] evtData;
    private int size;
    private int head;
    private int tail;

    public EventQueue(int size)
    {
        this.size = size;
        evtData = new Event[size];
    }

    public synchronized void push(Event evt)
    {
        // One slot always stays empty so that full and empty differ: with size 4, at most 3 events
        // fit.
        while (((head + 1) % size) == tail)
        {
            try
            {
                wait();
            } catch (Exception exp)
            {
            }
        }

        evtData[head] = evt;
        head++;
        if (head == size)
        {
            head = 0;
        }
        notify();
    }

    public synchronized Event pop()
    {
        while (head == tail)
        {
            try
            {
                wait();
            } catch (Exception exp)
            {};
        }


        Event evt = evtData[tail];
        evtData[tail] = null;

        tail++;
        if (tail == size)
        {
            tail = 0;
        }

        notify();
        return evt;
    }

    public synchronized Event peek()
    {
        if (head == tail)
        {
            return null;
        }

        return evtData[tail];
    }
}
