package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.widgets.TickerStub;

import java.util.Vector;

public class Ticker
{

    /**
     * The ticker text as set.
     */
    private String message;

    /**
     * The displayed text string, with line feeds replaced by spaces.
     */
    private String displayedMessage;

    /**
     * Represents location of text during scrolling.
     */
    private int messageLoc;

    /**
     * Represents width of text.
     */
    private int messageWidth;

    /**
     * Represents the preferred height.
     */
    final static int PREFERRED_HEIGHT = 14;

    /**
     * Represents the height of decoration at top and bottom of ticker.
     */
    final static int DECORATION_HEIGHT = 2;

    /**
     * Collection of owners.
     */
    private Vector owners = new Vector();

    int activity = 0;

    /* MIDP Methods */

    /**
     * Construct a new Ticker object.
     */
    public Ticker(String str)
    {
        synchronized(Display.LCDUILock)
        {
            setupText(str);
        }
    }

    /**
     * Sets the ticker text.
     */
    public void setString(String str)
    {
        synchronized(Display.LCDUILock)
        {
            setupText(str);
        }
    }

    /**
     * Gets the ticker text.
     */
    public String getString()
    {
        return message;
    }



    /**
     * Can be used to reset ticker state.
     */
    void reset()
    {
        // Puts the text start at the display width, the right edge of the screen.
        messageLoc = Device.getDisplayWidth();
    }

    /**
     * Can be used to add an owner.
     */
    void addOwner(Displayable d)
    {
        owners.addElement(d);
    }

    /**
     * If not present, does nothing.
     */
    void removeOwner(Displayable d)
    {
        if (owners.contains(d))
        {
            // Only the last occurrence is removed, so an owner added twice remains once.
            owners.removeElementAt(owners.lastIndexOf(d));
        }
    }

    /**
     * Start to render ticker string.
     */
    void start()
    {
        TickerStub.setTicker(this, displayedMessage);
    }

    /**
     * Stop rendering ticker string.
     */
    void cancel()
    {
        TickerStub.removeTicker(this);
    }

    /**
     * Common code shared between constructor and setString()
     */
    private final void setupText(String message)
    {
        // A null text is rejected, both on construction and in setString.
        if(message == null)
        {
            throw new NullPointerException();
        }
        StringBuffer msg = new StringBuffer(message);
        int offset = 0;
        boolean modified = false;
        // Each line feed becomes a space in the displayed copy only. For example, "a\nb" shows "a
        // b", while getString still returns the original.
        while((offset = message.indexOf('\n', offset)) != -1)
        {
            msg.setCharAt(offset++, ' ');
            modified = true;
        }
        this.message = message;
        displayedMessage = (modified == true)? msg.toString() : message;
        // A running ticker (activity above 0) is restarted so the new text is shown.
        if(activity > 0)
        {
            cancel();
            start();
        }
    }
}
