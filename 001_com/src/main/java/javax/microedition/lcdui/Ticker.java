/*
 * Holds a ticker's text plus a copy for scrolling with each newline replaced by a space, and hands
 * that copy to TickerStub when started. Text changes take Display.LCDUILock, reject null before
 * anything changes, and restart the ticker when activity is above zero so the stub gets the new
 * text. Owners are kept in a list that may hold the same displayable more than once.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.widgets.TickerStub;

import java.util.Vector;

public class Ticker {

    private String text;

    private String scrollText;

    private int displayWidth;

    private int scrollOffset;

    static final int scrollStepWidth = 14;

    static final int scrollSpacing = 2;

    private Vector owners = new Vector();

    int activity = 0;

    public Ticker(final String text) {
        synchronized (Display.LCDUILock) {
            setupText(text);
        }
    }

    public void setString(final String text) {
        synchronized (Display.LCDUILock) {
            setupText(text);
        }
    }

    public String getString() {
        return text;
    }

    void reset() {
        displayWidth = Device.getDisplayWidth();
    }

    void addOwner(final Displayable owner) {
        owners.addElement(owner);
    }

    void removeOwner(final Displayable owner) {
        // Removes only the last occurrence, so a displayable added twice stays registered once.
        if (owners.contains(owner)) owners.removeElementAt(owners.lastIndexOf(owner));
    }

    void start() {
        TickerStub.setTicker(this, scrollText);
    }

    void cancel() {
        TickerStub.removeTicker(this);
    }

    private final void setupText(final String text) {
        if (text == null) throw new NullPointerException();

        StringBuffer scrollBuffer = new StringBuffer(text);
        boolean startTicker = false;
        // Each newline becomes a space at the same index, so lengths match; "a\nb" scrolls as "a
        // b" while getString still returns the original.
        for (int position = 0; (position = text.indexOf('\n', position)) != -1; ++position) {
            scrollBuffer.setCharAt(position, ' ');
            startTicker = true;
        }
        this.text = text;
        scrollText = (startTicker ? scrollBuffer.toString() : text);
        // Cancel-then-start hands TickerStub the new scroll text when activity is above zero;
        // otherwise the new text is only stored.
        if (activity > 0) {
            cancel();
            start();
        }
    }
}
