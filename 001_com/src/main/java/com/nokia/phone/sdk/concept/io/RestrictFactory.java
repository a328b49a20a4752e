/*
 * Holds one shared set of network limits fetched from the configuration mirror over the UI mirror
 * channel. loadRestrictions sends the request, reads a response header and an int array, and
 * builds read and write throttles from it. The getters return what the last load produced, and
 * null before any load.
 */
package com.nokia.phone.sdk.concept.io;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

public class RestrictFactory {

	private static RestrictFactory INSTANCE = null;

	private static NetworkRestrict readRest =  null;
	private static NetworkRestrict writeRest = null;

	private MEMirrorConnectionPool pool;

	private static String CONFIGURATION_PATH = "com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror";

	static {
		INSTANCE = new RestrictFactory();
	}

	private boolean isRestricted = false;
	
	private RestrictFactory() {
		pool = MEMirrorConnectionPool.getInstance();
	}
	
	public static RestrictFactory getInstance() {
		if (INSTANCE == null)
			INSTANCE = new RestrictFactory();
		return INSTANCE;
	}

	public void loadRestrictions() {	
		synchronized(this) {
			int[] restrictions = new int[0];
			
			MirrorConnection conn = pool.getConnection(MEMirrorConnectionPool.CTYPE_UI);
			// Holding the channel from the request until the reply is read keeps other callers'
			// traffic from interleaving; since any Exception is caught, release is still reached.
			conn.reserve();
			try {
				MirrorOutputStream out = conn.getMirrorOutput();
				MirrorInputStream in = conn.getMirrorInput();
			
				byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(CONFIGURATION_PATH, "getNetworkRestriction", false);
				out.write(reqHdr);
				out.flush();
		
				in.readResponseHeader();
			
				restrictions = in.readIntArray();
			}catch(Exception exp) {
				exp.printStackTrace();
			}
			conn.release();
			
			if(restrictions.length > 0) {
				isRestricted = true;
				// Array order is read period, read packet size, write period, write packet size,
				// so four elements are expected.
				readRest = new NetworkRestrict(restrictions[0],restrictions[1],0);
				writeRest = new NetworkRestrict(restrictions[2],restrictions[3],0);
			}
			else {
				// no restrictions
				isRestricted = false;
				readRest = null;
				writeRest = null;
			}
		}
	}
	
	
	
	public boolean isRestricted() {
		return isRestricted;
	}
	
	public NetworkRestrict getReadRestriction() {
		return readRest;
	}
	
	public NetworkRestrict getWriteRestriction() {
		return writeRest;
	}
}
