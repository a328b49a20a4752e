package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.InterceptorManager;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.concept.ui.widgets.Rect;
import com.nokia.phone.sdk.concept.ui.widgets.Scrollbar;

import java.util.Vector;

/**
 * A container for managing other Items, Form is a type of Screen specially used for managing multiple Items. 
 * Item can be images, texts, text fields and etc. 
 * The implementation takes care of the layout of the items.
 */
public class Form extends Screen {
    // indexes of the x and y entries in the bounds arrays
    static final int ZERO_INDEX = 0;
    static final int ONE_INDEX = 1;

    static final int maxContentWidth = Device.getDisplayWidth() - 4; //2 border  + 2 between Text and border
    
    static final int ONE = 1;
    
    
    static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font linkFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

    static int separatorWidth = boldFont.stringWidth(decodeString(""));

    //stores the positions of all elements on the form. keep minimal because this will be used a lot
    Vector elements = new Vector();

    final static int PADDING = 3;

    final static int LABEL_HEIGHT = 48;

    private int traverseMode;

    private final static int TRAVERSE_FORM = 0;
    private final static int TRAVERSE_ITEM = 2;

    private int currentIndex = -1;
    private int focusedIndex = -1;

    private boolean needsRepaint = true;

    private int[] traverseBounds;

    private final static int MIN_CAPACITY = 4;

    private Item[] items;
    private int itemCount;

    private ItemStateListener itemStateListener;

    private boolean pointerDown;

    private Scrollbar scrollbar = new Scrollbar(false, true);


    //floating elements
    private Vector floatingElements = new Vector();

    private int floatingBottom = 0;

    /* global variables used during the table layout */
    int rowTop = 0;
    int rowLeft = 0;
    int rowAvailableWidth = 0;
    int rowHeight = 0;
    int fullRowWidth = 0;
    int rowStartIndex = 0;
    boolean pendingRowBreak = false;

    //saves instantiating an object in functions where it might be used - VERY IMPORTANT TO CLEAN BEFORE USE
    Rect scratchRect = new Rect();

    /**
     * Creates a new Form object with the specified title
     * @param title the Form's title, or null if the Form has no title
     */
    public Form(String title) {
        this(title, null);
    }

    /**
     * Creates a new, empty Form object with the specified title and items
     * @param title the Form's title, or null if the Form has no title
     * @param items the array of items, or null to create a Form with no initial contents
     */
    public Form(String title, Item[] items) {
        super(title);

        synchronized (Display.LCDUILock) {
            traverseBounds = new int[4];

            if (items == null) {
                this.items = new Item[MIN_CAPACITY];
            } else {
                this.items = new Item[items.length > MIN_CAPACITY ? items.length : MIN_CAPACITY];

                for (int i = 0; i < items.length; i++) {
                    if (items[i].getOwner() != null) {
                        throw new IllegalStateException();
                    }
                }

                itemCount = items.length;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOwner(this);
                    this.items[i] = items[i];
                }
            }

        }
    }

    /**
     * Appends the specified Item to the end of this Form. 
     * The appended Item becomes the last element.
     * The size of the Form is thus increased by one. 
     * @param item the Item to be added
     * @return
     * Returns the index number for the appended Item, assigned sequentially starting from zero.
     * @exception NullPointerException if item is null
     * @exception IllegalStateException if the Item is already owned by a container
     */
    public int append(Item item) {
        synchronized (Display.LCDUILock) {
            if (item.getOwner() != null) {
                throw new IllegalStateException();
            }
            return insertImpl(itemCount, item);
        }
    }

    /**
     * Appends the specified image to the end of this Form. The appended Image becomes the last element. 
     * A new ImageItem is constructed with specified Image, no label, default layout and no default commands.
     * The size of the Form is thus increased by one.
     * @param img the Image to be added
     * @return Returns the index number for the appended Item, assigned sequentially starting from zero.
     * @exception NullPointerException if img is null
     */
    public int append(Image img) {
        if (img == null) {
            throw new NullPointerException();
        }

        synchronized (Display.LCDUILock) {
            return insertImpl(itemCount, new ImageItem(null, img, ImageItem.LAYOUT_DEFAULT, null));
        }
    }

    /**
     * Appends a String to the Item array in the next available slot after the last 
     * @param str the String to be added
     * @return Returns the index number for the appended Item, assigned sequentially starting from zero.
     * @exception NullPointerException if str is null
     * see append(Item)
     */
    public int append(String str) {
        if (str == null) {
            throw new NullPointerException();
        } else {
            synchronized (Display.LCDUILock) {
                return insertImpl(itemCount, new StringItem(null, str));
            }
        }
    }

    /**
     * Inserts the specified Item into this Form just before the Item specified by itemNum. 
     * This is the opposite of delete(int). 
     * Inserting an Item at itemNum creates space and assigns the provided index 
     * itemNum to the inserted Item. Each Item that had been at index itemNum or higher has its index increased by one.
     * @param itemNum the index value where the Item is to be inserted
     * @param item the Item to be inserted
     * @exception IndexOutOfBoundsException if itemNum is invalid
     * @exception IllegalStateException if the Item is already owned by a container
     * @exception NullPointerException if item is null
     */
    public void insert(int itemNum, Item item) {
        synchronized (Display.LCDUILock) {
            if (item.getOwner() != null) {
                throw new IllegalStateException();
            } else if (itemNum < 0 || itemNum > itemCount) {
                throw new IndexOutOfBoundsException();
            } else {
                insertImpl(itemNum, item);
            }
        }
    }

    /**
     * Deletes the element referenced by itemNum. The size of the Form is thus decreased by one.
     * This is the opposite of insert(int, javax.microedition.lcdui.Item). 
     * Each Item that had been at index itemNum + 1 or higher has its index decreased by one.
     * @param itemNum the index of the Item that is to be removed
     * @exception IndexOutOfBoundsException if itemNum is invalid
     */
    public void delete(int itemNum) {
        synchronized (Display.LCDUILock) {
            if (itemNum < 0 || itemNum >= itemCount) {
                throw new IndexOutOfBoundsException();
            }

            items[itemNum].setOwner(null);

            itemCount--;

            if (currentIndex == itemNum) {
                traverseMode = TRAVERSE_FORM;
            }

            //reduce the current and last indexes
            if (currentIndex > itemNum || currentIndex == itemCount)
            {
                currentIndex--;
            }

            if (focusedIndex > itemNum || focusedIndex == itemCount) {
                focusedIndex--;
            }

            //fill the gap if necessary
            if (itemNum < itemCount) {
                System.arraycopy(items, itemNum + 1, items, itemNum, itemCount - itemNum);
            }

            while (focusedIndex != -1 && !items[focusedIndex].isFocusable()) {
                focusedIndex--;
            }

            items[itemCount] = null;


            if (itemCount == 0) {
                if (items.length > MIN_CAPACITY) {
                    items = new Item[MIN_CAPACITY];
                }
            }
            
            invalidate(null); //full invalidate
            
        }
    }

    /**
     * Deletes all the elements in the Form
     */
    public void deleteAll() {
        synchronized (Display.LCDUILock) {
            if (itemCount == 0) {
                return;
            }

            for (int i = 0; i < itemCount; i++) {
                items[i].setOwner(null);
                items[i] = null;
            }

            if (items.length > MIN_CAPACITY) {
                items = new Item[MIN_CAPACITY];
            }

            itemCount = 0;

            traverseMode = TRAVERSE_FORM;
            currentIndex = -1;
            focusedIndex = -1;

            invalidate(null);
        }
    }

    /**
     * Sets the specified element of the form to be the specified item
     * @param itemNum the index of the item to be replaced
     * @param item the new item
     * @exception IndexOutOfBoundsException if itemNum is invalid
     * @exception IllegalStateException if the Item is already owned by a container
     * @exception NullPointerException if item is null
     */
    public void set(int itemNum, Item item) {
        synchronized (Display.LCDUILock) {
            if (item.getOwner() != null) {
                throw new IllegalStateException();
            } else if (itemNum < 0 || itemNum >= itemCount) {
                throw new IndexOutOfBoundsException();
            } else {
                setImpl(itemNum, item);
            }
        }
    }

    /**
     * Gets the specified element of the form
     * @param itemNum the index of the element to obtain
     * @return  the Item referenced by the argument
     * @exception IndexOutOfBoundsException if itemNum is invalid
     */
    public Item get(int itemNum) {
        synchronized (Display.LCDUILock) {
            if (itemNum < 0 || itemNum >= itemCount) {
                throw new IndexOutOfBoundsException();
            } else {
                return items[itemNum];
            }
        }
    }

    /**
     * Sets an ItemStateListener for this Form, 
     * replacing any previous ItemStateListener.
     * @param itemListener the new listener, or null to remove it
     */
    public void setItemStateListener(ItemStateListener itemListener) {
        synchronized (Display.LCDUILock) {
            itemStateListener = itemListener;
        }
    }

    /**
     * Gets the number of elements in the form
     * @return the number of elements currently in the form
     */
    public int size() {
        return itemCount;
    }

    /**
     * @return the width of the viewport
     */
    public int getWidth() {
        return viewport[2];
    }

    /**
     * @return the height of the viewport
     */
    public int getHeight() {
        return viewport[3];
    }

    void callPaint(Graphics g, Object paintDelegate) {
        super.callPaint(g, paintDelegate);
        if (itemCount <= 0) {
            String t = new String(decodeString(""));
            g.setColor(Device.FG_COLOR); //Use device setting
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(t, Device.getDisplayWidth() / 2, 44, Graphics.HCENTER | Graphics.BASELINE);

            // remove obsolete scrollbar
            if (this.paintDelegate == this) {
                scrollbar.clear();
            }
            return;
        }
        
        
        //'crop' what we paint
        g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (paintDelegate == null && clear) {
            g.setColor(Device.BG_COLOR);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(Device.FG_COLOR);
        }

        try {
            if (itemCount == 0) {
                return;
            }

            
            int[] clip;

            clip = new int[4];

            clip[0] = g.getClipX();
            clip[1] = g.getClipY();
            clip[2] = g.getClipWidth();
            clip[3] = g.getClipHeight();

            // nothing to paint below the top of the viewport
            if (clip[1] + clip[3] <= viewport[1]) {
                return;
            }

            
            int i;

            for (i = 0; i < elements.size(); i++) {
                this.paintElement((Element) elements.elementAt(i), g, clip, false);
            }

            if (this.focusedIndex >= 0 && this.paintDelegate == this && this.items[this.focusedIndex].wantsFocusRect()) {
                int l, t;

                l = this.items[this.focusedIndex].bounds[0] + this.viewport[0] - this.view[0];
                t = this.items[this.focusedIndex].bounds[1] + this.viewport[1] - this.view[1];

                g.clipRect(l, t, this.items[this.focusedIndex].bounds[2], this.items[this.focusedIndex].bounds[3]);
                
                this.paintFocusRectangle(g, l, t);

                g.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
        } catch (Throwable t) {
            //making sure that no exception in the graphics code gets thrown into the app
        }

        
        //make sure the paintDelegate is the form before painting the scrollbar
        if (this.paintDelegate == this) {
            scrollbar.paint(g.getImpl(), g.getHeight(), this.view[3], this.view[1], this.view[3] - g.getHeight());
        }
    }

    
    
    
    void paintFocusRectangle(Graphics g, int l, int t) {
        // if the focused index is CustomItem, increase the y and decrease the height by labelHeight
        // to reflect label. Otherwise, don't change original bounding box
        g.setColor(Device.BG_H_COLOR);
        
        if (this.items[this.focusedIndex] instanceof CustomItem) {
            g.drawRect(l, t + this.items[this.focusedIndex].labelHeight, this.items[this.focusedIndex].bounds[2] - 1, this.items[this.focusedIndex].bounds[3] - 1 - this.items[this.focusedIndex].labelHeight);
        } else if (this.items[this.focusedIndex] instanceof ImageItem) {
            g.drawRect(l, t, this.items[this.focusedIndex].bounds[2] - 1, this.items[this.focusedIndex].bounds[3] - 1);
        }
        
        g.setColor(Device.FG_COLOR);
    }
    
    
    
    void paintElement(Element element, Graphics g, int[] clip, boolean clearBackground) {

        // for text we ask for the default font
        g.setFont(Font.getDefaultFont());

        // if the element does not yet have any bounds, ignore it, it may be a floating element that is not yet laid-out

        if (element.item.bounds == null) {
            return;
        }
        
        
        
        // figure out where to draw the Element
        int x, y;

        x = (element.x + viewport[0]) - view[0];
        y = (element.y + viewport[1]) - view[1];

        // see if the element is visible before doing anything with it
        if (!(((y + element.height >= clip[1]) && (y <= clip[1] + clip[3])) || needsRepaint)) {
            return;
        }

        boolean offscreen = false;

        // set the bounds flag of the items that are off-screen
        if (element.item.bounds[1] > view[1] + viewport[3]) {
            offscreen = true;
        } else if (element.item.bounds[1] + element.item.bounds[3] < view[1]) {
            offscreen = true;
        }

        
        g.clipRect(x, y, element.width, element.height);

        
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            if (element.item.shown == false && !offscreen) {
                element.item.callShowNotify();
                
                UIInterceptor interceptor = InterceptorManager.getInstance().getUIInterceptor(element.item);
                if (interceptor != null) {
                    interceptor.setVisible( true );
                }
            }
            
            if (element.item.sizeDirty || element.item instanceof CustomItem) {
                element.item.callSizeChanged(element.width, element.height);
                element.item.sizeDirty = false;
            }
            
            g.translate(x, y);

            if(clearBackground && clear) {
                //clear the background for the element
                g.setColor(Device.BG_COLOR);
                g.fillRect(0, 0, element.width, element.height);
                g.setColor(Device.FG_COLOR);
            }
            
            if (element.kind != 0 && element.kind != 3) // text and label elements; items paint themselves
            {
                g.setColor(Device.FG_COLOR);

                if (element.kind == 4) { // label
                    g.setColor(Device.FG_COLOR);
                    g.setFont(boldFont);
                    g.drawString(element.text, element.textOffsetX, element.textOffsetY, 0);
                } else {
                    if (element.item instanceof StringItem && ((StringItem) element.item).getActualAppereanceMode() == Item.HYPERLINK) {
                        g.setFont(linkFont);
                        if (element.item.highlighted) {
                            g.setColor(Device.BG_H_COLOR);
                            g.fillRect(0, 0, element.width, linkFont.getHeight());
                            g.setColor(Device.FG_H_COLOR);
                        } else {
                            g.setColor(0xFF);
                        }
                    } else {
                        g.setColor(Device.FG_COLOR);
                        g.setFont(plainFont);
                    }
                    g.drawString(element.text, 0, 0, 0);
                }

            } else {
                element.item.callPaint(g, element.width, element.height);
            }

        } else if (element.item.shown) {
            if (offscreen) {
                element.item.callHideNotify();
                
                UIInterceptor interceptor = InterceptorManager.getInstance().getUIInterceptor(element.item);
                if (interceptor != null) {
                    interceptor.setVisible( false );
                }
            }
        }
        
        g.reset(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
    }

    void commitPendingInteraction() {
        Item item = this.getCurrentItem();

        if (item != null) {
            item.commitPendingInteraction();
        }
    }

    /**
     * Sets the current item
     * @param item
     */
    void setCurrentItem(Item item) {
        if (item == null || item.owner != this) {
            return;
        }

        if (currentIndex != -1 && items[currentIndex] == item) {
            return;
        }

        for (int i = 0; i < itemCount; i++) {
            if (items[i] == item) {
                // 0: traversal without a direction
                setTraverseIndex(0, currentIndex, i);
                //don't want repainting the form to change the state  
                ((Screen) this.paintDelegate).resetToTop = false;
                break;
            }
        }
    }
    
    
    void callShowNotify(Display display) {
        super.callShowNotify(display);
        
        //layout the form
        synchronized (Display.LCDUILock) {
            layout();
        }
        
        traverse(0);
    }
    
    void callHideNotify(Display display) {
        super.callHideNotify(display);
        
        if (currentIndex != -1) {
            try {
                items[currentIndex].callTraverseOut();
            } catch (Throwable t) {
            }
        }
        
        //hide all the items that are still shown
        int i;
        
        for (i = 0; i < itemCount; i++) {
            try {
                if (items[i].shown) {
                    items[i].callHideNotify();
                    
                    UIInterceptor interceptor = InterceptorManager.getInstance().getUIInterceptor(items[i]);
                    if (interceptor != null) {
                        interceptor.setVisible( false );
                    }
                }
            } catch (Throwable t) {
            }
        }
        
        scrollbar.clear();
    }
    
    

    /**
     * Passes a key press to the focused item; arrow keys traverse the form
     * @param keyCode
     */
    void callKeyPressed(int keyCode) {
        Item item;
        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0) {
                return;
            }

            item = null;

            if (focusedIndex != -1) {
                item = items[focusedIndex];
            }
        }
        // -1 .. -4 are the arrow keys
        if (keyCode != Device.KEYCODE_UP && keyCode != Device.KEYCODE_DOWN && keyCode != Device.KEYCODE_LEFT && keyCode != Device.KEYCODE_RIGHT) {
            if (item != null) {
                item.callKeyPressed(keyCode);
            }
        } else {
            traverse(Device.getGameAction(keyCode));
        }
    }

    
    /**
     * Passes a key release to the focused item
     * @param keyCode
     */
    void callKeyReleased(int keyCode) {
        Item item;
        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0) {
                return;
            }

            item = null;

            if (focusedIndex != -1) {
                item = items[focusedIndex];
            }
        }

        
        if (item != null) {
            item.callKeyReleased(keyCode);
        }
    }

    
    /**
     * Passes a key repeat to the focused item; arrow keys traverse the form
     * @param keyCode
     */
    void callKeyRepeated(int keyCode) {
        Item item;
        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0) {
                return;
            }
            item = null;

            if (focusedIndex != -1) {
                item = items[focusedIndex];
            }
        }

        // -1 .. -4 are the arrow keys
        if (keyCode != Device.KEYCODE_UP && keyCode != Device.KEYCODE_DOWN && keyCode != Device.KEYCODE_LEFT && keyCode != Device.KEYCODE_RIGHT) {
            if (item != null) {
                item.callKeyRepeated(keyCode);
            }
        } else {
            traverse(Device.getGameAction(keyCode));
        }
    }

    /**
     * Passes a typed character to the focused item
     * @param keyChar
     */
    void callKeyTyped(char keyChar) {
        Item item;
        
        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0) {
                return;
            }
            item = null;
            if (focusedIndex != -1) {
                item = items[focusedIndex];
            }
        }
        if (item != null) {
            item.callKeyTyped(keyChar);
        }
    }

    
    /**
     * Passes a pointer press inside the focused item to that item, in item coordinates
     * @param x
     * @param y
     */
    void callPointerPressed(int x, int y) {
        Item item;
        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0) {
                return;
            }
            item = null;
            if (focusedIndex != -1) {
                item = items[focusedIndex];
                x = x - viewport[ZERO_INDEX] + view[ZERO_INDEX] - item.bounds[ZERO_INDEX];
                y = y - viewport[ONE_INDEX] + view[ONE_INDEX] - item.bounds[ONE_INDEX];
                if (x < 0 || x > item.bounds[2] || y < 0 || y > item.bounds[3]) {
                    return;
                }
                pointerDown = true;
            }
        }

        if (item != null) {
            item.callPointerPressed(x, y);
        }
    }

    
    /**
     * Passes a pointer release to the focused item, in item coordinates
     */
    void callPointerReleased(int x, int y) {
        Item item;
        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0 || pointerDown != true) {
                return;
            }
            item = null;

            if (focusedIndex != -1) {
                item = items[focusedIndex];
                x = x - viewport[ZERO_INDEX] + view[ZERO_INDEX] - item.bounds[ZERO_INDEX];
                y = y - viewport[ONE_INDEX] + view[ONE_INDEX] - item.bounds[ONE_INDEX];
                pointerDown = false;
            }
        }

        if (item != null) {
            item.callPointerReleased(x, y);
        }
    }

    
    /**
     * Passes a pointer drag to the focused item, in item coordinates
     */
    void callPointerDragged(int x, int y) {
        Item item;

        synchronized (Display.LCDUILock) {
            if (itemCount == 0 || currentIndex < 0 || pointerDown != true) {
                return;
            }
            item = null;
            if (focusedIndex != -1) {
                item = items[focusedIndex];
                x = x - viewport[ZERO_INDEX] + view[ZERO_INDEX] - item.bounds[ZERO_INDEX];
                y = y - viewport[ONE_INDEX] + view[ONE_INDEX] - item.bounds[ONE_INDEX];
            }
        }

        if (item != null) {
            item.callPointerDragged(x, y);
        }
    }

    
    /**
     * Traverses within the current item or the form, depending on the traverse mode
     */
    void traverse(int action) {
        switch (traverseMode) {
            case TRAVERSE_FORM:
                try {
                    formTraverse(action);
                } catch (Throwable t) {
                }
                break;
            case TRAVERSE_ITEM:
                //no exceptions from an item
                try {
                    if (!itemTraverse(action)) {
                        formTraverse(action);
                    }
                } catch (Throwable t) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the traversal between the items of the form, scrolling the view where necessary
     * @param action the game action, or 0 when traversing in without a direction
     */
    void formTraverse(int action) {
        if (itemCount == 0) {
            return;
        }

        if (action == 0) {
            // if the index is -1 or smaller, use 0 as our starting point, otherwise start with the
            // currently traversed index
            setTraverseIndex(action, currentIndex, (currentIndex == -1) ? 0 : currentIndex);

            // we are traversing in from no focus, so see if we can find an item that is
            // >= Y with the current top position and focus on that
            if (focusedIndex == -1) {
                int neighbor = findNearestNeighborDown();

                // if a neighbor was found focus and scroll to it as well
                if ((neighbor != -1) && (items[neighbor].bounds[1] + items[neighbor].bounds[3] <= view[1] + viewport[3])) {
                    setTraverseIndex(Canvas.DOWN, currentIndex, neighbor);
                }
            }
            return;
        }

        // scroll within the current item first
        if (currentIndex >= 0 && !items[currentIndex].shouldSkipTraverse() && scrollForBounds(action, items[currentIndex].bounds)) {
            needsRepaint = true;
            repaintContents();
            return;
        }

        int newIndex = currentIndex;
        int oldIndex = newIndex;

        do {
            oldIndex = newIndex;

            switch (action) {
                case Canvas.UP:
                    int upIndex;
                    upIndex = findNearestNeighborUp();
                    if (upIndex != -1)
                        newIndex = upIndex;
                    break;
                case Canvas.LEFT:
                    if (newIndex > 0)
                        newIndex--;
                    break;
                case Canvas.RIGHT:
                    if (newIndex < itemCount-1)
                        newIndex++;
                    break;
                case Canvas.DOWN:
                    int downIndex;
                    downIndex = findNearestNeighborDown();
                    if (downIndex != -1)
                        newIndex = downIndex;
                    break;
                default:
                    break;
            }

            if (oldIndex == newIndex)
            {
                // are there more components? no? then scroll as necessary
                if (((action == Canvas.UP || action == Canvas.LEFT) && view[1] > 0)) {
                    view[1] -= 45;
                    if (view[1] < 0) {
                        view[1] = 0;
                    }

                    repaintContents();
                } else if (((action == Canvas.DOWN || action == Canvas.RIGHT) && (view[1] + viewport[3]) < view[3])) {
                    view[1] += 45;
                    if (view[1] + viewport[3] > view[3]) {
                        view[1] = view[3] - viewport[3];
                    }
                    repaintContents();
                }

                return;
            }
        } while (items[newIndex].shouldSkipTraverse());

        setTraverseIndex(action, currentIndex, newIndex);
    }

    
    
    /**
     * Makes traverseIn the current item, moves the focus to it if it is focusable and scrolls it into view
     */
    void setTraverseIndex(int action, int traverseOut, int traverseIn) {
        //check if we land on a component to skip if traversing in without a direction
        if (action == 0) {
            int temp = traverseIn;
            boolean noComponents = false;

            while (!noComponents && items[traverseIn].shouldSkipTraverse()) {
                traverseIn++;
                if (traverseIn == itemCount) {
                    noComponents = true;
                }
            }

            if (noComponents) {
                // we couldn't find anything, so rewind and try looking backwards
                traverseIn = temp - 1;

                while (traverseIn != -1) {
                    if (!items[traverseIn].shouldSkipTraverse()) {
                        break;
                    }
                    traverseIn--;
                }

                if (traverseIn == -1 || temp == 0) {
                    return;
                }
            }
        }

        traverseMode = TRAVERSE_FORM;

        currentIndex = traverseIn;

        if (items[currentIndex].isFocusable() && !items[currentIndex].highlighted) {
            if (this.focusedIndex != -1) {
                this.items[this.focusedIndex].setFocus(false);
            }
            this.focusedIndex = currentIndex;
            this.items[this.focusedIndex].setFocus(true);
        }


        if (traverseOut >= 0 && traverseOut < itemCount) {
            items[traverseOut].callTraverseOut();
        }

        //check to see that bounds has been defined before
        if (items[currentIndex].bounds == null) {
            return;
        }

        // if we traversed in from no where, traverse the same way in
        if (action == 0) {
            action = traverseIn >= traverseOut ? Canvas.DOWN : Canvas.UP;
        }

        scrollForTraversal(action, items[currentIndex].bounds);
        
        //make sure not to focus on something off screen
        if (focusedIndex != -1 && currentIndex != focusedIndex && (((items[focusedIndex].bounds[1] + items[focusedIndex].bounds[3] < view[1])) || (items[focusedIndex].bounds[1] > view[1] + viewport[3]))) {
            items[focusedIndex].setFocus(false);
            focusedIndex = -1;
        }

        // allow the item to traverse if it can
        itemTraverse(action);

        needsRepaint = true;
        repaintContents();
        
        //update the commands for the item
        updateCommandSet();
    }

    /**
     * Lets the current item traverse internally, scrolling the view if necessary
     * @param action
     * @return true if the traversal was handled inside the item
     */
    boolean itemTraverse(int action) {
        if (currentIndex == -1) {
            return false;
        }
        

        if (traverseMode == TRAVERSE_ITEM && scrollForBounds(action, traverseBounds)) {
            needsRepaint = true;
            repaintContents();
            return true;
        }

        // allow the item to traverse if it can
        traverseBounds[0] = traverseBounds[1] = 0;
        
        traverseBounds[2] = items[currentIndex].bounds[2];
        traverseBounds[3] = items[currentIndex].bounds[3];

        //if we actually traversed into something
        if (items[currentIndex].callTraverse(action, viewport[2], viewport[3], traverseBounds)) {
            // make those bounds absolute
            traverseBounds[0] += items[currentIndex].bounds[0];
            //count in the label height of the item too

            traverseBounds[1] += items[currentIndex].bounds[1] + items[currentIndex].labelHeight;

            // and switch to item traversal model
            traverseMode = TRAVERSE_ITEM;

            // scroll if necessary
            if (scrollForTraversal(action, traverseBounds)) {
                needsRepaint = true;
                repaintContents();
            }

            return true;
        } else {
            traverseBounds[0] += items[currentIndex].bounds[0];
            traverseBounds[1] += items[currentIndex].bounds[1];
        }
        return false;
    }

    int findNearestNeighborUp() {
        int x1, y1, x2, y2;

        if (this.currentIndex == -1) {
            return 0;
        }

        // the focus border is part of the item bounds
        x1 = this.items[this.currentIndex].bounds[0];
        y1 = this.items[this.currentIndex].bounds[1];
        x2 = x1+this.items[this.currentIndex].bounds[2];
        y2 = y1+this.items[this.currentIndex].bounds[3];

        if (this.items[this.currentIndex].wantsFocusRect()) {
            ++x1;
            ++y1;
            --x2;
            --y2;
        }

        --y1;
        --y2;

        // scan up for an item that is available in this column; only the top edge of the probe moves
        while (y1 >= 0) {
            for (int i = this.currentIndex - 1; i >= 0; --i) {
                int xp1, xp2, yp1, yp2;

                xp1 = this.items[i].bounds[0];
                yp1 = this.items[i].bounds[1];
                xp2 = xp1 + this.items[i].bounds[2];
                yp2 = yp1 + this.items[i].bounds[3];

                if (this.items[i].wantsFocusRect()) {
                    ++xp1;
                    ++yp1;
                    --xp2;
                    --yp2;
                }

                if (((x2 < xp2 ? x2 : xp2) >= (x1 > xp1 ? x1 : xp1)) & ((y2 < yp2 ? y2 : yp2) >= (y1 > yp1 ? y1 : yp1))) {
                    if (this.items[i].isFocusable() && (this.items[i].bounds[1] + this.items[i].bounds[3]) > this.view[1]) {
                        return i;
                    }
                }
            }

            --y1;
        }

        int overlapItem, topItem;

        overlapItem = -1;
        topItem = -1;

        // keep looking up until we need page up or page down
        for (int i = this.currentIndex - 1; i >= 0; --i) {
            if (((this.items[i].bounds[1] + this.items[i].bounds[3]) >= this.view[1]) && ((this.items[i].bounds[1] + this.items[i].bounds[3]) < (this.view[1] + this.viewport[3]))) {
                overlapItem = i;
            }

            if (topItem == -1 && (this.items[i].bounds[1] + this.items[i].bounds[3]) < this.view[1]) {
                topItem = i;
            }
        }

        if (overlapItem != -1 && this.items[overlapItem].bounds[1] < this.view[1]) {
            return overlapItem;
        }
        
        return topItem;
    }

    int findNearestNeighborDown() {
        int xp1, yp1, xp2, yp2, x1, y1, x2, y2;
        int maxHeight = -1;

        // squat down at index 0 if we have no index current
        if (this.currentIndex == -1) {
            return 0;
        }

        // the focus border is part of the item bounds
        x1 = this.items[this.currentIndex].bounds[0];
        y1 = this.items[this.currentIndex].bounds[1];
        x2 = x1+this.items[this.currentIndex].bounds[2];
        y2 = y1+this.items[this.currentIndex].bounds[3];

        if (this.items[this.currentIndex].wantsFocusRect()) {
            ++x1;
            ++y1;
            --x2;
            --y2;
        }

        ++y2;

        // scan down for an item that is available in this column; only the bottom edge of the probe moves
        do {
            for (int i = this.currentIndex + 1; i < this.itemCount; ++i) {
                xp1 = this.items[i].bounds[0];
                yp1 = this.items[i].bounds[1];
                xp2 = xp1 + this.items[i].bounds[2];
                yp2 = yp1 + this.items[i].bounds[3];

                if (this.items[i].wantsFocusRect()) {
                    ++xp1;
                    ++yp1;
                    --xp2;
                    --yp2;
                }

                if (yp2 > maxHeight) {
                    maxHeight = yp2;
                }

                if ((((x2 < xp2 ? x2 : xp2) >= (x1 > xp1 ? x1 : xp1)) & ((y2 < yp2 ? y2 : yp2) >= (y1 > yp1 ? y1 : yp1)))) {
                    if (this.items[i].isFocusable() && this.items[i].bounds[1] < (this.view[1] + this.viewport[3])) {
                        return i;
                    }
                }
            }
        } while (++y2 <= maxHeight);

        int overlapItem, topItem;

        overlapItem = -1;
        topItem = -1;

        // keep looking down until we need page up or page down
        for (int i = this.currentIndex + 1; i < this.itemCount; ++i) {
            if (this.items[i].bounds[1] >= this.view[1] && this.items[i].bounds[1] < (this.view[1] + this.viewport[3])) {
                overlapItem = i;
            }

            if (topItem == -1 && this.items[i].bounds[1] >= (this.view[1] + this.viewport[3])) {
                topItem = i;
            }
        }

        // prefer an item that crosses the bottom edge of the view
        if (overlapItem != -1 && (this.items[overlapItem].bounds[1] + this.items[overlapItem].bounds[3]) > (this.view[1] + this.viewport[3])) {
            return overlapItem;
        }

        return topItem;
    }

    /**
     * @param action
     * @param bounds
     * @return true if has scrolled, and you should clear the view to redraw only the stuff currently displayed
     */
    boolean scrollForBounds(int action, int[] bounds) {
        
        if (this.view[3] < this.viewport[3]) {
            return false;
        }
        
        
        int ofst =  (this.paintDelegate == this) ? 1 : 0;
        
        switch (action) {
            case Canvas.UP:

                if (!(bounds[1] < this.view[1])) {
                    return false;
                }

                this.view[ONE_INDEX] -= 13;
                if (this.view[ONE_INDEX] < 0) {
                    this.view[ONE_INDEX] = 0;
                }
                break;
            case Canvas.DOWN:

                if (!((bounds[ONE_INDEX] + bounds[3]+ofst) > (this.view[ONE_INDEX] + this.viewport[3]))) {
                    return false;
                }

                this.view[ONE_INDEX] += 13;
                if (this.view[ONE_INDEX] > (this.view[3] - this.viewport[3])) {
                    this.view[ONE_INDEX] = (this.view[3] - this.viewport[3]);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * @param action
     * @param bounds
     * @return true if has scrolled, and you should clear the view to redraw only the stuff currently displayed
     */
    boolean scrollForTraversal(int action, int[] bounds) {
        if (this.view[3] < this.viewport[3]) {
            if (this.view[1] > 0) {
                this.view[1] = 0;
            } else {
                return false;
            }
            return true;
        }

        if (bounds[1] > this.view[1] && bounds[1] + bounds[3] < (this.view[1] + this.viewport[3])) {
            return false;
        }
        
        int ofst =  (this.paintDelegate == this) ? 1 : 0;
        

        if (bounds[3] > this.viewport[3]) {
            if (action == Canvas.DOWN || action == Canvas.LEFT || action == 0) {
                this.view[1] = bounds[1]-ofst;
            } 
            else if (action == Canvas.UP || action == Canvas.RIGHT) {
                this.view[1] = bounds[1] + bounds[3] + ofst - this.viewport[3];
            }
        } else {
            if (action == Canvas.DOWN || action == Canvas.LEFT || action == 0) {
                this.view[1] = (bounds[1] + bounds[3]) + ofst - this.viewport[3];
            } else if (action == Canvas.UP || action == Canvas.RIGHT) {
                this.view[1] = bounds[1]-ofst;
            }
        }


        // keep the view inside the content
        if ((this.view[1] + this.viewport[3]) > this.view[3]) {
            this.view[1] = this.view[3] - this.viewport[3];
        }

        if (this.view[ONE_INDEX] < 0) {
            this.view[1] = 0;
        }

        return true;
    }

    /**
     * Lays out all items of the form into rows of elements
     */
    void layout() {
        
        
        super.layout();


        if (itemCount == 0) {
            return;
        }
        
        
        elements.removeAllElements();
        floatingElements.removeAllElements();


        rowTop = 0;
        rowLeft = 0;

        rowAvailableWidth = maxContentWidth;




        if (this.paintDelegate == this) {
            rowTop = 1;
            rowLeft = 1;
            rowAvailableWidth = maxContentWidth - 2;
        }

        fullRowWidth = rowAvailableWidth;

        rowHeight = 0;
        rowStartIndex = 0;
        floatingBottom = 0;
        pendingRowBreak = false;
        view[3] = 0;  //view height, the amount of pixels that we can scroll down to see all contents

        int tableRowType = ONE;
        Item item;
        boolean next = false;

        for (int i = 0; i < itemCount; i++) {
            item = items[i];
            int itemWidth, itemHeight;
            int labelWidth = 0, labelHeight = 0;

            //create the bounding boxes for this item in the current layout
            item.layoutBounds = new int[4];

            //bookmark items at their first element index
            item.firstElementIndex = elements.size();

            // so we have an item that is floating and the previous one is not
            // it may or may not have been the first to float

            if (i > 0 && items[i].isFloating() && !items[i - 1].isFloating()) {
                // kill all the floaters below the baseline, they will now be superceded by this
                // floating element
                floatingElements.removeAllElements();
            }

            if (item.shouldHShrink()) {
                itemWidth = item.callMinimumWidth();
            } else if (item.fixedWidth != -1) {
                itemWidth = item.fixedWidth;
            } else {
                itemWidth = item.callPreferredWidth(item.fixedHeight);
            }

            // if the item is too big for the full row width, shrink it to fit
            if (itemWidth > fullRowWidth) {
                itemWidth = fullRowWidth;
            }


            if (items[i].shouldVShrink()) {
                itemHeight = items[i].callMinimumHeight();
            } else {
                itemHeight = items[i].fixedHeight;

                if (itemHeight == -1) {
                    itemHeight = items[i].callPreferredHeight(itemWidth);
                }
            }

            //inline items use the MIDP 2 layout and are not ChoiceGroups or Gauges
            boolean inline = (item.callGetLayout() & Item.LAYOUT_2) > 0 && !(item instanceof ChoiceGroup) && !(item instanceof Gauge);

            if ((next || (i > 0 && items[i - 1] instanceof ImageItem && (items[i - 1].callGetLayout() & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER))
                    && (!(items[i] instanceof ImageItem) || (items[i].callGetLayout() & Item.LAYOUT_CENTER) != Item.LAYOUT_CENTER)) {
                next = true;
            }

            if (i > 0 && (items[i - 1].callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) == Item.LAYOUT_NEWLINE_AFTER) {
                next = true;
            }

            if ((items[i].callGetLayout() & Item.LAYOUT_NEWLINE_BEFORE) == Item.LAYOUT_NEWLINE_BEFORE) {
                next = true;
            }

            if (inline && (items[i].layoutFlags & Item.LAYOUT_CENTER) != tableRowType) {
                next = true; //i.e. new row
                tableRowType = items[i].layoutFlags & Item.LAYOUT_CENTER;
            }

            if (!item.isFloating()) {
                next = next || (i > 0 && items[i - 1].equateNLA());
                next = next || items[i].equateNLB();
            }

            // if we have an item wider than we expected it to be, start it on a new line
            if (!item.isFloating()) {
                next = next || itemWidth > rowAvailableWidth;
            }

            // StringItems in button mode are not laid out as text
            boolean isButton = false;
            
            if (item instanceof StringItem) {
                isButton = ((StringItem) item).getActualAppereanceMode() == Item.BUTTON;
            }

            String label = item.getLabel();

            // there is a label, lay it out first
            if (!item.hasInlineLabel() && label != null && label.trim().length() > 0) {
                // we will start a new line
                if (next) {
                    createNewRow();
                    next = false;
                }

                if (!label.trim().endsWith("")) {
                    label = label.trim() + "";
                }

                int labelWidth2 = item.fixedWidth;
                int labelHeight2 = item.fixedHeight;

                if (labelWidth2 == -1 && inline) {
                    labelWidth2 = rowAvailableWidth;
                    if (labelWidth2 < fullRowWidth) {
                        TextBreaker tb = TextBreaker.getBreaker();
                        tb.setFont( boldFont.getImpl() );
                        tb.setText( label );
                        tb.enableWordWrapping( true );
                        
                        if( !tb.doesNextWordFitInto( labelWidth2 ) ) { //if next word doesnt fit, start new row
                            createNewRow();
                            labelWidth2 = rowAvailableWidth; //reset it
                        }
                        tb.release();
                    }
                }
                
                int[] info = layoutText(label, item, boldFont, true, item.fixedWidth != -1, item.fixedHeight != -1, inline, 0, 0, labelWidth2, labelHeight2);
                labelWidth = info[0];
                labelHeight = info[1];
                
                rowLeft += labelWidth;
                rowAvailableWidth -= labelWidth;
                if (rowHeight < info[1]) {
                    rowHeight = labelHeight;
                }
                item.labelHeight = labelHeight;
            }

            // and finally the contents of the item itself
            if (item instanceof StringItem && !isButton) {
                if (next) {
                    createNewRow();
                    next = false;
                }

                int stringWidth = item.fixedWidth;
                int stringHeight = item.fixedHeight;

                //if the width is set, stop this from being painted on the last pixel
                if (stringWidth != -1) {
                    stringWidth -= 1;
                }

                if (((StringItem) item).getActualAppereanceMode() == Item.BUTTON && stringWidth == -1) {
                    stringWidth = rowAvailableWidth + labelWidth;
                }

                int[] info = layoutText(((StringItem) item).getText(), item, ((StringItem) item).getFont(), false, item.fixedWidth != -1, item.fixedHeight != -1, inline, labelWidth, labelHeight, stringWidth, stringHeight);

                if (info[2] == ONE && labelHeight != 0) { //if only one line was added and there is a label
                    if (info[0] > labelWidth) {
                        rowLeft +=  info[0] - labelWidth + 1;
                        rowAvailableWidth -= info[0] - labelWidth + 1;
                    }
                } else if (item.fixedWidth == -1 || labelHeight == 0) {
                    rowLeft += info[0];
                    rowAvailableWidth -= info[0];
                }

            } else if (inline) {
                if (i > 0 && items[i - 1].isFloating()) {
                    next = true;
                    pendingRowBreak = true;
                }

                if (next) {
                    createNewRow();
                    next = false;
                }

                Element element = new Element( this );

                element.kind = 0; // item
                element.item = item;
                element.x = rowLeft - labelWidth;
                element.y = rowTop + labelHeight;
                element.width = itemWidth;
                element.height = itemHeight;

                if (itemWidth > labelWidth) {
                    rowLeft += itemWidth - labelWidth;
                    rowAvailableWidth -= itemWidth - labelWidth;
                }

                if (rowHeight < itemHeight + labelHeight) {
                    rowHeight = itemHeight + labelHeight;
                }

                elements.addElement(element);
            } else if (item instanceof ImageItem) {
                int toggleStartIndex = floatingElements.size() - 1;

                boolean newRow = next || (((ImageItem) item).callGetLayout() & Item.LAYOUT_NEWLINE_BEFORE) > 0;

                Element element = new Element( this );

                if ((item.layoutFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_LEFT) {
                    if (i > 0 && !items[i - 1].isFloating()) {
                        newRow = true;
                    }

                    if (newRow) {
                        if (floatingElements.size() > 0) {
                            Element last = (Element) floatingElements.lastElement();

                            if ((last.item.callGetLayout() & Item.LAYOUT_CENTER) != (item.callGetLayout() & Item.LAYOUT_CENTER)) {
                                int newHeight;

                                if (last.y + last.height > rowTop + rowHeight) {
                                    newHeight = last.y + last.height;
                                } else {
                                    newHeight = rowTop + rowHeight;
                                }

                                scratchRect.set(0, newHeight, Form.maxContentWidth, itemHeight);

                                this.rowTop = newHeight;
                            }
                        } else {
                            rowTop += rowHeight;
                            scratchRect.set(0, rowTop, Form.maxContentWidth, itemHeight);
                        }

                        rowHeight = 0;

                        rowLeft = getFloatingLeftEdgeAt(scratchRect);
                        newRow = false;
                    } else if (floatingElements.size() == 0) {
                        scratchRect.set(0, rowTop + rowHeight, Form.maxContentWidth, itemHeight);
                    } else {
                        scratchRect.set(0, rowTop, Form.maxContentWidth, itemHeight);
                    }

                    int left = 1;

                    if (getFreeHSpaceForFloatingElementsAt(scratchRect) != fullRowWidth) {
                        boolean first = true, merged = false, found = false;
                        int newHeight = Integer.MAX_VALUE;
                        int minHeight = 0;

                        Element overlap = null;

                        for (int j = toggleStartIndex; j != -1; --j) {
                            Element floating = (Element) floatingElements.elementAt(j);

                            if (first) {
                                scratchRect.y = floating.y;
                                first = false;
                            }

                            int freeSpace = getFreeHSpaceForFloatingElementsAt(scratchRect);

                            boolean overlapFound = i > 0 && floating.item instanceof ImageItem && 
                            ((floating.item.callGetLayout() & Item.LAYOUT_CENTER) == (item.callGetLayout() & Item.LAYOUT_CENTER));

                            if (overlapFound) {
                                freeSpace += 8; 
                            }    
                            
                            if (itemWidth <= freeSpace && scratchRect.y < newHeight) {
                                found = true;
                                newHeight = scratchRect.y;
                                merged = overlapFound;
                                overlap = floating;
                            }

                            if (j > 0) {
                                Element lower = (Element) floatingElements.elementAt(j - 1);

                                // if the lower one's baseline is above the top of the higher one
                                // continue at the lower one's top
                                if (lower.y + lower.height <= floating.y) {
                                    scratchRect.y = lower.y;
                                } else {
                                    scratchRect.y = floating.y + floating.height;
                                }

                                // make sure the lowest floater bumps out the row correctly
                                if (floating.y + floating.height > minHeight) {
                                    minHeight = floating.y + floating.height;
                                }

                            }
                        }

                        if (found) {
                            if (merged) {
                                ((ImageItem) items[i - 1]).marginRight = 0;

                                overlap.width = items[i - 1].callPreferredWidth(-1);

                                ((ImageItem) item).marginLeft = 0;
                                itemWidth = items[i].callPreferredWidth(-1);
                            }

                            scratchRect.set(0, newHeight, Form.maxContentWidth, itemHeight);
                        } else {
                            scratchRect.set(0, minHeight, Form.maxContentWidth, itemHeight);
                        }

                        left = getFloatingLeftEdgeAt(scratchRect);

                        if (left == 0) {
                            ((ImageItem) item).marginLeft = 0;
                            itemWidth = item.callPreferredWidth(-1);
                        }
                    } else {
                        ((ImageItem) item).marginLeft = 0;
                        itemWidth = item.callPreferredWidth(-1);
                    }

                    element.x = left;
                    element.y = scratchRect.y;
                    element.width = itemWidth;
                    element.height = itemHeight;
                    element.kind = 3; // floating item
                    element.item = item;

                    // add the item 
                    floatingElements.addElement(element);

                    if (element.y + element.height > floatingBottom) {
                        floatingBottom = element.y + element.height;
                    }

                    if (view[3] < floatingBottom) {
                        view[3] = floatingBottom;
                    }

                    pendingRowBreak = (((ImageItem) item).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0;

                    newRow = newRow || pendingRowBreak;
                } // if we are floating at the right margin
                else if ((item.layoutFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_RIGHT) {
                    if (i > 0 && !items[i - 1].isFloating()) {
                        newRow = true;
                    }

                    // if we need to start a new row (because this one is not free or
                    // there is an earlier row break in force) then start a new row
                    if (newRow) {
                        if (floatingElements.size() > 0) {
                            Element last = (Element) floatingElements.lastElement();

                            if ((last.item.callGetLayout() & Item.LAYOUT_CENTER) != (item.callGetLayout() & Item.LAYOUT_CENTER)) {
                                int newHeight;

                                if (last.y + last.height > rowTop + rowHeight) {
                                    newHeight = last.y + last.height;
                                } else {
                                    newHeight = rowTop + rowHeight;
                                }

                                scratchRect.set(0, newHeight, Form.maxContentWidth, itemHeight);

                                rowTop = newHeight;
                            }
                        } else {
                            rowTop += rowHeight;
                            scratchRect.set(0, rowTop, Form.maxContentWidth, itemHeight);
                        }

                        rowHeight = 0;
                        rowLeft = getFloatingLeftEdgeAt(scratchRect);
                        newRow = false;
                    } else if (floatingElements.size() == 0) {
                        scratchRect.set(0, rowTop + rowHeight, Form.maxContentWidth, itemHeight);
                    } else {
                        scratchRect.set(0, rowTop, Form.maxContentWidth, itemHeight);
                    }

                    int right = this.getWidth() - 1; // this is index

                    if (getFreeHSpaceForFloatingElementsAt(scratchRect) != fullRowWidth) {
                        boolean first = true, merged = false, found = false;
                        int newHeight = Integer.MAX_VALUE;
                        int minHeight = 0;

                        Element overlap = null;

                        for (int j = toggleStartIndex; j != -1; --j) {
                            Element floating = (Element) floatingElements.elementAt(j);

                            if (first) {
                                scratchRect.y = floating.y;
                                first = false;
                            }

                            int freeSpace = getFreeHSpaceForFloatingElementsAt(scratchRect);

                            boolean overlapFound = i > 0 && floating.item instanceof ImageItem && ((floating.item.callGetLayout() & Item.LAYOUT_CENTER) == (item.callGetLayout() & Item.LAYOUT_CENTER));

                            if (overlapFound) {
                                freeSpace += 8;
                            }

                            if (itemWidth <= freeSpace && (scratchRect.y < newHeight)) {
                                found = true;
                                newHeight = scratchRect.y;
                                merged = overlapFound;
                                overlap = floating;
                            }

                            if (j > 0) {
                                Element lower = (Element) floatingElements.elementAt(j - 1);

                                // if the lower one's baseline is above the top of the higher one
                                // continue at the lower one's top
                                if ((lower.y + lower.height) <= floating.y) {
                                    scratchRect.y = lower.y;
                                } else {
                                    scratchRect.y = floating.y + floating.height;
                                }

                                // make sure the lowest floater bumps out the row correctly
                                if (floating.y + floating.height > minHeight) {
                                    minHeight = floating.y + floating.height;
                                }
                            }
                        }

                        if (found) {
                            if (merged) {
                                if (((ImageItem) overlap.item).marginLeft != 0) {
                                    ((ImageItem) items[i - 1]).marginLeft = 0;

                                    overlap.x += 4;

                                    overlap.width = items[i - 1].callPreferredWidth(-1);
                                }
                                
                                ((ImageItem) item).marginRight = 0;
                                itemWidth = item.callPreferredWidth(-1);
                            }
                            
                            scratchRect.set(0, newHeight, Form.maxContentWidth, itemHeight);
                        } else {
                            scratchRect.set(0, minHeight, Form.maxContentWidth, itemHeight);
                        }

                        right = getFloatingRightEdgeAt(scratchRect);

                        if (right == (getWidth() - 1)) {
                            ((ImageItem) item).marginRight = 0;
                            itemWidth = item.callPreferredWidth(-1);
                        }
                    } else {
                        ((ImageItem) item).marginRight = 0;
                        itemWidth = item.callPreferredWidth(-1);
                    }

                    element.x = right - itemWidth;
                    element.y = scratchRect.y;
                    element.width = itemWidth;
                    element.height = itemHeight;
                    element.kind = 3; // floating item
                    element.item = item;

                    // add the item 
                    floatingElements.addElement(element);

                    if (element.y + element.height > floatingBottom) {
                        floatingBottom = element.y + element.height;
                    }

                    if (view[3] < floatingBottom) {
                        view[3] = floatingBottom;
                    }

                    pendingRowBreak = (((ImageItem) item).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0;

                    newRow = newRow || pendingRowBreak;
                } else if ((item.layoutFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER) {
                    if (i > 0 && items[i - 1].isFloating()) {
                        newRow = true;

                        // and we are now waiting for a break
                        pendingRowBreak = true;
                    }

                    // start a new row unless the previous item is a centered image as well
                    boolean nextRow = newRow || !(i <= 0 || (items[i - 1] instanceof ImageItem && (items[i - 1].callGetLayout() & Item.LAYOUT_CENTER) == (item.callGetLayout() & Item.LAYOUT_CENTER)));

                    // images next to each other share the space of their margins
                    int effectiveSpace = rowAvailableWidth;

                    if (i > 0 && items[i - 1] instanceof ImageItem && (items[i - 1].callGetLayout() & Item.LAYOUT_CENTER) == (item.callGetLayout() & Item.LAYOUT_CENTER)) {
                        effectiveSpace += 7;
                    }

                    if (nextRow || itemWidth > effectiveSpace) {
                        createNewRow();

                        // center it within the row
                        element.x = (fullRowWidth - itemWidth) / 2;
                        element.y = rowTop;
                        element.width = itemWidth;
                        element.height = itemHeight;
                        element.kind = 3; // floating item
                        element.item = item;
                    } else {
                        if (rowLeft == 1) { // needed for when table rows start with a center aligned Item
                            element.x = rowLeft+(effectiveSpace / 2) - (itemWidth / 2);
                        } else {
                           element.x = rowLeft - (itemWidth / 2); 
                        }

                        element.y = rowTop;
                        element.width = itemWidth;
                        element.height = itemHeight;
                        element.kind = 3; // floating item
                        element.item = item;

                        ((ImageItem) item).marginLeft = 0;

                        // shift the centered images already on this row to the left
                        int j = elements.size() - 1;
                        if (j >= 0) {
                            for (; j >= 0 && ((Element) elements.elementAt(j)).kind == 3
                                    && (((Element) elements.elementAt(j)).item.callGetLayout() & Item.LAYOUT_CENTER)
                                    == (item.callGetLayout() & Item.LAYOUT_CENTER); --j) {
                                Element e = (Element) elements.elementAt(j);

                                if (e.y != rowTop) {
                                    break;
                                }
                                e.x -= (itemWidth / 2);
                            }
                        }
                    }

                    rowLeft = (element.x + element.width);
                    rowAvailableWidth -= element.width;

                    if (rowHeight < itemHeight) {
                        rowHeight = itemHeight;
                    }
                } else {
                    if (i > 0 && items[i - 1].isFloating()) {
                        newRow = true;
                        pendingRowBreak = true;
                    }

                    // two images with default layout next to each other share their margins
                    boolean layoutErp = i > 0 && items[i - 1].layoutFlags == 0 && item.layoutFlags == 0 && items[i - 1] instanceof ImageItem;
                    if(layoutErp) {
                        rowAvailableWidth += 7;
                    }
                    
                    if(itemWidth > rowAvailableWidth) newRow = true;
                    
                    if (newRow) {
                        createNewRow();

                        //the leftmost item has no left margin
                        ((ImageItem) item).marginLeft = 0;
                        int preferredWidth = item.callPreferredWidth(-1);
                        
                        element.x = rowLeft;
                        element.y = rowTop;
                        element.width = preferredWidth;
                        element.height = itemHeight;
                        element.kind = 3; // floating item
                        element.item = item;
                        
                    } else {
                        if (layoutErp) {
                            ((ImageItem) item).marginLeft = 0;
                            
                            ((ImageItem) items[i - 1]).marginRight = 0;
     
                            Element lastElement = (Element)this.elements.lastElement();
                            lastElement.width = items[i - 1].callPreferredWidth(-1);
                     
                            //fix up the row last info
                            rowLeft = lastElement.x + lastElement.width;
                            itemWidth = item.callPreferredWidth(-1);
                            
                        } else if(rowLeft == 1) { //beginning of line
                            //the leftmost item has no left margin
                            ((ImageItem) item).marginLeft = 0;
                            itemWidth = item.callPreferredWidth(-1);
                        }

                        element.x = rowLeft;
                        element.y = rowTop;
                        element.width = itemWidth;
                        element.height = itemHeight;
                        element.kind = 3; // floating item
                        element.item = item;

                    }
                    
                    rowLeft = (element.x + element.width);
                    rowAvailableWidth -= element.width;

                    if (rowHeight < itemHeight) {
                        rowHeight = itemHeight;
                    }
                }

                next = (((ImageItem) item).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0;
                elements.addElement(element);
            } else {
                if (i > 0 && items[i - 1].isFloating()) {
                    next = true;

                    // and we are now waiting for a break
                    pendingRowBreak = true;
                }

                if (next) {
                    createNewRow();
                }

                Element element = new Element( this );
                    
                element.x = rowLeft-labelWidth;
                element.y = rowTop + labelHeight;
                element.width = itemWidth;
                element.height = itemHeight;                        
                element.item = item;
                element.kind = 0; // item
                elements.addElement(element);

                if (rowHeight < element.height + labelHeight) {
                    rowHeight = element.height + labelHeight;
                }

                // and force the next item to start a new row
                next = true;
            }

            item.lastElementIndex = elements.size() - 1;
            item.updateBounds();

        } // for each item

        // make sure to do justfications by calling create row
        createNewRow();
    }
    
    
    /**
     * Breaks a text into line elements
     * @param text
     * @param item
     * @param font
     * @param isLabel
     * @param fixedWidth
     * @param fixedHeight
     * @param inline
     * @param offX
     * @param offY
     * @param layoutAvailW
     * @param layoutAvailH
     * @return the width, the height, the line count and whether a new line was pending
     */
    private int[] layoutText(String text, Item item, Font font, boolean isLabel, boolean fixedWidth, boolean fixedHeight, boolean inline, int offX, int offY, int layoutAvailW, int layoutAvailH) {
        
        int elementX = rowLeft - offX;
        int elementY = rowTop + offY;
        int availWidth = layoutAvailW != -1 ? layoutAvailW : rowAvailableWidth + offX;
        int elementW = 0;
        int height = offY;
        int lineCount = 0;
        boolean first = true;
        boolean firstCall = true;
        
        if (text != null) {
            int fontHeight = font.getHeight();
            scratchRect.set( elementX, elementY, availWidth, fontHeight);
            
            if (elementX == 1) {
                elementX = getFloatingLeftEdgeAt( scratchRect );
                scratchRect.x = elementX;
            }
    
            //get the free horizontal space for the floating elements at the current line
            int freeHSpace = getFreeHSpaceForFloatingElementsAt(scratchRect);
            
            TextBreaker tb = TextBreaker.getBreaker();
            tb.setFont( font.getImpl() );
            tb.setText( text );
            tb.enableWordWrapping( true );

            int labelOffX = 0;
            int labelOffY = 0;

            if (isLabel) {
                labelOffX = item.getLabelOffset(0);
                labelOffY = item.getLabelOffset(ONE_INDEX);
            }
            
            int nextLineSize = font.getHeight();
            
            boolean something = true;
            
            while(something) {
                String str;
                //while we still have a line to add
                while( ( str = tb.getNextLine(freeHSpace - labelOffX))!=null ) {
                    nextLineSize = font.getHeight();
                    
                    if (first) {
                        if (firstCall) {
                            nextLineSize += labelOffY;
                        } else {
                            labelOffY = 0;
                        }
                        height += nextLineSize;

                        // make sure that we crop the text here
                        if (fixedHeight && height + nextLineSize > layoutAvailH - item.callMinimumHeight()) {
                            something = false;
                        }
                        lineCount++;
                        first = false;
                    }

                    // make the row height as big as the new height
                    if (rowHeight < height) {
                        rowHeight = height;
                    }

                    // construct an element for this line
                    Element e = new Element(this);
                    
                    e.kind = isLabel ? 4 : 1; // label or text
                    e.item = item;

                    if (something) {
                        e.text = str;
                    } else {
                        e.text = TextBreaker.getTruncatedString(
                            (str+tb.getRemainingText()).toCharArray(), 
                            font.getImpl(),
                            freeHSpace - labelOffX
                        );
                    }

                    e.x = elementX;
                    e.y = elementY;
                    e.width = font.stringWidth(str) + labelOffX;
                    e.height = nextLineSize;
                    
                    if(inline) {
                        e.width++;
                    }

                    e.textOffsetX = labelOffX;
                    e.textOffsetY = labelOffY;

                    e.visible = isLabel || firstCall || !inline;

                    //store the row
                    elements.addElement(e);

                    if (e.width > elementW) {
                        elementW = e.width;
                    } 
                    
                    if (something && (tb.getRemainingText() != null || tb.lastLineEndedToLineBreak())) {
                        if (layoutAvailW == -1) {
                            if (firstCall) {
                                int keepLayoutFlags = item.layoutFlags;
                                
                                item.layoutFlags = keepLayoutFlags | Item.LAYOUT_BOTTOM;
                                
                                createNewRow();
                                
                                item.layoutFlags = keepLayoutFlags;
                                
                            } else createNewRow();
                            height = 0;
                            elementW = 0;
                            elementY = rowTop;

                            scratchRect.set( 0, elementY, maxContentWidth, nextLineSize );
                        
                            elementX = getFloatingLeftEdgeAt( scratchRect );
                            scratchRect.x = elementX;

                            freeHSpace = getFreeHSpaceForFloatingElementsAt(scratchRect);
                        } else {
                            elementY += nextLineSize;
                            elementX = rowLeft - offX;
                            
                            scratchRect.set( 0, elementY, maxContentWidth, nextLineSize );
                        
                            if (elementX == 1) {
                                elementX = getFloatingLeftEdgeAt( scratchRect );
                                scratchRect.x = elementX;
                            }

                            freeHSpace = layoutAvailW;
                        }
                        first = true;
                    } else {
                        freeHSpace -= e.width;
                        elementX += e.width;
                    }

                    firstCall = false;
                    
                    //reenable formatting
                    tb.enableWordWrapping(true);
                }

                if (tb.getRemainingText() == null) {
                    break;
                }

                if (layoutAvailW == -1) {
                    int newTop = this.rowTop + this.rowHeight + 2;
                    
                    scratchRect.set( 0, newTop, maxContentWidth, nextLineSize);
                
                    int left = getFloatingLeftEdgeAt( scratchRect );
                    scratchRect.x = left;
                    
                    int nextFreeHSpace = getFreeHSpaceForFloatingElementsAt(scratchRect);

                    // a word too long for the next line is broken without wrapping
                    if (font.charWidth(tb.getRemainingText().charAt(0)) < nextFreeHSpace && !tb.doesNextWordFitInto(nextFreeHSpace)) {
                        tb.enableWordWrapping(false);
                        continue; 
                    }

                    if (rowHeight < font.getHeight()) {
                        rowHeight = font.getHeight();
                    }
                    
                    if (firstCall) {
                        int keepLayoutFlags = item.layoutFlags;
                        
                        item.layoutFlags = keepLayoutFlags | Item.LAYOUT_BOTTOM;
                        
                        createNewRow();
                        
                        item.layoutFlags = keepLayoutFlags;
                        
                    } else createNewRow();

                    height = 0;
                    elementW = 0;
                    elementY = rowTop;
                    
                    scratchRect.set( 0, elementY, maxContentWidth, nextLineSize );
                
                    elementX = getFloatingLeftEdgeAt( scratchRect );
                    scratchRect.x = elementX;

                    freeHSpace = getFreeHSpaceForFloatingElementsAt(scratchRect);
                    
                    first = true;
                    continue;
                }

                if (!tb.doesNextWordFitInto(freeHSpace - labelOffX)) {
                    tb.enableWordWrapping(false);
                    continue; 
                }

                elementY += nextLineSize;
                elementX = rowLeft - offX;

                scratchRect.set( 0, elementY, maxContentWidth, nextLineSize );

                if (elementX == 1) {
                    elementX = getFloatingLeftEdgeAt( scratchRect );
                    scratchRect.x = elementX;
                }

                freeHSpace = layoutAvailW;

                first = true;
            }
            tb.release();
        }
        

        if ( fixedWidth ) {
            elementW = (layoutAvailW != -1) ? layoutAvailW : elementW;
        }

        
        scratchRect.set( 0, elementY, maxContentWidth, font.getHeight() );
        
        int updateElementX = getFloatingLeftEdgeAt( scratchRect );
        
        if (updateElementX != 1)
            rowLeft += updateElementX; //add the floating on that row

        return new int[] {elementW, height, lineCount, first ? 1 : 0};
    }    

    /**
     * Closes the current row, aligning its elements, and starts a new one
     */
    private void createNewRow() {
        if (rowHeight > 0 || pendingRowBreak) {
            int endIndex;

            endIndex = elements.size() - 1;

            try {
                if ( pendingRowBreak ) {
                    rowTop = getAbsoluteBottomY();
                    pendingRowBreak = false;
                }  else {
                    rowHeight = layoutRowHorizontal(rowStartIndex, endIndex, rowAvailableWidth, rowHeight);

                    layoutRowVertical(rowStartIndex, endIndex, rowHeight);

                    rowTop += rowHeight;
                    
                    if (this.itemCount > 1) {
                        //add 2 pixels
                        rowTop+=2;
                    }
                }

                if (view[3] < rowTop) {
                    view[3] = rowTop;
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            
            rowLeft = 1;
            rowHeight = 0;
            rowStartIndex = endIndex + 1;
            rowAvailableWidth = fullRowWidth;
            
            view[2] = maxContentWidth;
        }
    }

    /**
     * Return the absolute Y position of the lowest point of any content added thus far,
     * the larger of the floating bottom and the bottom of the current row.
     *
     * @return
     */
    private int getAbsoluteBottomY() {
        int bottom = 0;

        bottom = (floatingBottom > (rowTop + rowHeight)) ? floatingBottom : (rowTop + rowHeight);

        return bottom;
    }

    /**
     * Layout a row of elements horizontally, moving right and center aligned elements
     *
     * @param start
     * @param end
     * @param availWidth
     * @param rowHeight
     */
    private int layoutRowHorizontal(int start, int end, int availWidth, int rowHeight) {
        if (availWidth == 0) {
            return rowHeight;  // nothing to do
        }

        Element element;

        // move the right aligned elements at the end of the row to the right edge
        for (; start <= end; --end) {
            element = (Element) elements.elementAt(end);

            if (!element.item.isFloating() && (element.item.callGetLayout() & Item.LAYOUT_2) > 0) {
                if ((element.item.callGetLayout() & Item.LAYOUT_CENTER) != Item.LAYOUT_RIGHT) {
                    break;
                }
                element.x += availWidth;
                element.item.updateBounds();
            }
        }

        int canary = (availWidth / 2);

        // shift the center aligned elements of the remaining set by half the free width
        for (; start <= end; ++start) {
            element = (Element) elements.elementAt(start);

            if ((element.item.callGetLayout() & Item.LAYOUT_2) > 0) {
                int alignment = element.item.callGetLayout() & Item.LAYOUT_CENTER;

                if (alignment != Item.LAYOUT_LEFT) {
                    if (alignment != Item.LAYOUT_CENTER) {
                        return rowHeight;
                    }
                    element.x += canary;
                    element.item.updateBounds();
                }
            }
        }

        return rowHeight;
    }

    /**
     * Aligns the elements of a row vertically and moves the floating elements below the row top
     * by the largest shift
     */
    private void layoutRowVertical(int startIndex, int endIndex, int rowHeight) {
        int max = 0;

        for (int i = startIndex; i <= endIndex; ++i) {
            if (((Element) elements.elementAt(i)).item.isFloating()) {
                continue;   // don't count floating elements in a row
            }

            int heightV = ((Element) elements.elementAt(i)).height;
            int j = i;

            Item owner = ((Element) elements.elementAt(i)).item;

            // sum up the heights of the consecutive elements of the same item
            while (i + 1 <= endIndex && ((Element) elements.elementAt(i + 1)).item == owner)
            {
                heightV += ((Element) elements.elementAt(i + 1)).height;
                i++;
            }

            for (int k = j; k <= i; ++k) {
                Element e = (Element) elements.elementAt(k);

                if (e.visible == false) {
                    continue;
                }

                int minV = 0;

                switch (e.item.callGetLayout() & Item.LAYOUT_VCENTER) {
                    case Item.LAYOUT_BOTTOM:
                        {
                            int diff = rowHeight - heightV;
                            if (diff > 0) {
                                e.y += diff;
                                minV = diff;
                            }
                            break;
                        }
                    case Item.LAYOUT_VCENTER:
                        {
                            int diff = rowHeight - heightV;
                            if (diff > 0) {
                                e.y += diff / 2;
                                minV = diff / 2;
                            }
                            break;
                        }
                    default:
                        break;
                }

                if (minV > max) {
                    max = minV;
                }
            }
        }

        for (int i = 0; i < floatingElements.size(); ++i) {
            Element e = (Element) floatingElements.elementAt(i);

            if (e.y >= this.rowTop) {
                e.y += max;
            }
        }
    }

    int getFreeHSpaceForFloatingElementsAt(Rect bounds) {
        int left;

        left = getFloatingLeftEdgeAt(bounds);

        return getFloatingRightEdgeAt(bounds) - left;
    }

    /**
     * @param bounds the area to check
     * @return the right edge of the left floating elements intersecting the area, at least 1
     */
    int getFloatingLeftEdgeAt(Rect bounds) {
        int left;
        Element o;

        left = 0;

        int i, size;
        size = floatingElements.size();
        
        for (i = 0; i < size; ++i) {
            o = (Element) floatingElements.elementAt(i);

            if ( ( o.item.layoutFlags & Item.LAYOUT_CENTER ) != Item.LAYOUT_RIGHT ) 
            {
                if ( bounds.intersects( o ) ) 
                {
                    if ( o.x + o.width > left ) {
                        left = o.x + o.width;
                    }
                }
            }
        }

        
        if(left<bounds.x) left = bounds.x;
        
        if (left==0) {
            return 1;
        }
        return left;
    }

    /**
     * @param bounds the area to check
     * @return the left edge of the right floating elements intersecting the area
     */
    int getFloatingRightEdgeAt(Rect bounds) {
        int right;
        Element o;

        right = this.getWidth();

        int i, size;
        size = floatingElements.size();
        
        for (i = 0; i < size; ++i) {
            o = (Element) floatingElements.elementAt(i);

            if ( ( o.item.layoutFlags & Item.LAYOUT_CENTER ) == Item.LAYOUT_RIGHT ) {
                if ( bounds.intersects( o ) ) 
                {
                    if ( o.x < right )
                        right = o.x;
                }                
            }
        }

        
        if(right > bounds.x + bounds.width)
            right = bounds.x + bounds.width;
        
        if (right == maxContentWidth)
            return right-1;
        
        else
        return right;
    }

    Command[] getInternalCommands() {
        if (this.focusedIndex < 0) {
            return super.getInternalCommands();
        }
        // pass it up the item-chain
        return this.items[this.focusedIndex].getInternalCommands();
    }

    void launchInternalCommand(Command cmd) {
        if (this.focusedIndex < 0) {
            super.launchInternalCommand(cmd);
            return;
        }
        this.items[this.focusedIndex].launchInternalCommand(cmd);
    }

    ItemStateListener getItemStateListener() {
        return itemStateListener;
    }

    Item getCurrentItem() {
        return (focusedIndex < 0) ? null : items[focusedIndex];
    }

    void callInvalidate(Item item) {
        
        if (!paintDelegate.isShown()) {
            return;
        }
        
        synchronized( Display.LCDUILock ) {
            layout();
        }
                
        repaintContents();
        
        traverse( 0 );
    }
    
    void callItemStateChanged(Item item) {
        ItemStateListener listener = itemStateListener;
        
        if (listener == null || item == null) {
            return;
        }
        
        try {
            synchronized( Display.calloutLock ) {
                listener.itemStateChanged(item);
            }
        }
        catch(Throwable t) {
            Display.handleThrowable(t);
        }
    }

    private int insertImpl(int itemNumber, Item item) {
        if (currentIndex >= itemNumber || currentIndex == -1) {
            currentIndex++;
        }
        if (focusedIndex >= itemNumber) {
            focusedIndex++;
        }
        
        //make space for item
        if (items.length == itemCount) {
            Item[] newItemArr = new Item[itemCount + 4];
            System.arraycopy(items, 0, newItemArr, 0, itemNumber);
            System.arraycopy(items, itemNumber, newItemArr, itemNumber + 1, itemCount - itemNumber);
            items = newItemArr;
        } else if (itemNumber != itemCount) {
            //move the items a position up
            System.arraycopy(items, itemNumber, items, itemNumber + 1, itemCount - itemNumber);
        }
        
        itemCount++;
        items[itemNumber] = null;
        setImpl(itemNumber, item);
        
        layout();
        
        callRepaint();
        repaintContents();
        return itemNumber;
    }

    private void setImpl(int itemNumber, Item item) {
        Item oldItem = items[itemNumber];
        
        if (oldItem != null) {
            oldItem.setOwner(null);
        }
        
        item.setOwner(this);
        items[itemNumber] = item;
        
            
        invalidate( null ); //full invalidate
    }

    private void printBounds(int[] bounds) {
         System.out.println( "" + bounds[0] + decodeString("") + bounds[1] + decodeString("") + bounds[2] + 
                         decodeString("") + bounds[3] + "" );
    }

    private void printBounds(Rect rect) {
         System.out.println( "" + rect.x + decodeString("") + rect.y + decodeString("") + rect.width + 
                         decodeString("") + rect.height + "" ); 
    }

    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        
        int i = 0;
        
        boolean checkEnd = chars.length > 1;
        
        for (;;) {
            if ( checkEnd ) {
                if ( i < chars.length ) {
                    checkEnd = false;
                    continue;
                } else {
                    return new String( chars );
                }
            }
            chars[ i ] = ( char ) ( chars[ i ] ^ ( i % 5 == 0 ? 0x4d : (i % 5 == 1 ? 0x6c : (i % 5 == 2 ? 0x21 : (i % 5 == 3 ? 0x39 : 0x2d))) ) );
            ++i;
            checkEnd = true;
        }
    }
}
