package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.PhoneDial;
import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;
import com.nokia.phone.sdk.concept.ui.TextPolicy;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Editable text field that enforces its input constraints on every insert, delete and set, rolling
 * back and throwing IllegalArgumentException on violation. It also supports multi-tap entry, where
 * a pending character is replaced in place until the next key.
 */
public class EditBoxImpl extends TextArea
{
	protected EditBoxAdapter adapter;
	protected TextClientImpl textClient;
	protected TextHandler textHandler;
	protected boolean editable;
	protected boolean multiline;
	protected boolean sawKeyPress;
	protected CaretPainter caretPainter;
	protected String initialInputMode;

    /**
     * The order matters: the client and handler are linked before setConstraints(), which reads
     * textClient. The initial text is set after the constraints, so it is validated against them.
     */
    public EditBoxImpl(EditBoxAdapter _adapter, String _textVal, int _maxTextLen, int _textConstraints){
		super();
		setMaxSize(_maxTextLen);
		adapter = _adapter;
		textHandler = new TextHandler();
		textClient = new TextClientImpl();
		textClient.setTextHandler(textHandler);
		textHandler.setTextClient(textClient);
		setConstraints(_textConstraints);
		set(_textVal);
		// Its thread runs only between startCaret() and stopCaret().
		caretPainter = new CaretPainter();
    }

	/**
	 * While a multi-tap character is pending, the caret is hidden and its change flag is cleared
	 * instead of drawn.
	 */
	public synchronized void drawCaret(GDIGraphics g ,int _yLocation){
		if(!caretPainter.isRunning())
			return;
		if(sawKeyPress)
			caretPositionChanged = false;
		else
			super.drawCaret(g, _yLocation);
	}
	
	public int getInputMode(){
		return textHandler.getInputMode();
	}
	
	public void setInputMode(int _mode){
		textHandler.setInputMode(_mode);
	}
	
	public void setInitialInputMode(String _mode){
		initialInputMode = _mode;
	}

	/**
	 * Handles a key already resolved to a code. Negative codes are the clear (-3), negate (-4) and
	 * backspace (-2) actions. The low 16 bits of the constraints select the mode: 2 numeric, 5
	 * decimal, 3 phone number.
	 */
	public void callKeyEntered(int _keyCode){
		if (!editable){
			Alert alert = new Alert(null, "Text is not editable", null,AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			AlertType.WARNING.playSound(adapter.getDisplay());
			adapter.setCurrent(alert,adapter.getDisplay());
			return;
		}
		// Check if an actual character from keypad has been selected
		// ; remove the previously pressed digit
		if (sawKeyPress && length() > 0){
			int cPos = getCaretIndex();
			delete(cPos,1);
			sawKeyPress = false;
		}
		switch (_keyCode) {
			case TextHandler.ENTER_CLEAR: // Clear Button
				if (length() > 0) delete(0,length());
				adapter.notifyContentChanged();
				break;
			case TextHandler.ENTER_NEGATE: // Negation if allowable.
				try{
					// Only numeric content can be negated
					if((textClient.getConstraints() & TextField.CONSTRAINT_MASK) != TextField.NUMERIC) return;
					if (length() > 0){
						if (charAt(0) == '-') {
							delete(0,1);
							// Set the caret index at the current position
							if (caretIndex != numChars) moveCaretHorizontal(-1);
						} else {
							// The caret moves right one place so it stays on the same digit after
							// the text shifts.
							insert('-',0);
							moveCaretHorizontal(1);
						}
						adapter.notifyContentChanged();
					}
				}catch(IllegalArgumentException ex){
					AlertType.WARNING.playSound(adapter.getDisplay());
				}
				break;
			case TextHandler.ENTER_BACKSPACE: // Backspace
				try{
					// A caret past the end is clamped before erasing. Any failure clears the whole
					// text.
					if (getCaretIndex() > 0){
						if (getCaretIndex() > length()){
							setCaretIndex(length());
						}
						eraseLeft();
						adapter.notifyContentChanged();
					}
				}catch(Exception ex){
					if (length() > 0){
						delete(0,length());
						adapter.notifyContentChanged();
					}
					ex.printStackTrace();
				}
				break;
			default:
				try{
					if ((textClient.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.NUMERIC){
						print((char)_keyCode);
						adapter.notifyContentChanged();
					}else if((textClient.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.DECIMAL){
						char ck = (char)_keyCode;
						if (ck == '.') {
							// An empty field becomes "0." with the caret after the point; a lone
							// "-" becomes "-0." with the caret at 3.
							if(length() == 0){
								insert('0',0);
								insert('.',1);
								setCaretIndex(2);
								adapter.notifyContentChanged();
							}else if(length() == 1 && charAt(0) == '-'){
								insert('0',1);
								insert('.',2);
								setCaretIndex(3);
								adapter.notifyContentChanged();
							}else if(length() == 2 && charAt(1) == '.'){
								delete(0,2);
								setCaretIndex(getCaretIndex());
								insert('-',1);
								setCaretIndex(1);
								adapter.notifyContentChanged();
							}
							// A point is printed only when none exists yet, so the value holds at
							// most one.
							int index = indexOf('.',0);
							if(index < 0){
								print(ck);
								adapter.notifyContentChanged();
							}
						}else if (ck == '-') {
							if(length() == 0){
								print(ck);
								adapter.notifyContentChanged();
							}else if (charAt(0) == '-') {
								delete(0,1);
								setCaretIndex(getCaretIndex());
							}else {
								insert('-',0);
								moveCaretHorizontal(+1);
							}
						} else if(Character.isDigit(ck)){
							print(ck);
							adapter.notifyContentChanged();
						}
					}else if((textClient.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.PHONENUMBER){
						char ck = (char)_keyCode;
						// Only digits, '+', '*', '#' and lowercase 'p' or 'w' are kept; other
						// characters are ignored.
						if(Character.isDigit(ck) || ck == '+' || ck == '*' || ck == '#'){
							print(ck);
							adapter.notifyContentChanged();
						}else if(ck == 'p' || ck == 'P'){
							print('p');
							adapter.notifyContentChanged();
						}else if(ck == 'w' || ck == 'W'){
							print('w');
							adapter.notifyContentChanged();
						}
					}else{
						print((char)_keyCode);
						adapter.notifyContentChanged();
					}
				}catch(IllegalArgumentException ex){
					AlertType.WARNING.playSound(adapter.getDisplay());
				}
				break;
		}
	}

	/**
	 * Bit 0x10000 masks the text. Every character is drawn as '*', except the one at the caret
	 * while a multi-tap key is pending. _l is this line's first index in the text, so _l + k is
	 * the absolute index.
	 */
	protected void drawTextLine0(GDIGraphics g, int i, char[] _copy, int _l, int _actualLen, int _xStart,
			int _yStart, int _anchor){
			if((textClient.getConstraints() & TextField.PASSWORD) == 0){
				super.drawTextLine0(g, i, _copy, _l, _actualLen, _xStart,
						_yStart, _anchor);
				return;
			}//else create a string buffer that will wrap the data

			StringBuffer sb = new StringBuffer(_actualLen);
				if(
						!sawKeyPress){//Nothing has been pressed yet ; use *'s
					for(int k = 0;k < _actualLen;k++)
						sb.append("*");
				}else{//Get the caretIndex and find the index up to which will be *
					int cPos = getCaretIndex();
					for(int k = 0;k < _actualLen;k++){
						if(cPos == (_l + k))
							sb.append(charAt(cPos));
						else
							sb.append('*');
					}
			}
			g.drawString(sb.toString(), _xStart, _yStart, _anchor);
	}

	/**
	 * System key 2 dials the content in phone mode, and keys 2 and 3 never edit. A key that moves
	 * the caret only repaints.
	 */
	public void callKeyPressed(int i)
	{
		if(adapter.getSystemKey(i) == 2){
			if((textClient.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.PHONENUMBER){
				PhoneDial.call(this.toString());
			}
			return;
		}
		else if(adapter.getSystemKey(i) == 3)
			return;
		if (!editable){
			Alert alert = new Alert(null, "Text is not editable", null,AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			AlertType.WARNING.playSound(adapter.getDisplay());
			adapter.setCurrent(alert,adapter.getDisplay());
			return;
		}
		boolean repaint = moveCaret(i);
		if(repaint)
		{
			adapter.callRepaint();
			return;
		}
		// First check if the key is handled by the TextHandler.
		// If not , only the non handled keys are given ; others
		// are dropped.
		int subset = textHandler.keyPressed(i);

		// The handler resolved the key to a character
		if(subset != -1){
			boolean full = false;
			if(length() == getMaxSize()) full = true;
			// Character must be added ... if not over the max size
			if (!sawKeyPress){
				if (full) {
					AlertType.WARNING.playSound(adapter.getDisplay());
					return;
				}
				try{
					insert((char)subset,getCaretIndex());
				}catch(IllegalArgumentException ex){
					// a character the constraints refuse, as callKeyEntered refuses it
					AlertType.WARNING.playSound(adapter.getDisplay());
					return;
				}
		    	sawKeyPress = true;
			}else
				setCharAt((char)subset,getCaretIndex());
		}
	}

	public void callKeyReleased(int i)
	{
		if (!editable) return;
		textHandler.keyReleased(i);
	}

	public void callKeyRepeated(int i)
	{
		if (!editable) return;
		textHandler.keyRepeated(i);
	}

	public void callKeyTyped(char c)
	{
		if (!editable) {
			Alert alert = new Alert(null, "Text is not editable", null,AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			AlertType.WARNING.playSound(adapter.getDisplay());
			adapter.setCurrent(alert,adapter.getDisplay());
			return;
		}
		textHandler.keyTyped(c);
	}
    /**
     * Rejects a size of zero or less. When shrinking, the truncated prefix must still satisfy the
     * constraints, or the limit is left unchanged.
     */
    public void setMaxSize(int newSize){
		if (newSize <= 0)
			throw new IllegalArgumentException("Maximum size zero or less");
		String oldString = toString();
		if(newSize < oldString.length()){
			char [] tmp = oldString.substring(0,newSize).toCharArray() ;
			if(!TextPolicy.isValidString(tmp,textClient.getConstraints()))
					throw new IllegalArgumentException("setMaximumSize : Truncated text violates current policy");
		}
		super.setMaxSize(newSize);
    }
	/**
	 * Snapshots, deletes, then validates the remainder; on violation it restores the snapshot and
	 * throws. A read-only field shows an alert and returns 0.
	 */
	public int delete(int offset, int length){
		if (!editable) {
			Alert alert = new Alert(null, "Text is not editable", null,AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			AlertType.WARNING.playSound(adapter.getDisplay());
			adapter.setCurrent(alert,adapter.getDisplay());
			return 0;
		}
		String oldString = toString();
		int val = super.delete(offset,length);
		if(length() > 0){
			char [] tmp = this.toCharArray();
			if(!TextPolicy.isValidString(tmp,textClient.getConstraints())){
					super.set(oldString);
					throw new IllegalArgumentException("setmaxsize : Truncated text violates current constraints");
			}
		}
		return val;
	}
	public synchronized void print(char ch)
	{
		// A size of -1 means no limit. With indicators shown, this check is skipped.
		if (!adapter.hasIndicators() && getMaxSize() != -1 && numChars + 1 > getMaxSize())
	    {
	        Alert alert = new Alert(null, "Maximum number of characters reached", null,AlertType.INFO);
	        adapter.setCurrent(alert,adapter.getDisplay());
	        return;
		}
		super.print(ch);
	}
	// Method that overrides its super's method , ensures that
	// the data stays conditional free by new character additions
	// to it by print , prepend .... Not by set(char[] ..) .
	// That is a total new entry.
	public synchronized int insert(char [] chars, int startIndex, int numChars, int offset){
		String oldVal  = this.toString();
		int val = super.insert(chars,startIndex,numChars,offset);
		if(this.length() > 0){
			char [] tmp = this.toCharArray();
			if(!TextPolicy.isValidString(tmp,textClient.getConstraints())){
				super.set(oldVal);
				throw new IllegalArgumentException("insert : Content violates current constraints after insert");
			}
		}
		return val;
	}
    public void set(char[] data, int startIndex, int length){
		// null clears the field.
		if(data == null){
			super.set(new char [0] , 0, 0);
			return;
		}
		checkSrcRange(data, startIndex, length);
		// Only the throw depends on this test; the lines below always run.
		if(maxSize != -1)
			if (length > maxSize) throw new IllegalArgumentException("Maximum size exceeded");
			String oldVal = this.toString();
			super.set(data,startIndex,length);
			if(this.length() > 0){
				char [] tmp = this.toCharArray();
				if(!TextPolicy.isValidString(tmp,textClient.getConstraints())){
					super.set(oldVal);
					throw new IllegalArgumentException();
				}
			}
			super.set(data,startIndex,length);
    }
	public int getConstraints(){
		return textClient.getConstraints();
	}
	/**
	 * The low 16 bits must lie in 0..5. If the client accepts the new constraints, existing text
	 * that fails them is cleared. Here editable still reflects the previous constraints.
	 */
	public void setConstraints(int constraints){
		// Check the range of the constraint
		if((constraints & TextField.CONSTRAINT_MASK) < 0 || (constraints & TextField.CONSTRAINT_MASK) > TextField.DECIMAL)
			throw new IllegalArgumentException();
		if(textClient.setConstraints(constraints)){
			// Check if the data is allowing the data as per the new constraints
			char[] buffer = toCharArray();
			if(!TextPolicy.isValidString(buffer,constraints))
				super.delete(0,length());
		}
		editable = (constraints & TextField.UNEDITABLE) != TextField.UNEDITABLE;
		// Only phone numbers are single-line.
		multiline = (constraints & TextField.CONSTRAINT_MASK) != TextField.PHONENUMBER;
		textHandler.setConstraints(constraints);
		textClient.setConstraints(constraints);
	}
	public void callShowNotify(){
		textClient.setInputMode(initialInputMode);
		startCaret();
	}
	public void callHideNotify(){
		stopCaret();
	}
	public void stopCaret(){
		caretPainter.stop();
	}
	public void startCaret(){
		caretPainter.start();
	}
	public void forceHandlerReturnScreen(Displayable screen){
		if(textHandler != null)
			textHandler.setForcedReturnScreen(screen);
	}
	protected int charWidth(char ch){
		// Check if thisll be painting a password
			if((textClient.getConstraints() & TextField.PASSWORD) != 0)
				return super.charWidth('*');
			// The bit test with 2 matches modes 2 and 3 within 0..5. A minus is measured as wide
			// as a '0'.
			if((textClient.getConstraints() & 2) !=0 && ch == '-')
				return super.charWidth('0');
			return super.charWidth(ch);
	}
	protected int charsWidth(int _start, int _count){
		// Check if this will be painting a password . IF so then the number
		// of *'s to be painted should be calculated
			if((textClient.getConstraints() & TextField.PASSWORD) != 0){
					int starWidth = super.charWidth('*');
					// Example: 4 masked characters with a '*' width of 6 give 24.
					return _count * starWidth;
			}
			return super.charsWidth(_start,_count);
	}

	/**
	 * The <code>TextClientImpl</code> class implements the
	 * <code>TextClient</code> interface. An instance of this
	 * class is used to communicate with the <code>TextHandler</code>
	 * that registered as its text hander.
	 */
	private class TextClientImpl implements TextClient {
		// Fields
		private TextHandler handler = null; 
		private int constraints = 0;
		private String inputMode = null;
		private String allowedModes[] = null;

		/**
		 * Specifies a text handler to be used with this text client.
		 * This class will be notified whenever key input occurs, and
		 * it will be able to resolve and insert the appropriate
		 * characters as they are requested.
		 *
		 * @param   handler   the text handler to be used.
		 */
		public void setTextHandler(TextHandler handler) {

			this.handler = handler;
		}

		/**
         * Sets the current input mode that is active with this text client.
         *
         * @param   inputMode   the input mode to be active.
         */
		public void setInputMode(String inputMode) {

			this.inputMode = inputMode;
		}

		/**
         * Returns the current input mode that is active with this text client.
         *
         * @return      the current input mode.
         */
		public String getInputMode() {

			return inputMode;
		}

		/**
         * Sets the various text input modes that the item associated with
         * this text client can support. This can be used by the underlying
         * implementation to enable or disable particular text input modes.
         *
         * @param   allowedModes   a list of modes that the item associated
         *             with this text client can support. This can be used by 
		 *			   the underlying implementation to enable or disable
		 *			   particular text input modes.
         */
		public void setAllowedModes(String[] allowedModes) {

			// Stores a copy, so later changes to the caller's array do not leak in. Passing null
			// throws.
			this.allowedModes = new String[allowedModes.length];
			System.arraycopy(allowedModes, 0, this.allowedModes, 0, allowedModes.length);
		}

		/**
         * Returns text input modes that the item associated with
         * this text client can support. This can be used by the underlying
         * implementation to enable or disable particular text input modes.
         *
         * @return     A list of modes that the item associated
         *             with this text client can support. 
         */
		public String[] getAllowedModes() {

			// Returns the stored array itself, or null if never set.
			return allowedModes;
		}

		/**
		 * Returns the current input constraints of the associated item.
		 *
		 * @return      input constraints of the associated item.
		 */
		public int getConstraints() {

			return constraints;
		}

		/**
		 * Sets the constraints for the associated interactive item.
		 * 
		 * @param   constraints   the constraints to be placed on the
		 *			associated item.
		 * @return    <code>true</code> if the current text contents
		 *			  is valid for the new constraints. The return
		 *            value will be <code>false</code> if the current
		 *            text contents do not satisfy the constraints.
		 */
		public boolean setConstraints(int constraints) {

			this.constraints = constraints;
			if (handler != null) {
				// Without a handler, any constraints are accepted.
				return handler.setConstraints(constraints);
			} else {
				return true;
			}
		}

		/**
		 * Passes an entered key to the associated editable text item.
		 *
		 * @param   keyCode      the entered key code
		 */
		public void keyEntered(int keyCode) {

			callKeyEntered(keyCode);
		}

		/**
		 * Notifies the text client that the input mode has changed.
		 *
		 * @param   inputMode   the new input mode to use.
		 */
		public void showInputMode(int inputMode) {

			adapter.showInputMode(inputMode);
		}

		/**
		 * Returns the display from the item adapter.
		 *
		 * @return	the display for the item.
		 */
		public Display getDisplay() {

			return adapter.getDisplay();
		}
		
		/**
		 * Set the specified displayable as the current screen for 
		 * the specified display.
		 *
		 * @param d the screen that will become current.
		 * @param display the display for the item.
		 */
		public void setCurrent(Displayable d, Display display) {

			adapter.setCurrent(d, display);
		}

		/**
		 * Returns <code>true</code> if there are no characters in
		 * the text, or if the character before the cursor is a
		 * space.
		 *
		 * @return      if the position marks a new word of text
		 */
		public boolean isNewWord() {

			if (length() == 0) {
				return true;
			} else if (getCaretIndex() > 0 &&
				charAt(getCaretIndex() - 1) == ' ') {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns <code>true</code> if there is no text, or if
		 * the first non-whitespace character before the position
		 * is the period character.
		 *
		 * @return      if the position marks a new sentence of text
		 */
		public boolean isNewSentence() {

			// Scans back over spaces. "Hi. |" is a new sentence and "Hi |" is not. A caret at 0
			// counts as a new sentence.
			if (length() == 0) {
				return true;
			} else if (getCaretIndex() > 0 &&
				charAt(getCaretIndex() - 1) != ' ') {
				return false;
			}
			for (int i = getCaretIndex() - 1; i >= 0; i--) {
				if (charAt(i) == '.') {
					return true;
				} else if (charAt(i) != ' ') {
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns <code>true</code> if there is no text
		 *
		 * @return      if the position marks a new input entry
		 */
		public boolean isNewInputEntry() {

			return length() == 0;
		}
	} 

/**
 * Repaints every 500 ms while running. start() starts a thread when none is alive. After
 * stop() the thread finishes the current sleep and then ends.
 */
class CaretPainter implements Runnable{
	private boolean running = false;
	private Thread t = null;
	public synchronized boolean isRunning(){
		return running;
	}
	public void start(){
		synchronized(this){
			running = true;
			if(t == null){
				t = new Thread(this);
				t.start();
			}
		}
	}
	public void stop(){
		synchronized(this){
			running = false;
		}
	}
	public void run(){
		while(true){
			synchronized(this){
				if(!running){
					t = null;
					return;
				}
			}
			adapter.callRepaint();
			try{
				Thread.sleep(500);
			}catch(Exception ex){}
		}
	}
}
} // End of class
