/*
 * Widget base that carries an Insets box and anchor bit flags, which default to left and top.
 * Horizontal anchors use the low two bits and vertical anchors bits 0x10 and 0x20, so TOP|BOTTOM
 * doubles as the vertical mask.
 */
package com.nokia.phone.sdk.prototype.text.layout;

import com.nokia.phone.sdk.prototype.ui.geometry.Insets;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class Sprite extends Widget{
	public static final int ANCHOR_LEFT = 1;
	public static final int ANCHOR_RIGHT = 2;
	public static final int ANCHOR_CENTER = 3;
	public static final int ANCHOR_CENTER_MASK = Sprite.ANCHOR_CENTER;
	public static final int ANCHOR_TOP = 0x10;
	public static final int ANCHOR_BOTTOM = 0x20;
	public static final int ANCHOR_VERTICAL_FULL = 0x30;
	public static final int ANCHOR_VERTICAL_MASK = Sprite.ANCHOR_VERTICAL_FULL;

	public Insets bounds;

	public int anchorFlags = (Sprite.ANCHOR_LEFT | Sprite.ANCHOR_TOP);

	/**
	 * A static switch that classes across this package read to change how they behave.
	 */
	public static boolean globalFlip;

	public Sprite() {
		this.bounds = new Insets();
	}
}
