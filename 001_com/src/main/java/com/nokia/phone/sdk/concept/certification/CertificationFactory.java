/*
 * Asks a configuration mirror, over a pooled mirror connection, whether certification is enabled
 * and which security domain applies. Each query reserves the connection and writes a request
 * header naming the mirror path and method. It then flushes, reads a response header and one
 * value, and releases the connection. Both queries lock on the single instance, so only one
 * request from this object uses the connection at a time. isEnabled asks again on every call and
 * keeps no earlier answer.
 */
package com.nokia.phone.sdk.concept.certification;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

public class CertificationFactory { 
    private static CertificationFactory INSTANCE = null;
    private MEMirrorConnectionPool pool = MEMirrorConnectionPool.getInstance();
    private static String CONFIGURATION_PATH = "com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror";
    private static boolean enabled = false;
    private static boolean loaded = false;
    
    static {
        INSTANCE = new CertificationFactory();
    }
    
    private CertificationFactory() {
    }
    
    public static CertificationFactory getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CertificationFactory();
        return INSTANCE;
    }
    
    /**
     * Errors are printed and swallowed. enabled then keeps its earlier value, which is false
     * before any read succeeds, and the connection is still released.
     */
    public void loadCertification() {
        synchronized(this) {
            MirrorConnection conn = pool.getConnection(1);
            conn.reserve();
            try{
                MirrorOutputStream out = conn.getMirrorOutput();
                MirrorInputStream in = conn.getMirrorInput();
                byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(CONFIGURATION_PATH, "isCertificationEnabled", false);
                out.write(reqHdr);
                out.flush();
                in.readResponseHeader();
                enabled = in.readBoolean();
            } catch(Exception e) {
                e.printStackTrace();
            }
            conn.release();
        }
    }
    
    /**
     * Any error during the request returns "untrusted". The finally block releases the connection
     * on both the normal and the error path.
     */
    public String getSecurityDomain() {
    	synchronized(this) {
            MirrorConnection conn = pool.getConnection(1);
            conn.reserve();
            try {
                MirrorOutputStream out = conn.getMirrorOutput();
                MirrorInputStream in = conn.getMirrorInput();
                byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(CONFIGURATION_PATH, "getSecurityDomain", false);
                out.write(reqHdr);
                out.flush();
                in.readResponseHeader();
                return in.readUTF();
	    }
            catch (Exception e) {
            	e.printStackTrace();
            	return "untrusted";
	    }finally {
                conn.release();
	    }
	}
    }
    
    public boolean isEnabled() {
        loadCertification();
        return enabled;
    }
}
