package com.nokia.phone.sdk.concept.gateway;

/**
 * The Mobile Equipment implementation of the mirror connections pool.
 *
 */
public class MEMirrorConnectionPool extends MirrorConnectionPool {

	/** the singleton instance */
	private static MEMirrorConnectionPool INSTANCE;

/**
 *  Contructs this MEMirrorConnectionPool
 */
	private MEMirrorConnectionPool() {}


/**
 * Returns the MEMirrorConnectionPool singleton instance
 * 
 * @return the MEMirrorConnectionPool singleton instance
 */
	public static synchronized MEMirrorConnectionPool getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MEMirrorConnectionPool();
			// init() runs inside the synchronized getter before the instance is handed out, so no
			// caller sees a pool whose connections array is still unset.
			INSTANCE.init();
		}
		return INSTANCE;
	}



/**
 * Returns the mirror connection output stream dedicate header (on the ME side, it is "Simulator")
 * 
 * @return the mirror connection output stream dedicate header (on the ME side, it is "Simulator")
 */
	protected String getOutputHeader() {
		return "Simulator";
	}


/**
 * Returns the mirror connection input stream dedicate header (on the ME side, it is "MIDPDevice")
 * 
 * @return the mirror connection input stream dedicate header (on the ME side, it is "MIDPDevice")
 */
	protected String getInputHeader() {
		return "MIDPDevice";
	}



/**
 * Returns the mirror connection instance header (on the ME side, it is the "mirrorPort" property)
 * 
 * @return the mirror connection instance header (on the ME side, it is the "mirrorPort" property)
 */
	protected String getInstanceHeader() {
		// Returns null when the "mirrorPort" system property is not set.
		return System.getProperty("mirrorPort");
	}


}
