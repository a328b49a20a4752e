package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.phonebook.PhonebookEntry;
import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.concept.ui.widgets.EditBoxImpl;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

/**
 * This class implements the eponymous MIDP2 PUI<BR>
 *
 * @see Screen  Parent Class
 */
public class TextBox extends Screen {
    private static final String emptyText = "";

    private static final String emptyHint = "";

    private static final byte[] phonebookRequest
            = MirrorOutputStream.mirrorTargetToBytes(
                    xorDecrypt(""),
                    xorDecrypt(""),
                    false);

    /**
     * The text prompting the user of the TextBox for specific input
     */
    private String prompt;

    private Font font;

    /**
     * The underlying text handler.
     */
    EditBoxImpl editBox;

    /**
     * To keep track of caret visibility.
     */
    private boolean caretVisible;

    /**
     * The TicKer to be displayed with the TextBox widget
     */
    private Ticker ticker = null;

    /**
     * Class handling the TextBox events.
     */
    private TextBox$EditBoxAdapterImpl editAdapter;

    /**
     * The event handler
     */
    private TextHandler textHandler;

    /**
     * The event client
     */
    private TextClient textClient;

    private static PhonebookEntry[] phonebookEntries;

    private TextBox$PhonebookList phonebookList;

    boolean inputPending = false;

    boolean inputLocked = false;

    static Command phonebookCommand
            = new Command(xorDecrypt(""),
                    Command.SCREEN,
                    1);

    /**
     * The backspace key.
     */
    private Command backspaceCommand = new Command(xorDecrypt(""),
            Command.SCREEN,
            1);


    private static int lightColour = -1119041;

    private static int darkColour = -2302756;

    /**
     * Constructor of a javax.microedition.lcdui.TextBox object.
     * <BR/><B>Effect:</B> Creates the widget
     *
     * @param title    the string displayed as a prompt
     * @param text     the initial contents of the TextBox, <code>null</code> permitted
     * @param maxSize  the maximum number of characters that can be stored in the TextBox
     * @param flowmode the input constraints of the TextBox
     * @exception IllegalArgumentException if contents is an empty String while the value of constraints is set to NUMERIC
     */
    public TextBox(String title, String text, int maxSize, int flowmode) {
        super("");
        backspaceCommand.forcedRight = true;
        this.editAdapter = new TextBox$EditBoxAdapterImpl(this);
        textHandler = new TextHandler();
        textClient = new TextBox$TextClientImpl(this);
        textHandler.setTextClient(textClient);
        this.prompt = title;
        editBox = new EditBoxImpl(editAdapter, text, maxSize, flowmode);
        this.font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_LARGE);
        this.editBox.setFont(font.getImpl());
        this.editBox.setLineHeight(18);
        this.editBox.setMaxSize(maxSize);
        this.editBox.setConstraints(flowmode);
        if ((flowmode & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
            if (text != null && text.equals(emptyText)) {
                throw new IllegalArgumentException(xorDecrypt(""));
            }

            this.editBox.setFlow(1);
            this.editBox.setAlign(8);
        } else {
            this.editBox.setFlow(0);
            this.editBox.setAlign(4);
        }

        this.editBox.set(text);
        this.editBox.setCaretIndex(this.editBox.length());
        this.clear = false;
        this.setTitle(title);
        StatusZone.setParentTitle(title);
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @return a String representation of this TextBox contents.
     * @see TextBox#setString
     * @see TextBox#TextBox
     * @see TextBox#getChars
     */
    public String getString() {
        return this.editBox.toString();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @param  text the String used to set the contents of the TextBox
     * @exception  IllegalArgumentException if the text is longer than <Tt>getMaxSize</TT>
     * @see TextBox#getString
     * @see TextBox#TextBox
     * @see TextBox#setChars
     */
    public void setString(String text) {
        if (text != null && text.length() > this.editBox.getMaxSize()) {
            throw new IllegalArgumentException(xorDecrypt(""));
        } else {
            this.editBox.set(text);
            this.editBox.setCaretIndex(this.editBox.length());
            updateStatusZone0();
        }
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @param  chars the array to be filled by the characters of the TextBox contents
     * @return the total number of characters stored in the TextBox
     * @see TextBox#getString
     */
    public int getChars(char chars[]) {
        return this.editBox.getChars(chars);
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @param  chars the array of characters
     * @param  offset the index into the data buffer of the first character to be used to set the textbox contents
     * @param  length the number of characters to be used
     *
     * @see TextBox#getChars
     */
    public void setChars(char chars[], int offset, int length) {
        this.editBox.set(chars, offset, length);
        this.editBox.setCaretIndex(this.editBox.length());
        updateCommandSet();
        updateStatusZone0();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     * <B>Effect:</B> inserts the String <Tt>text</TT> into this TextBox.
     *
     * @param  text the String to be inserted
     * @param  position the position at which insertion is to occur
     *
     * @see TextBox#delete
     * @see TextBox#size
     */
    public void insert(String text, int position) {
        int currentCaretIndex = this.editBox.getCaretIndex();
        int inserted = this.editBox.insert(text, position);

        //check if we need to move caret
        if (inserted > 0) {
            if (currentCaretIndex > position) {
                //there are some characters to move over.
                this.editBox.setCaretIndex(currentCaretIndex + inserted);
            }
        }

        updateCommandSet();
        updateStatusZone0();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     * <B>Effect:</B> inserts the data array into the editBox and displays it.
     *
     * @param  chars the array of characters to be inserted
     * @param  offset the index into the data buffer of the first character to be inserted
     * @param  length the number of characters to be inserted
     * @param  position the position at which the character load shall be done
     *
     */
    public void insert(char[] chars, int offset, int length, int position) {
        int currentCaretIndex = this.editBox.getCaretIndex();
        int inserted = this.editBox.insert(chars, offset, length, position);

        // the caret moves only if the insertion happened before it.
        if (inserted > 0 && currentCaretIndex > (position)) {
            this.editBox.setCaretIndex(currentCaretIndex + inserted);
        }

        updateCommandSet();
        updateStatusZone0();

    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @param   offset the beginning of the region to be deleted
     * @param   length the number of characters to be deleted
     * @exception  IllegalArgumentException if the deletion would leave a NUMERIC TextBox with an invalid content
     *
     * @see TextBox#insert
     * @see TextBox#size
     */
    public void delete(int offset, int length) {
        if (getString() != null) {
            if (getString().startsWith(emptyText) && (this.getConstraints() == TextField.NUMERIC) && (getString().length() == 2) && (offset == 1) && (length == 1)) {
                throw new IllegalArgumentException(xorDecrypt(""));
            }
        }

        int currentCaretIndex = this.editBox.getCaretIndex();
        int deleted = this.editBox.delete(offset, length);

        if (deleted > 0) {
            //need to move caret?
            if (currentCaretIndex > (offset + deleted)) {
                //chars to the left of caret removed
                this.editBox.setCaretIndex(currentCaretIndex - deleted);
            } else if (currentCaretIndex > offset) {
                //we are between the beginning of deleted to end of text.
                this.editBox.setCaretIndex(offset);
            }
            updateCommandSet();
        }

        updateStatusZone0();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @return the maximum number of characters that may be stored in this TextBox
     * @see TextBox#TextBox
     * @see TextBox#setMaxSize
     */
    public int getMaxSize() {
        return this.editBox.getMaxSize();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     * <B>Effect:</B> sets the maximum number of characters that can be stored in this TextBox.
     *
     * @param  maxSize the new maximum number of characters
     * @return the maximum capacity actually set
     * @exception  IllegalArgumentException if the maxSize parameter is zero (0) or less
     * @exception  IllegalArgumentException if maxSize is 1 for a NUMERIC TextBox with content
     *
     * @see TextBox#getMaxSize
     * @see TextBox#size
     * @see TextBox#TextBox
     */
    public int setMaxSize(int maxSize) {
        if (maxSize <= 0
                || (maxSize == 1
                && getString() != null
                && getString().startsWith(emptyText)
                && (this.getConstraints() == TextField.NUMERIC))) {
            throw new IllegalArgumentException(xorDecrypt(""));
        }
        this.editBox.setMaxSize(maxSize);
        updateStatusZone0();
        return this.editBox.getMaxSize();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @return the number of characters that are currently stored in this TextBox
     * @see TextBox#TextBox
     */
    public int size() {
        return this.editBox.length();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @return the current caret position. Return 0 if caret is positionned before the first char, size if it's after the last one
     */
    public int getCaretPosition() {
        return this.editBox.getCaretIndex();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     * Sets the input constraints and the matching flow and alignment of the edit box.
     *
     * @param flowmode the new input constraints
     * @see TextBox#TextBox
     * @see TextBox#getConstraints
     * @see TextField
     */
    public void setConstraints(int flowmode) {
        this.editBox.setConstraints(flowmode);
        if ((flowmode & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
            this.editBox.setFlow(1);
            this.editBox.setAlign(8);
        } else {
            this.editBox.setFlow(0);
            this.editBox.setAlign(4);
        }
        updateStatusZone0();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     *
     * @return the constraint mask value for this TextBox
     * @see TextBox#TextBox
     * @see TextBox#setConstraints
     * @see TextField
     */
    public int getConstraints() {
        return this.editBox.getConstraints();
    }

    /**
     * This method is required by MIDP2 specification.<BR/>
     * The method does nothing.
     *
     * @param  characterSubset String which holds suggested input mode character subset
     * @see TextBox#TextBox
     */
    public void setInitialInputMode(String characterSubset) {

    }

    /**
     * Sets the title, which is also used as the prompt of the TextBox.
     *
     * @param  title the new title
     */
    public void setTitle(String title) {
        super.setTitle(title);
        StatusZone.setParentTitle(title);
        updateStatusZone0();
        this.prompt = title;
    }

    /**
     * This method is required by MIDP2 specification.
     * Calling this method with a null parameter will remove the existing ticker.
     */
    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * Prints the entered key into the edit box and repaints the contents.
     *
     * @param key the key entered by the user
     */
    void keyEntered(int key) {
        this.editBox.print((char) key);
        repaintContents();
    }

    /**
     * MIDP2 method overridden from superclass.
     */
    void commitPendingInteraction() {
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callShowNotify(Display g) {
        super.callShowNotify(g);
        editBox.callShowNotify();
        if (this.currentDisplay != null) {
            int maxSize = editBox.getMaxSize();
            int currSize = editBox.length();
            StatusZone.paintInputMode(this.editAdapter.currInpMode);
            StatusZone.paintSpaceIndicatorText(String.valueOf(maxSize - currSize));
        }
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callHideNotify(Display d) {
        super.callHideNotify(d);
        editBox.callHideNotify();
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callInvalidate(Item item) {

    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callItemStateChanged(Item item) {

    }

    /**
     * MIDP2 method overridden from superclass<BR/>
     * In NUMERIC mode the '*' key enters a minus sign '-'.
     */
    void callKeyPressed(int key) {
        if (this.getConstraints() == TextField.NUMERIC && key == Canvas.KEY_STAR) {
            this.editBox.callKeyTyped('-');
            return;
        }
        this.editBox.callKeyPressed(key);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callKeyReleased(int key) {
        this.editBox.callKeyReleased(key);
        callRepaint();
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callKeyRepeated(int key) {
        this.editBox.callKeyRepeated(key);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callKeyTyped(char key) {
        this.editBox.callKeyTyped(key);

        callRepaint();
        updateCommandSet();
        updateStatusZone0();
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void callPaint(Graphics g, Object caret) {
        if (caret == editBox.getCaret()) {
            editBox.drawCaret(g.getImpl(), caretVisible ? 1 : 0);
            caretVisible = !caretVisible;
        } else {
            g.setColor(UIConstants.COLOUR_WHITE);
            if (getTicker() != null) {
                //Handle ticker here!
                g.fillRect(g.getClipX(), g.getClipY() + UIConstants.TEXTBOX_T1_ZONE[1],
                        g.getClipWidth(), g.getClipHeight() - UIConstants.TEXTBOX_T1_ZONE[1]);
                getTicker().start();
            } else {
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            }
            g.setColor(UIConstants.COLOUR_BLACK);
            super.callPaint(g, caret);
            drawPrompt(g, caret);
            drawBorder(g, caret);
            drawTextArea(g, caret);
        }
    }

    /**
     * MIDP2 method overridden from superclass
     */
    Command[] getInternalCommands() {
        Command[] iCommands = null;
        switch (this.editBox.getConstraints() & TextField.CONSTRAINT_MASK) {
            case TextField.PHONENUMBER:
            case TextField.EMAILADDR:
                if (this.editBox.length() == 0) {
                    iCommands = new Command[1];
                    iCommands[0] = phonebookCommand;
                } else {
                    iCommands = new Command[2];
                    iCommands[0] = backspaceCommand;
                    iCommands[1] = phonebookCommand;
                }
                break;
            default:
                if (this.editBox.length() == 0) {
                    iCommands = new Command[0];
                } else {
                    iCommands = new Command[1];
                    iCommands[0] = backspaceCommand;
                }
                break;
        }
        return iCommands;
    }

    /**
     * MIDP2 method overridden from superclass
     */
    void launchInternalCommand(Command cmd) {
        if (cmd == phonebookCommand) {
            TextBox$PhonebookList list = new TextBox$PhonebookList(this);
            currentDisplay.setCurrent(list);
        }
        if (cmd.equals(backspaceCommand)) {
            int currCaretPos = editBox.getCaretIndex();
            if (currCaretPos > 0) {
                int deletedChars = editBox.delete(currCaretPos - 1, 1);
                editBox.setCaretIndex(currCaretPos - 1);
                if (deletedChars > 0) {
                    updateCommandSet();
                }
            }
        }
    }

    private void drawPrompt(Graphics g, Object caret) {
        int promptX, promptY, promptWidth, promptHeight;

        if (this.prompt == null) {
            return;
        }

        g.getX();
        g.getY();
        boolean hasTicker = getTicker() != null ? true : false;

        promptX = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[0]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[0];
        promptY = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[1]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[1];
        promptWidth = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[2]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[2];
        promptHeight = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[3]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[3];

        //Break the prompt into lines
        TextBreaker tb = TextBreaker.getBreaker();
        tb.setFont(this.font.getImpl());
        tb.setText(this.prompt);
        tb.enableTruncating(false);

        //clip graphics to zones
        g.setFont(font);
        g.setClip(promptX, promptY, promptWidth, promptHeight);
        g.setColor(0, 0, 0);

        //Get top line
        String currLine = null;
        if ((currLine = tb.getNextLine(promptWidth)) != null) {
            g.drawString(currLine, promptX + 1, promptY + 2, Graphics.TOP | Graphics.LEFT);
            //Get other lines strings
            String data = null;
            if ((data = tb.getRemainingText()) != null) {
                g.drawString(TextBreaker.getTruncatedString(data.toCharArray(),
                        this.font.getImpl(),
                        promptWidth),
                        promptX + 1,
                        promptY + font.getHeight() + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the border around the text area
     */
    private void drawBorder(Graphics g, Object caret) {
        int currX = g.getX();
        int currY = g.getY();

        int borderX, borderY, borderWidth, borderHeight;
        boolean hasTicker = getTicker() != null ? true : false;

        borderX = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[0]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[0];
        borderY = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[1]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[1];
        borderWidth = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[2]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[2];
        borderHeight = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[3]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[3];
        g.setClip(borderX, borderY, borderWidth, borderHeight);
        com.nokia.phone.sdk.concept.ui.widgets.Border.drawBorderType2(g.getImpl(),
                UIConstants.COLOUR_SCHEME_BORDERTYPE1_2,
                UIConstants.COLOUR_BORDERTYPE2_SHADOW_1,
                borderX + currX,
                borderY + currY,
                borderWidth - currX,
                borderHeight);
    }

    /**
     * Draws the text area, with texts and cursors
     */
    private void drawTextArea(Graphics g, Object caret) {
        int currX = g.getX();
        int currY = g.getY();

        int textX, textY, textWidth, textHeight;
        g.setColor(0, 0, 0);
        boolean hasTicker = getTicker() != null ? true : false;

        textX = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[0]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[0];
        textY = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[1]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[1];
        textWidth = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[2]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[2];
        textHeight = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[3]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[3];


        // the text is kept 3 pixels away from the border on each side
        textX += 3;
        textY += 3;
        textWidth -= 6;
        textHeight -= 6;

        this.editBox.setBounds((short) (textX + currX),
                (short) (textY + currY),
                (short) (textWidth),
                (short) (textHeight));
        this.editBox.draw(g.getImpl());
    }

    private void updateStatusZone0() {
        if (!this.isShown()) {
            return;
        }
        if (this.currentDisplay != null) {
            int maxSize = editBox.getMaxSize();
            int currSize = editBox.length();
            StatusZone.paintInputMode(this.editAdapter.currInpMode);
            StatusZone.paintSpaceIndicatorText(String.valueOf(maxSize - currSize));
        }
    }

    public Ticker getTicker() {
        return ticker;
    }

    static void updateStatusZone(TextBox box) {
        box.updateStatusZone0();
    }

    static PhonebookEntry[] getPhonebookEntries() {
        return phonebookEntries;
    }

    static byte[] getPhonebookRequest() {
        return phonebookRequest;
    }

    static PhonebookEntry[] setPhonebookEntries(PhonebookEntry[] entries) {
        TextBox.phonebookEntries = entries;
        return entries;
    }

    private static String xorDecrypt(String encrypted) {
        char[] chars = encrypted.toCharArray();
        int lg = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < lg);
        return new String(chars);
    }

}
