package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

import java.util.Vector;

/**
 * An item that can contain an image and/or a string label.
 */
public class ImageItem extends Item {

    /** Small gap size. */
    static final int gapSmall = 2;

    /** Medium gap size. */
    static final int gapMedium = 3;

    /** Large gap size. */
    static final int gapLarge = 4;

    /** Wide gap size. */
    static final int gapWide = 4;

    /**
     * The default layout for this <code>ImageItem</code>.
     */
    public static final int LAYOUT_DEFAULT = 0;

    /**
     * The image is positioned at the left border of the printable area.
     */
    public static final int LAYOUT_LEFT = 1;

    /**
     * The image is positioned at the right border of the printable area.
     */
    public static final int LAYOUT_RIGHT = 2;

    /**
     * The image is centered horizontally within the printable area of the screen.
     */
    public static final int LAYOUT_CENTER = 3;

    /**
     * Start a new line before the image.
     */
    public static final int LAYOUT_NEWLINE_BEFORE = 256;

    /** Start a new line after the image. */
    public static final int LAYOUT_NEWLINE_AFTER = 512;

    /**
     * Mask of the horizontal alignment bits of the layout.
     */
    private static final int LAYOUT_MASK = 0x0003;
    
    /** The image to be displayed for this <code>ImageItem</code>, may be <code>null</code>. */
    private Image image;

    /** Font used to draw the label lines. */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The mutable image that was passed in; <code>image</code> then holds an immutable copy of it.
     */
    private Image sourceImage;

    /** The alternate text. */
    private String altText;

    /** The appearance mode for this <code>ImageItem</code>. */
    private int appearanceMode;

    /** The appearance mode saved when the last command was removed. */
    private int previousAppearanceMode;

    private boolean dirty;

    /** Top margin of the item. */
    int marginTop = gapSmall;

    /** Bottom margin of the item. */
    int marginBottom = gapSmall;

    /** Left margin of the item. */
    int marginLeft = gapMedium;

    /** Right margin of the item. */
    int marginRight = gapWide;

    /**
     * Constructs a new <code>ImageItem</code> instance with the specified string label, image,
     * layout directive, and alternate text string. A mutable image is stored as an immutable copy.
     * @param label the ImageItem's label
     * @param image the Image to be used in the ImageItem
     * @param layout a combination of layout directives controlling the ImageItem's placement within
     * the container
     * @param altText the alternate text to be used only if the image is not displayed
     */
    public ImageItem(String label, Image image, int layout, String altText) {
        super(label);
        // Construction runs under LCDUILock. The layout must be set before updateMargins, because
        // the margins are derived from the layout bits and from isFloating.
        synchronized (Display.LCDUILock) {
            setImageImpl(image);
            setLayoutImpl(layout);
            setAltTextImpl(altText);
            updateMargins();
        }
    }

    /**
     * Constructs a new <code>ImageItem</code> instance with the specified string label, image,
     * layout directive, alternate text string and appearance mode.
     * @param label the ImageItem's label
     * @param image the Image to be used in the ImageItem
     * @param layout a combination of layout directives controlling the ImageItem's placement within
     * the container
     * @param altText the alternate text to be used in case the image is not available
     * @param appMode selects an appearance mode for the <code>ImageItem</code>
     * @exception IllegalArgumentException if <code>appMode</code> is illegal
     */
    public ImageItem(String label, Image image, int layout, String altText, int appMode) {
        // The mode is checked only after the four-argument constructor has finished. An illegal
        // mode throws, so that instance is never returned.
        this(label, image, layout, altText);
        synchronized (Display.LCDUILock) {
            switch (appMode) {
                case Item.BUTTON:
                case Item.HYPERLINK:
                case Item.PLAIN:
                    appearanceMode = appMode;
                    // Margins are worked out again because isFloating reads callGetLayout, which
                    // depends on the appearance mode.
                    updateMargins();
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Gets the image displayed in the image item.
     * @return the image to be displayed for this <code>ImageItem</code>, may be null
     */
    public Image getImage() {
        synchronized (Display.LCDUILock) {
            // This returns the caller's original mutable image rather than the internal immutable
            // copy. Later drawing into that image is not shown until setImage is called again.
            return sourceImage == null ? image : sourceImage;
        }
    }

    /**
     * Sets the image to be displayed for this <code>ImageItem</code>.
     * @param img the image to be displayed for this <code>ImageItem</code>
     */
    public void setImage(Image img) {
        synchronized (Display.LCDUILock) {
            setImageImpl(img);
            invalidate();
        }
    }

    /**
     * Gets the alternate text for this <code>ImageItem</code>.
     * @return the alternate text of this <code>ImageItem</code>
     */
    public String getAltText() {
        return altText;
    }

    /**
     * Sets the alternate text for this <code>ImageItem</code>.
     * @param altText the alternate text
     */
    public void setAltText(String altText) {
        setAltTextImpl(altText);
    }

    /**
     * Gets the layout directive used by this <code>ImageItem</code>.
     * @return the layout directive of the image item
     * @see #setLayout setLayout
     */
    public int getLayout() {
        return super.getLayout();
    }

    /**
     * Sets the layout directive used by this <code>ImageItem</code> and updates the margins.
     * @param layout the new layout code
     * @see #getLayout getLayout
     */
    public void setLayout(int layout) {
        // super.setLayout must come first, since updateMargins reads the new layout.
        super.setLayout(layout);
        updateMargins();
    }

    /**
     * Gets the appearance mode of this <code>ImageItem</code>.
     * @return appMode the appearance mode of the image item
     * @see Item#PLAIN
     * @see Item#HYPERLINK
     * @see Item#BUTTON
     */
    public int getAppearanceMode() {
        return appearanceMode;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callMinimumWidth()
     */
    int callMinimumWidth() {
        // Even with no image, the width is never below BEST_CHOICE_IMG_SIZE[0]. The label does not
        // count here.
        int minimumWidth = UIConstants.BEST_CHOICE_IMG_SIZE[0];
        if (image != null && image.getWidth() > minimumWidth) {
            minimumWidth = image.getWidth();
        }
        return minimumWidth + (marginLeft + marginRight);
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callPreferredWidth(int)
     */
    int callPreferredWidth(int width) {
        int preferredWidth = 0;
        int labelWidth = 0;
        // A label of only whitespace adds no width. A non-blank label is measured untrimmed.
        // Example: image 40 wide, label 60 wide, margins 3 and 4 give 67.
        if (label != null && label.trim().length() > 0) {
            labelWidth = font.stringWidth(label);
        }
        if (image != null) {
            preferredWidth = image.getWidth();
        }
        if (labelWidth > preferredWidth) {
            preferredWidth = labelWidth;
        }
        return preferredWidth + marginLeft + marginRight;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callMinimumHeight()
     */
    int callMinimumHeight() {
        int minimumHeight = UIConstants.BEST_CHOICE_IMG_SIZE[1];
        if (image != null && image.getHeight() > minimumHeight) {
            minimumHeight = image.getHeight();
        }
        // This adds a flat 10 for any non-empty label, whatever its line count, and the label is
        // not trimmed.
        if (label != null && label.length() > 0) {
            minimumHeight += 10;
        }
        return minimumHeight + (marginTop + marginBottom);
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callPreferredHeight(int)
     */
    int callPreferredHeight(int width) {
        int preferredHeight = 0;
        int labelHeight = 0;
        if (label != null && label.trim().length() > 0) {
            // Besides returning a height, this stores the wrapped label in lines, which callPaint
            // draws. The text is only rewrapped when this runs again.
            TextBreaker tb = TextBreaker.getBreaker();

            tb.setFont(font.getImpl());
            tb.setText(label);

            // Lines wrap to the full display width, less 2 when the item is focusable. They do not
            // wrap to the width passed in.
            int maxSizeOfStrings = Device.getDisplayWidth();
            if (isFocusable()) {
                maxSizeOfStrings -= 2;
            }
            Vector lines = new Vector();
            for (;;) {
                if (tb.doesNextWordFitInto(maxSizeOfStrings))
                    tb.enableWordWrapping(false);
                else
                    tb.enableWordWrapping(true);

                // The loop ends when the breaker returns null. An empty result leaves lines as an
                // empty array.
                String line = tb.getNextLine(maxSizeOfStrings);
                if (line != null) {
                    lines.addElement(line);
                } else {
                    break;
                }
            }
            // Break done. Release.
            tb.release();
            this.lines = new String[lines.size()];
            lines.copyInto(this.lines);
            // Each line counts one font height. Example: image 32 high, 3 lines of 10, margins 2 and
            // 2 give 32 + 4 + 30 = 66.
            labelHeight = font.getHeight() * this.lines.length;
        }
        if (image != null) {
            preferredHeight = image.getHeight();
        }
        return preferredHeight + marginBottom + marginTop + labelHeight;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callPaint(javax.microedition.lcdui.Graphics, int, int)
     */
    void callPaint(Graphics g, int w, int h) {
        // The image is centred in the area left above the label lines. Example: w=50, h=60,
        // margins left 3, right 4, top 2, bottom 2, one line of font height 12. The area is 43 by
        // 44, so the image centre is at (24, 24).
        if (image != null) {
            int imageAreaWidth = w - marginLeft - marginRight;
            int imageAreaHeight = h - marginTop - marginBottom;
            if (lines != null) {
                imageAreaHeight -= lines.length * font.getHeight();
            }
            int x = imageAreaWidth / 2;
            x += marginLeft;

            int y = imageAreaHeight / 2;
            y += marginTop;

            g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (lines != null) {
            int imageHeight = 0;
            if (image != null) {
                imageHeight = h - marginTop - marginBottom - lines.length * font.getHeight();
            }
            for (int i = 0; i < lines.length; i++) {
                // Each line is centred between the margins. Text starts below the area the image
                // is centred in.
                int startX = (w - marginLeft - marginRight - font.stringWidth(lines[i])) / 2;
                g.setColor(0x000000);
                g.setFont(font);
                g.drawString(lines[i], marginLeft + startX, marginTop + imageHeight + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callKeyPressed(int)
     */
    void callKeyPressed(int code) {
        switch (code) {
            case Device.KEYCODE_SELECT:
                // Nothing happens unless the item has commands and a listener. The listener and
                // default command are read under LCDUILock, but the call is made outside it, under
                // calloutLock. With commands but no default command, nothing is called.
                if (getCommandCount() == 0 || itemCommandListener == null) {
                    return;
                }
                Command c = null;
                ItemCommandListener l = null;
                synchronized (Display.LCDUILock) {
                    l = itemCommandListener;
                    c = defaultCommand;
                }
                if (l != null) {
                    try {
                        synchronized (Display.calloutLock) {
                            if (c != null) {
                                l.commandAction(c, this);
                            }
                        }
                    } catch (Throwable t) {
                        // Any Throwable from the listener is passed to Display.handleThrowable and
                        // does not leave key handling.
                        Display.handleThrowable(t);
                    }
                }
                break;
            default:
                break;
        }

    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#addCommandImpl(javax.microedition.lcdui.Command)
     */
    void addCommandImpl(Command cmd) {
        synchronized (Display.LCDUILock) {
            super.addCommandImpl(cmd);
            // When a command is added to a PLAIN item, it becomes BUTTON if it was BUTTON when its
            // last command was removed, and HYPERLINK otherwise. Example: BUTTON, remove the last
            // command (PLAIN, previous BUTTON), add one, and it is BUTTON again.
            if (commandCount >= 1 && appearanceMode == Item.PLAIN) {
                appearanceMode = previousAppearanceMode == Item.BUTTON ? Item.BUTTON : Item.HYPERLINK;
                invalidate();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#removeCommandImpl(javax.microedition.lcdui.Command)
     */
    void removeCommandImpl(Command cmd) {
        synchronized (Display.LCDUILock) {
            super.removeCommandImpl(cmd);
            if (commandCount < 1 && appearanceMode != Item.PLAIN) {
                // The mode is remembered before dropping to PLAIN so that addCommandImpl can
                // restore it.
                previousAppearanceMode = appearanceMode;
                appearanceMode = Item.PLAIN;
                invalidate();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#shouldSkipTraverse()
     */
    boolean shouldSkipTraverse() {
        // An item with neither an image nor a non-empty label is skipped in traversal.
        if ((label == null || label.length() == 0) && image == null) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#equateNLB()
     */
    boolean equateNLB() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#isFloating()
     */
    boolean isFloating() {
        // The LAYOUT_2 bit is set by callGetLayout for HYPERLINK and BUTTON modes. LEFT or RIGHT
        // alignment makes the item float only when that bit is absent.
        if ((callGetLayout() & LAYOUT_2) != LAYOUT_2) {
            if ((layout & ImageItem.LAYOUT_MASK) == LAYOUT_LEFT || (layout & ImageItem.LAYOUT_MASK) == LAYOUT_RIGHT) {
                return true;
            }
        }
        return super.isFloating();
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#isFocusable()
     */
    boolean isFocusable() {
        // The item takes focus, and draws a focus rectangle, only while it has at least one
        // command.
        if (commandCount > 0) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#wantsFocusRect()
     */
    boolean wantsFocusRect() {
        return isFocusable();
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#hasInlineLabel()
     */
    boolean hasInlineLabel() {
        return true;
    }

    /**
     * Gets apperance mode of this item. If the item has at least one command and its mode is
     * PLAIN, it is reported as HYPERLINK.
     * @return apperance mode.
     */
    int getActualAppereanceMode() {
        int mode = 0;
        // With no commands the mode is always PLAIN, whatever is stored. With commands, a stored
        // PLAIN is reported as HYPERLINK.
        if (commandCount == 0) {
            mode = Item.PLAIN;
        } else if (appearanceMode == Item.PLAIN) {
            mode = Item.HYPERLINK;
        } else if (appearanceMode == Item.BUTTON) {
            mode = Item.BUTTON;
        } else if (appearanceMode == Item.HYPERLINK) {
            mode = Item.HYPERLINK;
        }
        return mode;
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Item#callGetLayout()
     */
    int callGetLayout() {
        int laytResult = 0;
        if (getActualAppereanceMode() == Item.HYPERLINK || getActualAppereanceMode() == Item.BUTTON) {
            // Items with commands report the inherited layout plus the LAYOUT_2 bit.
            laytResult = super.callGetLayout() | LAYOUT_2;
        } else {
            // Plain items report the stored layout field directly, with 0 reported as 17.
            laytResult = layout == 0 ? 17 : layout;
        }
        return laytResult;
    }

    /**
     * Implementation setting of image.
     * @param img the image.
     */
    private void setImageImpl(Image img) {
        // A mutable image is replaced by an immutable snapshot, so later drawing into it does not
        // change the item. An immutable image or null is stored as given, and any earlier source
        // is cleared.
        if (img != null && img.isMutable()) {
            sourceImage = img;
            this.image = Image.createImage(img);
        } else {
            // we could get null here, too
            sourceImage = null;
            this.image = img;
        }
    }

    /**
     * Implementation setting of alt text.
     * @param altText alt text.
     */
    private void setAltTextImpl(String altText) {
        this.altText = altText;
    }

    /**
     * Updates margins for button, hyperlink mode.
     */
    private void updateMargins() {
        // The stored layout field is tested here, not the result of callGetLayout.
        if ((layout & LAYOUT_2) == LAYOUT_2) {
            marginTop = 0;
            marginBottom = 0;
            marginLeft = 0;
            marginRight = 0;
        } else {
            if (isFloating()) {
                // Floating items change only the side margins. Top and bottom keep their earlier
                // values.
                marginLeft = gapWide;
                marginRight = gapWide;
            } else if ((layout & ImageItem.LAYOUT_MASK) == LAYOUT_CENTER) {
                marginTop = gapSmall;
                marginLeft = 0;
                marginBottom = gapSmall;
                marginRight = 0;
            } else {
                // These match the field defaults: top 2, left 3, bottom 2, right 4.
                marginTop = gapSmall;
                marginLeft = gapMedium;
                marginBottom = gapSmall;
                marginRight = gapWide;
            }
        }
    }

}
