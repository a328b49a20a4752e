/*
 * Implements a string item whose effective look depends on its commands: with none it behaves as
 * plain text, and once a command is added a plain item is treated as a hyperlink while a button
 * stays a button. Adding and removing commands switch the stored mode, and a button mode saved on
 * removal comes back when a command is added again. Only the button form sizes and paints itself
 * here, as a bordered box of fixed height with text truncated to the form's content width. The
 * select key sends the default command to the item's ItemCommandListener, and checkTraverse keeps
 * a flag that tells traversal to skip items with nothing to show.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;

public class StringItem extends Item
{
	private static int idCounter;
	
	private String text;
	
	private Font font;
	private int appearanceMode;
	/**
	 * Mode saved when the last command is removed so addCommandImpl can restore BUTTON; it starts
	 * at 0 and is written only on removal.
	 */
	private int previousAppearanceMode;
	
	/**
	 * Recomputed by checkTraverse whenever the text or commands change; read through
	 * shouldSkipTraverse.
	 */
	private boolean skipTraverse;
	
	
   public StringItem(String label, String text)
   {
   		this(label, text, PLAIN);
   }
   
   public StringItem(String label, String text, int appearanceMode)
   {
   		super(label);
   	
   		synchronized(Display.LCDUILock)
   		{	
	   		// The stored mode still resolves to PLAIN until a command is added; see
	   		// getActualAppereanceMode.
	   		switch(appearanceMode)
	   		{
	   			case Item.PLAIN:
	   			case Item.HYPERLINK:
	   			case Item.BUTTON:
	   				this.appearanceMode = appearanceMode;
	   				break;
	   			default:
	   				throw new IllegalArgumentException();
	   		}
	   		this.text = text;
	   		this.font = Form.plainFont;
	   		
	   		checkTraverse();
   		}
   }
   
   public String getText()
   {
   	return text;
   }
   
   public void setText(String text)
   {
   		synchronized(Display.LCDUILock)
   		{
	   		this.text = text;
	   		
	   		checkTraverse();
	   		invalidate();
   		}
   }
   
   public int getAppearanceMode()
   {
   		return appearanceMode;
   }
   
   public void setFont(Font font)
   {
   		// A null font falls back to the form's plain font, the same default the constructor sets.
   		this.font = (font == null) ? Form.plainFont : font;
   		invalidate();
   }
   
   public Font getFont()
   {
   	return font;
   }
   
   public void setPreferredSize(int width, int height)
   {
   		// -1 is the only negative value accepted for either dimension.
   		if( (width < 0 && width != -1) || (height < 0 && height != -1) )
   		{
   			throw new IllegalArgumentException();
   		}
   		
   		super.setPreferredSize(width, height);
   }
   
   int callMinimumWidth()
   {
   		int xMargin = 1;
   		
   		int textW = font.stringWidth(decodeString(""));
   		int labelW = Math.max(font.stringWidth(""), 
   								font.stringWidth(""));
   		
   		// With a non-empty label, a width under the form's separator width becomes separatorWidth
   		// + 1, otherwise one pixel of margin is added; e.g. with a separator of 100, a width of 60
   		// gives 101 and 120 gives 121.
   		int w = Math.max(textW, labelW);
   		
   		if(label != null && label.length() > 0 && w < Form.separatorWidth)
   		{
   			w=Form.separatorWidth+1;
   		}
   		else
   		{
   			w=w+xMargin;
   		}
   		
   		
   		return w;
   		
   }
   
   int callPreferredWidth(int width)
   {
   		// Non-buttons and buttons with blank text report 0; otherwise the width is the text cut to
   		// Form.maxContentWidth in the plain font, plus 3 pixels each side, so 40 pixels of text
   		// gives 46.
   		if(getActualAppereanceMode()!= Item.BUTTON)
   		{
   			return 0;
   		}
   		
   		String text =  getText();
   		
   		if(text == null || text.trim().length() <= 0)
   		{
   			return 0;
   		}

   		text = TextBreaker.getTruncatedString(getText().toCharArray(), Form.plainFont.getImpl(), Form.maxContentWidth);
   		
   		int size = 0;
   		int xMargin = 3;
   		
   		
		size += Form.plainFont.stringWidth(text) + 2*xMargin;
		
		return size;
   }
   
   
   int callMinimumHeight()
   {
   		return font.getHeight() + verticalPadding;
   }
   
  
   int callPreferredHeight(int width)
   {
   		// Buttons have a fixed height of 21 pixels; other modes report 0.
   		if(getActualAppereanceMode()== Item.BUTTON)
   		{
   			return 21;
   		}
   		else
   		{
   			return 0;   			
   		}
   }
   
   
	boolean wantsFocusRect()
	{
		return false;
	}
   
	boolean shouldSkipTraverse()
	{
		return skipTraverse;
	}

    boolean isFocusable()
    {
    	if(getActualAppereanceMode() == Item.BUTTON || getActualAppereanceMode() == Item.HYPERLINK)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    int callGetLayout()
    {
	    int layout = super.callGetLayout();
	    
	    //hyperlinks and buttons follow the MIDP 2.0 layout rules
	    if(getActualAppereanceMode() == Item.BUTTON || getActualAppereanceMode() == Item.HYPERLINK)
	    {
	    	layout |= Item.LAYOUT_2;
	    }
	    
	    return layout;
    }
    
	
	
	
	
	void callPaint(Graphics g, int w, int h)
	{
		
		// Draws only buttons with non-blank text, inside the w by h box given: a one-pixel border
		// and a light fill, plus an inner highlight with white text when focused; text starts 3
		// pixels in and 5 down.
		if(getActualAppereanceMode() != Item.BUTTON || getText() == null || getText().trim().length() <= 0)
   		{
   			return;
   		}
		
		String buttonText = TextBreaker.getTruncatedString(getText().toCharArray(), Form.plainFont.getImpl(), Form.maxContentWidth);
		
		int x = 0;
		int y = 0;
		int width = w;
		int height = h;
		int xMargin = 3;
		

		g.setColor(0x8899dd);
		g.drawRect(x, y, width-1, height-1);
		g.setColor(0xffbbccee);
		g.fillRect(x+1, y+1, width-1-1, height-1-1);
		
		g.setColor(0);
		if(focused)
		{
			g.setColor(Device.BG_H_COLOR);
			g.fillRect(x+2, y+2, width-2-2, height-2-2);
			g.setColor(0xFFFFFF);
		}
		
		
		//text
		g.drawString(buttonText, x+xMargin, y+5, Graphics.LEFT | Graphics.TOP);
		
	}
	
	
	
	
	/**
	 * No commands means PLAIN whatever was stored; with commands, PLAIN and HYPERLINK both give
	 * HYPERLINK and BUTTON stays BUTTON.
	 */
	int getActualAppereanceMode()
	{
		if(commandCount == 0)
		{
			return Item.PLAIN;
		}
		else if(appearanceMode == Item.PLAIN)
		{
			return Item.HYPERLINK;
		}
		else if(appearanceMode == Item.HYPERLINK)
		{
			return Item.HYPERLINK;
		}		
		else if(appearanceMode == Item.BUTTON)
		{
			return Item.BUTTON;
		}
		else
		{
			return Item.PLAIN;
		}
	}
	
	
 	void callKeyPressed(int keyCode)
 	{
 		switch(keyCode)
 		{
 			case Device.KEYCODE_SELECT:
				if(getCommandCount() > 0 && itemCommandListener != null)
				{
					
					// Listener and default command are copied under LCDUILock; commandAction then
					// runs under calloutLock alone, nothing is sent without a default command, and
					// throwables go to Display.handleThrowable.
					ItemCommandListener icl = null;
					Command defaultCmd = null;
					synchronized(Display.LCDUILock)
					{
						icl = itemCommandListener;
						defaultCmd = defaultCommand;
					}	
					
					if(icl != null)
					{
				    	try
				    	{
					    	synchronized(Display.calloutLock)
					    	{
					    		if(defaultCmd != null)
					    			icl.commandAction(defaultCmd, this);
					    	}
					    }
					    catch (Throwable t)
					    {
					  		Display.handleThrowable(t);
					    }
					}
				}
 		}
 	}
 	

    void addCommandImpl(Command cmd)
    {
   		synchronized(Display.LCDUILock)
   		{
	   		super.addCommandImpl(cmd);
	   		
	   		// The first command turns a stored PLAIN into HYPERLINK, or back into BUTTON if that
	   		// was saved on removal: a button losing its only command becomes PLAIN, and adding one
	   		// makes it BUTTON again.
	   		if(commandCount >= 1 && appearanceMode == Item.PLAIN)
	   		{
	   			appearanceMode = previousAppearanceMode == Item.BUTTON ? Item.BUTTON : Item.HYPERLINK;
	   		}
	   		checkTraverse();
   			invalidate();
   		}
    }
	
    void removeCommandImpl(Command cmd)
    {
    	
   		synchronized(Display.LCDUILock)
   		{
	   		super.removeCommandImpl(cmd);
	   		
	   		// Dropping the last command saves the current mode and stores PLAIN.
	   		if(commandCount < 1 && appearanceMode != Item.PLAIN)
	   		{
	   			previousAppearanceMode = appearanceMode;
	   			appearanceMode = Item.PLAIN;
	   		}
 
 			checkTraverse();
    		invalidate();
    	}
    	  		
    }
	
	/**
	 * Net result: skipTraverse is true when label and text are both null, or both non-null and
	 * both blank after trimming; any other combination, such as a null label with blank text,
	 * leaves it false.
	 */
	private void checkTraverse()
	{
		if(label == null)
		{
			skipTraverse = true;
			if(text != null)
			{
				skipTraverse = false;
			}
		}
		else if(text == null)
		{
			skipTraverse = true;
			if(label != null)
			{
				skipTraverse = false;
			}
		}
		else if(text == null && label == null)
		{
			skipTraverse = true;
		}
		else if(text == null && label.trim().equals(""))
		{
			skipTraverse = true;
		}
		else if(text.trim().equals("") && label.trim().equals(""))
		{
			skipTraverse = true;
		}
		else if(label == null && text.trim().equals(""))
		{
			skipTraverse = true;
		}
		else
		{
			skipTraverse = false;
		}	
	}
	
	
	// XORs each character with a five-entry repeating key
	private static String decodeString(String sIn)	{
		char[] cIn 						= sIn.toCharArray();
		final int cLength 				= cIn.length;
		boolean loopFromTop 			= cLength > 1;

		for (int i = 0; true;) {
			if (loopFromTop) {
				if (i >= cLength)
					return new String(cIn);
				loopFromTop        = false;
			}
			int key;
			// The key repeats every five characters, and XOR with the same key undoes itself.
			switch (i % 5) {
				case 0:
					key = 75;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 102;
					break;
			}
			cIn[i] = (char) (cIn[i] ^ key);
			i++;

			loopFromTop = true;
		}
	}
}
