package com.nokia.phone.sdk.concept.gateway;

import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;

/**
 * A pool of connection between the ME (Mobile Equipment) and the PC (desktop).
 * This class is used to centralize all the client mirror connections in a single object.
 *
 */
public abstract class MirrorConnectionPool {

	/** the connection client constant for the event channel */
	public static final int CTYPE_EVENT = 0;

	/** the connection client constant for the user interface channel */
	public static final int CTYPE_UI = 1;

	/** the connection size */
	private static final int CONNECTION_SIZE = 1500;

	/** the supported ctype operations */
	private static int[] CTYPES = {
			CTYPE_EVENT,
			CTYPE_UI,
	};

	/** The connection ctype names */
	private static String[] CTYPESNAMES = {
			"CBREvent",
			"CBRUserIntf"
	};

	/** the wrapped connections */
	private MirrorConnection connections[];


/**
 * Constructs this MirrorConnectionPool
 */
	protected MirrorConnectionPool() {}


/**
 * Returns a MirrorConnection given the client ctype
 * @param ctype the client ctype
 * @return the MirrorConnection corresponding to the given ctype
 */
	public MirrorConnection getConnection(int ctype) {
		// ctype is used directly as the array index; CTYPE_EVENT and CTYPE_UI equal their
		// positions in CTYPES, and any other value throws ArrayIndexOutOfBoundsException. After
		// close() the slot holds null.
		return connections[ctype];
	}


/**
 * Initializes this MirrorConnectionPool
 */
	protected void init() {
		connections = new MirrorConnection[CTYPES.length];
		for (int i=0; i < connections.length; i++) {

			String s;
			// Every ctype other than CTYPE_EVENT takes the UI bridge property.
			if (CTYPES[i] == CTYPE_EVENT) {
				s = System.getProperty("system.bridge.event");
			}
			else {
				s = System.getProperty("system.bridge.ui");
			}

			// Throws NumberFormatException when the property is unset or not a decimal number.
			int ptr = Integer.parseInt(s);
			connections[i] = new MirrorConnection(ptr,CONNECTION_SIZE);
		}
	}


/**
 * Closes this MirrorConnectionPool
 */
	public void close() {
		for (int i=0; i < connections.length; i++) {
			connections[i].destroy();
			// Slots are cleared, so getConnection returns null from here on.
			connections[i] = null;
		}
	}



/**
 * Returns the mirror connection output stream dedicate header.
 * 
 * @return the mirror connection output stream dedicate header
 */
	protected abstract String getOutputHeader();

/**
 * Returns the mirror connection input stream dedicate header.
 * 
 * @return the mirror connection input stream dedicate header
 */
	protected abstract String getInputHeader();

/**
 * Returns the mirror connection instance header.
 * 
 * @return the mirror connection instance header.
 */
	protected abstract String getInstanceHeader();


}
