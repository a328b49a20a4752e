/*
 * Lays out a box holding up to two child sprites, a wrapped caption text in slot 0 and an image
 * icon in slot 1, and keeps mode, vertical alignment and primary-child choice as bit fields of one
 * int. Each setter clears its mask and then ORs in the new value. The primary field decides which
 * children are laid out, counted, returned and measured. When only one child exists, or the
 * primary field names one, that child is used alone. Otherwise both are combined, stacked along
 * one axis with the larger size taken on the other.
 */
package com.nokia.phone.sdk.prototype.border;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.text.geometry.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;
import com.nokia.phone.sdk.prototype.text.layout.ImageSprite;
import com.nokia.phone.sdk.prototype.text.layout.Sprite;
import com.nokia.phone.sdk.prototype.text.layout.StateBox;
import com.nokia.phone.sdk.prototype.text.layout.WrappedText;
import com.nokia.phone.sdk.prototype.text.style.Insets;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class CaptionedImage extends StateBox {
	private static final int MODE_MASK2 = 0x07;
	private static final int HORIZONTAL_MASK = 0x0F;
	private static final int VERTICAL_MASK = 0xF0;
	private static final int PRIMARY_MASK = 0xF00;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_ROW = 1;
	public static final int MODE_COLUMN = 2;
	public static final int MODE_STACK = 3;
	
	public static final int VERTICAL_ALIGN_TOP = 0;
	public static final int VERTICAL_ALIGN_CENTER = 0x10;
	public static final int VERTICAL_ALIGN_BOTTOM = 0x20;
	
	// Which children are shown: caption only, icon only, or both.
	public static final int PRIMARY_FIRST = 0x100;
	public static final int PRIMARY_SECOND = 0x200;
	public static final int PRIMARY_SPLIT = 0x300;
	
	protected Insets padding2 = new Insets();
	protected Sprite[] children = new Sprite[2];
	/**
	 * Bits 0x0F hold the mode, 0xF0 the vertical alignment and 0xF00 the primary choice; for
	 * example, MODE_STACK with VERTICAL_ALIGN_CENTER and PRIMARY_SPLIT gives 0x313.
	 */
	protected int layoutFlags;
	private int spacing;

	public CaptionedImage() {
		setMode(MODE_NONE);
		setPrimaryMode(PRIMARY_SPLIT);
		setVerticalAlign(VERTICAL_ALIGN_TOP);
		setHorizontalAlign(VERTICAL_ALIGN_TOP);
		disableInput();
	}

	public void setCaption(String label) {
		// The caption is created lazily on the first call and then reused, so its font and anchor
		// are set only once and later calls replace only the text.
		WrappedText txt = (WrappedText) children[0];
		if(txt == null) {
			txt = new WrappedText();
			txt.setFont(GDIFont.getDefaultFont());
			children[0] = txt;

			Frame frame = RendererFactory.getCurrentFrame();
		    txt.setAnchor(frame.getAnchorIndex(366), frame.getAnchorIndex(367));
		}
		txt.setText(label);
	}
	
	public void setImages(GDIImage image, GDIImage highlight) {
		if(image != null) {
			ImageSprite icon = new ImageSprite();
			icon.setImages(image, highlight);

			if(isPaintable()) {
			}
			
			// The new icon is measured first; if an icon already exists, the new one takes a copy
			// of its bounds so it sits in the same place without a full relayout.
			icon.measure();
			if(children[1] != null) {
				Rect2 bounds = new Rect2(children[1].getBounds());
				if(bounds.getWidth() > 0) {
				}
				icon.layout(bounds);
			}
			
			children[1] = icon;
		}
		else {
			// A null image removes any existing icon and lays out again so the caption alone fills
			// the area; with no icon present, nothing changes.
			if(children[1] != null) {
				children[1] = null;
				layoutChildren();
			}
		}
	}

	private void layoutChildren() {		
		Rect2 rect = Bounds.copyOf(getBounds());
		// Left and top move inward by the padding, while right and bottom are pulled in by the
		// padding's width and height fields.
		rect.setBounds(rect.topLeft.AXIS_X  + padding2.left, rect.topLeft.AXIS_Y + padding2.top, rect.bottomRight.AXIS_X - padding2.width, rect.bottomRight.AXIS_Y - padding2.height);
		rect.translate(spacing, spacing);
		
		// The caption alone is laid out if there is no icon or the primary field is PRIMARY_FIRST;
		// the icon alone if there is no caption or it is PRIMARY_SECOND.
		if(children[1] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_FIRST) {
			if(children[0] != null) {
				children[0].layout(rect);
			}
		}
		else if(children[0] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_SECOND) {
			children[1].layout(rect);
		}
		else {			
			onBoundsChanged(rect);
		}
	}

	private void onBoundsChanged(Rect2 rect) {
	}

	public boolean isVertical() {
		// Only row and column modes count as vertical, so stack and none are measured side by side
		// in getPadding.
		return (layoutFlags & MODE_MASK2) == MODE_ROW || (layoutFlags & MODE_MASK2) == MODE_COLUMN;
	}
	
	public void setPrimaryMode(int primaryMode) {
		// A value with bits outside the mask would change the other fields.
		layoutFlags &= ~PRIMARY_MASK;
		layoutFlags |= primaryMode;
	}
	
	public WrappedText getCaptionText() {
		return (WrappedText) children[0];
	}
	
	public void setHorizontalAlign(int align) {
		layoutFlags &= ~HORIZONTAL_MASK;
		layoutFlags |= align;
	}
	
	public void setVerticalAlign(int align) {
		layoutFlags &= ~VERTICAL_MASK;
		layoutFlags |= align;
	}

	public void setHighlighted(boolean hl) {
		super.setHighlighted(hl);
		if(children[0] != null) {
			children[0].setHighlighted(hl);
		}
		if(children[1] != null) {
			children[1].setHighlighted(hl);
		}
	}

	public int getChildCount() {
		int count = 0;
		if(children[0] != null) {
			count++;
		}
		if(children[1] != null) {
			count++;
		}
		// With both children present but PRIMARY_FIRST or PRIMARY_SECOND set, only one child is
		// reported.
		if(count == 2 && (layoutFlags & PRIMARY_MASK) != PRIMARY_SPLIT) {
			count = 1;
		}
		return count;
	}

	/**
	 * The index matters only when both children exist under a split choice; 0 gives the caption
	 * and any other value gives the icon.
	 */
	public Widget getChild(int i) {
		if(children[1] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_FIRST) {
			return children[0];
		}
		else if(children[0] != null && (layoutFlags & PRIMARY_MASK) != PRIMARY_SECOND) {
			if(i == 0) {
				return children[0];
			}
			else {
				return children[1];
			}
		}
		
		return children[1];
	}

	public Vector2 getPadding() {
		Vector2 empty = new Vector2();
		Vector2 caption = empty;
		Vector2 icon = empty;
		
		if(children[0] != null) {
			caption = children[0].getPadding();
		}
		if(children[1] != null) {
			icon = children[1].getPadding();
		}
		
		Vector2 rect = new Vector2(padding2.left + padding2.width,
				padding2.top + padding2.height);

		if(children[1] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_FIRST) {
			rect = Vector2.add(rect, caption);
		}
		else if(children[0] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_SECOND) {
			rect = Vector2.add(rect, icon);
		}
		else if(isVertical()) {
			// For example, vertical with caption (40,10), icon (16,16), spacing 2 and zero insets
			// gives y = 10+16+2 = 28 and x = 40.
			rect.y += caption.y + icon.y + spacing;
			rect.x += Math.max(caption.x, icon.x);
		}
		else {
			rect.x += caption.x + icon.x + spacing;
			rect.y += Math.max(caption.y, icon.y);
		}
		
		return rect;
	}

	protected void onLayoutChanged() {
		Rect2 rect = Bounds.copyOf(getBounds());
		rect.setBounds(rect.topLeft.AXIS_X  + padding2.left, rect.topLeft.AXIS_Y + padding2.top, rect.bottomRight.AXIS_X - padding2.width, rect.bottomRight.AXIS_Y - padding2.height);
		rect.translate(spacing, spacing);
		
		if(children[1] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_FIRST) {
			if(children[0] != null) {
				children[0].layout(rect);
			}
		}
		else if(children[0] == null || (layoutFlags & PRIMARY_MASK) == PRIMARY_SECOND) {
			children[1].layout(rect);
		}
		else {			
			onBoundsChanged(rect);
		}
	}
}
