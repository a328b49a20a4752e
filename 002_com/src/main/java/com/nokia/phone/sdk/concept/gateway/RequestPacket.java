/*
 * Builds a call request for the mirror server and serializes it. setTarget starts a packet by
 * encoding the class and method names, addParam appends values while keeping a running byte count
 * in len, and writeTo emits that count followed by the names and every parameter. setTarget must
 * come first, since it clears earlier parameters and resets the count. Strings are measured
 * through a shared static writeUTF buffer, so their counted size matches what writeTo later
 * writes.
 */
package com.nokia.phone.sdk.concept.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * A packet that is sent to the MirrorServer. It contains a call to a specified
 * target (class, method) and its parameters.
 * 
 * Params have to be of primitive types (int, string, boolean ...) or arrays
 * of them, no other objects.
 */
public class RequestPacket {

	/**
	 * Held already in writeUTF form, a two-byte length followed by the encoded characters, so
	 * writeTo copies it as is.
	 */
	private byte[] className;

	private byte[] methodName;

	private Vector params = new Vector(10);

	// This counts the init data as well as all data added via "addParam".
	private int len;

	static ByteArrayOutputStream BOUT = new ByteArrayOutputStream(256);

	static DataOutputStream DOUT = null;

	static {
		try {
			BOUT = new ByteArrayOutputStream(256);
			DOUT = new DataOutputStream(BOUT);
		} catch (Exception ex) {
		}
	}

	/**
	 * Example: setTarget("A", "b") stores two 3-byte arrays, so len becomes 6 before any parameter
	 * is added.
	 */
	public void setTarget(String className, String methodName) {
		len = 0;
		params.removeAllElements();
		this.className = stringToUTFBytes(className);
		len += this.className.length;
		this.methodName = stringToUTFBytes(methodName);
		len += this.methodName.length;
	}

	/**
	 * Scalars add their DataOutputStream width to len, and a null param throws
	 * NullPointerException from getClass. Other object types are kept in params but add nothing to
	 * len.
	 */
	public void addParam(Object param) {
		if (param.getClass().isArray()) {
			addArray(param);
		} else {
			params.addElement(param);
			if (param instanceof Integer) {
				len += 4;
			} else if (param instanceof Short) {
				len += 2;
			} else if (param instanceof Byte) {
				len += 1;
			} else if (param instanceof Boolean) {
				len += 1;
			} else if (param instanceof String) {
				len += stringToUTFBytes((String) param).length;
			}
		}
	}

	/**
	 * Writes len as a four-byte prefix that does not count itself. Continuing the setTarget
	 * example, one Integer raises len to 10, so 14 bytes go out. Any exception returns false after
	 * a best-effort flush.
	 */
	public boolean writeTo(DataOutputStream dout) {
		boolean success = false;
		try {
			dout.writeInt(len);
			dout.write(className);
			dout.write(methodName);
			for (int j = 0; j < params.size(); j++) {
				Object param = params.elementAt(j);
				if (param.getClass().isArray()) {
					if (param instanceof byte[]) {
						byte[] arr = (byte[]) param;
						dout.writeInt(arr.length);
						dout.write(arr);
						dout.flush();
					} else if (param instanceof short[]) {
						short[] arr = (short[]) param;
						dout.writeInt(arr.length);
						for (int i = 0; i < arr.length; i++) {
							dout.writeShort(arr[i]);
						}
						dout.flush();
					} else if (param instanceof int[]) {
						int[] arr = (int[]) param;
						dout.writeInt(arr.length);
						for (int i = 0; i < arr.length; i++) {
							dout.writeInt(arr[i]);
						}
						dout.flush();
					} else if (param instanceof boolean[]) {
						boolean[] arr = (boolean[]) param;
						dout.writeInt(arr.length);
						for (int i = 0; i < arr.length; i++) {
							dout.writeBoolean(arr[i]);
						}
					} else if (param instanceof String[]) {
						String[] arr = (String[]) param;
						dout.writeInt(arr.length);
						for (int i = 0; i < arr.length; i++) {
							dout.writeUTF(arr[i]);
						}
					} else {
						System.out.println("PACKET IGNORING ARRAY:" + param);
					}
				} else {
					if (param instanceof Integer) {
						dout.writeInt(((Integer) param).intValue());
					} else if (param instanceof Short) {
						dout.writeShort(((Short) param).shortValue());
					} else if (param instanceof Byte) {
						dout.writeByte(((Byte) param).byteValue());
					} else if (param instanceof Boolean) {
						dout.writeBoolean(((Boolean) param).booleanValue());
					} else if (param instanceof String) {
						dout.writeUTF(((String) param));
					} else {
						System.out.println("PACKET IGNORING PARAM:" + param);
					}
				}
			}
			dout.flush();
			success = true;
		} catch (Exception ex) {
			try {
				dout.flush();
			} catch (Exception exp) {
			}
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * Each supported array counts a four-byte element count plus its element bytes, so a short[3]
	 * adds 4 + 6 = 10. Unsupported arrays are still stored but add nothing to len.
	 */
	private void addArray(Object arr) {
		if (!arr.getClass().isArray())
			return;

		if (arr instanceof byte[]) {
			len += 4;
			len += ((byte[]) arr).length;
		} else if (arr instanceof short[]) {
			len += 4;
			len += ((short[]) arr).length * 2;
		} else if (arr instanceof int[]) {
			len += 4;
			len += ((int[]) arr).length * 4;
		} else if (arr instanceof boolean[]) {
			len += 4;
			len += ((boolean[]) arr).length;
		} else if (arr instanceof String[]) {
			len += 4;
			String[] sarr = (String[]) arr;
			for (int i = 0; i < sarr.length; i++) {
				len += stringToUTFBytes(sarr[i]).length;
			}
		}
		params.addElement(arr);
	}

	// Returns the string as written by writeUTF, using the shared buffer.
	private synchronized static byte[] stringToUTFBytes(String s) {
		// Synchronized on the class because every caller shares BOUT and DOUT, and resetting first
		// keeps earlier strings out of the result. If writeUTF fails, no error is raised and
		// whatever bytes BOUT holds are returned.
		BOUT.reset();
		try {
			DOUT.writeUTF(s);
		} catch (Exception exp) {
		}
		return BOUT.toByteArray();
	}

}
