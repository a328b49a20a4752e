package javax.microedition.lcdui;

/**
 * This is the base class for Items that are used in Form's.
 */
public abstract class Item {

  static final int LAYOUT_HMASK = 0x03;
  static final int LAYOUT_VMASK = 0x30;
  
  public static final int LAYOUT_DEFAULT = 0x0000;

  public static final int LAYOUT_LEFT = 0x0001;

  public static final int LAYOUT_RIGHT = 0x0002;

  /**
   * LAYOUT_CENTER equals LEFT|RIGHT and fills LAYOUT_HMASK.
   */
  public static final int LAYOUT_CENTER = 0x0003;

  public static final int LAYOUT_TOP = 0x0010;
  
  public static final int LAYOUT_BOTTOM = 0x0020;

  /**
   * LAYOUT_VCENTER equals TOP|BOTTOM and fills LAYOUT_VMASK.
   */
  public static final int LAYOUT_VCENTER = 0x0030;
  
  public static final int LAYOUT_NEWLINE_BEFORE = 0x0100;
  
  public static final int LAYOUT_NEWLINE_AFTER = 0x0200;
  
  public static final int LAYOUT_SHRINK = 0x0400;
  
  public static final int LAYOUT_EXPAND = 0x0800;
  
  public static final int LAYOUT_VSHRINK = 0x1000;
  
  public static final int LAYOUT_VEXPAND = 0x2000;
  
  public static final int LAYOUT_2 = 0x4000;

  /**
   * The value used to specify a label or other non-interactive Item.
   */
  public static final int PLAIN = 0;

  /**
   * The value used to specify a hyperlink-style Item.
   */
  public static final int HYPERLINK = 1; 

  /**
   * The interaction mode for items that are buttons.
   */
  public static final int BUTTON = 2;

  
  /** Constants for accessing bounds fields. */
  static final int X = 0;
  static final int Y = 1;
  static final int WIDTH = 2;
  static final int HEIGHT = 3;
  
  /* Supported layout directives */
  static final int VALID_LAYOUT = LAYOUT_DEFAULT |
    LAYOUT_LEFT |
    LAYOUT_RIGHT |
    LAYOUT_CENTER |
    LAYOUT_TOP |
    LAYOUT_NEWLINE_BEFORE |
    LAYOUT_NEWLINE_AFTER |
    LAYOUT_VCENTER |
    LAYOUT_SHRINK |
    LAYOUT_VSHRINK |
    LAYOUT_EXPAND |
    LAYOUT_VEXPAND |
    LAYOUT_2;
  
  /** ARRAY[x,y,widht,height] w.r.t Form x,y translation point. */
  int[] bounds;
  
  /** State flags. */
  boolean hasFocus, visible, sizeChanged;
  
  
  /** Item commands. */
  ItemCommandListener commandListener;
  
  /** Item label. */
  String label;
  
  /** Screen owner. */
  Screen owner;
  
  /** Layout policy flags. */
  int layout;
  
  /** Default command. */
  Command defaultCommand;
  
  /** Number of commands existing at this item. */
  int numCommands;
  
  /** Locked width. */
  int lockedWidth = -1;
  
  /** Locked height. */
  int lockedHeight = -1;
  
  /** Formated text label. */
  String[] cachedLabel;
  
  /** Pixel height that label uses. */
  int labelHeight = 0;
  
  /** Space insets[l,t,r,b] used currently by the Item. */
  int[] insets = new int[4];
  
  /** Index to indicate the starting and ending elements being used by the item. */
  int startElem = -1, endElem = -1;
    
  /*
   * Internal command list.
   */
  private Command[] commands;
  
  // Package scoped Item constructor
  Item(String label) {    
    synchronized (Display.LCDUILock) {
      this.label = label;
    }  
  }

  /**
   * Set label for this item
   * @param label Item label
   */
  public void setLabel(String label) {
    synchronized (Display.LCDUILock) {
      this.label = label;
      invalidate();
    }
  }

  
  /**
   * @return Item label
   */
  public String getLabel() {
    return label;
  }

  
  /**
   * Get the item layout
   * @return Item layout
   */
  public int getLayout() {
    return layout;
  }

  
  /**
   * Set a new layout directive for the Item
   * @param layout the new layout directive
   */
  public void setLayout(int layout) {
    synchronized (Display.LCDUILock) {
      setLayoutImpl(layout);
      invalidate();
    }
  }

  
  /**
   * Settle a command on the item. If the command reference
   * already exists in the current command list, then this
   * method does nothing.
   * @param cmd
   * @exception NullPointerException if command is null
   */
  public void addCommand(Command cmd) {
    synchronized (Display.LCDUILock) {
      addCommandImpl(cmd);
    }
  }

  
  /**
   * Remove the specified command from the Item's
   * set of commands. If the command reference is
   * not in the current list, then this method does nothing.
   * @param cmd
   */
  public void removeCommand(Command cmd) {
    synchronized (Display.LCDUILock) {
      removeCommandImpl(cmd);
    }
  }

  
  /**
   * Set an ItemCommandListener on the item.
   * @param l the listener to be set
   */
  public void setItemCommandListener(ItemCommandListener l) {
    synchronized (Display.LCDUILock) {
      commandListener = l;
    }
  }

  
  /**
   * Return the preferred width of the item.
   * @return the preferred width.
   */
  public int getPreferredWidth() {
    synchronized (Display.LCDUILock) {
      // A locked width always wins; otherwise, once laid out, the laid-out size wins over the
      // computed size. An unlocked dimension passes -1 to the callback.
      if (bounds != null && lockedWidth == -1) {
        return bounds[Item.WIDTH];
      }
      return (lockedWidth != -1) ? lockedWidth : 
        callPreferredWidth(lockedHeight);
    }
  }
  
  
  /**
   * Return the preferred height of the item
   * @return preferred height of the item
   */
  public int getPreferredHeight() {
    synchronized (Display.LCDUILock) {
      if (bounds != null && lockedHeight == -1) {
        return bounds[Item.HEIGHT];
      }
      return (lockedHeight != -1) ? lockedHeight : 
        callPreferredHeight(lockedWidth);
    }
  }

  
  /**
   * Set the preferred size width and height of an items
   * @param width of the item
   * @param height of the item
   * @exception IllegalArgumentException if width or height is less
   * than -1
   * @exception IllegalStateException when dealing with an Alert
   */
  public void setPreferredSize(int width, int height) {
    // Values below -1 are rejected before the lock is taken.
    if (width < -1 || height < -1) {
      throw new IllegalArgumentException();
    }

    synchronized (Display.LCDUILock) {

      if (owner != null && owner instanceof Alert) {
        throw new IllegalStateException();
      }

      /* Sizes below the minimum are raised to the minimum */
      int minWidth = getMinimumWidth();
      int minHeight = getMinimumHeight();

      // -1 leaves the dimension unlocked. Smaller requests are raised to the minimum: a request of
      // 30 with a minimum of 47 locks 47.
      lockedWidth = (width == -1 || width >= minWidth) ? 
        width : minWidth;
      lockedHeight = (height == -1 || height >= minHeight) ? 
        height : minHeight;

      // bounds is read without a null check, so a visible item must already have been laid out.
      // Re-layout is requested only when the locked size differs from the laid-out one.
      if (visible) {
        if (lockedWidth != bounds[Item.WIDTH] || 
          lockedHeight != bounds[Item.HEIGHT]) {
          invalidate();
        }
      }
    }
  }
  
  
  /**
   * Return the minimum width of the item.
   * @return the minimum width
   */
  public int getMinimumWidth() {
    synchronized (Display.LCDUILock) {
      return callMinimumWidth();
    }
  }

  
  /**
   * Return the minimum height of the item.
   * @return the minimum height
   */
  public int getMinimumHeight() {
    synchronized (Display.LCDUILock) {
      return callMinimumHeight();
    }
  }


  /**
   * Set the default command used to interact with this item 
   * @param cmd the default command
   */
  public void setDefaultCommand(Command cmd) {
    // The default command is also added to the command list. Passing null clears only the default
    // and leaves the earlier command in the list.
    if (cmd != null) {
      addCommand(cmd);
    }        
    defaultCommand = cmd;
  }
  
  
  /**
   * Trigger an interaction on the underlying item.
   * @exception IllegalStateException if the Item is not
   * owned by a Form
   */
  public void notifyStateChanged() {
    // The owner is read once, so the type check and the call see the same object. A missing owner,
    // or one that is not a Form, throws.
    Screen owner = this.owner;
    if (owner != null && owner instanceof Form) {
      owner.itemStateChanged(this);
    } else {
      throw new IllegalStateException();
    }
  }
  

  abstract int callPreferredWidth(int h);
  
  abstract int callPreferredHeight(int w);
  
  abstract int callMinimumWidth();
  
  abstract int callMinimumHeight();
  
  int getLabelOffset(int anchor) {
    if (anchor == PLAIN) {
      return 0;
    }
    return 0;
  }

  
  /**
   * Return all internals commands list
   * @return array of item commands
   */
  /*package*/Command[] getInternalCommands() {
    return null;
  }

  
  /**
   * Launch a specific internal command.
   * @param c command to launch
   */
  /*package*/void launchInternalCommand(Command c) {
  }
  

  /**
   * Return true if item want top shrink its width if necessary
   * @return Shrink width policy
   */
  boolean shouldHShrink() {    
    // These policy checks read the raw layout bits, not callGetLayout.
    return ((layout & Item.LAYOUT_SHRINK) == Item.LAYOUT_SHRINK);
  }


  /**
   * Return if the item wants to expand laterally when space is available
   * @return Expand width policy
   */
  boolean shouldHExpand() {    
    return ((layout & Item.LAYOUT_EXPAND) == Item.LAYOUT_EXPAND);
  }

  
  /**
   * Return if it want to shrink the height if necessary
   * @return Shrink height policy
   */
  boolean shouldVShrink() {    
    return ((layout & Item.LAYOUT_VSHRINK) == Item.LAYOUT_VSHRINK);
  }


  /**
   * Return if it wants to expand its height if space available
   * @return Expand height policy
   */
  boolean shouldVExpand() {    
    return ((layout & Item.LAYOUT_VEXPAND) == Item.LAYOUT_VEXPAND);
  }
  
  
  /**
   * This flag preempts a new line only after this item. 
   * @return true if new line was set after this item.
   */
  boolean equateNLA() {
    // LAYOUT_NEWLINE_AFTER is honored only when the effective layout carries LAYOUT_2.
    if ((callGetLayout() & Item.LAYOUT_2) == Item.LAYOUT_2) {
      return (layout&Item.LAYOUT_NEWLINE_AFTER) == Item.LAYOUT_NEWLINE_AFTER;
    }
    return false;
  }
  
  
  /**
   * This flag preempts the current layout to start 
   * new line before this item
   * @return true if new line has been set
   */
  boolean equateNLB() {
    // In LAYOUT_2 mode only LAYOUT_NEWLINE_BEFORE decides; otherwise any non-empty label forces a
    // new line.
    if ((callGetLayout() & Item.LAYOUT_2) == Item.LAYOUT_2) {
      return (layout&Item.LAYOUT_NEWLINE_BEFORE) == Item.LAYOUT_NEWLINE_BEFORE;
    }
    return (label != null && label.length() > 0);
  }

  
  /**
   * Checks if the item is floating depending of its layout modes.
   * @return true if item is floating
   */
  boolean isFloating() {
    return false;
  }
  
  
  /**
   * Set focus flag
   * @param b mark if has focus
   */
  void setFocus(boolean b) {
    hasFocus = b;    
  }
  
  
  /**
   * Check if this item is focusable,Default is focusable
   * @return true if is focusable
   */
  boolean isFocusable() {
    return true;
  }


  /**
   * Check if the item wants a focus rectangle drawn around it
   * @return true if item wants a focus representation
   */
  boolean wantsFocusRect() {    
    /* if the item can be skiped by traversal then we return false */
    if (shouldSkipTraverse()) {
      return false;
    }
    
    return true;  
  }


  /**
   * Check if item can be focusable and traversed
   * only with label
   * @return true if can be traversed
   */
  boolean shouldSkipTraverse() {
    return false;
  }
  
  boolean hasInlineLabel()
  {
	  return false;
  }

  
  /**
   * Render callback that paints the item
   * @param g graphics context
   * @param width width of the paint area
   * @param height height of the paint area
   */
  abstract void callPaint(Graphics g, int width, int height);
  
  
  /**
   * Callback when item traversal is needed
   * @param dir traversal direction
   */
  boolean callTraverse(int dir, int viewportWidth, int viewportHeight, 
      int[] visRect_inout) {
    return false;
  }
  
  
  void callTraverseOut() {};
  
  /**
   * Repaints the item regardless of size
   */
  void repaint() {
    // Does nothing before the first layout.
    if (bounds != null) {
      repaint(0,0,bounds[WIDTH],bounds[HEIGHT]);
    }
  }

  /**
   * Repaint portion of item
   * @param x, x-offset of repaint space
   * @param y, y-offset of repaint space
   * @param w, widht of repaint space
   * @param h, height of repaint space
   */
  void repaint(int x, int y, int w, int h) {
    if (owner != null) {
      
      // Requests are clamped to the item's bounds: negative values become 0, and oversized sizes
      // become the full width or height. A start past the item's edge skips the repaint. With an
      // owner set, bounds must already exist.
      if (x < 0) x = 0;
      else if (x > bounds[WIDTH]) return;

      if (y < 0) y = 0;
      else if (y > bounds[HEIGHT]) return;

      if (w < 0) w = 0;
      else if (w > bounds[WIDTH]) w = bounds[WIDTH];

      if (h < 0) h = 0;
      else if (h > bounds[HEIGHT]) h = bounds[HEIGHT];
      
      owner.repaintItem(this, x, y, w, h);
    }
  }

  
  void callKeyPressed(int keyCode) {
  }
  
  
  void callKeyTyped(char c) {
  };
  
  
  void callKeyReleased(int keyCode) {
  };
  
  
  void callKeyRepeated(int keyCode) {
  }
  
  
  void callPointerPressed(int x, int y) {
  }
  
  
  void callPointerReleased(int x, int y) {
  }
  
  
  void callPointerDragged(int x, int y) {
  }
  
  void callSizeChanged(int w, int h) {
    ;
  }


  void callShowNotify() {
    // setPreferredSize uses this flag to decide whether a new size needs re-layout.
    visible = true;
  }


  void callHideNotify() {
    visible = false;
  }


  /**
   * Marks this item as invalid, requiring re-layout.
   */
  void invalidate() {
    // Callers often already hold LCDUILock; Java monitors are reentrant, so the nested lock is
    // harmless. Without an owner nothing is invalidated.
    synchronized (Display.LCDUILock) {
      if (owner != null) {
        owner.invalidate(this);
      }        
    }
  }
  
  
  void commitPendingInteraction() {
  };

  
  /**
   * Adds a command to the item's command list.
   * @param cmd
   */
  void addCommandImpl(Command cmd) {

    /* Check for NPE */
    if (cmd == null) throw new NullPointerException();        

    /* Check if that command already exists in the command list */
    for (int i = 0; i < numCommands; i++) {
      // Duplicates are found by reference; adding the same command again changes nothing and does
      // not notify the owner.
      if (commands[i] == cmd) {
        return;
      }
    }

    // The array grows by four slots at a time; a full 4-slot array becomes 8.
    if (commands == null || numCommands == commands.length) {
      Command[] newCommands = 
        new Command[numCommands + 4];
      
      if (commands != null) {
        System.arraycopy(commands, 0, newCommands, 0, numCommands);
      }

      // new array is now the commands array
      commands = newCommands;
    }
    commands[numCommands] = cmd;
    numCommands++;

    // Indicate to Screen that there has been a change in the set of
    // commands for it or one of its items
    Screen owner = this.owner;
    if (owner != null) {
      owner.updateCommandSet();
    }

    
  }

  
  void removeCommandImpl(Command cmd) {
    for (int i = 0; i < numCommands; i++) {
      // Removal swaps the last command into the freed slot, so command order is not preserved.
      // Removing an unknown command is a no-op with no owner notification.
      if (commands[i] == cmd) {
        numCommands--;
        
        // move the last command into this position
        commands[i] = commands[numCommands];
        commands[numCommands] = null;

        // if it is default command null it
        if (cmd == defaultCommand) {
          defaultCommand = null;
        }

        // Indicate to Screen that the set of commands has changed
        Screen owner = this.owner;
        if (owner != null) {
          owner.updateCommandSet();
        }

        break;
      }
    }

  }

  
  /*package*/Command[] getCommands() {    
    // Returns the internal array itself, which may have trailing null slots; only the first
    // getCommandCount entries are valid.
    return commands;
  }
  
  
  int getCommandCount() {
    return numCommands;
  }
    
  
  ItemCommandListener getItemCommandListener() {
    return commandListener;
  }
  

  final Screen getOwner() {
    return owner;
  }

  
  void setOwner(Screen owner) {
    synchronized (Display.LCDUILock) {
      // An owner can be set only while none is set. Passing null releases the item; replacing one
      // owner with another throws IllegalStateException.
      if (this.owner != null && owner != null) {
          throw new IllegalStateException();
      }
      this.owner = owner;
    }
  }


  void setLayoutImpl(int layout) {
    // Any bit outside VALID_LAYOUT throws, for example 0x8000. LAYOUT_BOTTOM is accepted because
    // LAYOUT_VCENTER covers its bit.
    if ((layout & (~VALID_LAYOUT)) != 0) {
      throw new IllegalArgumentException();
    }
    this.layout = layout;
  }
  
  int callGetLayout() {
    int l = layout;
    // LAYOUT_DEFAULT is reported as LEFT|BOTTOM (0x21); any other value is returned unchanged.
    return (l == Item.LAYOUT_DEFAULT) ? 
        Item.LAYOUT_LEFT | Item.LAYOUT_BOTTOM : l;
  }
  
  
  void updateBounds() {
    int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
    int maxx = 0, maxy = 0;
    Form.Element elem;
    
    if (bounds == null) {       
      bounds = new int[4];
    }      

    // The owner must be a Form, and startElem..endElem must name at least one of its elements for
    // the box to be meaningful.
    for (int i=startElem; i <= endElem; i++) {
      elem = (Form.Element)((Form)(owner)).elements.elementAt(i);            

      if (elem.x < minx) {
        minx = elem.x;
      }
      
      if (elem.y < miny) {
        miny = elem.y;
      }
      
      if (elem.x + elem.width > maxx) {
        maxx = elem.x + elem.width;
      }

      if (elem.y + elem.height > maxy) {
        maxy = elem.y + elem.height;
      }                  
    }
    
    bounds[Item.X] = minx;
    bounds[Item.Y] = miny;
    bounds[Item.WIDTH] = maxx - minx;
    bounds[Item.HEIGHT] = maxy - miny;
    
    if (wantsFocusRect())
    {
       // The focus rectangle widens the box by 1 px on each side, clamped at 0 and at
       // Form.FORM_WIDTH. Example: x 0 and width 50 become x 0 and width 52.
       bounds[0]--; bounds[1]--; bounds[2] = bounds[2]+2; bounds[3] = bounds[3] + 2;
       if (bounds[0] < 0) bounds[0] = 0;
       if (bounds[1] < 0) bounds[1] = 0;
       if (bounds[2] > Form.FORM_WIDTH) bounds[2]= Form.FORM_WIDTH;
    }
  }
}
