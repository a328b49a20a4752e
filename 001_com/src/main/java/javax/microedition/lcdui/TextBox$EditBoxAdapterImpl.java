/*
 * Adapter that lets the edit box widget reach its owning TextBox: it forwards display lookup,
 * repaint and system-key queries to the box and Display, records the input mode the widget reports
 * and refreshes the status zone, and updates the box's commands before any screen switch. A
 * content change only triggers a repaint.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.widgets.EditBoxAdapter;

class TextBox$EditBoxAdapterImpl extends EditBoxAdapter {
    private TextBox textBox;

    /**
     * Last input mode the widget reported; TextBox reads it whenever it paints the status zone.
     */
    public int currInpMode;

    TextBox$EditBoxAdapterImpl(final TextBox textBox) {
        this.textBox = textBox;
    }

    public Display getDisplay() {
        return textBox.currentDisplay;
    }

    public void callRepaint() {
        textBox.callRepaint();
    }

    public void notifyContentChanged() {
        callRepaint();
    }

    public int getSystemKey(final int logicalKey) {
        return Display.getSystemKey(logicalKey);
    }

    public void showInputMode(final int inputMode) {
        currInpMode = inputMode;
        if (textBox.currentDisplay != null) textBox.updateStatusZone0();
    }

    public void setCurrent(final Displayable next, final Display display) {
        // Commands are refreshed even when the switch is then skipped because next or display is
        // null.
        if (textBox != null) textBox.updateCommandSet();
        if (next == null) return;
        if (display == null) return;
        display.setCurrent(next);
    }

    public boolean hasIndicators() {
        return textBox.getTitle() == null;
    }
}
