package com.nokia.phone.sdk.concept.gateway;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes to a given short-array.
 */
public class ShortArrayOutputStream extends OutputStream {

	private short[] targetArr;

	private int offset;

	private byte[] buf;

	private int bufOffs;

	/** Creates this stream. */
	public ShortArrayOutputStream(short[] arr, int off) {
		buf = new byte[2];
		targetArr = arr;
		offset = off;
		bufOffs = 0;
	}

	/**
	 * Writes the byte to the internal buffer and outputs it in shorts, if needed.
	 */
	public void write(int b) throws IOException {
		buf[bufOffs++] = (byte) (b & 255);
		// Every second byte completes one short, stored at targetArr[offset], which then advances.
		if (bufOffs == 2)
			bufToArr();
	}

	/** Outputs any leftover in the buffer. */
	public void flush() {
		if (bufOffs > 0) {
			buf[1] = 0;
			bufToArr();
		}
	}

	private void bufToArr() {
		// Packs two bytes big-endian, first byte high; bytes 0x12 0x34 give 0x1234.
		targetArr[offset++] = (short) (((buf[0] & 255) << 8) | ((buf[1] & 255) << 0));
		bufOffs = 0;
	}

}
