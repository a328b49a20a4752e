/*
 * Reads mirror call headers and typed arrays from a data stream. A request or response header is
 * read first; reading one clears the fields left by the previous header and refills them, and the
 * getters return those values until the next header read. Arrays arrive as a four-byte big-endian
 * length followed by that many elements.
 */
package com.nokia.phone.sdk.concept.gateway.mirror;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MirrorInputStream extends DataInputStream {


	/** the target classname of the current header message */
	private String currentClassName;

	/** the target methodname of the current header message */
	private String currentMethodName;

	/** the error flag of the current header message */
	private boolean currentIsError;

	/** the error classname of the current header message */
	private String currentErrClassName;

	/** the error message of the current header message */
	private String currentErrMsg;

	/** the flag to block/not block waiting for return value */
	private boolean currentASYNC;



	///////////
	// Public
	///////////

	public MirrorInputStream() {
		this(null);
	}

	public MirrorInputStream(InputStream in) { 
		super(in);
	}


	public String getTargetClassName() {
		return currentClassName;
	}
	public String getTargetMethodName() {
		return currentMethodName;
	}
	public boolean isError() {
		return currentIsError;
	}
	public String getErrorClassName() { 
		return currentErrClassName; 
	}
	public String getErrorMsg() {
		return currentErrMsg;
	}
	public boolean isAsync() { 
		return currentASYNC;
	}


	/**
	 * Swaps the underlying stream, so the same object, with its last header values, can read from
	 * another source.
	 */
	public void reCreate(InputStream in) {
		this.in = in;
	}
	
	
	private final void clear() {
		currentClassName = null;
		currentMethodName = null;
		currentIsError = false;
		currentErrClassName = null;
		currentErrMsg = null;
		currentASYNC = false;
	}
	

	/**
	 * Layout is a boolean error flag, then the error class name and message as UTF strings only
	 * when the flag is set; class and method fields stay null.
	 */
	public void readResponseHeader() throws IOException {
		clear();
		currentIsError = super.readBoolean();
		if (currentIsError) {
			currentErrClassName = super.readUTF();
			currentErrMsg = super.readUTF();
		}
	}

	/**
	 * Layout is a boolean async flag, then the class and method names as UTF strings.
	 */
	public void readRequestHeader() throws IOException {
		clear();
		currentASYNC = super.readBoolean();

		currentClassName = super.readUTF();
                // A leading '.' marks a name relative to the mirrors package, so
                // ".ConfigurationMirror" becomes
                // "com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror"; an empty name throws
                // here.
                if (currentClassName.charAt(0) == '.') {
                    currentClassName = "com.nokia.phone.sdk.concept.mirrors" + currentClassName;
                }

		currentMethodName = super.readUTF();
	}


	public void readTo(byte[] target, int off, int len) throws IOException {
		super.readFully(target, off, len);
	}


	/**
	 * Each short is built from two bytes, high byte first, so bytes 0x12 and 0x34 give 0x1234.
	 */
	public void readTo(short[] target, int off, int len) throws IOException {
		int max = off+len;
		for (int i = off; i < max; i++) {
			int b1 = read();
			int b2 = read();
			target[i] = (short) ((b1<<8) | b2);
		}
	}


	/**
	 * Each int combines four bytes, most significant first, so 0x00, 0x00, 0x01, 0x02 gives 258.
	 */
	public void readTo(int[] target, int off, int len) throws IOException {
		int max = off+len;
		for (int i = off; i < max; i++) {
			int b1 = read();
			int b2 = read();
			int b3 = read();
			int b4 = read();
			target[i] = (b1<<24) | (b2<<16) | (b3<<8) | b4;
		}
	}


	/**
	 * The length read first sizes the array; a negative length makes the allocation throw.
	 */
	public byte[] readByteArray() throws IOException {
		int len = readInt();
		byte[] array = new byte[len];
		readFully(array,0,len);
		return array;
	}

	public short[] readShortArray() throws IOException {
		int len = readInt();
		short[] array = new short[len];
		readTo(array,0,len);
		return array;
	}

	public char[] readCharArray() throws IOException {
		int len = readInt();
		char[] array = new char[len];
		for (int i=0; i < len; i++) array[i] = readChar();
		return array;
	}

	public int[] readIntArray() throws IOException {
		int len = readInt();
		int[] array = new int[len];
		readTo(array,0,len);
		return array;
	}

	public long[] readLongArray() throws IOException {
		int len = readInt();
		long[] array = new long[len];
		for (int i=0; i < len; i++) array[i] = readLong();
		return array;
	}


	public boolean[] readBooleanArray() throws IOException {
		int len = readInt();
		boolean[] array = new boolean[len];
		for (int i=0; i < len; i++) array[i] = readBoolean();
		return array;
	}


	public String[] readStringArray() throws IOException {
		int len = readInt();
		String[] array = new String[len];
		for (int i=0; i < len; i++) array[i] = readUTF();
		return array;
	}



}
