/*
 * A form item that shows a label and a text string, and whose effective appearance depends on the
 * commands attached to it. With no commands it acts as PLAIN. Once commands exist, PLAIN is shown
 * as HYPERLINK, and BUTTON stays BUTTON. Only button mode with non-blank text reports a preferred
 * size and paints itself, as a framed box holding the text truncated to the form width. The
 * constructor, setText and the command add/remove paths hold Display.LCDUILock while they
 * recompute the traversal flag and invalidate. The select key delivers the default command to the
 * item's listener.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

public class StringItem extends Item {

    private String str;
    private Font font;
    private int appearanceMode;
    private int originalAppearanceMode;
    private boolean skipTraverse;
    private static int PRIV_MIN_WIDTH = 0;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    /**
     * Any appearance value other than PLAIN, HYPERLINK or BUTTON is rejected with
     * IllegalArgumentException before any field is set.
     */
    public StringItem(String label, String text, int appearanceMode) {
        super(label);

        synchronized (Display.LCDUILock) {
            switch (appearanceMode) {
                case PLAIN:
                case HYPERLINK:
                case BUTTON:
                    this.appearanceMode = appearanceMode;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            str = text;
            font = Form.PLAIN_FONT;
            checkTraverse();
        }
    }

    public String getText() {
        return str;
    }

    public void setText(String text) {
        synchronized (Display.LCDUILock) {
            str = text;
            checkTraverse();
            invalidate();
        }
    }

    public int getAppearanceMode() {
        return appearanceMode;
    }

    /**
     * A null font falls back to Form.PLAIN_FONT, so getFont never returns null after this call;
     * this setter does not take LCDUILock.
     */
    public void setFont(Font font) {
        this.font = (font == null) ? Form.PLAIN_FONT : font;
        invalidate();
    }

    public Font getFont() {
        return font;
    }

    public void setPreferredSize(int width, int height) {
        // Values below -1 are rejected here before the superclass sees them.
        if (width < -1 || height < -1) {
            throw new IllegalArgumentException();
        }

        super.setPreferredSize(width, height);
    }

    /**
     * The content width is the widest of "...", "m" and "M" in the current font, plus one pixel. A
     * non-empty label raises the result to Form.MIN_LABEL_WIDTH + 1 when the content is narrower.
     */
    int callMinimumWidth() {
        int contentWidth = Math.max(font.stringWidth("..."), Math.max(font.stringWidth("m"), font.stringWidth("M")));

        if (label != null && label.length() > 0 && contentWidth < Form.MIN_LABEL_WIDTH) {
            return Form.MIN_LABEL_WIDTH + 1;
        }

        return contentWidth + 1;
    }

    /**
     * Only a button with non-blank text gets a preferred width: the text truncated to
     * Form.FORM_WIDTH in Form.PLAIN_FONT, plus 3 pixels of padding on each side, which matches the
     * x + 3 text offset in callPaint.
     */
    int callPreferredWidth(int boxHeight) {
        if (getActualAppereanceMode() != BUTTON
                || null == getText() || getText().trim().length() <= 0) {
            return 0;
        }
        String s = TextBreaker.getTruncatedString(getText().toCharArray(), Form.PLAIN_FONT.getImpl(), Form.FORM_WIDTH);
        return Form.PLAIN_FONT.stringWidth(s) + 2 * 3;
    }

    int callMinimumHeight() {
        return font.getHeight() + labelHeight;
    }

    /**
     * Buttons use a fixed 21-pixel box; every other mode returns 0.
     */
    int callPreferredHeight(int boxWidth) {
        if (getActualAppereanceMode() != BUTTON) {
            return 0;
        }
        return 21;
    }

    boolean wantsFocusRect() {
        return false;
    }

    boolean shouldSkipTraverse() {
        return skipTraverse;
    }

    boolean isFocusable() {
        int mode = getActualAppereanceMode();
        if (mode != HYPERLINK && mode != BUTTON) {
            return false;
        }
        return true;
    }

    int callGetLayout() {
        int layout = super.callGetLayout();

        if ((getActualAppereanceMode() == HYPERLINK) || (getActualAppereanceMode() == BUTTON)) {
            layout |= Item.LAYOUT_2;
        }

        return layout;
    }

    void callPaint(Graphics g, int boxWidth, int boxHeight) {
        if (getActualAppereanceMode() != BUTTON || null == getText() || getText().trim().length() <= 0) {
            return;
        }
        String s = TextBreaker.getTruncatedString(getText().toCharArray(), Form.PLAIN_FONT.getImpl(), Form.FORM_WIDTH);

        int x = 0;
        int y = 0;

        int width = boxWidth;
        int height = boxHeight;

        // Outer one-pixel border first, then the inner fill inset by one pixel; focus paints a
        // further inset highlight and switches the text to white.
        g.setColor(136, 153, 221);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0xFFBBCCEE);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(Graphics.BLACK);

        if (hasFocus) {
            g.setColor(Device.BG_H_COLOR);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
            g.setColor(Graphics.WHITE);
        }

        g.drawString(s, x + 3, y + 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The stored mode is mapped through the command count. For example, a PLAIN item with one
     * command reports HYPERLINK, and any item with zero commands reports PLAIN.
     */
    int getActualAppereanceMode() {
        if (numCommands == 0) {
            return PLAIN;
        } else {
            if (appearanceMode == PLAIN) {
                return HYPERLINK;
            } else if (appearanceMode == HYPERLINK) {
                return HYPERLINK;
            } else if (appearanceMode == BUTTON) {
                return BUTTON;
            }
            return PLAIN;
        }
    }

    void callKeyPressed(int keyCode) {
        // only the select key triggers the default command
        if (keyCode != Device.KEYCODE_SELECT) {
            return;
        }

        if (getCommandCount() > 0 && commandListener != null) {
            ItemCommandListener cl = null;
            Command defaultCmd = null;

            // The listener and default command are copied under LCDUILock, and the callback runs
            // outside that lock but under calloutLock. Any throwable from the callback goes to
            // Display.handleThrowable.
            synchronized (Display.LCDUILock) {
                cl = commandListener;
                defaultCmd = defaultCommand;
            }

            if (cl != null) {
                try {
                    synchronized (Display.calloutLock) {
                        if (defaultCmd != null) {
                            cl.commandAction(defaultCmd, this);
                        }
                    }
                } catch (Throwable thr) {
                    Display.handleThrowable(thr);
                }
            }
        }
    }

    void addCommandImpl(Command cmd) {
        synchronized (Display.LCDUILock) {
            super.addCommandImpl(cmd);

            // Adding a command to a PLAIN item upgrades it to BUTTON if it was a button before its
            // last command was removed, otherwise to HYPERLINK.
            if (numCommands >= 1 && appearanceMode == PLAIN) {
                appearanceMode = (originalAppearanceMode == BUTTON) ? BUTTON : HYPERLINK;
            }
            checkTraverse();
            invalidate();
        }
    }

    void removeCommandImpl(Command cmd) {
        synchronized (Display.LCDUILock) {
            super.removeCommandImpl(cmd);

            // Removing the last command saves the current mode in originalAppearanceMode so that
            // addCommandImpl can restore it later.
            if (numCommands < 1 && appearanceMode != PLAIN) {
                originalAppearanceMode = appearanceMode;
                appearanceMode = PLAIN;
            }
            checkTraverse();
            invalidate();
        }
    }

    /**
     * Traced case by case, skipTraverse ends true only when label and text are both null, or when
     * both are non-null and blank after trimming. A non-null label with null text, even a blank
     * label, leaves it false.
     */
    private void checkTraverse() {
        if (label == null) {
            skipTraverse = true;
            if (str != null) {
                skipTraverse = false;
            }
        } else if (str == null) {
            skipTraverse = true;
            if (label != null) {
                skipTraverse = false;
            }
        } else if (str == null && label == null) {
            skipTraverse = true;
        } else if (str == null && label.trim().equals("")) {
            skipTraverse = true;
        } else if (str.trim().equals("") && label.trim().equals("")) {
            skipTraverse = true;
        } else if (label == null && str.trim().equals("")) {
            skipTraverse = true;
        } else {
            skipTraverse = false;
        }
    }
}
