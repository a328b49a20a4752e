/*
 * Implements a form item that shows a label and text and can act as a hyperlink or button once it
 * has item commands. The mode actually used comes from getActualAppereanceMode, which combines the
 * stored mode with the current command count; sizing, focusability, layout flags and painting all
 * go through it. Adding and removing commands switch the stored mode between PLAIN and a saved
 * non-plain mode, and every change to text or commands recomputes skipTraverse, which the form
 * reads through shouldSkipTraverse. The select key delivers the default command to the item's
 * command listener.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

/**
 * Implements a text item displayed on a Form.
 */
public class StringItem extends Item {
    
    
    /**
     * The text may be null; checkTraverse and the button painting both handle a null value.
     */
    private String text;
    private Font font;

    /**
     * The mode requested by the application, changed later by addCommandImpl and
     * removeCommandImpl; see getActualAppereanceMode for the mode really used.
     */
    private int appearanceMode;

    /**
     * Appearance mode saved when the last command is removed; it is
     * restored when a command is added again.
     */
    private int savedAppearanceMode;
    
    private static int counter;
    
    /**
     * True when the item holds nothing worth focusing; kept up to date by checkTraverse.
     */
    private boolean skipTraverse = false;
    
    
    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }
    
    
    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        synchronized(Display.LCDUILock) {
            // Only the three MIDP appearance modes are accepted; anything else throws before any
            // field is set.
            switch(appearanceMode) {
                case StringItem.BUTTON:
                case StringItem.HYPERLINK:
                case StringItem.PLAIN:
                    break;
                default :
                    throw new IllegalArgumentException();
            }
            this.appearanceMode = appearanceMode;
            this.text = text;
            font = Form.plainFont;
            // Must run after text is set because it reads both label and text.
            checkTraverse();
        }
    }
    
    
    public String getText() {
        return text;
    }
    
    
    public void setText(String text) {
        synchronized(Display.LCDUILock) {
            this.text = text;
            // Traversal depends on text, so it is recomputed on every change before the item is
            // invalidated.
            checkTraverse();
            invalidate();
        }
    }
    
    
    public int getAppearanceMode() {
        return appearanceMode;
    }
    
    
    public void setFont(Font font) {
        // A null font falls back to the form's plain font, so font is never null and
        // callMinimumHeight can always use it.
        this.font = (font == null) ? Form.plainFont : font;
        invalidate();
    }
    
    
    public Font getFont() {
        return font;
    }
    
    
    public void setPreferredSize(int width, int height) {
        // Below -1 is rejected; -1 itself is passed on and means the dimension is not locked.
        if (width < -1 || height < -1) {
            throw new IllegalArgumentException();
        }
        super.setPreferredSize(width, height);
    }
    
    
    /**
     * Minimum width; items with a label are at least as wide as Form.emptyTextWidth.
     */
    int callMinimumWidth() {

        // Takes the widest of the measured strings; items with a non-empty label narrower than
        // Form.emptyTextWidth are widened to that width, and one is added in every case.
        int width = Math.max(font.stringWidth(StringItem.decodeText("")),
                            Math.max(font.stringWidth(""), font.stringWidth("")));
        if (label != null && label.length() > 0 && width < Form.emptyTextWidth) {
            return Form.emptyTextWidth + 1;
        } 
        return width + 1;
    }
    
    
    int callPreferredWidth(int height) {

        // Only a button with non-blank text has a preferred width: its text cut to the form's
        // content width, measured in the plain font, plus 6; every other case returns 0.
        if (getActualAppereanceMode() == StringItem.BUTTON && getText() != null && getText().trim().length() > 0) {
            String text = getText();
            String truncatedText = TextBreaker.getTruncatedString(text.toCharArray(), Form.plainFont.getImpl(), Form.contentWidth);
            return Form.plainFont.stringWidth(truncatedText) + 6;
        }
        return 0;
    }
    
    
    int callMinimumHeight() {
        return font.getHeight() + verticalPadding;
    }
    
    
    int callPreferredHeight(int width) {
        // Buttons prefer a fixed height of 21; other modes return 0.
        return getActualAppereanceMode() == StringItem.BUTTON ? 21 : 0;
    }
 
    
    boolean wantsFocusRect() {
        return false;
    }
    
    
    /**
     * Decide should or not this StringItem be traversed to?
     */
    boolean shouldSkipTraverse() {
        return this.skipTraverse;
    }
    
    
    /**
     * Only button and hyperlink appearances can take focus.
     */
    boolean isFocusable() {
        // Any mode other than BUTTON or HYPERLINK cannot take focus, so an item with no commands
        // is never focusable.
        int  appearanceMode = getActualAppereanceMode();
        if (appearanceMode!=BUTTON && appearanceMode!=HYPERLINK) {
            return false;
        }
        return true;
    }
    
    
    /**
     * Adds the LAYOUT_2 flag for button and hyperlink appearances.
     */
    int callGetLayout() {
        // Button and hyperlink items get LAYOUT_2 added on top of the base layout bits.
        int ret = super.callGetLayout();
        if (getActualAppereanceMode() == BUTTON || getActualAppereanceMode() == HYPERLINK) {
            ret = ret | LAYOUT_2;
        }
        return ret;
    }
    
    
    void callPaint(Graphics g, int width, int height) {

        // Only non-blank buttons are painted here; the text uses Form.plainFont, not the item's
        // own font.
        if (getActualAppereanceMode() == BUTTON && getText() != null && getText().trim().length() > 0) {
            // text is truncated to the form's content width
            String text = getText();
            String truncatedText = TextBreaker.getTruncatedString(text.toCharArray(), Form.plainFont.getImpl(), Form.contentWidth);
            int x = 0;
            int y = 0;
            g.setColor(136, 153, 221);
            g.drawRect(x, y, width-1, height-1);
            g.setColor(-4469522);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            g.setColor(0);
            // A focused button gets an inner highlight fill and white text; unfocused buttons keep
            // black text on the plain fill.
            if (hasFocus) {
	            g.setColor(Device.BG_H_COLOR);
	            g.fillRect(x + 2, y + 2, width - 4, height - 4);
            	g.setColor(0xffffff);
            }
            g.drawString(truncatedText , x + 3, y + 5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    
    int getActualAppereanceMode() {
        // With no commands the item always behaves as PLAIN, whatever mode is stored; with
        // commands a stored PLAIN shows as HYPERLINK.
        if (commandCount == 0) {
            return PLAIN;
        }
        if (appearanceMode == PLAIN){
            return HYPERLINK;
        }
        if (appearanceMode == HYPERLINK) {
            return HYPERLINK;
        }
        if (appearanceMode == BUTTON) {
            return BUTTON;
        }
        return PLAIN;
    }
    
    
    void callKeyPressed(int keyCode) {
        switch (keyCode) {
            case Device.KEYCODE_SELECT:
                // Select does something only when the item has commands and a listener; the
                // listener and default command are read under LCDUILock and the callback runs
                // under calloutLock.
                if (getCommandCount()>0 && this.commandListener!=null) {
                    ItemCommandListener l=null;
                    Command n=null;
                    synchronized(Display.LCDUILock) {
                        l=this.commandListener;
                        n=this.defaultCommand;
                    }
                    if (l!=null) {
                        try {
                            synchronized(Display.calloutLock) {
                                // Without a default command the select key does nothing, even when
                                // commands exist.
                                if (n!=null) {
                                    l.commandAction(n, this);
                                }
                            }
                        } catch(Throwable t) {
                            Display.handleThrowable(t);
                        }
                    }
                    break;
                }
        }
    }
    
    
    void addCommandImpl(Command command) {
        synchronized(Display.LCDUILock) {
            super.addCommandImpl(command);
            // When the first command arrives on a PLAIN item, the mode comes back as BUTTON only
            // if BUTTON was saved earlier; savedAppearanceMode starts at 0, so a new item becomes
            // HYPERLINK.
            if (commandCount >= 1 && appearanceMode == PLAIN) {
                appearanceMode = savedAppearanceMode == BUTTON ? BUTTON : HYPERLINK;
            }
            checkTraverse();
            invalidate();
        }
    }
    
    
    void removeCommandImpl(Command command) {
        synchronized(Display.LCDUILock) {
            super.removeCommandImpl(command);
            // Removing the last command saves the current mode and stores PLAIN, so a BUTTON item
            // that loses and regains its commands is a BUTTON again.
            if (commandCount < 1 && appearanceMode != PLAIN) {
                savedAppearanceMode = appearanceMode;
                appearanceMode = PLAIN;
            }
            checkTraverse();
            invalidate();
        }
    }
    
    
    /**
     * Takes care of skipTraverse variable
     */
    private void checkTraverse() {
	// Traced through the branches, skipTraverse ends up true only when label and text are both
	// null, or both are non-null and blank after trimming; one null side with the other set gives
	// false.
	if (label == null) {
            skipTraverse = true;
            if (text != null) {
                skipTraverse = false;
            }
        } else if (text == null) {
            skipTraverse = true;
            if (label != null) {
                skipTraverse = false;
            }
        } else if (text == null && label == null) {
            skipTraverse = true;
        } else if (text == null && label.trim().equals("")) {
            skipTraverse = true;
        } else if (text.trim().equals("") && label.trim().equals("")) {
            skipTraverse = true;
        } else if (label == null && text.trim().equals("")) {
            skipTraverse = true;
        } else {
            skipTraverse = false;
        }
    }
    
    /**
     * Same position-keyed XOR as in List but with its own five key values, applied to each
     * character by position modulo 5.
     */
    static private String decodeText(String str) {
        char[] charsToDecode = str.toCharArray();
        int maxLen = charsToDecode.length;
        int counter = 0;
        // strings of length 0 or 1 always decode the first character
        boolean decodeFirst = maxLen <= 1;
        while (decodeFirst || counter < maxLen) {
            decodeFirst = false;
            int codeToUse = 0;
            switch(counter % 5) {
            case 0: codeToUse = 56; break;
            case 1: codeToUse = 81; break;
            case 2: codeToUse = 1; break;
            case 3: codeToUse = 125; break;
            default: codeToUse = 90; break;
            }
            charsToDecode[counter] ^= codeToUse;
            counter ++;
        }
        return new String(charsToDecode);
    }

}
