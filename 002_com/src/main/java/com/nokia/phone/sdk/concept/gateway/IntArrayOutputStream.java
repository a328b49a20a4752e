package com.nokia.phone.sdk.concept.gateway;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes to a given int-array.
 */
public class IntArrayOutputStream extends OutputStream {

	private int[] targetArr;

	private int offset;

	private byte[] buf;

	private int bufOffs;

	/** Creates this stream. */
	public IntArrayOutputStream(int[] arr, int off) {
		buf = new byte[4];
		targetArr = arr;
		offset = off;
		bufOffs = 0;
	}

	/**
	 * Writes the byte to the internal buffer and outputs it in ints, if needed.
	 */
	public void write(int b) throws IOException {
		buf[bufOffs++] = (byte) (b & 255);
		// Every fourth byte completes one int, stored at targetArr[offset], which then advances.
		if (bufOffs == 4)
			bufToArr();
	}

	/** Outputs any leftover in the buffer. */
	public void flush() {
		if (bufOffs > 0) {
			while (bufOffs < 4)
				buf[bufOffs++] = 0;
			bufToArr();
		}
	}

	private void bufToArr() {
		// Packs four bytes big-endian, first byte highest; bytes 0x01 0x02 0x03 0x04 give
		// 0x01020304.
		targetArr[offset++] = (((buf[0] & 255) << 24) | ((buf[1] & 255) << 16)
				| ((buf[2] & 255) << 8) | ((buf[3] & 255) << 0));
		bufOffs = 0;
	}

}
