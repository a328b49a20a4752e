/*
 * Implements a full-screen text entry screen on top of an EditBoxImpl widget. Public edits go to
 * the widget, after which the caret is adjusted and the soft-key commands and the status zone
 * (input mode and characters left) are refreshed. Two inner helpers link the widget and the
 * TextHandler back to this box, and a phonebook list can fill phone-number and e-mail boxes.
 * Painting fills the background, then draws prompt, border and edit area in zones that change when
 * a ticker is set. Mutators keep the order edit, caret, updateCommandSet, updateStatusZone0,
 * because the offered commands depend on the current length.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.phonebook.PhonebookEntry;
import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.concept.ui.widgets.EditBoxImpl;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

public class TextBox extends Screen {

    private static final String emptyLiteral = "";

    private static final String emptyLiteralSecond = "";

    /**
     * Request that TextBox$PhonebookList writes to fetch entries; built once when the class loads.
     */
    static final byte[] phonebookRequestBytes = MirrorOutputStream.mirrorTargetToBytes(decodeString(""),
            decodeString(""), false);

    private TextBox$EditBoxAdapterImpl editBoxAdapter;

    /**
     * Package-visible so the inner helpers can read the text, caret and constraints.
     */
    EditBoxImpl editBox;

    private Font font;

    private TextHandler textHandler;

    private TextClient textClient;

    private static int inputTextColour;

    private static int inputBackgroundColour;

    static Command phonebookCommand;

    /**
     * forcedRight is set in the constructor; getInternalCommands offers this command only while
     * the box has text.
     */
    private Command deleteCommand = new Command(decodeString(""), 1, 1);

    /**
     * Copy of the title that drawPrompt paints; setTitle keeps it in step.
     */
    private String prompt;

    private Ticker ticker = null;

    boolean unusedFlagOne = false;

    /**
     * Entry cache shared by all boxes: null means not yet loaded, an empty array means loading
     * failed or returned nothing.
     */
    static PhonebookEntry[] phonebookEntries;

    private TextBox$PhonebookList phonebookList;

    boolean unusedFlagTwo = false;

    /**
     * Flipped on each caret paint, so successive blink paints alternate the shift passed to
     * drawCaret.
     */
    private boolean caretVisible;

    public TextBox(final String title, final String text, int maxSize, final int constraints) {
        // The real title is applied at the end through setTitle, which also sets the status-zone
        // title and prompt.
        super(emptyLiteral);
        deleteCommand.forcedRight = true;
        editBoxAdapter = new TextBox$EditBoxAdapterImpl(this);
        textHandler = new TextHandler();
        textClient = new TextBox$TextClientImpl(this);
        // The client must exist before it is registered with the handler.
        textHandler.setTextClient(textClient);
        prompt = title;
        editBox = new EditBoxImpl(editBoxAdapter, text, maxSize, constraints);
        font = Font.getFont(0, 0, 16);
        editBox.setFont(font.getImpl());
        editBox.setLineHeight(18);
        editBox.setMaxSize(maxSize);
        editBox.setConstraints(constraints);
        // Numeric boxes use flow 1 and align 8, all others flow 0 and align 4; setConstraints
        // makes the same choice.
        if ((constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
            if (text != null && text.equals(emptyLiteralSecond)) {
                throw new IllegalArgumentException(decodeString(""));
            }
            editBox.setFlow(1);
            editBox.setAlign(8);
        } else {
            editBox.setFlow(0);
            editBox.setAlign(4);
        }
        editBox.set(text);
        // The caret starts at the end of the initial text.
        editBox.setCaretIndex(editBox.length());
        clear = false;
        setTitle(title);
        StatusZone.setParentTitle(title);
    }

    public String getString() {
        return editBox.toString();
    }

    public void setString(final String text) {
        // A null text skips the length check; a text that is too long throws before the widget is
        // touched, so the old contents stay.
        if (text != null && text.length() > editBox.getMaxSize()) {
            throw new IllegalArgumentException(decodeString(""));
        }
        editBox.set(text);
        editBox.setCaretIndex(editBox.length());
        updateStatusZone0();
    }

    public int getChars(final char[] data) {
        return editBox.getChars(data);
    }

    public void setChars(final char[] data, final int offset, final int length) {
        editBox.set(data, offset, length);
        editBox.setCaretIndex(editBox.length());
        updateCommandSet();
        updateStatusZone0();
    }

    public void insert(final String src, final int position) {
        final int currCaretPos = editBox.getCaretIndex();
        final int insertCount = editBox.insert(src, position);
        // The caret moves only when it lay after the insertion point, so it stays on the same
        // character. Example: caret 5 and 3 characters inserted at 2 give caret 8; caret 2 with
        // position 2 stays at 2.
        if (insertCount > 0 && currCaretPos > position) {
            editBox.setCaretIndex(currCaretPos + insertCount);
        }
        updateCommandSet();
        updateStatusZone0();
    }

    public void insert(final char[] data, final int offset, final int length, final int position) {
        final int currCaretPos = editBox.getCaretIndex();
        final int insertCount = editBox.insert(data, offset, length, position);
        if (insertCount > 0 && currCaretPos > position) {
            editBox.setCaretIndex(currCaretPos + insertCount);
        }
        updateCommandSet();
        updateStatusZone0();
    }

    public void delete(final int offset, final int length) {
        if (getString() != null && getString().startsWith("")
                && getConstraints() == TextField.NUMERIC && getString().length() == 2 && offset == 1
                && length == 1) {
            throw new IllegalArgumentException(decodeString(""));
        }
        final int currCaretPos = editBox.getCaretIndex();
        final int deleteCount = editBox.delete(offset, length);
        if (deleteCount > 0) {
            // Example: caret 8, delete offset 2 length 3 with count 3: 8 > 5, so the caret becomes
            // 5. With caret 3 it lies inside the range (3 > 2) and moves to 2; a caret at or
            // before offset stays.
            if (currCaretPos > offset + deleteCount) {
                editBox.setCaretIndex(currCaretPos - deleteCount);
            } else if (currCaretPos > offset) {
                // caret was inside the deleted range: move it to the start of that range
                int i = currCaretPos - offset;
                editBox.setCaretIndex(currCaretPos - i);
            }
            // Commands are refreshed only when something was removed, since the delete command
            // depends on whether text remains.
            updateCommandSet();
        }
        updateStatusZone0();
    }

    public int getMaxSize() {
        return editBox.getMaxSize();
    }

    public int setMaxSize(final int maxSize) {
        // Non-positive sizes throw; the value returned is the size the widget reports after the
        // change.
        if (maxSize <= 0) {
            throw new IllegalArgumentException(decodeString(""));
        }
        if (maxSize == 1 && getString() != null && getString().startsWith("")
                && getConstraints() == TextField.NUMERIC) {
            throw new IllegalArgumentException(decodeString(""));
        }
        editBox.setMaxSize(maxSize);
        updateStatusZone0();
        return editBox.getMaxSize();
    }

    public int size() {
        return editBox.length();
    }

    public int getCaretPosition() {
        return editBox.getCaretIndex();
    }

    public void setConstraints(final int constraints) {
        editBox.setConstraints(constraints);
        // Only the masked base constraint picks the layout; the full value, flags included, is
        // what getConstraints returns.
        if ((constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
            editBox.setFlow(1);
            editBox.setAlign(8);
        } else {
            editBox.setFlow(0);
            editBox.setAlign(4);
        }
        updateStatusZone0();
    }

    public int getConstraints() {
        return editBox.getConstraints();
    }

    public void setInitialInputMode(final String characterSubset) {}

    public void setTitle(final String title) {
        super.setTitle(title);
        StatusZone.setParentTitle(title);
        updateStatusZone0();
        prompt = title;
    }

    public void setTicker(final Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * Called by the text client for each key the handler enters; the key code becomes one
     * character and only the contents are repainted.
     */
    void keyEntered(final int keyCode) {
        editBox.print((char) keyCode);
        repaintContents();
    }

    void commitPendingInteraction() {}

    void callShowNotify(final Display display) {
        super.callShowNotify(display);
        editBox.callShowNotify();
        // Paints the same status as updateStatusZone0, but without its isShown check.
        if (currentDisplay != null) {
            final int maxSize = editBox.getMaxSize();
            final int length = editBox.length();
            StatusZone.paintInputMode(editBoxAdapter.currInpMode);
            StatusZone.paintSpaceIndicatorText(String.valueOf(maxSize - length));
        }
    }

    void callHideNotify(final Display display) {
        super.callHideNotify(display);
        editBox.callHideNotify();
    }

    void callInvalidate(final Item item) {}

    void callItemStateChanged(final Item item) {}

    void callKeyPressed(final int keyCode) {
        // Compared unmasked, so this applies only with no modifier flags; the star key types a
        // minus sign and returns, skipping the repaint and the refreshes other keys get.
        if (getConstraints() == TextField.NUMERIC && keyCode == Canvas.KEY_STAR) {
            editBox.callKeyTyped('-');
            return;
        }
        editBox.callKeyPressed(keyCode);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
    }

    void callKeyReleased(final int keyCode) {
        editBox.callKeyReleased(keyCode);
        callRepaint();
    }

    void callKeyRepeated(final int keyCode) {
        editBox.callKeyRepeated(keyCode);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
    }

    void callKeyTyped(final char character) {
        editBox.callKeyTyped(character);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
    }

    void callPaint(final Graphics g, final Object fromThis) {
        // A caret-blink paint (fromThis is the caret) only draws the caret and flips caretVisible;
        // every other paint redraws the whole screen.
        if (fromThis == editBox.getCaret()) {
            int shiftWidth = caretVisible ? 1 : 0;
            editBox.drawCaret(g.getImpl(), shiftWidth);
            caretVisible = !caretVisible;
            return;
        }
        g.setColor(UIConstants.COLOUR_WHITE);
        // With a ticker the top TEXTBOX_T1_ZONE[1] pixels of the clip are left unfilled and the
        // ticker is started on each paint.
        if (getTicker() != null) {
            g.fillRect(g.getClipX(), g.getClipY() + UIConstants.TEXTBOX_T1_ZONE[1], g
                    .getClipWidth(), g.getClipHeight()
                    - UIConstants.TEXTBOX_T1_ZONE[1]);
            getTicker().start();
        } else {
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        g.setColor(UIConstants.COLOUR_BLACK);
        // Drawn after the fill so the prompt, border and text appear over the white background.
        super.callPaint(g, fromThis);
        drawPrompt(g, fromThis);
        drawBorder(g, fromThis);
        drawTextArea(g, fromThis);
    }

    Command[] getInternalCommands() {
        Command[] commands = null;
        // Phone-number and e-mail boxes always offer the phonebook command plus delete once text
        // exists; other boxes offer delete only when text exists, otherwise an empty array.
        int constraints = editBox.getConstraints() & TextField.CONSTRAINT_MASK;
        if (constraints == TextField.PHONENUMBER || constraints == TextField.EMAILADDR) {
            if (editBox.length() == 0) commands = new Command[] {
                    phonebookCommand };
            else commands = new Command[] { deleteCommand, phonebookCommand };
        } else {
            if (editBox.length() == 0) commands = new Command[0];
            else commands = new Command[] { deleteCommand };
        }
        return commands;
    }

    void launchInternalCommand(final Command command) {
        // Both tests run for every command; the new list reuses the cached phonebook entries if
        // they are loaded.
        if (command == phonebookCommand) {
            TextBox$PhonebookList list = new TextBox$PhonebookList(this);
            currentDisplay.setCurrent(list);
        }
        if (command.equals(deleteCommand)) {
            int caret = editBox.getCaretIndex();
            // Removes the character before the caret and steps the caret back one; at caret 0
            // nothing changes.
            if (caret > 0) {
                int deleteCount = editBox.delete(caret - 1, 1);
                editBox.setCaretIndex(caret - 1);
                if (deleteCount > 0) {
                    updateCommandSet();
                }
            }
        }
    }

    private void drawPrompt(final Graphics g, final Object fromThis) {
        if (prompt == null) return;
        int x = g.getX();
        int y = g.getY();
        boolean ticker = getTicker() != null;
        // With a ticker the TEXTBOX zones are used, otherwise the ALPHANUMERICAL_QUERY ones;
        // drawBorder and drawTextArea choose their T2 zones the same way.
        int rectTicker = ticker ? UIConstants.TEXTBOX_T1_ZONE[0]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[0];
        int colTicker = ticker ? UIConstants.TEXTBOX_T1_ZONE[1]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[1];
        int widthTicker = ticker ? UIConstants.TEXTBOX_T1_ZONE[2]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[2];
        int heightTicker = ticker ? UIConstants.TEXTBOX_T1_ZONE[3]
                : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[3];
        final TextBreaker breaker = TextBreaker.getBreaker();
        breaker.setFont(font.getImpl());
        breaker.setText(prompt);
        breaker.enableTruncating(false);
        g.setFont(font);
        g.setClip(rectTicker, colTicker, widthTicker, heightTicker);
        g.setColor(0, 0, 0);
        // At most two lines are drawn: the first as broken to the zone width, then all remaining
        // text truncated to fit one line below it.
        String firstLine = breaker.getNextLine(widthTicker);
        if (firstLine != null) {
            g.drawString(firstLine, rectTicker + 1, colTicker + 2, Graphics.TOP | Graphics.LEFT);
            String secondLine = breaker.getRemainingText();
            if (secondLine != null) {
                g.drawString(TextBreaker.getTruncatedString(secondLine.toCharArray(),
                        font.getImpl(), widthTicker), rectTicker + 1, font.getHeight()
                        + colTicker + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawBorder(final Graphics g, final Object fromThis) {
        int x = g.getX();
        int y = g.getY();
        boolean ticker = getTicker() != null;
        int rectTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[0]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[0];
        int colTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[1]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[1];
        int widthTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[2]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[2];
        int heightTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[3]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[3];
        g.setClip(rectTicker, colTicker, widthTicker, heightTicker);
        // The graphics translation is added to the zone origin, and x is also taken off the width.
        com.nokia.phone.sdk.concept.ui.widgets.Border.drawBorderType2(g.getImpl(),
                UIConstants.COLOUR_SCHEME_BORDERTYPE1_2,
                UIConstants.COLOUR_BORDERTYPE2_SHADOW_1, rectTicker + x, colTicker + y,
                widthTicker - x, heightTicker);
    }

    private void drawTextArea(final Graphics g, final Object fromThis) {
        int x = g.getX();
        int y = g.getY();
        g.setColor(0, 0, 0);
        boolean ticker = getTicker() != null;
        int rectTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[0]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[0];
        int colTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[1]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[1];
        int widthTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[2]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[2];
        int heightTicker = ticker ? UIConstants.TEXTBOX_T2_ZONE[3]
                : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[3];
        // Insets the zone by 3 px on every side so the text sits inside the border; a zone 100
        // wide and 40 high gives an edit area 94 by 34.
        rectTicker += 3;
        colTicker += 3;
        widthTicker -= 6;
        heightTicker -= 6;
        editBox.setBounds((short) (rectTicker + x), (short) (colTicker + y), (short) widthTicker,
                (short) heightTicker);
        editBox.draw(g.getImpl());
    }

    void updateStatusZone0() {
        // Nothing is painted while the box is hidden; otherwise it shows the adapter's input mode
        // and the characters left, for example max 160 and length 12 show "148".
        if (!isShown()) return;
        if (currentDisplay != null) {
            final int maxSize = editBox.getMaxSize();
            final int length = editBox.length();
            StatusZone.paintInputMode(editBoxAdapter.currInpMode);
            StatusZone.paintSpaceIndicatorText(String.valueOf(maxSize - length));
        }
    }

    public Ticker getTicker() {
        return ticker;
    }

    /**
     * Same per-character XOR as the phonebook list's helper, with its own five keys chosen by
     * index % 5.
     */
    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        int value = 0;
        int csLength = 0;
        char c = cs[csLength];
        switch (value % 5) {
        case 0:
            value = 122;
            break;

        case 1:
            value = 99;
            break;

        case 2:
            value = 10;
            break;

        case 3:
            value = 90;
            break;

        default:
            value = 77;
        }
        cs[csLength++] = (char) (c ^ value);
        for (int csIndex = 1; csIndex < cs.length; ++csIndex) {
            c = cs[csIndex];
            switch (csIndex % 5) {
            case 0:
                value = 122;
                break;

            case 1:
                value = 99;
                break;

            case 2:
                value = 10;
                break;

            case 3:
                value = 90;
                break;

            default:
                value = 77;
            }
            cs[csIndex] = (char) (c ^ value);
        }
        return new String(cs);
    }

    static {
        // phonebookCommand is created once at class load and shared by every TextBox.
        phonebookCommand = new Command(decodeString(""), 1, 1);
        inputTextColour = -1119041;
        inputBackgroundColour = -2302756;
    }
}
