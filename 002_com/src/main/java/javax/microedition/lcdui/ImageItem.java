package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

import java.util.Vector;

public class ImageItem extends Item  {
  
  
  /**
   * A layout value used to specify the default layout policy for an ImageItem.
   */
  public static final int LAYOUT_DEFAULT = 0;

  
/**
   * A layout value used to position an ImageItem
   * on the left of the available space.
   */
  public static final int LAYOUT_LEFT = 1;

  
/**
   * A layout value used to position an ImageItem
   * on the right of the available space.
   */
  public static final int LAYOUT_RIGHT = 2;

  
/**
   * A layout value used to position an ImageItem
   * centered in the available space.
   */
  public static final int LAYOUT_CENTER = 3;

  
/**
   * A layout value used to start a new line
   * before this ImageItem.
   */
  public static final int LAYOUT_NEWLINE_BEFORE = 0x0100;

  
/**
   * A layout value used to start a new line
   * after this ImageItem.
   */
  public static final int LAYOUT_NEWLINE_AFTER = 0x0200;


  /* Image spacing constants */
  static final int IMG_TOP_SPACING = 2;
  static final int IMG_LEFT_SPACING = 3;
  static final int IMG_RIGHT_SPACING = 4;
  static final int FLOATING_IMG_SPACING = 4;
  

  private Image img, mutImg;
  private Font labelFont;
  private String altText;
  private int appearanceMode;
  private int originalAppearanceMode;
  private boolean skipTraverse;

  int topMargin = IMG_TOP_SPACING; 
  int bottomMargin = IMG_TOP_SPACING;
  int leftMargin = IMG_LEFT_SPACING;
  int rightMargin = IMG_RIGHT_SPACING;
  
  
  /**
   * Creates a new ImageItem. The appearance mode is defaulted to be plain.
   * @param label the label
   * @param img a reference to the image (mutable and non-mutable are allowed)
   * @param layout value that indicates layout. Advanced flags also possible.
   * @param altText the text to be associated.
   * @exception IllegalArgumentException if layout is not a valid value
   */
  public ImageItem(String label, Image img, int layout, String altText) {
	super(label);
	labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    synchronized (Display.LCDUILock) {
      setImageImpl(img);
      setLayoutImpl(layout);
      this.altText = altText;        
      // Must follow setLayoutImpl, because the margins are derived from the layout just validated.
      updateMargins();
    }
  }
  

  /**
   * Creates a new ImageItem with the given appearance mode.
   * @param label the label
   * @param img a reference to the image (mutable and non-mutable are allowed)
   * @param layout value that indicates layout. Advanced flags also possible.
   * @param altText the text to be associated.
   * @param appearanceMode
   * @exception IllegalArgumentException if layout or appearanceMode is 
   * not a valid value.
   */
  public ImageItem(String label, Image img, int layout, String altText, 
		int appearanceMode) {
	  // The layout is validated by the four-argument constructor before the appearance mode is
	  // checked. A mode other than PLAIN, BUTTON or HYPERLINK throws IllegalArgumentException.
	  this(label, img, layout, altText);
	  synchronized (Display.LCDUILock) {	  
	      switch (appearanceMode) {
	      case Item.PLAIN:
	      case Item.BUTTON:
	      case Item.HYPERLINK:
	        this.appearanceMode = appearanceMode;        
	        updateMargins();
	        break;
	      default:
	        throw new IllegalArgumentException();
	      }
	  }
  }
  

  /**
   * Get the image reference of the item
   * @return image of this item
   */
  public Image getImage() {
    synchronized (Display.LCDUILock) {
      // Returns the caller's mutable image when one was given, not the copy that is painted.
      return mutImg==null?img:mutImg;
    }
  }

  /**
   * Set a new image for this item
   * @param img the image (mutable and non-mutable are allowed)
   */
  public void setImage(Image img) {
    synchronized (Display.LCDUILock) {
      setImageImpl(img);
      invalidate();
    }
  }
  

  /**
   * Get the string associated with the image.
   * @return string used to describe the image.
   */
  public String getAltText() {
    return altText;
  }
  
  /**
   * Set a new string for this item
   * @param text used to describe the image
   */
  public void setAltText(String text) {
    this.altText = text;
  }
  
  /**
   * Get the item's layout directive.
   * @return layout of this item
   */
  public int getLayout() {
    return super.getLayout();
  }

  
  /**
   * Set the layout directive of this item.
   * @param layout the layout directive
   */
  public void setLayout(int layout) {
    super.setLayout(layout);
    updateMargins();
    
  }
  
  /**
   * Returns the stored mode, which the add and remove command paths can change.
   */
  public int getAppearanceMode() {
	return appearanceMode;
  }

  /**
   * The width is at least BEST_CHOICE_IMG_SIZE[0], widened to the image width, plus the side
   * margins. A 40 px image wider than that base gives 40 + 3 + 4 = 47 with the default margins.
   */
  int callMinimumWidth() {
    int minWidth = UIConstants.BEST_CHOICE_IMG_SIZE[0];
    if (img != null) {
      if (img.getWidth() > minWidth) {
        minWidth = img.getWidth();
      }
    }
    
    minWidth += leftMargin + rightMargin;
    return minWidth;  
  }

  /**
   * Takes the wider of the one-line label and the image, plus the margins. A whitespace-only label
   * counts as none. Example: a 60 px label and a 40 px image give 60 + 7 = 67.
   */
  int callPreferredWidth(int h) {
    int labelWidth = 0, pW = 0;

    if (label != null && label.trim().length() > 0) {
      labelWidth = labelFont.stringWidth(label);
    }
    
    if (img!= null) {
      pW = img.getWidth();
    }
    if (labelWidth>pW)
      pW = labelWidth;
    
    pW += leftMargin;
    pW += rightMargin;
    
    return pW;
  }
  

  int callMinimumHeight() {
    int minHeight = UIConstants.BEST_CHOICE_IMG_SIZE[1];

    if (img != null) {
      if (img.getHeight() > minHeight) {
        minHeight = img.getHeight();
      }
    }
    if (label != null && label.length() > 0) {
      // Any non-empty label adds a fixed 10 px.
      minHeight += 10;
    }
    
    minHeight += topMargin + bottomMargin;
    
    return minHeight;
  }


  /**
   * Wraps the label to the display width and stores the lines in cachedLabel, which callPaint
   * reads. Each line counts one label font height. The w argument is not used.
   */
  int callPreferredHeight(int w) {
	  int labelHeight = 0;
	  int pH = 0;
	  
	  if (label != null && label.trim().length() > 0) {
		  TextBreaker breaker= TextBreaker.getBreaker();
		  breaker.setFont(labelFont.getImpl());
		  breaker.setText(label);   
		  int hSpace = Device.getDisplayWidth();
		  if (isFocusable())
		  {
			  // leave room for the focus border
			  hSpace -= 2;
		  }
		  Vector labelLines = new Vector();
		
		  // Enter wraping mode
		  while (true) {
			  // Word wrapping is enabled only when the next word does not fit into hSpace.
			  if (breaker.doesNextWordFitInto(hSpace)) {
				  breaker.enableWordWrapping(false);
			  } else {
				  breaker.enableWordWrapping(true);
			  }
			  String textline = breaker.getNextLine(hSpace);
			  // A null line means the label text is used up.
			  if (textline == null) {
				  
				  break;
			  }
			  labelLines.addElement(textline);
		  }
		  // The breaker comes from the shared getBreaker call and is released once the lines are
		  // collected.
		  breaker.release();
		  cachedLabel = new String[labelLines.size()];
		  labelLines.copyInto(cachedLabel);
		  labelHeight = cachedLabel.length * labelFont.getHeight();
	  }
	    
	  if (img != null) {
		  pH = img.getHeight();
	  }
	    
	  // For a 40 px image, 2 px top and bottom margins and two 10 px label lines: 40 + 2 + 2 + 20 = 64.
	  pH += bottomMargin; // Margins
	  pH += topMargin; // Image spacing
	  
      pH += labelHeight;
	  return pH;
  }

  void callPaint(Graphics g, int width, int height) {
    int tmpWidth, tmpHeight;

    
    if (img != null) {
      tmpWidth =  width - leftMargin - rightMargin;
      // The image is centered in the area left after the margins and the label lines. Example:
      // width 100 with margins 3 and 4 gives tmpWidth 93 and xCenter 49.
      tmpHeight =  height - topMargin - bottomMargin - (cachedLabel != null?cachedLabel.length * labelFont.getHeight(): 0);
      int xCenter = leftMargin + tmpWidth / 2;
      int yCenter = topMargin + tmpHeight / 2;
      
      g.drawImage(img, xCenter, yCenter, Graphics.HCENTER | Graphics.VCENTER);
    }

    if (cachedLabel != null) {
      int imgHeight = 0;
      if (img != null) {
        imgHeight = height - topMargin - bottomMargin - cachedLabel.length * labelFont.getHeight();
      }
      for (int i=0; i<cachedLabel.length; i++) {
        int x1 = leftMargin + (width - leftMargin - rightMargin - 
            labelFont.stringWidth(cachedLabel[i]))/2;
        
        g.setColor(0);
        g.setFont(labelFont);
        // Label lines start below the area the image is centered in, one font height apart.
        g.drawString(cachedLabel[i],x1,topMargin + imgHeight +  i * (labelFont.getHeight()), Graphics.TOP|Graphics.LEFT);

      }        
    }
  }
  
  void callKeyPressed(int keyCode) {
    ItemCommandListener cl;
    Command defaultCmd;
    
    switch (keyCode) {
    case Device.KEYCODE_SELECT:
      break;
    default:
      return;
    }    
    
    if (getCommandCount() == 0 || commandListener == null) {
      return;
    }
    
    cl = null;
    defaultCmd = null;
    
    // The listener and default command are copied under LCDUILock, and the callout then runs under
    // calloutLock only.
    synchronized (Display.LCDUILock) {
      cl = commandListener;
      defaultCmd = defaultCommand;
    }
    
    if (cl != null ) {
      try {
        synchronized (Display.calloutLock) {
          // Without a default command the select key does nothing, even if other commands exist.
          if (defaultCmd != null) {
            cl.commandAction(defaultCmd, this);
          }
        }
      } catch (Throwable thr) {
        // Any throwable from the listener goes to Display.handleThrowable instead of escaping key
        // handling.
        Display.handleThrowable(thr);
      }
    }
  }

  
  /**
   * {@inheritDoc}
   * 
   * <p>Since the appearance mode should also be adjusted
   * for the item when a command is added, this implementation
   * of <code>addCommandImpl</code> adjusts the appearance
   * mode after adding the command.
   * 
   */
  void addCommandImpl(Command cmd) {
	synchronized (Display.LCDUILock) {  
		super.addCommandImpl(cmd);
		// super.addCommandImpl throws on null and returns early on a duplicate, so at least one
		// command is present here.
		if (numCommands >= 1) {
			// Command(s) added; see if appearance mode
			// needs to be changed, only if in PLAIN mode
			if (appearanceMode == Item.PLAIN) {
              	// Leaving PLAIN restores BUTTON only if removeCommandImpl saved BUTTON earlier;
              	// otherwise the item becomes a hyperlink.
              	appearanceMode = (originalAppearanceMode == Item.BUTTON)?Item.BUTTON : Item.HYPERLINK;           
				invalidate();
			}
		}
	}
  }

  
  /**
  * {@inheritDoc}
  * 
   * <p>Since the appearance mode should also be adjusted
   * for the item when a command is removed, this implementation
   * of <code>removeCommandImpl</code> adjusts the appearance
   * mode after removing the command.
   * 
   */
  void removeCommandImpl(Command cmd) {
	synchronized (Display.LCDUILock) {  
		super.removeCommandImpl(cmd);
		if (numCommands < 1) {
			// See if appearance mode needs to be changed
			if (appearanceMode != Item.PLAIN) {
				// save the original mode
				originalAppearanceMode = appearanceMode;
				// Removing the last command makes the item PLAIN and remembers the previous mode,
				// so a later addCommand can restore it.
				appearanceMode = Item.PLAIN;
				invalidate();
			}
		}
	}
  }

  
  /**
   * Skipped in traversal only when there is neither a label nor an image.
   */
  boolean shouldSkipTraverse() {
    if ((label == null || label.length() == 0) &&
      (img == null)) {
        return true;
    }
    return false;
  }
  
  /**
   * Returns <code>false</code>.
   *
   */
  boolean equateNLB() {
    // Never requests a line break before this item, whatever its layout or label.
    return false;
  }

  /**
   * Returns <code>true</code> if the item is either
   * in LAYOUT_LEFT OR LAYOUT_RIGHT mode.
   * 
   */
  boolean isFloating() {
    // The horizontal test reads the raw layout field. LAYOUT_DEFAULT therefore does not float,
    // even though callGetLayout reports it as LAYOUT_LEFT. An item with commands never floats
    // through this branch.
    if ((callGetLayout() & Item.LAYOUT_2) != Item.LAYOUT_2) {
      if ((layout & LAYOUT_HMASK) == LAYOUT_LEFT ||
          (layout & LAYOUT_HMASK) == LAYOUT_RIGHT) {
        return true;
      }
    }
    return super.isFloating();
  }
  
  /**
   * Specifies whether this item is focusable. The item is
   * focusable if it has at least one command.
   */
  boolean isFocusable() {
    // Only items with commands take focus; the base class default is true.
    if (numCommands > 0) return true;
    return false;
  }
  
  boolean wantsFocusRect()
  {
	  return isFocusable();
  }
  
  boolean hasInlineLabel()
  {
	  return true;
  }

  
  /**
   * Get the actual appearance mode when the item lays out.
   * @return appearanceModeInLayout
   */
  int getActualAppereanceMode()
  {
	// With no commands the item acts as PLAIN whatever mode is stored; with commands, a stored
	// PLAIN acts as HYPERLINK.
	if (this.numCommands == 0)
	{
		return PLAIN;
	}
	else
	{
		if (appearanceMode == Item.PLAIN)
		{
			return Item.HYPERLINK;
		}
		else if (appearanceMode == Item.HYPERLINK)
		{
			return Item.HYPERLINK;
		}
		else if (appearanceMode == Item.BUTTON)
		{
			return Item.BUTTON;
		}
		return PLAIN;
	}
  }
  
  /**
   * Method call by the Screen itself, because the Item 
   * actually behaves like a LAYOUT_2 Item in Buttom/Hyperlink mode.
   * So we add the LAYOUT_2 directive always in the layout return results, 
   * but externally to the item, as get/setLayout just work with the 
   * default layout directives.
   * 
   * Must be called locked
   */
  int callGetLayout() {    
	  // With at least one command the item reports LAYOUT_2 on top of the base result, and the
	  // base maps LAYOUT_DEFAULT to LEFT|BOTTOM. For layout 0 this gives 0x4021 with a command and
	  // 0x0011 (TOP|LEFT) without one.
	  if (getActualAppereanceMode() == Item.HYPERLINK ||
	      getActualAppereanceMode() == Item.BUTTON )
  	  {
		  return super.callGetLayout() | Item.LAYOUT_2;
  	  }
	  int l = layout;
	  return (l == Item.LAYOUT_DEFAULT) ? Item.LAYOUT_TOP | Item.LAYOUT_LEFT : l;
  }

  
  /**
   * A mutable image is kept only as the caller's reference; painting and sizing use an immutable
   * copy made by Image.createImage. Later drawing into the mutable image does not show until
   * setImage is called again. A null image clears both fields.
   */
  private void setImageImpl(Image img) {
    if (img != null && img.isMutable()) {
      this.mutImg = img;
      this.img = Image.createImage(img);
    } else { 
      this.mutImg = null;
      this.img = img; 
    }   
  }


  private void setAltTextImpl(String text) {
    altText = text;
  }

  
  private void updateMargins() {
    /*
     * adapt margins according new layout value
     */
    if ((layout & LAYOUT_2) != LAYOUT_2) {
    	// Only the horizontal margins are set for a floating item; top and bottom keep their
    	// previous values.
    	if (isFloating()) {
    		leftMargin = FLOATING_IMG_SPACING;
    		rightMargin = FLOATING_IMG_SPACING;
    	} else if ((layout & LAYOUT_HMASK) == LAYOUT_CENTER) {
    		topMargin = IMG_TOP_SPACING;
    		// A centered image gets no side margins and 2 px above and below.
    		leftMargin = 0;            
    		bottomMargin = IMG_TOP_SPACING;
    		rightMargin = 0;      
    	} else {
    		topMargin = IMG_TOP_SPACING;
    		leftMargin = IMG_LEFT_SPACING;            
    		bottomMargin = IMG_TOP_SPACING;
    		rightMargin = IMG_RIGHT_SPACING;      
    	}
    } else {
    	// The LAYOUT_2 bit in the raw layout removes all margins.
    	topMargin = 0;            
    	leftMargin = 0;
    	bottomMargin = 0;
    	rightMargin = 0;      
    }
  }
  
    
}
