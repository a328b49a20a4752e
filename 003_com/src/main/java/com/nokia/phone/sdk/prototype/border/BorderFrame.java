package com.nokia.phone.sdk.prototype.border;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.ui.geom.Point;
import com.nokia.phone.sdk.prototype.ui.geom.Rect;
import com.nokia.phone.sdk.prototype.ui.geom.Size;
import com.nokia.phone.sdk.prototype.text.layout.WrappedText;

/**
 * A sprite that displays tiled border image subject to resizing, maintaining
 * the 9-slice tiling principle.
 */
public class BorderFrame extends CaptionedImage {

	/**
	 * Border style constants.
	 */
	public static final int BORDER_NONE = 0, BORDER_SINGLE = 1, BORDER_DOUBLE = 2;

	public static final int EDGE_LEFT = 0, EDGE_TOP = 1, EDGE_RIGHT = 2,
			EDGE_BOTTOM = 3;

	/** Border style; one of the BORDER_ values or BORDER_SINGLE | BORDER_DOUBLE */
	protected int style;

	/** Flags; bit 1 selects the alternate images of a dirty frame */
	protected int borderFlags = 0;

	/** Rendering resources */
    protected Renderer resources;

	/**
	 * Initializes this object's state
	 */
	public BorderFrame() {
		super();

		// Initialize reference to resources
		this.resources = RendererFactory.getInstance();

		// Initialize defaults
		setStyle(BORDER_SINGLE | BORDER_DOUBLE);
		padding2.top = resources.getFrameIndex(140);
		padding2.bottom = resources.getFrameIndex(141);
		setInputEnabled(true);

		// Refresh layout
		refreshLayout();
	}

	/**
	 * Clears the flags and lets a non-empty caption child recompute its
	 * padding.
	 */
	private void refreshLayout() {
		setFlags(0);
		// Propagate padding to child
		WrappedText caption = (WrappedText) this.children[0];
		if ( caption != null && caption.getText() != null && caption.getText().length() > 0 ) {
			caption.setPadding(caption.getPadding());
		}
	}

	// -----------------------------------------------------------------------
	// -- Public methods -----------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Set the style of the border frame and the left and right insets that
	 * belong to it. Any value other than BORDER_NONE, BORDER_SINGLE,
	 * BORDER_DOUBLE or BORDER_SINGLE | BORDER_DOUBLE is rejected.
	 */
	public void setStyle(int aStyle) {
		style = aStyle;
		// Choose insets based on style
		switch (style) {
		case BORDER_NONE:
			padding2.left = resources.getFrameIndex(132);
			padding2.right = resources.getFrameIndex(133);
			break;
		case BORDER_SINGLE:
			padding2.left = resources.getFrameIndex(134);
			padding2.right = resources.getFrameIndex(135);
			break;
		case BORDER_DOUBLE:
			padding2.left = resources.getFrameIndex(136);
			padding2.right = resources.getFrameIndex(137);
			break;
		case BORDER_SINGLE|BORDER_DOUBLE:
			padding2.left = resources.getFrameIndex(138);
			padding2.right = resources.getFrameIndex(139);
			break;
		default:
			throw new RuntimeException(decodeString("") + style);
		}
	}

	public void setFlags(int aFlags) {
		borderFlags = aFlags;
	}

	/**
	 * Retrieve the size required for rendering this sprite: the combined size
	 * of the top-left and bottom-right corner images, widened to the
	 * superclass result and to the size of the first child, where present.
	 *
	 * @return Size required for rendering this sprite and its child sprites
	 */
	public Size getPadding() {
		// Initialize result to the corner images' dimensions
		int iImageId = getTopLeftImage();
		GDIImage iImage = resources.getImage(iImageId);
		Size tlBorderImage = new Size(iImage.getWidth(), iImage.getHeight());
		//
		int oImageId = getBottomRightImage();
		GDIImage oImage = resources.getImage(oImageId);
		Size brBorderImage = new Size(oImage.getWidth(), oImage.getHeight());
		// Combine borders' dimensions
		Size result = new Size(tlBorderImage);
		result.x += brBorderImage.x;
		result.y += brBorderImage.y;
		// Combine the superclass size
		Size textPadding = super.getPadding();
		result.y = Math.max(result.y, textPadding.y);
		result.x = Math.max(result.x, textPadding.x);

		Size result1 = new Size();

		WrappedText view = (WrappedText) children[0];
		if (view != null) {
			int[] result2 = new int[2];
			view.getAnchor(result2);
			// Anchor to the font's height and baseline
			GDIFont pFont = view.getFont();
			result2[0] = pFont.getHeight();
			result2[1] = pFont.getBaselinePosition();
			view.setAnchor(result2[0], result2[1]);

			result1 = view.getPadding();
		}

		// Merge result and the child's size
		Size merged = new Size();
		merged.x = Math.max(result.x, result1.x);
		merged.y = Math.max(result.y, result1.y);

		// Use result
		return merged;
	}

	// -----------------------------------------------------------------------
	// -- Drawing methods ----------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Paint self within this sprite's bounds.
	 */
	protected void paint(GDIGraphics g, Rect iClipBounds) {
		paintFrame(g, getBounds());
	}

	/**
	 * Provides the image ID for the top left corner tile
	 * 
	 * @return The top left corner image ID
	 */
	protected int getTopLeftImage() {
		// Choose image by state and style
		if (isHighlighted()) {
			return style == BORDER_SINGLE || style == (BORDER_SINGLE | BORDER_DOUBLE) ? 5 : 0;
		}
		if (getMode() == 0) {
			if (style == BORDER_SINGLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
				return isDirty() && (borderFlags & 1) > 0 ? 7 : 6;
			}
			return isDirty() && (borderFlags & 1) > 0 ? 2 : 1;
		}
		if (style == BORDER_SINGLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
			return isDirty() && (borderFlags & 1) > 0 ? 9 : 8;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 4 : 3;
	}

	/**
	 * Provides the image ID for the bottom right corner tile. Observe caption
	 * mode and style.
	 * 
	 * @return the image ID for the bottom right corner tile
	 */
	protected int getBottomRightImage() {
		// Choose image by state and style
		if (isHighlighted()) {
			return style == BORDER_DOUBLE || style == (BORDER_SINGLE | BORDER_DOUBLE) ? 50 : 40;
		}
		if (getMode() == 0) {
			if (style == BORDER_DOUBLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
				return isDirty() && (borderFlags & 1) > 0 ? 52 : 51;
			}
			return isDirty() && (borderFlags & 1) > 0 ? 42 : 41;
		}
		if (style == BORDER_DOUBLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
			return isDirty() && (borderFlags & 1) > 0 ? 54 : 53;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 44 : 43;
	}

	/**
	 * Provides the image ID for the top right corner tile. Observe caption mode
	 * and style.
	 * 
	 * @return the image ID for the top right corner tile
	 */
	protected int getTopRightImage() {
		// Choose image by state and style
		if (isHighlighted()) {
			return style == BORDER_DOUBLE || style == (BORDER_SINGLE | BORDER_DOUBLE) ? 30 : 20;
		}
		if (getMode() == 0) {
			if (style == BORDER_DOUBLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
				return isDirty() && (borderFlags & 1) > 0 ? 32 : 31;
			}
			return isDirty() && (borderFlags & 1) > 0 ? 22 : 21;
		}
		if (style == BORDER_DOUBLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
			return isDirty() && (borderFlags & 1) > 0 ? 34 : 33;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 24 : 23;
	}

	/**
	 * Provides the image ID for the bottom left corner tile. Observe caption
	 * mode and style.
	 * 
	 * @return the image ID for the bottom left corner tile
	 */
	protected int getBottomLeftImage() {
		// Choose image by state and style
		if (isHighlighted()) {
			return style == BORDER_SINGLE || style == (BORDER_SINGLE | BORDER_DOUBLE) ? 65 : 60;
		}
		if (getMode() == 0) {
			if (style == BORDER_SINGLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
				return isDirty() && (borderFlags & 1) > 0 ? 67 : 66;
			}
			return isDirty() && (borderFlags & 1) > 0 ? 62 : 61;
		}
		if (style == BORDER_SINGLE || style == (BORDER_SINGLE | BORDER_DOUBLE)) {
			return isDirty() && (borderFlags & 1) > 0 ? 69 : 68;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 64 : 63;
	}

	/**
	 * Provides the image ID for the top edge tile
	 * 
	 * @return the image ID for the top edge tile
	 */
	protected int getTopEdgeImage() {
		if (isHighlighted()) {
			return 80;
		}
		if (getMode() == 0) {
			return isDirty() && (borderFlags & 1) > 0 ? 82 : 81;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 84 : 83;
	}

	/**
	 * Provides the image ID for the bottom edge tile
	 * 
	 * @return the image ID for the bottom edge tile
	 */
	protected int getBottomEdgeImage() {
		if (isHighlighted()) {
			return 100;
		}
		if (getMode() == 0) {
			return isDirty() && (borderFlags & 1) > 0 ? 102 : 101;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 104 : 103;
	}

	/**
	 * Provides the image ID for the left edge tile
	 * 
	 * @return the image ID for the left edge tile
	 */
	protected int getLeftEdgeImage() {
		if (isHighlighted()) {
			return 119;
		}
		if (getMode() == 0) {
			return isDirty() && (borderFlags & 1) > 0 ? 121 : 120;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 123 : 122;
	}

	/**
	 * Provides the image ID for the right edge tile
	 * 
	 * @return the image ID for the right edge tile
	 */
	protected int getRightEdgeImage() {
		if (isHighlighted()) {
			return 139;
		}
		if (getMode() == 0) {
			return isDirty() && (borderFlags & 1) > 0 ? 141 : 140;
		}
		return isDirty() && (borderFlags & 1) > 0 ? 143 : 142;
	}

	/**
	 * Provides the image ID for none
	 * 
	 * @return always -1
	 */
	protected int getNoneImage() {
		if (!isHighlighted()) {
			getMode();
		}
		return -1;
	}

	/**
	 * Returns a copy of the given bounds shrunk by this frame's left, top,
	 * right and bottom insets.
	 * 
	 * @param iClipBounds
	 *            the bounds to shrink
	 * @return the shrunk bounds
	 */
	protected Rect inflateBounds(Rect iClipBounds) {
		// Initialize result as new clipping bounds
		Rect result = new Rect(iClipBounds);
		// Apply each inset independently
		result.topLeft.x += padding2.left;
		result.topLeft.y += padding2.top;
		result.bottomRight.x -= padding2.right;
		result.bottomRight.y -= padding2.bottom;
		// Use result
		return result;
	}

	/**
	 * Paints the frame border within the given bounds.
	 * 
	 * @param g
	 *            the graphics context
	 * @param iClipBounds
	 *            the frame's bounding rectangle
	 */
	protected void paintFrame(GDIGraphics g, Rect iClipBounds) {
		// None of these checks changes what is painted
		if (isHighlighted()) {
		}
		if (isDirty() && (borderFlags & 2) > 0) {
		}
		if ((WrappedText) children[0] != null) {
		}
		if (isDirty() && (borderFlags & 2) > 0) {
		}
		// Paint border tiles
		paintTiles(g, iClipBounds);
		if ((WrappedText) children[0] != null) {
		}
	}

	/**
	 * Paints the four corners and tiles the edges between them, clipping the
	 * last tile of each edge so that it does not overlap a corner. The
	 * previous clip is restored afterwards.
	 * 
	 * @param g
	 *            the graphics context
	 * @param iClipBounds
	 *            a rectangle representing the frame's bounding rectangle.
	 */
	protected void paintTiles(GDIGraphics g, Rect iClipBounds) {

		// Store previous clip dimensions
		short oldClipX = g.getClipX();
		short oldClipY = g.getClipY();
		short oldClipWidth = g.getClipWidth();
		short oldClipHeight = g.getClipHeight();

		// Top-Left corner
		int tlImageId = getTopLeftImage();
		GDIImage tlImage = resources.getImage(tlImageId);
		Size tlBorderImage = new Size(tlImage.getWidth(), tlImage.getHeight());
		g.drawImage(tlImage, iClipBounds.topLeft.x, iClipBounds.topLeft.y, 0);
		// Bottom-right corner
		int brImageId = getBottomRightImage();
		GDIImage brImage = resources.getImage(brImageId);
		Size brBorderImage = new Size(brImage.getWidth(), brImage.getHeight());
		Point brOffset = new Point(iClipBounds.bottomRight.x
				- brBorderImage.x, iClipBounds.bottomRight.y
				- brBorderImage.y);
		g.drawImage(brImage, brOffset.x, brOffset.y, 0);
		// Top-Right corner
		int trImageId = getTopRightImage();
		GDIImage trImage = resources.getImage(trImageId);
		Size trBorderImage = new Size(trImage.getWidth(), trImage.getHeight());
		Point origin5 = new Point(iClipBounds.bottomRight.x
				- trBorderImage.x, iClipBounds.topLeft.y);
		g.drawImage(trImage, origin5.x, origin5.y, 0);
		// Bottom-left corner
		int blImageId = getBottomLeftImage();
		GDIImage blImage = resources.getImage(blImageId);
		Size blBorderImage = new Size(blImage.getWidth(), blImage.getHeight());
		Point origin6 = new Point(iClipBounds.topLeft.x,
				iClipBounds.bottomRight.y - blBorderImage.y);
		g.drawImage(blImage, origin6.x, origin6.y, 0);
		// Top edge
		int teImageId = getTopEdgeImage();
		GDIImage teImage = resources.getImage(teImageId);
		Size teBorderImage = new Size(teImage.getWidth(), teImage.getHeight());
		Point teOffset = new Point(iClipBounds.topLeft.x + tlBorderImage.x,
				iClipBounds.topLeft.y);
		// Repeat until the top-right corner is reached
		while (teOffset.x < origin5.x) {
			// Self-clip the tile being drawn
			Size teSelfClip = new Size(teBorderImage);
			if (teOffset.x + teBorderImage.x > origin5.x) {
				teSelfClip.x = origin5.x
						- teOffset.x;
			}
			g.setClip(teOffset.x, teOffset.y, teSelfClip.x, teSelfClip.y);
			g.drawImage(teImage, teOffset.x, teOffset.y, 0);
			teOffset.x += teBorderImage.x;
		}
		// Bottom edge
		int beImageId = getBottomEdgeImage();
		GDIImage beImage = resources.getImage(beImageId);
		Size beBorderImage = new Size(beImage.getWidth(), beImage.getHeight());
		Point beOffset = new Point(iClipBounds.topLeft.x + tlBorderImage.x,
				iClipBounds.bottomRight.y - blBorderImage.y);
		// Repeat until the bottom-right corner is reached
		while (beOffset.x < brOffset.x) {
			// Self clip
			Size tcSelfClip = new Size(beBorderImage);
			if (beOffset.x + beBorderImage.x > brOffset.x) {
				tcSelfClip.x = brOffset.x
						- beOffset.x;
			}
			g.setClip(beOffset.x, beOffset.y, tcSelfClip.x, tcSelfClip.y);
			g.drawImage(beImage, beOffset.x, beOffset.y, 0);
			beOffset.x += beBorderImage.x;
		}
		// Left edge
		int leImageId = getLeftEdgeImage();
		GDIImage leImage = resources.getImage(leImageId);
		Size leBorderImage = new Size(leImage.getWidth(), leImage.getHeight());
		Point leOffset = new Point(iClipBounds.topLeft.x,
				iClipBounds.topLeft.y + tlBorderImage.y);
		// Repeat until the bottom-left corner is reached
		while (leOffset.y < origin6.y) {
			// Self clip
			Size bcSelfClip = new Size(leBorderImage);
			if (leOffset.y + leBorderImage.y > origin6.y) {
				bcSelfClip.y = origin6.y - leOffset.y;
			}
			g.setClip(leOffset.x, leOffset.y, bcSelfClip.x, bcSelfClip.y);
			g.drawImage(leImage, leOffset.x, leOffset.y, 0);
			leOffset.y += leBorderImage.y;
		}
		// Right edge
		int reImageId = getRightEdgeImage();
		GDIImage reImage = resources.getImage(reImageId);
		Size reBorderImage = new Size(reImage.getWidth(), reImage.getHeight());
		Point reOffset = new Point(iClipBounds.bottomRight.x
				- trBorderImage.x, iClipBounds.topLeft.y
				+ trBorderImage.y);
		// Repeat until the bottom-right corner is reached
		while (reOffset.y < brOffset.y) {
			// Self clip
			Size cSelfClip = new Size(reBorderImage);
			if (reOffset.y + reBorderImage.y > brOffset.y) {
				cSelfClip.y = brOffset.y
						- reOffset.y;
			}
			g.setClip(reOffset.x, reOffset.y, cSelfClip.x, cSelfClip.y);
			g.drawImage(reImage, reOffset.x, reOffset.y, 0);
			reOffset.y += reBorderImage.y;
		}
		// Restore clip
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	// -----------------------------------------------------------------------
	// -- Event handlers -----------------------------------------------------
	// -----------------------------------------------------------------------

	/**
	 * Does nothing for a border frame.
	 */
	protected void onVisibilityChanged(boolean aWasVisible) {
	}

	private static String decodeString(String s) {
		char[] accumulator = s.toCharArray();
		int length = accumulator.length, index = 0;
		// The first character is always decoded, so an empty string fails
		do
			accumulator[index] ^= "\\}eR{".charAt(index++ % 5);
		while (index < length);
		return new String(accumulator);
	}

}
