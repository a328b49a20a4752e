/*
 * A Pane with fixed four-value bounds: Lists and Forms get screenBounds, other non-null objects
 * get canvasBounds, and null gets fullBounds. It allows status and command updates for any object
 * and reports a handler only for Displayables.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.Pane;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * @internal
 */
public class CorePanes extends Pane
{
    private int[] screenBounds = {0, 14, 124, 96};
    private int[] canvasBounds = {0, 14, 128, 96};
    private int[] fullBounds = {0, 0, 128, 128};

    public int[] getDefaultBounds()
    {
        return screenBounds;
    }

    /**
     * Returns the field arrays themselves, so a caller that changes one changes every later
     * result.
     */
    public int[] getBounds(Object object)
    {
        if(object != null)
        {
            if((object instanceof List) || (object instanceof Form))
            {
                return screenBounds;
            }
            else
            {
                return canvasBounds;
            }
        }
        else
        {
            return fullBounds;
        }
    }

    public boolean allowsStatusUpdate(Object object)
    {
        return true;
    }
    public boolean allowsCommandUpdate(Object object)
    {
        return true;
    }
    public boolean hasHandlerForObject(Object object)
    {
        // instanceof is false for null, so null gets no handler.
        if(object instanceof Displayable)
            return true;
        return false;
    }
}
