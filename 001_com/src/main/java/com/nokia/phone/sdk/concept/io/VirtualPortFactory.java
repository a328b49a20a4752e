/*
 * Tracks ports claimed in the stored push list so that a new binding on them can be refused.
 * checkPortBinding reloads the list through init on every call, parsing each entry's URL into a
 * port-to-protocol map. Entries from earlier loads stay in the map. initSecurityToken must run
 * first, because the storage stream is opened with that token.
 */
package com.nokia.phone.sdk.concept.io;

import com.sun.midp.io.j2me.storage.File;
import com.sun.midp.io.j2me.storage.RandomAccessStream;
import com.sun.midp.security.SecurityToken;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

public class VirtualPortFactory {

	private static Hashtable reservedPorts = new Hashtable (); 
	private static boolean inited = false;
	
	private static String PUSH_LIST_FILENAME = "pushlist.txt";

	 private static SecurityToken classSecurityToken;

	  // MIDPMain hands the token over at start-up.
	 public static void initSecurityToken(SecurityToken token) {
	        classSecurityToken = token;
	  }
	 
	public static void init() {
		try {
			// Read failures are ignored, leaving the map as it was.
			loadBindedPorts();			
		} catch (IOException ioe) {
		}
		
		inited = true;
	}

	private static Vector getPushList() {
		Vector list = new Vector();
		
		try {
	        // File errors, including a missing push list, end the read and keep the entries
	        // collected so far.
	        RandomAccessStream storage = new RandomAccessStream(classSecurityToken);
	        storage.connect(File.getStorageRoot() + PUSH_LIST_FILENAME, Connector.READ);
			try {
				DataInputStream in = storage.openDataInputStream();
				// reads entries until the end of the stream raises an exception
				while (true) {
					// readUTF signals end of data by throwing; disconnect runs in finally, and the
					// outer catch then absorbs the exception.
					String line = in.readUTF();
					
					if (line == null)
						break;
					
					list.addElement(line);
				}
			} finally {
				storage.disconnect();
			}

		} catch (IOException ioe) {
		}
		
		return list;
	}
	
	
	/* Should return a list containing entries like: 
	 *    "btgoep://:28;name=MyUpdateAgent,inbound.client.RecordStore"
	 */
	private static void loadBindedPorts() throws IOException {
		Vector lines = getPushList();
		
		for (Enumeration enumeration = lines.elements(); enumeration.hasMoreElements();) {
			
			String line = (String)enumeration.nextElement();
			
			int idx = line.indexOf(",");
			
			if (idx != -1) {
				
				String url = line.substring(0,idx);
				
				idx = url.indexOf(":");
				String protocol = line.substring(0,idx);

				String tmp = url.substring(idx+1);
				
				idx = tmp.indexOf(":");

				// The port is the text after the URL's second ':', up to the parameters (";name=...").
				tmp = tmp.substring(idx+1);
				if (tmp.indexOf(";") != -1)
					tmp = tmp.substring(0, tmp.indexOf(";"));
				// Non-numeric port text throws NumberFormatException, which is not an IOException
				// and so passes out of init.
				Integer port = Integer.valueOf(tmp);
				
				reservedPorts.put(port, protocol);
			}
		}
	}
	
	
	public static void checkPortBinding(String protocol, int port) throws IOException {
		init();
		
		if (reservedPorts.containsKey(new Integer(port)))
			throw new IOException("Port " + port + " is already in use by another application.");
	}
	
}
