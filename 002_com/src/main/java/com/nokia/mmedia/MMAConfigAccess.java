package com.nokia.mmedia;

import com.nokia.mmedia.config.MMAConfig;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds one process-wide MMAConfig that is fetched from the host over a mirror connection. Every
 * entry point is synchronized on the class, so only one fetch runs at a time.
 */
public class MMAConfigAccess{

    private static boolean inited;
    private static MMAConfig currentConfig;

    private static final String MMA_CONFIG_MIRROR =
        "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAConfigMirror";
    private static final String MMA_CONFIG_METHOD = "getConfig";

    /**
     * This will initialize the config object to use in all other
     * classes.
     */
    public static synchronized void init() {
        // After one successful fetch, later calls return here without contacting the host.
        if (inited) {
            return;
        }

        // The instance is created once and never replaced, so a reload reads into the same object
        // that earlier callers already hold.
        if (currentConfig == null) {
            currentConfig = new MMAConfig();
        }

        // Do MirrorConnection to get MMAConfig containing configurations of all
        // supported controls going to send by Mirror Connection.
        MirrorConnection mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
	    try {
	        // reserves this mirror connection explicitly by the users.
	        mcon.reserve();
            // get MirrorInputStream instance to read data from host.
            MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
            MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
            mout.writeRequestHeader(MMA_CONFIG_MIRROR, MMA_CONFIG_METHOD,false);

            // writes data and flush all data to a host.
            mout.flush();
            // read response header from a host.
            min.readResponseHeader();
            // check if error is occured at the other side(host).
            if (min.isError()) {
                // if error occurs during remote invocation, throw it.
                throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
            // get MMAConfig object.
            byte[] configData = min.readByteArray();
            currentConfig.readObj(new DataInputStream(
                      new ByteArrayInputStream(configData)));
            // Set only after readObj returns. On any failure the flag stays false and the next
            // call fetches again.
            inited = true;
	    } catch (Exception ex) {
	        // Failures are printed, not thrown, so callers still receive the config object even if
	        // it was never filled.
	        ex.printStackTrace();
	    } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Reloading the config to have it refreshed if changes have occured
     */
    public static synchronized void reload() {
        // Clearing the flag is what forces init to fetch again.
        inited = false;
        init();
    }

    /**
     * Triggers the first fetch lazily.
     */
    public static synchronized MMAConfig getCurrentConfig() {
        init();
        return currentConfig;
    }
}
