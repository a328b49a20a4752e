/*
 * Implements a full-screen list whose elements, selection and fonts are all held by one
 * ChoiceGroup; List forwards the Choice calls to it and relays out and repaints after structural
 * changes. Key presses move focus through ChoiceGroup.callTraverse and scroll the screen by
 * adjusting view[1], the vertical offset of the visible window inside the group's height. When the
 * content is taller than the layout height, moving past either end wraps focus and lets view[1] go
 * negative or past the end; callPaint then draws a second copy of the group shifted by its height,
 * so the wrap scrolls without a jump. The select key, and internal commands on implicit lists,
 * deliver selectCommand to the screen's CommandListener.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.widgets.Scrollbar;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

/**
 * List implemented directly on Screen, backed by a single ChoiceGroup.
 */
public class List extends Screen implements Choice {

    /**
     * The default select command.
     */
    public static final Command SELECT_COMMAND = new Command("", 1, 0);
    /**
     * The command fired when the select key is pressed.
     */
    private Command selectCommand = SELECT_COMMAND;
    /** The scrollbar for this list. */
    private Scrollbar scrollbar = new Scrollbar(true, false);
    
    /**
     * List is always a ChoiceGroup
     */
    ChoiceGroup choiceGroup;
    
    
    /**
     * Bounds of the focused element.
     */
    int[] focusBounds = new int[4];
    
    boolean flagged = false;
    
    
    public List(String title, int listType) {
        // Delegates with empty element and image arrays, so the list starts with no elements.
        this(title, listType, new String[0], new Image[0]);
    }
    
    
    public List(String title, int listType, String[] stringElements, Image[] imageElements) {
        super(title);
         
        // Only the three list types are accepted; any other value, including POPUP, fails before
        // any state is built.
        if (listType != Choice.MULTIPLE &&
                listType != Choice.EXCLUSIVE &&
                listType != Choice.IMPLICIT) {
            throw new IllegalArgumentException();
        }
        
        synchronized (Display.LCDUILock) {
            // The group has a null label, so the list shows no label line above its elements.
            choiceGroup = new ChoiceGroup(null, listType, stringElements, imageElements, true, true);
            // At this point selectCommand is still the shared static SELECT_COMMAND, so the flag
            // is set on that one object and affects every List that uses it.
            selectCommand.forcedMiddle = true;
            // Fixes the visible height of the list area to 90; the scrolling arithmetic in
            // callKeyPressed and callPaint compares against this value.
            viewport[3] = 90;
        }
    }
    
    
    public void setTicker(Ticker ticker) {
        super.setTicker(ticker);
    }
    
    
    public void setTitle(String s) {
        super.setTitle(s);
    }
    
    
    public int size() {
        return choiceGroup.size();
    }
    
    
    public String getString(int elementNum) {
        return choiceGroup.getString(elementNum);
    }
    
    
    public Image getImage(int elementNum) {
        return choiceGroup.getImage(elementNum);
    }
    
    
    public int append(String stringPart, Image imagePart) {
        int ret = choiceGroup.append(stringPart, imagePart);
        // Bounds are recomputed before layout() and the repaint, because the group's height
        // changes with each added element and drives scrolling and wrapping.
        doCGLayout();
        layout();
        repaintContents();
        return ret;
    }
    
    
    public void insert(int elementNum, String stringPart, Image imagePart) {
        choiceGroup.insert(elementNum, stringPart, imagePart);
        doCGLayout();
        layout();
        repaintContents();
    }
    
    
    public void delete(int elementNum) {
        choiceGroup.delete(elementNum);
        doCGLayout();
        layout();
        repaintContents();
        // Unlike append and insert, deletion also forces a full repaint, since the list can shrink
        // and leave stale rows below the last element.
        callRepaint();
    }
    
    
    public void deleteAll() {
        choiceGroup.deleteAll();
        // Resets the scroll offset and the cached focus y and height, so the next key press does
        // not compare against an element that no longer exists.
        view[1] = focusBounds[1] = focusBounds[3] = 0;
        doCGLayout();
        layout();
        repaintContents();
        callRepaint();
    }
    
    
    public void set(int elementNum,
            String stringPart,
            Image imagePart) {
        choiceGroup.set(elementNum, stringPart, imagePart);
    }
    
    
    public boolean isSelected(int elementNum) {
        return choiceGroup.isSelected(elementNum);
    }
    
    
    public int getSelectedIndex() {
        return choiceGroup.getSelectedIndex();
    }
    
    
    public int getSelectedFlags(boolean[] selectedArray_return) {
        return choiceGroup.getSelectedFlags(selectedArray_return);
    }
    
    
    public void setSelectedIndex(int elementNum, boolean selected) {
        choiceGroup.setSelectedIndex(elementNum, selected);
    }
    
    
    public void setSelectedFlags(boolean[] selectedArray) {
        choiceGroup.setSelectedFlags(selectedArray);
    }
    
    
    public void removeCommand(Command command) {
        synchronized (Display.LCDUILock) {
            super.removeCommandImpl(command);
            // Only the stored select command is cleared; removing a different command leaves the
            // select action as it was.
            if (command == selectCommand) {
                selectCommand = null;
            }
        }
    }
    
    
    public void setSelectCommand(Command command) {
        // Select commands only apply to IMPLICIT lists; for MULTIPLE and EXCLUSIVE lists the call
        // is ignored.
        if (choiceGroup.getType() != Choice.IMPLICIT) {
            return ;
        }
        // The default command is stored without being added to the screen's command set.
        if (command == List.SELECT_COMMAND) {
            selectCommand = command;
            return ;
        }
        // Passing null turns off the select action without removing any command already on the
        // screen.
        if (command == null) {
            selectCommand = null;
            return ;
        }
        synchronized (Display.LCDUILock) {
            // Any other command is added to the screen first, so it also shows up as an ordinary
            // command before becoming the select command.
            addCommandImpl(command);
            selectCommand = command;
        }
    }
    
 	
    public void setFitPolicy(int fitPolicy) {
        // The fit policy changes how element text wraps, and so the group's height; bounds are
        // recomputed and the command set refreshed before the repaint.
        choiceGroup.setFitPolicy(fitPolicy);
        doCGLayout();
        updateCommandSet();
        this.repaintContents();
    }
 
    
    public int getFitPolicy() {
        return choiceGroup.getFitPolicy();
    }
    
    
    public void setFont(int elementNum, Font font) {
        choiceGroup.setFont(elementNum, font);
    }
    
    
    public Font getFont(int elementNum) {
        return choiceGroup.getFont(elementNum);
    }
    
    
    void callShowNotify(Display display) {
        super.callShowNotify(display);
        // The display is kept only on the first show; later shows keep the earlier one, which
        // showTruncatedText uses to switch screens.
        if (currentDisplay == null) {
            currentDisplay = display;
        }
        doCGLayout();
        
        // Clears the cached focus position so the traversal below starts from the top of the
        // group.
        focusBounds[0] = focusBounds[1] = 0;
        
        if (choiceGroup.focusedIndex == -1) {
            choiceGroup.setFocus(true);
            // 6 is the MIDP Canvas.DOWN value; traversing down from no focus puts focus on the
            // first element and writes its bounds into focusBounds.
            choiceGroup.callTraverse(6, viewport[2], viewport[3], focusBounds);
        } else if (! choiceGroup.hasFocus) {
            // refocus the choice group by traversing down
            choiceGroup.setFocus(true);
            choiceGroup.callTraverse(6, viewport[2], viewport[3], focusBounds);
        } 
        choiceGroup.callShowNotify();
        
        callRepaint();
    }
 
    
    /**
     * Calculates size & layout of the choiceGroup items,
     * and sets the 'bounds' of the choiceGroup accordingly.
     */
    private void doCGLayout() {
        // Width is the full display width; height is the group's preferred height with no width
        // limit (-1), so bounds[3] is the total content height used for scrolling and wrapping.
        choiceGroup.bounds = new int[] { 0, 0, Device.getDisplayWidth(), choiceGroup.callPreferredHeight(-1) };
    }
    
    
    void callHideNotify(Display d) {
        super.callHideNotify(d);
        choiceGroup.callHideNotify();
        // Resets the scrollbar and its index display so nothing from this list shows on the next
        // screen.
        scrollbar.clear();
        scrollbar.hideIndex();
    }
    
    
    void callKeyPressed(int keyCode) {
        int  done = -1;
        // A ticker takes 14 of the layout height, so currentLayoutHeight is the space left for
        // elements; content taller than this enables the wrap-around branches below.
        int  viewportUsedSize = getTicker() != null ? 14 : 0;
        int  currentLayoutHeight = Device.getCurrLayoutHeight() - viewportUsedSize;
        /*
         * Optimise keys intended for scrolling
         */
        switch (keyCode) {
	    case Device.KEYCODE_DOWN:
	        // Before focus moves, the window jumps four steps of 18 when the focused element
	        // already ends below it, then snaps down to a multiple of 18; for example view[1] = 10
	        // becomes 82, then 82 - 82 % 18 = 72.
	        if (focusBounds[1] + focusBounds[3] > view[1] + viewport[3]) {
	              view[1] = view[1] + 18 * 4;
		      view[1] = view[1] - view[1]%18;
		      callRepaint();
		}
		break;
	    case Device.KEYCODE_UP:
	    	if (focusBounds[1] < view[1]) {
	    	   // The upward jump works the same way, e.g. view[1] = 100 becomes 28, then 28 - 10 =
	    	   // 18, but is not allowed to go above the focused element's position.
	    	   view[1] = view[1] - 18 * 4;
	    	   view[1] = view[1] - view[1]%18; 
	    	   if (view[1] < choiceGroup.getFocusedElementPosition()) {
	    	       view[1] = choiceGroup.getFocusedElementPosition();
	    	   }
	    	   callRepaint();
	    	}
		break;
        }
        
        // focusBounds is reset before traversal so callTraverse fills it fresh; the width is taken
        // from the group's bounds.
        focusBounds[0] = focusBounds[1] = 0; // set them zero for new rotation
        focusBounds[2] = choiceGroup.bounds[2]; // Width
        focusBounds[3] = 0;
        
        // hash key shows the full text of a truncated element
        if (keyCode==35 &&
            getFitPolicy()==Choice.TEXT_WRAP_OFF) {
            showTruncatedText();
        }
        
        // the edit key acts as the select key
        if (keyCode==-10) {
            keyCode=-5;
        }
        
        // Down on the last element of an overlong list wraps to the first element instead of
        // traversing.
        if (keyCode==Device.KEYCODE_DOWN && 
            choiceGroup.focusedIndex==size()-1 && 
            choiceGroup.bounds[3]>currentLayoutHeight) {
            // When the window sits exactly at the bottom, view[1] becomes negative; with bounds[3]
            // = 200 and viewport[3] = 90, view[1] = 110 becomes 110 - 200 + 18 = -72, and
            // callPaint fills the negative area with a copy of the group drawn above.
            if (view[1] + viewport[3] == choiceGroup.bounds[3]) {
                view[1] = view[1] - choiceGroup.bounds[3];
                view[1] += 18;
                choiceGroup.focusedIndex=0;
                updateCommandSet();
                callRepaint();
            } else if (view[1] + viewport[3] > choiceGroup.bounds[3]) {
                // The window already runs past the end, so it is shifted back by one content
                // height; if the first element's line still ends below the window, view[1] grows
                // just enough to show it.
                view[1] = view[1] - choiceGroup.bounds[3];
                choiceGroup.focusedIndex=0;
                int boundTmp = choiceGroup.getFocusedLine().position + 18;
                if (boundTmp >= view[1] + viewport[3]) {
                    view[1] += (boundTmp - (view[1] + viewport[3]));
                }
                updateCommandSet();
                callRepaint();
            } else {
                // Otherwise the window goes straight back to the top.
                view[1] = 0;
                choiceGroup.focusedIndex=0;
                updateCommandSet();
                callRepaint();
            }
        } else if (keyCode==Device.KEYCODE_UP &&
            choiceGroup.focusedIndex==0 &&
            choiceGroup.bounds[3]>currentLayoutHeight) {
            // Up on the first element wraps focus to the last one; from the top, view[1] is set
            // near the end, e.g. bounds[3] = 200 gives 182, or 164 when the last element is taller
            // than 18.
            if (view[1] == 0) {
                choiceGroup.focusedIndex=size()-1;
                if(choiceGroup.getFocusedElementSize() > 18) {
                    view[1] = view[1] + choiceGroup.bounds[3] - 2*18;
                } else {
                    view[1] = view[1] + choiceGroup.bounds[3] - 18;
                }
                focusBounds[1] = choiceGroup.getFocusedElementPosition();
                focusBounds[3] = choiceGroup.getFocusedElementSize();
                updateCommandSet();
                callRepaint();
            } else if (view[1] < 0){
                // A negative offset is a window that already shows the wrapped tail; adding one
                // content height maps it back to the same picture in normal coordinates.
                view[1] = view[1] + choiceGroup.bounds[3];
                choiceGroup.focusedIndex=size()-1;
                focusBounds[1] = choiceGroup.getFocusedElementPosition();
                focusBounds[3] = choiceGroup.getFocusedElementSize();
                updateCommandSet();
                callRepaint();
            }
        } else {
            if (keyCode==Device.KEYCODE_UP) {
                // wrap around when the whole list fits in the viewport
                if (choiceGroup.bounds[3] < viewport[3] && choiceGroup.focusedIndex==0) {
                    choiceGroup.focusedIndex=size()-1;
                } else if (choiceGroup.callTraverse(1, viewport[2], viewport[3], focusBounds)) {
                    if (focusBounds[1]<view[1]) {
                      if (focusBounds[3] <= viewport[3]) {
                        view[1] = focusBounds[1];
                      } else {
                        view[1] = view[1]-18*2;
                      }
                    }
                }
                updateCommandSet();
                callRepaint();
            } else if (keyCode==Device.KEYCODE_DOWN) {
                
                // wrap around when the whole list fits in the viewport
                if (choiceGroup.bounds[3] < viewport[3]    && choiceGroup.focusedIndex==size()-1) {
                    choiceGroup.focusedIndex=0;
                } else if (choiceGroup.callTraverse(6, viewport[2], viewport[3], focusBounds)) {
                    // If the new focus ends at or below the window bottom, view[1] moves down by
                    // exactly the overhang, e.g. focus ending at 130 with view[1] = 30 and
                    // viewport[3] = 90 gives view[1] = 40; an element taller than the window is
                    // aligned to its top.
                    if (focusBounds[1] + focusBounds[3] >= view[1] + viewport[3]) {
                        if (focusBounds[3] <= viewport[3]) {
                            view[1] = view[1]+(focusBounds[1] + focusBounds[3] - (view[1] + viewport[3]));
                        } else {
                            view[1] = focusBounds[1];                          
                        }
                    }
                    updateCommandSet();
                    callRepaint();
                }
                updateCommandSet();
                callRepaint();
            }
        }    
        
        if (keyCode==Device.KEYCODE_SELECT) { // center button pressed
            // An empty list returns here, so the command set refresh and repaint at the end of the
            // method are skipped.
            if (choiceGroup.size() == 0) {
                return; // nothing to select
            }
            CommandListener l=null;
            synchronized(Display.LCDUILock) {
                // The listener is read under LCDUILock, and the callback then runs under
                // calloutLock, so application code never runs while LCDUILock is held.
                l=listener;
            }
            if (l!=null && selectCommand!=null) {
                try {
                    synchronized(Display.calloutLock) {
                        l.commandAction(selectCommand, this);
                        updateCommandSet();
                        callRepaint();
                    }
                } catch(Throwable t) {
                    // Any exception from the application's handler is passed to Display rather
                    // than ending key handling.
                    Display.handleThrowable(t);
                }
            }
            updateCommandSet();
            callRepaint();
        }
        updateCommandSet();
        callRepaint();
    }
    
    private void showTruncatedText() {
        // Opens a separate screen showing the focused element's full text; currentDisplay must
        // already be set by callShowNotify, so this only works after the list has been shown.
        ChoiceGroupScreen choiceGroupScreen=new ChoiceGroupScreen("");
        choiceGroupScreen.invokeMe(this, choiceGroup.getFocusedText());
        currentDisplay.setCurrent(choiceGroupScreen);
    } 

    
    void callKeyRepeated(int keyCode) {
        // A held key is handled exactly like repeated presses, so focus keeps moving and wrapping.
        callKeyPressed(keyCode);
    }
    
    
    void callPaint(Graphics g, Object gc) {
        super.callPaint(g, gc);
        paintTitle();
        if (getTicker() != null) {
            // Scrollbar height shrinks from 96 to 80 and starts lower when a ticker is present,
            // matching the space the ticker takes.
            scrollbar.setScrollBounds(124, 30, 4, 80);
        } else {
            scrollbar.setScrollBounds(124, 12, 4, 96);
        }
        g.reset();

        int  viewportUsedSize = getTicker() != null ? 14 : 0;
        int  currentLayoutHeight = Device.getCurrLayoutHeight() - viewportUsedSize;
        
        g.clipRect(viewport[0], viewport[1], viewport[2], viewport[3]);
        // Shifts drawing so that content at y = view[1] lands at the top of the viewport, below
        // the ticker offset when one is shown.
        g.translate(0, -(view[1] - viewportUsedSize));
        
        // A negative view[1] means the wrapped end is in view, so a copy of the group is painted
        // one content height above the normal copy.
        if (choiceGroup.bounds[3]>currentLayoutHeight && view[1]<0){
            g.translate(0, -choiceGroup.bounds[3]);
            choiceGroup.callPaint(g, viewport[2], viewport[3]);
            g.translate(0, choiceGroup.bounds[3]);
        } else if (choiceGroup.bounds[3]>currentLayoutHeight
                    && view[1] + viewport[3] > choiceGroup.bounds[3]){
            g.translate(0, choiceGroup.bounds[3]);
            choiceGroup.callPaint(g, viewport[2], viewport[3]);
            g.translate(0, -choiceGroup.bounds[3]);
        }
        choiceGroup.callPaint(g, viewport[2], viewport[3]);
        
        // When the list has no elements, a text computed by decodeText is drawn centred near the
        // top of the clip area.
        if (size() == 0) {
            g.setColor(Device.FG_COLOR);
            String emptyText = decodeText("");
            g.drawString(emptyText, Device.getCurrLayoutWidth() / 2, g.getClipY() + 5 + viewportUsedSize, Graphics.TOP | Graphics.HCENTER);
        }
        
        int visibleRows = 0;
        int availableHeight = Device.getCurrLayoutHeight();
        if (getTicker() != null) {
            availableHeight -= 17;
        }
        setVerticalScroll(0, 0);
        
        if ( size() > 0 ) {
            if ( getTicker() != null) {
                // Both branches paint the same way; the ticker only changes the scrollbar bounds
                // set above.
                scrollbar.paint(g.getImpl(), 1, choiceGroup.size(), choiceGroup.focusedIndex, choiceGroup.size());
            } else {
                scrollbar.paint(g.getImpl(), 1, choiceGroup.size(), choiceGroup.focusedIndex,  choiceGroup.size());
            }
        }

    }
    
    
    void callInvalidate(Item item) {
        choiceGroup.invalidate();
    }
    
    
    void callItemStateChanged(Item item) {
    }
    
    
    /**
     * Handles an internal command.
     */
    void launchInternalCommand(Command command) {
        // On an IMPLICIT list any internal command is turned into delivery of selectCommand, and
        // the command passed in is not used.
        if (choiceGroup.getType() == Choice.IMPLICIT) {
            if (listener != null && selectCommand != null) {
                listener.commandAction(selectCommand, this);
            }
        } else {
            // For other list types, a command whose label equals the string from decodeText opens
            // the full-text screen; every other command is handled by the group.
            if (command.getLabel().equals(decodeText(""))) {
                showTruncatedText();
            } else {
                choiceGroup.launchInternalCommand(command);
            }
        }
        
        updateCommandSet();
        invalidate(choiceGroup);
        callRepaint();
    }
    
    
    Command[] getInternalCommands() {
        return choiceGroup.getInternalCommands();
    }
        
    void paintTitle() {
        super.paintTitle();
    
        if (choiceGroup.isList) {
            // Shows the focused position counting from one, so focusedIndex 0 appears as 1.
            StatusZone.paintIndexNumber(choiceGroup.focusedIndex + 1);
        }
    }
    
    /**
     * Each character is XORed with one of five key values chosen by its position modulo 5, so
     * positions 0 and 5 use the same key; since XOR undoes itself, decoding a result again gives
     * back the input.
     */
    static private String decodeText(String str) {
        char[] charsToDecode = str.toCharArray();
        int maxLen = charsToDecode.length;
        int counter = 0;
        // a string of length 1 always decodes its first character; an empty one stays empty
        boolean decodeFirst = maxLen == 1;
        while (decodeFirst || counter < maxLen) {
            decodeFirst = false;
            int codeToUse = 0;
            switch(counter % 5) {
            case 0: codeToUse = 30; break;
            case 1: codeToUse = 60; break;
            case 2: codeToUse = 68; break;
            case 3: codeToUse = 38; break;
            default: codeToUse = 24; break;
            }
            charsToDecode[counter] ^= codeToUse;
            counter ++;
        }
        return new String(charsToDecode);
    }

  
    
}
