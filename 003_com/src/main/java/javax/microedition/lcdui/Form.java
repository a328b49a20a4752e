package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.InterceptorManager;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.concept.ui.widgets.Rect;
import com.nokia.phone.sdk.concept.ui.widgets.Scrollbar;

import java.util.Vector;

/**
 * A <code>Screen</code> that holds a list of <code>Items</code> and lays them
 * out in rows, with support for floating <code>ImageItems</code>.
 */
public class Form extends Screen {

	static final int	NO_ANCHOR		= 0, ANCHOR_LEFT = 1;

	static final int	contentWidth	= Device.getDisplayWidth() - 4;

	static final int	FLAG_ONE		= 1;

	static Font			boldFont		= Font.getFont(0, Font.STYLE_BOLD, 0);

	static Font			plainFont		= Font.getFont(0, Font.STYLE_PLAIN, 0);

	static Font			smallFont		= Font.getFont(0, Font.STYLE_UNDERLINED, 0);

	static int			emptyTextWidth	= Form.boldFont.stringWidth(xorTransform(""));

	Vector				elements		= new Vector();

	static final int	KIND_FLOATING	= 3;

	static final int	ROW_GAP			= 48;

	// Traverse state: 0 = form traversal, 2 = traversal inside the current item
	private int			traverseState;

	private static final int	LAYOUT_NONE				= 0;

	private static final int	ITEM_TRAVERSE_STATE		= 2;

	// Form traverse
	private int			traverseIndex	= -1;

	// Form focus
	private int			focusIndex		= -1;

	// When set, elements are painted even if they lie outside the clip
	private boolean		needsRepaint	= true;

	// Bounds of the current item's internal traversal, in form coordinates
	private int[]		itemBounds;

	// An array of all the items that are part of this Form
	private static final int	INITIAL_CAPACITY	= 4;

	private Item[]		items;

	private int			itemCount;

	// ItemStateListener
	private ItemStateListener	itemStateListener;

	// Set when a pointer press hit the focused item, so that release and drag are passed on
	private boolean			pointerDown;

	// The scrollbar for this Form
	private Scrollbar		scrollbar		= new Scrollbar(false, true);

	// List of floating elements, for the layout algorithm
	private Vector			floatingElements				= new Vector();

	// Bottom edge of the lowest floating element in the form, for the layout algorithm
	private int				floatingBottom					= 0;

	// Layout state of the row being built
	int						contentTop						= 0, contentLeft = 0, remainingWidth = 0, rowHeight = 0, rowWidth = 0, rowStartIndex = 0;

	// Are we supposed to start on a new row?
	boolean					pendingNewRow					= false;

	// A temporary Rect for use in the layout algorithm, re-used whenever possible
	Rect					floatRect						= new Rect();

	/**
	 * Creates a new, empty <code>Form</code>, with the specified title.
	 * @param title the title of the <code>Form</code>
	 */
	public Form(String title) {
		this(title, null);
	}

	/**
	 * Creates a new <code>Form</code>, with the specified title and
	 * populated with the specified items.
	 * @param title the title of the <code>Form</code>
	 * @param items the array of items
	 * @exception IllegalStateException if any item in array is already in
	 * use by another <code>Form</code>
	 */
	public Form(String title, Item[] items) {
		super(title);
		synchronized (Display.LCDUILock) {
			// The itemBounds array is used for itemTraverse
			itemBounds = new int[4];

			if (items == null) {
				this.items = new Item[INITIAL_CAPACITY];
				return;
			}
			this.items = new Item[(items.length > INITIAL_CAPACITY ? items.length : INITIAL_CAPACITY)];

			// Sanity-check the items...
			for (int i = 0; i < items.length; i++) {
				if (items[i].getOwner() != null) {
					throw new IllegalStateException();
				}
			}

			// and set them up
			itemCount = items.length;
			for (int i = 0; i < itemCount; i++) {
				items[i].setOwner(this);
				this.items[i] = items[i];
			}
		}
	}

	/**
	 * Appends the specified item to the form. The item is added to the end of
	 * the form, after any existing items.
	 * @param item  the item to add
	 * @return the assigned index of the item
	 * @throws java.lang.NullPointerException if the item is null
	 * @throws java.lang.IllegalStateException  if item is already part of a <code>Form</code> object
	 * @see #insert(int, Item)
	 */
	public int append(Item item) {
		synchronized (Display.LCDUILock) {
			// Sanity-check the owner...
			if (item.getOwner() != null) {
				throw new IllegalStateException();
			}

			return insertImpl(itemCount, item);
		}
	}

	/**
	 * Appends the specified string to the form.
	 * The string will be wrapped as a <code>StringItem</code> and added to
	 * the end of the form, after any existing items.
	 * @param str the string to add
	 * @return the assigned index of the item
	 * @throws java.lang.NullPointerException if str is null
	 * @see #append(Item)
	 */
	public int append(String str) {
		if (str == null) {
			throw new NullPointerException();
		}
		synchronized (Display.LCDUILock) {
			return insertImpl(itemCount, new StringItem(null, str));
		}
	}

	/**
	 * Appends the specified image to the form.
	 * The image will be wrapped as an <code>ImageItem</code> and added to
	 * the end of the form, after any existing items.
	 * @param img the image to add
	 * @return the assigned index of the item
	 * @throws java.lang.NullPointerException if img is null
	 */
	public int append(Image img) {
		if (img == null) {
			throw new NullPointerException();
		}
		synchronized (Display.LCDUILock) {
			return insertImpl(itemCount, new ImageItem(null, img, 0, null));
		}
	}

	/**
	 * Inserts the specified item into the form at
	 * the position specified by the index parameter.  Items at and
	 * after the insertion point are shifted toward the end of the
	 * form to make room.
	 * @param index  the position in the form where <CODE>item</CODE> is to be
	 * inserted
	 * @param item   the item to insert
	 * @exception IndexOutOfBoundsException if index is invalid
	 * @exception NullPointerException if <CODE>item</CODE> is null
	 * @exception IllegalStateException if <CODE>item</CODE> is already in use
	 */
	public void insert(int index, Item item) {
		synchronized (Display.LCDUILock) {
			// Sanity-check the item's owner...
			if (item.getOwner() != null) {
				throw new IllegalStateException();
			}

			// Sanity-check the index...
			if (index < 0 || index > itemCount) {
				throw new IndexOutOfBoundsException();
			}

			insertImpl(index, item);
		}
	}

	/**
	 * Deletes the item at the given position.
	 * The size of the form is reduced by one.
	 * The index of any item originally positioned after the deleted
	 * item is reduced by one.
	 * @param itemNum the index of item to delete
	 * @throws java.lang.IndexOutOfBoundsException if itemNum is invalid
	 */
	public void delete(int itemNum) {
		synchronized (Display.LCDUILock) {
			// Sanity-check the index.
			if (itemNum < 0 || itemNum >= itemCount) {
				throw new IndexOutOfBoundsException();
			}

			// Remove the item
			items[itemNum].setOwner(null);

			itemCount--;

			// If we just deleted the traversed item, reset traverseState.
			if (traverseIndex == itemNum) {
				traverseState = 0;
			}

			// Move the traverse index along with the shifted items
			if (traverseIndex > itemNum || traverseIndex == itemCount) {
				traverseIndex--;
			}

			// Also move the focus
			if (focusIndex > itemNum || focusIndex == itemCount) {
				focusIndex--;
			}
			// Shift the array
			if (itemNum < itemCount) {
				System.arraycopy(items, itemNum + 1, items, itemNum, itemCount - itemNum);
			}

			// If the focus is on a non-focusable item - move upwards
			while ((focusIndex != -1) && !items[focusIndex].isFocusable()) {
				focusIndex--;
			}

			// Clean the last item
			items[itemCount] = null;

			// Potentially shrink the array
			if (itemCount == 0 && items.length > INITIAL_CAPACITY) {
				items = new Item[INITIAL_CAPACITY];
			}

			invalidate(null);
		}
	}

	/**
	 * Deletes all of the items from the form.
	 */
	public void deleteAll() {
		synchronized (Display.LCDUILock) {
			if (itemCount == 0) {
				return; // Do nothing if there's nothing to do
			}

			// Remove the items
			for (int i = 0; i < itemCount; i++) {
				items[i].setOwner(null);
				items[i] = null;
			}

			// Potentially shrink the array
			if (items.length > INITIAL_CAPACITY) {
				items = new Item[INITIAL_CAPACITY];
			}

			itemCount = 0;

			// Reset traverse state
			traverseState = 0;
			traverseIndex = -1;
			focusIndex = -1;

			invalidate(null);
		}
	}

	/**
	 * Replaces an item in the form with another item.
	 * @param itemNum the item to set
	 * @param item the new item
	 * @throws java.lang.IndexOutOfBoundsException if itemNum is invalid
	 * @throws java.lang.NullPointerException if item is null
	 * @throws java.lang.IllegalStateException if item is already owned by a <code>Form</code>
	 */
	public void set(int itemNum, Item item) {
		synchronized (Display.LCDUILock) {
			// Sanity-check the item's owner...
			if (item.getOwner() != null) {
				throw new IllegalStateException();
			}

			// Sanity-check the index...
			if (itemNum < 0 || itemNum >= itemCount) {
				throw new IndexOutOfBoundsException();
			}

			setImpl(itemNum, item);
		}
	}

	/**
	 * Gets the item at the given position.
	 * @param itemNum the number of item to get
	 * @return an <CODE>Item</CODE> at a given index
	 * @throws java.lang.IndexOutOfBoundsException if itemNum is invalid
	 */
	public Item get(int itemNum) {
		synchronized (Display.LCDUILock) {
			// Sanity-check the index.
			if (itemNum < 0 || itemNum >= itemCount) {
				throw new IndexOutOfBoundsException();
			}

			return items[itemNum];
		}
	}

	/**
	 * Sets an <code>ItemStateListener</code> for this <code>Form</code>,
	 * replacing any previous <code>ItemStateListener</code>.
	 * <CODE>null</CODE> removes the listener.
	 * @param iListener the new listener, or null to remove it
	 */
	public void setItemStateListener(ItemStateListener iListener) {
		synchronized (Display.LCDUILock) {
			itemStateListener = iListener;
		}
	}

	/**
	 * Returns the number of items in the form.
	 * @return the size of this <CODE>Form</CODE>
	 */
	public int size() {
		return itemCount;
	}

	/**
	 * Returns the width in pixels of the area available for content.
	 * @return the width of the content area
	 */
	public int getWidth() {
		return viewport[2];
	}

	/**
	 * Returns the height in pixels of the area available for content.
	 * @return the height of the content area
	 */
	public int getHeight() {
		return viewport[3];
	}

	void callPaint(Graphics g, Object previous) {
		super.callPaint(g, previous);

		if (itemCount <= 0) {
			// paint the empty form message if we have no items
			String			emptyForm	= new String(xorTransform(""));

			g.setColor(Device.FG_COLOR);
			g.setFont(Font.getFont(0, Font.STYLE_BOLD, 0));
			g.drawString(emptyForm, Device.getDisplayWidth() / 2, 44, Graphics.HCENTER | Graphics.BASELINE);
			if (paintDelegate == Form.this) {
				scrollbar.clear();
			}
			return;
		}

		// Set the clip appropriately so we don't paint over our borders.
		g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);

		// Clear the previous content when painting directly
		if (previous == null && clear) {
			g.setColor(Device.BG_COLOR);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			g.setColor(Device.FG_COLOR);
		}
		try {
			if (itemCount == 0) {
				return;
			}

			int[] clip = new int[4];
			clip[0] = g.getClipX();
			clip[1] = g.getClipY();
			clip[2] = g.getClipWidth();
			clip[3] = g.getClipHeight();
			if (clip[1] + clip[3] <= viewport[1]) {
				return;
			}
			for (int i = 0; i < elements.size(); i++) {
				paintElement(((Element) elements.elementAt(i)), g, clip, false);
			}

			/* Draw focus rectangle */
			if (focusIndex >= 0 && paintDelegate == Form.this && Form.this.items[focusIndex].wantsFocusRect()) {
				int focusX = Form.this.items[focusIndex].bounds[0] + viewport[0] - view[0];
				int focusY = Form.this.items[focusIndex].bounds[1] + viewport[1] - view[1];
				g.clipRect(focusX, focusY, Form.this.items[focusIndex].bounds[2], Form.this.items[focusIndex].bounds[3]);
				paintFocusRectangle(g, focusX, focusY);
				// restore clip
				g.setClip(clip[0], clip[1], clip[2], clip[3]);
			}
		} catch (Throwable t) {
			// painting errors are ignored
		}
		if (paintDelegate == Form.this) {
			scrollbar.paint(g.getImpl(), g.getHeight(), view[3], view[1], view[3] - g.getHeight());
		}
	}

	void paintFocusRectangle(Graphics g, int focusX, int focusY) {
		g.setColor(Device.BG_H_COLOR);
		// depends on item...
		if (Form.this.items[focusIndex] instanceof CustomItem) {
			g.drawRect(focusX, focusY + Form.this.items[focusIndex].labelHeight, Form.this.items[focusIndex].bounds[2] - 1, Form.this.items[focusIndex].bounds[3] - 1
					- Form.this.items[focusIndex].labelHeight);
		} else if (Form.this.items[focusIndex] instanceof ImageItem) {
			g.drawRect(focusX, focusY, Form.this.items[focusIndex].bounds[2] - 1, Form.this.items[focusIndex].bounds[3] - 1);
		}
		g.setColor(Device.FG_COLOR);

	}

	void paintElement(Element e, Graphics g, int[] clip, boolean canvasBG) {
		g.setFont(Font.getDefaultFont());
		if (e.item.bounds == null) {
			return;
		}
		// convert to view coordinates
		int x = e.x + viewport[0] - view[0];
		int y = e.y + viewport[1] - view[1];

		if ((y + e.height >= clip[1]) && (y <= clip[1] + clip[3]) || needsRepaint) {
			// Determine if this element is offscreen (needed below)
			boolean isOffscreen = false;

			if (e.item.bounds[1] > view[1] + viewport[3]) {
				isOffscreen = true;
			}
			else if (e.item.bounds[1] + e.item.bounds[3] < view[1]) {
				isOffscreen = true;
			}

			// Keep the element from drawing outside its own area
			g.clipRect(x, y, e.width, e.height);

			if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
				// Notify the element for showing
				if (!e.item.shown && !isOffscreen) {
					e.item.callShowNotify();

					/* UI Interceptor related code BEGIN */
					UIInterceptor uiInterceptor = InterceptorManager.getInstance().getUIInterceptor(e.item);
					if (uiInterceptor != null) {
						uiInterceptor.setVisible(true);
					}
					/* UI Interceptor related code END */
				}

				// Notify the custom item of being resized
				if (e.item.sizeDirty || (e.item instanceof CustomItem)) {
					e.item.callSizeChanged(e.width, e.height);
					e.item.sizeDirty = false;
				}

				g.translate(x, y);

				if (canvasBG && clear) {
					g.setColor(Device.BG_COLOR);
					g.fillRect(0, 0, e.width, e.height);
					g.setColor(Device.FG_COLOR);
				}

				if (e.kind == 0 || e.kind == KIND_FLOATING) {
					// Items paint themselves in the translated coordinate system
					e.item.callPaint(g, e.width, e.height);
				}
				else {
					g.setColor(Device.FG_COLOR);

					if (e.kind == 4) {
						// label text
						g.setColor(Device.FG_COLOR);
						g.setFont(boldFont);
						g.drawString(e.text, e.textX, e.textY, 0);
					}
					else {
						if (e.item instanceof StringItem && ((StringItem) e.item).getActualAppereanceMode() == Item.HYPERLINK) {
							g.setFont(smallFont);
							if (e.item.highlighted) {
								g.setColor(Device.BG_H_COLOR);
								g.fillRect(0, 0, e.width, smallFont.getHeight());
								g.setColor(Device.FG_H_COLOR);
							}
							else {
								g.setColor(255);
							}
						}
						else {
							g.setColor(Device.FG_COLOR);
							g.setFont(plainFont);
						}
						g.drawString(e.text, 0, 0, 0);
					}
				}
			}
			else {
				// Notify the element for hiding
				if (e.item.shown && isOffscreen) {
					e.item.callHideNotify();

					/* UI Interceptor related code BEGIN */
					UIInterceptor uiInterceptor = InterceptorManager.getInstance().getUIInterceptor(e.item);
					if (uiInterceptor != null) {
						uiInterceptor.setVisible(false);
					}
					/* UI Interceptor related code END */
				}
			}

			g.reset(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
		}
	}

	void commitPendingInteraction() {
		Item item = getCurrentItem();
		if (item != null) {
			item.commitPendingInteraction();
		}
	}

	void setCurrentItem(Item item) {
		if (item == null || item.owner != this) {
			return;
		}
		int newfocus = -1;

		// no change
		if (traverseIndex != -1 && items[traverseIndex] == item) {
			return;
		}

		for (int i = 0; i < itemCount; i++) {
			if (items[i] == item) {
				newfocus = i;
				break;
			}
		}

		// no item
		if (newfocus == -1) {
			return;
		}

		setTraverseIndex(0, traverseIndex, newfocus);
		((Screen) paintDelegate).resetToTop = false;
	}

	void callShowNotify(Display display) {
		super.callShowNotify(display);

		synchronized (Display.LCDUILock) {
			layout();
		}
		// Show the current Item, if there is one.
		traverse(0);
	}

	void callHideNotify(Display display) {
		super.callHideNotify(display);
		if (traverseIndex != -1) {
			try {
				items[traverseIndex].callTraverseOut();
			} catch (Throwable thr) { }
		}
		for (int i = 0; i < itemCount; i++) {
			try {
				if (items[i].shown) {
					items[i].callHideNotify();

					/* UI Interceptor related code BEGIN */
					UIInterceptor uiInterceptor = InterceptorManager.getInstance().getUIInterceptor(items[i]);
					if (uiInterceptor != null) {
						uiInterceptor.setVisible(false);
					}
					/* UI Interceptor related code END */
				}
			} catch (Throwable thr) { }
		}

		scrollbar.clear();
	}

	void callKeyPressed(int keyCode) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];
			}
		}

		// Arrow keys traverse, the rest go to the focused item
		if (keyCode == Device.KEYCODE_UP || keyCode == Device.KEYCODE_DOWN || keyCode == Device.KEYCODE_LEFT || keyCode == Device.KEYCODE_RIGHT) {
			traverse(Device.getGameAction(keyCode));
		}
		else if (i != null) {
			i.callKeyPressed(keyCode);
		}
	}

	void callKeyReleased(int keyCode) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];
			}
		}

		if (i != null) {
			i.callKeyReleased(keyCode);
		}
	}

	void callKeyRepeated(int keyCode) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];
			}
		}

		// Arrow keys traverse, the rest go to the focused item
		if (keyCode == Device.KEYCODE_UP || keyCode == Device.KEYCODE_DOWN || keyCode == Device.KEYCODE_LEFT || keyCode == Device.KEYCODE_RIGHT) {
			traverse(Device.getGameAction(keyCode));
		}
		else if (i != null) {
			i.callKeyRepeated(keyCode);
		}
	}

	void callKeyTyped(char keyChar) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];
			}
		}

		if (i != null) {
			i.callKeyTyped(keyChar);
		}
	}

	/**
	 * Passes a pointer press inside the focused item on to that item.
	 *
	 * @param x X
	 * @param y Y
	 */
	void callPointerPressed(int x, int y) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];

				// translate the pointer coordinates to the item's coordinates
				x = x - viewport[0] + view[0] - i.bounds[0];
				y = y - viewport[1] + view[1] - i.bounds[1];

				if ((x < 0) || (x > i.bounds[2])) {
					return;
				}

				if ((y < 0) || (y > i.bounds[3])) {
					return;
				}

				pointerDown = true;
			}
		}

		if (i != null) {
			i.callPointerPressed(x, y);
		}
	}

	/**
	 * Passes a pointer release on to the focused item, if the press hit it.
	 *
	 * @param x X
	 * @param y Y
	 */
	void callPointerReleased(int x, int y) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (!pointerDown) {
				return;
			}

			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];

				// translate the pointer coordinates to the item's coordinates
				x = x - viewport[0] + view[0] - i.bounds[0];
				y = y - viewport[1] + view[1] - i.bounds[1];

				pointerDown = false;
			}
		}

		if (i != null) {
			i.callPointerReleased(x, y);
		}
	}

	/**
	 * Passes a pointer drag on to the focused item, if the press hit it.
	 *
	 * @param x X
	 * @param y Y
	 */
	void callPointerDragged(int x, int y) {
		Item i = null;
		synchronized (Display.LCDUILock) {
			if (Form.this.itemCount == 0 || this.traverseIndex < 0) {
				return;
			}
			if (!pointerDown) {
				return;
			}

			if (Form.this.focusIndex != -1) {
				i = Form.this.items[Form.this.focusIndex];

				// translate the pointer coordinates to the item's coordinates
				x = x - viewport[0] + view[0] - i.bounds[0];
				y = y - viewport[1] + view[1] - i.bounds[1];
			}
		}

		if (i != null) {
			i.callPointerDragged(x, y);
		}
	}

	// Traverses inside the current item first when it has internal focus.
	void traverse(int dir) {
		switch (traverseState) {
		case LAYOUT_NONE:
			try {
				formTraverse(dir);
			} catch (Throwable thr) { }
			break;
		case ITEM_TRAVERSE_STATE:
			try {
				// First try to traverse within the current Item
				if (!itemTraverse(dir)) {
					// can't traverse further in that direction...
					formTraverse(dir);
				}
			} catch (Throwable thr) { }
			break;
		default:
		}
	}

	/*
	 * Traverses between the items of this Form.
	 * formTraverse(0) is called when the Form gets shown or re-laid out.
	 */
	void formTraverse(int dir) {
		// Don't mess around if form is empty
		if (itemCount == 0) {
			return;
		}

		// Focus was reset, we should focus on the first possible item
		if (dir == 0) {
			setTraverseIndex(dir, traverseIndex, (traverseIndex == -1) ? 0 : traverseIndex);

			// Prefer an item that is visible
			if (focusIndex == -1) {
				int neighbor = findNearestNeighborDown();
				if (neighbor != -1 && items[neighbor].bounds[1] + items[neighbor].bounds[3] <= view[1] + viewport[3]) {
					setTraverseIndex(Canvas.DOWN, traverseIndex, neighbor);
				}
			}
			return;
		}

		// Scroll within the current item first, if it is not fully visible
		if (traverseIndex >= 0 && !items[traverseIndex].shouldSkipTraverse() && scrollForBounds(dir, items[traverseIndex].bounds)) {
			// scrolled, so repaint and return
			needsRepaint = true;
			repaintContents();
			return;
		}

		int	newi	= traverseIndex;
		// loop to find something that we can focus...
		do {
			int oldi = newi;

			switch (dir) {
			// Nearest neighbor of the focused item upwards
			case Canvas.UP: {
				int up = findNearestNeighborUp();
				if (up != -1) {
					newi = up;
				}
				break;
			}

			// Prev Item
			case Canvas.LEFT:
				if (newi > 0) {
					newi--;
				}
				break;

			// Next Item
			case Canvas.RIGHT:
				if (newi < itemCount - 1) {
					newi++;
				}
				break;

			// Nearest neighbor of the focused item downwards
			case Canvas.DOWN: {
				int down = findNearestNeighborDown();
				if (down != -1) {
					newi = down;
				}
				break;
			}

			default:
				break;
			}

			if (oldi == newi) {
				// Don't move anywhere, just scroll if possible
				if ((dir == Canvas.UP || dir == Canvas.LEFT) && view[1] > 0) {
					view[1] -= 45;
					if (view[1] < 0) {
						view[1] = 0;
					}
					repaintContents();
				}
				else if ((dir == Canvas.DOWN || dir == Canvas.RIGHT) && view[1] + viewport[3] < view[3]) {
					view[1] += 45;
					if (view[1] + viewport[3] > view[3]) {
						view[1] = view[3] - viewport[3];
					}
					repaintContents();
				}

				return;
			}
		} while (items[newi].shouldSkipTraverse());

		setTraverseIndex(dir, traverseIndex, newi);
	}

	void setTraverseIndex(int dir, int oldi, int newi) {
		// When focus is reset, skip items that cannot be traversed to,
		// searching downwards first and then upwards.
		if (dir == 0) {
			boolean	skippable	= false;
			int		origNewi	= newi;

			while (!skippable && items[newi].shouldSkipTraverse()) {
				newi++;
				if (newi == itemCount) {
					skippable = true;
				}
			}

			if (skippable) {
				newi = origNewi - 1;
				while (newi >= 0 && items[newi].shouldSkipTraverse()) {
					newi--;
				}
				if (newi < 0) {
					// This Form contains nothing to traverse to
					return;
				}
			}
		}

		traverseState = LAYOUT_NONE;

		traverseIndex = newi;
		if (items[traverseIndex].isFocusable() && !items[traverseIndex].highlighted) {
			if (focusIndex != -1) {
				items[focusIndex].setFocus(false);
			}

			focusIndex = traverseIndex;
			items[focusIndex].setFocus(true);
		}

		if (oldi >= 0 && oldi < itemCount) {
			items[oldi].callTraverseOut();
		}

		if (items[traverseIndex].bounds == null) {
			return;
		}

		if (dir == 0) {
			if (newi >= oldi) {
				dir = Canvas.DOWN;
			}
			else {
				dir = Canvas.UP;
			}
		}

		scrollForTraversal(dir, items[traverseIndex].bounds);

		// Drop the focus from an item that has scrolled out of view
		if (focusIndex != -1 && traverseIndex != focusIndex
				&& (items[focusIndex].bounds[1] + items[focusIndex].bounds[3] < view[1] || items[focusIndex].bounds[1] > view[1] + viewport[3])) {
			items[focusIndex].setFocus(false);
			focusIndex = -1;
		}

		itemTraverse(dir);

		needsRepaint = true;
		repaintContents();
		updateCommandSet();
	}

	// Attempts to traverse within the current item.
	// Returns false if the item could not traverse internally, so the form
	// can traverse to the next item.
	boolean itemTraverse(int dir) {
		if (traverseIndex == -1) {
			return false;
		}

		// If the item is traversing internally, first scroll towards its traversal bounds
		if (traverseState == ITEM_TRAVERSE_STATE) {
			if (scrollForBounds(dir, itemBounds)) {
				needsRepaint = true;
				repaintContents();
				return true;
			}
		}

		// Ask the item to traverse, with its bounds in item coordinates
		itemBounds[0] = 0;
		itemBounds[1] = 0;
		itemBounds[2] = items[traverseIndex].bounds[2];
		itemBounds[3] = items[traverseIndex].bounds[3];

		if (items[traverseIndex].callTraverse(dir, viewport[2], viewport[3], itemBounds)) {
			// The item has traversed internally: convert back to form coordinates
			itemBounds[0] += items[traverseIndex].bounds[0];
			itemBounds[1] += items[traverseIndex].bounds[1] + items[traverseIndex].labelHeight;
			traverseState = ITEM_TRAVERSE_STATE;

			// ...then we scroll relative to the current traversal bounds, and
			// if the bounds change, then we have to repaint the screen:
			if (scrollForTraversal(dir, itemBounds)) {
				needsRepaint = true;
				repaintContents();
			}

			return true; // Internal traversal performed
		}
		else {
			itemBounds[0] += items[traverseIndex].bounds[0];
			itemBounds[1] += items[traverseIndex].bounds[1];
			// Unable to traverse within current Item.
			return false;
		}
	}

	// Finds a focusable item above the currently traversed item.
	// Returns its index, 0 if nothing is traversed, or -1 if none is found.
	int findNearestNeighborUp() {
		if (traverseIndex == -1) {
			return 0; // Just get the first one
		}
		else {
			// What to search for (rect):
			int searchLeft		= items[traverseIndex].bounds[0];
			int searchTop		= items[traverseIndex].bounds[1];
			int searchRight = searchLeft + items[traverseIndex].bounds[2];
			int searchBottom	= searchTop + items[traverseIndex].bounds[3];
			if (items[traverseIndex].wantsFocusRect()) {
				searchLeft++;
				searchTop++;
				searchRight--;
				searchBottom--;
			}

			// Above (rect):
			searchTop--;
			searchBottom--;

			while (searchTop >= 0) {
				for (int i = traverseIndex - 1; i >= 0; i--) {

					// What to search among (rect):
					int testLeft	= items[i].bounds[0];
					int testTop		= items[i].bounds[1];
					int testRight = testLeft + items[i].bounds[2];
					int testBottom	= testTop + items[i].bounds[3];
					if (items[i].wantsFocusRect()) {
						testLeft++;
						testTop++;
						testRight--;
						testBottom--;
					}

					boolean horizontal	= (searchRight < testRight ? searchRight : testRight) >= (searchLeft > testLeft ? searchLeft : testLeft);

					boolean vertical = (searchBottom < testBottom ? searchBottom : testBottom) >= (searchTop > testTop ? searchTop : testTop);

					if ((horizontal & vertical) && items[i].isFocusable()) {
						// Also avoid totally invisible elements
						if (items[i].bounds[1] + items[i].bounds[3] > view[1]) {
							return i;
						}
					}
				}

				// Extend the search area upwards
				searchTop--;
			}

			// If we still haven't found anything...
			int	closestBelow	= -1;
			int	closestUp		= -1;

			for (int i = traverseIndex - 1; i >= 0; i--) {
				// Bottom edge inside the current view
				if (items[i].bounds[1] + items[i].bounds[3] >= view[1]) {
					if (items[i].bounds[1] + items[i].bounds[3] < view[1] + viewport[3]) {
						closestBelow = i;
					}
				}
				// Above the current view
				if (closestUp == -1) {
					if (items[i].bounds[1] + items[i].bounds[3] < view[1]) {
						closestUp = i;
					}
				}
			}

			if (closestBelow == -1) {
				// Still no match...
				return closestUp;
			}
			else if (items[closestBelow].bounds[1] < view[1]) {
				// Partly visible. Return it!
				return closestBelow;
			}
			else {
				return closestUp;
			}
		}
	}

	// Finds a focusable item below the currently traversed item.
	// Returns its index, 0 if nothing is traversed, or -1 if none is found.
	int findNearestNeighborDown() {
		if (traverseIndex == -1) {
			return 0; // Just get the first one we encounter
		}
		else {
			// What to search for (rect):
			int searchLeft		= items[traverseIndex].bounds[0];
			int searchTop		= items[traverseIndex].bounds[1];
			int searchRight = searchLeft + items[traverseIndex].bounds[2];
			int searchBottom	= searchTop + items[traverseIndex].bounds[3];
			if (items[traverseIndex].wantsFocusRect()) {
				searchLeft++;
				searchTop++;
				searchRight--;
				searchBottom--;
			}

			// Below (rect):
			searchBottom++;

			int lowestBottom = -1;
			while (true) {
				for (int i = traverseIndex + 1; i < itemCount; i++) {

					// What to search among (rect):
					int testLeft	= items[i].bounds[0];
					int testTop		= items[i].bounds[1];
					int testRight = testLeft + items[i].bounds[2];
					int testBottom	= testTop + items[i].bounds[3];
					if (items[i].wantsFocusRect()) {
						testLeft++;
						testTop++;
						testRight--;
						testBottom--;
					}

					if (testBottom > lowestBottom) {
						lowestBottom = testBottom;
					}

					boolean horizontal = (searchRight < testRight ? searchRight : testRight) >= (searchLeft > testLeft ? searchLeft : testLeft);

					boolean vertical = (searchBottom < testBottom ? searchBottom : testBottom) >= (searchTop > testTop ? searchTop : testTop);

					if ((horizontal & vertical) && items[i].isFocusable()) {
						// Also avoid totally invisible elements
						if (items[i].bounds[1] < view[1] + viewport[3]) {
							return i;
						}
					}
				}

				// Extend the search area downwards
				searchBottom++;

				if (searchBottom > lowestBottom) {
					break;
				}
			}

			// If we still haven't found anything...
			int	closestBelow	= -1;
			int	closestUp		= -1;

			for (int i = traverseIndex + 1; i < itemCount; i++) {
				// Top edge inside the current view
				if (items[i].bounds[1] >= view[1]) {
					if (items[i].bounds[1] < view[1] + viewport[3]) {
						closestBelow = i;
					}
				}
				// Below the current view
				if (closestUp == -1) {
					if (items[i].bounds[1] >= view[1] + viewport[3]) {
						closestUp = i;
					}
				}
			}

			if (closestBelow == -1) {
				// Still no match...
				return closestUp;
			}
			else if (items[closestBelow].bounds[1] + items[closestBelow].bounds[3] > view[1] + viewport[3]) {
				// Partly visible. Return it!
				return closestBelow;
			}
			else {
				return closestUp;
			}
		}
	}

	// This method returns true, if scrolling occurs
	boolean scrollForBounds(int dir, int[] bounds) {
		// No point in scrolling, if we fit the view
		if (view[3] < viewport[3]) {
			return false;
		}

		int	y		= 0;
		int diff	= Form.this.paintDelegate == Form.this ? 1 : 0;
		switch (dir) {

		case Canvas.UP:
			if (bounds[1] >= view[1]) {
				return false;
			}
			y = view[1] - 13;
			if (y < 0) {
				y = 0;
			}
			view[1] = y;
			break;

		case Canvas.DOWN:
			if (bounds[1] + bounds[3] + diff <= view[1] + viewport[3]) {
				return false;
			}
			y = view[1] + 13;
			if (y > view[3] - viewport[3]) {
				y = view[3] - viewport[3];
			}
			view[1] = y;
			break;

		default:
			return false;
		}
		return true;
	}

	// This method returns true, if scrolling occurs
	boolean scrollForTraversal(int dir, int[] bounds) {
		// No point in scrolling, if we fit the view
		if (view[3] < viewport[3]) {
			// Move view to top if accidentally not there
			if (view[1] > 0) {
				view[1] = 0;
				return true;
			}
			return false;
		}

		// If the bounds are visible, we don't scroll
		if (bounds[1] > view[1] && bounds[1] + bounds[3] < view[1] + viewport[3]) {
			return false;
		}

		int	diff	= Form.this.paintDelegate == Form.this ? 1 : 0;

		if (bounds[3] > (viewport[3])) { //taller than display
			if ((dir == Canvas.DOWN) || (dir == Canvas.LEFT) || (dir == 0)) {
				view[1] = bounds[1] - diff;
			}
			else if (dir == Canvas.UP || dir == Canvas.RIGHT) {
				view[1] = bounds[1] + bounds[3] + diff - (viewport[3]);
			}
		}
		else {
			if (dir == Canvas.DOWN || dir == Canvas.LEFT || dir == 0) {
				view[1] = bounds[1] + bounds[3] + diff - (viewport[3]);
			}
			else if (dir == Canvas.UP || dir == Canvas.RIGHT) {
				view[1] = bounds[1] - diff; // above
			}
		}

		// Don't scroll beyond the bottom of our view
		if (view[1] + viewport[3] > view[3]) {
			view[1] = view[3] - viewport[3];
		}

		// Also avoid negative scrolling
		if (view[1] < 0) {
			view[1] = 0;
		}
		return true;
	}

	// Lays out all the items in this Form into rows of Element objects,
	// with floating ImageItems placed to the left or right of the rows.
	void layout() {

		super.layout();
		if (itemCount == 0) {
			return;
		}

		// Clean the lists
		this.elements.removeAllElements();
		this.floatingElements.removeAllElements();

		// Reset the layout temporaries
		this.contentTop = 0;
		this.contentLeft = 0;
		this.remainingWidth = contentWidth;
		if (this.paintDelegate == Form.this) {
			this.contentTop = this.contentLeft = 1; // always leave some space around
			this.remainingWidth = contentWidth - 2;
		}

		this.rowWidth = remainingWidth;
		this.rowHeight = 0;
		this.rowStartIndex = 0;
		this.floatingBottom = 0;
		this.pendingNewRow = false;
		this.view[3] = 0;

		// Horizontal alignment of the last LAYOUT_2 item
		int			rowAlignment	= Item.LAYOUT_LEFT;
		boolean		layoutFailed	= false;
		for (int i = 0; i < itemCount; i++) {
			Item	currentItem = items[i];
			currentItem.layoutBounds = new int[4];

			currentItem.elementIndex = this.elements.size();

			if (i > 0 && items[i].isFloating() && !items[i - 1].isFloating()) {
				// A new group of floating items starts
				floatingElements.removeAllElements();
			}

			int maxWidth;
			if (currentItem.shouldHShrink()) {
				maxWidth = currentItem.callMinimumWidth();
			}
			else if (currentItem.preferredWidthHint != -1) {
				maxWidth = currentItem.preferredWidthHint;
			}
			else {
				maxWidth = currentItem.callPreferredWidth(currentItem.preferredHeightHint);
			}

			if (maxWidth > rowWidth) {
				// Use full row width
				maxWidth = rowWidth;
			}

			int height;
			if (items[i].shouldVShrink()) {
				height = items[i].callMinimumHeight();
			}
			else {
				height = items[i].preferredHeightHint;
				if (height == -1) {
					height = items[i].callPreferredHeight(maxWidth);
				}
			}

			boolean	wantscontentWidth	= ((currentItem.callGetLayout() & Item.LAYOUT_2) > 0 && (!(currentItem instanceof ChoiceGroup)) && (!(currentItem instanceof Gauge)));

			// An item after a centered ImageItem starts a new row, unless it is one too
			if ((layoutFailed
					|| i > 0 && items[i - 1] instanceof ImageItem && (items[i - 1].callGetLayout() & 3) == Item.LAYOUT_CENTER)
					&& (!(items[i] instanceof ImageItem) || (items[i].callGetLayout() & 3) != Item.LAYOUT_CENTER)) {
				layoutFailed = true;
			}

			// LAYOUT_NEWLINE_AFTER
			if (i > 0 && (items[i - 1].callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) == Item.LAYOUT_NEWLINE_AFTER) {
				layoutFailed = true;
			}

			// LAYOUT_NEWLINE_BEFORE
			if ((items[i].callGetLayout() & Item.LAYOUT_NEWLINE_BEFORE) == Item.LAYOUT_NEWLINE_BEFORE) {
				layoutFailed = true;
			}

			// A change of horizontal alignment starts a new row
			if (wantscontentWidth && (items[i].layoutMode & 3) != rowAlignment) {
				layoutFailed = true;
				rowAlignment = items[i].layoutMode & 3;
			}

			if (!currentItem.isFloating()) {
				layoutFailed = layoutFailed || (i > 0 && items[i - 1].equateNLA()) || items[i].equateNLB();
			}

			// Check if the item fails horizontally
			if (!currentItem.isFloating()) {
				layoutFailed = layoutFailed || (maxWidth > remainingWidth);
			}

			// Button-mode StringItems are laid out as items, not as text
			boolean	horizontalString	= false;
			if (currentItem instanceof StringItem) {
				horizontalString = (((StringItem) currentItem).getActualAppereanceMode() == Item.BUTTON);
			}

			// Lay out labels...
			String	label		= currentItem.getLabel();
			int			lw = 0, lh = 0;
			if (!currentItem.hasInlineLabel() && label != null && label.trim().length() > 0) {
				if (layoutFailed) {
					createNewRow();
					layoutFailed = false;
				}

				if (!label.trim().endsWith("")) {
					label = label.trim() + "";
				}

				int width = currentItem.preferredWidthHint;
				int heightHint = currentItem.preferredHeightHint;

				if (width == -1 && wantscontentWidth) {
					width = remainingWidth;
					// Start a new row if not even the first word fits
					if (width < rowWidth) {
						TextBreaker	breaker			= TextBreaker.getBreaker();
						breaker.setFont(boldFont.getImpl());
						breaker.setText(label);
						breaker.enableWordWrapping(true);

						if (!breaker.doesNextWordFitInto(width)) {
							createNewRow();
							width = remainingWidth;
						}
						breaker.release();
					}
				}

				int[]	result	= layoutText(label, currentItem, boldFont, true, (currentItem.preferredWidthHint != -1),
						(currentItem.preferredHeightHint != -1), wantscontentWidth ? 1 : 0, 0, 0, width, heightHint);

				lw = (result[0]);
				lh = (result[1]);
				contentLeft += lw;
				remainingWidth -= lw;
				if (rowHeight < (result[1])) {
					rowHeight = lh;
				}
				currentItem.labelHeight = lh;
			}

			if (currentItem instanceof StringItem && !horizontalString) {
				// Lay out the text of the StringItem
				if (layoutFailed) {
					createNewRow();
					layoutFailed = false;
				}

				int width = currentItem.preferredWidthHint;
				int heightHint = currentItem.preferredHeightHint;

				if (width != -1) {
					width--;
				}

				if (((StringItem) currentItem).getActualAppereanceMode() == Item.BUTTON && width == -1) {
					width = remainingWidth + lw;
				}

				int[]	result	= layoutText(((StringItem) currentItem).getText(), currentItem, ((StringItem) currentItem).getFont(), false,
						(currentItem.preferredWidthHint != -1), (currentItem.preferredHeightHint != -1), wantscontentWidth ? 1 : 0, lw, lh, width,
						heightHint);

				if (result[2] == 1 && lh != 0) { // single line next to a label
					if (result[0] > lw) {
						contentLeft += (result[0]) - lw + 1;
						remainingWidth -= (result[0]) - lw + 1;
					}
				}
				else if (currentItem.preferredWidthHint == -1 || lh == 0) {
					contentLeft += (result[0]);
					remainingWidth -= (result[0]);
				}
			}
			else if (wantscontentWidth) {
				// An item placed with LAYOUT_2 rules
				if (i > 0 && items[i - 1].isFloating()) {
					layoutFailed = true;
					pendingNewRow = true;
				}

				if (layoutFailed) {
					createNewRow();
					layoutFailed = false;
				}

				// Add this Item to the layout
				Element element = new Element(this);
				element.kind = 0;
				element.item = currentItem;
				element.x = contentLeft - lw;
				element.y = contentTop + lh;
				element.width = maxWidth;
				element.height = height;
				if (maxWidth > lw) {
					contentLeft += (maxWidth - lw);
					remainingWidth -= maxWidth - lw;
				}

				if (rowHeight < (height + lh)) {
					rowHeight = (height + lh);
				}

				this.elements.addElement(element);
			}
			else if ((currentItem instanceof ImageItem)) {
				int lastVerticalElementIndex = floatingElements.size() - 1;
				boolean newLine = layoutFailed || (((ImageItem) currentItem).callGetLayout() & Item.LAYOUT_NEWLINE_BEFORE) > 0;

				Element element = new Element(this);
				if ((currentItem.layoutMode & 3) == Item.LAYOUT_LEFT) {
					// Place a left floating ImageItem

					// The first floating image after a non-floating item starts below the row
					if (i > 0 && !items[i - 1].isFloating()) {
						newLine = true;
					}

					if (newLine) {
						if (floatingElements.size() > 0) {
							Element last = (Element) (floatingElements.lastElement());
							if ((last.item.callGetLayout() & 3) != (currentItem.callGetLayout() & 3)) {
								// Move below both the row and the last floating element
								int maxbottom = last.y + last.height;
								if (maxbottom > this.contentTop + this.rowHeight) {
									floatRect.set(0, maxbottom, contentWidth, height);
									this.contentTop = maxbottom;
								}
								else {
									floatRect.set(0, this.contentTop + this.rowHeight, contentWidth, height);
									this.contentTop += this.rowHeight;
								}
							}
						}
						else {
							this.contentTop += this.rowHeight;
							floatRect.set(0, this.contentTop, contentWidth, height);
						}
						this.rowHeight = 0;
						this.contentLeft = getFloatingLeftEdgeAt(floatRect);
						newLine = false;
					}
					else if (floatingElements.size() == 0) {
						floatRect.set(0, this.contentTop + this.rowHeight, contentWidth, height);
					}
					else {
						floatRect.set(0, this.contentTop, contentWidth, height);
					}

					int	left = 1;
					if (getFreeHSpaceForFloatingElementsAt(floatRect) != rowWidth) {
						// Search the earlier floating elements for the highest place with enough space
						boolean	firstY					= true;
						boolean	failed					= true;
						boolean	subscribeWrappingRule	= false;
						int		closestElementIndex		= Integer.MAX_VALUE;
						int		lowestBottom			= 0;
						Element	element2				= null;

						for (int index = lastVerticalElementIndex; index != -1; index--) {

							Element last = (Element) floatingElements.elementAt(index);

							if (firstY) {
								floatRect.y = last.y;
								firstY = false;
							}
							int available = getFreeHSpaceForFloatingElementsAt(floatRect);

							// Images with the same alignment may share the gap between them
							boolean	overLappingVerticalImage	= i > 0 && last.item instanceof ImageItem && (last.item.callGetLayout() & 3) == (currentItem.callGetLayout() & 3);
							if (overLappingVerticalImage) {
								available += 8;
							}

							if (maxWidth <= available && floatRect.y < closestElementIndex) {
								failed = false;
								closestElementIndex = floatRect.y;
								subscribeWrappingRule = overLappingVerticalImage;
								element2 = last;
							}

							if (index > 0) {
								Element last2 = (Element) floatingElements.elementAt(index - 1);
								if ((last2.y + last2.height) <= last.y) {
									floatRect.y = last2.y;
								}
								else {
									floatRect.y = last.y + last.height;
								}
								if (last.y + last.height > lowestBottom) {
									lowestBottom = last.y + last.height;
								}
							}
						}

						if (!failed) {
							if (subscribeWrappingRule) {
								((ImageItem) items[i - 1]).wrapLeft = 0;
								element2.width = items[i - 1].callPreferredWidth(-1);
								((ImageItem) currentItem).wrapRight = 0;
								maxWidth = items[i].callPreferredWidth(-1);
							}
							floatRect.set(0, closestElementIndex, contentWidth, height);
						}
						else {
							floatRect.set(0, lowestBottom, contentWidth, height);
						}
						left = getFloatingLeftEdgeAt(floatRect);
						if (left == 0) {
							((ImageItem) currentItem).wrapRight = 0;
							maxWidth = currentItem.callPreferredWidth(-1);
						}
					}
					else {
						((ImageItem) currentItem).wrapRight = 0;
						maxWidth = currentItem.callPreferredWidth(-1);
					}

					element.x = left;
					element.y = floatRect.y;
					element.width = maxWidth;
					element.height = height;
					element.kind = KIND_FLOATING;
					element.item = currentItem;
					floatingElements.addElement(element);

					if ((element.y + element.height) > floatingBottom) {
						floatingBottom = element.y + element.height;
					}
					if (this.view[3] < floatingBottom) {
						this.view[3] = floatingBottom;
					}

					pendingNewRow = (((ImageItem) currentItem).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0;
				}
				else if ((currentItem.layoutMode & 3) == Item.LAYOUT_RIGHT) {
					// Place a right floating ImageItem

					// The first floating image after a non-floating item starts below the row
					if (i > 0 && !items[i - 1].isFloating()) {
						newLine = true;
					}

					if (newLine) {
						if (floatingElements.size() > 0) {
							Element last = (Element) (floatingElements.lastElement());
							if ((last.item.callGetLayout() & 3) != (currentItem.callGetLayout() & 3)) {
								// Move below both the row and the last floating element
								int maxbottom = last.y + last.height;
								if (maxbottom > this.contentTop + this.rowHeight) {
									floatRect.set(0, maxbottom, contentWidth, height);
									this.contentTop = maxbottom;
								}
								else {
									floatRect.set(0, this.contentTop + this.rowHeight, contentWidth, height);
									this.contentTop += this.rowHeight;
								}
							}
						}
						else {
							this.contentTop += this.rowHeight;
							floatRect.set(0, this.contentTop, contentWidth, height);
						}
						this.rowHeight = 0;
						this.contentLeft = getFloatingLeftEdgeAt(floatRect);
						newLine = false;
					}
					else if (floatingElements.size() == 0) {
						floatRect.set(0, this.contentTop + this.rowHeight, contentWidth, height);
					}
					else {
						floatRect.set(0, this.contentTop, contentWidth, height);
					}

					int	right = getWidth() - 1; // means full row
					if (getFreeHSpaceForFloatingElementsAt(floatRect) != rowWidth) {
						// Search the earlier floating elements for the highest place with enough space
						boolean	firstY					= true;
						boolean	failed					= true;
						boolean	subscribeWrappingRule	= false;
						int		closestElementIndex		= Integer.MAX_VALUE;
						int		lowestBottom			= 0;
						Element	element2				= null;

						for (int index = lastVerticalElementIndex; index != -1; index--) {

							Element last = (Element) floatingElements.elementAt(index);
							if (firstY) {
								floatRect.y = last.y;
								firstY = false;
							}
							int available = getFreeHSpaceForFloatingElementsAt(floatRect);

							// Images with the same alignment may share the gap between them
							boolean	overLappingVerticalImage	= i > 0 && last.item instanceof ImageItem && (last.item.callGetLayout() & 3) == (currentItem.callGetLayout() & 3);
							if (overLappingVerticalImage) {
								available += 8;
							}

							if (maxWidth <= available && floatRect.y < closestElementIndex) {
								failed = false;
								closestElementIndex = floatRect.y;
								subscribeWrappingRule = overLappingVerticalImage;
								element2 = last;
							}

							if (index > 0) {
								Element last2 = (Element) floatingElements.elementAt(index - 1);
								if ((last2.y + last2.height) <= last.y) {
									floatRect.y = last2.y;
								}
								else {
									floatRect.y = last.y + last.height;
								}
								if (last.y + last.height > lowestBottom) {
									lowestBottom = last.y + last.height;
								}
							}
						}

						if (!failed) {
							if (subscribeWrappingRule) {
								if (((ImageItem) element2.item).wrapRight != 0) {
									((ImageItem) items[i - 1]).wrapRight = 0;
									element2.x += 4;
									element2.width = items[i - 1].callPreferredWidth(-1);
								}
								((ImageItem) currentItem).wrapLeft = 0;
								maxWidth = currentItem.callPreferredWidth(-1);
							}

							floatRect.set(0, closestElementIndex, contentWidth, height);
						}
						else {
							floatRect.set(0, lowestBottom, contentWidth, height);
						}
						right = getFloatingRightEdgeAt(floatRect);
						if (right == getWidth() - 1) {
							((ImageItem) currentItem).wrapLeft = 0;
							maxWidth = currentItem.callPreferredWidth(-1);
						}
					}
					else {
						((ImageItem) currentItem).wrapLeft = 0;
						maxWidth = currentItem.callPreferredWidth(-1);
					}

					element.x = right - maxWidth;
					element.y = floatRect.y;
					element.width = maxWidth;
					element.height = height;
					element.kind = KIND_FLOATING;
					element.item = currentItem;
					floatingElements.addElement(element);

					if ((element.y + element.height) > floatingBottom) {
						floatingBottom = element.y + element.height;
					}
					if (this.view[3] < floatingBottom) {
						this.view[3] = floatingBottom;
					}

					pendingNewRow = (((ImageItem) currentItem).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0;
				}
				else if ((currentItem.layoutMode & 3) == Item.LAYOUT_CENTER) {
					// Place a centered ImageItem in the row
					if (i > 0 && items[i - 1].isFloating()) {
						newLine = true;
						pendingNewRow = true;
					}

					// Only centered images following each other share a row
					boolean breakRow = newLine
							|| (i > 0 && !(items[i - 1] instanceof ImageItem && (items[i - 1].callGetLayout() & 3) == (currentItem.callGetLayout() & 3)));

					int available = remainingWidth;
					if (i > 0 && items[i - 1] instanceof ImageItem && (items[i - 1].callGetLayout() & 3) == (currentItem.callGetLayout() & 3)) {
						available += 7;
					}

					if (breakRow || maxWidth > available) {
						createNewRow();
						// Place the centered element on a row of its own
						element.x = (rowWidth - maxWidth) / 2;
						element.y = this.contentTop;
						element.width = maxWidth;
						element.height = height;
						element.kind = KIND_FLOATING;
						element.item = currentItem;
					}
					else {
						if (this.contentLeft == 1) {
							element.x = this.contentLeft + (available / 2) - (maxWidth / 2);
						}
						else {
							element.x = this.contentLeft - (maxWidth / 2);
						}
						element.y = this.contentTop;
						element.width = maxWidth;
						element.height = height;
						element.kind = KIND_FLOATING;
						element.item = currentItem;

						((ImageItem) currentItem).wrapRight = 0;

						// Shift the preceding centered images on this row to the left,
						// keeping the group centered
						int j = this.elements.size() - 1;
						if (j >= 0) {
							for (; j >= 0 && ((Element) (this.elements.elementAt(j))).kind == KIND_FLOATING
									&& (((Element) (this.elements.elementAt(j))).item.callGetLayout() & 3) == (currentItem.callGetLayout() & 3); j--) {
								Element x = (Element) (this.elements.elementAt(j));
								if (x.y != this.contentTop) {
									break;
								}
								x.x -= (maxWidth / 2);
							}
						}
					}

					this.contentLeft = element.x + element.width;
					this.remainingWidth -= element.width;
					if (this.rowHeight < height) {
						this.rowHeight = height;
					}
				}
				else {
					// Place a non-floating image in the row
					if (i > 0 && items[i - 1].isFloating()) {
						newLine = true;
						pendingNewRow = true;
					}

					// Default-layout images following each other share the gap between them
					boolean someImageAbove = i > 0 && items[i - 1].layoutMode == 0 && currentItem.layoutMode == 0 && items[i - 1] instanceof ImageItem;
					if (someImageAbove) {
						this.remainingWidth += 7;
					}

					if (maxWidth > this.remainingWidth) {
						newLine = true;
					}

					if (newLine) {
						this.createNewRow();
						((ImageItem) currentItem).wrapRight = 0;
						int preferredWidth = currentItem.callPreferredWidth(-1);

						element.x = this.contentLeft;
						element.y = this.contentTop;
						element.width = preferredWidth;
						element.height = height;
						element.kind = KIND_FLOATING;
						element.item = currentItem;
					}
					else {
						if (someImageAbove) {
							((ImageItem) currentItem).wrapRight = 0;
							((ImageItem) items[i - 1]).wrapLeft = 0;
							((Element) this.elements.lastElement()).width = items[i - 1].callPreferredWidth(-1);
							this.contentLeft = ((Element) this.elements.lastElement()).x + ((Element) this.elements.lastElement()).width;
							maxWidth = currentItem.callPreferredWidth(-1);
						}
						else if (this.contentLeft == 1) {
							((ImageItem) currentItem).wrapRight = 0;
							maxWidth = currentItem.callPreferredWidth(-1);
						}

						element.x = this.contentLeft;
						element.y = this.contentTop;
						element.width = maxWidth;
						element.height = height;
						element.kind = KIND_FLOATING;
						element.item = currentItem;
					}

					this.contentLeft = element.x + element.width;
					this.remainingWidth -= element.width;
					if (this.rowHeight < height) {
						this.rowHeight = height;
					}
				}

				layoutFailed = (((ImageItem) currentItem).callGetLayout() & Item.LAYOUT_NEWLINE_AFTER) > 0;

				// We also add the ImageItem for rendering...
				this.elements.addElement(element);
			}
			else {
				// Generic Item
				if (i > 0 && (items[i - 1].isFloating())) {
					layoutFailed = true;
					pendingNewRow = true;
				}

				// Flush the row when needed
				if (layoutFailed) {
					this.createNewRow();
				}

				Element element = new Element(this);
				element.x = this.contentLeft - lw;
				element.y = this.contentTop + lh;
				element.width = maxWidth;
				element.height = height;
				element.item = currentItem;
				element.kind = 0;
				this.elements.addElement(element);
				if (this.rowHeight < (element.height + lh)) {
					this.rowHeight = (element.height + lh);
				}
				layoutFailed = true;
			}

			currentItem.lastElementIndex = this.elements.size() - 1;

			currentItem.updateBounds();
		}

		// Finally close the last row
		this.createNewRow();
	}

	// Breaks the text into line elements starting at the current row position.
	// Returns the width, the height, the number of lines in the last row and
	// whether the text ended at a line start.
	private int[] layoutText(String content, Item currentItem, Font font, boolean isLabel, boolean fixedWidth, boolean fixedHeight, int wantscontentWidth, int lw, int lh,
			int width, int height) {
		int offsetX = this.contentLeft - lw;
		int offsetY = this.contentTop + lh;
		int firstWidth = (width != -1 ? width : (remainingWidth + lw));

		int	textWidth = 0, textHeight = lh, lines = 0;
		boolean lineStart = true;
		boolean firstLine = true;
		if (content != null) {
			int fontHeight = font.getHeight();

			floatRect.set(offsetX, offsetY, firstWidth, fontHeight);
			if (offsetX == 1) {
				offsetX = getFloatingLeftEdgeAt(floatRect);
				floatRect.x = offsetX;
			}
			int available = getFreeHSpaceForFloatingElementsAt(floatRect);

			TextBreaker breaker = TextBreaker.getBreaker();
			breaker.setFont(font.getImpl());
			breaker.setText(content);
			breaker.enableWordWrapping(true);

			int lineOffsetX = 0, lineOffsetY = 0;
			if (isLabel) {
				lineOffsetX = currentItem.getLabelOffset(0);
				lineOffsetY = currentItem.getLabelOffset(1);
			}
			int lineHeight = font.getHeight();
			// Cleared when the text no longer fits the height hint and is truncated
			boolean tryWordWrapping = true;
			while (tryWordWrapping) {
				String text;
				while ((text = breaker.getNextLine(available - lineOffsetX)) != null) {
					lineHeight = font.getHeight();
					if (lineStart) {
						if (firstLine) {
							lineHeight += lineOffsetY;
						}
						else {
							lineOffsetY = 0;
						}

						textHeight += lineHeight;
						if (fixedHeight && textHeight + lineHeight > height - currentItem.callMinimumHeight()) {
							tryWordWrapping = false; // Cut the text here
						}

						lines++;
						lineStart = false;
					}

					if (rowHeight < textHeight) {
						rowHeight = textHeight;
					}

					// Create the text Element
					Element element = new Element(this);
					element.kind = isLabel ? 4 : 1;
					element.item = currentItem;

					if (tryWordWrapping) {
						element.text = text;
					}
					else {
						element.text = TextBreaker.getTruncatedString((new StringBuffer()).append(text).append(breaker.getRemainingText()).toString().toCharArray(), font.getImpl(),
								available - lineOffsetX);
					}
					element.x = offsetX;
					element.y = offsetY;
					element.width = font.stringWidth(text) + lineOffsetX;
					element.height = lineHeight;
					if (wantscontentWidth == 1) {
						element.width++;
					}
					element.textX = lineOffsetX;
					element.textY = lineOffsetY;
					element.alignable = isLabel || firstLine || wantscontentWidth == 0;

					this.elements.addElement(element);

					if (element.width > textWidth) {
						textWidth = element.width;
					}

					if (tryWordWrapping && (breaker.getRemainingText() != null || breaker.lastLineEndedToLineBreak())) {
						// More text follows on a new line
						if (width == -1) {
							if (firstLine) {
								int flags = currentItem.layoutMode;
								currentItem.layoutMode = flags | Item.LAYOUT_BOTTOM;
								this.createNewRow();
								currentItem.layoutMode = flags;
							}
							else {
								this.createNewRow();
							}
							textHeight = 0;
							textWidth = 0;
							offsetY = this.contentTop;
							floatRect.set(0, offsetY, contentWidth, lineHeight);
							offsetX = getFloatingLeftEdgeAt(floatRect);
							floatRect.x = offsetX;
							available = getFreeHSpaceForFloatingElementsAt(floatRect);
						}
						else {
							offsetY += lineHeight;
							offsetX = this.contentLeft - lw;
							floatRect.set(0, offsetY, contentWidth, lineHeight);
							if (offsetX == 1) {
								offsetX = getFloatingLeftEdgeAt(floatRect);
								floatRect.x = offsetX;
							}
							available = width;
						}
						lineStart = true;
					}
					else {
						available -= element.width;
						offsetX += element.width;
					}
					firstLine = false;
					breaker.enableWordWrapping(true);
				}

				if (breaker.getRemainingText() == null) {
					break;
				}

				if (width == -1) {
					int nextY = this.contentTop + this.rowHeight + 2;
					floatRect.set(0, nextY, contentWidth, lineHeight);
					int nextLeft = getFloatingLeftEdgeAt(floatRect);
					floatRect.x = nextLeft;
					int nextAvailable = getFreeHSpaceForFloatingElementsAt(floatRect);
					// A word longer than a whole line is broken without word wrapping
					if (font.charWidth(breaker.getRemainingText().charAt(0)) < nextAvailable && !breaker.doesNextWordFitInto(nextAvailable)) {
						breaker.enableWordWrapping(false);
						continue;
					}

					if (rowHeight < font.getHeight()) {
						rowHeight = font.getHeight();
					}

					if (firstLine) {
						int flags = currentItem.layoutMode;
						currentItem.layoutMode = flags | Item.LAYOUT_BOTTOM;
						this.createNewRow();
						currentItem.layoutMode = flags;
					}
					else {
						this.createNewRow();
					}
					textHeight = 0;
					textWidth = 0;
					offsetY = this.contentTop;
					floatRect.set(0, offsetY, contentWidth, lineHeight);
					offsetX = getFloatingLeftEdgeAt(floatRect);
					floatRect.x = offsetX;
					available = getFreeHSpaceForFloatingElementsAt(floatRect);
					lineStart = true;
					continue;
				}

				if (!breaker.doesNextWordFitInto(available - lineOffsetX)) {
					breaker.enableWordWrapping(false);
					continue;
				}

				offsetY += lineHeight;
				offsetX = this.contentLeft - lw;
				floatRect.set(0, offsetY, contentWidth, lineHeight);
				if (offsetX == 1) {
					offsetX = getFloatingLeftEdgeAt(floatRect);
					floatRect.x = offsetX;
				}
				available = width;
				lineStart = true;
			}
			breaker.release();
		}
		if (fixedWidth) {
			textWidth = width != -1 ? width : textWidth;
		}

		floatRect.set(0, offsetY, contentWidth, font.getHeight());
		int floatingLetfEdge = getFloatingLeftEdgeAt(floatRect);
		if (floatingLetfEdge != 1) {
			this.contentLeft += floatingLetfEdge;
		}
		return new int[] {
				textWidth, textHeight, lines, (lineStart ? 1 : 0)
		};
	}

	private void createNewRow() {
		if (rowHeight > 0 || pendingNewRow) {

			// Align and layout this row (consisting of the element range [i0 - i1])
			int i0 = rowStartIndex;
			int i1 = elements.size() - 1;

			try {
				if (pendingNewRow) {
					this.contentTop = getAbsoluteBottomY();
					pendingNewRow = false;
				}
				else {
					this.rowHeight = layoutRowHorizontal(i0, i1, remainingWidth, rowHeight);
					layoutRowVertical(i0, i1, rowHeight);
					this.contentTop += this.rowHeight;
					if (itemCount > 1) {
						this.contentTop += 2;
					}
				}

				// Keep track of if we need scrolling
				if (this.view[3] < this.contentTop) {
					this.view[3] = this.contentTop;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			// Reset the row
			this.contentLeft = 1;
			this.rowHeight = 0;
			this.rowStartIndex = (i1 + 1);
			this.remainingWidth = rowWidth;
			this.view[2] = contentWidth;
		}
	}

	private int getAbsoluteBottomY() {
		return (floatingBottom > this.contentTop + this.rowHeight) ? floatingBottom : (this.contentTop + this.rowHeight);
	}

	private int layoutRowHorizontal(int i0, int i1, int remainingWidth, int rowHeight) {
		int	i;
		Element e;
		if (remainingWidth == 0) {
			return rowHeight;
		}

		// Move the right-aligned elements at the end of the row to the right
		for (; i1 >= i0; i1--) {
			e = (Element) elements.elementAt(i1);
			if (!e.item.isFloating() && (e.item.callGetLayout() & Item.LAYOUT_2) > 0) {
				if ((e.item.callGetLayout() & 3) != Item.LAYOUT_RIGHT) {
					break;
				}
				e.x += remainingWidth;
				e.item.updateBounds();
			}
		}

		// Center the centered elements before them
		int half	= remainingWidth / 2;
		for (i = i0; i <= i1; i++) {
			e = (Element) elements.elementAt(i);

			if ((e.item.callGetLayout() & Item.LAYOUT_2) <= 0) {
				continue;
			}

			switch (e.item.callGetLayout() & 3) {
			case Item.LAYOUT_LEFT:
				continue;

			case Item.LAYOUT_CENTER:
				e.x += half;
				e.item.updateBounds();
				continue;

			default:
				return rowHeight;
			}
		}

		return rowHeight;
	}

	private void layoutRowVertical(int i0, int i1, int rowHeight) {
		int	dim		= 0, i00 = 0, diff = 0;
		Element e;

		int largestShift = 0;
		for (int i2 = i0; i2 <= i1; i2++) {
			if (!((Element) this.elements.elementAt(i2)).item.isFloating()) {
				// find the block of elements belonging to the same Item
				dim = ((Element) this.elements.elementAt(i2)).height;
				i00 = i2;
				Item lastItem = ((Element) this.elements.elementAt(i2)).item;
				while (i2 + 1 <= i1 && ((Element) this.elements.elementAt(i2 + 1)).item == lastItem) {
					dim += ((Element) this.elements.elementAt(i2 + 1)).height;
					i2++;
				}

				for (int index = i00; index <= i2; index++) {
					e = (Element) this.elements.elementAt(index);
					if (!e.alignable) {
						continue;
					}
					int shift = 0;
					switch ((e.item.callGetLayout() & Item.LAYOUT_VMASK)) {
					case Item.LAYOUT_BOTTOM:
						diff = rowHeight - dim;
						if (diff > 0) {
							e.y += diff;
							shift = diff;
						}
						break;

					case Item.LAYOUT_VCENTER:
						diff = rowHeight - dim;
						if (diff > 0) {
							e.y += (diff / 2);
							shift = diff / 2;
						}
						break;

					default:
						break;
					}
					if (shift > largestShift) {
						largestShift = shift;
					}
				}
			}
		}
		// Move the floating elements of this row along with the shift
		for (int m1 = 0; m1 < this.floatingElements.size(); m1++) {
			e = ((Element) this.floatingElements.elementAt(m1));
			if (e.y >= contentTop) {
				e.y += largestShift;
			}
		}
	}

	int getFreeHSpaceForFloatingElementsAt(Rect area) {
		int left = getFloatingLeftEdgeAt(area);
		int right = getFloatingRightEdgeAt(area);

		return (right - left);
	}

	/*
	 * Get the right edge of the left floating elements that intersect the rectangle
	 */
	int getFloatingLeftEdgeAt(Rect bottomLine) {

		int			riteEdge, leftEdge = 0;
		Element		e;

		for (int i = 0, sz = floatingElements.size(); i < sz; i++) {
			e = (Element) floatingElements.elementAt(i);

			if (((e.item.layoutMode & 3) == Item.LAYOUT_RIGHT)) {
				// Left edge isn't affected by us, continue...
				continue;
			}

			if (bottomLine.intersects(e)) {
				riteEdge = e.x + e.width;
				if (riteEdge > leftEdge) {
					leftEdge = riteEdge;
				}
			}
		}

		// Normalize...
		if (leftEdge < bottomLine.x) {
			leftEdge = bottomLine.x;
		}

		return leftEdge == 0 ? 1 : leftEdge;
	}

	/*
	 * Get the left edge of the right floating elements that intersect the rectangle
	 */
	int getFloatingRightEdgeAt(Rect bottomLine) {

		int			leftEdge, riteEdge;
		Element		e;

		riteEdge = getWidth();
		for (int i = 0, sz = floatingElements.size(); i < sz; i++) {
			e = (Element) floatingElements.elementAt(i);

			if (((e.item.layoutMode & 3) != Item.LAYOUT_RIGHT)) {
				// Right edge isn't affected by us, continue...
				continue;
			}

			if (bottomLine.intersects(e)) {
				leftEdge = e.x;
				if (leftEdge < riteEdge) {
					riteEdge = leftEdge;
				}
			}
		}

		// Normalize...
		if (riteEdge > (bottomLine.x + bottomLine.width)) {
			riteEdge = (bottomLine.x + bottomLine.width);
		}
		if (riteEdge == contentWidth) {
			riteEdge--;
		}

		return riteEdge;
	}

	Command[] getInternalCommands() {
		if (focusIndex < 0) {
			return super.getInternalCommands();
		}
		return items[focusIndex].getInternalCommands();
	}

	void launchInternalCommand(Command cmd) {

		if (Form.this.focusIndex < 0) {
			super.launchInternalCommand(cmd);
			return;
		}

		Form.this.items[Form.this.focusIndex].launchInternalCommand(cmd);
	}

	ItemStateListener getItemStateListener() {
		return itemStateListener;
	}

	Item getCurrentItem() {
		return focusIndex < 0 ? null : items[focusIndex];
	}

	void callInvalidate(Item item) {
		if (!paintDelegate.isShown()) {
			return;
		}

		synchronized (Display.LCDUILock) {
			layout();
		}
		repaintContents();
		traverse(0);
	}

	void callItemStateChanged(Item item) {
		ItemStateListener l = itemStateListener;
		if (l != null && item != null) {
			try {
				synchronized (Display.calloutLock) {
					l.itemStateChanged(item);
				}
			} catch (Throwable th) {
				Display.handleThrowable(th);
			}
		}
	}

	private int insertImpl(int itemNum, Item item) {
		if (traverseIndex >= itemNum || traverseIndex == -1) {
			traverseIndex++;
		}
		if (focusIndex >= itemNum) {
			focusIndex++;
		}
		if (items.length == itemCount) {
			Item[] newitems = new Item[itemCount + INITIAL_CAPACITY];

			// Copy the original items until itemNum
			System.arraycopy(items, 0, newitems, 0, itemNum);

			// Copy the remaining items after the new item
			System.arraycopy(items, itemNum, newitems, itemNum + 1, itemCount - itemNum);

			// New pool
			items = newitems;
		}
		else {
			// Shift the array
			if (itemNum != itemCount) {
				System.arraycopy(items, itemNum, items, itemNum + 1, itemCount - itemNum);
			}
		}
		itemCount++;

		// Put the item at its place
		items[itemNum] = null;
		setImpl(itemNum, item);

		layout();
		callRepaint();
		repaintContents();

		return itemNum;
	}

	private void setImpl(int itemNum, Item item) {
		Item old = items[itemNum];
		if (old != null) {
			old.setOwner(null);
		}
		item.setOwner(Form.this);

		items[itemNum] = item;

		invalidate(null);
	}

	private void printBounds(int[] bounds) {
		System.out.println("" + bounds[0] + xorTransform("") + bounds[1] + xorTransform("") + bounds[2] + xorTransform("") + bounds[3] + "");
	}

	private void printBounds(Rect bounds) {
		System.out.println("" + bounds.x + xorTransform("") + bounds.y + xorTransform("") + bounds.width + xorTransform("") + bounds.height + "");
	}

	private static String xorTransform(String aForgeString) {
		char[] forge = aForgeString.toCharArray();
		final int length = forge.length;
		int i = 0;
		do {
			char ch = forge[i];
			switch (i % 5) {
			case 0:
				ch ^= 'S';
			break;
			case 1:
				ch ^= '*';
			break;
			case 2:
				ch ^= 'C';
			break;
			case 3:
				ch ^= 'j';
			break;
			default:
				ch ^= 'C';
			}
			forge[i] = ch;
			i++;
		} while (i < length);
		return new String(forge);
	}
}
