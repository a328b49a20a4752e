package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;

/**
 * 
 * A class which holds border drawing routines to be used with Forms.
 * 
 */
class Border {
    /**
     * No border is drawn.
     */
    static final int NONE = -1;

    /**
     * Type of border where it appears a rectangle with different
     * shadows.
     */
    static final int BORDERTYPE1 = 0;

    /**
     * Type of border where it appears a box with a shadow, like a
     * pop-up
     */
    static final int BORDERTYPE2 = 1;

    /**
     * Type of border which appears as a double rectangle, used
     * with icons and focused texts.
     */
    static final int BORDERTYPE3 = 2;

    /**
     * Type of border similar to BORDERTYPE1, with a single shadow
     * and smaller margins.
     */
    static final int BORDERTYPE4 = 3;
    
    /**
     * Type of border which is drawn with transparent background.
     */
    static final int PLAIN = 4;

    public Border() {
    }

    /**
     * Draws a border inside the area defined by the table
     * areaDefinition. The values [0],[1] are x and y (top-left
     * coordinates). The values [2],[3] are width and height.
     * @param g graphics object
     * @param areaDefinition area definition
     * @param borderType type of border to use
     * @return border margin area in specific to individual border type, as an int array,
     * order of values is left, top, right and bottom.
     */
    static int[] drawBorder(Graphics g, int[] areaDefinition, int borderType) {
        // areaDefinition needs at least four entries; with fewer, an
        // ArrayIndexOutOfBoundsException is thrown before anything is drawn.
        return drawBorder(g, areaDefinition[0], areaDefinition[1], areaDefinition[2], areaDefinition[3], borderType);
    }

    /**
     * Draws a border inside the area defined by x, y, width and height.
     * @param g graphics object
     * @param x left coordinate
     * @param y top coordinate
     * @param width width of the area
     * @param height height of the area
     * @param borderType type of border to use
     * @return border margin area in specific to individual border type, as an int array,
     * order of values is left, top, right and bottom.
     */
    static int[] drawBorder(Graphics g, int x, int y, int width, int height, int borderType) {
        g.setColor(Device.BG_COLOR);
        int[] borderMargins = {0, 0, 0, 0}; // left, top, right and bottom.
        switch(borderType) {
        case BORDERTYPE1:
            borderMargins = drawBorderType1(g, x, y, width, height);
            break;
        case BORDERTYPE2:
            borderMargins = drawBorderType2(g, x, y, width, height);
            break;
        case BORDERTYPE3:
            borderMargins = drawBorderType3(g, x, y, width, height);
            break;
        case BORDERTYPE4:
            borderMargins = drawBorderType4(g, x, y, width, height);
            break;
        case PLAIN:
            borderMargins = drawPlain(g, x, y, width, height);
            break;
        // NONE and any unknown type draw nothing and return the all-zero margins, leaving the
        // colour set to Device.BG_COLOR.
        case NONE:
        default:
            break;
        }
        return borderMargins;
    }

    /**
     * drawRect(x, y, w, h) covers w + 1 pixels, so the black frame spans x to x + width - 2 and
     * each inner rectangle is inset by one pixel and shrinks by two.
     */
    private static int[] drawBorderType1(Graphics g, int x, int y, int width, int height) {
        // The shadows go first so the frame rectangles drawn later overwrite them where they
        // overlap, leaving them visible only beyond the frame's right and bottom edges.
        g.setColor(UIConstants.COLOUR_BORDERTYPE1_SHADOW_2);
        g.drawRect(x + 4, y + 4, width - 4, height - 4);
        
        g.setColor(UIConstants.COLOUR_BORDERTYPE1_SHADOW_1);
        g.drawRect(x + 2, y + 2, width - 3, height - 3);
        
        g.setColor(UIConstants.COLOUR_BLACK);
        g.drawRect(x, y, width - 2, height - 2);

        g.setColor(UIConstants.COLOUR_WHITE);
        g.drawRect(x + 1, y + 1, width - 4, height - 4);

        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_1);
        g.drawRect(x + 2, y + 2, width - 6, height - 6);
        
        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_2);
        g.drawRect(x + 3, y + 3, width - 8, height - 8);

        /* Graphics.drawRect() draws a rect 1 pixel wider than fillRect(),
            so the filled background leaves a 2 pixel margin at left and top
            and a 1 pixel margin at right and bottom.
        */
        
        g.setColor(UIConstants.COLOUR_SCHEME_BACKGROUND1);
        g.fillRect(x + 4, y + 4, width - 10, height - 10);

        // The margins are in left, top, right, bottom order and are not symmetric, so callers must
        // use each side's own value.
        return new int[] {5,7,7,9};
    }

    /**
     * The frame is drawn after the shadow, which is offset one pixel right and down, so the shadow
     * shows along the right and bottom edges.
     */
    private static int[] drawBorderType2(Graphics g, int x, int y, int width, int height) {
        g.setColor(UIConstants.COLOUR_BORDERTYPE2_SHADOW_1);
        g.drawRect(x + 1, y + 1, width - 1, height - 1);
        
        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE2_1);
        g.drawRect(x, y, width - 1, height - 1);
        
        g.setColor(UIConstants.COLOUR_EDIT_BOX);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        
        return new int[]{4,7,4,7};
    }
    
    private static int[] drawBorderType3(Graphics g, int x, int y, int width, int height)
    {
        // The outer rectangle uses the full width and height, so it spans width + 1 pixels (x to x
        // + width); the inner one is inset by one on every side.
        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE3_2);
        g.drawRect (x + 1, y + 1, width - 2, height - 2);
        
        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE3_1);
        g.drawRect (x, y, width, height);
        g.setColor(UIConstants.COLOUR_BORDERTYPE3_BACKROUND);
        g.fillRect (x + 2, y + 2, width - 4, height - 4);
        return new int[] {4,7,4,7};
    }

    /**
     * These are the same layers as BORDERTYPE1 without the outer SHADOW_2 rectangle; the fill is
     * one pixel wider and taller (width - 9), and the margins are 4 on every side.
     */
    private static int[] drawBorderType4(Graphics g, int x, int y, int width, int height) {
        g.setColor(UIConstants.COLOUR_BORDERTYPE1_SHADOW_1);
        g.drawRect(x + 2, y + 2, width - 3, height - 3 );
        
        g.setColor(UIConstants.COLOUR_BLACK);
        g.drawRect(x, y, width - 2, height - 2);

        g.setColor(UIConstants.COLOUR_WHITE);
        g.drawRect(x + 1, y + 1, width - 4, height - 4 );

        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_1);
        g.drawRect(x + 2, y + 2, width - 6, height - 6);

        g.setColor(UIConstants.COLOUR_SCHEME_BORDERTYPE1_2);
        g.drawRect(x + 3, y + 3, width - 8, height - 8);

        g.setColor(UIConstants.COLOUR_SCHEME_BACKGROUND1);
        g.fillRect(x + 4, y + 4, width - 9, height - 9);
        return new int[] {4,4,4,4};
    }
    
    private static int[] drawPlain(Graphics g, int x, int y, int width, int height) {
        // Only an outline in the foreground colour is drawn, with no fill, so whatever lies under
        // the area stays visible; margins of 1 clear the one-pixel line.
        g.setColor(Device.FG_COLOR);
        g.drawRect(x, y, width, height);
        
        return new int[] {1,1,1,1};
    }


}
