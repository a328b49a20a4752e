package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

/**
 * This class extends the <code>TextView</code>. TextView is only capable of
 * displaying text. TextArea adds a caret and editing of the text.
 */
public class TextArea extends TextView {
	// caret
	protected int caretIndex;

	protected Caret caret = new Caret();

	protected boolean caretPositionChanged = false;

	/**
	 * Returns the caret
	 * 
	 * @return - caret
	 */
	public Caret getCaret() {
		return caret;
	}
	
	/**
	 * Set the caret.
	 * @param c the new caret
	 */
	public void setCaret(Caret c) {
		caret = c;
	}

	/**
	 * Sets the caret row position and column. Row starts at 0; Column starts
	 * at 0. The <code>col</code> is used to keep the <code>caret</code>
	 * horizontal position when the <code>caret</code> moves vertically.
	 * 
	 * @param row -
	 *            caret row position
	 * @param col -
	 *            caret column position
	 */
	public void setCaretPosition(int row, int col) {
		// flow 1: text flows bottom up
		if (flow == 1) {
			setCaretIndex(col);
			return;
		}
		int rstart = getLineStart(row);
		int rlen = getLineLength(row);
		setCaretIndex(col > rlen ? rstart + rlen - 1 : rstart + col);
	}

	/**
	 * Return the current caret index
	 * 
	 * @return caret index
	 */
	public int getCaretIndex() {
		return caretIndex;
	}

	/**
	 * Set the caret index, clamped to the text bounds.
	 * 
	 * @param idx
	 *            - caret index
	 */
	public void setCaretIndex(int idx) {
		caretIndex = idx;
		caretIndex = caretIndex < 0 ? 0 : caretIndex;
		caretIndex = caretIndex > length() ? length() : caretIndex;

		caretPositionChanged = true;
	}

	public int getCaretRow() {
		if (flow == 1) {
			int pos = 0;
			for (int i = 0; i < numLines; i++) {
				pos = i;
				if (lineBreaks[i] > numChars - caretIndex) {
					break;
				}
			}
			return pos;
		}
		else {
			return getLineOfPosition(caretIndex);
		}
	}

	/**
	 * Draw the caret.
	 * 
	 * @param g
	 *            - the graphics object to draw on
	 */
	public synchronized void drawCaret(GDIGraphics g, int caretMode) {
		int caretRow = getCaretRow();
		int caretLineStart = flow == 1 ? numChars
				- lineBreaks[caretRow] : getLineStart(caretRow);
		int caretCol = caretIndex - caretLineStart;
		int cx = 0;
		int cy = 0;

		// return if the caret row is not within visible range
		if (caretRow < firstVisibleLine
				|| caretRow >= firstVisibleLine + numOfVisibleLines) {
			return;
		}
		caretRow = caretRow - firstVisibleLine;
		if (flow == 1) {
			cy = y + height - caretRow * lineHeight;
			cy -= lineHeight;
		}
		else {
			cy = y + caretRow * lineHeight;
		}
		if (align == 4) {
			cx = x + charsWidth(caretLineStart, caretCol);
		}
		else {
			int len = getLineLength(getCaretRow());
			int offset = caretIndex < caretLineStart ? 1 : charsWidth(
					caretLineStart, len - (caretIndex - caretLineStart)) + 1;
			cx = x + width - offset;
		}

		caret.draw(g, caretMode, caretIndex, (short) cx, (short) cy,
				(short) lineHeight, this);
	}

	/**
	 * Override the <code>drawTextContent</code>() method to draw the caret
	 */
	protected void drawTextContent(GDIGraphics g) {
		super.drawTextContent(g);
		if (caretPositionChanged) {
			caretPositionChanged = false;
			drawCaret(g, 1);
		}
		else {
			drawCaret(g, 2);
		}
	}

	protected void updateLinebreaks(int position) {
		super.updateLinebreaks(position);
		caretIndex = caretIndex < 0 ? 0 : caretIndex;
		caretIndex = caretIndex > length() ? length() : caretIndex;
	}

	/**
	 * Move the caret. A boolean value is returned to indicate if the button
	 * press is actually a caret movement request.
	 * 
	 * @param keyCode
	 *            - keyCode of the pressed key
	 * @return - return true if the press is a caret movement request;
	 *         otherwise, return false
	 */
	public boolean moveCaret(int keyCode) {
		switch (keyCode) {
		case Device.KEYCODE_RIGHT:
			moveCaretHorizontal(+1);
			caretPositionChanged = true;
			break;
		case Device.KEYCODE_LEFT:
			moveCaretHorizontal(-1);
			caretPositionChanged = true;
			break;
		case Device.KEYCODE_DOWN:
			moveCaretVertical(1);
			caretPositionChanged = true;
			break;
		case Device.KEYCODE_UP:
			moveCaretVertical(-1);
			caretPositionChanged = true;
			break;
		default:
			return false;
		}
		return true;

	}

	public void moveCaretVertical(int amount) {
		int oldrow = getCaretRow();
		int oldrowlen = getLineLength(oldrow);
		int oldrowstart = getLineStart(oldrow);
		int oldcol = caretIndex - oldrowstart;

		int nrow = flow == 1 ? oldrow - amount : oldrow
				+ amount;

		if (nrow < 0)
			nrow = numLines + nrow;
		else if (nrow >= numLines)
			nrow = Math.abs(nrow % numLines);

		if (flow == 1) {
			// compute new row length
			oldrowstart = numChars - lineBreaks[oldrow];
			int newLineStart = numChars - getLineStart(nrow);

			// keep the caret's distance from the line end on the new line
			int oldRowEnd = oldrowstart + oldrowlen;
			oldcol = newLineStart - (oldRowEnd - caretIndex);
			if (oldcol < 0)
				oldcol = 0;
			if (oldcol > numChars)
				oldcol = numChars;
		}

		setCaretPosition(nrow, oldcol);

		// update display
		if (nrow < firstVisibleLine) {
			setFirstVisibleLine(nrow);

		}
		else if (nrow >= (firstVisibleLine + numOfVisibleLines)) {
			setFirstVisibleLine(nrow - numOfVisibleLines + 1);
		}

	}

	/**
	 * Sets the bounds and resets the first visible line if all lines fit in
	 * the view.
	 */
	public void setBounds(short x, short y, short w, short h) {
		super.setBounds(x, y, w, h);
		// check if we need to reset first visible line
		int nL = getLineCount();
		if ((nL * lineHeight) <= height) {
			setFirstVisibleLine(0);
		}
	}

	public void moveCaretHorizontal(int amount) {
		getCaretRow();
		int newInd = caretIndex + amount;
		if (newInd < 0) {
			newInd = length() + newInd + 1;
		}
		else if (newInd > length()) {
			newInd = newInd - length() - 1;
		}
		setCaretIndex(newInd);
		int newRow = getCaretRow();

		if (newRow < firstVisibleLine) {
			setFirstVisibleLine(newRow);

		}
		else if (newRow >= (firstVisibleLine + numOfVisibleLines)) {
			setFirstVisibleLine(newRow - numOfVisibleLines + 1);
		}
	}

	/**
	 * insert one character at the caret. This method will insert a character at
	 * the caret and move caret forward.
	 * 
	 * @param c
	 *            - the character to be inserted
	 */
	public synchronized void print(char c) {
		if (getMaxSize() != -1 && ((numChars + 1) > getMaxSize())) {
			return;
		}
		insert(c, caretIndex);
		moveCaretHorizontal(1);
	}

	/**
	 * delete one character at the left of the caret. This method will move
	 * the caret back and delete the character at the new caret position.
	 */
	public synchronized void eraseLeft() {
		if ((caretIndex == 0) || (length() == 0)) {
			return;
		}
		moveCaretHorizontal(-1);
		delete(caretIndex);
	}

	/**
	 * delete one character at the caret.
	 */
	public synchronized void eraseRight() {
		if (length() == 0) {
			return;
		}
		delete(caretIndex);
	}

	
}
