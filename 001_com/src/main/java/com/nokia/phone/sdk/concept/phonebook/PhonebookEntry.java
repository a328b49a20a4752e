/*
 * Holds a contact's name, phone number and a table of String key/value extension attributes, and
 * converts entries to and from byte arrays. write and read share one binary layout: the name and
 * number as modified-UTF strings, an int attribute count, then that many key/value UTF pairs. The
 * array helpers put an int entry count in front and then write the entries back to back.
 * Conversion errors are printed and turned into null, an empty array, or four zero bytes, which
 * bytes2EntryArray reads back as zero entries.
 */
package com.nokia.phone.sdk.concept.phonebook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PhonebookEntry
{
	private String name;
	private String phoneNumber;
	/**
	 * Keys and values are Strings, and the getter, write and toString cast them on that basis.
	 * Hashtable rejects null keys and values, so setExtensionAttribute with either one null throws
	 * NullPointerException.
	 */
	private Hashtable extensionAttributes;

	public PhonebookEntry() {
		name = "";
		phoneNumber = "";
		extensionAttributes = new Hashtable(10);
	}
	public PhonebookEntry(String newName, String newNumber){
		name = newName == null ? "" : newName;
		phoneNumber = newNumber == null ? "" : newNumber;
		extensionAttributes = new Hashtable(10);
	}
	/**
	 * this() runs first so that read has an empty table to clear. A truncated stream makes readUTF
	 * or readInt throw EOFException, which is an IOException.
	 */
	public PhonebookEntry(DataInputStream din) throws IOException{
		this();
		read(din);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String newName) {
		name = newName == null ? "" : newName;
	}
	
	public void setPhoneNumber(String newPhoneNumber) {
		phoneNumber = newPhoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public synchronized String getExtensionAttribute(String key){
		return (String) extensionAttributes.get(key);
	}
	
	public synchronized void setExtensionAttribute(String key, String value){
		extensionAttributes.put(key, value);
	}

	/**
	 * An absent key returns null and leaves the table unchanged.
	 */
	public synchronized String removeExtensionAttribute(String key){
		if (extensionAttributes.containsKey(key)){
			return (String) extensionAttributes.remove(key);
		}
		return null;
	}

	public synchronized Enumeration listExtensionKeys(){
		return extensionAttributes.keys();
	}
	/**
	 * Field order must match read. For example, name "Al", number "12" and no attributes give 2+2,
	 * 2+2 and 4 bytes, 12 in all. Hashtable key order is unspecified, so two equal entries may
	 * write their attributes in different orders.
	 */
	protected void write(DataOutputStream dout) throws IOException{
		dout.writeUTF(name == null ? "" : name);
		dout.writeUTF(phoneNumber == null ? "" : phoneNumber);
		dout.writeInt(extensionAttributes == null ? 0 : extensionAttributes.size());
		for (Enumeration enumeration = extensionAttributes.keys() ; enumeration.hasMoreElements() ;) {
			String key = (String) enumeration.nextElement();
			String value = (String) extensionAttributes.get(key);
			dout.writeUTF(key);
			dout.writeUTF(value);
		}
	}
	
	protected void read(DataInputStream din) throws IOException{
		// Clearing first means reading into a used entry replaces its attributes instead of
		// merging with them.
		extensionAttributes.clear();
		name = din.readUTF();
		phoneNumber = din.readUTF();
		// The count comes from the data, and zero or a negative value skips the loop.
		int len = din.readInt();
		String key, val;
		for (int i = 0; i < len; i++){
			key = din.readUTF();
			val = din.readUTF();
			extensionAttributes.put(key,val);
		}
	}
	
	public static byte[] entry2Bytes(PhonebookEntry e)  {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			e.write(dout);
			dout.flush();
			return bout.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	public static PhonebookEntry bytes2Entry(byte[] source) {
		ByteArrayInputStream bin = new ByteArrayInputStream(source);
		DataInputStream din = new DataInputStream(bin);
		try {
			return new PhonebookEntry(din);
		}catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Two 12-byte entries give 4 + 24 = 28 bytes. A null element throws inside the try, and the
	 * fallback result is returned.
	 */
	public static byte[] entryArray2Bytes(PhonebookEntry[] e)  {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			dout.writeInt(e.length);
			for (int i = 0; i < e.length; i++)
				e[i].write(dout);
			dout.flush();
			return bout.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return new byte[4];
		}
	}
	public static PhonebookEntry[] bytes2EntryArray(byte[] source) {
		ByteArrayInputStream bin = new ByteArrayInputStream(source);
		DataInputStream din = new DataInputStream(bin);
		try {
			// A negative count makes the array allocation throw NegativeArraySizeException, which
			// is caught. Any read failure discards the entries already read and returns an empty
			// array.
			int len = din.readInt();
			PhonebookEntry[] arr = new PhonebookEntry[len];
			for (int i = 0; i < arr.length; i++)
				arr[i] = new PhonebookEntry(din);
			return arr;
		}catch (Exception ex) {
			ex.printStackTrace();
			return new PhonebookEntry[0];
		}
	}
	public String toString() {
		String TAB  = "    ";
		String TABB = "       ";
		StringBuffer buf = new StringBuffer("Phonebook Entry\n");
		buf.append(TAB);  buf.append("Name        = "); buf.append(getName()); buf.append("\n");
		buf.append(TAB);  buf.append("PhoneNumber = "); buf.append(getPhoneNumber()); buf.append("\n");
		Enumeration keys = extensionAttributes.keys();
			while (keys.hasMoreElements()) {
				String theKey = (String) keys.nextElement();
				String theVal = (String) extensionAttributes.get(theKey);
				buf.append(TABB); buf.append("propertyname = ");
								  buf.append(theKey); 
								  buf.append(" , value = ");
								  buf.append(theVal);
								  buf.append("\n");
			}
		return buf.toString();
	}
}
