/*
 * Text-client side of the TextHandler link: it stores the constraints, input mode and allowed
 * modes the handler works with, forwards entered keys to the TextBox, and answers questions about
 * the text just before the caret. setConstraints is passed on to the handler only after
 * setTextHandler has supplied one; until then it just stores the value and reports true. The word
 * and sentence tests read the box's edit widget directly.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;

class TextBox$TextClientImpl implements TextClient {
    private TextHandler textHandler;

    private int constraints;

    private String inputMode;

    private String[] allowedModes;

    private final TextBox textBox;

    TextBox$TextClientImpl(final TextBox textBox) {
        this.textBox = textBox;
        textHandler = null;
        constraints = 0;
        inputMode = null;
        allowedModes = null;
    }

    public void setTextHandler(final TextHandler textHandler) {
        this.textHandler = textHandler;
    }

    public void setInputMode(final String characterSubset) {
        inputMode = characterSubset;
    }

    public String getInputMode() {
        return inputMode;
    }

    public void setAllowedModes(final String[] charStt) {
        // Copied so later changes to the caller's array do not alter the stored modes;
        // getAllowedModes hands back this stored array itself.
        allowedModes = new String[charStt.length];
        System.arraycopy(charStt, 0, allowedModes, 0, charStt.length);
    }

    public String[] getAllowedModes() {
        return allowedModes;
    }

    public int getConstraints() {
        return constraints;
    }

    public boolean setConstraints(final int constraints) {
        this.constraints = constraints;
        // With a handler set, the handler's answer is returned, though the value is stored either
        // way.
        if (textHandler != null) return textHandler.setConstraints(constraints);
        return true;
    }

    public void keyEntered(final int keyCode) {
        textBox.keyEntered(keyCode);
    }

    public void showInputMode(final int inputMode) {
        if (textBox.currentDisplay != null) textBox.currentDisplay.setInputMode(inputMode);
    }

    public Display getDisplay() {
        return textBox.currentDisplay;
    }

    public void setCurrent(final Displayable next, final Display display) {
        textBox.resetToTop = false;
        display.setCurrent(next);
    }

    public boolean isNewWord() {
        if (textBox.editBox.length() == 0) return true;
        // A new word starts in an empty buffer or right after a space; the caret > 0 test stops
        // getBuffCharBeforeCaret from reading index -1. Example: with "ab " caret 3 gives true and
        // caret 2 gives false.
        if (textBox.editBox.getCaretIndex() > 0 && getBuffCharBeforeCaret() == ' ') return true;
        return false;
    }

    private char getBuffCharBeforeCaret() {
        // Caller must make sure the caret is above 0.
        return textBox.editBox.charAt(textBox.editBox.getCaretIndex() - 1);
    }

    public boolean isNewSentence() {
        if (textBox.editBox.length() == 0) return true;
        // Walks back from the caret over spaces only: reaching a period or the start of the text
        // means a new sentence. Example: "Hi. " with caret 4 passes the space and hits '.', giving
        // true; "Hi " with caret 3 hits 'i', giving false; caret 0 skips the loop and gives true.
        if (textBox.editBox.getCaretIndex() > 0 && getBuffCharBeforeCaret() != ' ') return false;
        for (int i = textBox.editBox.getCaretIndex() - 1; i >= 0; --i) {
            if (textBox.editBox.charAt(i) == '.') return true;
            if (textBox.editBox.charAt(i) != ' ') return false;
        }
        return true;
    }

    public boolean isNewInputEntry() {
        return textBox.editBox.length() == 0;
    }
}
