/*
 * Keeps a static table from client objects to their CommandAccess. Registering a client again
 * replaces its entry, and unregistered clients get null.
 */
package com.nokia.phone.sdk.concept.ui;

import java.util.Hashtable;

public class CommandAccessMap {
	
	private static  Hashtable map = new Hashtable();
	
	public static void register(Object client, CommandAccess access) {
		map.put(client, access);
	}
	public static CommandAccess getCommandAccess(Object client) {
		if (map.containsKey(client))
			return  (CommandAccess) map.get(client);
		return null;
	}
}
