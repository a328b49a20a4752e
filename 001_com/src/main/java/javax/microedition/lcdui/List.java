/*
 * Presents a full-screen list by wrapping one ChoiceGroup: the Choice methods pass straight to the
 * group, and changes to elements recompute the group's bounds before relayout and repaint.
 * Scrolling is done here, not by the group: view[1] is the vertical offset into the group,
 * viewport holds the visible rectangle, and focusRect receives the focused element's rectangle
 * from callTraverse. callShowNotify records the display, lays out the group and gives it focus.
 * Key presses move focus, shift view[1] and wrap between the first and last elements. callPaint
 * draws the group shifted by view[1], plus a second copy above or below when the offset runs past
 * either end, and the select key hands selectCommand to the screen's CommandListener.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.widgets.Scrollbar;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

public class List extends Screen implements Choice
{
	/**
	 * Default select command shared by every List; the constructor marks it forcedMiddle, and
	 * setSelectCommand can restore it without adding it to the command set.
	 */
	public static final Command SELECT_COMMAND = new Command("", 1, 0);

	/**
	 * The only item on this screen; the Choice calls delegate to it, and key handling reads and
	 * writes its focusedIndex and bounds directly.
	 */
	ChoiceGroup choiceGroup;
	
	/**
	 * Command delivered to the listener when the select key is pressed; null turns that off, and
	 * removeCommand sets it to null when the removed command is this one.
	 */
	private Command selectCommand = List.SELECT_COMMAND;
	private Scrollbar scrollbar = new Scrollbar(true, false);
	
		
	public List(String title, int listType)
	{
		this(title, listType, new String[0], new Image[0]);
	}
	
	public List(String title, int listType, String[] stringElements, Image[] imageElements)
	{
		super(title);
		// The type is checked before the lock is taken, so any value other than IMPLICIT,
		// EXCLUSIVE or MULTIPLE throws and no group is built.
		if(listType != Choice.IMPLICIT && listType != Choice.EXCLUSIVE && listType != Choice.MULTIPLE)
		{
			throw new IllegalArgumentException();
		}
		
		synchronized(Display.LCDUILock)
		{
			choiceGroup = new ChoiceGroup(null, listType, stringElements, imageElements, true, true);
			selectCommand.forcedMiddle = true;
			// The visible height of the list area is fixed at 90 pixels; the scrolling code
			// compares focusRect and the group's total height against this value.
			viewport[3] = 90;
			
		}
	}
	
	
	public void setTicker(Ticker t)
	{
		super.setTicker(t);
	}
	
	public void setTitle(String title)
	{
		super.setTitle(title);
	}
	
	public int size()
	{
		return choiceGroup.size();	
	}
	
	public String getString(int elementNum)
	{
		return choiceGroup.getString(elementNum);	
	}
	
	public Image getImage(int elementNum)
	{
		return choiceGroup.getImage(elementNum);	
	}
	
	public int append(String stringPart, Image imagePart)
	{
		int ii = choiceGroup.append(stringPart, imagePart);
		// The group's height follows its contents, so its bounds are recomputed before the screen
		// layout and repaint.
		doCGLayout(); layout(); repaintContents();
		return ii;
	}
	
	public void insert(int elementNum, String stringPart, Image imagePart)
	{
		choiceGroup.insert(elementNum, stringPart, imagePart);
		doCGLayout(); layout(); repaintContents();
	}
		
	public void delete(int elementNum)
	{
		choiceGroup.delete(elementNum);
		doCGLayout(); layout(); repaintContents();
		callRepaint();
	}
	
	public void deleteAll()
	{
		choiceGroup.deleteAll();
		callRepaint();
	}
	
	public void set(int elementNum, String stringPart, Image imagePart)
	{
		choiceGroup.set(elementNum, stringPart, imagePart);
	}
	
	public boolean isSelected(int elementNum)
	{
		return choiceGroup.isSelected(elementNum);	
	}
	
	public int getSelectedIndex()
	{
		return choiceGroup.getSelectedIndex();	
	}
	
	public int getSelectedFlags(boolean[] selectedArray_return)
	{
		return choiceGroup.getSelectedFlags(selectedArray_return);	
	}
	
	public void setSelectedIndex(int elementNum, boolean selected)
	{
		choiceGroup.setSelectedIndex(elementNum, selected);	
	}
	
	public void setSelectedFlags(boolean[] selectedArray)
	{
		 choiceGroup.setSelectedFlags(selectedArray);	
	}
	
	public void removeCommand(Command cmd)
	{
		synchronized(Display.LCDUILock)
		{
			super.removeCommandImpl(cmd);
			// Clearing the reference stops the select key from firing a command that is no longer
			// on the screen.
			if(cmd == selectCommand)
			{
				selectCommand = null;
			}
		}
	}
	
	public void setSelectCommand(Command command)
	{
		// Only IMPLICIT lists take a select command; on other types the call has no effect.
		if(choiceGroup.getType() != List.IMPLICIT)
		{
			return;
		}
		
		// Restoring the default only swaps the reference back; the command is not added through
		// addCommandImpl.
		if(command == SELECT_COMMAND)
		{
			selectCommand = List.SELECT_COMMAND;
			return;
		}
		if(command == null)
		{
			selectCommand = null;
			return;
		}
		else
		{
			synchronized(Display.LCDUILock)
			{
				// Any other command is first added to the screen's command set and then becomes
				// the one sent on select.
				addCommandImpl(command);
				selectCommand = command;
			}
		}
	}
	
	public void setFitPolicy(int fitPolicy)
	{
		// Recomputes the group's bounds and refreshes the command set before repainting; unlike
		// append, this does not call layout().
		choiceGroup.setFitPolicy(fitPolicy);
		doCGLayout();
		updateCommandSet();
		repaintContents();
	}
	
	public int getFitPolicy()
	{
		return choiceGroup.getFitPolicy();
	}
	
	
	public void setFont(int elementNum, Font font)
	{
		choiceGroup.setFont(elementNum, font);
	}
	
	public Font getFont(int elementNum)
	{
		return choiceGroup.getFont(elementNum);
	}
	
	
	
	/**
	 * Focused element's rectangle as x, y, width, height in group coordinates, filled by
	 * callTraverse; key handling compares its y and height with view[1] and viewport[3].
	 */
	int[] focusRect = new int[4];

	boolean marked = false;

	
	void callShowNotify(Display cd)
	{	
		super.callShowNotify(cd);
	
		// currentDisplay is kept from the first show; showTruncatedText needs it to put the pop-up
		// on screen.
		if(currentDisplay == null)
		{
			currentDisplay = cd;
		}
		
		doCGLayout();
		
		focusRect[0] = 0;
		focusRect[1] = 0;
		
		// The group is focused and traversed DOWN both when nothing is focused yet and when it has
		// lost focus; otherwise its current focus is kept.
		if(choiceGroup.focusedIndex == -1)
		{	
			choiceGroup.setFocus(true);	
			//always focus first item upon screen change
			choiceGroup.callTraverse(Canvas.DOWN, viewport[2], viewport[3], focusRect);
		}
		else if(choiceGroup.focused == false)
		{
			choiceGroup.setFocus(true);
			choiceGroup.callTraverse(Canvas.DOWN, viewport[2], viewport[3], focusRect);
		}
		
		choiceGroup.callShowNotify();
		
		callRepaint();
	}
	
	private void doCGLayout()
	{
		// Gives the group the full display width and its preferred height for an unconstrained
		// width (-1); bounds[3] is the total list height that key handling and painting use to
		// detect lists taller than the screen and to wrap.
		int[] bounds = new int[4];
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = Device.getDisplayWidth();
		bounds[3] = choiceGroup.callPreferredHeight(-1);
		
		choiceGroup.bounds = bounds;
	}
	
	void callHideNotify(Display cd)
	{
		super.callHideNotify(cd);
		
		choiceGroup.callHideNotify();
		
		scrollbar.clear();
	}
	
	void callKeyPressed(int keyCode)
	{
		
		// Scroll steps assume 18-pixel lines, so a page is 72 pixels.
		int PAGE_INCREMENT = 18*4;
		int LINE_INCREMENT = 18;
		
		int tickerHeight = 0;
		if(getTicker() != null)
		{
			// A ticker takes 14 pixels from the usable height.
			tickerHeight = 14;
		}
		
		int displayHeight = Device.getCurrLayoutHeight() - tickerHeight;
		
		
		//if the focused element reaches below the view port, scroll the view down a page
		if(keyCode == Device.KEYCODE_DOWN)
		{
			// Scrolls a page and snaps to a line boundary, e.g. view[1] 30 becomes 102, then 102 -
			// 102 % 18 = 90. This runs before traversal, so it tests the rectangle left from the
			// previous key.
			if(focusRect[1] + focusRect[3] > view[1] + viewport[3])
			{
				view[1] += (PAGE_INCREMENT);
				view[1] = view[1] - (view[1] % LINE_INCREMENT);
				callRepaint();
			}
		}
		//if the focused element starts above the view port, scroll the view up a page
		else if(keyCode == Device.KEYCODE_UP)
		{
			if(focusRect[1] < view[1])
			{
				// Java's % keeps the sign, so a negative offset snaps toward zero (-30 becomes
				// -18); the offset is then raised to the focused element's top if it ended above
				// it.
				view[1] -= (PAGE_INCREMENT);
				view[1] = view[1] - (view[1] % LINE_INCREMENT);
				if(view[1] < choiceGroup.getFocusedElementPosition())
				{
					view[1] = choiceGroup.getFocusedElementPosition();
				}
				callRepaint();
			}
		}
		
		
		// focusRect is reset to an empty rectangle spanning the group's width, so callTraverse
		// starts from fresh values.
		focusRect[0] = 0;
		focusRect[1] = 0;
		focusRect[2] = choiceGroup.bounds[2];
		focusRect[3] = 0;
		
		//check for text beyond bounds
		if(keyCode == Canvas.KEY_POUND && getFitPolicy() == ChoiceGroup.TEXT_WRAP_OFF)
		{
			// With wrapping off, the pound key opens a pop-up showing the focused element's full
			// text.
			showTruncatedText();
		}
		
		
		if(keyCode == -10)
		{
			keyCode = -5;
		}
		
		//check for movement at top/bottom of list
		if(keyCode == Device.KEYCODE_DOWN && choiceGroup.focusedIndex == size() - 1 && choiceGroup.bounds[3] > displayHeight)
		{
			//special case final element, since list is potentially multiple screen heights long
			//check if final element is on view, then set focused item to first, then set the view to the top
			if(view[1] + viewport[3] == choiceGroup.bounds[3])
			{
				// The end of the list sits at the view's bottom: focus goes to 0 and the offset
				// turns negative so the list's tail stays visible above the first line. E.g.
				// height 180, viewport 90, view[1] 90 gives 90 - 180 + 18 = -72, showing the last
				// 72 pixels over the first 18; callPaint draws that copy above.
				view[1] = view[1] - choiceGroup.bounds[3] + LINE_INCREMENT; //scroll to view the entire list one more time
				choiceGroup.focusedIndex = 0;
				updateCommandSet();
				callRepaint();
			}
			else if(view[1] + viewport[3] > choiceGroup.bounds[3]) // at bottom of list, but list has been scrolled
			{
				// The view already shows part of the copy below the end; subtracting the list
				// height gives the same picture at a negative offset, then the view moves down if
				// the first element's line still ends below it.
				view[1] = view[1] - choiceGroup.bounds[3];
				choiceGroup.focusedIndex = 0;
				Rectangle rect = choiceGroup.getFocusedLine();
				if(rect.top + LINE_INCREMENT >= view[1] + viewport[3])
				{
					view[1] = view[1] +  (rect.top + LINE_INCREMENT - (view[1] + viewport[3]));
				}
				updateCommandSet();
				callRepaint();
			}
			else // not at bottom, but can move the view to the top and select 0
			{
				// The end of the list is not at the view's bottom, so the view jumps straight to
				// the top.
				view[1] = 0;
				choiceGroup.focusedIndex = 0;
				updateCommandSet();
				callRepaint();
			}
			
		}
		else if(keyCode == Device.KEYCODE_UP && choiceGroup.focusedIndex == 0 && choiceGroup.bounds[3] > displayHeight)
		{
			//special case first element, since list is potentially multiple screen heights long
			//check if first element is on view, then set focused item to last, then set the view to the bottom
			if(view[1] == 0)
			{
				// From the top, focus goes to the last element and the offset moves past the list
				// end so callPaint draws a copy below; e.g. height 180 gives view[1] 162, or 144
				// when that element is taller than one line.
				choiceGroup.focusedIndex = size() - 1;
				if(choiceGroup.getFocusedElementSize() > LINE_INCREMENT)
				{
					view[1] = view[1] + choiceGroup.bounds[3] - (LINE_INCREMENT * 2);
				}
				else
				{
					view[1] = view[1] + choiceGroup.bounds[3] - LINE_INCREMENT;
				}
				focusRect[1] = choiceGroup.getFocusedElementPosition();
				focusRect[3] = choiceGroup.getFocusedElementSize();
				updateCommandSet();
				callRepaint();
			}
			else if(view[1] < 0)
			{
				// A negative offset shows the copy above; adding the list height gives the same
				// position at a positive offset. With view[1] above zero neither case runs and the
				// key leaves focus unchanged.
				view[1] = view[1] + choiceGroup.bounds[3];
				choiceGroup.focusedIndex = size() - 1;
				focusRect[1] = choiceGroup.getFocusedElementPosition();
				focusRect[3] = choiceGroup.getFocusedElementSize();
				updateCommandSet();
				callRepaint();
			}
		}
		else //scroll as the view requests, then as the child requests
		{
			
			
			if(keyCode == Device.KEYCODE_UP)
			{
				// Lists shorter than the viewport wrap by index only, without traversal or
				// scrolling.
				if(choiceGroup.bounds[3] < viewport[3] && choiceGroup.focusedIndex == 0 ) // wrap last element on screen
				{
					choiceGroup.focusedIndex = size() -1;	
				}
				else if(choiceGroup.callTraverse(Canvas.UP, viewport[2], viewport[3], focusRect)) // if something was focused, and not offscreen, select it
				{
					// A focused rectangle above the view either sets the view to its top or, when
					// taller than the viewport, moves the view up two lines.
					if(focusRect[1] < view[1])
					{
						if(focusRect[3] <= viewport[3]) //item size is less then view's so let the item determine view position
						{
							view[1] = focusRect[1];
						}
						else // item size is greater then view's size, so clip like a scrolled form
						{
							view[1] -= LINE_INCREMENT*2;
						}
					}
				}
				
				updateCommandSet();					
				callRepaint();
			}
			else if(keyCode == Device.KEYCODE_DOWN)
			{
				if(choiceGroup.bounds[3] < viewport[3] && choiceGroup.focusedIndex == size() -1 ) // wrap first element on screen
				{
					choiceGroup.focusedIndex = 0;	
				}
				else if(choiceGroup.callTraverse(Canvas.DOWN, viewport[2], viewport[3], focusRect))
				{
					// Scrolls just enough to show the focused rectangle's bottom: y 100, height
					// 18, view 20, viewport 90 gives 118 - 110 = 8, so view[1] becomes 28. Taller
					// elements put their top at the view's top instead.
					if(focusRect[1] + focusRect[3] >= view[1] + viewport[3])
					{
						if(focusRect[3] <= viewport[3]) //item size is less then view's so let the item determine view position
						{
							view[1] += (focusRect[1] + focusRect[3]) - (view[1] + viewport[3]);
						}
						else // item size is greater then view's size, so clip like a scrolled form
						{
							view[1] = focusRect[1];
						}
					}
					
					updateCommandSet();
					callRepaint();
				}
				
				updateCommandSet();					
				callRepaint();
			}
		
		}
		
		if(keyCode == Device.KEYCODE_SELECT)
		{
			// An empty list returns here, skipping the final command-set update and repaint.
			if(choiceGroup.size() == 0)
			{
				return;
			}
		
				CommandListener cl = null;
				// The listener is read under LCDUILock, but commandAction runs under calloutLock
				// alone, so application code does not hold the UI lock; anything it throws goes to
				// Display.handleThrowable.
				synchronized(Display.LCDUILock)
				{
					cl = listener;
				}
				if (cl != null && selectCommand != null)
				{
					try
					{
				    	synchronized(Display.calloutLock)
				    	{
				    		cl.commandAction(selectCommand, this);
				    		
				    		updateCommandSet();
							callRepaint();
				    	}
				  	}
				  	catch (Throwable t)
				  	{
				  		Display.handleThrowable(t);
				  	}
				}
				
				updateCommandSet();
				callRepaint();
		
		}
		
		
		
		updateCommandSet();
		callRepaint();
		
	}
	
	
	private void showTruncatedText()
	{
		// The pop-up receives this list and the focused element's full text, and setCurrent
		// replaces the list with it on the display that callShowNotify recorded.
		ChoiceGroupScreen popUp = new ChoiceGroupScreen("");
		
		popUp.invokeMe(this, choiceGroup.getFocusedText());
		
		currentDisplay.setCurrent(popUp);
	}
	
	void callKeyRepeated(int keyCode)
	{
		// Held keys repeat the full press handling, including wrapping and select.
		callKeyPressed(keyCode);
	}
	
	
	void callPaint(Graphics g, Object sysg)
	{
		
		super.callPaint(g, sysg);
		
		paintTitle();
		
		// The scrollbar region is fixed in pixels and is shorter while a ticker is shown.
		if(getTicker() != null)
		{
			scrollbar.setScrollBounds(124, 30, 4, 80);
		}
		else
		{
			scrollbar.setScrollBounds(124, 12, 4, 96);
		}
		
		g.reset();
		
		int tickerHeight = 0;
		if(getTicker() != null)
		{
			tickerHeight = 14;
		}
		
		int displayHeight = Device.getCurrLayoutHeight() - tickerHeight;
		
		// Content is clipped to the viewport and shifted up by the scroll offset less the ticker
		// height, so group coordinate view[1] lands at the top of the visible area.
		g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);
		g.translate(0, -(view[1] - tickerHeight) );
			
		
		//Draw any wrapped "pieces" of a rect that is out of bounds
		if(choiceGroup.bounds[3] > displayHeight && view[1]<0)
		{
			// With a negative offset the top of the screen shows the end of the list: a copy is
			// drawn one list height higher, then the translation is undone.
			g.translate(0, -choiceGroup.bounds[3]);
			choiceGroup.callPaint(g, viewport[2], viewport[3]);
			g.translate(0, choiceGroup.bounds[3]);

		}
		else if(choiceGroup.bounds[3] > displayHeight && (view[1] + viewport[3]) > choiceGroup.bounds[3])
		{
			// When the view runs past the list end, a copy is drawn one list height lower so the
			// start of the list follows the last element.
			g.translate(0, choiceGroup.bounds[3]);
			choiceGroup.callPaint(g, viewport[2], viewport[3]);
			g.translate(0, -choiceGroup.bounds[3]);
		}
		
		choiceGroup.callPaint(g, viewport[2], viewport[3]);
		
		if(size() == 0)
		{
			// An empty list draws one centered string 5 pixels below the clip top, moved down by
			// the ticker height.
			g.setColor(Device.FG_COLOR);
			g.drawString(decodeString(""), Device.getCurrLayoutWidth()/2, 5 + tickerHeight + g.getClipY(), Graphics.TOP | Graphics.HCENTER); 
		}
		
		int tickerOffset=0;
		int scrollHeight = Device.getCurrLayoutHeight();

		if(getTicker()!=null)
		{
			tickerOffset = 17;
			scrollHeight -= 17;
		}

		setVerticalScroll(0,0);
		if(size() > 0)
		{
			if(getTicker() != null)
			{
				 scrollbar.paint(g.getImpl(), 1, choiceGroup.size(), choiceGroup.focusedIndex, choiceGroup.size());
			}
			else
			{
				scrollbar.paint(g.getImpl(), 1, choiceGroup.size(), choiceGroup.focusedIndex, choiceGroup.size());
			}
		}
	}
		
	
	
	void callInvalidate(Item toBeInvalidated)
	{
		// The argument is ignored; the group is the only item to invalidate.
		choiceGroup.invalidate();
	}
	
	void callItemStateChanged(Item item)
	{
		//do nothing
	}
	
	void launchInternalCommand(Command cmd)
	{
		// In IMPLICIT lists any internal command fires the select command at the listener when
		// both are set; in other types a command with one particular label opens the
		// truncated-text pop-up and every other command goes to the group.
		if(choiceGroup.getType() == ChoiceGroup.IMPLICIT)
		{
			if(listener != null && selectCommand != null)
			{
				listener.commandAction(selectCommand, this);
			}
		}
		else
		{
			if(cmd.getLabel().equals(decodeString("")))
			{
				showTruncatedText();
			}
			else
			{
				choiceGroup.launchInternalCommand(cmd);
			}
		}
		
		updateCommandSet();
		invalidate(choiceGroup);
		callRepaint();
	}
	
	Command[] getInternalCommands()
	{
		return choiceGroup.getInternalCommands();
	}
	
	
	void paintTitle()
	{
		super.paintTitle();
		// The status zone shows a 1-based position, so focusedIndex 0 appears as 1.
		if (choiceGroup.showIndexInTitle) 
		{
			StatusZone.paintIndexNumber(choiceGroup.focusedIndex + 1);
		}
	}
	
	// XORs each character with a five-entry repeating key
	private static String decodeString(String sIn)	{
		char[] cIn 						= sIn.toCharArray();
		final int cLength 				= cIn.length;
		boolean loopFromTop 			= cLength > 1;

		// Each pass transforms one character and sets loopFromTop, so the next pass compares i
		// with the length before going on.
		for (int i = 0; true;) {
			if (loopFromTop) {
				if (i >= cLength)
					return new String(cIn);
				loopFromTop        = false;
			}
			int key;
			// The key repeats every five characters, so index 7 uses the same key as index 2; XOR
			// with the same key twice restores the character.
			switch (i % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 37;
					break;
			}
			cIn[i] = (char) (cIn[i] ^ key);
			i++;

			loopFromTop = true;
		}
	}
}
