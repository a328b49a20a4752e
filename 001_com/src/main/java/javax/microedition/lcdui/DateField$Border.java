/*
 * Draws one of three rectangular frame styles around a rectangle on a Graphics context and returns
 * the thickness of the frame, so callers can place content inside it. Both drawBorder overloads go
 * through one switch on the style constant, and the array form reads x, y, width and height from
 * indexes 0 to 3. Each result is a four-int array of insets; the edit screen reads index 0 as the
 * left offset and index 2 as the amount taken from the width.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;

class DateField$Border {
	/**
	 * Style constants passed as the type argument; noBorder and any other unmatched value draw
	 * nothing and return all-zero insets.
	 */
	static final int noBorder = -1;
	static final int borderType1 = 0;
	static final int borderType2 = 1;
	static final int plainBorder = 2;

	public DateField$Border() {}

	static int[] drawBorder(Graphics ctxt, int[] rect,int type)
	{
		return drawBorder(ctxt, rect[0],rect[1],rect[2],rect[3], type);
	}

	static int[] drawBorder(Graphics ctxt, int x, int y, int w, int h, int type)
	{
        int borderSize[];

	    // The background colour is set before the switch, so an unmatched type still leaves the
	    // context in that colour; each style then sets its own colours.
	    ctxt.setColor(Device.BG_COLOR);
		borderSize = new int[4];
		borderSize[0] = borderSize[1] = borderSize[2] = borderSize[3] = 0;
		switch (type)
		{
			case borderType1:
                borderSize = drawBorderType1(ctxt, x, y, w, h);
                break;
			case borderType2:
                borderSize = drawBorderType2(ctxt, x, y, w, h);
                break;
			case plainBorder:
                borderSize = drawPlain(ctxt, x, y, w, h);
                break;
		default:
                break;
		}
		return borderSize;
	}

	private static int[] drawBorderType1(Graphics ctxt, int x, int y, int w, int h)
	{
		ctxt.setColor(UIConstants.COLOUR_BORDERTYPE1_SHADOW_2);
		// Layers go from the outer shadow inwards, and each later drawRect paints over part of the
		// earlier ones, so reordering these calls changes the look.
		ctxt.drawRect(x+4,y+4,w-4,h-4);
		ctxt.setColor(UIConstants.COLOUR_BORDERTYPE1_SHADOW_1);
		ctxt.drawRect(x+2,y+2,w-3,h-3);
		ctxt.setColor(UIConstants.COLOUR_BLACK);
		ctxt.drawRect(x,y,w-2,h-2);
		ctxt.setColor(UIConstants.COLOUR_WHITE);
		ctxt.drawRect(x+1,y+1,w-4,h-4);
		ctxt.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_1);
		ctxt.drawRect(x+2,y+2,w-6,h-6);
		ctxt.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_2);
		ctxt.drawRect(x+3,y+3,w-8,h-8);
		ctxt.setColor(UIConstants.COLOUR_SCHEME_BACKGROUND1);
		ctxt.fillRect(x+4,y+4,w-10,h-10);

		// The left and top insets of 4 match the inner fill origin at x+4, y+4.
		return new int[] {4,4,7,7};
	}

	private static int[] drawBorderType2(Graphics ctxt, int x, int y, int w, int h)
	{
		ctxt.setColor(UIConstants.COLOUR_BORDERTYPE1_SHADOW_1);
		ctxt.drawRect(x+1,y+1,w-1,h-1);
		ctxt.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_1);
		ctxt.drawRect(x,y,w-1,h-1);
		ctxt.setColor(UIConstants.COLOUR_EDIT_BOX );
		ctxt.fillRect(x+2,y+2,w-4,h-4);

		// The left and top insets of 2 match the fill origin at x+2, y+2; for a 100-pixel-wide
		// rectangle the fill spans 96 pixels.
		return new int[] {2,2,3,3};
	}

	private static int[] drawPlain(Graphics ctxt, int x, int y, int w, int h)
	{
		ctxt.setColor(Device.FG_COLOR);
		// drawRect with width w covers w+1 pixels, so this one-pixel outline gives an inset of 1
		// on every side.
		ctxt.drawRect(x, y, w, h);
		return new int[] {1,1,1,1};
	}
}
