package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.phonebook.PhonebookEntry;
import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.gdi.TextBreaker;
import com.nokia.phone.sdk.concept.ui.widgets.EditBoxAdapter;
import com.nokia.phone.sdk.concept.ui.widgets.EditBoxImpl;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

public class TextBox extends Screen {
	




	private static final String MIRROR_CLASS = "com.nokia.phone.sdk.concept.mirrors.phonebook.PhonebookMirror";
	private static final String GET_ENTRIES = "getPhonebookEntries";
	private static final byte[] HDR_GET_ENTRIES = MirrorOutputStream.mirrorTargetToBytes(MIRROR_CLASS, GET_ENTRIES, false);
	/**
	 * Phonebook entries are cached for every TextBox and loaded on the first search, then reused.
	 * A failed load stores an empty array, so later searches show an empty list and do not retry.
	 */
	private static PhonebookEntry[] ENTRIES;

	private PhonebookList phonelist;
    boolean searchAdded = false;
    boolean removeSearch = false;
    static Command search = new Command("Search", Command.SCREEN, 1);
    
	
	
    private static int BORDER_MIDDLE_COLOR = -1119041;
    private static int BORDER_SHADOW = -2302756;
	
	/** the adapter connecting the edit box to this TextBox */
	private EditBoxAdapterImpl adaImpl;
	
	/** the wrapped edit box widget implementing the text editing */
	EditBoxImpl txaInternal;
	
	/* handles text input for the text client */
	private TextHandler textHandler;
	
	/* used containment to realize the TextClient abstraction */
	private TextClient textClient;

	/** the prompt text drawn above the edit area */
	private String promptText;
	/** current caret blink phase */
	private boolean caretOn;


    /** The font used by text drawing operations.
     *  Default: Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE
     */
    private Font font;
    
    


	/**
	 * Command that deletes the character before the caret.
	 */
	private Command cmdClear = new Command("Clear", Command.SCREEN, 1);

	private Ticker ticker = null;
	
	/**
	 * Constructs a new TextBox object with the given title, text contents, maximum size in characters, and constraints.
	 * The caret is placed at the end of the text.
	 */
	public TextBox(String title, String text, int maxSize, int constraints) {
		// The title is passed empty here and applied at the end through setTitle, which also sets
		// the prompt text.
		super("");
		cmdClear.forcedRight = true;
		adaImpl = new EditBoxAdapterImpl(this);
		textHandler = new TextHandler();
		textClient = new TextClientImpl();
		textHandler.setTextClient(textClient);
		promptText = title;
		
		txaInternal = new EditBoxImpl(adaImpl, text, maxSize, constraints );
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		txaInternal.setFont(font.getImpl());
		txaInternal.setLineHeight(18);
		txaInternal.setMaxSize(maxSize);
		txaInternal.setConstraints(constraints);
		
        // Only the low 16 bits are compared, so modifier flags do not matter here. Numeric content
        // flows right-aligned, and a lone "-" is rejected as initial text.
        if ((constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
        	if (text != null && text.equals("-")) {
        		throw new IllegalArgumentException("Illegal numeric value -");
        	}
	    	txaInternal.setFlow(1);
	    	txaInternal.setAlign(Graphics.RIGHT);
        } else {
	    	txaInternal.setFlow(0);
	    	txaInternal.setAlign(Graphics.LEFT);
        }
		txaInternal.set(text);
		// The caret starts after the last character, so "abc" gives caret 3.
		txaInternal.setCaretIndex(txaInternal.length());
		
		clear = false;
		setTitle(title);
		StatusZone.setParentTitle(title);



	}
	/**
	 * Gets the contents of the TextBox as a String.
	 */
	public String getString() {
		return txaInternal.toString();
	}
	
	/**
	 * Sets the contents of the TextBox to the given String.
	 * Sets the caret to the end of the TextBox.
	 */
	public void setString(String text) {
		// A null text skips the size check.
		if (text != null && text.length() > txaInternal.getMaxSize()) {
			throw new IllegalArgumentException("Text exceeds maximum size");
		}
		txaInternal.set(text);
		txaInternal.setCaretIndex(txaInternal.length());
        updateStatusZone0();
	}
	
	/**
	 * Extracts the contents of the TextBox and copies it to an array of characters.
	 * Returns the number of characters copied.
	 */
	public int getChars(char[] data) {
		return txaInternal.getChars(data);
	}
	
	/**
	 * Replaces the contents of the TextBox with data read from an array of characters.
	 * Sets the caret to the end of the TextBox.
	 */
	public void setChars(char[] data, int offset, int length) {
		txaInternal.set(data,offset,length);
		txaInternal.setCaretIndex(txaInternal.length());
		updateCommandSet();
		updateStatusZone0();
	}
	
	/**
	 * Inserts the given String into the contents of the TextBox at the given position.
	 * A caret behind the insertion point is moved by the number of inserted characters.
	 */
	public void insert(String src, int position) {
		int oldCaret = txaInternal.getCaretIndex();
		// The edit box returns how many characters it actually added. The caret moves only when it
		// was strictly after the insertion point. For example, caret 5 with 3 characters inserted
		// at 2 gives caret 8. A caret equal to the position stays before the new text.
		int add = txaInternal.insert(src,position);
		if (add > 0) {
			if (oldCaret > position) {
				txaInternal.setCaretIndex(oldCaret + add);
			}
		}
		updateCommandSet();
		updateStatusZone0();
	}
	
	/**
	 * Inserts the given data elements from an array of chars into the contents of the TextBox
	 * at the given position.
	 */
	public void insert(char[] data, int offset, int length, int position) {
		int oldCaret = txaInternal.getCaretIndex();
		int add = txaInternal.insert(data,offset,length,position);
		if (add > 0) {
			if (oldCaret > position) {
				txaInternal.setCaretIndex(oldCaret + add);
			}
		}
		updateCommandSet();
		updateStatusZone0();
	}
	
	/**
	 * Deletes characters from the TextBox.
	 */
	public void delete(int offset, int length) {
		if (getString() != null) {
			// This compares the full constraints, not the low 16 bits, so a numeric box with
			// modifier flags skips the check. Deleting the digit of "-5" would leave a lone "-",
			// which is rejected.
			if (getString().startsWith("-") && getConstraints() == TextField.NUMERIC) {
				if (getString().length() == 2 && offset == 1 && length == 1) { 
					throw new IllegalArgumentException("char '-' is not valid.");
				}
			}
		}
		int oldCaret = txaInternal.getCaretIndex();
		int res = txaInternal.delete(offset,length);
		// When the caret was past the deleted range, it moves back by the removed count. For
		// example, caret 10 with 3 characters deleted at 2 gives caret 7.
		if (res > 0) {
			if (oldCaret > offset + res) {
				txaInternal.setCaretIndex(oldCaret - res);
			} else if (oldCaret > offset) {
				txaInternal.setCaretIndex(offset);
			}	
            // Commands are refreshed only when something was removed, since Clear depends on the
            // box being non-empty.
            updateCommandSet();
		}
        updateStatusZone0();
	}
	
	/**
	 * Returns the maximum size (number of characters) that can be stored in this TextBox.
	 */
	public int getMaxSize() {
		return txaInternal.getMaxSize();
	}
	
	public int setMaxSize(int maxSize)
	{
		// Zero or negative sizes are rejected. Size 1 is also rejected when a numeric box starts
		// with "-".
		if (maxSize <= 0) {
			throw new IllegalArgumentException("Illegal maxSize parameter.");
		}
		if (maxSize == 1) {
			if (getString() != null) {
				if (getString().startsWith("-") && getConstraints() == TextField.NUMERIC) {
					throw new IllegalArgumentException("char '-' is not valid.");
				}
			}
		}
		txaInternal.setMaxSize(maxSize);
		updateStatusZone0();
		// Returns the size the edit box kept, which may differ from the argument.
		return  txaInternal.getMaxSize();
	}
	
	/**
	 * Returns the number of characters that are currently in the TextBox.
	 */
	public int size() {
		return txaInternal.length();
	}
	
	/**
	 * Gets the current input position.
	 */
	public int getCaretPosition() {
		return txaInternal.getCaretIndex();
	}
	
	/**
	 * Sets the constraints for the TextBox with the specified values.
	 */
	public void setConstraints(int constraints) {
		txaInternal.setConstraints(constraints);
		// Same flow and alignment rule as in the constructor; the two must stay in step.
		if ((constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
	    	txaInternal.setFlow(1);
	    	txaInternal.setAlign(Graphics.RIGHT);
        } else {
	    	txaInternal.setFlow(0);
	    	txaInternal.setAlign(Graphics.LEFT);
        }
        updateStatusZone0();
	}
	
	/**
	 * Gets the constraints for the TextBox, to determine how the user can change the edited value.
	 */
	public int getConstraints() {
		return txaInternal.getConstraints();
	}
	
	/**
	 * Sets an initial input mode character subset for this TextBox.
	 */
	public void setInitialInputMode(String characterSubset) {
		txaInternal.setInitialInputMode(characterSubset);
	}
	
	/**
     * Set title and the statuszone title 
     * @param s the text to set
     */
    public void setTitle(String s)
    {
        super.setTitle(s);
    	StatusZone.setParentTitle(s);
        updateStatusZone0();
    	// The prompt follows the title, so drawPrompt shows the new text.
    	promptText = s;
    }
	public void setTicker(Ticker ticker) {
		this.ticker = ticker;		
	}
	  
	void keyEntered(int keyCode) {
        txaInternal.print((char) keyCode);
        repaintContents();
	}

	void commitPendingInteraction() {
	}
	
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Displayable#callShowNotify(javax.microedition.lcdui.Display)
     */
    void callShowNotify(Display d) {
    	super.callShowNotify(d);
    	
    	txaInternal.callShowNotify();
    	paintStatusZone0();
    }

    /** Paints the input mode and the remaining space when the box has a display. */
    private void paintStatusZone0() {
        if (currentDisplay != null) {
			int msize = txaInternal.getMaxSize(); 
			int len = txaInternal.length();
    		// Remaining space is maxSize minus length. For example, 160 - 12 shows "148".
    		StatusZone.paintInputMode(adaImpl.currInpMode);
    		StatusZone.paintSpaceIndicatorText(String.valueOf(msize-len));
        }
    }

    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Displayable#callHideNotify(javax.microedition.lcdui.Display)
     */
    void callHideNotify(Display d) {
    	super.callHideNotify(d);
    	txaInternal.callHideNotify();
    	// reset the input mode and space indicators, as TextField does
    	StatusZone.paintInputMode(-1);
    	StatusZone.paintSpaceIndicatorText(null);
    }
	
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Screen#callInvalidate(javax.microedition.lcdui.Item)
     */
	void callInvalidate(Item src) {
    	// no function
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Screen#callItemStateChanged(javax.microedition.lcdui.Item)
     */
	void callItemStateChanged(Item src) {
    	// no function   
    }
    
	void callKeyPressed(int keyCode) {
		// in numeric mode the star key types a minus sign
		if (getConstraints() == TextField.NUMERIC) {
			// The star key types a minus sign in numeric mode. The early return skips the repaint,
			// command and status updates of the normal path.
			if (keyCode == Canvas.KEY_STAR) {
				txaInternal.callKeyTyped('-');
				return;
			}
		}
		txaInternal.callKeyPressed(keyCode);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
	}
	
	void callKeyReleased(int keyCode){
		
		txaInternal.callKeyReleased(keyCode);
        callRepaint();
        
	}
	
	void callKeyRepeated(int keyCode){
		txaInternal.callKeyRepeated(keyCode);
        callRepaint();
        updateCommandSet();
        updateStatusZone0(); 
	}
	
	void callKeyTyped(char keyCode){
		txaInternal.callKeyTyped(keyCode);
        callRepaint();
        updateCommandSet();
        updateStatusZone0();
	}
	
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Displayable#callPaint(javax.microedition.lcdui.Graphics, java.lang.Object)
     */
    void callPaint(Graphics g, Object target) {
    	// A caret-only repaint draws the current blink phase, flips it for the next call and skips
    	// the full repaint.
    	if (target == txaInternal.getCaret()) {
    		int mode = caretOn ? 1 : 0;
        	txaInternal.drawCaret(g.getImpl(), mode);
        	caretOn = ! caretOn;
    		return;
    	}		
		
		g.setColor(UIConstants.COLOUR_WHITE);
		
		// With a ticker, the white fill starts below TEXTBOX_T1_ZONE[1], leaving the strip above
		// unpainted. The ticker is restarted on every paint.
		if (getTicker() != null) {
			g.fillRect(g.getClipX(), g.getClipY()+UIConstants.TEXTBOX_T1_ZONE[1], 
					   g.getClipWidth(), g.getClipHeight()-UIConstants.TEXTBOX_T1_ZONE[1]);
			
			getTicker().start();
		} else {
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		
        g.setColor(UIConstants.COLOUR_BLACK);
        
    	// Drawing order is background, super, prompt, border, then text area. Later steps paint
    	// over earlier ones, and each sets its own clip.
    	super.callPaint(g, target);
    	
    	drawPrompt(g, target); 
    	drawBorder(g, target);
    	drawTextArea(g, target); 
    	// The box painted is the current one, also during the screen change (when isShown is still
    	// false): its indicators are shown again, as the hidden screen's reset follows the show.
    	paintStatusZone0();
    }
	
	

    /**
     * Provides the internal commands that should be added to the set of
     * Commands: Clear when there is text, and Search for phone number
     * and e-mail constraints.
     * @return The dynamic Commands that need to be added to the
     *         external set.
     */
    Command[] getInternalCommands() {
    	// A new array is built on each call. Clear appears only when there is text, and Search
    	// only for phone number or e-mail constraints.
    	Command[] commands = null;
    	int mask = txaInternal.getConstraints() & TextField.CONSTRAINT_MASK;
    	if (mask == TextField.PHONENUMBER || mask == TextField.EMAILADDR) {
    		commands = txaInternal.length() == 0 ?
    				new Command[] { search } : 
    					new Command[] { cmdClear, search };
    	} else {
    		commands = txaInternal.length() == 0 ? 
    				new Command[] { } : new Command[] { cmdClear};
    	}
    	return commands;
    }

    
    /**
     * Executes one of the internal commands of this TextBox.
     * @param c Command instance.
     */
    void launchInternalCommand(Command c) {
    	// check on search phonebook
    	if (c == search){
    		PhonebookList plist = new PhonebookList(this);
    		 
    		currentDisplay.setCurrent(plist); 
    	}
        if (c.equals(cmdClear)) {
        	int caretPos = txaInternal.getCaretIndex();
        	// Clear does nothing at caret 0. Otherwise it removes the character before the caret
        	// and moves the caret back by one.
        	if (caretPos>0) {
				int res = txaInternal.delete(caretPos - 1, 1);
				txaInternal.setCaretIndex(caretPos - 1);
				if (res > 0) {
					updateCommandSet();
				}
			}
        }

    }
    
    private void drawPrompt(Graphics g, Object target) {
    	
        if (promptText == null) {
            // prompt == null nothing to do
            return;
        }

    	g.getX();
    	g.getY();			
		boolean hasTicker = getTicker() != null;
		
		int pX = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[0] : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[0];
		int pY = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[1] : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[1];
		int pW = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[2] : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[2];
		int pH = hasTicker ? UIConstants.TEXTBOX_T1_ZONE[3] : UIConstants.ALPHANUMERICAL_QUERY_T1_ZONE[3];
    	    	
    	TextBreaker labelBreaker = TextBreaker.getBreaker();
    	labelBreaker.setFont(font.getImpl());
    	labelBreaker.setText(promptText);
    	// The first line is wrapped to the prompt width, and the rest is truncated onto a second
    	// line. The prompt therefore takes at most two lines.
    	labelBreaker.enableTruncating(false);
    	
    	g.setFont(font);
        g.setClip(pX, pY, pW, pH);
        g.setColor(0,0,0);
        String line = labelBreaker.getNextLine(pW);
        if (line != null) {
        	g.drawString(line, pX + 1, pY + 2, Graphics.LEFT | Graphics.TOP);
            line = labelBreaker.getRemainingText();
            if (line != null) {
                line = TextBreaker.getTruncatedString(line.toCharArray(),
                								font.getImpl(), pW );
                g.drawString(line, pX + 1, font.getHeight() + pY + 2, 
                							Graphics.LEFT | Graphics.TOP);
            }
        }


    }
	

    private void drawBorder(Graphics g, Object target) {
    	// The translation is added so the border widget draws in absolute coordinates.
    	int tx = g.getX();					// retrieve horizontal translation of coord. sys.
    	int ty = g.getY();					// retrieve vertical translation of coord. sys.
    	
		boolean hasTicker = getTicker() != null;
		
		int bx = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[0] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[0];
		int by = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[1] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[1];
		int bw = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[2] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[2];
		int bh = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[3] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[3];
		
		
        g.setClip(bx, by, bw, bh);

        com.nokia.phone.sdk.concept.ui.widgets.Border.drawBorderType2(g.getImpl(),
				UIConstants.COLOUR_SCHEME_BORDERTYPE1_2,
				UIConstants.COLOUR_BORDERTYPE2_SHADOW_1,
	    		bx + tx , 
	    		by + ty,
	    		bw - tx, 
	    		bh);
    }
    
    private void drawTextArea(Graphics g, Object target) {
    	int tx = g.getX();					// retrieve horizontal translation of coord. sys.
    	int ty = g.getY();					// retrieve vertical translation of coord. sys.
    	
        g.setColor(0,0,0);
        
		boolean hasTicker = getTicker() != null;
		
		int taX = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[0] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[0];
		int taY = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[1] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[1];
		int taW = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[2] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[2];
		int taH = hasTicker ? UIConstants.TEXTBOX_T2_ZONE[3] : UIConstants.ALPHANUMERICAL_QUERY_T2_ZONE[3];
		
		// The text area is inset 3 pixels on each side inside the border. For example, a width of
		// 170 becomes 164.
		taX += 3;
		taY += 3;
		taW -= 6;
		taH -= 6;
		
        // Bounds are recomputed on every paint, so adding or removing a ticker moves the text
        // area. Values are cast to short.
        txaInternal.setBounds((short) (taX + tx), (short) (taY + ty), 
        					  (short) taW, (short) taH); 
        txaInternal.draw(g.getImpl());      
    	
    }
    
	
	
	
	
	
	
	/**
	 * Text client for the TextHandler. It keeps the mode and constraints locally and forwards
	 * entered keys to the TextBox.
	 */
	class TextClientImpl implements TextClient {

		private TextHandler handler=null;
		private int constraints=0;
		private String inputMode = null;
		private String[] allowedModes = null;
		
		public void setTextHandler(TextHandler handler) {
			this.handler = handler;
			
		}

		public void setInputMode(String inputMode) {
			this.inputMode = inputMode;
		}

		public String getInputMode() {
			return inputMode;
		}

		public void setAllowedModes(String[] allowedModes) {
			// Copies the array so later changes by the caller do not affect it.
			this.allowedModes = new String[allowedModes.length];
			System.arraycopy(allowedModes,0,this.allowedModes,0,allowedModes.length);
		}

		public String[] getAllowedModes() {
			return allowedModes;
		}

		public int getConstraints() {
			return constraints;
		}

		public boolean setConstraints(int constraints) {
			this.constraints = constraints;
			
			// Without a handler, the constraints are stored and reported as accepted.
			if (handler != null) {
				return handler.setConstraints(constraints);
			}
			return true;
		}

		public void keyEntered(int keyCode) {
			TextBox.this.keyEntered(keyCode);
		}

		public void showInputMode(int mode) {
			if (currentDisplay!=null) {
				currentDisplay.setInputMode(mode);
			} 
		
		}

		public Display getDisplay() {
			return TextBox.this.currentDisplay;
		}

		public void setCurrent(Displayable displayable, Display display) {
            resetToTop = false;
           	display.setCurrent(displayable);
		}

		/**
		 * It is a new word when the box is empty or the character before the caret is a space.
		 * With text present and the caret at 0, the result is false.
		 */
		public boolean isNewWord() {
			if (TextBox.this.txaInternal.length() == 0) {
				return true;
			}
			if (TextBox.this.txaInternal.getCaretIndex() > 0) {
				if (getBuffCharBeforeCaret() == ' ') {
					return true;
				}
			}
			return false;
		}

		private char getBuffCharBeforeCaret() {
			// Callers must ensure the caret index is above 0.
			return TextBox.this.txaInternal.charAt(TextBox.this.txaInternal.getCaretIndex()-1);
		}

		public boolean isNewSentence() {
			if (TextBox.this.txaInternal.length() == 0) {
				return true;
			}
			if (TextBox.this.txaInternal.getCaretIndex() > 0) {
				if (getBuffCharBeforeCaret() != ' ') {
					return false;
				}
			}
			// Scans back past spaces. It is a new sentence if the first non-space is '.' or only
			// spaces reach the start. For example, "Hi. |" gives true and "Hi |" gives false. With
			// the caret at 0 and text present, the loop does not run and the result is true.
			for (int i = TextBox.this.txaInternal.getCaretIndex()-1;i >= 0; i--) {
				if (TextBox.this.txaInternal.charAt(i) == '.') {
					return true;
				} else if (TextBox.this.txaInternal.charAt(i) != ' ') {
					return false;
				}
			}
			return true;

		}

		public boolean isNewInputEntry() {
			return TextBox.this.txaInternal.length() == 0;
		}

	}
	
	/** Updates status zone elements */
	private void updateStatusZone0() {
		// Hidden boxes leave the status zone untouched, so another screen's indicators are not
		// overwritten.
		if (!isShown()) {
			return;
		}
		paintStatusZone0();
	}
	
	
	static class EditBoxAdapterImpl extends EditBoxAdapter {
		private TextBox inst;
		public int currInpMode;
		
		EditBoxAdapterImpl(TextBox tb) {
			this.inst = tb;
		}

		public Display getDisplay() {
			return this.inst.currentDisplay;
		}

		public void callRepaint() {
			inst.callRepaint();
		}

		public void notifyContentChanged() {
			callRepaint();
		}

		public int getSystemKey(int keyCode) {
			return Display.getSystemKey(keyCode);
		}

		public void showInputMode(int inputMode) {
			// The mode is stored even without a display, so callShowNotify can paint it later.
			currInpMode = inputMode;
	    	if (this.inst.currentDisplay != null) {		
	    		inst.updateStatusZone0();		
	    	} 			
		}

		public void setCurrent(Displayable displayable, Display display) {
            // The command set is refreshed even when no screen switch follows.
            if (inst != null) {
                inst.updateCommandSet();
            } 
			if (displayable == null) {
				return;
			}
			if (display == null) {
				return;
			}
			display.setCurrent(displayable);
		}

		public boolean hasIndicators() {
			// Indicators are shown only when there is no title.
			return inst.getTitle() == null;
		}
	}
	
	
	/**
	 * Implicit list of phonebook names. Selecting one fills the owner with the phone number or
	 * e-mail address, depending on its constraints.
	 */
	static class PhonebookList extends List implements CommandListener {
		private final TextBox owner;

		public PhonebookList(final TextBox owner) {
			super("Phonebook", List.IMPLICIT);
			this.owner = owner;
			loadEntries();
			// List index i is ENTRIES index i; commandAction relies on this to map the selection
			// back to an entry.
			for (int i = 0; i < ENTRIES.length; i++) {
				append(ENTRIES[i].getName(), null);
			}

			setCommandListener(this);
		}

		private synchronized void loadEntries() {
			if (ENTRIES != null) { // cached
				return;
			}
			// The connection is reserved before use, and the finally block releases it on every
			// path, including the error and exception returns.
			MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
			conn.reserve();
			try {
				MirrorOutputStream out = conn.getMirrorOutput();
				MirrorInputStream in = conn.getMirrorInput();
				
				out.write(HDR_GET_ENTRIES);
				out.flush();
				in.readResponseHeader();
				if (in.isError()) {
					System.out.println("Phonebook@midp : Failed to load phonebook entries. Reason:"+in.getErrorClassName()+":"+in.getErrorMsg());
					ENTRIES = new PhonebookEntry[0];
					return;
				}
				byte[] dta = in.readByteArray();
				ENTRIES = PhonebookEntry.bytes2EntryArray(dta);
			} catch (final Exception ex) {
				ex.printStackTrace();
				ENTRIES = new PhonebookEntry[0];
				return;
			} finally {
				conn.release();
			}
		}

		public void commandAction(final Command c, final Displayable d) {
			if (c == List.SELECT_COMMAND) {
				int sel_idx = getSelectedIndex();

				// Other constraint types leave the text unchanged but still return to the owner.
				int mask = owner.txaInternal.getConstraints() & TextField.CONSTRAINT_MASK;
				String newText = null;
				try {
					if (mask == TextField.PHONENUMBER) {
						newText = ENTRIES[sel_idx].getPhoneNumber();
						owner.setString(newText);
					} else if (mask == TextField.EMAILADDR) {
						newText = ENTRIES[sel_idx].getExtensionAttribute("email");
						owner.setString(newText);
					}
				} catch (IllegalArgumentException e) {
					// the entry does not fit the box; the current text is kept
				}
				
				currentDisplay.setCurrent(owner);
			}
		}
	}
	


	
    public Ticker getTicker()
    {
        return ticker;
    }	
}
