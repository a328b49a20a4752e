/*
 * Full-screen grid of symbol characters that the user moves a highlight across with game-action
 * keys. invokeSYM sets up the canvas on first use, records the screen to return to and shows the
 * grid. On each paint the grid is drawn once per showing, then the old highlight is erased and the
 * new one drawn. Choosing Use or pressing FIRE sends the selected character to the TextHandler and
 * restores the earlier screen.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.TextClient;
import com.nokia.phone.sdk.concept.ui.TextHandler;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SymbolTable extends Canvas implements CommandListener {
	/**
	 * Set once the whole grid has been drawn for this showing; hideNotify clears it so the grid is
	 * redrawn the next time the canvas is shown.
	 */
	private boolean firstTime = false;

	private Display currentDisplay;

	private Displayable previousScreen;

	private Command INSERT = new Command("Use", Command.OK, 0);

	private Command BACK = new Command("Back", Command.STOP, 0);

	private Scrollbar scrollbar = new Scrollbar(true, true);

	private TextClient client;

	private TextHandler handler;

	private GDIGraphics gdi;

	public SymbolTable(TextClient client, TextHandler handler) {
		this.client = client;
		this.handler = handler;
	}

	/**
	 * Runs from invokeSYM while font is null, and then never again. It sets up 5 rows by 9 columns
	 * of 12x17 cells offset by 1, and sizes gdi from the canvas size at that moment.
	 */
	void init() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		addCommand(INSERT);
		addCommand(BACK);
		setCommandListener(this);
		rows = 5;
		cols = 9;
		cw = 12;
		ch = 17;
		wx = 1;
		wy = 1;
		hmargin = 1;
		wmargin = 1;

		gdi = new GDIGraphics(this.getWidth(), this.getHeight());
	}

	public void commandAction(Command c, Displayable d) {
		if (c == INSERT) {
			char charToAdd = ' ';
			// The last two cells always insert a newline and a space, whatever the array holds at
			// those indexes.
			if (pos == symbolTableChars.length - 1) {
				charToAdd = '\n';
			}
			else if (pos == symbolTableChars.length - 2) {
				charToAdd = ' ';
			}
			else {
				charToAdd = symbolTableChars[pos];
			}
			// The character is typed, composition is ended and the input mode is switched before
			// the previous screen is restored.
			this.handler.keyTyped(charToAdd);
			this.handler.endComposition(true);
			this.handler.switchToNextInputMode(true);
			currentDisplay.setCurrent(previousScreen);
		}
		else if (c == BACK) {
			// Back inserts nothing but still switches the input mode.
			this.handler.switchToNextInputMode(true);
			currentDisplay.setCurrent(previousScreen);
		}
	}

	/**
	 * Whatever screen is currently shown becomes the screen to return to.
	 */
	public void invokeSYM(int maskedConstraints) {
		currentDisplay = client.getDisplay();
		invokeSYM(maskedConstraints, currentDisplay.getCurrent());
	}

	public void invokeSYM(int maskedConstraints, Displayable returnScreen) {
		if (font == null) {
			init();
		}
		currentDisplay = client.getDisplay();
		previousScreen = returnScreen;
		currentDisplay.setCurrent(this);
	}

	private Font font;

	private int ch;

	private int cw;

	private int cc;

	private int hmargin;

	private int wmargin;

	private int margin;

	private int wx;

	private int wy;

	private int ww;

	private int wh;

	private int cols;

	private int rows;

	/**
	 * pos is the cell currently highlighted; newpos is the target set by key handling, and paint
	 * applies it.
	 */
	private int pos;

	private int newpos;

	protected void showNotify() {
		// Each showing starts the highlight at defaultSymbolCursorPos.
		pos = newpos = defaultSymbolCursorPos;
	}

	protected void hideNotify() {
		firstTime = false;
	}

	protected int defaultSymbolCursorPos = 0;

	protected char[] symbolTableChars = {};

	protected void paint(Graphics g) {
		if (!firstTime) {
			paintPanel(g);
			firstTime = true;
		}
		// The old cell is erased first, and only then is pos updated and the new cell highlighted.
		// Reversing the order would erase the new highlight.
		showCursor(g, pos, false);
		showCursor(g, pos = newpos, true);
		paintScrollbar(g);

		StatusZone.paintInputMode(4);

		StatusZone.paintSpaceIndicatorText("46");
	}

	void paintScrollbar(Graphics g) {
		// 9 matches the cols value set in init.
		int row = pos / 9;
		scrollbar.paint(gdi, 19, 96, 19 * row, 77);
	}

	/**
	 * Column count of the short last row assumed by the UP/DOWN wrap; with 38 symbols, that row
	 * holds indexes 36 and 37.
	 */
	int lastRowCharCount = 2;

	void paintPanel(Graphics g) {
		g.setFont(font);
		g.setGrayScale(255);
		g.setClip(0, 0, getWidth(), getHeight());
		g.setGrayScale(0);
		int i;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				i = r * cols + c;
				// Ends the current row once every symbol has been drawn.
				if (i == symbolTableChars.length) {
					break;
				}
				drawChar(g, symbolTableChars[i], r, c, false);
			}
		}
	}

	void drawChar(Graphics g, char c, int row, int col, boolean reverse) {
		font.charWidth(c);
		// For example, row 1, col 2 gives x = 1 + 2*12 = 25 and y = 1 + 17 = 18.
		int y = wy + row * ch;
		int x = wx + col * cw;
		g.setFont(font);
		// Reverse draws white text over the blue highlight fill.
		if (reverse) {
			g.setGrayScale(255);
		}
		else {
			g.setGrayScale(0);
		}
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void showCursor(Graphics g, int pos, boolean show) {
		int row = pos / cols;
		int col = pos % cols;
		// For example, pos 10 with 9 columns gives row 1, col 1, so a 12x17 cell is filled at
		// (12,17).
		int y = row * ch;
		int x = col * cw;
		if (show) {
			g.setColor(0x0000ff);
		}
		else {
			g.setGrayScale(255);
		}
		g.fillRect(x, y, cw, ch);
		drawChar(g, symbolTableChars[pos], row, col, show);
	}

	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			if (pos - cols >= 0) {
				newpos = pos - cols;
			}
			else {
				// With 38 symbols, UP from pos 0 goes to 36 and from pos 1 to 37; any other
				// first-row pos goes to 37.
				if (pos < lastRowCharCount) {
					newpos = symbolTableChars.length
							- (lastRowCharCount - pos);
				}
				else {
					newpos = symbolTableChars.length - 1;
				}
			}
			repaint();
			break;
		case DOWN:
			if (pos + cols < symbolTableChars.length) {
				newpos = pos + cols;
			}
			else {
				// With 38 symbols, DOWN from pos 36 goes to 0 and from 37 to 1; pos 30 cannot move
				// down, so it goes to 37.
				if (pos >= symbolTableChars.length - lastRowCharCount) {
					newpos = lastRowCharCount
							- (symbolTableChars.length - pos);
				}
				else {
					newpos = symbolTableChars.length - 1;
				}
			}
			repaint();
			break;
		case LEFT:
			if (pos > 0) {
				newpos = pos - 1;
			}
			else {
				// LEFT wraps from 0 to the last cell, and RIGHT wraps from the last cell to 0.
				newpos = symbolTableChars.length - 1;
			}
			repaint();
			break;
		case RIGHT:
			if (pos + 1 < symbolTableChars.length) {
				newpos = pos + 1;
			}
			else {
				newpos = 0;
			}
			repaint();
			break;
		case FIRE:
			// FIRE behaves exactly like the Use command.
			commandAction(INSERT, this);
			break;
		default:
			break;
		}
	}

	/**
	 * Holding a key repeats the same movement.
	 */
	public void keyRepeated(int key) {
		keyPressed(key);
	}
}
