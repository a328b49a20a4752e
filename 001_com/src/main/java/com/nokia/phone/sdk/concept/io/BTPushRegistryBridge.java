/*
 * Contract for a push-registry endpoint that accepts without blocking, tracks a pending connection
 * ID, and maps connection IDs to client connections and their addresses.
 */
package com.nokia.phone.sdk.concept.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface BTPushRegistryBridge {

	abstract void acceptAndOpen_nonblocking() throws IOException;

	abstract int getID();

	abstract int getPendingConnectionID();

	abstract void setPendingConnectionID(int pendingId);
	

	abstract void close() throws IOException ;
	

	Connection getClientConnection(int connid);

	String getClientAddress(Connection con);
	
	
	
}
