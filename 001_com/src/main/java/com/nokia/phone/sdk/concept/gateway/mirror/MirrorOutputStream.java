package com.nokia.phone.sdk.concept.gateway.mirror;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MirrorOutputStream extends DataOutputStream {


	public MirrorOutputStream() {
		this(null);
	}

	public MirrorOutputStream(OutputStream out) { 
		super(out);
	}


	/**
	 * Replaces only the wrapped stream; the inherited byte count carries over.
	 */
	public void reCreate(OutputStream out) {
		this.out = out;
	}
	
	

	


	/**
	 * Layout: a leading 0 byte, the error flag, then the failure's class name and message.
	 * readResponseHeader starts reading at the flag.
	 */
	public void writeResponseHeader(Throwable failure) throws IOException {
        super.writeByte(0);

		// target info
		super.writeBoolean(failure != null); // isError
		if (failure != null) {
			super.writeUTF(failure.getClass().getName());
			String msg = failure.getMessage();
			// writeUTF rejects null, so a failure without a message is sent as an empty string.
			super.writeUTF(msg == null ? "" : msg);
		}
	}


	/**
	 * Write a 'Mirror' request header to the bridge.
	 * 
	 *@param className
	 *            the name of the 'Mirror' class
	 *@param methodName
	 *            the method of the 'Mirror' class
	 *@param async
	 *            should we return immediately after the function return
	 *@exception IOException
	 *                if writing to the underlying stream fails
	 */
	public void writeRequestHeader(String className, String methodName, boolean async) throws IOException {

        // Same leading 0 byte as mirrorTargetToBytes, so both paths send identical header bytes.
        super.writeByte(0);

        // target info
		super.writeBoolean(async);
		
		//the mirror classes hierarchy is the same as the normal hierarchy, with "mirrors" appened in it.
		//therefore we have to substring the classname before sending it;
		if (className.startsWith("com.nokia.phone.sdk.concept.mirrors")) {
			// "com.nokia.phone.sdk.concept.mirrors.ui.Foo" becomes ".ui.Foo"; readRequestHeader
			// uses that leading dot to put the prefix back.
			className = className.substring(className.indexOf("mirrors")+7); //"mirrors" = 7 letters : removes it.
		}
		
		super.writeUTF(className);
		super.writeUTF(methodName);
	}


	public void writeRequestHeader(byte[] header) throws IOException {
		// Sends the prebuilt bytes as they are, with no length prefix.
		super.write(header);
	}

	public void writeByteArray(byte[] arr) throws IOException {
		// A null array throws NullPointerException before anything is written.
		super.writeInt(arr.length);
		super.write(arr);
	}


	public void writeShortArray(short[] arr) throws IOException {
		final int len = arr.length;
		super.writeInt(len);
		for (int i=0; i < len; i++) super.writeShort(arr[i]);
	}


	public void writeCharArray(char[] arr) throws IOException {
		final int len = arr.length;
		super.writeInt(len);
		for (int i=0; i < len; i++) super.writeChar(arr[i]);
	}

	public void writeIntArray(int[] arr) throws IOException {
		final int len = arr.length;
		super.writeInt(len);
		for (int i=0; i < len; i++) super.writeInt(arr[i]);
	}


	public void writeLongArray(long[] arr) throws IOException {
		final int len = arr.length;
		super.writeInt(len);
		for (int i=0; i < len; i++) super.writeLong(arr[i]);
	}


	public void writeBooleanArray(boolean[] arr) throws IOException {
		final int len = arr.length;
		super.writeInt(len);
		for (int i=0; i < len; i++) super.writeBoolean(arr[i]);
	}

	public void writeStringArray(String[] arr) throws IOException {
		final int len = arr.length;
		super.writeInt(len);
		// writeUTF throws NullPointerException on a null element and UTFDataFormatException above
		// 65535 encoded bytes, leaving a partly written array.
		for (int i=0; i < len; i++) super.writeUTF(arr[i]);
	}

	/**
	 * Convert a request header to an array of bytes.
	 * 
	 *@param cname
	 *            the name of the 'Mirror' class
	 *@param mname
	 *            the method of the 'Mirror' class
	 *@param async
	 *            should we return immediately after the function return
	 */
	public static byte[] mirrorTargetToBytes(String cname, String mname, boolean async) {
		ByteArrayOutputStream BOUT = new ByteArrayOutputStream(256);
		DataOutputStream DOUT = new DataOutputStream(BOUT);
		
		try {
			DOUT.writeByte(0);
	
	        // target info
	        DOUT.writeBoolean(async);
	
			//the mirror classes hierarchy is the same as the normal hierarchy, with "mirrors" appened in it.
			//therefore we have to substring the classname before sending it;
			if (cname.startsWith("com.nokia.phone.sdk.concept.mirrors")) {
				cname = cname.substring(cname.indexOf("mirrors")+7); //"mirrors" = 7 letters : removes it.
			}
			
	        DOUT.writeUTF(cname);
	        DOUT.writeUTF(mname);
		}catch(Exception exp) {/*ign*/}
		
		return BOUT.toByteArray();
	}


	/**
	 * Compact 3-byte form: class id, method id, async flag, with no leading 0 byte and no names.
	 */
	public static byte[] mirrorTargetToBytes(byte classID, byte methodID, boolean async) {
		ByteArrayOutputStream BOUT = new ByteArrayOutputStream(256);
		DataOutputStream DOUT = new DataOutputStream(BOUT);
		
		try {
			DOUT.writeByte(classID);
			DOUT.writeByte(methodID);
			DOUT.writeBoolean(async);

		}catch(Exception exp) {/*ign*/}
		
		return BOUT.toByteArray();
	}

}
