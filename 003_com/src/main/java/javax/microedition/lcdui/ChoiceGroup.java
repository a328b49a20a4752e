/*
 * Implements a form item that shows a list of choices, each with a string, an optional image, a
 * selection flag and a font, kept in the `choices` Vector. Every mutator works under
 * Display.LCDUILock, marks the layout stale and calls doLayout. doLayout rebuilds the `lines`
 * Vector and records each element's first line index, line count and height; painting, traversal
 * and getFocusedLine read these back. Selection rules follow the choice type: the multiple type
 * (2) keeps an independent flag per element, while the others clear the other flags when one is
 * selected and fall back to element 0 when none is. focusedIndex, scrollOffset and traverseStarted
 * are shared between traversal, key handling, painting and the soft-key commands from
 * getInternalCommands. The popup type (4) paints its label and selected value in a fixed box and
 * opens a ChoiceGroup$Popup instead of moving focus between elements.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

import java.util.Vector;

public class ChoiceGroup extends Item implements Choice
{
    private static final int PAD_X = 6;
    private static final int PAD_Y = 19;
    int rowSpacing = 6;
    /**
     * Set only through the package constructor; when true, doLayout uses 18-pixel rows with the
     * text baseline at 13, preferred width becomes the full display width, and the focus fill
     * spans the current layout width.
     */
    boolean largeStyle;
    /**
     * Holds ChoiceGroup$ChoiceElement objects; the position in this Vector is the element number
     * used by the public Choice methods.
     */
    private Vector choices = new Vector();
    /**
     * Rebuilt from scratch by doLayout: one or more ChoiceGroup$Line per element, in element
     * order, each line's top equal to the previous line's top plus its height.
     */
    private Vector lines = new Vector();
    /**
     * Holds a Choice type constant as checked in the constructor: 1 exclusive, 2 multiple, 3
     * implicit, 4 popup.
     */
    private int choiceType;
    /**
     * 0 to 2 (Choice text wrap default, on, off); doLayout wraps text only for 1, and truncates to
     * one line for 0 and 2.
     */
    private int fitPolicy;
    /**
     * -1 when nothing is focused or the group is empty; insertImpl and delete shift it so it keeps
     * pointing at the same element where possible.
     */
    int focusedIndex = -1;
    /**
     * Counts elements that carry an image; while it is above zero doLayout indents every element's
     * text by the image column, so rows line up even for elements without an image.
     */
    private int imageCount = 0;
    private static final int DEFAULT_POPUP_WIDTH = 122;
    private static final int POPUP_ROW_HEIGHT = 50;
    /**
     * False until the first callTraverse after entering the item; that first call only places
     * focus, and callTraverseOut clears it again.
     */
    private boolean traverseStarted;
    private DisplayManager displayManager;
    private int popupWidth = 122;
    /**
     * False means `lines`, contentWidth and contentHeight may be stale; the size callbacks call
     * doLayout before using them.
     */
    private boolean layoutValid = false;
    /**
     * Set to true when setFocusedElement lands on a different index than before, and by delete
     * when it refocuses.
     */
    private boolean focusChanged = false;
    /**
     * Filled by doLayout: width is the default layout width minus 4, height is the sum of every
     * element's height.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Pixels of content scrolled above the visible area; painting and the rectangles reported from
     * callTraverse subtract it from each line's top.
     */
    private int scrollOffset = 0;
    /**
     * Set by checkNull when an added or replaced image is wider or taller than 18 pixels.
     */
    boolean hasLargeImage = false;
    private String[] labelArray;
    /**
     * Created by the constructor only for the popup type; the select key and launchInternalCommand
     * make it visible.
     */
    private ChoiceGroup$Popup popup = null;
    private Font defaultFont = Font.getFont(0, 0, 0);
    /**
     * Bold, large system font used only for the selected value drawn by paintPopupStyle.
     */
    private Font popupFont = Font.getFont(0, 1, 8);
    /**
     * Command types 3 and 2 (CANCEL and BACK in MIDP); nested classes read this array through
     * _access$700.
     */
    private Command[] selectCommands = new Command[]{new Command(xorTransform(""), 3, 0), new Command(xorTransform(""), 2, 0)};
    /**
     * The select and OK commands get forcedMiddle in the constructor; the detail command does not.
     */
    private Command selectCommand = new Command(xorTransform(""), 4, 0);
    private Command okCommand = new Command(xorTransform(""), 4, 0);
    private Command detailCommand = new Command(xorTransform(""), 4, 0);
    /**
     * These four arrays are built once in the constructor, and getInternalCommands hands back the
     * same instances on each call for non-popup types.
     */
    private Command[] selectOnly;
    private Command[] okOnly;
    private Command[] okAndDetail;
    private Command[] selectAndDetail;
    /**
     * The array last returned by getInternalCommands for a non-popup group.
     */
    private Command[] internalCommands;
    /**
     * Shared by all instances; painted on the first line of each element, check boxes for the
     * multiple type and radio buttons for exclusive.
     */
    private static final Image checkboxOff = Image.createIcon(xorTransform(""));
    private static final Image checkboxOn = Image.createIcon(xorTransform(""));
    private static final Image radioOff = Image.createIcon(xorTransform(""));
    private static final Image radioOn = Image.createIcon(xorTransform(""));

    /**
     * Creates an empty group with no images; IMPLICIT is rejected because the delegate passes
     * allowImplicit false.
     */
    public ChoiceGroup(String label, int choiceType)
    {
        this(label, choiceType, new String[0], null);
    }

    /**
     * Public form of the constructor: never accepts IMPLICIT and never uses the large style.
     */
    public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements)
    {
        this(label, choiceType, stringElements, imageElements, false, false);
    }

    /**
     * Package-level constructor that also lets internal callers build implicit groups and the
     * large row style.
     */
    ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements, boolean allowImplicit, boolean largeStyle)
    {
        super(label);
        this.internalCommands = null;
        this.largeStyle = largeStyle;
        this.selectCommand.forcedMiddle = true;
        this.okCommand.forcedMiddle = true;
        this.selectOnly = new Command[]{this.selectCommand};
        this.okOnly = new Command[]{this.okCommand};
        this.okAndDetail = new Command[]{this.okCommand, this.detailCommand};
        this.selectAndDetail = new Command[]{this.selectCommand, this.detailCommand};

        // The field has no initializer, so this lookup runs on every construction.
        if (this.displayManager == null)
        {
            this.displayManager = DisplayManagerBin.getDisplayManager();
        }

        // IMPLICIT is only accepted when the caller explicitly allows it
        if (choiceType == 2 || choiceType == 1 || (choiceType == 3 && allowImplicit) || choiceType == 4)
        {
            // Every string is checked before any element is appended, so a null anywhere fails
            // before the group holds elements.
            for (int index = 0; index < stringElements.length; ++index)
            {
                if (stringElements[index] == null)
                {
                    throw new NullPointerException();
                }
            }

            // Images are optional as a whole array, but when given there must be one per string;
            // three strings with two images throw here.
            if (imageElements != null && stringElements.length != imageElements.length)
            {
                throw new IllegalArgumentException();
            }
            else
            {
                synchronized (Display.LCDUILock)
                {
                    // The popup is created before the elements are appended, while the lock is
                    // held.
                    if (choiceType == 4)
                    {
                        this.popup = new ChoiceGroup$Popup(this);
                    }

                    // Assigned before the appends because each append runs doLayout, which reads
                    // choiceType to decide whether to reserve the box column.
                    this.choiceType = choiceType;

                    for (int index = 0; index < stringElements.length; ++index)
                    {
                        // Each append runs a full layout, so building n elements lays the group
                        // out n times.
                        this.append(stringElements[index], imageElements != null ? imageElements[index] : null);
                    }

                    // The appends can move focus: insertImpl calls getSelectedIndex, which may
                    // select element 0 and, for large implicit groups, focus it; this clears that
                    // so nothing is focused until traversal or show.
                    this.focusedIndex = -1;
                }

                // An exclusive group with elements starts with its first element selected; this
                // runs outside the lock because setSelectedIndex takes the lock itself.
                if (choiceType == 1 && stringElements.length > 0)
                {
                    this.setSelectedIndex(0, true);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public int size()
    {
        return this.choices.size();
    }

    /**
     * checkIndex throws IndexOutOfBoundsException for any number outside 0 to size()-1.
     */
    public String getString(int elementNum)
    {
        synchronized (Display.LCDUILock)
        {
            this.checkIndex(elementNum);
            return ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).getStringPart();
        }
    }

    public Image getImage(int elementNum)
    {
        synchronized (Display.LCDUILock)
        {
            this.checkIndex(elementNum);
            return ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).getImagePart();
        }
    }

    /**
     * Adds at the end under the lock, then relays out and repaints after releasing it; returns the
     * new element's index, which equals the size before the call.
     */
    public int append(String stringPart, Image imagePart)
    {
        int result = -1;
        synchronized (Display.LCDUILock)
        {
            this.checkNull(stringPart, imagePart);
            result = this.insertImpl(this.choices.size(), stringPart, imagePart);
        }

        this.layoutValid = false;
        this.doLayout();
        this.repaint();
        this.invalidate();
        return result;
    }

    /**
     * elementNum may equal size(), which appends; the range check runs before checkNull, so a bad
     * index is reported before a null string.
     */
    public void insert(int elementNum, String stringPart, Image imagePart)
    {
        synchronized (Display.LCDUILock)
        {
            if (elementNum >= 0 && elementNum <= this.choices.size())
            {
                this.checkNull(stringPart, imagePart);
                this.insertImpl(elementNum, stringPart, imagePart);
            }
            else
            {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * Removes one element, keeps imageCount and focus in step, and refocuses a neighbour when a
     * layout existed.
     */
    public void delete(int elementNum)
    {
        synchronized (Display.LCDUILock)
        {
            ChoiceGroup$ChoiceElement element = null;
            this.checkIndex(elementNum);

            try
            {
                // imageCount is decremented before removal, while the element can still be read.
                if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).getImagePart() != null)
                {
                    --this.imageCount;
                }

                this.choices.removeElementAt(elementNum);

                // Focus at or after the deleted slot moves up by one, but index 0 stays 0: focus
                // 3, delete 1 gives 2; focus 0, delete 0 leaves 0 on the new first element.
                if (this.focusedIndex >= elementNum && this.focusedIndex > 0)
                {
                    --this.focusedIndex;
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                throw new IndexOutOfBoundsException(xorTransform("") + e);
            }

            // Deleting the last remaining element leaves nothing to focus.
            if (this.choices.size() == 0)
            {
                this.focusedIndex = -1;
            }

            // With a valid layout, focus goes to the element now in the deleted slot, or the one
            // before when the tail was deleted: size 4, delete 3 leaves size 3 and picks index 2.
            if (this.layoutValid)
            {
                this.layoutValid = false;

                if (this.choices.size() > 0)
                {
                    element = (ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum != this.choices.size() ? elementNum : elementNum - 1);
                    // Called for its side effect: if the deleted element was the only selected one
                    // in a single-selection group, element 0 becomes selected.
                    this.getSelectedIndex();
                    this.setFocusedElement(element);
                    this.focusChanged = true;
                }
            }

            this.doLayout();
            this.invalidate();
        }
    }

    /**
     * Empties the list element by element, then resets the image count, focus and layout together.
     */
    public void deleteAll()
    {
        synchronized (Display.LCDUILock)
        {
            while (this.choices.size() > 0)
            {
                this.choices.removeElementAt(0);
            }

            this.imageCount = 0;
            this.focusedIndex = -1;
            this.layoutValid = false;
            this.doLayout();
            this.repaint();
            this.invalidate();
        }
    }

    /**
     * Index is checked before the string; setImpl carries over the old element's selection flag
     * and font to the replacement.
     */
    public void set(int elementNum, String stringPart, Image imagePart)
    {
        synchronized (Display.LCDUILock)
        {
            this.checkIndex(elementNum);
            this.checkNull(stringPart, imagePart);
            this.setImpl(elementNum, stringPart, imagePart);
        }
    }

    /**
     * The multiple type reads the element's own flag; other types compare with getSelectedIndex,
     * which may select element 0 as a side effect.
     */
    public boolean isSelected(int elementNum)
    {
        synchronized (Display.LCDUILock)
        {
            this.checkIndex(elementNum);
            return this.choiceType != 2 ? this.getSelectedIndex() == elementNum : ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).isSelected();
        }
    }

    /**
     * Multiple type and empty groups give -1. An implicit group with focus reports the focused
     * index, since there focus is the selection. Otherwise the first selected element wins, and if
     * none is selected element 0 is selected and returned.
     */
    public int getSelectedIndex()
    {
        int selected = 0;

        if (this.choiceType == 2)
        {
            selected = -1;
        }
        else if (this.choices.size() == 0)
        {
            selected = -1;
        }
        else if (this.choiceType == 3 && this.focusedIndex != -1)
        {
            selected = this.focusedIndex;
        }
        else
        {
            boolean found = false;

            for (int index = 0; index < this.choices.size(); ++index)
            {
                if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(index)).isSelected())
                {
                    selected = index;
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                this.setSelectedIndex(0, true);
                selected = 0;
            }
        }

        return selected;
    }

    /**
     * Writes one flag per element, clears any extra slots, and returns how many are set; with 3
     * elements and an array of length 5, slots 3 and 4 become false.
     */
    public int getSelectedFlags(boolean[] selectedArray)
    {
        int count = 0;

        synchronized (Display.LCDUILock)
        {
            this.checkFlag(selectedArray);

            int index;

            for (index = 0; index < this.choices.size(); ++index)
            {
                if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(index)).isSelected())
                {
                    selectedArray[index] = true;
                    ++count;
                }
                else
                {
                    selectedArray[index] = false;
                }
            }

            for (index = this.choices.size(); index < selectedArray.length; ++index)
            {
                selectedArray[index] = false;
            }

            // A single-selection group with no selection is repaired here, so the caller sees
            // element 0 selected and a count of 1.
            if (this.choiceType != 2 && count == 0 && this.choices.size() > 0)
            {
                this.setSelectedIndex(0, true);
                selectedArray[0] = true;
                ++count;
            }

            return count;
        }
    }

    /**
     * For the multiple type this sets the element's flag. For other types, true selects it and
     * clears the rest, while false only repaints.
     */
    public void setSelectedIndex(int elementNum, boolean selected)
    {
        synchronized (Display.LCDUILock)
        {
            this.setSelectedIndexImpl(elementNum, selected);
        }
    }

    /**
     * The array must have at least size() entries; extra entries are ignored.
     */
    public void setSelectedFlags(boolean[] selectedArray)
    {
        int count = 0;
        synchronized (Display.LCDUILock)
        {
            int focusSet = 0;
            this.checkFlag(selectedArray);
            ChoiceGroup$ChoiceElement selectedElement = null;

            // Multiple type copies each flag as given.
            if (this.choiceType == 2)
            {
                for (int index = 0; index < this.choices.size(); ++index)
                {
                    ((ChoiceGroup$ChoiceElement) this.choices.elementAt(index)).select(selectedArray[index]);
                }
            }
            else
            {
                // Single-selection types keep only the first true entry: {false, true, true}
                // selects element 1 alone.
                for (int index = 0; index < this.choices.size(); ++index)
                {
                    if (selectedElement == null)
                    {
                        if (selectedArray[index])
                        {
                            selectedElement = (ChoiceGroup$ChoiceElement) this.choices.elementAt(index);
                            selectedElement.select(true);
                        }
                        else
                        {
                            ((ChoiceGroup$ChoiceElement) this.choices.elementAt(index)).select(false);
                        }
                    }
                    else
                    {
                        ((ChoiceGroup$ChoiceElement) this.choices.elementAt(index)).select(false);
                    }
                }

                // All false in a non-empty single-selection group selects element 0.
                if (selectedElement == null && this.choices.size() > 0)
                {
                    selectedElement = (ChoiceGroup$ChoiceElement) this.choices.elementAt(0);
                    selectedElement.select(true);
                }
            }

            // In an owned implicit group, focus follows the new selection because focus is what
            // getSelectedIndex reports.
            if (this.getOwner() != null && this.choiceType == 3 && selectedElement != null)
            {
                this.setFocusedElement(selectedElement);
                focusSet = 1;
            }

            this.repaint();
        }
    }

    /**
     * Accepts 0 to 2 only; setting the current policy again does no layout or repaint.
     */
    public void setFitPolicy(int policy)
    {
        if (policy >= 0 && policy <= 2)
        {
            synchronized (Display.LCDUILock)
            {
                if (this.fitPolicy != policy)
                {
                    this.fitPolicy = policy;
                    this.layoutValid = false;
                    this.invalidate();
                    this.doLayout();
                    this.repaint();
                }
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public int getFitPolicy()
    {
        return this.fitPolicy;
    }

    /**
     * A null font stores the default font; a relayout follows because the font changes text width,
     * wrapping and line height.
     */
    public void setFont(int elementNum, Font font)
    {
        synchronized (Display.LCDUILock)
        {
            this.checkIndex(elementNum);

            if (font == null)
            {
                ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).setFont(Font.getDefaultFont());
            }
            else
            {
                ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).setFont(font);
            }

            this.doLayout();
        }
    }

    public Font getFont(int elementNum)
    {
        synchronized (Display.LCDUILock)
        {
            this.checkIndex(elementNum);
            return ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).getFont();
        }
    }

    boolean equateNLA()
    {
        return super.equateNLA() ? true : (this.stateFlags & 16384) != 16384;
    }

    boolean equateNLB()
    {
        return super.equateNLB() ? true : (this.stateFlags & 16384) != 16384;
    }

    /**
     * With state flag 16384 set, the minimum is the widest element's image zone (when it has an
     * image) plus the width of three dots in that element's font; otherwise it is the current
     * layout width.
     */
    int callMinimumWidth()
    {
        if (!this.layoutValid)
        {
            this.doLayout();
        }

        if ((this.stateFlags & 16384) == 16384)
        {
            int maxWidth = 0;
            int boxWidth = 0;

            if (this.choiceType == 1 || this.choiceType == 2)
            {
                boxWidth += UIConstants.CHOICE_BOX_ZONE[2];
            }

            for (int index = 0; index < this.choices.size(); ++index)
            {
                int width = 0;
                ChoiceGroup$ChoiceElement element = (ChoiceGroup$ChoiceElement) this.choices.elementAt(index);
                Font font = element.getFont();

                if (element.getImagePart() != null)
                {
                    width += UIConstants.CHOICE_IMG_ZONE[2];
                }

                width += font.charsWidth(new char[]{'.', '.', '.'}, 0, 3);

                if (width > maxWidth)
                {
                    maxWidth = width;
                }
            }

            return maxWidth;
        }
        else
        {
            return Device.getCurrLayoutWidth();
        }
    }

    /**
     * Content width is used only when not in large style and state flag 16384 is set; otherwise
     * the item asks for the full display width.
     */
    int callPreferredWidth(int height)
    {
        if (!this.layoutValid)
        {
            this.doLayout();
        }

        return !this.largeStyle && (this.stateFlags & 16384) == 16384 ? this.contentWidth : Device.getDisplayWidth();
    }

    int callMinimumHeight()
    {
        return UIConstants.CHOICE_BOX_ZONE[3];
    }

    /**
     * The popup type always asks for 45 pixels, regardless of how many elements it holds.
     */
    int callPreferredHeight(int width)
    {
        if (!this.layoutValid)
        {
            this.doLayout();
        }

        return this.choiceType == 4 ? 45 : this.contentHeight;
    }

    /**
     * Lines hold content coordinates; adding scrollOffset to the clip converts it into the same
     * space, and subtracting it converts each line back when drawing.
     */
    void callPaint(Graphics g, int width, int height)
    {
        if (this.choiceType == 4)
        {
            this.paintPopupStyle(g);
        }
        else
        {
            int focused = 0;
            int clipTop = g.getClipY() + this.scrollOffset;
            int clipBottom = this.scrollOffset + g.getClipY() + g.getClipHeight();
            int clipWidth = g.getClipWidth();

            for (int index = 0; index < this.lines.size(); ++index)
            {
                ChoiceGroup$Line line = (ChoiceGroup$Line) this.lines.elementAt(index);

                // Focus is decided on each element's first line and carried over to its
                // continuation lines, so a wrapped element is highlighted as a whole.
                if (line.firstOfElement)
                {
                    focused = this.getFocusedLine() == line ? 1 : 0;
                }

                // Together these tests pass only lines whose top is at or below the clip top: clip
                // top 10, line top 5, height 18 gives 23 - 10 = 13, less than 18, so the line is
                // skipped.
                if (line.top + line.height >= clipTop && line.top + line.height - clipTop >= line.height)
                {
                    // Lines are in increasing top order, so the first line starting below the clip
                    // ends the whole loop.
                    if (line.top > clipBottom)
                    {
                        return;
                    }

                    if (line.top + line.height > 0)
                    {
                        // The highlight is drawn only while the item itself has focus.
                        if (focused != 0 && this.focused_)
                        {
                            int fillWidth = clipWidth;

                            if (this.largeStyle)
                            {
                                fillWidth = Device.getCurrLayoutWidth();
                            }

                            g.setColor(Device.BG_H_COLOR);
                            g.fillRect(1, line.top - this.scrollOffset, fillWidth - 3, line.height);
                        }

                        if (line.textLine != null)
                        {
                            if (focused != 0 && this.focused_)
                            {
                                g.setColor(Device.FG_H_COLOR);
                            }
                            else
                            {
                                g.setColor(Device.FG_COLOR);
                            }

                            g.setFont(ChoiceGroup$ChoiceElement._access$000(line.element));

                            // Text is drawn only when the whole line fits above the clip bottom;
                            // anchor 68 is BOTTOM|LEFT, so y is the text's baseline region inside
                            // the row.
                            if (line.textLine != null && line.top + line.height <= clipBottom)
                            {
                                ChoiceGroup$TextLine textLine = line.textLine;
                                g.drawString(textLine.text, textLine.x, line.top + textLine.y + 1 - this.scrollOffset, 68);
                            }
                        }

                        // Box and image are drawn once per element, on its first line, and only
                        // when that line is fully inside the clip.
                        if (line.firstOfElement && line.top + line.height <= clipBottom)
                        {
                            if (this.choiceType == 2)
                            {
                                if (line.element.isSelected())
                                {
                                    this.drawCGImage(checkboxOn, 1, line.top - this.scrollOffset, line.height, line.height, g);
                                }
                                else
                                {
                                    this.drawCGImage(checkboxOff, 1, line.top - this.scrollOffset, line.height, line.height, g);
                                }
                            }
                            else if (this.choiceType == 1)
                            {
                                if (line.element.isSelected())
                                {
                                    this.drawCGImage(radioOn, 1, line.top - this.scrollOffset, line.height, line.height, g);
                                }
                                else
                                {
                                    this.drawCGImage(radioOff, 1, line.top - this.scrollOffset, line.height, line.height, g);
                                }
                            }

                            if (line.image != null)
                            {
                                // Implicit groups have no box column, so their image sits at x 2
                                // instead of after the box zone.
                                int imageX = this.choiceType != 3 ? 2 + UIConstants.CHOICE_BOX_ZONE[2] : 2;
                                this.drawCGImage(line.image, imageX, line.top - this.scrollOffset, line.height, line.height, g);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clips to a width by height box at x, y so an image larger than the row is cropped, draws
     * with anchor 20 (TOP|LEFT), then restores the caller's clip.
     */
    private void drawCGImage(Image image, int x, int y, int width, int height, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the label wrapped over at most two lines within 125 pixels, with the second line
     * truncated. It then draws the selected element's string right-aligned near the bottom of the
     * box.
     */
    private void paintPopupStyle(Graphics g)
    {
        int labelX = 3;
        int background;

        if (!this.focused_)
        {
            background = Device.BG_COLOR;
        }
        else
        {
            background = Device.BG_H_COLOR;
        }

        int foreground;

        if (!this.focused_)
        {
            foreground = UIConstants.COLOUR_FOREGROUND_HILIGHT;
        }
        else
        {
            foreground = UIConstants.COLOUR_FOREGROUND_HILIGHT;
        }

        g.setColor(background);
        g.fillRect(0, 0, 127, g.getClipWidth());

        if (this.focused_)
        {
            g.setColor(Device.BG_COLOR);
        }
        else
        {
            g.setColor(Device.FG_COLOR);
        }

        if (this.getLabel() != null)
        {
            g.setFont(Form.boldFont);
            int labelWidth = 125;
            TextBreaker breaker = TextBreaker.getBreaker();
            breaker.setFont(Form.boldFont.getImpl());
            breaker.setText(this.getLabel());
            breaker.enableTruncating(false);
            breaker.enableWordWrapping(true);
            // Word wrapping without truncation gives the first line; whatever is left is truncated
            // to one more line.
            String firstLine = breaker.getNextLine(labelWidth);

            if (firstLine != null)
            {
                String remainingText = breaker.getRemainingText();
                String secondLine = null;

                if (remainingText != null && remainingText.length() > 0)
                {
                    secondLine = TextBreaker.getTruncatedString(remainingText.toCharArray(), Form.boldFont.getImpl(), labelWidth);
                }

                g.drawString(firstLine, labelX, 1, 20);

                if (secondLine != null)
                {
                    g.drawString(secondLine, labelX, Form.boldFont.getHeight() + 1, 20);
                }
            }
        }

        // May select element 0 as a side effect when nothing is selected yet.
        int selectedIndex = this.getSelectedIndex();
        g.setColor(foreground);

        if (selectedIndex != -1)
        {
            ChoiceGroup$ChoiceElement element = (ChoiceGroup$ChoiceElement) this.choices.elementAt(selectedIndex);

            if (element.getStringPart() != null)
            {
                String truncated = null;
                int valueWidth = 110;
                truncated = TextBreaker.getTruncatedString(element.getStringPart().toCharArray(), this.popupFont.getImpl(), valueWidth);
                g.setFont(this.popupFont);
                // Right-aligns the value so it ends at 121: a truncated width of 60 gives x = 110
                // - 60 + 11 = 61.
                int valueX = valueWidth - this.popupFont.stringWidth(truncated) + 11;

                if (this.focused_)
                {
                    g.setColor(Device.BG_COLOR);
                }
                else
                {
                    g.setColor(Device.FG_COLOR);
                }

                // Anchor 68 (BOTTOM|LEFT) places the value's bottom at y 42, inside the 45-pixel
                // preferred height.
                g.drawString(truncated, valueX, 42, 68);
            }
        }
    }

    int getNextElementSize(int direction)
    {
        return 0;
    }

    /**
     * Uses the first line index that doLayout stored on the focused element to look up that line's
     * top; 0 when nothing is focused.
     */
    int getFocusedElementPosition()
    {
        return this.focusedIndex == -1 ? 0 : ((ChoiceGroup$Line) this.lines.elementAt(ChoiceGroup$ChoiceElement._access$100((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)))).top;
    }

    /**
     * Height of the focused element as recorded by doLayout, covering all its wrapped lines; 0
     * without focus.
     */
    int getFocusedElementSize()
    {
        return this.focusedIndex == -1 ? 0 : ChoiceGroup$ChoiceElement._access$200((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex));
    }

    /**
     * Returns false to let the owner move to another item, true when focus moved inside this one.
     * visRect[1] and visRect[3] receive the focused row's y and height. The first call after entry
     * only places focus. Later calls move focus one element up (1) or down (6), scrolling when a
     * viewport height is known.
     */
    boolean callTraverse(int dir, int viewWidth, int viewHeight, int[] visRect)
    {
        super.callTraverse(dir, viewWidth, viewHeight, visRect);

        // An empty group never keeps focus.
        if (this.choices.size() == 0)
        {
            return false;
        }
        else
        {
            ChoiceGroup$Line line = this.getFocusedLine();

            if (line != null)
            {
                visRect[1] = line.top - this.scrollOffset;
                visRect[3] = ChoiceGroup$ChoiceElement._access$200(line.element);
            }

            if (!this.traverseStarted)
            {
                if (this.choices.size() == 0)
                {
                    this.focusedIndex = -1;
                }
                else if (this.focusedIndex == -1)
                {
                    // Entering downward (6, Canvas.DOWN) focuses the first element; any other
                    // direction focuses the last.
                    this.focusedIndex = dir == 6 ? 0 : this.choices.size() - 1;
                }

                line = this.getFocusedLine();

                if (line != null)
                {
                    visRect[1] = line.top - this.scrollOffset;
                    visRect[3] = ChoiceGroup$ChoiceElement._access$200(line.element);
                }

                this.traverseStarted = true;
            }
            else if (this.viewportHeight == -1)
            {
                // The popup type never moves focus between its elements; it only opens the popup.
                if (this.choiceType == 4)
                {
                    return false;
                }

                if (dir == 1)
                {
                    if (this.focusedIndex <= 0)
                    {
                        return false;
                    }

                    --this.focusedIndex;
                    line = this.getFocusedLine();
                    visRect[1] = line.top;
                    visRect[3] = ChoiceGroup$ChoiceElement._access$200(line.element);
                }
                else
                {
                    if (dir != 6)
                    {
                        return false;
                    }

                    if (this.focusedIndex >= this.choices.size() - 1)
                    {
                        return false;
                    }

                    ++this.focusedIndex;
                    line = this.getFocusedLine();
                    visRect[1] = line.top;
                    visRect[3] = ChoiceGroup$ChoiceElement._access$200(line.element);
                }

                this.imm_requestCommandSetUpdate();
                this.repaint();
            }
            else
            {
                if (this.choiceType == 4)
                {
                    return false;
                }

                if (dir == 1)
                {
                    if (this.focusedIndex <= 0)
                    {
                        return false;
                    }

                    --this.focusedIndex;
                    line = this.getFocusedLine();

                    // Moving up past the top scrolls so the line's top becomes the first visible
                    // pixel.
                    if (line.top < this.scrollOffset)
                    {
                        this.scrollOffset = line.top;
                    }

                    visRect[1] = line.top - this.scrollOffset;
                    visRect[3] = line.height;
                }
                else
                {
                    if (dir != 6)
                    {
                        return false;
                    }

                    if (this.focusedIndex >= this.choices.size() - 1)
                    {
                        return false;
                    }

                    ++this.focusedIndex;
                    line = this.getFocusedLine();

                    // Moving down past the bottom scrolls by the overflow: viewport 40, offset 0,
                    // line top 36 and height 18 gives 54 > 40, so offset becomes 14 and visRect[1]
                    // is 22.
                    if (line.top + line.height > this.scrollOffset + this.viewportHeight)
                    {
                        this.scrollOffset += line.top + line.height - (this.scrollOffset + this.viewportHeight);
                    }

                    visRect[1] = line.top - this.scrollOffset;
                    visRect[3] = line.height;
                }
            }

            if (this.choiceType == 3)
            {
                this.getSelectedIndex();
            }

            this.imm_requestCommandSetUpdate();
            this.repaint();
            return true;
        }
    }

    /**
     * Requires a valid focusedIndex; with -1 elementAt throws.
     */
    String getFocusedText()
    {
        return ((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).getStringPart();
    }

    /**
     * Clearing this makes the next traversal into the item place focus instead of moving it.
     */
    void callTraverseOut()
    {
        super.callTraverseOut();
        this.traverseStarted = false;
    }

    /**
     * Key code 35 ('#') under fit policy 2 opens a ChoiceGroupScreen with the focused element's
     * full string. The select key, or -10, opens the popup for the popup type and otherwise
     * toggles the focused element.
     */
    void callKeyPressed(int keyCode)
    {
        synchronized (Display.LCDUILock)
        {
            if (keyCode == 35 && this.fitPolicy == 2 && this.focusedIndex != -1)
            {
                ChoiceGroup$ChoiceElement element = (ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex);
                ChoiceGroupScreen screen = new ChoiceGroupScreen("");
                screen.invokeMe(this.getOwner(), element.getStringPart());
                this.getOwner().currentDisplay.setCurrent(screen);
            }

            if (keyCode == Device.KEYCODE_SELECT || keyCode == -10)
            {
                if (this.choices.size() == 0)
                {
                    return;
                }

                if (this.choiceType == 4 && this.focused_)
                {
                    this.popup.setVisible(true);
                    return;
                }

                // Toggling a selected element in a single-selection group calls setSelectedIndex
                // with false, which clears nothing, so the element stays selected and no change is
                // reported.
                int index = this.focusedIndex;
                boolean wasSelected = ((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isSelected();
                this.setSelectedIndex(index, !wasSelected);

                // The form is told only when the element's flag actually changed.
                if (this.getOwner() instanceof Form && wasSelected != ((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isSelected())
                {
                    ((Form) this.getOwner()).itemStateChanged(this);
                }

                if (this.getOwner() != null && this.getOwner().isShown())
                {
                    this.imm_requestCommandSetUpdate();
                    this.repaint();
                }

                this.imm_requestCommandSetUpdate();
                this.repaint();
            }
        }
    }

    int getType()
    {
        return this.choiceType;
    }

    /**
     * Callers must hold Display.LCDUILock. For non-multiple types, selecting clears every other
     * flag first, then in a large implicit group moves focus to the selection.
     */
    void setSelectedIndexImpl(int elementNum, boolean selected)
    {
        this.checkIndex(elementNum);

        if (this.choiceType == 2)
        {
            ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).select(selected);
            this.imm_requestCommandSetUpdate();
            this.repaint();
        }
        else if (selected)
        {
            for (int index = 0; index < this.choices.size(); ++index)
            {
                ((ChoiceGroup$ChoiceElement) this.choices.elementAt(index)).select(false);
            }

            ((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).select(true);

            if (this.largeStyle && this.getType() == 3)
            {
                this.setFocusedElement((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum));
            }

            // When the item is focused and scrollToFocus is set, focus follows the selection and
            // scrollOffset moves so its line is visible, as in callTraverse.
            if (this.scrollToFocus && this.focused_)
            {
                this.setFocusedElement((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum));
                ChoiceGroup$Line line = this.getFocusedLine();

                if (this.viewportHeight != -1)
                {
                    if (line.top < this.scrollOffset)
                    {
                        this.scrollOffset = line.top;
                    }
                    else if (line.top + line.height > this.scrollOffset + this.viewportHeight)
                    {
                        this.scrollOffset += line.top + line.height - (this.scrollOffset + this.viewportHeight);
                    }
                }
            }
        }

        this.repaint();
    }

    /**
     * An item with no label (null or empty) and no elements is passed over by traversal.
     */
    boolean shouldSkipTraverse()
    {
        return (this.label == null || this.label.equals("")) && this.choices.size() == 0;
    }

    /**
     * Asks the owner's current display to rebuild its command set, so soft keys track focus and
     * selection; it does nothing without an owner or a display.
     */
    private void imm_requestCommandSetUpdate()
    {
        if (this.getOwner() != null)
        {
            Display display = this.getOwner().currentDisplay;

            if (display != null)
            {
                synchronized (Display.LCDUILock)
                {
                    display.updateCommandSet();
                }
            }
        }
    }

    /**
     * Linear search by identity that stops at the last index, so an element not in the list ends
     * with focus on the last one: three elements and an absent element give index 2.
     */
    void setFocusedElement(ChoiceGroup$ChoiceElement element)
    {
        int previousIndex = this.focusedIndex;

        for (this.focusedIndex = 0; this.focusedIndex < this.choices.size() - 1 && (ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex) != element; ++this.focusedIndex)
        {
            ;
        }

        this.focusChanged = this.focusedIndex != previousIndex;
        this.imm_requestCommandSetUpdate();
    }

    /**
     * Builds the soft-key set from the focused or selected element: a detail command is added
     * whenever that element's text was truncated. Returns null when there is no selection (popup)
     * or no valid focus (other types).
     */
    Command[] getInternalCommands()
    {
        if (this.choiceType == 4)
        {
            if (this.getSelectedIndex() == -1)
            {
                return null;
            }
            else
            {
                // Popup groups get freshly built arrays each call, keyed on the selected element
                // rather than the focused one.
                return ((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.getSelectedIndex())).isTruncated() ? new Command[]{this.okCommand, this.detailCommand} : new Command[]{this.okCommand};
            }
        }
        else if (this.choiceType == 2)
        {
            try
            {
                this.checkIndex(this.focusedIndex);
            }
            catch (Exception e)
            {
                return null;
            }

            if (this.isSelected(this.focusedIndex))
            {
                if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isTruncated())
                {
                    this.internalCommands = this.selectAndDetail;
                }
                else
                {
                    this.internalCommands = this.selectOnly;
                }

                // shortLabel is written on the shared select command, so the label changes for
                // every array that holds it.
                this.internalCommands[0].shortLabel = xorTransform("");
            }
            else
            {
                if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isTruncated())
                {
                    this.internalCommands = this.selectAndDetail;
                }
                else
                {
                    this.internalCommands = this.selectOnly;
                }

                this.internalCommands[0].shortLabel = xorTransform("");
            }

            return this.internalCommands;
        }
        else
        {
            try
            {
                this.checkIndex(this.focusedIndex);
            }
            catch (Exception e)
            {
                return null;
            }

            if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isTruncated())
            {
                this.internalCommands = this.okAndDetail;
            }
            else
            {
                this.internalCommands = this.okOnly;
            }

            return this.internalCommands;
        }
    }

    /**
     * The detail command goes through the '#' path to show the full string. Other commands open
     * the popup for popup groups and toggle the focused element for exclusive and multiple groups;
     * implicit groups only invalidate and repaint.
     */
    void launchInternalCommand(Command command)
    {
        if (this.choiceType == 4)
        {
            if (command == this.detailCommand)
            {
                this.callKeyPressed(35);
            }
            else
            {
                this.popup.setVisible(true);
            }
        }
        else
        {
            try
            {
                if (this.choiceType == 1 || this.choiceType == 2)
                {
                    if (command == this.detailCommand)
                    {
                        this.callKeyPressed(35);
                    }
                    else
                    {
                        // Same toggle and notification rules as the select key in callKeyPressed.
                        int index = this.focusedIndex;
                        boolean wasSelected = ((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isSelected();
                        this.setSelectedIndex(index, !wasSelected);
                        owner = this.getOwner();

                        if (this.getOwner() instanceof Form && wasSelected != ((ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex)).isSelected())
                        {
                            ((Form) this.getOwner()).itemStateChanged(this);
                        }

                        if (owner != null && owner.isShown())
                        {
                            this.imm_requestCommandSetUpdate();
                            this.repaint();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            this.invalidate();
            this.repaint();
        }
    }

    /**
     * Replaces the element with a new one that keeps the old selection flag and font; imageCount
     * is raised for the new image and lowered for the old one.
     */
    private void setImpl(int elementNum, String stringPart, Image imagePart)
    {
        ChoiceGroup$ChoiceElement element = new ChoiceGroup$ChoiceElement(this, stringPart, imagePart);

        if (imagePart != null)
        {
            ++this.imageCount;
        }

        try
        {
            element.select(((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).isSelected());

            if (((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).getImagePart() != null)
            {
                --this.imageCount;
            }

            element.setFont(((ChoiceGroup$ChoiceElement) this.choices.elementAt(elementNum)).getFont());
            this.choices.setElementAt(element, elementNum);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            if (imagePart != null)
            {
                --this.imageCount;
            }

            throw new IndexOutOfBoundsException(xorTransform("") + e);
        }

        // With a valid layout the replaced element takes focus; the stale layout is left for the
        // next size query.
        if (this.layoutValid)
        {
            this.layoutValid = false;
            this.setFocusedElement(element);
        }

        this.invalidate();
    }

    /**
     * Callers must hold Display.LCDUILock. Returns elementNum, and focus at or after the insertion
     * point shifts down: focus 2, insert at 1 gives 3.
     */
    private int insertImpl(int elementNum, String stringPart, Image imagePart)
    {
        // For single-selection types this selects element 0 of the existing elements if none is
        // selected, before the new element arrives.
        this.getSelectedIndex();

        if (imagePart != null)
        {
            ++this.imageCount;
        }

        ChoiceGroup$ChoiceElement element = new ChoiceGroup$ChoiceElement(this, stringPart, imagePart);

        try
        {
            this.getSelectedIndex();
            this.choices.insertElementAt(element, elementNum);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            if (imagePart != null && !imagePart.isMutable())
            {
                --this.imageCount;
            }

            throw new IndexOutOfBoundsException(xorTransform("") + e);
        }

        if (this.focusedIndex >= elementNum)
        {
            ++this.focusedIndex;
        }

        if (this.layoutValid)
        {
            this.layoutValid = false;
        }

        this.doLayout();
        this.invalidate();
        return elementNum;
    }

    /**
     * Matches lines by element identity and returns the element's first line; null when nothing is
     * focused or no layout line exists for it yet.
     */
    ChoiceGroup$Line getFocusedLine()
    {
        if (this.focusedIndex == -1)
        {
            return null;
        }
        else
        {
            ChoiceGroup$ChoiceElement element = (ChoiceGroup$ChoiceElement) this.choices.elementAt(this.focusedIndex);

            for (int index = 0; index < this.lines.size(); ++index)
            {
                ChoiceGroup$Line line = (ChoiceGroup$Line) this.lines.elementAt(index);

                if (line.element == element)
                {
                    return line;
                }
            }

            return null;
        }
    }

    /**
     * The popup type draws its own label inside paintPopupStyle, so it always reports an inline
     * label.
     */
    boolean hasInlineLabel()
    {
        return this.choiceType == 4 ? true : super.hasInlineLabel();
    }

    private void checkIndex(int elementNum)
    {
        if (elementNum < 0 || elementNum >= this.choices.size())
        {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Besides rejecting null strings, marks the group as holding a large image when any image
     * exceeds 18 pixels in width or height.
     */
    private void checkNull(String stringPart, Image imagePart)
    {
        if (stringPart == null)
        {
            throw new NullPointerException();
        }
        else
        {
            if (imagePart != null && (imagePart.getWidth() > 18 || imagePart.getHeight() > 18))
            {
                this.hasLargeImage = true;
            }
        }
    }

    /**
     * A longer array is accepted; only a shorter one than size() is rejected.
     */
    private void checkFlag(boolean[] selectedArray)
    {
        if (selectedArray == null)
        {
            throw new NullPointerException();
        }
        else if (selectedArray.length < this.choices.size())
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Synchronizes on this group, not on Display.LCDUILock. Each element's text column starts at
     * 3, moves to 21 when a box column exists and 20 further for images. Example: layout width 176
     * gives 172 available, 151 with a box, and 131 with images at x 41.
     */
    private synchronized void doLayout()
    {
        this.lines.removeAllElements();
        this.contentHeight = 0;
        this.contentWidth = 0;
        int hasBox;
        int hasImages;

        if (this.choiceType == 3)
        {
            hasBox = 0;
        }
        else
        {
            hasBox = 1;
        }

        if (this.imageCount > 0)
        {
            hasImages = 1;
        }
        else
        {
            hasImages = 0;
        }

        for (int index = 0; index < this.choices.size(); ++index)
        {
            int textX = 3;
            int availableWidth = Device.getDefaultLayoutWidth() - 4;
            int lineHeight;

            if (this.largeStyle)
            {
                lineHeight = 18;
            }
            else
            {
                lineHeight = Font.getDefaultFont().getHeight();
            }

            ChoiceGroup$ChoiceElement element = (ChoiceGroup$ChoiceElement) this.choices.elementAt(index);
            String text = element.getStringPart();

            // leave room for the checkbox or radio button
            if (hasBox != 0)
            {
                textX = 21;
                availableWidth -= 21;
            }

            // leave room for the element image
            if (ChoiceGroup$ChoiceElement._access$300(element) != null || hasImages != 0)
            {
                textX += 20;
                availableWidth -= 20;
            }

            boolean first = true;

            // Only fit policy 1 wraps; the breaker fills `wrapped` with the lines and returns
            // metrics whose second entry becomes the element's height.
            if (this.fitPolicy != 2 && this.fitPolicy != 0)
            {
                Vector wrapped = new Vector();
                int[] metrics = TextBreaker.breakTextForWidth(text.trim(), ChoiceGroup$ChoiceElement._access$000(element).getImpl(), lineHeight, availableWidth, wrapped);

                for (int lineIndex = 0; lineIndex < wrapped.size(); ++lineIndex)
                {
                    ChoiceGroup$Line line = new ChoiceGroup$Line(this, null);
                    line.firstOfElement = first;
                    ChoiceGroup$TextLine textLine = new ChoiceGroup$TextLine(this, null);
                    textLine.text = (String) wrapped.elementAt(lineIndex);
                    textLine.x = textX;

                    if (this.largeStyle)
                    {
                        textLine.y = 13;
                    }
                    else
                    {
                        textLine.y = 8;
                    }

                    line.textLine = textLine;
                    line.image = first ? element.getImagePart() : null;
                    line.height = lineHeight;
                    line.textWidth = textLine.text != null ? ChoiceGroup$ChoiceElement._access$000(element).stringWidth(textLine.text) : 0;
                    line.element = element;

                    // Each line starts where the previous line ends, so tops form one continuous
                    // column used by painting and scrolling.
                    if (this.lines.size() > 0)
                    {
                        line.top = ((ChoiceGroup$Line) this.lines.lastElement()).top + ((ChoiceGroup$Line) this.lines.lastElement()).height;
                    }
                    else
                    {
                        line.top = 0;
                    }

                    // The element remembers where its first line sits in `lines`, which
                    // getFocusedElementPosition reads.
                    if (first)
                    {
                        ChoiceGroup$ChoiceElement._access$102(element, this.lines.size());
                    }

                    this.lines.addElement(line);
                    first = false;
                }

                // Stores the line count and height on the element; contentHeight grows by the same
                // height.
                ChoiceGroup$ChoiceElement._access$602(element, wrapped.size());
                ChoiceGroup$ChoiceElement._access$202(element, metrics[1]);
                this.contentHeight += metrics[1];
            }
            else
            {
                // Policies 0 and 2 give one truncated line per element with the row height as its
                // height; '#' under policy 2 shows the full text.
                String truncated = TextBreaker.getTruncatedString(text.trim().toCharArray(), ChoiceGroup$ChoiceElement._access$000(element).getImpl(), availableWidth);
                ChoiceGroup$Line line = new ChoiceGroup$Line(this, null);
                line.firstOfElement = first;
                ChoiceGroup$TextLine textLine = new ChoiceGroup$TextLine(this, null);
                textLine.text = truncated;
                textLine.x = textX;

                if (this.largeStyle)
                {
                    textLine.y = 13;
                }
                else
                {
                    textLine.y = 8;
                }

                line.textLine = textLine;
                line.image = first ? element.getImagePart() : null;
                line.height = lineHeight;
                line.textWidth = truncated != null ? ChoiceGroup$ChoiceElement._access$000(element).stringWidth(truncated) : 0;
                line.element = element;

                if (this.lines.size() > 0)
                {
                    line.top = ((ChoiceGroup$Line) this.lines.lastElement()).top + ((ChoiceGroup$Line) this.lines.lastElement()).height;
                }
                else
                {
                    line.top = 0;
                }

                ChoiceGroup$ChoiceElement._access$602(element, 1);
                ChoiceGroup$ChoiceElement._access$102(element, this.lines.size());
                ChoiceGroup$ChoiceElement._access$202(element, lineHeight);
                this.contentHeight += lineHeight;
                this.lines.addElement(line);
            }

            // Content width does not depend on the text; it is the default layout width minus 4
            // for any non-empty group.
            this.contentWidth = Device.getDefaultLayoutWidth() - 4;
            this.layoutValid = true;
        }

        this.repaint();
    }

    /**
     * On show, an empty selection in a non-multiple group becomes element 0, and focus resets to
     * the first element. Large implicit groups keep their focus, because there focus is the
     * selection.
     */
    void callShowNotify()
    {
        super.callShowNotify();

        if (this.size() > 0 && this.getSelectedIndex() == -1 && this.getType() != 2)
        {
            this.setSelectedIndex(0, true);
        }

        if (this.largeStyle)
        {
            if (this.getType() != 3)
            {
                this.focusedIndex = this.choices.size() > 0 ? 0 : -1;
            }
        }
        else
        {
            this.focusedIndex = this.choices.size() > 0 ? 0 : -1;
        }
    }

    /**
     * These static accessors let the nested classes reach the private command array and element
     * list.
     */
    static Command[] _access$700(ChoiceGroup group)
    {
        return group.selectCommands;
    }

    static Vector _access$800(ChoiceGroup group)
    {
        return group.choices;
    }

    // decodes a string obfuscated with a repeating five-value XOR key
    private static String xorTransform(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;

        if (length <= 1)
        {
            checkEnd = 0;
        }
        else
        {
            checkEnd = 1;
        }

        while (true)
        {
            if (checkEnd != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }

                checkEnd = 0;
                continue;
            }

            char[] target = chars;
            int position = index;

            while (true)
            {
                char c = target[position];
                int key;

                switch (index % 5)
                {
                    case 0:
                        key = 20;
                        break;

                    case 1:
                        key = 80;
                        break;

                    case 2:
                        key = 35;
                        break;

                    case 3:
                        key = 67;
                        break;

                    default:
                        key = 72;
                        break;
                }

                target[position] = (char) (c ^ key);
                ++index;

                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }

                target = chars;
                position = length;
            }
        }
    }
}
