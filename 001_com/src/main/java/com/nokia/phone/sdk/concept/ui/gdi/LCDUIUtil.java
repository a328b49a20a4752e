/*
 * Forwards an LCDUI Graphics or Image, together with a caller-supplied short array, to native
 * methods; the wrappers add no checks or logic of their own.
 */
package com.nokia.phone.sdk.concept.ui.gdi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LCDUIUtil {
	static void getLCDUIGraphicsData(Graphics g, short[] data) {
		_getLCDUIGraphicsData(g, data);
	}

	static void getLCDUIImageData(Image img, short[] data) {
		_getLCDUIImageData(img, data);
	}

	private native static void _getLCDUIGraphicsData(Graphics g, short[] data);
	private native static void _getLCDUIImageData(Image img, short[] data);
}
