/*
 * Provides a selectable list item of MULTIPLE, EXCLUSIVE or POPUP type, plus IMPLICIT when the
 * package-private constructor's popup flag allows it. Each element is held as a ChoiceElement in
 * elements, and doLayout rebuilds the lines vector of positioned Line and TextLine records from
 * those elements, the fit policy and the compact flag. callPaint walks lines against scrollOffset
 * to draw highlight, text, check or radio icons and images, or hands off to paintPopupStyle for
 * POPUP. callTraverse and the key and internal-command handlers move focusIndex, scroll and toggle
 * selection, then refresh the owner's command set and notify an owning Form. Shared state is
 * guarded by Display.LCDUILock, and most mutators mark layoutValid false and call doLayout before
 * invalidating.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

import java.util.Vector;

public class ChoiceGroup extends Item implements Choice {

    int padding = TEXT_MARGIN;
    /**
     * Set only through the package-private constructor; when true, element lines are LINE_HEIGHT -
     * 1 tall with baseline offset 13, the preferred width becomes the display width, the highlight
     * spans the current layout width, and callShowNotify leaves the focus of an IMPLICIT group
     * alone.
     */
    boolean compact;

    /** Internal storage for items */
    private Vector elements = new Vector();
    /** Internal storage for all text lines */
    private Vector lines = new Vector();
    /** Choice group type */
    private int choiceType;
    /** Fit policy */
    private int fitPolicy;
    /** Navigation index */
    int focusIndex = -1;
    /** Count of items that have images assigned to them */
    private int imageCount = 0;
    /** Default width constraint */
    private final static int DEFAULT_WIDTH = 122;
    /** Navigation start indicator */
    private boolean traverseStarted;
    /**
     * Fetched once in the constructor from DisplayManagerBin.
     */
    private DisplayManager displayManager;

    /** Default constants */
    private static final int TEXT_MARGIN = 6;
    /**
     * Compact lines are laid out one pixel shorter than this, at 18 pixels.
     */
    private static final int LINE_HEIGHT = 19;
    private static final int POPUP_HEIGHT = 50;

    private int layoutWidth =
            DEFAULT_WIDTH;
    /**
     * doLayout sets this true only inside its element loop, so a group with no elements stays
     * invalid and every size query relays it out again.
     */
    private boolean layoutValid = false;

    //Is set if focus for view graphic should be changed. Takes effect for
    //imm_requestCommandSetUpdate() call.
    private boolean focusChanged = false;

    /** Preferred width */
    private int preferredWidth;
    /** Preferred height */
    private int preferredHeight;
    /** Start of viewport */
    private int scrollOffset = 0;

    /** Indicates whether the choice elements have large images */
    boolean hasLargeImages = false;

    private String[] labels;

    /**
     * Created only for POPUP groups; the select key and the internal action command make it
     * visible.
     */
    private ChoiceGroup.Popup popup = null;

    // Fonts
    private Font plainFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Used by paintPopupStyle to draw the selected element's text.
     */
    private Font popupFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Internal commands
    private Command[] defaultCommands =
            new Command[]{
                        new Command(decodeString(""), Command.CANCEL, 0),
                        new Command(decodeString(""), Command.BACK, 0)

                    };

    /**
     * Offered for MULTIPLE groups; the constructor marks it forcedMiddle.
     */
    private Command toggleCommand =
            new Command(decodeString(""),
            Command.OK, 0);
    /**
     * Offered for EXCLUSIVE, IMPLICIT and POPUP groups; the constructor marks it forcedMiddle.
     */
    private Command actionCommand =
            new Command(decodeString(""),
            Command.OK, 0);
    /**
     * Added beside the toggle or action command when the focused or selected element is truncated;
     * launchInternalCommand routes it to the KEY_POUND path.
     */
    private Command detailCommand =
            new Command(decodeString(""),
            Command.OK, 0);

    /**
     * These arrays are built in the constructor because they refer to the per-instance command
     * objects above.
     */
    private Command[] toggleCommands;
    private Command[] actionCommands;
    private Command[] actionDetailCommands;
    private Command[] toggleDetailCommands;

    /**
     * Remembers the array most recently returned by getInternalCommands for non-POPUP groups.
     */
    private Command[] internalCommands = null;

    /**
     * The four icons are static, so they are created once for the class and drawn in the left
     * column of MULTIPLE and EXCLUSIVE groups.
     */
    private static final Image checkboxOff =
            Image.createIcon(decodeString(""));

    private static final Image checkboxOn =
            Image.createIcon(decodeString(""));

    private static final Image radioOff =
            Image.createIcon(decodeString(""));

    private static final Image radioOn =
            Image.createIcon(decodeString(""));

    /**
     * Creates a new ChoiceGroup
     * @param label java.lang.String
     * @param choiceType int
     */
    public ChoiceGroup(String label, int choiceType) {
        // Delegates with an empty element array and no images.
        this(label, choiceType, new String[0], null);
    }

    /**
     * Creates a new ChoiceGroup
     * @param label java.lang.String
     * @param choiceType int
     * @param stringElements java.lang.String[]
     * @param imageElements Image[]
     */
    public ChoiceGroup(String label, int choiceType,
            String[] stringElements, Image[] imageElements) {
        // Passes popup and compact as false, so the public constructors reject IMPLICIT with
        // IllegalArgumentException.
        this(label, choiceType, stringElements, imageElements, false, false);
    }

    /**
     * Creates a new ChoiceGroup
     * @param label java.lang.String
     * @param choiceType int
     * @param stringElements java.lang.String[]
     * @param imageElements Image[]
     * @param popup allows the implicit type
     * @param compact for combobox elements
     */
    ChoiceGroup(String label, int choiceType,
            String[] stringElements, Image[] imageElements, boolean popup,
            boolean compact) {
        super(label);

        this.compact = compact;
        // Both OK commands are forced into the middle soft-key position.
        toggleCommand.forcedMiddle = true;
        actionCommand.forcedMiddle = true;

        toggleCommands = new Command[]{toggleCommand};
        actionCommands = new Command[]{actionCommand};
        actionDetailCommands = new Command[]{actionCommand, detailCommand};
        toggleDetailCommands = new Command[]{toggleCommand, detailCommand};

        if (displayManager == null) {
            displayManager = DisplayManagerBin.getDisplayManager();
        }

        // Exceptions
        if ((choiceType != Choice.MULTIPLE) &&
                (choiceType != Choice.EXCLUSIVE) &&
                (!(popup && choiceType == Choice.IMPLICIT)) &&
                (choiceType != Choice.POPUP)) {
            throw new IllegalArgumentException();
        }
        // All arguments are checked before any element is appended, so a null string or a length
        // mismatch leaves the group empty rather than half filled.
        for (int i = 0; i < stringElements.length; i++) {
            if (stringElements[i] == null) {
                throw new NullPointerException();
            }
        }
        if ((imageElements != null) &&
                (stringElements.length != imageElements.length)) {
            throw new IllegalArgumentException();
        }

        synchronized (Display.LCDUILock) {
            // Set the type
            if (choiceType == Choice.POPUP) {
                // The Popup is built before elements are added and before choiceType is stored.
                this.popup = new Popup(this);
            }
            this.choiceType = choiceType;

            // Process initial elements
            int size = stringElements.length;
            // Each append relays out the whole group, so building n elements performs n layouts.
            for (int i = 0; i < size; i++) {
                append(stringElements[i],
                        (imageElements != null) ? imageElements[i] : null);
            }
            // Leaves the group with no focused element; focus is chosen later by callShowNotify or
            // the first traversal.
            focusIndex = -1;
        }

        // Select the first item in case of exclusive choice
        if (choiceType == Choice.EXCLUSIVE) {
            // Only EXCLUSIVE is selected explicitly here; a POPUP group gets its first element
            // selected lazily whenever getSelectedIndex finds no selection.
            if (stringElements.length > 0) {
                setSelectedIndex(0, true);
            }
        }
    }

    /**
     * Returns the item count
     * @return int
     */
    public int size() {
        // Reads the vector without taking Display.LCDUILock.
        return elements.size();
    }

    /**
     * Returns an element
     * @param elementNum int
     * @return java.lang.String
     */
    public String getString(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return ((ChoiceElement) elements.elementAt(elementNum)).getStringPart();
        }
    }

    /**
     * Returns an image element
     * @param elementNum int
     * @return Image
     */
    public Image getImage(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return((ChoiceElement) elements.elementAt(elementNum)).getImagePart();
        }
    }

    /**
     * Appends a new element
     * @return int
     * @param imageElement Image
     * @param stringElement java.lang.String
     */
    public int append(String stringElement, Image imageElement) {
        int returnValue = -1;
        synchronized (Display.LCDUILock) {
            // Besides the null check, this records whether the image counts as large.
            checkNull(stringElement, imageElement);
            // Inserting at the current size appends at the end and returns that index.
            returnValue = insertImpl(elements.size(), stringElement, imageElement);
        }
        // Layout, repaint and invalidation happen after the lock is released.
        layoutValid = false;
        doLayout();
        repaint();
        invalidate();
        return returnValue;
    }

    /**
     * Inserts a new element
     * @param imageElement Image
     * @param stringElement java.lang.String
     * @param elementNum int
     */
    public void insert(int elementNum, String stringElement, Image imageElement) {
        synchronized (Display.LCDUILock) {
            // elementNum equal to size() is allowed and behaves like append.
            if ((elementNum < 0) || (elementNum > elements.size())) {
                throw new IndexOutOfBoundsException();
            }
            checkNull(stringElement, imageElement);
            insertImpl(elementNum, stringElement, imageElement);
        }
    }

    /**
     * Removes an element
     * @param elementNum int
     */
    public void delete(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            // Handle ArrayIndexOutOfBoundsException
            try {
                // The image count is adjusted before removal, while the element can still be read.
                if (((ChoiceElement) elements.elementAt(elementNum)).getImagePart() != null) {
                    imageCount--;
                }
                elements.removeElementAt(elementNum);
                // Example: with focus on 3, deleting 1 gives 2 and deleting 3 gives 2, the
                // previous element; with focus on 0, deleting 0 keeps 0.
                if (focusIndex >= elementNum && focusIndex > 0) {
                    focusIndex--;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new IndexOutOfBoundsException(decodeString("") + ex);
            }
            if (elements.size() == 0) {
                focusIndex = -1;
            }
            // Focus is repositioned only when a layout had been computed; a stale layout is simply
            // rebuilt below.
            if (layoutValid) {
                layoutValid = false;
                // Move the focus to the next remaining element
                if (elements.size() > 0) {
                    // Picks the element that moved into the deleted slot, or the new last element
                    // when the last one was removed; with four elements, deleting index 3 focuses
                    // index 2.
                    ChoiceElement ce = (ChoiceElement) elements.elementAt(elementNum != elements.size() ? elementNum : elementNum - 1);
                    // For EXCLUSIVE and POPUP groups this selects element 0 when the deleted
                    // element held the only selection.
                    getSelectedIndex();
                    setFocusedElement(ce);
                    // This will forcefully refresh the screen to make sure that focus line is visible.
                    focusChanged = true;
                }
            }
            doLayout();
            invalidate();
        }
    }

    /**
     * Removes all elements
     */
    public void deleteAll() {
        synchronized (Display.LCDUILock) {
            // Removes one element at a time from the front until the vector is empty.
            while (elements.size() > 0) {
                elements.removeElementAt(0);
            }
            // With no elements left, the image count and focus are reset directly rather than
            // adjusted.
            imageCount = 0;
            focusIndex = -1;    // next index

            layoutValid = false;
            doLayout();
            repaint();
            invalidate();
        }
    }

    /**
     * Sets an element
     * @param imageElement Image
     * @param stringElement java.lang.String
     * @param elementNum int
     */
    public void set(int elementNum, String stringElement, Image imageElement) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            checkNull(stringElement, imageElement);
            // setImpl carries the old element's selection state and font over to the replacement.
            setImpl(elementNum, stringElement, imageElement);
        }
    }

    /**
     * Returns the selected status
     * @return boolean
     * @param elementNum int
     */
    public boolean isSelected(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            // Non-MULTIPLE types compare with getSelectedIndex, which may first select element 0
            // when nothing is selected.
            return (choiceType != Choice.MULTIPLE) ? getSelectedIndex() == elementNum :
                ((ChoiceElement) elements.elementAt(elementNum)).isSelected();
        }
    }

    /**
     * Returns the selected index
     * @return int
     */
    public int getSelectedIndex() {
        // Takes no lock of its own; for EXCLUSIVE, POPUP and unfocused IMPLICIT groups it has the
        // side effect of selecting element 0 when no element is selected.
        int selectedIndex = -1;

        // MULTIPLE groups have no single selected index, so -1 is returned even when elements are
        // checked.
        if (choiceType == Choice.MULTIPLE) {
            selectedIndex = -1;
        } else if (elements.size() == 0) {
            selectedIndex = -1;
        } else if (choiceType == Choice.IMPLICIT && focusIndex != -1) {
            // Implicit lists use the focus index
            selectedIndex = focusIndex;
        } else {
            // EXCLUSIVE, POPUP and IMPLICIT without focus return the first element whose flag is
            // set.
            boolean itemSelected = false;
            // Determine selected index for EXCLUSIVE & POPUP
            for (int sel = 0; sel < elements.size(); sel++) {
                if (((ChoiceElement) elements.elementAt(sel)).isSelected()) {
                    selectedIndex = sel;
                    itemSelected = true;
                    break;
                }
            }
            // setSelectedIndex takes Display.LCDUILock, which is reentrant, so callers already
            // holding it do not deadlock.
            if (!itemSelected) {
                // select the first element
                setSelectedIndex(0, true);
                selectedIndex = 0;
            }
        }
        return selectedIndex;
    }

    /**
     * Fills an array with selected statuses
     * @param selectedItems boolean[]
     * @return int
     */
    public int getSelectedFlags(boolean[] selectedItems) {
        // checkFlag throws when the array is null or shorter than size().
        synchronized (Display.LCDUILock) {
            checkFlag(selectedItems);
            int count = 0;
            for (int i = 0; i < elements.size(); i++) {
                if (((ChoiceElement) elements.elementAt(i)).isSelected()) {
                    selectedItems[i] = true;
                    count++;
                } else {
                    selectedItems[i] = false;
                }
            }
            // Slots beyond the element count are cleared; an array of length 5 for 3 elements gets
            // indices 3 and 4 set false.
            for (int i = elements.size(); i < selectedItems.length; i++) {
                selectedItems[i] = false;
            }

            // Check to verify that one is selected for exclusive elements
            if ((choiceType != Choice.MULTIPLE) && (count == 0) && elements.size() > 0) {
                // select first element of a group
                setSelectedIndex(0, true);
                selectedItems[0] = true;
                count++;
            }
            return count;
        }
    }

    /**
     * Selects a specific element
     * @param elementNum int
     * @param selected boolean
     */
    public void setSelectedIndex(int elementNum, boolean selected) {
        synchronized (Display.LCDUILock) {
            setSelectedIndexImpl(elementNum, selected);
        }
    }

    /**
     * Sets the selected flags for the specified array
     * @param selectedItems boolean[]
     */
    public void setSelectedFlags(boolean[] selectedItems) {
        synchronized (Display.LCDUILock) {
            checkFlag(selectedItems);

            // Tracks the first flagged element in single-selection mode; it also drives the
            // IMPLICIT focus move below.
            ChoiceElement selectedElement = null;
            // MULTIPLE copies each flag straight onto its element; flags past size() are ignored.
            if (choiceType == Choice.MULTIPLE) {
                 for (int sel = 0; sel < elements.size(); sel++) {
                     (
                                   (ChoiceElement) elements.elementAt(sel)).select(selectedItems[sel]);
                }
            } else {
                // Single selection - select the first flagged element
                for (int sel = 0; sel < elements.size(); sel++) {
                    // The first true flag wins and every other element is cleared; flags {false,
                    // true, true} select only index 1.
                    if (selectedElement == null){
                                    if (selectedItems[sel]) {
                                       
                                   selectedElement = (ChoiceElement) elements.elementAt(sel);
                                       selectedElement.select(true);
                                       }
                    else {
                                                   ((ChoiceElement) elements.elementAt(sel)).select(false);

                                                      }
                    } else {
                        ((ChoiceElement) elements.elementAt(sel)).select(false);
                    }
             }

                // Select the first element if none is flagged
                if ((selectedElement == null) && (elements.size() > 0)) {
                    // With no flag set, element 0 is selected so a single-selection group always
                    // keeps one selection.
                    selectedElement = (ChoiceElement) elements.elementAt(0);
                    selectedElement.select(true);
                }

             
            }

            // An IMPLICIT group that has an owner moves its focus to the newly selected element,
            // since its selection follows focus.
            if ((getOwner() != null) && (choiceType==IMPLICIT) && (selectedElement != null)) {

                this.setFocusedElement(selectedElement);

            }
            repaint();
        }
    }

    /**
     * Sets the fit policy
     * @param fitPolicy int
     */
    public void setFitPolicy(int fitPolicy) {
        // Only values from TEXT_WRAP_DEFAULT to TEXT_WRAP_OFF inclusive are accepted.
        if (fitPolicy < Choice.TEXT_WRAP_DEFAULT || fitPolicy > Choice.TEXT_WRAP_OFF) {
            throw new IllegalArgumentException();
        }
        synchronized (Display.LCDUILock) {
            // Setting the current policy again costs nothing; only a change triggers a relayout.
            if (this.fitPolicy != fitPolicy) {
                this.fitPolicy = fitPolicy;
                layoutValid = false;
                invalidate();
                doLayout();
                repaint();
            }
        }
    }

    /**
     * Returns the fit policy
     * @return int
     */
    public int getFitPolicy() {
        return this.fitPolicy;
    }

    /**
     * Sets the font for a select elements
     * @param elementNum int
     * @param font Font
     */
    public void setFont(int elementNum, Font font) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            // A null font resets the element to the default font instead of storing null.
            if (font == null) {
                /* Use system font as mentioned in interface  */
                ((ChoiceElement) elements.elementAt(elementNum)).setFont(Font.getDefaultFont());
            } else {
                ((ChoiceElement) elements.elementAt(elementNum)).setFont(font);
            }
            // The relayout is needed because truncation, wrapping and line widths depend on the
            // element font.
            doLayout();
        }
    }

    /** Returns the font for a specific element
     * @param elementNum int
     * @return Font
     */
    public Font getFont(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return ((ChoiceElement) elements.elementAt(elementNum)).getFont();
        }
    }

    /**
     * Returns the item's type
     * @return int
     */
    int getType() {
        return choiceType;
    }

    /**
     * @return boolean
     */
    boolean equateNLA() {
        // Also returns true whenever LAYOUT_2 is absent from flags.
        if (super.equateNLA()) {
            return true;
        } else {
            return ((this.flags & LAYOUT_2) != LAYOUT_2);
        }
    }

    /**
     * @return boolean
     */
    boolean equateNLB() {
        // Mirrors equateNLA, returning true whenever LAYOUT_2 is absent.
        if (super.equateNLB()) {
            return true;
        } else {
            return ((this.flags & LAYOUT_2) != LAYOUT_2);
        }
    }

    /**
     * Returns the minimum possible width of the Item
     * @return int
     */
    int callMinimumWidth() {
        // Brings the layout up to date before widths are measured.
        if (!layoutValid) {
            doLayout();
        }
        // Without LAYOUT_2 the group claims the full current layout width.
        if ((flags & LAYOUT_2) != LAYOUT_2) {
            return Device.getCurrLayoutWidth();
        } else {
            int minimumWidth = 0;
            // Add the checkbox / radiobutton space
            if ((choiceType == EXCLUSIVE) || (choiceType == MULTIPLE)) {
                // Check and radio boxes need the width of the box zone; IMPLICIT and POPUP need
                // none.
                minimumWidth += UIConstants.CHOICE_BOX_ZONE[2];
            }
            // now add longest text item
            int maxTextLen = 0;
            for (int i = 0; i < elements.size(); i++) {
                int textLen = 0;
                ChoiceElement ce = (ChoiceElement) elements.elementAt(i);
                Font f = ce.getFont();
                // Add image space (width) if applicable
                if (ce.getImagePart() != null) {
                    textLen += UIConstants.CHOICE_IMG_ZONE[2];
                }
                // Each element counts only its image zone plus the width of "...", because a
                // truncated line can shrink to that; the widest element sets the minimum.
                textLen += f.charsWidth(new char[]{'.', '.', '.'}, 0, 3);
                if (textLen > maxTextLen) {
                    maxTextLen = textLen;
                }
            }
            minimumWidth += maxTextLen;
            return minimumWidth;
        }
    }

    /**
     * Returns the preferred width of the Item
     * @param width int
     * @return int
     */
    int callPreferredWidth(int width) {
        // This local shadows the field of the same name.
        int preferredWidth = 0;
        if (!layoutValid) {
            doLayout();
        }
        // Only non-compact groups with LAYOUT_2 report the layout width doLayout computed; all
        // others ask for the whole display width.
        if (!compact && (flags & LAYOUT_2) == LAYOUT_2) {
            preferredWidth = this.preferredWidth;
        } else {
            preferredWidth = Device.getDisplayWidth();
        }
        return preferredWidth;
    }

    /**
     * Returns the minimum height of the Item
     * @return int
     */
    int callMinimumHeight() {
        // One box zone height is the minimum, whatever the content.
        return UIConstants.CHOICE_BOX_ZONE[3];
    }

    /**
     * Returns the preferred height of a specific width
     * @param width int
     * @return an int containing the container size w.r.t. the given width
     */
    int callPreferredHeight(int width) {
        if (!layoutValid) {
            doLayout();
        }
        // POPUP groups report a fixed 45 pixels regardless of width; other types report the sum of
        // element heights from doLayout.
        if (choiceType == Choice.POPUP) {
            return 45;
        } else {
            return preferredHeight;
        }
    }

    /**
     * Returns the element size for the selected elementNum
     * @param elementNum int
     */
    int getNextElementSize(int elementNum) {
        // Always reports zero, whatever element is asked for.
        return 0;
    }

    int getFocusedElementPosition() {
        // Uses the line index doLayout stored on the element to reach its first Line, so it relies
        // on a layout that includes the focused element.
        if (focusIndex == -1) {
            return 0;
        } else {
            return ( (Line) lines.elementAt(ChoiceElement.getLineIndex((ChoiceElement) elements.elementAt(focusIndex)))).top;
        }

    }

    int getFocusedElementSize() {
        if (focusIndex == -1) {
            return 0;
        } else {
            // The height stored by doLayout: one line height when truncating, the wrapped total
            // when wrapping.
            return ChoiceElement.getHeight((ChoiceElement) elements.elementAt(focusIndex));
        }

    }

    /** Draws the item
     * @param g javax.microedition.lcdui.Graphics
     * @param paintWidth int
     * @param paintHeight the int containing the height available for painting
     */
    void callPaint(Graphics g, int paintWidth, int paintHeight) {


        // POPUP groups show only the label and the current value, not the element list.
        if (choiceType == POPUP) {
            paintPopupStyle(g);
            return;
        }
        // Clip bounds are shifted into layout coordinates so they can be compared directly with
        // Line.top.
        int clipY = scrollOffset + g.getClipY();
        int bottomY = scrollOffset + g.getClipY() + g.getClipHeight();
        int width = g.getClipWidth();
        boolean highlight = false;

        // Start painting elements
        for (int i = 0; i < lines.size(); i++) {
            Line part = (Line) lines.elementAt(i);
            // The highlight decision is made on an element's first line and carries over to its
            // continuation lines, whose first flag is false.
            if (part.first) { //Is the first line of a choice element
                highlight = (getFocusedLine() == part) ? true : false;
            }

            // Handle clipping
            if ((part.top + part.height >= clipY) && ((part.top + part.height - clipY) >= part.height)) {
                // Lines are stored in ascending top order, so once one starts below the clip no
                // later line can be visible.
                if (part.top > bottomY) {
                    return;
                }
                if (part.top + part.height <= 0) {
                    continue;
                } else {
                    // Highlighting needs both the focused element and the item itself to hold
                    // focus.
                    if (highlight && focused) {
                        if (compact) {
                            width = Device.getCurrLayoutWidth();
                        }
                        g.setColor(Device.BG_H_COLOR);
                        g.fillRect(1, part.top - scrollOffset, width - 3, part.height);
                    }

                    // Handle drawing from left to right
                    if (part.text != null) {
                        if (highlight && focused) {
                            g.setColor(Device.FG_H_COLOR);
                        } else {
                            g.setColor(Device.FG_COLOR);
                        }
                        g.setFont(ChoiceElement.getFont(part.element));
                        // Text is drawn only when the whole line fits above the clip bottom, so
                        // partly visible lines at the bottom show no text.
                        if (part.text != null && part.top + part.height <= bottomY) {
                            TextLine tln = part.text;

                            // Text sits on a baseline at tln.y + 1 below the line's top, shifted
                            // into view coordinates.
                            g.drawString(tln.text, tln.x,
                                    part.top + tln.y + 1 - scrollOffset, Graphics.LEFT |
                                    Graphics.BASELINE);
                        }
                    }
                    // Icons and images belong to the element, so they are drawn only on its first
                    // line.
                    if (part.first) {
                        if (part.top + part.height <= bottomY) {
                            if (choiceType == MULTIPLE) {
                                if (part.element.isSelected()) {
                                    drawCGImage(checkboxOn, 1, part.top - scrollOffset,
                                            part.height, part.height, g);
                                } else {
                                    drawCGImage(checkboxOff, 1, part.top - scrollOffset,
                                            part.height, part.height, g);
                                }
                            } else if (choiceType == EXCLUSIVE) {
                                if (part.element.isSelected()) {
                                    drawCGImage(radioOn, 1, part.top - scrollOffset,
                                            part.height, part.height, g);
                                } else {
                                    drawCGImage(radioOff, 1, part.top - scrollOffset,
                                            part.height, part.height, g);
                                }
                            }
                            // Draw main image if one exists
                            if (part.image != null) {
                                // IMPLICIT groups have no box column, so the image starts at x 2;
                                // other types place it just past the box zone.
                                int x = ((choiceType == Choice.IMPLICIT) ? 2 :
                                    (UIConstants.CHOICE_BOX_ZONE[2] + 2));
                                drawCGImage(part.image, x, part.top -
                                        scrollOffset, part.height,
                                        part.height, g);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Helper method to draw transparent image to buffer graphic
     *
     * @param img Transparent image.
     * @param x x location of drawing image.
     * @param y y location of drawing image.
     * @param w width of drawing area.
     * @param h height of drawing area.
     * @param g buffer graphic.
     */
    private void drawCGImage(Image img, int x, int y, int w, int h,
            Graphics g) {
        // The current clip is saved so it can be restored after the image is confined to its w by
        // h cell, which cuts off any oversized image.
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(sx, sy, sw, sh);
    }

    /**
     * Paints the item in popup style
     * @param g graphics to paint on
     */
    private void paintPopupStyle(Graphics g) {
        // Draws the label in bold on up to two lines, then the selected element's text
        // right-aligned on a baseline at y 42, with colors swapped while focused.
        final int TEXT_EDGE_OFFSET = 3;
        final int BG_INDEX = (!focused) ? Device.BG_COLOR : Device.BG_H_COLOR;
        final int FG_INDEX = (!focused) ? UIConstants.COLOUR_FOREGROUND_HILIGHT :
            UIConstants.COLOUR_FOREGROUND_HILIGHT;
        g.setColor(BG_INDEX);
        g.fillRect(0, 0, 127,
                g.getClipWidth());
        g.setColor((focused) ? Device.BG_COLOR :
                Device.FG_COLOR);
        int y = 1;
        if (getLabel() != null) {
        	g.setFont(Form.boldFont);
            final int TEXT_W = 125;
            final TextBreaker breaker = TextBreaker.getBreaker();
            breaker.setFont(Form.boldFont.getImpl());
            breaker.setText(getLabel());
            breaker.enableTruncating(false);
            breaker.enableWordWrapping(true);
            // Word wrapping is on and truncation off for the first line, so it breaks at a word
            // boundary within 125 pixels.
            String text = breaker.getNextLine(TEXT_W);
            if (text != null) {
                String text2 = null;
                // Whatever did not fit on the first line is truncated to 125 pixels for a second
                // line, so the label never uses more than two lines.
                String remaining = breaker.getRemainingText();
                if (remaining != null && remaining.length() > 0) {
                    text2 = TextBreaker.getTruncatedString(remaining.toCharArray(),
                            Form.boldFont.getImpl(), TEXT_W);
                }
                g
                        .drawString(text, TEXT_EDGE_OFFSET, y,
                        Graphics.LEFT | Graphics.TOP);

                if (text2 != null) {
                    g
                        .drawString(text2, TEXT_EDGE_OFFSET,
                            y + Form.boldFont.getHeight(),
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }        
        // May select element 0 as a side effect when nothing is selected.
        int index = getSelectedIndex();
        g.setColor(FG_INDEX);
        if (index != -1) {
            ChoiceElement ce = (ChoiceElement)
                    elements.elementAt(index);
            if (ce.getStringPart() != null) {
                // The value text is limited to 110 pixels.
                final int TEXT_W = 110;
                String text = TextBreaker.getTruncatedString(ce.getStringPart().toCharArray(),
                        popupFont.getImpl(), TEXT_W);

                // Right-aligns the value so it ends at x 121; text 50 pixels wide gets offset 110
                // - 50 + 3 + 8 = 71.
                int offset = TEXT_W - popupFont.stringWidth(text) +
                                                    TEXT_EDGE_OFFSET + 8;
                y = 42;
                g.setFont(popupFont);
                g.setColor((focused) ? Device.BG_COLOR :
                    Device.FG_COLOR);
                g.drawString(text, offset, y, Graphics.LEFT |
                        Graphics.BASELINE);
            }
        }
    }

    /**
     * Moves the focus between the elements
     * @param dir int
     * @param viewWidth int
     * @param viewHeight int
     * @param visRect int[]
     * @return boolean
     */
    boolean callTraverse(int dir, int viewWidth, int viewHeight, int[] visRect) {
        // Returns false for an empty group so the container moves focus past it.
        super.callTraverse(dir, viewWidth, viewHeight, visRect);
        if (elements.size() == 0) {
            return false;
        }
        // visRect is first set to the currently focused element; the branches below overwrite it
        // when focus moves.
        Line current = getFocusedLine();
        if (current != null) {
            visRect[1] = current.top - scrollOffset;
            visRect[3] = ChoiceElement.getHeight(current.element);
        }
        // On entry, a direction of DOWN starts at the first element and any other direction starts
        // at the last, unless focus was already set.
        if (!traverseStarted) {
            // First traversal into the item
            if (elements.size() == 0) {
                focusIndex = -1;
            } else if (focusIndex == -1) {
                focusIndex = (dir == Canvas.DOWN) ? 0 : elements.size() - 1;
            }
            Line l = getFocusedLine();
            if (l != null) {
                visRect[1] = l.top - scrollOffset;
                visRect[3] = ChoiceElement.getHeight(l.element);
            }
            traverseStarted = true;
        } else if (viewportHeight == -1) {
            // POPUP groups never move focus between elements; returning false passes the key on.
            if (choiceType == Choice.POPUP) {
                return false;
            }
            if (dir == Canvas.UP) {
                if (focusIndex <= 0) {
                    // Returning false at either end hands traversal back to the container.
                    return false;
                }
                focusIndex--;
                Line l = getFocusedLine();
                visRect[1] = l.top;
                visRect[3] = ChoiceElement.getHeight(l.element);
            } else {
                // Directions other than UP and DOWN are not handled here.
                if (dir != Canvas.DOWN) {
                    return false;
                }
                if (focusIndex >= elements.size() - 1) {
                    return false;
                }
                focusIndex++;
                Line l = getFocusedLine();
                visRect[1] = l.top;
                visRect[3] = ChoiceElement.getHeight(l.element);
            }
            imm_requestCommandSetUpdate();
            repaint();
        } else {
            if (choiceType == Choice.POPUP) {
                return false;
            }
            // With a viewport, moving up scrolls just enough to bring the new line's top into
            // view.
            if (dir == Canvas.UP) {
                if (focusIndex <= 0) {
                    return false;
                }
                focusIndex--;
                Line l = getFocusedLine();
                if (l.top < scrollOffset) {
                    scrollOffset = l.top;
                }
                visRect[1] = l.top - scrollOffset;
                visRect[3] = l.height;
            } else {
                if (dir != Canvas.DOWN) {
                    return false;
                }
                if (focusIndex >= elements.size() - 1) {
                    return false;
                }
                focusIndex++;
                Line l = getFocusedLine();
                // Scrolls down by the overflow only; with viewportHeight 40, scrollOffset 0 and a
                // line at top 36 of height 18, scrollOffset becomes 14 and visRect[1] becomes 22.
                if (l.top + l.height > scrollOffset + viewportHeight) {
                    scrollOffset += (l.top + l.height) -
                            (scrollOffset + viewportHeight);
                }
                visRect[1] = l.top - scrollOffset;
                visRect[3] = l.height;
            }
        }
        if (choiceType == Choice.IMPLICIT) {
            getSelectedIndex();
        }
        // The command set depends on the focused element, for example whether its text is
        // truncated, so it is refreshed after every move.
        imm_requestCommandSetUpdate();
        repaint();
        return true;
    }

    /**
     * Returns the text of the focused element
     * @return String
     */
    String getFocusedText() {
        // Assumes focusIndex refers to an existing element.
        return ((ChoiceElement) elements.elementAt(focusIndex)).getStringPart();
    }

    //Resets the navigation start indicator.
    void callTraverseOut() {
        // Clearing the flag makes the next callTraverse act as a fresh entry.
        super.callTraverseOut();
        traverseStarted = false;
    }

    /**
     * Notify the item that a key has been pressed
     */
    void callKeyPressed(int keyCode) {
        synchronized (Display.LCDUILock) {
            if (keyCode == Canvas.KEY_POUND) {
                // Opens a ChoiceGroupScreen with the focused element's full text on the owner's
                // display, only when text is kept on one line and an element is focused.
                if (fitPolicy == Choice.TEXT_WRAP_OFF && focusIndex != -1) {
                    ChoiceElement cEle = (ChoiceElement) elements.elementAt(focusIndex);
                    ChoiceGroupScreen popup = new ChoiceGroupScreen("");
                    popup.invokeMe(getOwner(), cEle.getStringPart());
                    this.getOwner().currentDisplay.setCurrent(popup); 
                }
            }
            // Either accepted key code toggles or opens; an empty group ignores them.
            if (keyCode == Device.KEYCODE_SELECT || keyCode == -10) {
                if (elements.size() == 0) {
                    return;
                }
                // A focused POPUP opens its selection popup instead of toggling.
                if (choiceType == Choice.POPUP && focused) {
                    popup.setVisible(true);
                    return;
                }
                int i = focusIndex;
                boolean beforeSelected =
                        ((ChoiceElement) elements.elementAt(i)).isSelected();
                // For single-selection types a false argument is ignored by setSelectedIndexImpl,
                // so selecting an already selected element leaves it selected.
                setSelectedIndex(i, !beforeSelected);
                // The Form is told only when the element's state really changed.
                if (getOwner() instanceof Form && beforeSelected !=
                        ((ChoiceElement) elements.elementAt(focusIndex)).isSelected()) {
                    ((Form) getOwner()).itemStateChanged(this);
                }
                if (getOwner() != null) {
                    if (getOwner().isShown()) {
                        imm_requestCommandSetUpdate();
                        repaint();
                    }
                }
                imm_requestCommandSetUpdate();
                repaint();
            }
        }
    }

    /**
     * Sets the selected item's index
     * @param elementNum int
     * @param selected boolean
     */
    void setSelectedIndexImpl(int elementNum, boolean selected) {
        // Throws IndexOutOfBoundsException before any state changes.
        checkIndex(elementNum);
        // MULTIPLE sets the single element's flag, leaving the others untouched.
        if (choiceType == Choice.MULTIPLE) {
            ((ChoiceElement) elements.elementAt(elementNum)).select(selected);
            imm_requestCommandSetUpdate();
            repaint();
        } else {
            // Single-selection types ignore a deselect request; selecting clears every element
            // first so exactly one stays selected.
            if (selected) {
                for (int i = 0; i < elements.size(); i++) {
                    ((ChoiceElement) elements.elementAt(i)).select(false);
                }
                ((ChoiceElement) elements.elementAt(elementNum)).select(true);
                // Compact IMPLICIT groups move focus with the selection.
                if (compact && getType() == IMPLICIT) {
                    setFocusedElement(((ChoiceElement) elements.elementAt(elementNum)));
                }
                // When the item is scrollable and focused, focus follows the selection and
                // scrollOffset is adjusted the same way traversal does it.
                if (this.scrollable && focused) {
                    setFocusedElement(((ChoiceElement) elements.elementAt(elementNum)));
                    Line l = getFocusedLine();
                    if (viewportHeight != -1) {
                        if (l.top < scrollOffset) {
                            scrollOffset = l.top;
                        } else if (l.top + l.height > scrollOffset +
                                viewportHeight) {
                            scrollOffset += (l.top + l.height) -
                                    (scrollOffset + viewportHeight);
                        }
                    }
                }
            }
        }
        repaint();
    }

    /** if the element doesn't have a label and has no display
     * content associated with it, it should not be 'navigable'.
     * @return boolean
     */
    boolean shouldSkipTraverse() {
        // Only a group with no label text and no elements is skipped during traversal.
        if (label == null || label.equals("")) {
            if (elements.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies the system that a request to update the command set has been made
     */
    private void imm_requestCommandSetUpdate() {
        // Without an owner there is no display whose commands could change.
        if (getOwner() == null) {
            return;
        }
        Display display = this.getOwner().currentDisplay;
        if (display != null) {
            // The lock is taken again here; it is reentrant, so callers already holding it are
            // unaffected.
            synchronized (Display.LCDUILock) {
                display.updateCommandSet();
            }
        }
        
    }

    void setFocusedElement(ChoiceElement ce) {
        // Searches elements for ce by identity; focusChanged records whether the index moved, and
        // the commands are refreshed because they depend on the focused element.
        int oldFocusIndex = focusIndex;
        focusIndex = 0;
        for (; focusIndex < elements.size() - 1; focusIndex++) {
            if (((ChoiceElement) elements.elementAt(focusIndex)) == ce) {
                break;
            }
        }
        focusChanged = (focusIndex != oldFocusIndex);
        imm_requestCommandSetUpdate();
    }

    /**
     * Returns the set of commands that the Item wants to receive commands
     * for when focused, if any
     */
    Command[] getInternalCommands() {
        // POPUP commands depend on the selected element, with detail added when its text is
        // truncated; a fresh array is built on every call.
        if (choiceType == Choice.POPUP) {

           if (getSelectedIndex() == -1) {
             return null;
            }

            return (((ChoiceElement) elements.elementAt(getSelectedIndex())).isTruncated()) ?
                    new Command[]{actionCommand, detailCommand} :
                    new Command[]{actionCommand};
        } else if (choiceType == Choice.MULTIPLE) {
            /* If the focus index is not valid then return nothing */
            try {
                // Without a valid focused element a MULTIPLE group offers no commands.
                checkIndex(focusIndex);
            } catch (Exception e) {
                return null;
            }
            if (isSelected(focusIndex)) {
                // Detail is offered next to toggle when the focused element's text is truncated;
                // the first command's short label is then replaced.
                internalCommands = (((ChoiceElement) elements.elementAt(focusIndex)).isTruncated()) ? toggleDetailCommands : toggleCommands;
                        internalCommands[0].shortLabel = decodeString("");
            } else {
                internalCommands = (((ChoiceElement) elements.elementAt(focusIndex)).isTruncated()) ? toggleDetailCommands : toggleCommands;
                        internalCommands[0].shortLabel = decodeString("");
            }
            return internalCommands;
        } else {
            
            // EXCLUSIVE and IMPLICIT groups get action, plus detail for a truncated focused
            // element, or no commands when focus is invalid.
            try {
                checkIndex(focusIndex);
            } catch (Exception e) {
                return null;
            }
            internalCommands = (((ChoiceElement) elements.elementAt(focusIndex)).isTruncated()) ? actionDetailCommands :
                    actionCommands;
        }
        return internalCommands;
    }

    /**
     * intenal commands
     */
    void launchInternalCommand(Command cmd) {
        // For POPUP, detail follows the KEY_POUND path and any other command opens the popup.
        if (choiceType == Choice.POPUP) {
            if (cmd == detailCommand) {
                callKeyPressed(Canvas.KEY_POUND);
            } else {
                popup.setVisible(true);
            }
        } else {
             try {
                 // EXCLUSIVE and MULTIPLE toggle the focused element exactly as the select key
                 // does; IMPLICIT groups only fall through to the invalidate and repaint below.
                 if (choiceType == EXCLUSIVE || choiceType == MULTIPLE) {
                     if (cmd == detailCommand) {
                         callKeyPressed(Canvas.KEY_POUND);
                     } else {
                         int i = focusIndex;
                         boolean beforeSelected =
                                 ((ChoiceElement) elements.elementAt(i)).isSelected();
                         setSelectedIndex(i, !beforeSelected);
                         // Stores the current owner in the owner field before it is tested below.
                         owner = getOwner();
                         if (getOwner() instanceof Form && beforeSelected !=
                                 ((ChoiceElement) elements.elementAt(focusIndex)).isSelected()) {
                             ((Form) getOwner()).itemStateChanged(this);
                         }
                         if (owner != null) {
                             if (owner.isShown()) {
                                 imm_requestCommandSetUpdate();
                                 repaint();
                             }
                         }
                     }
                 } 

             } catch (Exception e) {
                 // Failures are printed and the item is still invalidated and repainted.
                 e.printStackTrace();
             }
            this.invalidate();
            this.repaint();

        }
    }

    /**
     * Replaces an old element at the specified index with the new
     * @param imageElement Image
     * @param elementNum int
     * @param stringElement java.lang.String
     */
    private void setImpl(int elementNum, String stringElement, Image imageElement) {
        // The count is raised for the new image before the old one is inspected; replacing an
        // imaged element with a plain one nets -1.
        ChoiceElement ce = new ChoiceElement(this, stringElement, imageElement);
        if (imageElement != null) {
            imageCount++;
        }
        // Handle ArrayIndexOutOfBoundsException
        try {
            // The replacement keeps the old element's selection and font.
            ce.select(((ChoiceElement) elements.elementAt(elementNum)).isSelected());
            if (((ChoiceElement) elements.elementAt(elementNum)).getImagePart() != null) {
                imageCount--;
            }
            ce.setFont(((ChoiceElement) elements.elementAt(elementNum)).getFont());
            elements.setElementAt(ce, elementNum);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Undoes the earlier increment so a failed replacement leaves imageCount unchanged.
            if (imageElement != null) {
                imageCount--;
            }
            throw new IndexOutOfBoundsException(decodeString("") + ex);
        }
        // Only a valid layout is marked stale here and moves focus to the new element; the lines
        // are rebuilt by the next doLayout call.
        if (layoutValid) {
            layoutValid = false;
            setFocusedElement(ce);
        }
        invalidate();
    }

    /**
     * Inserts a new element into the ChoiceGroup
     * @return int
     * @param imageElement Image
     * @param stringElement java.lang.String
     */
    private int insertImpl(int elementNum, String stringElement, Image imageElement) {
        ChoiceElement ce = null;
        // For EXCLUSIVE and POPUP groups this selects element 0 before insertion when nothing is
        // selected.
        getSelectedIndex();

        if (imageElement != null) {
            imageCount++;
        }

        ce = new ChoiceElement(this, stringElement, imageElement);

        // Handle ArrayIndexOutOfBoundsException
        try {
            getSelectedIndex();
            elements.insertElementAt(ce, elementNum);
        } catch (ArrayIndexOutOfBoundsException ex) {
            if (imageElement != null && !imageElement.isMutable()) {
                imageCount--;
            }
            throw new IndexOutOfBoundsException(decodeString("") + ex);
        }

        // Keeps focus on the same element; focus 2 with an insert at 1 becomes 3, while -1 never
        // changes because elementNum is never negative.
        if (focusIndex >= elementNum) {
            focusIndex++;
        }
        if (layoutValid) {
            layoutValid = false;
        }
        // Rebuilding here keeps lines in step with elements, so line indexes stored on elements
        // remain correct.
        doLayout();
        //Since the elements size is changed, so invalidate the component.
        invalidate();    
        return elementNum;
    }

    /**
     * Returns the line of the specified focus index
     * @return ChoiceGroup.Line
     */
    Line getFocusedLine() {
        // Returns the first Line of the focused element, since lines are stored in order; null
        // when nothing is focused or the layout lacks that element.
        if (focusIndex == -1) {
            return null;
        }
        Line txtLn = null;
        ChoiceElement focusedEle = (ChoiceElement) elements.elementAt(focusIndex);
        for (int i = 0; i < lines.size(); i++) {
            txtLn = (Line) lines.elementAt(i);
            if (txtLn.element == focusedEle) {
                return txtLn;
            }
        }
        return null;
    }

    boolean hasInlineLabel() {
        // POPUP groups always report their label as inline.
        if (choiceType == ChoiceGroup.POPUP) {
            return true;
        } else {
            return super.hasInlineLabel();
        }
    }

    /**
     * Helper method to check the index requested is bounds - if not throw an exception
     * @param index int
     */
    private void checkIndex(int index) {
        // Valid indexes run from 0 to size() - 1; an empty group rejects every index.
        if ((index < 0) || (index >= elements.size())) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Helper method that throws an exception when a null parameter is encountered
     * @param imageElement Image
     * @param stringElement java.lang.String
     */
    private void checkNull(String stringElement, Image imageElement) {
        // Besides rejecting a null string, this marks hasLargeImages when the image exceeds 18
        // pixels in either dimension.
        if (stringElement == null) {
            throw new NullPointerException();
        }
        if (imageElement != null) {
            if (((imageElement.getWidth() > 18) ||
                    (imageElement.getHeight() > 18))) {
                hasLargeImages = true;
            }
        }
    }

    /**
     * Helper method to check the flag array is valid else throw an exception
     */
    private void checkFlag(boolean[] selectedArray) {

        // Exceptions
        if (selectedArray == null) {
            // Arrays longer than size() are accepted; only shorter ones are rejected.
            throw new NullPointerException();
        }
        if (selectedArray.length < elements.size()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Computes the layout of the item
     */
    private synchronized void doLayout() {
        // Clear the lines
        lines.removeAllElements();

        // Reset the overall size
        preferredHeight = 0;
        // Both sizes are rebuilt from zero, since the loop below sums heights afresh.
        preferredWidth = 0;

        // Don't space for checkboxes on implicit lists
        boolean noSpaceForAnything = (choiceType == IMPLICIT);
        // One image anywhere reserves the image column for every element.
        boolean hasRealImages = (imageCount > 0);
        // Loop through all the elements
        for (int eleNum = 0; eleNum < elements.size(); eleNum++) {
            // Text starts at x 3 with the default layout width minus 4 available, before box and
            // image columns are taken out.
            int xText = 3;
            int textSpace = Device.getDefaultLayoutWidth() - 4;
            int h;
            // Compact lines use a fixed height; others use the default font height even when the
            // element has its own font.
            if (compact) {
                h = (LINE_HEIGHT - 1);
            } else {
                h = Font.getDefaultFont().getHeight();
            }
            // Obtain the element
            ChoiceElement ele = (ChoiceElement) elements.elementAt(eleNum);
            String text = ele.getStringPart();

            // Non-IMPLICIT types reserve 21 pixels for the check or radio box; with images as
            // well, text starts at 3 + 21 + 20 = 44 and loses 41 pixels of width.
            if (!noSpaceForAnything) {
                xText = 21;
                textSpace -= 21;
            }
            if ((ChoiceElement.getImage(ele) != null) || hasRealImages) {
                xText += 20;
                textSpace -= 20;
            }
            // Now break the text
            boolean firstLine = true;
            // Both TEXT_WRAP_OFF and TEXT_WRAP_DEFAULT truncate the trimmed text to one line per
            // element.
            if ((fitPolicy == Choice.TEXT_WRAP_OFF) ||
                    (fitPolicy == Choice.TEXT_WRAP_DEFAULT)) {
                text = TextBreaker.getTruncatedString(text.trim().toCharArray(),
                                    ChoiceElement.getFont(ele).getImpl(),
                                    textSpace);
                
                Line line = new Line(ChoiceGroup.this, null);
                line.first = true;
                TextLine tln = new TextLine(ChoiceGroup.this, null);
                tln.text = text;
               
               tln.x = xText;
                if (compact) {
                    tln.y = 13;
                } else {
                    tln.y = 8;
                }
                line.text = tln;
                line.image = (firstLine) ? ele.getImagePart() : null;
                line.height = h;
                line.width = (tln.text != null)
                        ? ChoiceElement.getFont(ele).stringWidth(tln.text)
                        : 0;
                line.element = ele;

                // Each line starts where the previous one ends, so tops accumulate in order.
                if (lines.size() > 0) {
                    line.top = ((Line) lines.lastElement()).top + ((Line)
                            lines.lastElement()).height;
                } else {
                    line.top = 0;
                }

                // Set these only for the first line
                ChoiceElement.setLineCount(ele, 1);
                // Records the index this line will receive, so the element can find its first line
                // later.
                ChoiceElement.setLineIndex(ele, lines.size());
                ChoiceElement.setHeight(ele, h);

                // Add the line to the overall height
                preferredHeight += h;

                // Add the line to the overall container
                lines.addElement(line);
            } else {    // Word wrap is on
                Vector broken = new Vector();
                // breakTextForWidth fills broken with one string per line and returns extents
                // whose second entry is used as the element's total height.
                int[] textExtents = TextBreaker.breakTextForWidth(text.trim(),
                        ChoiceElement.getFont(ele).getImpl(), h, textSpace,
                        broken);

                for (int i = 0; i < broken.size(); i++) {
                    Line line = new Line(ChoiceGroup.this, null);
                    line.first = firstLine;
                    TextLine tln = new TextLine(ChoiceGroup.this, null);
                    tln.text = (String) broken.elementAt(i);
                    tln.x = xText;
                    if (compact) {
                        tln.y = 13;
                    } else {
                        tln.y = 8;
                    }
                    line.text = tln;
                    line.image = (firstLine) ? ele.getImagePart() : null;
                    line.height = h;
                    line.width = (tln.text != null)
                            ? ChoiceElement.getFont(ele).stringWidth(tln.text)
                            : 0;
                    line.element = ele;
                    if (lines.size() > 0) {
                        line.top = ((Line) lines.lastElement()).top + ((Line)
                                lines.lastElement()).height;
                    } else {
                        line.top = 0;
                    }
                    // Set these only for the first line
                    if (firstLine) {
                        // Only the first wrapped line records the element's line index; later
                        // lines are continuations.
                        ChoiceElement.setLineIndex(ele, lines.size());
                    }
                    lines.addElement(line);
                    firstLine = false;
                }

                // Set these only for the last line
                ChoiceElement.setLineCount(ele, broken.size());
                // The wrapped height comes from the returned extents rather than from line count
                // times line height.
                ChoiceElement.setHeight(ele, textExtents[1]);

                // Add the line height to the overall
                preferredHeight += textExtents[1];
            }
            // handle width computations
            preferredWidth = Device.getDefaultLayoutWidth() - 4;
            // Stays false when there are no elements, because it is only set inside the loop.
            this.layoutValid = true;
        }
        repaint();
    }

    /**
    * Notification which will be called after this component is set current
    */
    void callShowNotify() {
        // A non-MULTIPLE group gets a selection when it is shown, usually through
        // getSelectedIndex's own side effect.
        super.callShowNotify();

        if (size() > 0) {
            if (getSelectedIndex() == -1) {
                if (getType() != ChoiceGroup.MULTIPLE) {
                    setSelectedIndex(0, true);
                }
            }
        }

        // Focus returns to the first element on each show, except in compact IMPLICIT groups,
        // where it follows the selection.
        if (compact) {
            if (getType() != ChoiceGroup.IMPLICIT) {
                focusIndex = elements.size() > 0 ? 0 : -1;
            }
        } else {
            focusIndex = elements.size() > 0 ? 0 : -1;
        }
    }

    /**
     * Method to decode strings from resource files.
     */
    private static String decodeString(String str) {
        // Each character is XORed with one of five fixed values chosen by its position modulo 5,
        // and a new String is built from the result.
        char[] retStr = str.toCharArray();
        int len = retStr.length;
        int i = 0;
        do {
            retStr[i] = (char) (retStr[i] ^ ((i % 5 == 0) ? 49 : ((i % 5 == 1) ? 81 : ((i % 5 == 2) ? 69 : ((i % 5 == 3) ? 31 : 122)))));
            i++;
        } while (i < len);
        return new String(retStr);
    }
}
