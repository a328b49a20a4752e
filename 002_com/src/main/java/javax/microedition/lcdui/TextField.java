package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.widgets.EditBoxAdapter;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;
import com.nokia.phone.sdk.concept.ui.widgets.TextView;

public class TextField extends Item {
    public final static int ANY = 0x0000;

    /**
     * Constant defining a constraint of EMAILADDR.
     */
    public final static int EMAILADDR = 0x0001;
    /**
     * Constant defining a constraint of NUMERIC.
     */
    public final static int NUMERIC = 0x0002;
    /**
     * Constant defining a constraint of PHONENUMBER.
     */
    public final static int PHONENUMBER = 0x0003;
    /**
     * Constant defining a constraint of URL.
     */
    public final static int URL = 0x0004;
    /**
     * Constant defining a constraint of DECIMAL.
     */
    public final static int DECIMAL = 0x0005;

    /**
     * Constant defining a constraint of PASSWORD.
     */
    public final static int PASSWORD = 0x10000;
    /**
     * Constant defining a constraint of UNEDITABLE.
     */
    public final static int UNEDITABLE = 0x20000;
    /**
     * Constant defining a constraint of SENSITIVE.
     */
    public final static int SENSITIVE = 0x40000;
    /**
     * Constant defining a constraint of NON_PREDICTIVE.
     */
    public final static int NON_PREDICTIVE = 0x80000;
    /**
     * Constant defining a constraint of INITIAL_CAPS_WORD.
     */
    public final static int INITIAL_CAPS_WORD = 0x100000;
    /**
     * Constant defining a constraint of INITIAL_CAPS_SENTENCE.
     */
    public final static int INITIAL_CAPS_SENTENCE = 0x200000;
    /**
     * Bitmask for the constraint portion of a flags value.
     */
    public final static int CONSTRAINT_MASK = 0xFFFF;

    private final static short DEFAULT_WIDTH = 126;
    private final static short DEFAULT_HEIGHT =
            (short) Font.getDefaultFont().getHeight();
    private final static short MIN_HEIGHT =
            (short) Font.getDefaultFont().getHeight();
    private final static short MAX_WIDTH = 126;

    private boolean firstTimeInTraverse = true;

    // Whether this was input focused on last traversal
    private boolean hasFocus;

    // Flag set from last time the field was laid out
    private boolean editable;

    // Flag set if the entire contents of the textfield fits on a single line
    private boolean fitsOneLine;

    // Flag set if this is the field being edited
    private boolean editing;

    TextEditor textEditor;

    // Padding on the inside and outside of the border
    private static int BORDER_PAD = 2;

    // Persistent line width
    private int pwidth = -1;

    private Command editCmd = new Command("Edit", Command.SCREEN, 0);

    private Command[] internalCommands = { editCmd };

    private TextView textView;

    EditBoxAdapterImpl adaImpl;

    Font font;

    /**
     * Full-screen TextBox that edits a TextField. Save copies its text back to the field and Back
     * restores the snapshot taken when the editor opened. Either way the screen the field was on
     * is shown again.
     */
    static class TextEditor extends TextBox implements CommandListener {
        // true if input was from a key typed event
        private boolean wasTyped;

        // key code or character for the screen to act upon
        private int firstChar;

        // length of contents of last TextField edited
        private int savedNumChars;

        // buffer for last TextField edited
        private char[] savedBuffer;

        // screen to return to when editing is done
        private Screen returnScreen;

        // to which this edit corresponds
        private TextField textField;

        private Command cmdBack;

        private Command cmdSave;

        private final TextField outer;

        /**
         * Create the field editor for a TextField; this is a TextBox with a few
         * extra bells and whistles.
         */
        TextEditor(TextField outer, String title, int maxSize, int contraints) {

            super(title, null, maxSize, contraints);
            this.outer = outer;

            cmdBack = new Command("Back", Command.CANCEL, 1);
            cmdSave = new Command("Save", Command.OK, 1);

            super.addCommandImpl(cmdBack);
            super.addCommandImpl(cmdSave);
            super.setCommandListener(this);
        }

        boolean isSystemScreen() {
            return true;
        }

        /**
         * Compares with the screen the editor returns to, not with the editor itself.
         */
        boolean isEditScreen(Displayable d) {
            return d == returnScreen;
        }

        void invoke(Screen returnScreen, TextField textField, int keycode, boolean wasTyped, boolean invokeWithoutChar) {

            outer.editing = true;
            this.firstChar = keycode;
            this.wasTyped = wasTyped;
            this.returnScreen = returnScreen;
            this.textField = textField;

            setTitle(textField.getLabel());

            // Snapshot the current contents before the editor is shown, so that Back can restore
            // them. The array is sized to capacity and savedNumChars records how much of it is
            // valid.
            savedBuffer = new char[txaInternal.getCapacity()];

            txaInternal.getChars(savedBuffer);
            savedNumChars = txaInternal.length();

            // Point the handler's return screen at the editor before showing it.
            txaInternal.forceHandlerReturnScreen(outer.textEditor);
            returnScreen.currentDisplay.setCurrent(outer.textEditor);

            // Forward the key that opened the editor, if any
            if (!invokeWithoutChar) {
                if (wasTyped) {
                    // numeric fields accept only digits
                    if (textField.getConstraints() == TextField.NUMERIC) {
                        // Only a field whose constraints equal NUMERIC exactly filters the opening
                        // key. The range passes the ASCII digits '0' (0x30) to '9' (0x39), so '5'
                        // is forwarded and '-' (0x2D) is dropped. NUMERIC combined with any flag,
                        // such as PASSWORD, forwards every typed key.
                        if (keycode > 0x2F && keycode < 0x3A) {
                            callKeyTyped((char) keycode);
                        }
                    } else {
                        callKeyTyped((char) keycode);
                    }
                } else {
                    callKeyPressed(keycode);
                }
            }
        }

        /**
         * Sets the caret position.
         */
        void setCaretPosition(int caret) {
            txaInternal.setCaretIndex(caret);
        }

        /**
         * Returns the number of lines in the text box.
         */

        int getLineCount() {
            return txaInternal.getLineCount();
        }

        /**
         * Returns the number of chars in the text box.
         */

        int length() {
            return txaInternal.length();
        }

        /**
         * Handle commands issued by the user on the TextField editor. This
         * handles Back and Save. If the selected command is Back, the
         * TextField's contents will be restored to how they were when the
         * command to edit the TextBox was invoked. If the selected command is
         * Save, the TextField's contents will be set to that of the TextBox.
         * Either way, the display will be returned to the screen is was on.
         */
        public void commandAction(Command x, Displayable s) {

            Form form = null;
            TextField field = null;
            ItemStateListener isl = null;

            // Save and Back change contents and switch screens under the LCDUI lock. The form is
            // notified only after the lock is released.
            synchronized (Display.LCDUILock) {

                if (x == cmdSave) {
                    field = textField;
                    char[] newContent = getString().toCharArray();

                    outer.textView.set(newContent, 0, newContent.length);
                    txaInternal.set(newContent, 0, newContent.length);

                    // Assumes the field's owner is a Form.
                    form = (Form) field.getOwner();
                    isl = form.getItemStateListener();

                }
                // Restore the old textField contents
                else if (x == cmdBack) {
                    super.setChars(savedBuffer, 0, savedNumChars);
                }

                s.currentDisplay.setCurrent(returnScreen);
            }
            // Back to normal
            outer.editing = false;

            // Notify the form outside the lock
            if (form != null) {
                form.itemStateChanged(field);
            }
            // Restore the status zone
            textField.updateStatusZone0();
        }

        /**
         * Return a pointer to the TextField instance.
         */
        Object getClientObject() {
            return textField;
        }
    }

    /**
     * Edit box adapter connecting the edit box to this TextField.
     */
    static class EditBoxAdapterImpl extends EditBoxAdapter {
        private TextField inst;

        public int currInpMode;

        EditBoxAdapterImpl(TextField tb) {
            inst = tb;
        }

        public Display getDisplay() {
            // Null when the field is not owned by a screen.
            return (inst.owner != null) ? inst.owner.currentDisplay : null;
        }

        public void callRepaint() {
            inst.repaint();
        }

        public void notifyContentChanged() {
        }

        public int getSystemKey(int keyCode) {
            return Display.getSystemKey(keyCode);
        }

        public void showInputMode(int inputMode) {
            currInpMode = inputMode;
        }

        public void setCurrent(Displayable displayable, Display display) {
            if (inst.owner != null) {
                // The command set is refreshed even when nothing is shown afterwards.
                inst.owner.updateCommandSet();
            }

            if (displayable == null) {
                return;
            }

            if (display == null) {
                return;
            }

            display.setCurrent(displayable);
        }

        public boolean hasIndicators() {
            return true;
        }
    }

    public TextField(String label, String text, int maxSize, int constraints) {

        super(label);

        // A bare "-" is refused only as the whole initial text and only when the constraints are
        // exactly NUMERIC.
        if (text != null && text.equals("-") && constraints == NUMERIC) {
            throw new IllegalArgumentException("NUMERIC constraints cannot " +
                    "hold '-' as initial data");
        }

        editCmd.forcedMiddle = true;

        hasFocus = false;
        pwidth = -1;

        adaImpl = new EditBoxAdapterImpl(this);

        font = Font.getDefaultFont();

        textView = new TextView();

        // Set the parameters for the text view
        textView.setBounds((short) 0,
                (short) 0,
                (short) 119,
                DEFAULT_HEIGHT);
        textView.setLineHeight(DEFAULT_HEIGHT);
        textView.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getImpl());
        // Opaque black text on opaque white, in ARGB.
        textView.setForeground(0xFF000000);
        textView.setBackground(0xFFFFFFFF);

        // Create the single line editor
        textEditor = new TextEditor(this, label, maxSize, constraints);
        textEditor.setString(text);
    }

    /**
     * Gets the value of this TextField.
     */
    public String getString() {
        return textEditor.getString();
    }

    Command[] getInternalCommands() {
        return internalCommands;
    }

    void launchInternalCommand(Command c) {

        char cc = ' ';

        // Opens the editor with no forwarded key. The space is passed only to fill the parameter.
        if (!editing) {
            invokeEditor(cc, true, true);
        }

    }

    /**
     * Sets the value of this TextField.
     */
    public void setString(String text) {
        textEditor.setString(text);
        // Only a visible field refreshes its view and asks its owner to re-lay it out. A visible
        // field is expected to have an owner.
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    /**
     * Returns the contents of the text field in a char array
     */
    public int getChars(char[] data) {
        return textEditor.getChars(data);
    }

    /**
     * Initializes the contents of the text field based on the contents of the
     * given array.
     */
    public void setChars(char[] data, int offset, int length) {
        textEditor.setChars(data, offset, length);
        // Unlike the other setters, this moves the caret to the start.
        textEditor.setCaretPosition(0);
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    public void insert(String src, int position) {
        textEditor.insert(src, position);
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    /**
     * Inserts the contents of the given array into the text field.
     */
    public void insert(char[] data, int offset, int length, int position) {
        textEditor.insert(data, offset, length, position);
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    /**
     * Inserts the character into the text field.
     */
    private void insert(char ch, int position) {
        textEditor.insert(new char[]{ch}, 0, 1, position);
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    public void delete(int offset, int length) {
        // Rejects deleting the only digit after a leading minus in a NUMERIC field. Deleting at
        // offset 1 from "-5" would leave "-", which the constructor also refuses. The test uses
        // exact equality, so NUMERIC with added flags is not guarded.
        if (getString() != null
                && getString().startsWith("-")
                && getConstraints() == NUMERIC
                && getString().length() == 2
                && offset == 1
                && length == 1) {
            throw new IllegalArgumentException("char '-' is not valid.");
        }

        textEditor.delete(offset, length);
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    public int getMaxSize() {
        return textEditor.getMaxSize();
    }

    public int setMaxSize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Maximum size zero or less");
        }

        // Shrinking to one character would cut a negative NUMERIC value down to a bare "-".
        if (maxSize == 1
                && getString() != null
                && getString().startsWith("-")
                && getConstraints() == NUMERIC) {
            throw new IllegalArgumentException("char '-' is not valid.");
        }

        textEditor.setMaxSize(maxSize);

        // Returns the size actually assigned, which may be smaller than the one requested.
        return getMaxSize();
    }

    public int size() {
        return textEditor.length();
    }

    public int getCaretPosition() {

        return textEditor.getCaretPosition();

    }

    public void setConstraints(int constraints) {

        textEditor.setConstraints(constraints);
        if (visible) {
            updateView();
            repaint();
            owner.callInvalidate(this);
        }
    }

    public int getConstraints() {
        return textEditor.getConstraints();
    }

    public void setInitialInputMode(String characterSubset) {
        textEditor.setInitialInputMode(characterSubset);
    }

    void commitPendingInteraction() {
    }

    boolean equateNLA() {

        // Without LAYOUT_2 this always answers true. With it, the superclass decides.
        if ((layout & LAYOUT_2) != LAYOUT_2) {
            return true;
        }

        if (super.equateNLA()) {
            return true;
        }

        return (layout & LAYOUT_2) != LAYOUT_2;

    }

    boolean equateNLB() {

        // Same rule as equateNLA: true without LAYOUT_2, otherwise the superclass decides.
        if ((layout & LAYOUT_2) != LAYOUT_2) {
            return true;
        }

        if (super.equateNLB()) {
            return true;
        }

        return (layout & LAYOUT_2) != LAYOUT_2;

    }

    /**
     * Always asks for the full display width, whatever the other dimension is.
     */
    int callMinimumWidth() {
        return Device.getDisplayWidth();
    }

    int callMinimumHeight() {
        return MIN_HEIGHT;
    }

    int callPreferredWidth(int h) {
        return Device.getDisplayWidth();
    }

    /**
     * Always one default-font line high, whatever the width is.
     */
    int callPreferredHeight(int w) {
        return MIN_HEIGHT;
    }

    /**
     * Sets the width and height to use as preferred dimensions in laying out
     * this <code>TextField</code>.
     *
     * @param width  the preferred width
     * @param height the preferred height
     */
    public void setPreferredSize(int width, int height) {

        super.setPreferredSize(width, height);
    }

    void callPaint(Graphics g, int width, int height) {
        //  ensure text is updated from edit box
        updateView();

        // The view is refreshed from the editor before drawing, so changes made while editing
        // appear on the next paint.
        g.setColor(0, 0, 0);
        int bracketW = font.charWidth('[');
        int trnsx = g.getTranslateX();
        int trnsy = g.getTranslateY();

        trnsy = trnsy + 14;

        textView.setBounds((short) (trnsx + bracketW),
                (short) trnsy,
                (short) (width - (bracketW * 2)),
                DEFAULT_HEIGHT);

        // Only the first laid-out line of the view is drawn. lineEnd holds that line's length, not
        // an end index.
        int count = textView.length();
        char[] viewContent = new char[count];
        textView.getChars(viewContent);
        int lineStart = textView.getLineStart(0);
        int lineEnd = textView.getLineLength(0);
        char[] line = new char[lineEnd];

        System.arraycopy(viewContent, lineStart, line, 0, lineEnd);

        String strLine = new String(line);

        // Text runs past the first line: drop characters until the text plus "..." fits between
        // the brackets. With width 100 and a bracket 4 pixels wide, the limit is 92 pixels. The
        // loop stops at an empty string, so at least "..." is drawn.
        if ((lineStart + lineEnd) < textEditor.length()) {
            String tmpLine = strLine + "...";

            // Shorten the line until it fits with the ellipsis
            while (strLine.length() > 0
                    && font.stringWidth(tmpLine) > (width - (bracketW * 2))) {
                strLine = strLine.substring(0, strLine.length() - 1);
                tmpLine = strLine + "...";
            }
            strLine = tmpLine;
        } else {
            strLine = new String(line);
        }

        // Determine the length of the line
        int lineLen = font.stringWidth(strLine);

        g.setColor(UIConstants.COLOUR_WHITE);
        g.fillRect(trnsx, trnsy, width, height);

        // The highlight box starts 2 pixels before the text and is 3 pixels wider than it.
        if (hasFocus) {
            int w = font.stringWidth(strLine);
            g.setColor(UIConstants.COLOUR_BACKGROUND_HILIGHT);
            g.fillRect(bracketW - 2, 0, w + 3, DEFAULT_HEIGHT);
            g.setColor(UIConstants.COLOUR_FOREGROUND_HILIGHT);
        } else {
            g.setColor(UIConstants.COLOUR_BLACK);
        }


        g.drawString(strLine, bracketW, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(UIConstants.COLOUR_BLACK);
        g.drawChar('[', 0, 0, Graphics.TOP | Graphics.LEFT);
        // The closing bracket follows the drawn text, so the brackets wrap the text rather than
        // the full item width.
        g.drawChar(']', lineLen + bracketW, 0, Graphics.TOP | Graphics.LEFT);

        if (hasFocus) {
            g.setColor(UIConstants.COLOUR_FOREGROUND_HILIGHT);
            g.fillRect(bracketW - 2, 1, 1, 1);
            g.fillRect(bracketW - 2, 15, 1, 1);
            g.fillRect(lineLen + bracketW, 1, 1, 1);
            g.fillRect(lineLen + bracketW, 15, 1, 1);
        }

        // Set the text indicators
        if (hasFocus) {
            updateStatusZone0();
        }

    }

    /**
     * Always true.
     */
    boolean formTraverseKeyPress(int keyCode) {
        return true;
    }

    /**
     * Any key press on an idle field opens the full-screen editor and forwards that key to it.
     */
    void callKeyPressed(int keyCode) {
        if (!editing) {
            invokeEditor(keyCode, false, false);
        }
    }

    void callKeyReleased(int keyCode) {
    }

    void callKeyRepeated(int keyCode) {
    }

    /**
     * The typed character is forwarded to the editor once it opens.
     */
    void callKeyTyped(char c) {

        // Typed keys open the field editor unless it is already active
        if (!editing) {
            invokeEditor(c, true, false);
        }
    }

    private void invokeEditor(int keyCode, boolean typed, boolean invokeWithoutChar) {

        textEditor.invoke(getOwner(), this, keyCode, typed, invokeWithoutChar);
    }

    /**
     * Always returns false. The first traversal into the item only takes focus.
     */
    boolean callTraverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {

        super.callTraverse(dir, viewportWidth, viewportHeight, visRect);

        // Take focus on the first traversal into this item
        if (firstTimeInTraverse) {
            hasFocus = true;
            firstTimeInTraverse = false;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Re-arms the first-traversal flag so the next traversal in takes focus again.
     */
    void callTraverseOut() {
        super.callTraverseOut();

        hasFocus = false;
        firstTimeInTraverse = true;

        clearStatusZone0();
        repaint();
    }

    void callHideNotify() {
        // reset the input mode indicator
        StatusZone.paintInputMode(-1);

        // reset the space indicator
        StatusZone.paintSpaceIndicatorText(null);

        firstTimeInTraverse = true;

    }

    private void updateStatusZone0() {

        if (onCurrentScreen()) {
            StatusZone.paintInputMode(adaImpl.currInpMode);
            StatusZone.paintSpaceIndicatorText(String.valueOf(textEditor.getMaxSize() - textEditor.length()));
        }
    }

    /**
     * Whether this field's owner is the current Displayable of its Display; only then does the field
     * touch the status zone.
     */
    private boolean onCurrentScreen() {

        // Check if we have a live Form.
        if (owner == null) {
            return false;
        }
        // Check if we are the current Displayable.
        Display disp = owner.currentDisplay;
        return (disp != null) && (disp.getCurrent() == owner);
    }

    /**
     * Clear the indicators to empty after a Display's traversal is done.
     */
    private void clearStatusZone0() {

        if (!onCurrentScreen()) {
            return;
        }

        textEditor.getMaxSize();
        textEditor.length();

        StatusZone.paintSpaceIndicatorText(new String(""));
        StatusZone.paintInputMode(-10);
    }

    void setBorder(boolean state) {
    }

    void setLayoutImpl(int layout) {

        super.setLayoutImpl(layout);
    }

    void updateBounds() {

        super.updateBounds();

        // Width is the bounds width less 1 and less the padding plus 1 on each side. For example,
        // 128 - 1 - 5 gives 122. Height drops the label and 2 more pixels.
        textView.setBounds
                ((short) 0, (short) 0,
                        (short) (bounds[2] - 1 - (2 * BORDER_PAD + 1)),
                        (short) (bounds[3] - labelHeight - 1 - 1));

    }

    void updateView() {

        String content = textEditor.getString();

        int count = (content == null) ? 0 : content.length();

        // Show an ellipsis when the field is empty
        if (count == 0) {
            textView.set("...");
        } else {

            // Password masking keeps the length, for example "abc" becomes "***". The overflow
            // test in callPaint compares view offsets with the editor length and relies on that.
            if ((getConstraints() & PASSWORD) == PASSWORD) {
                content = "";

                for (int i = 0; i < count; i++) {
                    content += "*";
                }
            }

            textView.set(content);
        }

    }

    private class TextClientImpl implements TextClient {
        private TextHandler handler = null;

        private int constraints = 0;

        private String inputMode = null;

        private String[] allowedModes = null;

        public void setTextHandler(TextHandler handler) {
            this.handler = handler;
        }

        public void setInputMode(String inputMode) {
            this.inputMode = inputMode;
        }

        public String getInputMode() {
            return this.inputMode;
        }

        public void setAllowedModes(String[] allowedModes) {
            // Stores a copy of the array. Passing null throws NullPointerException.
            // getAllowedModes hands back the stored array itself.
            this.allowedModes = new String[allowedModes.length];
            System.arraycopy(allowedModes, 0, this.allowedModes, 0, allowedModes.length);
        }

        public String[] getAllowedModes() {
            return allowedModes;
        }

        public int getConstraints() {
            return constraints;
        }

        /**
         * The constraints are stored even when the handler rejects them.
         */
        public boolean setConstraints(int constraints) {
            this.constraints = constraints;
            if (handler != null) {
                return handler.setConstraints(constraints);
            }
            return true;
        }

        public void keyEntered(int keyCode) {
            textEditor.keyEntered(keyCode);
        }

        public void showInputMode(int mode) {
            if (hasFocus) {
                if (owner.currentDisplay != null) {
                    owner.currentDisplay.setInputMode(mode);
                }
            }
        }

        public Display getDisplay() {
            return owner.currentDisplay;
        }

        public void setCurrent(Displayable displayable, Display display) {
            // Cleared before the switch.
            owner.resetToTop = false;
            display.setCurrent(displayable);
        }

        /**
         * A new word starts when the buffer is empty or the character before the cursor is a
         * space. A cursor at 0 in a non-empty buffer gives false.
         */
        public boolean isNewWord() {
            if (textEditor.txaInternal.length() == 0) {
                return true;
            }
            if ((textEditor.getCaretPosition() > 0) && (textEditor.txaInternal.charAt(textEditor.getCaretPosition() - 1) == ' ')) {
                return true;
            }
            return false;
        }

        /**
         * A new sentence starts when the buffer is empty, or when only spaces lie between the
         * cursor and a preceding '.' or the start of the text. "Hi. |" and "  |" give true, while
         * "Hi |" and "Hi|" give false. A cursor at 0 in a non-empty buffer also gives true.
         */
        public boolean isNewSentence() {
            if (textEditor.txaInternal.length() == 0) {
                return true;
            }

            if ((textEditor.getCaretPosition() > 0) && (textEditor.txaInternal.charAt(textEditor.getCaretPosition() - 1) != ' ')) {
                return false;
            }

            for (int i = textEditor.getCaretPosition() - 1; i >= 0; i--) {
                if (textEditor.txaInternal.charAt(i) == '.') {
                    return true;
                }
                if (textEditor.txaInternal.charAt(i) != ' ') {
                    return false;
                }
            }

            return true;
        }

        public boolean isNewInputEntry() {
            // True only when the buffer is empty while the length saved when the editor opened is not
            // zero.
            return (textEditor.txaInternal.length() == 0) && (textEditor.savedNumChars != 0);
        }
    }
}
