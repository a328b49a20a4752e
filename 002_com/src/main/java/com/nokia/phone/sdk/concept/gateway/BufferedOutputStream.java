package com.nokia.phone.sdk.concept.gateway;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a buffered stream around another OutputStream.
 */
public class BufferedOutputStream extends OutputStream {

	private byte[] buf;

	private int pos;

	private OutputStream target;

	/** Creates this buffered stream with given buffer-size. */
	public BufferedOutputStream(OutputStream target, int size) {
		buf = new byte[size];
		this.target = target;
	}

	public void write(int b) throws IOException {
		// Flushing as soon as the buffer fills keeps pos below buf.length between calls, so a
		// 2048-byte buffer sends every 2048 bytes.
		buf[pos++] = (byte) (b & 255);
		if (pos >= buf.length)
			flush();
	}

	public void flush() throws IOException {
		try {
			target.write(buf, 0, pos);
			target.flush();
		} finally {
			pos = 0;
		}
	}

}
