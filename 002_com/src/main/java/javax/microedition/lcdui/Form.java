package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.InterceptorManager;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.concept.ui.widgets.Rect;
import com.nokia.phone.sdk.concept.ui.widgets.Scrollbar;

import java.util.Vector;

/**
 * The Form class is a Screen which can contain a mixture of items; images, read-only text fields;
 * editable text fields; editable value items (date fields, gauges, and choice groups); and
 * custom items.
 */
public class Form extends Screen {

    /** layout is MIDP-1, compatible with all MIDP-1 implementations */
    static final int MIDP_1_0 = 0;

    /** layout is MIDP-2, <b>NOT</b> compatible with MIDP-1 implementations! */
    static final int MIDP_2_0 = 1;

    /** defines the allowed layout width for a single form element */
    static final int FORM_WIDTH = Device.getDisplayWidth() - 4;

    /** the spacing between cells */
    static final int CELL_SPACING = 1;

    /** the font for form labels */
    static Font LABEL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** the font for form data elements */
    static Font PLAIN_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** the font for form string items */
    static Font UNDERLINED_FONT  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

    /** minimum label width before it should be shortened */
    static int MIN_LABEL_WIDTH = LABEL_FONT.stringWidth("...");

    /**
     * The Element class represents a clipped area of an item, which can belong to either itself, or
     * another item. The clipped area represents the element.
     *
     */
    class Element extends Rect {
        static final int REAL = 0;
        static final int TEXT = 1;
        static final int BUTTON = 2;
        static final int IMAGE = 3;
        static final int LABEL = 4;

        /**
         * Position of LABEL text inside the element, taken from the item's label offsets. TEXT is
         * drawn at 0,0.
         */
        int textX = 0;
        int textY = 0;

        /** will it need horizontal layout */
        boolean obeyHLayout = true;

        /** wheter it will need vertical layout */
        boolean obeyVLayout = true;

        /** type of this element */
        int type = Element.REAL;

        /** optional text data */
        String text;

        /** the Item this element belongs to */
        Item item;
    }


    /** the layout elements of the form */
    Vector elements = new Vector();

    /** horizontal layout mask */
    static final int LAYOUT_HMASK = Item.LAYOUT_CENTER | Item.LAYOUT_LEFT | Item.LAYOUT_RIGHT;

    /** vertical layout mask */
    static final int LAYOUT_VMASK = Item.LAYOUT_VCENTER | Item.LAYOUT_TOP | Item.LAYOUT_BOTTOM;

    /** traversal mode */
    private int formMode;

    /** the form traversal logic is being used - inside a Form */
    private static final int FORM_TRAVERSE = 0;

    /** item traversal logic is being used - subtraverse inside an Item */
    private static final int ITEM_TRAVERSE = 2;

    /** traversal index */
    private int traverseIndex = -1;

    /** the index of the item that is focused - maybe -1 for none */
    private int focusedIndex = -1;

    /** indicates that any existing elements (cached) may not satisfy the view region and possibly need updating */
    private boolean validateVisibility = true;

    /** visible rectangle used during item traversal */
    private int[] visRect;

    /** indicates the size to grow or shrink from/to */
    private static final int GROW_SIZE = 4;

    /** the items array */
    private Item[] items;

    /** the number of actual items inside this form */
    private int numOfItems;

    /** for form interactions */
    private ItemStateListener itemStateListener;

    /**
     * Set only by a press inside the focused item. Cleared by the matching release.
     */
    private boolean pointerPressed;

    /** the vertical scrollbar of the form */
    private Scrollbar scrollbar = new Scrollbar(false, true);

    /**
     * Creates an empty form with specific title
     *
     * @param title the form's title
     */
    public Form(String title) {
        this(title, null);
    }

    /**
     * Creates a form with specific title, and initialized with the given array of items.
     * <br>
     * A change to the contents of the array after the Form is created has no effect on the Form.
     *
     * @param title the form's title
     * @param items the array of items to initialize the form with
     * @throws IllegalStateException if any element of items is already owned by some screen
     */
    public Form(String title, Item[] items) {
        super(title);
        synchronized(Display.LCDUILock) {
            visRect = new int[4];
            if(items == null) {
                this.items = new Item[GROW_SIZE];
                return;
            }
            // Capacity is at least GROW_SIZE. Example: 6 items give a 6-slot array, 2 items give a
            // 4-slot array. The caller's array is copied, so later changes to it have no effect.
            this.items = new Item[(items.length > GROW_SIZE) ? items.length : GROW_SIZE];
            for(int i=0; i<items.length; i++) {
                // Every item is checked before any owner is set. A rejected array therefore leaves
                // no item owned by this form. A null entry throws NullPointerException here.
                if(items[i].getOwner() != null) {
                    throw new IllegalStateException();
                }
            }
            numOfItems = items.length;

            //Set the owner
            for(int i=0; i<numOfItems; i++) {
                items[i].setOwner(this);
                this.items[i] = items[i];
            }
        }
    }

    /**
     * Adds the specific item ot the form.
     *
     * @param item the item to append
     * @returns the index number associated with the item
     * @throws NullPointerException if item is null
     * @throws IllegalStateException if the item is already owned by some screen
     */
    public int append(Item item) {
        synchronized(Display.LCDUILock) {
            // A null item throws NullPointerException here. The new item's index is the old size.
            if(item.getOwner() != null) {
                throw new IllegalStateException();
            }
            return insertImpl(numOfItems, item);
        }
    }

    /**
     * Adds the specified string (which is converted to a StringItem) to the form.<br>
     * Note: the new StringItem is created with a null label and will have the same characteristics
     * as StringItem(null, str). The str parameter may contain line break characters, which force
     * a line break in the appropriate position.
     *
     * @see StringItem#StringItem
     * @param str the text to append
     * @returns the index number associated with the item
     * @throws NullPointerException if str is null
     */
    public int append(String str) {
        if(str == null) {
            throw new NullPointerException();
        }
        synchronized(Display.LCDUILock) {
            return insertImpl(numOfItems, new StringItem(null, str));
        }
    }

    /**
     * Adds the specified image (which is converted to an ImageItem) to the form.<br>
     * Note: the new ImageItem is created with a null label and will have the same characteristics as
     * ImageItem(null, img, Item.LAYOUT_DEFAULT, null). This may not be null.
     *
     * @see ImageItem#ImageItem
     * @param img the image to append
     * @returns the index number associated with the image
     * @throws NullPointerException if img is null
     */
    public int append(Image img) {
        if(img == null) {
            throw new NullPointerException();
        }
        synchronized(Display.LCDUILock) {
            return insertImpl(numOfItems, new ImageItem(null, img, Item.LAYOUT_DEFAULT, null));
        }
    }

    /**
     * Inserts the specific item ot the form.
     *
     * @param itemNum the position where to insert
     * @param item the item to be appended
     * @throws NullPointerException if item is null
     * @throws IllegalStateException if the item is already owned by some screen
     * @throws IndexOutOfBoundsException if itemNum is not valid
     */
    public void insert(int itemNum, Item item) {
        synchronized(Display.LCDUILock) {
            if(item.getOwner() != null) {
                throw new IllegalStateException();
            }
            // itemNum == numOfItems is allowed and appends.
            if((itemNum < 0) || (itemNum > numOfItems)) {
                throw new IndexOutOfBoundsException();
            }
            insertImpl(itemNum, item);
        }
    }

    /**
     * Deletes the element in the form.
     *
     * @param itemNum the item to delete
     * @throws IndexOutOfBoundsException if itemNum is not valid
     */
    public void delete(int itemNum) {
        synchronized(Display.LCDUILock) {
            if((itemNum < 0) || (itemNum >= numOfItems)) {
                throw new IndexOutOfBoundsException();
            }

            //Get the item
            Item deletedItem = items[itemNum];

            //Remove the items owner
            deletedItem.setOwner(null);

            //Decrement the max items value
            numOfItems--;

            if(traverseIndex == itemNum) {
                formMode = FORM_TRAVERSE;
            }

            // Shifts traversal down when an earlier item was removed, or when the removed item was
            // the last one. Example: 3 items, traverseIndex 2, delete(2) leaves numOfItems 2, so
            // traverseIndex becomes 1. If the removed item was traversed and was not last, the
            // index stays and now names the item that moved into its slot. Deleting the only item
            // gives -1.
            if((traverseIndex > itemNum) || (traverseIndex == numOfItems)) {
                traverseIndex--;
            }
            if((focusedIndex > itemNum) || (focusedIndex == numOfItems)) {
                focusedIndex--;
            }
            if(itemNum < numOfItems) {
                // Moves the numOfItems - itemNum items after the gap down one slot. Example: 5
                // items, delete(1) copies the old [2..4] to [1..3].
                System.arraycopy(items, itemNum + 1, items, itemNum, numOfItems - itemNum);
            }

            // Walks focus back to the nearest earlier focusable item, ending at -1 if there is
            // none. This runs after the shift, so it tests the items that now sit at those
            // indices.
            while((focusedIndex != -1) && ((items[focusedIndex].isFocusable() == false))) {
                focusedIndex--;
            }

            // Drops the duplicate reference left in the old last slot by the shift.
            items[numOfItems] = null;

            //Shrink the array
            if((numOfItems == 0) && (items.length > GROW_SIZE)) {
                items = new Item[GROW_SIZE];
            }

            invalidate(null);
        }
    }

    /**
     * Deletes all the elements in the form.
     */
    public void deleteAll() {
        synchronized(Display.LCDUILock) {
            // An empty form returns without invalidating.
            if(numOfItems == 0) {
                return;
            }

            // Owners are released before the array is shrunk, so no dropped item stays owned.
            for(int x=0; x<numOfItems; x++) {
                items[x].setOwner(null);
                items[x] = null;
            }

            //Shrink the array
            if(items.length > GROW_SIZE) {
                items = new Item[GROW_SIZE];
            }

            numOfItems = 0;
            formMode = FORM_TRAVERSE;
            traverseIndex = -1;
            focusedIndex = -1;
            invalidate(null);
        }
    }

    /**
     * Sets an item at a specified position in the form.
     *
     * @param itemNum the index of the item to set
     * @param item the item to set
     * @throws NullPointerException if item is null
     * @throws IllegalStateException if the item is already owned by some screen
     * @throws IndexOutOfBoundsException itemNum is not valid
     */
    public void set(int itemNum, Item item) {
        synchronized(Display.LCDUILock) {
            // A null item throws NullPointerException before the index is checked.
            if(item.getOwner() != null) {
                throw new IllegalStateException();
            }
            if((itemNum < 0) || (itemNum >= numOfItems)) {
                throw new IndexOutOfBoundsException();
            }

            setImpl(itemNum, item);
        }
    }

    /**
     * Gets an item at a specified position in the form.
     *
     * @param itemNum the index of the item to get
     * @return the required item from the form.
     * @throws IndexOutOfBoundsException itemNum is not valid
     */
    public Item get(int itemNum) {
        synchronized(Display.LCDUILock) {
            if((itemNum < 0) || (itemNum >= numOfItems)) {
                throw new IndexOutOfBoundsException();
            }
            return items[itemNum];
        }
    }

    /**
     * Sets a listener for Item state change events for this form. All items in this form report their
     * changes to the ItemStateListener, which allows the application to be notified of state changes
     * in the interactive items in the form.
     *
     * @param iListener  the new listener, or null to deregister it
     * @see javax.microedition.lcdui.ItemStateListener
     */
    public void setItemStateListener(ItemStateListener iListener) {
        synchronized(Display.LCDUILock) {
            itemStateListener = iListener;
        }
    }

    /**
     * Returns the number of elements in the form.
     *
     * @return the size of the form
     */
    public int size() {
        return numOfItems;
    }

    /*
     * Returns the usable width of the Screen in pixels. This is a dimension on which the application UI
     * can expect to fit without scrolling.
     *
     * @return the width of allowed layout space
     */
    public int getWidth() {
        return viewport[2];
    }

    /*
     * Returns the usable height of the Screen in pixels. This is a dimension on which the application
     * UI can expect to fit without scrolling.
     *
     * @return the height of allowed layout space
     */
    public int getHeight() {
        return viewport[3];
    }

    void callPaint(Graphics g, Object target) {
        super.callPaint(g, target);

        if(numOfItems <= 0) {
            String emptyString = new String("(no data)");
            g.setColor(Device.FG_COLOR);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(emptyString, Device.getDisplayWidth() / 2, 44, Graphics.HCENTER | Graphics.BASELINE);
            // The scrollbar is only touched when this form is its own paint delegate.
            if(paintDelegate == this) {
                scrollbar.clear();
            }
            return;
        }

        // Painting is limited to the viewport.
        g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);
        if((target == null) && clear) {
            g.setColor(Device.BG_COLOR);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(Device.FG_COLOR);
        }

        try {
            if(numOfItems == 0) {
                return;
            }

            int[] clip = new int[4];
            clip[0] = g.getClipX();
            clip[1] = g.getClipY();
            clip[2] = g.getClipWidth();
            clip[3] = g.getClipHeight();

            // The clip ends above the viewport, so there is nothing to paint.
            if((clip[1] + clip[3]) <= viewport[1]) {
                return;
            }

            for(int i=0; i<elements.size(); i++) {
                Element elem = ((Element)elements.elementAt(i));
                paintElement(elem, g, clip, false);
            }

            //Now paint the focus rectangle on the focused item
            if((focusedIndex >= 0) && (paintDelegate == this) && items[focusedIndex].wantsFocusRect()) {
                // Converts form coordinates to screen coordinates. Example: bounds y 120, viewport
                // y 20, view at 100 gives tY 40.
                int tX = ((items[focusedIndex].bounds[0] + viewport[0]) - view[0]);
                int tY = ((items[focusedIndex].bounds[1] + viewport[1]) - view[1]);

                g.clipRect(tX, tY, items[focusedIndex].bounds[2], items[focusedIndex].bounds[3]);
                paintFocusRectangle(g, tX, tY);

                g.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
        } catch(Throwable t) {
        }

        if(paintDelegate == this) {
            scrollbar.setScrollBounds(124, (viewport[1] != 0) ? 30 : 12, 4, (viewport[1] != 0) ? 80 : 96);
            scrollbar.paint(g.getImpl(), viewport[3], view[3], view[1], view[3] - viewport[3]);
        }
    }

    /**
     * Paints the focus rectangle around the bounds of the item.
     *
     * @param g The graphics to paint onto.
     * @param x The x coordinate of the upper left of the corner of the rectangle in graphics coordinates.
     * @param y The y coordinate of the upper left of the corner of the rectangle in graphics coordinates.
     */
    void paintFocusRectangle(Graphics g, int x, int y) {
        g.setColor(Device.BG_H_COLOR);
        if(items[focusedIndex] instanceof CustomItem) {
            // The rectangle excludes the CustomItem's label rows. drawRect covers width + 1
            // pixels, hence the -1. Other item types get no rectangle here.
            g.drawRect(x, y + items[focusedIndex].labelHeight, (items[focusedIndex].bounds[2] - 1), (items[focusedIndex].bounds[3] - 1) - items[focusedIndex].labelHeight);
        } else if(items[focusedIndex] instanceof ImageItem) {
            g.drawRect(x, y, (items[focusedIndex].bounds[2] - 1), (items[focusedIndex].bounds[3] - 1));
        }
        g.setColor(Device.FG_COLOR);
    }


    void paintElement(Element elem, Graphics g, int[] clip, boolean clearBg) {
        int tX, tY;

        g.setFont(Font.getDefaultFont());

        if(elem.item.bounds == null) {
            return;
        }

        //Translate the element
        tX = (elem.x + viewport[0] - view[0]);
        tY = (elem.y + viewport[1] - view[1]);

        //Check visibility
        if(((tY + elem.height) < clip[1]) || (tY > (clip[1] + clip[3]))) {
            if(validateVisibility == false) {
                return;
            }
        }

        //Tells whether the element's item lies outside the view range
        boolean itemIsNotVisible = false;

        //Check for visibility
        if(elem.item.bounds[1] > (view[1] + viewport[3])) { //Item BELOW viewable range
            itemIsNotVisible = true;
        } else if((elem.item.bounds[1] + elem.item.bounds[3]) < view[1]) { //Item ABOVE viewable range
            itemIsNotVisible = true;
        }

        //Set the clipping area; an empty clip means the element is not painted
        g.clipRect(tX, tY, elem.width, elem.height);
        if(!((g.getClipWidth() > 0) && (g.getClipHeight() > 0))) {
            // Hide notify is sent only when the item's bounds have actually left the view
            // vertically, not merely when this element is clipped.
            if((elem.item.visible == true) && (itemIsNotVisible == true)) { //was visible, but it isn't anymore
                elem.item.callHideNotify();

                UIInterceptor uice;
                uice = InterceptorManager.getInstance().getUIInterceptor(elem.item);
                if(uice != null) {
                    uice.setVisible(false);
                }
            }
            // Restores the caller's clip, given as left, top, right and bottom.
            g.reset(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
            return;
        }

        //Call showNotify if we weren't visible before
        if((elem.item.visible == false) && (itemIsNotVisible == false)) { //wasn't visible, and it's currently
            elem.item.callShowNotify();

            UIInterceptor uice;
            uice = InterceptorManager.getInstance().getUIInterceptor(elem.item);
            if(uice != null) {
                uice.setVisible(true);
            }
        }

        // CustomItems are told their size on every paint, other items only after a size change.
        if((elem.item.sizeChanged == true) || (elem.item instanceof CustomItem)) {
            elem.item.callSizeChanged(elem.width, elem.height);
            elem.item.sizeChanged = false;
        }

        //Make the translation
        g.translate(tX, tY);

        if((clearBg == true) && (clear == true)) {
            g.setColor(Device.BG_COLOR);
            g.fillRect(0, 0, elem.width, elem.height);
            g.setColor(Device.FG_COLOR);
        }

        if((elem.type == Element.REAL) || (elem.type == Element.IMAGE)) {
            //The item paints itself
            elem.item.callPaint(g, elem.width, elem.height);
        } else {
            //The element is a TEXT element, so we paint manually
            //Set the graphics context colors
            g.setColor(Device.FG_COLOR);

            if(elem.type == Element.LABEL) {
                g.setColor(Device.FG_COLOR);
                g.setFont(LABEL_FONT);
                g.drawString(elem.text, elem.textX, elem.textY, 0);
            } else { //was TEXT
                if((elem.item instanceof StringItem) && (((StringItem)elem.item).getActualAppereanceMode() == Item.HYPERLINK)) {
                    g.setFont(UNDERLINED_FONT);
                    // A focused hyperlink is drawn in highlight colours over a band one font line
                    // high.
                    if(elem.item.hasFocus == true) {
                        g.setColor(Device.BG_H_COLOR);
                        g.fillRect(0, 0, elem.width, UNDERLINED_FONT.getHeight());
                        g.setColor(Device.FG_H_COLOR);
                    } else {
                        g.setColor(0x0000FF); //It's blue
                    }
                } else {
                    g.setColor(Device.FG_COLOR);
                    g.setFont(PLAIN_FONT);
                }
                g.drawString(elem.text, 0, 0, 0);
            }
        }

        //Reset visibility
        g.reset(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
    }

    void commitPendingInteraction() {
        Item curItem = getCurrentItem();
        if(curItem != null) {
            curItem.commitPendingInteraction();
        }
    }

    void setCurrentItem(Item i) {
        if((i == null) || (i.owner != this)) {
            return;
        }

        // Does nothing when the item is already traversed. An item not owned by this form is
        // ignored.
        if((traverseIndex == -1) || (items[traverseIndex] != i)) {
            for(int x = 0; x<numOfItems; x++) {
                if(items[x] == i) {
                    setTraverseIndex(0, traverseIndex, x);
                    ((Screen)paintDelegate).resetToTop = false;
                    return;
                }
            }
        }
    }

    public void setTicker(Ticker ticker) {
        super.setTicker(ticker);
        callInvalidate(null);
    }

    void callShowNotify(Display d) {
        super.callShowNotify(d);

        synchronized(Display.LCDUILock) {
            layout(); //layout
        }

        // Runs outside the lock after layout, so the traversal is restored or started without
        // moving it.
        traverse(0);
    }

    void callHideNotify(Display d) {
        super.callHideNotify(d);

        if(traverseIndex != -1) {
            // Traverse-out and hide notify failures are caught per item, so one failing item does
            // not stop the others.
            try {
                items[traverseIndex].callTraverseOut();
            } catch(Throwable t) {
            }
        }

        for(int x = 0; x<numOfItems; x++) {
            try {
                if(items[x].visible == true) {
                    items[x].callHideNotify();

                    UIInterceptor uice;
                    uice = InterceptorManager.getInstance().getUIInterceptor(items[x]);
                    if(uice != null) {
                        uice.setVisible(false);
                    }
                }
            } catch(Throwable t) {
            }
        }

        scrollbar.clear();
    }


    void callKeyPressed(int keyCode) {
        Item i = null;

        // The lock is held only to read the focused item. The item's callback then runs outside
        // it.
        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
            }
        }

        //Arrow keys move the traversal, other keys go to the focused item
        if((keyCode == Device.KEYCODE_UP) || (keyCode == Device.KEYCODE_DOWN) ||
                (keyCode == Device.KEYCODE_LEFT) || (keyCode == Device.KEYCODE_RIGHT)) {
            // Arrow keys are mapped to game actions and always go to traversal, never to the item.
            traverse(Device.getGameAction(keyCode));
        } else if(i != null) {
            i.callKeyPressed(keyCode);
        }
    }

    void callKeyReleased(int keyCode) {
        Item i = null;

        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
            }
        }

        if(i != null) {
            i.callKeyReleased(keyCode);
        }
    }

    void callKeyRepeated(int keyCode) {
        Item i = null;

        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
            }
        }

        //Arrow keys move the traversal, other keys go to the focused item
        if((keyCode == Device.KEYCODE_UP) || (keyCode == Device.KEYCODE_DOWN) ||
                (keyCode == Device.KEYCODE_LEFT) || (keyCode == Device.KEYCODE_RIGHT)) {
            traverse(Device.getGameAction(keyCode));
        } else if(i != null) {
            i.callKeyRepeated(keyCode);
        }
    }

    void callKeyTyped(char c) {
        Item i = null;

        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
            }
        }

        if(i != null) {
            i.callKeyTyped(c);
        }
    }

    void callPointerPressed(int x, int y) {
        Item i = null;

        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
                // Converts screen coordinates to coordinates local to the focused item, using the
                // current scroll offset.
                x = x - viewport[0] + view[0] - i.bounds[0];
                y = y - viewport[1] + view[1] - i.bounds[1];

                // Presses outside the focused item are ignored, with the edge at bounds[2] counted
                // as inside. Release and drag are then ignored too.
                if((x < 0) || (x > i.bounds[2])) {
                    return;
                }

                if((y < 0) || (y > i.bounds[3])) {
                    return;
                }

                pointerPressed = true;
            }
        }

        if(i != null) {
            i.callPointerPressed(x, y);
        }
    }

    void callPointerReleased(int x, int y) {
        Item i = null;

        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            // Releases and drags are only delivered after a press landed inside the focused item.
            // Release clears the flag.
            if(pointerPressed == false) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
                x = x - viewport[0] + view[0] - i.bounds[0];
                y = y - viewport[1] + view[1] - i.bounds[1];

                pointerPressed = false;
            }
        }

        if(i != null) {
            i.callPointerReleased(x, y);
        }

    }

    void callPointerDragged(int x, int y) {
        Item i = null;

        synchronized(Display.LCDUILock) {
            if(numOfItems == 0) {
                return;
            }

            if(traverseIndex < 0) {
                return;
            }

            if(pointerPressed == false) {
                return;
            }

            if(focusedIndex != -1) {
                i = items[focusedIndex];
                x = x - viewport[0] + view[0] - i.bounds[0];
                y = y - viewport[1] + view[1] - i.bounds[1];
            }
        }

        if(i != null) {
            i.callPointerDragged(x, y);
        }
    }

    void traverse(int dir) {
        switch(formMode) {
        case FORM_TRAVERSE: //Last traversal was internal to the form
            try {
                formTraverse(dir);
            } catch(Throwable t) {
            }
            break;

        case ITEM_TRAVERSE:
            try {
                // The item consumes the key first. Form traversal only happens when the item gives
                // it up.
                if(itemTraverse(dir) == false) {
                    formTraverse(dir);
                }
            } catch(Throwable t) {
            }
            break;
        }
    }

    void formTraverse(int dir) {
        if(numOfItems == 0) {
            return;
        }

        if(dir == 0) {
            //No change, and no scrolling, so recall setTraverseIndex
            setTraverseIndex(dir,
                             traverseIndex,
                             ((traverseIndex == -1) ? 0 : traverseIndex));

            //If no traverseIndex when showNotify was done, then prefer setting the traverseIndex to the top-most fully-viewable item
            if(focusedIndex == -1) {
                // With nothing focused after showing, focus moves to the first item found
                // downward, but only if that item ends inside the view.
                int firstPossible = findNearestNeighborDown();
                if((firstPossible != -1) && (((items[firstPossible].bounds[1] + items[firstPossible].bounds[3])) <= (view[1] + viewport[3]))) {
                    setTraverseIndex(Canvas.DOWN, traverseIndex, firstPossible);
                }
            }

            return;
        }

        if(traverseIndex >= 0) {
            if(items[traverseIndex].shouldSkipTraverse() == false) {
                /*
                 * Has a traversal index and wants to be traversed
                 */
                if(scrollForBounds(dir, items[traverseIndex].bounds) == true) {
                    validateVisibility = true;
                    repaintContents();

                    return;
                }
            }
        }

        /*
         * No traverseIndex possibly at an invalid position
         */
        int bendDir = dir;
        int newIndex = traverseIndex;

        // Repeats the move while it lands on items that want to be skipped. Moving into a skipped
        // item therefore continues past it.
        do {
            int oldIndex = newIndex;

            switch(bendDir) {
            case Canvas.UP:
                int upNeighbor = findNearestNeighborUp();
                if(upNeighbor != -1) {
                    newIndex = upNeighbor;
                }
                break;

            case Canvas.DOWN:
                int downNeighbor = findNearestNeighborDown();
                if(downNeighbor != -1) {
                    newIndex = downNeighbor;
                }
                break;

            case Canvas.LEFT:
                if(newIndex > 0) {
                    newIndex--;
                }
                break;

            case Canvas.RIGHT:
                if(newIndex < (numOfItems - 1)) {
                    newIndex++;
                }
                break;
            }

            // No further item in this direction. The view scrolls by a fixed 45 pixels instead,
            // clamped to the content. Example: content 300, viewport 100, view at 180 scrolling
            // down gives 225, clamped to 200.
            if(oldIndex == newIndex) {
                if(((dir == Canvas.UP) || (dir == Canvas.LEFT)) && (view[1] > 0)) {
                    //No change, but still need to scroll up
                    view[1] -= 45;
                    if(view[1] < 0) {
                        view[1] = 0;
                    }

                    //Repaint
                    repaintContents();
                } else if((dir == Canvas.DOWN) || (dir == Canvas.RIGHT)) {
                    if((view[1] + viewport[3]) < view[3]) {
                        //No change, but still need to scroll down
                        view[1] += 45;
                        if((view[1] + viewport[3]) > view[3]) {
                            view[1] = view[3] - viewport[3];
                        }

                        //Repaint
                        repaintContents();
                    }
                }

                return;
            }
        } while(items[newIndex].shouldSkipTraverse());

        setTraverseIndex(dir, traverseIndex, newIndex);
    }

    void setTraverseIndex(int dir, int oldIndex, int newIndex) {
        if(dir == 0) {
            boolean allSkipped = false;
            int newTraveseIndex = newIndex;

            // allSkipped is tested first, so once newIndex reaches numOfItems that slot is never
            // read. Example: items 0..4 with 3 and 4 skipped and newIndex 3: the forward search
            // runs off the end, then the backward search starts at 2.
            while((allSkipped == false) && (items[newIndex].shouldSkipTraverse() == true)) {
                newIndex++;
                if(newIndex == numOfItems) {
                    allSkipped = true;
                }
            }

            if(allSkipped == true) {
                if(newTraveseIndex > 0) {
                    newIndex = newTraveseIndex - 1;

                    while((newIndex != -1) && (items[newIndex].shouldSkipTraverse() == true)) {
                        newIndex--;
                    }

                    // Every item wants to be skipped. The traversal state is then left exactly as
                    // it was.
                    if(newIndex == -1) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }

        formMode = FORM_TRAVERSE;
        traverseIndex = newIndex;

        // Focus moves only onto a focusable item that does not already have it. A non-focusable
        // traversal target keeps the previous focus until the check after scrolling.
        if((items[traverseIndex].isFocusable() == true) && (items[traverseIndex].hasFocus == false)) {
            if(focusedIndex != -1) {
                items[focusedIndex].setFocus(false);
            }
            focusedIndex = traverseIndex;
            items[focusedIndex].setFocus(true);
        }

        if((oldIndex >= 0) && (oldIndex < numOfItems)) {
            items[oldIndex].callTraverseOut();
        }

        // An item that has not been laid out has no bounds. Focus and traverse-out have already
        // happened, but scrolling, sub-traversal and repaint are skipped.
        if(items[traverseIndex].bounds == null) {
            return;
        }

        if(dir == 0) { //No direction given, so derive it from the index change
            // Example: oldIndex -1, newIndex 0 gives DOWN, so a first show scrolls as for a
            // downward move.
            dir = ((newIndex >= oldIndex) ? Canvas.DOWN : Canvas.UP);
        }

        scrollForTraversal(dir, items[traverseIndex].bounds);

        // After scrolling, a previously focused item that is now entirely above or below the view
        // loses focus. This keeps key events from going to an off-screen item.
        if((focusedIndex != -1) && (traverseIndex != focusedIndex)) {
            if(((items[focusedIndex].bounds[1] + items[focusedIndex].bounds[3]) < view[1]) ||
                    ((items[focusedIndex].bounds[1]) > (view[1] + viewport[3]))) {
                items[focusedIndex].setFocus(false);
                focusedIndex = -1;
            }
        }

        // Gives the newly traversed item the chance to start its own internal traversal in the
        // same direction.
        itemTraverse(dir);

        //Change command set
        validateVisibility = true;
        repaintContents();
        // The command set follows the focused item through getInternalCommands, so it is refreshed
        // after focus changes.
        updateCommandSet();
    }

    /**
     * Traverses inside the current item.
     *
     * @return true if the item consumed the traversal
     */
    boolean itemTraverse(int dir) {
        if(traverseIndex == -1) {
            return false;
        }

        //If we were doing item-subtraversal, check just inside the last item's bounds
        if((formMode == ITEM_TRAVERSE) && (scrollForBounds(dir, visRect) == true)) {
            validateVisibility = true;
            repaintContents();
            return true;
        }

        //Otherwise, do the check against the bounds of the actual item
        //1. Make the visRect be the bounds of the item
        //2. Call the item to internal traverse it
        //3. Translate visRect
        visRect[0] = 0;
        visRect[1] = 0;
        visRect[2] = items[traverseIndex].bounds[2];
        visRect[3] = items[traverseIndex].bounds[3];

        // visRect is passed in item-local coordinates, starting as the whole item. The item may
        // narrow it to the part it wants visible.
        if(items[traverseIndex].callTraverse(dir, viewport[2], viewport[3], visRect) == true) {
            //The item is now in ITEM_TRAVERSE mode. It wants to know more inputs, and it's not the end of the item
            visRect[0] += items[traverseIndex].bounds[0];
            // Translates the item's rectangle into form coordinates. The item's content starts
            // below its label, so the label height is added.
            visRect[1] += (items[traverseIndex].bounds[1] + items[traverseIndex].labelHeight);
            formMode = ITEM_TRAVERSE;

            if(scrollForTraversal(dir, visRect) == true) {
                validateVisibility = true;
                repaintContents();
            }

            return true;
        } else {
            //The item has told us that it wants out
            visRect[0] += items[traverseIndex].bounds[0];
            visRect[1] += items[traverseIndex].bounds[1];
            return false;
        }
    }

    int findNearestNeighborUp() {
        if(traverseIndex == -1) {
            //No traverse index, so the one at (0,0) and possibly regardless of whether anything can be
            //traversed to is valid
            return 0;
        }

        int a1 = items[traverseIndex].bounds[0], b1 = items[traverseIndex].bounds[1];
        int a2 = (a1 + items[traverseIndex].bounds[2]), b2 = (b1 + items[traverseIndex].bounds[3]);
        if(items[traverseIndex].wantsFocusRect() == true) {
            //If the item wants a focus rectangle, then it currently has it
            //Contract the rectangle, so that the focus rectangle is traversed to
            //nearest neighors, as long as they aren't currently focused themselves
            a1++;
            b1++;
            a2--;
            b2--;
        }

        //Move the bounds up 1 block
        b1--;
        b2--;

        // The band is moved up one pixel per pass until it passes y 0. It returns the first
        // earlier focusable item that overlaps it horizontally and is at least partly below the
        // view top. Cost grows with the current item's y times the item count.
        while(b1 >= 0) {
            for(int i=(traverseIndex-1); i>=0; i--) {
                int x1 = items[i].bounds[0], y1 = items[i].bounds[1];
                int x2 = (x1 + items[i].bounds[2]), y2 = (y1 + items[i].bounds[3]);
                if(items[i].wantsFocusRect() == true) {
                    //Contract it so we can compare real rectangle bounds
                    x1++;
                    y1++;
                    x2--;
                    y2--;
                }

                //Verify if it intersects
                x1 = ((a1 > x1) ? a1 : x1);
                y1 = ((b1 > y1) ? b1 : y1);
                x2 = ((a2 < x2) ? a2 : x2);
                y2 = ((b2 < y2) ? b2 : y2);

                if(((x2 >= x1) & (y2 >= y1)) && (items[i].isFocusable() == true)) {
                    //This one is focusable, so they touch
                    if((items[i].bounds[1] + items[i].bounds[3]) > view[1]) {
                        //The item is visible
                        return i;
                    }
                }
            }

            //No such item was found, extend the search area upwards
            b1--;
        }

        /*
         * Prefer an item that is partially visible and cut off at the top of the view range. Otherwise take the
         * nearest item that lies completely above the view range.
         */
        int lastVisibleIndex = -1;
        int firstInvisibleIndex = -1;
        // Fallback when no overlapping item is found. Because the loop runs downward,
        // lastVisibleIndex ends at the smallest earlier index whose bottom lies inside the view.
        // That item is used only if its top is cut off. Otherwise the result is the nearest
        // earlier item that lies wholly above the view, or -1. Focusability is not checked here.
        for(int i=(traverseIndex-1); i>=0; i--) {
            if(((items[i].bounds[1] + items[i].bounds[3]) >= view[1]) && ((items[i].bounds[1] + items[i].bounds[3]) < (view[1] + viewport[3]))) {
                lastVisibleIndex = i;
            }

            if(firstInvisibleIndex == -1) {
                if((items[i].bounds[1] + items[i].bounds[3]) < view[1]) {
                    firstInvisibleIndex = i;
                }
            }
        }

        //See if the lastVisibleIndex starts above view[1]
        if(lastVisibleIndex != -1) {
            if(items[lastVisibleIndex].bounds[1] < view[1]) {
                return lastVisibleIndex;
            }
        }
        return firstInvisibleIndex;
    }

    int findNearestNeighborDown() {
        if(traverseIndex == -1) {
            //no traverse index, so the one at (0,0) and possibly regardless of whether anything can be
            //traversed to is valid
            return 0;
        }

        int a1 = items[traverseIndex].bounds[0], b1 = items[traverseIndex].bounds[1];
        int a2 = (a1 + items[traverseIndex].bounds[2]), b2 = (b1 + items[traverseIndex].bounds[3]);

        if(items[traverseIndex].wantsFocusRect() == true) {
            //if the item wants a focus rectangle, then it currently has it
            //contract the rectangle, so that the focus rectangle is traversed to
            //nearest neighors, as long as they aren't currently focused themselves
            a1++;
            b1++;
            a2--;
            b2--;
        }

        //Remember the bottom-most item that was sought
        int greatestY = -1;

        //Move the bounds down 1 block
        b2++;

        // Only the bottom edge of the band grows, one pixel per pass. The search stops once the
        // band passes greatestY, the lowest bottom of any later item.
        while(true) {
            for(int i=(traverseIndex+1); i<numOfItems; i++) {
                int x1 = items[i].bounds[0], y1 = items[i].bounds[1];
                int x2 = (x1 + items[i].bounds[2]), y2 = (y1 + items[i].bounds[3]);
                if(items[i].wantsFocusRect() == true) {
                    //contract it so we can compare real rectangle bounds
                    x1++;
                    y1++;
                    x2--;
                    y2--;
                }

                //remember the bottom-most item
                if(y2 > greatestY) {
                    greatestY = y2;
                }

                //verify if it intersects
                x1 = ((a1 > x1) ? a1 : x1);
                y1 = ((b1 > y1) ? b1 : y1);
                x2 = ((a2 < x2) ? a2 : x2);
                y2 = ((b2 < y2) ? b2 : y2);

                // Returns the first later focusable item that overlaps the band horizontally and
                // starts above the view bottom.
                if(((x2 >= x1) & (y2 >= y1)) && (items[i].isFocusable() == true)) {
                    //this one is focusable, so they touch
                    if(items[i].bounds[1] < (view[1] + viewport[3])) {
                        //the item is visible
                        return i;
                    }
                }
            }

            //no such item was found
            b2++;
            if(b2 <= greatestY) {
                continue;
            }
            break;
        }

        /*
         * Prefer an item that is partially visible and cut off at the bottom of the view range. Otherwise take the
         * nearest item that lies completely below the view range.
         */
        int lastVisibleIndex = -1;
        int firstInvisibleIndex = -1;
        // Fallback: lastVisibleIndex ends at the highest later index whose top lies inside the
        // view. It is returned only if that item reaches below the view. Otherwise the result is
        // the first later item starting below the view, or -1. Focusability is not checked.
        for(int i=(traverseIndex+1); i<numOfItems; i++) {
            if((items[i].bounds[1] >= view[1]) && (items[i].bounds[1] < (view[1] + viewport[3]))) {
                lastVisibleIndex = i;
            }

            if(firstInvisibleIndex == -1) {
                if(items[i].bounds[1] >= (view[1] + viewport[3])) {
                    firstInvisibleIndex = i;
                }
            }
        }

        // see if the lastVisibleIndex reaches below the view range
        if(lastVisibleIndex != -1) {
            if((items[lastVisibleIndex].bounds[1] + items[lastVisibleIndex].bounds[3]) > (view[1] + viewport[3])) {
                return lastVisibleIndex;
            }
        }
        return firstInvisibleIndex;
    }

    /**
     * Tries to scroll for the element at a specific traversal index - movement inside an item.
     *
     * @param dir UP or DOWN - traversal command, that this is responding to
     */
    boolean scrollForBounds(int dir, int[] bounds) {
        // Content shorter than the viewport never scrolls.
        if(view[3] < viewport[3]) {
            return false;
        }

        int cellSpacing = ((paintDelegate == this) ? CELL_SPACING : 0);
        switch(dir) {
        case Canvas.UP:
            if(bounds[1] >= view[1]) {
                //No need to scroll up
                return false;
            }

            // Scrolling inside an item moves in fixed 13-pixel steps and is clamped to 0 and to
            // view[3] - viewport[3].
            view[1] -= 13;
            if(view[1] < 0) {
                view[1] = 0;
            }
            return true;

        case Canvas.DOWN:
            // The cell spacing below the item counts only when the form paints itself. Example:
            // bounds y 250 h 30, view at 180, viewport 100: 281 > 280, so the view scrolls.
            if((bounds[1] + bounds[3] + cellSpacing) <= (view[1] + viewport[3])) {
                return false;
            }

            view[1] += 13;
            if((view[1] + viewport[3]) > view[3]) {
                view[1] = view[3] - viewport[3];
            }
            return true;
        }

        return false;
    }


    /**
     * Tries to scroll for the element at a specific traversal index - movement across items.
     *
     * @param dir UP, DOWN, LEFT, RIGHT - traversal command, that this is responding to
     */
    boolean scrollForTraversal(int dir, int[] bounds) {
        // Content shorter than the viewport is always shown from the top.
        if(view[3] < viewport[3]) {
            if(view[1] > 0) {
                view[1] = 0;
                return true;
            }
            return false;
        }

        // Both comparisons are strict, so an item touching either view edge is still scrolled for.
        if((bounds[1] > view[1]) && ((bounds[1] + bounds[3]) < (view[1] + viewport[3]))) {
            //No need to scroll
            return false;
        }

        int cellSpacing = ((paintDelegate == this) ? CELL_SPACING : 0);
        // An item taller than the viewport is aligned by its top when moving DOWN, LEFT or without
        // direction, and by its bottom otherwise. A smaller item is aligned the other way round.
        // Example: bounds y 250 h 30, viewport 100, spacing 1, DOWN gives view[1] = 250 + 30 + 1 -
        // 100 = 181.
        if(bounds[3] > viewport[3]) {
            if((dir == Canvas.DOWN) || (dir == Canvas.LEFT) || (dir == 0)) {
                view[1] = bounds[1] - cellSpacing;
            } else if((dir == Canvas.UP) || (dir == Canvas.RIGHT)) {
                view[1] = bounds[1] + bounds[3] + cellSpacing - viewport[3];
            }
        } else if((dir == Canvas.DOWN) || (dir == Canvas.LEFT) || (dir == 0)) {
            view[1] = bounds[1] + bounds[3] + cellSpacing - viewport[3];
        } else if((dir == Canvas.UP) || (dir == Canvas.RIGHT)) {
            view[1] = bounds[1] - cellSpacing;
        }

        // Clamps to the content end first and then to 0, so the top clamp wins.
        if((view[1] + viewport[3]) > view[3]) {
            view[1] = view[3] - viewport[3];
        }
        if((view[1]) < 0) {
            view[1] = 0;
        }
        return true;
    }

    /**
     * Images floating left or right. Text and later floats flow around them. Cleared at the start
     * of each layout and whenever a floating item follows a plain one.
     */
    private Vector floatingElements = new Vector();
    private int floatingBottomY = 0;

    /**
     * Row cursor shared by layout, layoutText and createNewRow. layoutText also moves left,
     * lineHeight and top (through createNewRow). These fields are only valid during a layout pass.
     */
    int top = 0;
    int left = 0;
    int hSpace = 0;
    int lineHeight = 0;
    int maxWidth = 0;

    int rowStart = 0;

    boolean floatingNewLineAfter = false;
    /**
     * Scratch rectangle used for floating-element queries. It is overwritten by every layout step.
     */
    Rect rect = new Rect();

    void layout() {
        // The items go below the ticker, as in List.
        viewport[1] = (getTicker() != null) ? 14 : 0;
        viewport[3] = Device.getLayoutHeightFor(this) - viewport[1];
        super.layout();

        if(numOfItems == 0) {
            return;
        }

        elements.removeAllElements();

        floatingElements.removeAllElements();

        top = 0;
        left = 0;
        hSpace = (FORM_WIDTH);

        // When the form paints itself, a CELL_SPACING margin is kept on each side, so the row
        // width is FORM_WIDTH - 2.
        if(paintDelegate == this) {
            top = CELL_SPACING;
            left = CELL_SPACING;
            hSpace = (FORM_WIDTH - 2);
        }

        maxWidth = hSpace;
        lineHeight = 0;
        rowStart = 0;
        floatingBottomY = 0;
        floatingNewLineAfter = false;

        // view[3] is rebuilt as the content height by createNewRow and by floating images.
        view[3] = 0;

        //Prepare crawler
        int currentAlignment = Item.LAYOUT_LEFT;
        boolean newLine = false;

        for(int index=0; index<numOfItems; index++) {

            Item item = items[index];

            item.insets = new int[4];

            int pW = 0, pH = 0;
            boolean layout2InUse = false;

            int itemStart = elements.size();
            // startElem..endElem is the item's range in elements. endElem is startElem - 1 when
            // the item produced no element.
            item.startElem = itemStart;

            // make sure that if current item is plain item and previous is floating then clear floating elements so that new additions won't affect lines that come before
            if((index > 0) && (items[index].isFloating() == true) && (items[index - 1].isFloating() == false)) {
                // New floats only see the floats of the current run of floating items, not those
                // beside earlier rows.
                floatingElements.removeAllElements();
            }

            //Calculate the horizontal width
            if(item.shouldHShrink() == true) {
                pW = item.callMinimumWidth();
            } else {
                if(item.lockedWidth != -1) {
                    pW = item.lockedWidth;
                } else {
                    pW = item.callPreferredWidth(item.lockedHeight);
                }
            }

            //Reset for maxWidth
            if(pW > maxWidth) {
                // No item is laid out wider than a row. The height below is then asked for at this
                // capped width.
                pW = maxWidth;
            }

            //Calculate the vertical height
            if(items[index].shouldVShrink() == true) {
                pH = items[index].callMinimumHeight();
            } else {
                pH = items[index].lockedHeight;
                if(pH == -1) {
                    pH = items[index].callPreferredHeight(pW);
                }
            }

            //Position along horizontal axis if MIDP-2
            if(((item.callGetLayout() & Item.LAYOUT_2) > 0) && (item instanceof ChoiceGroup == false) && (item instanceof Gauge == false)) {
                layout2InUse = true;
            }

            //See if we need a new line!
            if(newLine ||
                    ((index > 0) && (items[index - 1] instanceof ImageItem) &&
                     ((items[index - 1].callGetLayout() & LAYOUT_HMASK) == Item.LAYOUT_CENTER))) { //Previous image was centered

                if(!((items[index] instanceof ImageItem) &&
                        ((items[index].callGetLayout() & LAYOUT_HMASK) == Item.LAYOUT_CENTER))) { //Unless I'm a centered image too
                    newLine = true;
                }
            }


            if((index > 0) && ((items[index - 1].callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) ==
                               Item.LAYOUT_NEWLINE_AFTER)) { //Previous item wants a newline after it
                newLine = true;
            }

            if((items[index].callGetLayout() & Item.LAYOUT_NEWLINE_BEFORE) ==
                    Item.LAYOUT_NEWLINE_BEFORE) { //I want a newline before me
                newLine = true;
            }

            // A change of horizontal alignment closes the row, so each row holds one alignment.
            if((layout2InUse) && ((items[index].layout & LAYOUT_HMASK) != currentAlignment)) { //Alignment changed, start a new line
                newLine = true;
                currentAlignment = items[index].layout & LAYOUT_HMASK;
            }


            if(item.isFloating() == false) { //Only if I'm a plain item!
                //See if the equates force me to a NewLine
                newLine = newLine || ((index > 0) && (items[index - 1].equateNLA() == true));
                newLine = newLine || (items[index].equateNLB() == true);
            }

            if(item.isFloating() == false) { //Only if I'm a plain item!
                //Set newLine if the element does not fit!
                newLine = newLine || (pW > hSpace);
            }

            //Set label if any
            boolean isStringButton  = false;
            if(item instanceof StringItem) {
                isStringButton = ((((StringItem)item).getActualAppereanceMode() == Item.BUTTON) ? true : false);
            }

            // A MIDP-2.0 or plain MIDP-1.0 item after a floating image starts below the floats,
            // with its label.
            if((index > 0) && (items[index - 1].isFloating() == true) && (layout2InUse || !(item instanceof ImageItem))
                    && ((item instanceof StringItem == false) || isStringButton)) {
                newLine = true;
                floatingNewLineAfter = true;
            }

            String label = item.getLabel();
            int labelWidth = 0;
            int labelHeight = 0;

            if((item.hasInlineLabel() == false) && (label != null) && (label.trim().length() > 0)) {
                if(newLine == true) {
                    createNewRow();
                    newLine = false;
                }

                // Example: label "Name" is laid out as "Name:". A label that is empty after
                // trimming gets no element.
                if(label.trim().endsWith(":") == false) {
                    label = label.trim() + ":";
                }

                int w = item.lockedWidth;
                int h = item.lockedHeight;
                // An unlocked MIDP-2 label that does not start at the row's left edge moves to a
                // new row if its first word does not fit the remaining space.
                if((w == -1) && (layout2InUse == true)) {
                    w = hSpace;
                    if(w < maxWidth) {
                        TextBreaker b = TextBreaker.getBreaker();
                        b.setFont(LABEL_FONT.getImpl());
                        b.setText(label);
                        b.enableWordWrapping(true);
                        if(b.doesNextWordFitInto(w) == false) {
                            createNewRow();
                            w = hSpace;
                        }
                        b.release();
                    }
                }
                int[] info = layoutText(label, item, LABEL_FONT, true, ((item.lockedWidth == -1) ? false : true), ((item.lockedHeight == -1) ? false : true), ((layout2InUse) ? MIDP_2_0 : MIDP_1_0), 0, 0, w, h);

                //Take the width into account when laying out after it
                labelWidth = info[0];
                labelHeight = info[1];
                // The label advances the row cursor, so the item's content starts after it.
                // Content elements subtract labelWidth again to sit under the label.
                left += labelWidth;
                hSpace -= labelWidth;
                if(lineHeight < info[1]) {
                    lineHeight = labelHeight;
                }

                //Add the label element
                item.labelHeight = labelHeight;
            }
            //See whether we have String or plain Item, nonbutton

            if((item instanceof StringItem) && (isStringButton == false)) {
                if(newLine == true) {
                    createNewRow();
                    newLine = false;
                }

                int w = item.lockedWidth;
                int h = item.lockedHeight;

                if(w != -1) {
                    w--; //Locked text is laid out one pixel narrower
                }

                if((((StringItem)item).getActualAppereanceMode() == Item.BUTTON) && (w == -1)) {
                    w = hSpace + labelWidth;
                }

                int[] info = layoutText(((StringItem)item).getText(), item, ((StringItem)item).getFont(), false, ((item.lockedWidth == -1) ? false : true), ((item.lockedHeight == -1) ? false : true), ((layout2InUse) ? MIDP_2_0 : MIDP_1_0), labelWidth, labelHeight, w, h);

                //Consume the available horizontal and vertical space
                if((info[2] == 1) && (labelHeight != 0)) { //If there is a label, and only one line was written in addition, then layout as if taking left row
                    if(info[0] > labelWidth) {
                        left += (info[0] - labelWidth) + CELL_SPACING;
                        hSpace -= (info[0] - labelWidth) + CELL_SPACING;
                    }
                } else if((item.lockedWidth == -1) || (labelHeight == 0)) {
                    left += info[0];
                    hSpace -= info[0];
                }
            } else if(layout2InUse == true) {
                //MIDP-2.0 item laid out in the current row
                if(newLine == true) {
                    createNewRow();
                    newLine = false;
                }

                Element elem = new Element();
                elem.type = Element.REAL;
                elem.item = item;
                // The item is placed below its label, starting at the label's x. Example: label 30
                // wide at left 1 leaves left 31. A 80-wide item then gets x 1, and left becomes
                // 81.
                elem.x = left - labelWidth;
                elem.y = top + labelHeight;
                elem.width = pW;
                elem.height = pH;

                //Modify the available screen real estate! - item is to the left, left grows!
                if(pW > labelWidth) {
                    left += pW - labelWidth;
                    hSpace -= pW - labelWidth;
                }

                if(lineHeight < (pH + labelHeight)) {
                    lineHeight = pH + labelHeight;
                }

                //Add the element
                elements.addElement(elem);

            } else if(item instanceof ImageItem) {
                int prevFloatingIndex = floatingElements.size() - 1;
                newLine = newLine || ((((ImageItem)item).callGetLayout() & Item.LAYOUT_NEWLINE_BEFORE) > 0);
                Element elem = new Element();

                if((item.layout & LAYOUT_HMASK) == Item.LAYOUT_LEFT) {
                    //Image floating on the left side
                    if((index > 0) && (items[index - 1].isFloating() == false)) {
                        newLine = true;
                    }

                    if(newLine == true) {
                        if(floatingElements.size() > 0) {
                            Element prevElement = (Element)floatingElements.lastElement();
                            if((prevElement.item.callGetLayout() & LAYOUT_HMASK) != (item.callGetLayout() & LAYOUT_HMASK)) {
                                // A float on the other side starts below both the last float and
                                // the current row.
                                int newY = (((prevElement.y + prevElement.height) > (top + lineHeight))
                                        ? (prevElement.y + prevElement.height) : (top + lineHeight));
                                rect.set(0, newY, FORM_WIDTH, pH);
                                top = newY;
                            }
                        } else {
                            top += lineHeight;
                            rect.set(0, top, FORM_WIDTH, pH);
                        }
                        lineHeight = 0;
                        left = getFloatingLeftEdgeAt(rect);
                        newLine = false;
                    } else if(floatingElements.size() == 0) {
                        rect.set(0, top + lineHeight, FORM_WIDTH, pH);
                    } else {
                        rect.set(0, top, FORM_WIDTH, pH);
                    }

                    int leftEdge = 1;
                    int floatingSpace = getFreeHSpaceForFloatingElementsAt(rect);
                    // Free space equals maxWidth only when no float overlaps this band. Example:
                    // with no floats and a viewport at least FORM_WIDTH wide, the edges are 1 and
                    // FORM_WIDTH - 1, giving FORM_WIDTH - 2.
                    if(floatingSpace != maxWidth) {
                        boolean firstIteration = true;
                        boolean groupWithPrevious = false;
                        boolean hit = false;
                        int hitY = Integer.MAX_VALUE;
                        int bottomY = 0;
                        Element prevFloatingElement = null;

                        //Walk back through the floating elements to find the highest position where the image fits
                        while(prevFloatingIndex != -1) {
                            Element iterElem = (Element)floatingElements.elementAt(prevFloatingIndex);
                            if(firstIteration == true) {
                                rect.y = iterElem.y;
                                firstIteration = false;
                            }
                            floatingSpace = getFreeHSpaceForFloatingElementsAt(rect);

                            //Images floating to the same side share the margin between them
                            boolean group = (index > 0) && (iterElem.item instanceof ImageItem)
                                    && ((iterElem.item.callGetLayout() & LAYOUT_HMASK) == (item.callGetLayout() & LAYOUT_HMASK));
                            if(group == true) {
                                floatingSpace += 8;
                            }
                            if((pW <= floatingSpace) && (rect.y < hitY)) {
                                hit = true;
                                hitY = rect.y;
                                groupWithPrevious = group;
                                prevFloatingElement = iterElem;
                            }
                            if(prevFloatingIndex > 0) {
                                Element olderElem = (Element)floatingElements.elementAt(prevFloatingIndex - 1);
                                if((olderElem.y + olderElem.height) <= iterElem.y) {
                                    rect.y = olderElem.y;
                                } else {
                                    rect.y = iterElem.y + iterElem.height;
                                }
                                if((iterElem.y + iterElem.height) > bottomY) {
                                    bottomY = iterElem.y + iterElem.height;
                                }
                            }
                            prevFloatingIndex--;
                        }

                        if(hit == true) {
                            // Preferred width is read again after a margin is cleared, so the
                            // element width matches the new margins.
                            if(groupWithPrevious == true) {
                                ((ImageItem)items[index - 1]).rightMargin = 0;
                                prevFloatingElement.width = items[index - 1].callPreferredWidth(-1);
                                ((ImageItem)item).leftMargin = 0;
                                pW = items[index].callPreferredWidth(-1);
                            }
                            rect.set(0, hitY, FORM_WIDTH, pH);
                        } else {
                            rect.set(0, bottomY, FORM_WIDTH, pH);
                        }
                        leftEdge = getFloatingLeftEdgeAt(rect);
                        if(leftEdge == 0) {
                            ((ImageItem)item).leftMargin = 0;
                            pW = item.callPreferredWidth(-1);
                        }
                    } else {
                        ((ImageItem)item).leftMargin = 0;
                        pW = item.callPreferredWidth(-1);
                    }

                    elem.x = leftEdge;
                    elem.y = rect.y;
                    elem.width = pW;
                    elem.height = pH;
                    elem.type = Element.IMAGE;
                    elem.item = item;
                    floatingElements.addElement(elem);

                    // Floats can reach below the current row. Tracking their bottom keeps them
                    // inside the scroll range.
                    if((elem.y + elem.height) > floatingBottomY) {
                        floatingBottomY = elem.y + elem.height;
                    }
                    if(view[3] < floatingBottomY) {
                        view[3] = floatingBottomY;
                    }

                    floatingNewLineAfter = ((((ImageItem)item).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0);
                    newLine = newLine || floatingNewLineAfter;
                } else if((item.layout & LAYOUT_HMASK) == Item.LAYOUT_RIGHT) {
                    //Image floating on the right side
                    if((index > 0) && (items[index - 1].isFloating() == false)) {
                        newLine = true;
                    }

                    if(newLine == true) {
                        if(floatingElements.size() > 0) {
                            Element prevElement = (Element)floatingElements.lastElement();
                            if((prevElement.item.callGetLayout() & LAYOUT_HMASK) != (item.callGetLayout() & LAYOUT_HMASK)) {
                                int newY = (((prevElement.y + prevElement.height) > (top + lineHeight))
                                        ? (prevElement.y + prevElement.height) : (top + lineHeight));
                                rect.set(0, newY, FORM_WIDTH, pH);
                                top = newY;
                            }
                        } else {
                            top += lineHeight;
                            rect.set(0, top, FORM_WIDTH, pH);
                        }
                        lineHeight = 0;
                        left = getFloatingLeftEdgeAt(rect);
                        newLine = false;
                    } else if(floatingElements.size() == 0) {
                        rect.set(0, top + lineHeight, FORM_WIDTH, pH);
                    } else {
                        rect.set(0, top, FORM_WIDTH, pH);
                    }

                    int rightEdge = getWidth() - 1;
                    int floatingSpace = getFreeHSpaceForFloatingElementsAt(rect);
                    if(floatingSpace != maxWidth) {
                        boolean firstIteration = true;
                        boolean groupWithPrevious = false;
                        boolean hit = false;
                        int hitY = Integer.MAX_VALUE;
                        int bottomY = 0;
                        Element prevFloatingElement = null;

                        //Walk back through the floating elements to find the highest position where the image fits
                        while(prevFloatingIndex != -1) {
                            Element iterElem = (Element)floatingElements.elementAt(prevFloatingIndex);
                            if(firstIteration == true) {
                                rect.y = iterElem.y;
                                firstIteration = false;
                            }
                            floatingSpace = getFreeHSpaceForFloatingElementsAt(rect);

                            //Images floating to the same side share the margin between them
                            boolean group = (index > 0) && (iterElem.item instanceof ImageItem)
                                    && ((iterElem.item.callGetLayout() & LAYOUT_HMASK) == (item.callGetLayout() & LAYOUT_HMASK));
                            if(group == true) {
                                floatingSpace += 8;
                            }
                            if((pW <= floatingSpace) && (rect.y < hitY)) {
                                hit = true;
                                hitY = rect.y;
                                groupWithPrevious = group;
                                prevFloatingElement = iterElem;
                            }
                            if(prevFloatingIndex > 0) {
                                Element olderElem = (Element)floatingElements.elementAt(prevFloatingIndex - 1);
                                if((olderElem.y + olderElem.height) <= iterElem.y) {
                                    rect.y = olderElem.y;
                                } else {
                                    rect.y = iterElem.y + iterElem.height;
                                }
                                if((iterElem.y + iterElem.height) > bottomY) {
                                    bottomY = iterElem.y + iterElem.height;
                                }
                            }
                            prevFloatingIndex--;
                        }

                        if(hit == true) {
                            if(groupWithPrevious == true) {
                                if(((ImageItem)prevFloatingElement.item).leftMargin != 0) {
                                    ((ImageItem)items[index - 1]).leftMargin = 0;
                                    prevFloatingElement.x += 4;
                                    prevFloatingElement.width = items[index - 1].callPreferredWidth(-1);
                                }
                                ((ImageItem)item).rightMargin = 0;
                                pW = item.callPreferredWidth(-1);
                            }
                            rect.set(0, hitY, FORM_WIDTH, pH);
                        } else {
                            rect.set(0, bottomY, FORM_WIDTH, pH);
                        }
                        rightEdge = getFloatingRightEdgeAt(rect);
                        if(rightEdge == (getWidth() - 1)) {
                            ((ImageItem)item).rightMargin = 0;
                            pW = item.callPreferredWidth(-1);
                        }
                    } else {
                        ((ImageItem)item).rightMargin = 0;
                        pW = item.callPreferredWidth(-1);
                    }

                    // Right floats are placed so that their right side touches the free right
                    // edge.
                    elem.x = rightEdge - pW;
                    elem.y = rect.y;
                    elem.width = pW;
                    elem.height = pH;
                    elem.type = Element.IMAGE;
                    elem.item = item;
                    floatingElements.addElement(elem);

                    if((elem.y + elem.height) > floatingBottomY) {
                        floatingBottomY = elem.y + elem.height;
                    }
                    if(view[3] < floatingBottomY) {
                        view[3] = floatingBottomY;
                    }

                    floatingNewLineAfter = ((((ImageItem)item).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0);
                    newLine = newLine || floatingNewLineAfter;
                } else if((item.layout & LAYOUT_HMASK) == Item.LAYOUT_CENTER) {
                    //Centered image
                    if((index > 0) && (items[index - 1].isFloating() == true)) {
                        newLine = true;
                        if(floatingNewLineAfter == false) {
                        }

                        floatingNewLineAfter = true;
                    }

                    newLine = newLine || ((index > 0) && (((items[index - 1] instanceof ImageItem)
                            && ((items[index - 1].callGetLayout() & LAYOUT_HMASK) != (item.callGetLayout() & LAYOUT_HMASK)))
                            || !(items[index - 1] instanceof ImageItem)));

                    int availableSpace = hSpace;
                    if((index > 0) && (items[index - 1] instanceof ImageItem)
                            && ((items[index - 1].callGetLayout() & LAYOUT_HMASK) == (item.callGetLayout() & LAYOUT_HMASK))) {
                        availableSpace += 7;
                    }
                    newLine = newLine || (pW > availableSpace);

                    if(newLine == true) {
                        createNewRow();
                        // Example: maxWidth 170, pW 50 gives x 60.
                        elem.x = (maxWidth - pW) / 2;
                        elem.y = top;
                        elem.width = pW;
                        elem.height = pH;
                        elem.type = Element.IMAGE;
                        elem.item = item;
                        newLine = false;
                    } else {
                        if(left == 1) {
                            elem.x = left + availableSpace / 2 - pW / 2;
                        } else {
                            elem.x = left - pW / 2;
                        }
                        elem.y = top;
                        elem.width = pW;
                        elem.height = pH;
                        elem.type = Element.IMAGE;
                        elem.item = item;
                        ((ImageItem)item).leftMargin = 0;

                        //Shift the centered images already in this row to keep the group centered
                        int i = elements.size() - 1;
                        while((i >= 0) && (((Element)elements.elementAt(i)).type == Element.IMAGE)
                                && ((((Element)elements.elementAt(i)).item.callGetLayout() & LAYOUT_HMASK)
                                    == (item.callGetLayout() & LAYOUT_HMASK))) {
                            Element prev = (Element)elements.elementAt(i);
                            if(prev.y != top) {
                                break;
                            }
                            prev.x -= pW / 2;
                            i--;
                        }
                    }

                    left = elem.x + elem.width;
                    hSpace -= elem.width;
                    if(lineHeight < pH) {
                        lineHeight = pH;
                    }
                } else {
                    //Image with default layout
                    if((index > 0) && (items[index - 1].isFloating() == true)) {
                        newLine = true;
                        if(floatingNewLineAfter == false) {
                        }

                        floatingNewLineAfter = true;
                    }

                    boolean groupWithPrevious = (index > 0) && (items[index - 1].layout == 0) && (item.layout == 0)
                            && (items[index - 1] instanceof ImageItem);
                    if(groupWithPrevious == true) {
                        hSpace += 7;
                    }
                    if(pW > hSpace) {
                        newLine = true;
                    }

                    if(newLine == true) {
                        createNewRow();
                        ((ImageItem)item).leftMargin = 0;
                        pW = item.callPreferredWidth(-1);
                        elem.x = left;
                        elem.y = top;
                        elem.width = pW;
                        elem.height = pH;
                        elem.type = Element.IMAGE;
                        elem.item = item;
                        newLine = false;
                    } else {
                        if(groupWithPrevious == true) {
                            ((ImageItem)item).leftMargin = 0;
                            ((ImageItem)items[index - 1]).rightMargin = 0;
                            ((Element)elements.lastElement()).width = items[index - 1].callPreferredWidth(-1);
                            left = ((Element)elements.lastElement()).x + ((Element)elements.lastElement()).width;
                            pW = item.callPreferredWidth(-1);
                        } else if(left == 1) {
                            ((ImageItem)item).leftMargin = 0;
                            pW = item.callPreferredWidth(-1);
                        }
                        elem.x = left;
                        elem.y = top;
                        elem.width = pW;
                        elem.height = pH;
                        elem.type = Element.IMAGE;
                        elem.item = item;
                    }

                    left = elem.x + elem.width;
                    hSpace -= elem.width;
                    if(lineHeight < pH) {
                        lineHeight = pH;
                    }
                }

                // Replaces any newLine left from above. After an image, only its own NEWLINE_AFTER
                // forces a new row.
                newLine = ((((ImageItem)item).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0);
                elements.addElement(elem);
            } else {
                //Plain MIDP-1.0 item
                if(newLine == true) {
                    newLine = false;
                    createNewRow();
                }

                Element elem = new Element();
                elem.x = left - labelWidth;
                elem.y = top + labelHeight;
                elem.width = pW;
                elem.height = pH;
                elem.item = item;
                elem.type = Element.REAL;
                elements.addElement(elem);

                if(lineHeight < (elem.height + labelHeight)) {
                    lineHeight = elem.height + labelHeight;
                }

                //The next item starts on a new row
                newLine = true;
            }

            //set ending element of this item
            item.endElem = elements.size() - 1;

            // Bounds are derived from this item's elements, so this must run after endElem is set.
            item.updateBounds();
        } //for

        //Last row
        createNewRow();
    }

    /**
     * Lays text out as LABEL or TEXT elements, one per line. It returns {width, height, lines
     * written, 1 if the last line ended a row}. With availableWidth -1 the text fills the row and
     * wraps onto new rows. Otherwise lines stack in a column of that width without closing the
     * row.
     */
    private int[] layoutText(String text, Item item, Font font, boolean isLabel, boolean widthIsLocked, boolean heightIsLocked, int midp, int labelWidth, int labelHeight, int availableWidth, int availableHeight) {
        int internalLeft = left - labelWidth;
        int internalTop = top + labelHeight;
        int internalHSpace = ((availableWidth != -1) ? availableWidth : hSpace + labelWidth);

        int totalWidth = 0;
        int totalHeight = labelHeight;

        int numLinesWritten = 0;

        //Write the String item
        boolean lineChanged = true;
        boolean firstLine = true;

        if(text != null) {
            int textHeight = font.getHeight();

            rect.set(internalLeft, internalTop, internalHSpace, textHeight);

            //Check for changes of internalLeft or internalHSpace after including any floating elements
            if(internalLeft == CELL_SPACING) {
                internalLeft = getFloatingLeftEdgeAt(rect);
                rect.x = internalLeft;
            }
            internalHSpace = getFreeHSpaceForFloatingElementsAt(rect);

            TextBreaker breaker = TextBreaker.getBreaker();
            breaker.setFont(font.getImpl());
            breaker.setText(text);
            breaker.enableWordWrapping(true);

            String textLine = null;

            int xOffset = 0;
            int yOffset = 0;
            if(isLabel == true) {
                xOffset = item.getLabelOffset(0);
                yOffset = item.getLabelOffset(1);
            }

            textHeight = font.getHeight();

            boolean wrapping = true;
            while(wrapping == true) {
                // The label offset reduces the usable width of every line.
                while((textLine = breaker.getNextLine(internalHSpace - xOffset)) != null) {
                    textHeight = font.getHeight();

                    if(lineChanged == true) {
                        // Only the first line carries the label's vertical offset.
                        if(firstLine == true) {
                            textHeight += yOffset;
                        } else { //Consequent lines have no offset
                            yOffset = 0;
                        }

                        //Use vertical space for this line
                        totalHeight += textHeight;

                        //See whether things are way out of proportion now and there's not enough vertical space left
                        if((heightIsLocked == true) && ((totalHeight + textHeight) > (availableHeight  - item.callMinimumHeight()))) {
                            wrapping = false;
                        }

                        //And handle line change
                        numLinesWritten++;
                        lineChanged = false;
                    }

                    //Remember how much vertical space is above this line at most
                    if(lineHeight < totalHeight) {
                        lineHeight = totalHeight;
                    }

                    //Create and set up the element
                    Element elem = null;

                    elem = new Element();
                    elem.type = ((isLabel == true) ? Element.LABEL : Element.TEXT);
                    elem.item = item;

                    //Text
                    if(wrapping == true) {
                        elem.text = textLine;
                    } else {
                        String s = textLine + breaker.getRemainingText();
                        elem.text = TextBreaker.getTruncatedString(s.toCharArray(), font.getImpl(), internalHSpace - xOffset);
                    }

                    //Position
                    elem.x = internalLeft;
                    elem.y = internalTop;

                    elem.width = font.stringWidth(textLine) + xOffset;
                    elem.height = textHeight;

                    // MIDP-2 text elements are one pixel wider than their text.
                    if(midp == MIDP_2_0) {
                        elem.width++;
                    }

                    //Text position offset of the label
                    elem.textX = xOffset;
                    elem.textY = yOffset;

                    //Layout vertically only if it's a label, first line, or MIDP-1.0 (aligns top)
                    elem.obeyVLayout = ((isLabel == true) || (firstLine == true) || (midp == MIDP_1_0));

                    elements.addElement(elem);

                    //Update container dimensions
                    if(elem.width > totalWidth) {
                        totalWidth = elem.width;
                    }

                    //Note: Must be used after calling getNextLine()
                    if(((breaker.getRemainingText() != null) || (breaker.lastLineEndedToLineBreak() == true)) && (wrapping == true)) {
                        //Handle line change
                        if(availableWidth == -1) { //Fill available width
                            // The item is given LAYOUT_BOTTOM only while its first row is closed,
                            // so that row's text lines up with the row bottom. The original layout
                            // is restored right after.
                            if(firstLine == true) { //The first line of the string is aligned to the row bottom
                                int oldLayout = item.layout;
                                item.layout = oldLayout | Item.LAYOUT_BOTTOM;
                                createNewRow();
                                item.layout = oldLayout;
                            } else {
                                createNewRow();
                            }

                            totalHeight = 0;
                            totalWidth = 0;

                            internalTop = top;

                            rect.set(0, internalTop, FORM_WIDTH, textHeight);

                            internalLeft = getFloatingLeftEdgeAt(rect);
                            rect.x = internalLeft;
                            internalHSpace = getFreeHSpaceForFloatingElementsAt(rect);
                        } else { //Use only the available width for layout
                            internalTop += textHeight;

                            internalLeft = left - labelWidth;

                            rect.set(0, internalTop, FORM_WIDTH, textHeight);

                            if(internalLeft == CELL_SPACING) {
                                internalLeft = getFloatingLeftEdgeAt(rect);
                                rect.x = internalLeft;
                            }

                            internalHSpace = availableWidth;
                        }

                        lineChanged = true;
                    } else {
                        //Consume the used horizontal space
                        internalHSpace -= elem.width;
                        internalLeft += elem.width;
                    }

                    firstLine = false;

                    //Enable word wrapping for this new row
                    breaker.enableWordWrapping(true);
                } //while(get next line...)

                if(breaker.getRemainingText() == null) { //We have exhausted all lines, the last returned was null
                    wrapping = false;
                    break;
                }

                //We still have characters - need to test for word fit
                if(availableWidth == -1) { //Fill available width
                    //Calculate line height
                    int tmpTop = top + lineHeight + 2;

                    rect.set(0, tmpTop, FORM_WIDTH, textHeight);

                    int tmpLeft = getFloatingLeftEdgeAt(rect);
                    rect.x = tmpLeft;
                    int tmpHSpace = getFreeHSpaceForFloatingElementsAt(rect);

                    //Don't allow words that are bigger than hSpace!
                    int charWidth = font.charWidth(breaker.getRemainingText().charAt(0));
                    // A word wider than a fresh row is broken across lines instead of wrapped. A
                    // first character too wide for the row is not broken.
                    if((charWidth < tmpHSpace) && (breaker.doesNextWordFitInto(tmpHSpace) == false)) { //The word won't fit even into a new row
                        //Break the word instead of wrapping it
                        breaker.enableWordWrapping(false); //Enabled again after the next line is produced
                        // Re-enters getNextLine with wrapping off, which produces the broken line.
                        continue;
                    }

                    if(lineHeight < font.getHeight()) {
                        lineHeight = font.getHeight();
                    }

                    if(firstLine == true) { //The first line and we couldn't fit any word in
                        int oldLayout = item.layout; //Align the first line to the row bottom
                        item.layout = oldLayout | Item.LAYOUT_BOTTOM;
                        createNewRow();
                        item.layout = oldLayout;
                    } else {
                        createNewRow();
                    }

                    totalHeight = 0;
                    totalWidth = 0;

                    internalTop = top;

                    rect.set(0, internalTop, FORM_WIDTH, textHeight);

                    internalLeft = getFloatingLeftEdgeAt(rect);
                    rect.x = internalLeft;
                    internalHSpace = getFreeHSpaceForFloatingElementsAt(rect);

                    lineChanged = true;
                } else { //Use only the available width for layout
                    //Don't allow lines that are bigger than hSpace!
                    if(breaker.doesNextWordFitInto(internalHSpace - xOffset) == false) {
                        //Word does NOT fit into the available space! Disable word wrapping.
                        //It is enabled again after the next line is produced
                        breaker.enableWordWrapping(false);
                        continue;
                    }

                    //word does fit, so available horizontal space can be recalculated for next line
                    internalTop += textHeight;

                    internalLeft = left - labelWidth;

                    rect.set(0, internalTop, FORM_WIDTH, textHeight);

                    if(internalLeft == CELL_SPACING) {
                        internalLeft = getFloatingLeftEdgeAt(rect);
                        rect.x = internalLeft;
                    }

                    internalHSpace = availableWidth;

                    lineChanged = true;
                }
            }

            breaker.release();
        } // if text not null

        //If available width is specified, then grow to the locked width
        if(widthIsLocked == true) {
            totalWidth = ((availableWidth != -1) ? availableWidth : totalWidth);
        }

        //Shift by any floating element on the left
        rect.set(0, internalTop, FORM_WIDTH, font.getHeight());
        // Text ending beside a left float moves the row cursor past it.
        int l = getFloatingLeftEdgeAt(rect);
        if(l != CELL_SPACING) {
            // Only a non-default left edge shifts the row cursor.
            left += l;
        }

        return new int[] {
                   totalWidth, totalHeight, numLinesWritten, ((lineChanged == true) ? 1 : 0)
               };
    }

    private void createNewRow() {
        // Does nothing for an empty row unless a float asked for a line break.
        if((lineHeight > 0) || (floatingNewLineAfter == true)) {
            int rowEnd = elements.size() - 1;
            try {

                // After floats, the next row starts below the lowest float. Row alignment is
                // skipped for that row.
                if(floatingNewLineAfter == true) {
                    //Continue below any floating elements
                    top = getAbsoluteBottomY();
                    floatingNewLineAfter = false;
                } else {
                    // The hSpace passed here is the space left unused on the row.
                    lineHeight = layoutRowHorizontal(rowStart, rowEnd, hSpace, lineHeight);

                    //Position the row vertically
                    layoutRowVertical(rowStart, rowEnd, lineHeight);

                    //Prepare for the next row
                    top += lineHeight + ((numOfItems > 1) ? (2 * CELL_SPACING) : 0);
                }

                if(view[3] < top) {
                    view[3] = top;
                }
            } catch(Exception ex) {
                // A failing row is reported, and the cursor is still reset for the next row.
                ex.printStackTrace();
            }

            left = CELL_SPACING;
            lineHeight = 0;

            rowStart = rowEnd + 1;
            hSpace = maxWidth;
            view[2] = FORM_WIDTH;
        }
    }

    /**
     * Returns the absolute bottom of the form considering any floating elements. If no floating
     * element is below the bottom of last line, the bottom of the last line is returned.
     *
     * @return absolute bottom considering floating elements
     */
    private int getAbsoluteBottomY() {
        int abs = 0;
        // The larger of the float bottom and the current row bottom.
        if(floatingBottomY > (top + lineHeight)) {
            abs = floatingBottomY;
        } else {
            abs = top + lineHeight;
        }
        return abs;
    }

    private int layoutRowHorizontal(int rowStart, int rowEnd, int hSpace, int rowHeight) {
        //Good for speedups in case no space for expansion in the row
        if(hSpace == 0) {
            return rowHeight;
        }

        //Go in reverse order
        while(rowStart <= rowEnd) {
            Element elem = ((Element)elements.elementAt(rowEnd));
            if(elem.item.isFloating() == false) {
                if((elem.item.callGetLayout() & Item.LAYOUT_2) > 0) { //MIDP-2.0 adds a new layout2 entry
                    int layout = elem.item.callGetLayout();

                    //Expand right
                    if((layout & LAYOUT_HMASK) == Item.LAYOUT_RIGHT) {
                        elem.x += hSpace;
                        elem.item.updateBounds();
                    } else {
                        break;
                    }
                }
            }
            rowEnd--;
        }

        int hLayout = Item.LAYOUT_DEFAULT;

        //Go in normal order - or, rather, only in start order
        hSpace /= 2;
        while(rowStart <= rowEnd) {
            Element elem = ((Element)elements.elementAt(rowStart));
            if((elem.item.callGetLayout() & Item.LAYOUT_2) > 0) { //MIDP-2.0 adds a new layout2 entry
                hLayout = elem.item.callGetLayout() & LAYOUT_HMASK;
                if((hLayout == Item.LAYOUT_CENTER)) {
                    elem.x += hSpace;
                    elem.item.updateBounds();
                } else if((hLayout == Item.LAYOUT_LEFT)) {
                } else {
                    break;
                }
            }
            rowStart++;
        }

        return rowHeight;
    }

    private void layoutRowVertical(int rowStart, int rowEnd, int lineHeight) {
        //Position the row vertically
        int space = 0;
        int pH = 0;
        int maxDy  = 0;
        for(int i=rowStart; i<=rowEnd; i++) {
            if(((Element)elements.elementAt(i)).item.isFloating() == false) {

                //Collect dimensions of the element union - after this, i is at last element of the item
                int unionHeight = ((Element)elements.elementAt(i)).height;
                int unionStart = i;
                Item item = ((Element)elements.elementAt(i)).item;
                // Consecutive elements of one item are aligned as a single block, so multi-line
                // text keeps its line spacing.
                while((i + 1 <= rowEnd) && (((Element)elements.elementAt(i + 1)).item == item)) {
                    unionHeight += ((Element)elements.elementAt(i + 1)).height;
                    i++;
                }

                //Align the union properly - starting from unionStart position, go to end of union
                for(int j=unionStart; j<=i; j++) {
                    Element elem = ((Element)elements.elementAt(j));

                    //Layout if Item is MIDP-1.0 or something that obeys vertical layout
                    if(elem.obeyVLayout == true) {
                        int dy = 0; //How far the element was moved down
                        switch(elem.item.callGetLayout() & LAYOUT_VMASK) {
                        case Item.LAYOUT_DEFAULT:
                        case Item.LAYOUT_TOP:
                            break;

                        case Item.LAYOUT_BOTTOM:
                            // Example: lineHeight 30 and block height 12 move the element down 18
                            // for BOTTOM and 9 for VCENTER. A block taller than the row is not
                            // moved.
                            space = lineHeight - unionHeight;
                            if(space > 0) {
                                elem.y += space;
                                dy = space;
                            }
                            break;

                        case Item.LAYOUT_VCENTER:
                            space = lineHeight - unionHeight;
                            if(space > 0) {
                                elem.y += space / 2;
                                dy = space / 2;
                            }
                            break;
                        }

                        if(dy > maxDy) {
                            maxDy = dy;
                        }
                    }
                }
            }
        }

        int numFloatingElements = floatingElements.size();

        //Move floating elements of this row down by the same amount
        for(int k = 0; k < numFloatingElements; k++) {
            Element floatingElement = (Element)floatingElements.elementAt(k);
            // Floats that start in this row move down with its tallest shift.
            if(floatingElement.y >= top) {
                floatingElement.y += maxDy;
            }
        }
    }

    /**
     * Checks whether the given rectangle region's horizontal free space
     * can be filled with future floating elements.
     *
     * @param area the area to check from
     * @returns number of usable free pixels in given horizontal span
     */
    int getFreeHSpaceForFloatingElementsAt(Rect area) {
        int leftEdge = getFloatingLeftEdgeAt(area);
        int rightEdge = getFloatingRightEdgeAt(area);

        return rightEdge - leftEdge;
    }

    /**
     * Checks whether the given rectangle region's a left edge after floating elements
     * can be filled with future floating elements.
     *
     * @param area the area to check from
     * @returns left edge after existing floating elements
     */
    int getFloatingLeftEdgeAt(Rect area) {
        int leftEdge = 0;
        int numFloatingElements = floatingElements.size();
        for(int i = 0; i < numFloatingElements; i++) {
            Element elem = (Element)floatingElements.elementAt(i);
            // Returns the rightmost right edge of any overlapping float that is not right-aligned.
            // The result is never left of area.x, and 0 becomes CELL_SPACING.
            if(((elem.item.layout & LAYOUT_HMASK) != Item.LAYOUT_RIGHT) && (area.intersects(elem)) && ((elem.x + elem.width) > leftEdge)) {
                leftEdge = elem.x + elem.width;
            }
        }

        if(leftEdge < area.x) {
            leftEdge = area.x;
        }
        if(leftEdge == 0) {
            leftEdge = CELL_SPACING;
        }
        return leftEdge;
    }

    /**
     * Checks whether the given rectangle region's right edge before floating elements
     * can be filled with future floating elements.
     *
     * @param area the area to check from
     * @returns right edge before existing floating elements
     */
    int getFloatingRightEdgeAt(Rect area) {
        int rightEdge = getWidth();
        int numFloatingElements = floatingElements.size();
        for(int i = 0; i < numFloatingElements; i++) {
            Element elem = (Element)floatingElements.elementAt(i);
            // Returns the leftmost x of any overlapping right float, capped at the area's right
            // side. FORM_WIDTH is pulled in by one pixel.
            if(((elem.item.layout & LAYOUT_HMASK) == Item.LAYOUT_RIGHT) && (area.intersects(elem)) && (elem.x < rightEdge)) {
                rightEdge = elem.x;
            }
        }

        if(rightEdge > area.x + area.width) {
            rightEdge = area.x + area.width;
        }

        if(rightEdge == FORM_WIDTH) {
            rightEdge--;
        }

        return rightEdge;
    }

    Command[] getInternalCommands() {
        // With no focused item, the screen's own commands apply.
        if(focusedIndex < 0) {
            return super.getInternalCommands();
        } else {
            return items[focusedIndex].getInternalCommands();
        }
    }

    void launchInternalCommand(Command c) {
        if(focusedIndex < 0) {
            super.launchInternalCommand(c);
        } else {
            items[focusedIndex].launchInternalCommand(c);
        }
    }

    ItemStateListener getItemStateListener() {
        return itemStateListener;
    }

    Item getCurrentItem() {
        return ((focusedIndex < 0) ? null : items[focusedIndex]);
    }

    void callInvalidate(Item item) {
        // Layout is deferred while the form is not shown. callShowNotify lays out again.
        if(paintDelegate.isShown() == false) {
            return;
        }

        synchronized(Display.LCDUILock) {
            layout();
        }

        repaintContents();
        // Re-checks traversal after relayout, because sizes and positions may have changed.
        traverse(0);
    }

    void callItemStateChanged(Item item) {
        // Reads the listener once, so a concurrent setItemStateListener(null) cannot clear it
        // between the check and the call.
        ItemStateListener isl = this.itemStateListener;

        if((isl == null) || (item == null)) {
            return;
        }

        try {
            //Invoke state listener
            synchronized(Display.calloutLock) {
                // The listener runs under Display.calloutLock. Anything it throws goes to
                // Display.handleThrowable instead of the caller.
                isl.itemStateChanged(item);
            }
        } catch(Throwable thr) {
            Display.handleThrowable(thr);
        }
    }

    private int insertImpl(int itemNum, Item item) {
        // Keeps traverseIndex on the same item when an item is inserted at or before it. When
        // nothing has been traversed yet (-1), it becomes 0. focusedIndex is shifted likewise, but
        // stays -1 when nothing is focused.
        if((traverseIndex >= itemNum) || (traverseIndex == -1)) { //If it's on append, or it's where currently the traverseIndex is
            traverseIndex++;
        }
        if(focusedIndex >= itemNum) {
            focusedIndex++;
        }

        // The array is full, so it grows by GROW_SIZE and the new slot's gap is left open during
        // the copy. Example: 4 items in a 4-slot array, insert at 1, gives an 8-slot array.
        // items[0] stays in place and items[1..3] move to [2..4].
        if(items.length == numOfItems) {
            Item[] newItems = new Item[numOfItems + GROW_SIZE];
            System.arraycopy(items, 0, newItems, 0, itemNum);  //Copy the items before this position
            System.arraycopy(items, itemNum, newItems, itemNum + 1, numOfItems - itemNum); //Copy this item and below. Note: itemNum + 1!
            items = newItems;
        } else {
            if(itemNum != numOfItems) {
                System.arraycopy(items, itemNum, items, itemNum + 1, numOfItems - itemNum); //Copy this item and below. Note: itemNum + 1!
            }
        }

        numOfItems++;
        // Clears the slot before setImpl runs. After the shift, this slot still holds the item
        // that was moved down one place. Without clearing it, setImpl would release that item's
        // owner even though the item stays in the form. In the grow case the slot is already null.
        items[itemNum] = null;

        setImpl(itemNum, item);

        layout();
        callRepaint();
        repaintContents();

        return itemNum;
    }

    private void setImpl(int itemNum, Item item) {
        Item oldItem = items[itemNum];
        // Releases the replaced item's owner before taking the new one.
        if(oldItem != null) {
            oldItem.setOwner(null);
        }
        item.setOwner(this);
        items[itemNum] = item;
        invalidate(null);
    }

    private void printBounds(int[] bounds) {
        System.out.println("(" + bounds[0] + ", " + bounds[1] + ", " + bounds[2] + ", " + bounds[3] + ")");
    }

    private void printBounds(Rect rect) {
        System.out.println("(" + rect.x + ", " + rect.y + ", " + rect.width + ", " + rect.height + ")");
    }

}
