/*
 * Implements a choice item that shows strings and optional images as exclusive, multiple, popup or
 * implicit choices, with row layout, painting, focus movement, selection and soft-key commands.
 * doLayout turns the elements vector into the lines vector of Line rows, each with a y position in
 * content coordinates. callPaint walks those rows, shifted by the vpY scroll offset, and
 * callTraverse and callKeyPressed move focusedIndex and change selection through
 * setSelectedIndexImpl. getInternalCommands builds command sets from the state of the focused
 * element. Changes to elements, fonts or fit policy clear layoutDone and rerun doLayout, so size
 * queries and painting see current rows. Popup groups hand the choosing to the nested Popup list,
 * which writes the choice back and returns to the owning form.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

import java.util.Vector;

public class ChoiceGroup extends Item implements Choice {
    /**
     * One cached piece of row text: left is its x offset, and baseline is added to the row's
     * position when callPaint draws it, at position + baseline + 1 - vpY.
     */
    class TextLine {
        private TextLine() {
            text = null;
            left = 0;
            baseline = 0;
        }

        String text;
        int left;
        int baseline;
    }

    /**
     * One laid-out row. position is its y offset from the top of the whole group, before vpY is
     * subtracted; firstline marks an element's first row, the only row that gets the check box,
     * radio mark or image; reference points back to the owning element.
     */
    class Line {
        private Line() {
            height = 0;
            width = 0;
            position = 0;
            image = null;
            cacheLine = null;
            reference = null;
            firstline = false;
        }

        int height;
        int width;
        int position;
        Image image;
        TextLine cacheLine;
        ChoiceElement reference;
        boolean firstline;
    }

    /**
     * One choice entry: its string, its image and its selection flag, plus the layout results
     * (height, firstLineIndex, numLines) that doLayout writes into it.
     */
    class ChoiceElement {

        public boolean isTruncated() {
            return truncated;
        }

        public void truncate(boolean t) {
            truncated = t;
        }

        public boolean isSelected() {
            return selected;
        }

        public void select(boolean state) {
            selected = state;
        }

        public Image getImagePart() {
            return imagePart;
        }

        public String getStringPart() {
            return stringPart;
        }

        /**
         * font keeps the caller's font as given, but actual_font, which layout and painting use,
         * takes only the style of f and keeps its own face and size. Example: a list element with
         * a large plain system font that gets a small bold font becomes large bold system for
         * drawing, while getFont reports the small bold one.
         */
        public void setFont(Font f) {
            font = f;
            actual_font = new Font(actual_font.getFace(), f.getStyle(),
                    actual_font.getSize());
        }

        public Font getFont() {
            return font;
        }

        /**
         * Reads the outer isList flag, so list elements draw with a large plain system font while
         * getFont still reports the default font.
         */
        public ChoiceElement(String stringPart, Image imagePart) {
            actual_font = Font.getDefaultFont();
            font = Font.getDefaultFont();
            selected = false;
            truncated = false;
            firstLineIndex = 0;
            numLines = 0;
            selected = false;
            this.imagePart = imagePart;
            this.stringPart = stringPart;
            if (isList)
                actual_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }

        private Image imagePart;
        private String stringPart;
        private Font actual_font;
        private Font font;
        private boolean selected;
        private boolean truncated;
        private int width;
        /**
         * Total pixel height of all rows of this element, as set by doLayout;
         * getFocusedElementSize returns it.
         */
        private int height;
        /**
         * Index into lines of this element's first row, used by getFocusedElementPosition; valid
         * only after the latest doLayout.
         */
        private int firstLineIndex;
        private int numLines;
    }

    // Full-screen list shown to pick the element of a popup-type group.
    private static class Popup extends List {

        /**
         * The select key goes straight to the OK branch of launchInternalCommand; every other key
         * gets the normal List handling.
         */
        public void callKeyPressed(int keyCode) {

            if (keyCode == Device.KEYCODE_SELECT)
                launchInternalCommand(group.popupCommands[0]);
            else
                super.callKeyPressed(keyCode);
        }

        /**
         * The argument is ignored. Each call rebuilds the entries from the group's strings (images
         * are not copied). It then records the owning form and its display as the place to return
         * to, and shows this list only when the form has a current display. When the group has a
         * selection, its focus moves to that selection.
         */
        public void setVisible(boolean v) {
            deleteAll();
            int i = 0;
            for (i = 0; i < group.elements.size(); i++) {
                ChoiceElement elem = (ChoiceElement) group.elements.elementAt(i);
                append(elem.stringPart, null);
            }

            ChoiceGroup mycg = group;
            if (mycg.getOwner() != null) {
                lastOwner = (Form) mycg.getOwner();
                if (lastOwner.currentDisplay != null) {
                    lastDisplay = mycg.getOwner().currentDisplay;
                    lastDisplay.setCurrent(this);
                } else {
                    lastDisplay = null;
                }
                if (group.getSelectedIndex() != -1) {
                    mycg.setFocus(true);
                    mycg.focusedIndex = group.getSelectedIndex();
                }
            }
        }

        public Command[] getInternalCommands() {
            return group.popupCommands;
        }

        /**
         * OK copies this list's selected index into the group as both focus and selection, then
         * notifies the owning form. Every command, OK or Cancel, then returns the display to the
         * form recorded by setVisible.
         */
        public void launchInternalCommand(Command cmd) {
            if (cmd == group.popupCommands[0]) {
                int prevSelected = group.focusedIndex;
                group.focusedIndex = getSelectedIndex();
                group.setSelectedIndex(getSelectedIndex(), true);
                if (group.getOwner() != null)
                    ((Form) group.getOwner()).itemStateChanged(group);
            }
            lastDisplay.setCurrent(lastOwner);
        }

        boolean isSystemScreen() {
            return true;
        }

        private Display lastDisplay;
        private Form lastOwner;
        private final ChoiceGroup group;

        public Popup(ChoiceGroup cg) {
            super("Select", 3);
            group = cg;
        }
    }

    boolean equateNLA() {
        if (super.equateNLA())
            return true;
        // Returns true without the LAYOUT_2 bit, whatever the superclass decides.
        return (layout & LAYOUT_2) != LAYOUT_2;
    }

    boolean equateNLB() {
        if (super.equateNLB())
            return true;
        // Returns true without the LAYOUT_2 bit, whatever the superclass decides.
        return (layout & LAYOUT_2) != LAYOUT_2;
    }

    /**
     * The layout is built first so that the fonts and images are current. Without the LAYOUT_2 bit
     * the full current layout width is returned. With it, the result is the widest per-element
     * minimum: the image zone width, if the element has an image, plus the width of "..." in the
     * element's font. Example: if the image zone were 20 wide and "..." measured 9, that element
     * would need 29.
     */
    int callMinimumWidth() {
        if (!layoutDone)
            doLayout();
        if ((layout & LAYOUT_2) != LAYOUT_2)
            return Device.getCurrLayoutWidth();
        int rVal = 0;
        int maxMinWidth = 0;
        if (choiceType == EXCLUSIVE || choiceType == MULTIPLE)
            rVal += UIConstants.CHOICE_BOX_ZONE[2];
        for (int i = 0; i < elements.size(); i++) {
            int elemWidth = 0;
            ChoiceElement elem = (ChoiceElement) elements.elementAt(i);
            Font elemFont = elem.getFont();
            if (elem.getImagePart() != null)
                elemWidth += UIConstants.CHOICE_IMG_ZONE[2];
            elemWidth += elemFont.charsWidth(new char[] { '.', '.', '.' }, 0, 3);
            if (elemWidth > maxMinWidth)
                maxMinWidth = elemWidth;
        }

        return maxMinWidth;
    }

    /**
     * preferredWidth comes from doLayout: the default layout width minus 4, or 0 for an empty
     * group. Lists, and groups without LAYOUT_2, ask for the whole display width instead.
     */
    int callPreferredWidth(int availHeight) {
        if (!layoutDone)
            doLayout();
        if (!isList && (layout & LAYOUT_2) == LAYOUT_2)
            return preferredWidth;
        else
            return Device.getDisplayWidth();
    }

    /**
     * The minimum height is the box-zone height, whatever the number of elements.
     */
    int callMinimumHeight() {
        return UIConstants.CHOICE_BOX_ZONE[3];
    }

    /**
     * Popup groups report a fixed 45, the area that paintPopupStyle draws into (the label from y
     * 1, the selected text on baseline 42). Other types report the summed row heights from
     * doLayout.
     */
    int callPreferredHeight(int lockedWidth) {
        if (!layoutDone)
            doLayout();
        if (choiceType == POPUP)
            return 45;
        else
            return preferredHeight;
    }

    /**
     * Rows are stored in content coordinates, and vpY turns them into screen coordinates. yStart
     * and yEnd give the visible content range from the clip. selected is worked out on each
     * element's first row and carried to its later rows, so a wrapped element is highlighted as a
     * whole.
     */
    void callPaint(Graphics g, int width, int height) {
        if (choiceType == POPUP) {
            paintPopupStyle(g);
            return;
        }
        int yStart = g.getClipY() + vpY;
        int yEnd = (vpY + g.getClipY()) + g.getClipHeight();
        width = g.getClipWidth();
        boolean selected = false;
        for (int i = 0; i < lines.size(); i++) {
            Line line = (Line) lines.elementAt(i);
            if (line.firstline) {
                selected = getFocusedLine() == line;
            }

            // Skips rows that end above yStart and also rows whose top lies above yStart. Example:
            // yStart 10, row at position 5 with height 12: its bottom is 17, and 17 - 10 = 7 < 12,
            // so it is skipped; a row at position 10 gives 22 - 10 = 12, which is not less than
            // 12, so it is drawn.
            if ((line.position + line.height < yStart)
                    || (line.position + line.height) - yStart < line.height)
                continue;
            // Rows are appended in increasing position order, so once a top passes yEnd no later
            // row can be visible.
            if (line.position > yEnd)
                break;
            if (line.position + line.height <= 0)
                continue;
            // The highlight starts at x 1 and is 3 pixels narrower than the available width. Lists
            // measure that width from the current layout width instead of the clip width.
            if (selected && hasFocus) {
                int availWidth = width;
                if (isList)
                    availWidth = Device.getCurrLayoutWidth();
                g.setColor(Device.BG_H_COLOR);
                g.fillRect(1, line.position - vpY, availWidth - 3, line.height);
            }
            if (line.cacheLine != null) {
                if (selected && hasFocus)
                    g.setColor(Device.FG_H_COLOR);
                else
                    g.setColor(Device.FG_COLOR);
                // Each row uses its element's actual_font, the font doLayout measured it with.
                g.setFont(line.reference.actual_font);
                if (line.cacheLine != null
                        && line.position + line.height <= yEnd) {
                    TextLine textLine = line.cacheLine;
                    // Text is drawn only when the whole line fits above the clip bottom.
                    g.drawString(textLine.text, textLine.left, line.position
                            + textLine.baseline + 1 - vpY, Graphics.BASELINE | Graphics.LEFT);
                }
            }
            // Marks and images go only on an element's first row, and only when that row fits
            // above the clip bottom. Each is clipped to a square as tall as the row, at x 1 for
            // the box.
            if (line.firstline
                    && line.position + line.height <= yEnd) {
                if (choiceType == MULTIPLE) {
                    if (line.reference.isSelected())
                        drawCGImage(CKBX_ON_IMG, 1, line.position - vpY,
                                line.height, line.height, g);
                    else
                        drawCGImage(CKBX_OFF_IMG, 1, line.position - vpY,
                                line.height, line.height, g);
                } else if (choiceType == EXCLUSIVE)
                    if (line.reference.isSelected())
                        drawCGImage(RD_ON_IMG, 1, line.position - vpY, line.height,
                                line.height, g);
                    else
                        drawCGImage(RD_OFF_IMG, 1, line.position - vpY, line.height,
                                line.height, g);
                if (line.image != null) {
                    // With a box column the image starts 2 pixels past the box zone; implicit
                    // groups have no box, so it starts at x 2.
                    int leftOffset = choiceType != IMPLICIT ? UIConstants.CHOICE_BOX_ZONE[2] + 2
                            : 2;
                    drawCGImage(line.image, leftOffset, line.position - vpY, line.height,
                            line.height, g);
                }
            }
        }

    }

    /**
     * Narrows the clip to a maxw by maxh box so that a larger image is cropped to the row, then
     * restores the caller's clip rectangle. setClip replaces the clip rather than intersecting it,
     * so inside that box the image can draw outside the caller's earlier clip.
     */
    private void drawCGImage(Image i, int topleftX, int topleftY, int maxw, int maxh,
            Graphics g) {
        int ocx = g.getClipX();
        int ocy = g.getClipY();
        int ocw = g.getClipWidth();
        int och = g.getClipHeight();
        g.setClip(topleftX, topleftY, maxw, maxh);
        g.drawImage(i, topleftX, topleftY, Graphics.TOP | Graphics.LEFT);
        g.setClip(ocx, ocy, ocw, och);
    }

    /**
     * Draws the popup form of the group: the label on up to two lines, then the selected element's
     * string in popupFont at the right. The background and text colours swap with hasFocus.
     */
    private void paintPopupStyle(Graphics g) {
        int vlineXpos = 3;
        int bcolor = !hasFocus ? Device.BG_COLOR : Device.BG_H_COLOR;
        int fcolor = !hasFocus ? UIConstants.COLOUR_FOREGROUND_HILIGHT : UIConstants.COLOUR_FOREGROUND_HILIGHT;
        g.setColor(bcolor);
        g.fillRect(0, 0, 127, g.getClipWidth());
        g.setColor(hasFocus ? Device.BG_COLOR : Device.FG_COLOR);
        if (getLabel() != null) {
            g.setFont(Form.LABEL_FONT);
            int wid = 125;
            TextBreaker breaker = TextBreaker.getBreaker();
            breaker.setFont(Form.LABEL_FONT.getImpl());
            breaker.setText(getLabel());
            breaker.enableTruncating(false);
            breaker.enableWordWrapping(true);
            // The label is word-wrapped at 125 pixels. Whatever does not fit on the first line is
            // cut down to a single second line, and an empty remainder leaves no second line.
            String first = breaker.getNextLine(wid);
            if (first != null) {
                String remain = breaker.getRemainingText();
                if (remain != null && remain.length() > 0) {
                    remain = TextBreaker.getTruncatedString(remain
                            .toCharArray(), Form.LABEL_FONT.getImpl(), wid);
                } else {
                    remain = null;
                }
                g.drawString(first, vlineXpos, 1, Graphics.TOP | Graphics.LEFT);
                if (remain != null) {
                    g.drawString(remain, vlineXpos, Form.LABEL_FONT
                            .getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        } 
        // For a non-empty non-multiple group getSelectedIndex can select element 0 as a side
        // effect, so painting a popup with no selection marks the first element.
        int selectedIndex = getSelectedIndex();
        g.setColor(fcolor);
        if (selectedIndex != -1) {
            ChoiceElement elem = (ChoiceElement) elements
                    .elementAt(selectedIndex);
            if (elem.getStringPart() != null) {
                int maxWidth = 110;
                String truncated = TextBreaker.getTruncatedString(elem
                        .getStringPart().toCharArray(), popupFont.getImpl(),
                        maxWidth);
                g.setFont(popupFont);
                int charsWidth = popupFont.stringWidth(truncated);
                // Right-aligns the selected text so it ends at x 121: a string 40 wide starts at
                // (110 - 40) + 11 = 81, with the baseline at y 42.
                int xOff = (maxWidth - charsWidth) + 11;
                g.setColor(hasFocus ? Device.BG_COLOR : Device.FG_COLOR);
                g.drawString(truncated, xOff, 42, Graphics.BASELINE | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns 0 for every direction.
     */
    int getNextElementSize(int dir) {
        return 0;
    }

    /**
     * Content y of the focused element's first row, looked up through firstLineIndex; 0 when
     * nothing is focused.
     */
    int getFocusedElementPosition() {
        if (focusedIndex == -1)
            return 0;
        else
            return ((Line) lines.elementAt(((ChoiceElement) elements
                    .elementAt(focusedIndex)).firstLineIndex)).position;
    }

    /**
     * Height of the focused element summed over all its rows, or 0 when nothing is focused.
     */
    int getFocusedElementSize() {
        if (focusedIndex == -1)
            return 0;
        else
            return ((ChoiceElement) elements.elementAt(focusedIndex)).height;
    }

    /**
     * visRect_inout[1] and visRect_inout[3] receive the y and height of the area the caller should
     * keep visible. Returning false lets the traversal leave this item. The first call after entry
     * only places the focus; later calls move it by one element.
     */
    boolean callTraverse(int dir, int viewportWidth, int viewportHeight,
            int visRect_inout[]) {
        super.callTraverse(dir, viewportWidth, viewportHeight, visRect_inout);
        if (elements.size() == 0)
            return false;

        // Reports the current focused row, relative to vpY, before any move.
        Line line = getFocusedLine();
        if (line != null) {
            visRect_inout[1] = line.position - vpY;
            visRect_inout[3] = line.reference.height;
        }

        // First traverse into the item. An existing focus is kept; otherwise focus starts at the
        // top when moving down and at the bottom otherwise.
        if (!traversedIn) { 
            if (elements.size() == 0)
                focusedIndex = -1;
            else if (focusedIndex == -1)
                focusedIndex = dir != Canvas.DOWN ? elements.size() - 1 : 0;
            line = getFocusedLine();
            if (line != null) {
                visRect_inout[1] = line.position - vpY;
                visRect_inout[3] = line.reference.height;
            }
            traversedIn = true;
        } else if (lockedHeight == -1) { 
            if (choiceType == POPUP)
                return false;
            if (dir == Canvas.UP) {
                if (focusedIndex <= 0) {
                    return false;
                } else {
                    focusedIndex--;
                    line = getFocusedLine();
                    visRect_inout[1] = line.position;
                    visRect_inout[3] = line.reference.height;

                }
            } else if (dir == Canvas.DOWN) {
                if (focusedIndex >= elements.size() - 1) {
                    return false;
                } else {
                    focusedIndex++;
                    line = getFocusedLine();
                    visRect_inout[1] = line.position;
                    visRect_inout[3] = line.reference.height;
                }
            } else {
                return false;
            }
            imm_requestCommandSetUpdate();
            repaint();
        } else { 
            if (choiceType == POPUP)
                return false;
            if (dir == Canvas.UP) {
                if (focusedIndex <= 0)
                    return false;
                focusedIndex--;
                line = getFocusedLine();
                if (line.position < vpY)
                    vpY = line.position;
                visRect_inout[1] = line.position - vpY;
                visRect_inout[3] = line.height;
            } else if (dir == Canvas.DOWN) {
                if (focusedIndex >= elements.size() - 1)
                    return false;
                focusedIndex++;
                line = getFocusedLine();
                if (line.position + line.height > vpY + lockedHeight)
                    vpY += (line.position + line.height)
                            - (vpY + lockedHeight);
                visRect_inout[1] = line.position - vpY;
                visRect_inout[3] = line.height;
            } else {
                return false;
            }
        }
        if (choiceType == IMPLICIT) {
            getSelectedIndex();
        }
        imm_requestCommandSetUpdate();
        repaint();
        return true;
    }

    /**
     * Needs a valid focusedIndex; -1 makes Vector.elementAt throw.
     */
    String getFocusedText() {
        return ((ChoiceElement) elements.elementAt(focusedIndex))
                .getStringPart();
    }

    void callTraverseOut() {
        super.callTraverseOut();
        // Clearing the flag makes the next callTraverse take the first-entry path again.
        traversedIn = false;
    }

    void callKeyPressed(int keyCode) {
        synchronized (Display.LCDUILock) {
            // KEY_POUND ('#') with fit policy TEXT_WRAP_OFF opens a screen
            // showing the full string of the focused element, or of the selected one in a popup
            // group, so that index must be valid here.
            if (keyCode == Canvas.KEY_POUND && fitPolicy == TEXT_WRAP_OFF) {
                int index = choiceType == POPUP ? getSelectedIndex() : focusedIndex;
                if (index != -1) {
                    ChoiceElement ele = (ChoiceElement) elements.elementAt(index);
                    ChoiceGroupScreen screen = new ChoiceGroupScreen("");
                    screen.invokeMe(getOwner(), ele.getStringPart());
                    getOwner().currentDisplay
                            .setCurrent(screen);
                }
            }
            // The select key toggles the focused element, except in a popup group, where it opens
            // the Popup list. For exclusive and implicit groups a toggle to false does nothing in
            // setSelectedIndexImpl, so pressing on the already selected element leaves it selected
            // and sends no change event.
            if (keyCode == Device.KEYCODE_SELECT || keyCode == -10) {
                if (elements.size() == 0)
                    return;
                if (choiceType == POPUP && hasFocus) {
                    popup.setVisible(true); 
                    return;
                }

                int index = focusedIndex;
                boolean oldstate = ((ChoiceElement) elements
                        .elementAt(focusedIndex)).isSelected();
                setSelectedIndex(index, !oldstate); 
                // The form is told about a change only when the focused element's flag actually
                // changed.
                if (getOwner() instanceof Form
                        && oldstate != ((ChoiceElement) elements
                                .elementAt(focusedIndex)).isSelected())
                    ((Form) getOwner()).itemStateChanged(this);
                if (getOwner() != null && getOwner().isShown()) {
                    imm_requestCommandSetUpdate();
                    repaint();
                }
                imm_requestCommandSetUpdate();
                repaint();
            }
        }
    }

    int getType() {
        return choiceType;
    }

    /**
     * Multiple groups set just the one flag. Other types clear every flag and set one, and a
     * request to deselect only repaints. When the group is visible and focused, focus follows the
     * selection and a locked viewport scrolls, the same way as in callTraverse.
     */
    void setSelectedIndexImpl(int elementNum, boolean selected) {
        checkIndex(elementNum);
        if (choiceType == MULTIPLE) {
            ((ChoiceElement) elements.elementAt(elementNum))
                    .select(selected);
            imm_requestCommandSetUpdate();
            repaint();
            return;
        }
        if (selected) {
            for (int i = 0; i < elements.size(); i++)
                ((ChoiceElement) elements.elementAt(i))
                        .select(false);

            ((ChoiceElement) elements.elementAt(elementNum))
                    .select(true);
            if (isList && getType() == 3)
                setFocusedElement((ChoiceElement) elements
                        .elementAt(elementNum));
            if (visible && hasFocus) {
                setFocusedElement((ChoiceElement) elements
                        .elementAt(elementNum));
                Line line = getFocusedLine();
                if (lockedHeight != -1)
                    if (line.position < vpY)
                        vpY = line.position;
                    else if (line.position + line.height > vpY
                            + lockedHeight)
                        vpY += (line.position + line.height)
                                - (vpY + lockedHeight);
            }
        }
        repaint();
        return;
    }

    /**
     * Traversal skips the item only when it has neither a label (null or empty) nor any element.
     */
    boolean shouldSkipTraverse() {
        if (label == null || label.equals("")) {
            if (elements.size() == 0)
                return true;
        }
        return false;
    }

    /**
     * With no owner, or no current display on the owner, the command set is left alone.
     */
    private void imm_requestCommandSetUpdate() {
        if (getOwner() == null)
            return;
        Display d = getOwner().currentDisplay;
        if (d != null)
            synchronized (Display.LCDUILock) {
                d.updateCommandSet();
            }
    }

    public ChoiceGroup(String label, int choiceType) {
        this(label, choiceType, new String[0], null);
    }

    public ChoiceGroup(String label, int choiceType, String stringElements[],
            Image imageElements[]) {
        this(label, choiceType, stringElements, imageElements, false, false);
    }

    /**
     * isList selects list fonts, row heights and focus rules. checkConstraints admits IMPLICIT,
     * which the public constructors reject. The commands are built before validation, and m_mark
     * and d_select are forced to the middle soft key.
     */
    ChoiceGroup(String label, int choiceType, String stringElements[],
            Image imageElements[], boolean checkConstraints, boolean isList) {
        super(label);
        layoutDone = false;
        hasBigImage = false;
        vpY = 0;
        popup = null;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        popupFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        popupCommands = (new Command[] { new Command("OK", 3, 0),
                new Command("Cancel", 2, 0) });
        m_mark = new Command("Mark", Command.OK, 0);
        d_select = new Command("Select", Command.OK, 0);
        view = new Command("View", Command.OK, 0);
        current_CommandSet = null;
        int x = 0;
        this.elements = new Vector();
        this.lines = new Vector();
        focusedIndex = -1;
        numimage = 0;
        maxPopupWidth = 122;
        layoutDone = false;
        hilightChanged = false;
        vpY = 0;
        hasBigImage = false;
        this.isList = isList;
        m_mark.forcedMiddle = true;
        d_select.forcedMiddle = true;
        multiple_mark = (new Command[] { m_mark });
        default_select = (new Command[] { d_select });
        view_and_select = (new Command[] { d_select, view });
        m_view_and_select = (new Command[] { m_mark, view });
        if (displayManager == null)
            displayManager = DisplayManagerBin.getDisplayManager();
        // Accepted types are EXCLUSIVE, MULTIPLE and POPUP, plus IMPLICIT only
        // when checkConstraints is set.
        if (choiceType != MULTIPLE && choiceType != EXCLUSIVE
                && (choiceType != IMPLICIT || !checkConstraints)
                && choiceType != POPUP)
            throw new IllegalArgumentException();
        // Every string is checked before any element is added, so a null entry fails without
        // leaving a partly filled group.
        for (x = 0; x < stringElements.length; x++)
            if (stringElements[x] == null)
                throw new NullPointerException();

        // When an image array is given it must match the strings one for one; a null array means
        // no images.
        if (imageElements != null
                && stringElements.length != imageElements.length)
            throw new IllegalArgumentException();
        synchronized (Display.LCDUILock) {
            if (choiceType == POPUP) {
                popup = new Popup(this);
            }
            // choiceType is set before the appends because insertImpl's getSelectedIndex and
            // doLayout's box column both read it. For exclusive and popup groups the second
            // append's getSelectedIndex already selects element 0.
            this.choiceType = choiceType;
            for (x = 0; x < stringElements.length; x++)
                append(stringElements[x], imageElements != null ? imageElements[x]
                        : null);

            focusedIndex = -1;
        }
        // An exclusive group with elements starts with element 0 selected.
        if (choiceType == EXCLUSIVE)
            if (stringElements.length > 0)
                setSelectedIndex(0, true);
    }

    public int size() {
        return elements.size();
    }

    public String getString(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return ((ChoiceElement) elements.elementAt(elementNum))
                    .getStringPart();
        }
    }

    public Image getImage(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return ((ChoiceElement) elements.elementAt(elementNum))
                    .getImagePart();
        }
    }

    /**
     * insertImpl already lays out; append clears layoutDone and lays out again outside the lock.
     * The index returned is the old size, where the element was added.
     */
    public int append(String stringPart, Image imagePart) {
        int returnVal = -1;
        synchronized (Display.LCDUILock) {
            checkNull(stringPart, imagePart);
            returnVal = insertImpl(elements.size(), stringPart, imagePart);
        }
        layoutDone = false;
        doLayout();
        repaint();
        invalidate();
        return returnVal;
    }

    /**
     * elementNum may equal size(), which adds at the end; anything outside 0..size() throws before
     * checkNull runs.
     */
    public void insert(int elementNum, String stringPart, Image imagePart) {
        synchronized (Display.LCDUILock) {
            if (elementNum < 0 || elementNum > elements.size()) {
                throw new IndexOutOfBoundsException();
            } else {
                checkNull(stringPart, imagePart);
                insertImpl(elementNum, stringPart, imagePart);
                return;
            }
        }
    }

    /**
     * The image count drops before the removal. Focus at or after the deleted index moves back by
     * one unless it is already 0. Example: focus 3, delete 1, focus becomes 2; focus 0, delete 0,
     * focus stays 0 on the next element.
     */
    public void delete(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            {
                ChoiceElement elem = null;
                try {
                    if (((ChoiceElement) elements.elementAt(elementNum))
                            .getImagePart() != null) {
                        numimage--;
                    }
                    elements.removeElementAt(elementNum);
                    if (focusedIndex >= elementNum && focusedIndex > 0)
                        focusedIndex--;
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new IndexOutOfBoundsException(
                            "ChoiceGroup: delete(): " + e);
                }
                if (elements.size() == 0)
                    focusedIndex = -1;
                // After an earlier layout, focus goes to the element now at the deleted index, or
                // to the previous one when the last was deleted. Example: three elements, delete
                // index 2, element 1 gets focus. getSelectedIndex reselects element 0 in an
                // exclusive or popup group whose selected element was removed.
                if (layoutDone) {
                    layoutDone = false;
                    if (elements.size() > 0) {
                        elem = (ChoiceElement) elements
                                .elementAt(elementNum != elements.size() ? elementNum
                                        : elementNum - 1);
                        getSelectedIndex();
                        setFocusedElement(elem);
                        hilightChanged = true;
                    }
                }
                doLayout();
                invalidate();
                return;
            }
        }
    }

    public void deleteAll() {
        synchronized (Display.LCDUILock) {
            // Empties the vector, then resets the image count and the focus to match an empty
            // group before relayout.
            while (elements.size() > 0)
                elements.removeElementAt(0);
            numimage = 0;
            focusedIndex = -1;
            layoutDone = false;
            doLayout();
            repaint();
            invalidate();
            return;
        }
    }

    public void set(int elementNum, String stringPart, Image imagePart) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            checkNull(stringPart, imagePart);
            // Replaces the element in place, and the replacement keeps the old selection flag and
            // font.
            setImpl(elementNum, stringPart, imagePart);
        }
    }

    /**
     * For non-multiple groups this goes through getSelectedIndex, so it can select element 0 as a
     * side effect, and an implicit group with focus reports its focused element as the selected
     * one.
     */
    public boolean isSelected(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return choiceType == MULTIPLE ? ((ChoiceElement) elements
                    .elementAt(elementNum)).isSelected()
                    : getSelectedIndex() == elementNum;
        }
    }

    /**
     * Multiple and empty groups give -1. An implicit group with focus gives focusedIndex.
     * Otherwise the first set flag wins, and if none is set element 0 is selected and returned.
     * Example: an exclusive group of three with no flags comes back as 0, with element 0 now
     * marked. The lock is not taken here.
     */
    public int getSelectedIndex() {
        int selectedIndex = 0;
        if (choiceType == MULTIPLE) {
            selectedIndex = -1;
        } else if (elements.size() == 0) {
            selectedIndex = -1;
        } else {
            if (choiceType != IMPLICIT || focusedIndex == -1) {
                boolean foundSelection = false;
                for (int i = 0; i < elements.size(); i++) {
                    if (((ChoiceElement) elements.elementAt(i))
                            .isSelected()) {
                        selectedIndex = i;
                        foundSelection = true;
                        break;
                    }
                }

                if (!foundSelection) {
                    setSelectedIndex(0, true);
                    selectedIndex = 0;
                }
                return selectedIndex;
            }
            selectedIndex = focusedIndex;
        }
        return selectedIndex;
    }

    /**
     * The array must hold at least size() entries; entries past size() are cleared. The return
     * value counts the true entries.
     */
    public int getSelectedFlags(boolean selectedArray_return[]) {
        int selectedNum = 0;
        synchronized (Display.LCDUILock) {
            checkFlag(selectedArray_return);
            int i = 0;
            while (i < elements.size()) {
                if (isSelected(i)) {
                    selectedArray_return[i] = true;
                    selectedNum++;
                } else {
                    selectedArray_return[i] = false;
                }
                i++;
            }
            for (i = elements.size(); i < selectedArray_return.length; i++)
                selectedArray_return[i] = false;

            // For non-multiple groups with elements, an empty result is turned into a selection of
            // element 0, so the count is at least 1.
            if (choiceType != MULTIPLE && selectedNum == 0 && elements.size() > 0) {
                setSelectedIndex(0, true);
                selectedArray_return[0] = true;
                selectedNum++;
            }
            return selectedNum;
        }
    }

    public void setSelectedIndex(int elementNum, boolean selected) {
        synchronized (Display.LCDUILock) {
            setSelectedIndexImpl(elementNum, selected);
        }
    }

    /**
     * Multiple groups copy each flag. Other types keep only the first true entry: [false, true,
     * true] selects just index 1. An array with no true entry selects element 0.
     */
    public void setSelectedFlags(boolean selectedArray[]) {
        boolean repaint = false;
        synchronized (Display.LCDUILock) {
            checkFlag(selectedArray);
            ChoiceElement selected = null;
            int i = 0;
            if (choiceType == MULTIPLE) {
                for (; i < elements.size(); i++)
                    ((ChoiceElement) elements.elementAt(i))
                            .select(selectedArray[i]);

            } else {
                for (i = 0; i < elements.size(); i++)
                    if (selected == null) {
                        if (selectedArray[i]) {
                            selected = (ChoiceElement) elements
                                    .elementAt(i);
                            selected.select(true);
                        } else {
                            ((ChoiceElement) elements.elementAt(i))
                                    .select(false);
                        }
                    } else {
                        ((ChoiceElement) elements.elementAt(i))
                                .select(false);
                    }

                if (selected == null && elements.size() > 0) {
                    selected = (ChoiceElement) elements.elementAt(0);
                    selected.select(true);
                }
            }
            // In an implicit group with an owner, focus moves to the newly selected element.
            if (getOwner() != null) {
                if (choiceType == IMPLICIT && selected != null) {
                    setFocusedElement(selected);
                    repaint = true;
                }
            }
            repaint();
        }
    }

    /**
     * Only 0 to 2 are accepted. Setting the current policy again returns before any relayout.
     */
    public void setFitPolicy(int fitPolicy) {
        if (fitPolicy < 0 || fitPolicy > 2) {
            throw new IllegalArgumentException();
        }
        synchronized (Display.LCDUILock) {
            if (this.fitPolicy == fitPolicy)
                return;
            this.fitPolicy = fitPolicy;
            layoutDone = false;
            invalidate();
            doLayout();
            repaint();
            return;
        }
    }

    public int getFitPolicy() {
        return fitPolicy;
    }

    public void setFont(int elementNum, Font font) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            // A null font resets the element to the default font. doLayout then remeasures every
            // row.
            if (font == null)
                ((ChoiceElement) elements.elementAt(elementNum))
                        .setFont(Font.getDefaultFont());
            else
                ((ChoiceElement) elements.elementAt(elementNum))
                        .setFont(font);
            doLayout();
            return;
        }
    }

    public Font getFont(int elementNum) {
        synchronized (Display.LCDUILock) {
            checkIndex(elementNum);
            return ((ChoiceElement) elements.elementAt(elementNum))
                    .getFont();
        }
    }

    /**
     * Linear search by identity. The loop stops at the last index without comparing it, so an
     * element that is not in the vector also gives the last index. hilightChanged records whether
     * focus moved, and the command set is refreshed because it depends on the focused element.
     */
    void setFocusedElement(ChoiceElement elem) {
        int oldIndex = focusedIndex;
        int i = 0;
        for (i = 0; i < elements.size() - 1
                && (ChoiceElement) elements.elementAt(i) != elem; i++)
            ;
        focusedIndex = i;
        hilightChanged = focusedIndex != oldIndex;
        imm_requestCommandSetUpdate();
    }

    /**
     * The View command is offered only for truncated elements. The truncated flag is set only by
     * doLayout's one-line branch, and only under TEXT_WRAP_OFF, the same policy the key handler
     * needs before it shows the full text.
     */
    Command[] getInternalCommands() {
        if (choiceType == POPUP) {
            if (getSelectedIndex() == -1)
                return null;
            else if (((ChoiceElement) elements.elementAt(getSelectedIndex()))
                    .isTruncated())
                return (new Command[] { d_select, view });
            else
                return (new Command[] { d_select });
        }
        // Multiple groups show Mark or UnMark for the focused element's flag. The label is written
        // onto the shared m_mark command, so both arrays that hold it show the latest text. A
        // focusedIndex outside the range gives null, caught from checkIndex.
        if (choiceType == MULTIPLE) {
            boolean elem_selected;
            try {
                checkIndex(focusedIndex);
            } catch (Exception ex) {
                return null;
            }
            elem_selected = isSelected(focusedIndex);
            if (elem_selected) {
                if (((ChoiceElement) (elements.elementAt(focusedIndex)))
                        .isTruncated())
                    current_CommandSet = m_view_and_select;
                else
                    current_CommandSet = multiple_mark;
                current_CommandSet[0].shortLabel = "UnMark";
            } else {
                if (((ChoiceElement) (elements.elementAt(focusedIndex)))
                        .isTruncated())
                    current_CommandSet = m_view_and_select;
                else
                    current_CommandSet = multiple_mark;
                current_CommandSet[0].shortLabel = "Mark";
            }
            return current_CommandSet;
        }
        // Exclusive and implicit groups get Select, plus View when the focused element is
        // truncated; an invalid focus gives null.
        try {
            checkIndex(focusedIndex);
        } catch (Exception ex) {
            return null;
        }
        if (((ChoiceElement) (elements.elementAt(focusedIndex))).isTruncated())
            current_CommandSet = view_and_select;
        else
            current_CommandSet = default_select;
        return current_CommandSet;
    }

    /**
     * In popup groups View goes to the key handler to show the full text, and every other command
     * opens the Popup list. Exclusive and multiple groups toggle the focused element the same way
     * as the select key. Implicit groups only invalidate and repaint. Exceptions are printed and
     * not rethrown.
     */
    void launchInternalCommand(Command cmd) {
        if (choiceType == POPUP) {
            if (cmd == view)
                callKeyPressed(35);
            else
                popup.setVisible(true); 
            return;
        }
        try {
            boolean oldstate;
            if (choiceType == EXCLUSIVE || choiceType == MULTIPLE)
                if (cmd == view)
                    callKeyPressed(35);
                else {
                    int index = focusedIndex;
                    oldstate = ((ChoiceElement) elements
                            .elementAt(focusedIndex)).isSelected();
                    setSelectedIndex(index, !oldstate); 
                    owner = getOwner();
                    if (getOwner() instanceof Form
                            && oldstate != ((ChoiceElement) elements
                                    .elementAt(focusedIndex)).isSelected())
                        ((Form) getOwner()).itemStateChanged(this);
                    if (owner != null && owner.isShown()) {
                        imm_requestCommandSetUpdate();
                        repaint();
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        invalidate();
        repaint();
    }

    /**
     * Popup groups count their label as inline because paintPopupStyle draws it inside the item.
     */
    boolean hasInlineLabel() {
        if (choiceType == POPUP)
            return true;
        else
            return super.hasInlineLabel();
    }

    /**
     * numimage rises for a new image and falls for a replaced one. Example: putting a text-only
     * element in place of an imaged one changes it by -1. On an index failure the first increment
     * is undone. No doLayout runs here, so lines still refer to the old element until the next
     * layout.
     */
    private void setImpl(int elementNum, String stringPart, Image imagePart) {
        ChoiceElement elem = new ChoiceElement(stringPart, imagePart);
        if (imagePart != null)
            numimage++;
        try {
            elem
                    .select(((ChoiceElement) elements.elementAt(elementNum))
                            .isSelected());
            if (((ChoiceElement) elements.elementAt(elementNum))
                    .getImagePart() != null) {
                numimage--;
            }

            elem.setFont(((ChoiceElement) elements.elementAt(elementNum))
                    .getFont());
            elements.setElementAt(elem, elementNum);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (imagePart != null)
                numimage--;
            throw new IndexOutOfBoundsException("ChoiceGroup: set(): " + e);
        }
        if (layoutDone) {
            layoutDone = false;
            setFocusedElement(elem);
        }
        invalidate();
    }

    private void checkIndex(int elementNum) {
        if (elementNum < 0 || elementNum >= elements.size()) {
            throw new IndexOutOfBoundsException();
        } else {
            return;
        }
    }

    /**
     * As well as rejecting a null string, this sets hasBigImage when an image exceeds 18 pixels in
     * either direction; only the constructor clears it.
     */
    private void checkNull(String stringPart, Image imagePart) {
        if (stringPart == null)
            throw new NullPointerException();
        if (imagePart != null
                && (imagePart.getWidth() > 18 || imagePart
                        .getHeight() > 18))
            hasBigImage = true;
    }

    private void checkFlag(boolean flag[]) {
        if (flag == null)
            throw new NullPointerException();
        if (flag.length < elements.size())
            throw new IllegalArgumentException();
        else
            return;
    }

    /**
     * getSelectedIndex runs before the insertion, so an exclusive or popup group that has no
     * selection marks its current element 0 first. Example: inserting B at 0 into [A] with no
     * selection marks A, and A stays selected at index 1.
     */
    private int insertImpl(int elementNum, String stringPart, Image imagePart) {
        getSelectedIndex();
        if (imagePart != null)
            numimage++;
        ChoiceElement newe = new ChoiceElement(stringPart, imagePart);
        try {
            getSelectedIndex();
            elements.insertElementAt(newe, elementNum);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (imagePart != null && !imagePart.isMutable())
                numimage--;
            throw new IndexOutOfBoundsException(
                    "ChoiceGroup: insert(): " + e);
        }
        // Focus at or after the insertion point moves up by one so it stays on the same element;
        // focus -1 is unchanged.
        if (focusedIndex >= elementNum)
            focusedIndex++;
        if (layoutDone)
            layoutDone = false;
        doLayout();
        invalidate();
        return elementNum;
    }

    /**
     * Rows are scanned in order, so the first match is the element's first row. The result is null
     * when nothing is focused or when no row refers to that element yet.
     */
    Line getFocusedLine() {
        if (focusedIndex == -1)
            return null;
        ChoiceElement elem = (ChoiceElement) elements.elementAt(focusedIndex);
        for (int i = 0; i < lines.size(); i++) {
            Line line = (Line) lines.elementAt(i);
            if (line.reference == elem)
                return line;
        }

        return null;
    }

    /**
     * Rebuilds every row from scratch and sums preferredHeight. Text starts at x 3 in a width of
     * the default layout width minus 4. A box column adds 21, and an image adds 20 if this element
     * or any other has one, so that all text lines up. Example: with a layout width of 128, an
     * exclusive group with images puts text at x 41 in a width of 83.
     */
    private void doLayout() {
        lines.removeAllElements();
        preferredHeight = 0;
        preferredWidth = 0;
        boolean hasBox = choiceType != IMPLICIT;
        boolean has_image = numimage > 0;
        for (int i = 0; i < elements.size(); i++) {
            int textleft = 3;
            int textwidth = Device.getDefaultLayoutWidth() - 4;
            int lineHeight = 0;
            // Row height is 18 in lists, otherwise the default font height, whatever font the
            // element uses.
            if (isList)
                lineHeight = 18;
            else
                lineHeight = Font.getDefaultFont().getHeight();
            ChoiceElement elem = (ChoiceElement) elements.elementAt(i);
            String stringPart = elem.getStringPart();
            if (hasBox) {
                textleft = 21;
                textwidth -= 21;
            }
            if (elem.imagePart != null || has_image) {
                textleft += 20;
                textwidth -= 20;
            }
            boolean firstline = true;
            // Fit policies TEXT_WRAP_DEFAULT and TEXT_WRAP_OFF give each element exactly one truncated
            // line. Any other policy wraps the text over as many lines as the breaker returns.
            if (fitPolicy == TEXT_WRAP_OFF || fitPolicy == TEXT_WRAP_DEFAULT) {
                String txt = TextBreaker.getTruncatedString(stringPart.trim()
                        .toCharArray(), elem.actual_font.getImpl(), textwidth);
                // Under TEXT_WRAP_DEFAULT text is cut without the flag; only TEXT_WRAP_OFF records
                // truncation, which enables View.
                elem.truncate(fitPolicy == TEXT_WRAP_OFF && !txt.equals(stringPart.trim()));
                Line line = new Line();
                line.firstline = firstline;
                TextLine textLine = new TextLine();
                textLine.text = txt;
                textLine.left = textleft;
                if (isList)
                    textLine.baseline = 13;
                else
                    textLine.baseline = 8;
                line.cacheLine = textLine;
                line.image = firstline ? elem.getImagePart() : null;
                line.height = lineHeight;
                line.width = textLine.text != null ? elem.actual_font
                        .stringWidth(textLine.text) : 0;
                line.reference = elem;
                // Each row starts where the previous row ended, so positions run on without gaps
                // from 0.
                if (lines.size() > 0)
                    line.position = ((Line) lines.lastElement()).position
                            + ((Line) lines.lastElement()).height;
                else
                    line.position = 0;
                elem.numLines = 1;
                elem.firstLineIndex = lines.size();
                elem.height = lineHeight;
                preferredHeight += lineHeight;
                lines.addElement(line);
            } else {
                // The breaker fills textLines with the wrapped pieces. Each piece becomes a row of
                // lineHeight, while wh[1] is used as the element's height and is added to
                // preferredHeight. If the breaker returns no pieces the element gets no rows.
                Vector textLines = new Vector();
                int wh[] = TextBreaker.breakTextForWidth(stringPart.trim(),
                        elem.actual_font.getImpl(), lineHeight, textwidth,
                        textLines);
                for (int j = 0; j < textLines.size(); j++) {
                    Line line = new Line();
                    line.firstline = firstline;
                    TextLine textLine = new TextLine();
                    textLine.text = (String) textLines.elementAt(j);
                    textLine.left = textleft;
                    if (isList)
                        textLine.baseline = 13;
                    else
                        textLine.baseline = 8;
                    line.cacheLine = textLine;
                    line.image = firstline ? elem.getImagePart() : null;
                    line.height = lineHeight;
                    line.width = textLine.text != null ? elem.actual_font
                            .stringWidth(textLine.text) : 0;
                    line.reference = elem;
                    if (lines.size() > 0)
                        line.position = ((Line) lines.lastElement()).position
                                + ((Line) lines.lastElement()).height;
                    else
                        line.position = 0;
                    if (firstline)
                        elem.firstLineIndex = lines.size();
                    lines.addElement(line);
                    firstline = false;
                }

                elem.numLines = textLines.size();
                elem.height = wh[1];
                preferredHeight += wh[1];
            }
            // Both are set inside the loop, so an empty group keeps preferredWidth 0 and
            // layoutDone false, and each size query lays it out again.
            preferredWidth = Device.getDefaultLayoutWidth() - 4;
            layoutDone = true;
        }

        repaint();
    }
    /**
     * The mark icons are static, loaded once when the class is initialised, and shared by all
     * groups.
     */
    private static final Image CKBX_OFF_IMG = Image
            .createIcon("lib/checkbox_off.png");
    private static final Image CKBX_ON_IMG = Image
            .createIcon("lib/checkbox_on.png");
    private static final Image RD_OFF_IMG = Image
            .createIcon("lib/radio_off.png");
    private static final Image RD_ON_IMG = Image.createIcon("lib/radio_on.png");
    private static final int COLUMN_A_VLINE = 6;
    private static final int COLUMN_B_VLINE = 19;
    private static final int COLUMN_C_VLINE = 50;
    int columnLinePos = 6;
    /**
     * Set from the package constructor; changes the element font, the row height (18), the
     * baseline, the width rules and the focus kept on show.
     */
    boolean isList;
    private Vector elements;
    /**
     * Rows built by doLayout from elements; an element owns numLines consecutive rows starting at
     * firstLineIndex.
     */
    private Vector lines;
    private int choiceType;
    private int fitPolicy;
    /**
     * -1 means no focus, otherwise an index into elements; insert and delete shift it so it stays
     * on the same element.
     */
    int focusedIndex;
    /**
     * Number of elements holding an image; any value above 0 moves every element's text past the
     * image column.
     */
    private int numimage;
    private static final int DEFAULT_WIDTH = 122;
    /**
     * False until the first callTraverse after entry; callTraverseOut clears it.
     */
    private boolean traversedIn;
    private DisplayManager displayManager;
    private int maxPopupWidth;
    /**
     * Cleared by changes that alter the rows; callers test it to decide whether to run doLayout
     * before using sizes.
     */
    private boolean layoutDone;
    private boolean hilightChanged;
    private int preferredWidth;
    private int preferredHeight;
    /**
     * Scroll offset into the content, subtracted from row positions when painting; callTraverse
     * and setSelectedIndexImpl change it only when a locked height is set.
     */
    private int vpY;
    boolean hasBigImage;
    private String cachedLabel[];
    private Popup popup;
    private Font titleFont;
    private Font popupFont;
    /**
     * Entry 0 is the OK command that Popup compares against; entry 1 only returns to the form.
     */
    private Command popupCommands[];
    private Command m_mark;
    private Command d_select;
    private Command view;
    private Command multiple_mark[];
    private Command default_select[];
    private Command view_and_select[];
    private Command m_view_and_select[];
    /**
     * The array last returned by getInternalCommands for multiple, exclusive and implicit groups.
     */
    private Command current_CommandSet[];

    /**
     * Each show moves focus to element 0 (to none in an empty group), except in implicit lists,
     * which keep their focus.
     */
    void callShowNotify() {
        super.callShowNotify();
        if (isList) {
            if (getType() != 3)
                focusedIndex = elements.size() > 0 ? 0 : -1;
        } else {
            focusedIndex = elements.size() > 0 ? 0 : -1;
        }
    }

}
