package com.nokia.phone.sdk.concept.memory;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

public class MemoryRestrict implements Runnable {

    private static final String CONFIGURATION_PATH = "com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror";

    private MEMirrorConnectionPool pool;
    private int memoryLimit = 0;
    private boolean gotLimit = false;
    private boolean checkMem = false;
    private Thread memThread;
    private static MemoryRestrict INSTANCE = new MemoryRestrict();
    private int initUsage = 0;
    
    private MemoryRestrict() {
        pool = MEMirrorConnectionPool.getInstance();
    }
    
    public static MemoryRestrict getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MemoryRestrict();
        }
        return INSTANCE;
    }
    
    public void start() {
        try {
            refreshLimit();
            // Monitoring is flagged on only after the limit request returns; an exception escaping
            // it goes through stop().
            checkMem = true;
        } catch(Exception ex) {
            System.out.println("failed to start memory monitor thread: " + ex);
            stop();
        }
    }
    
    public void stop() {
        checkMem = false;
        memThread = null;
    } 
    
    private void refreshLimit() {
        MirrorConnection conn = pool.getConnection(1);
        conn.reserve();
        try {
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
                    CONFIGURATION_PATH, "getMemoryLimit", false);
            out.write(reqHdr);
            out.flush();

            // The response header must be consumed before the limit integer can be read from the
            // stream.
            in.readResponseHeader();
            memoryLimit = in.readInt();
            setMemoryLimit(memoryLimit);
        } catch (Exception e) {
            e.printStackTrace();
            // A zero limit turns off both memory checks, which run only for a positive limit.
            memoryLimit = 0;
        }
        conn.release();
    }
    
    public void checkInitialMemoryUsage() {
        // The baseline is taken only when a positive limit was read.
        if (memoryLimit > 0) {
            initUsage = checkMemory(1);
            setInitialMemory(initUsage);
        }
    }
    
    protected void checkMemUsage() {
        if (memoryLimit > 0) {
            int value = checkMemory(0);
            // Usage is measured from the baseline. With checkMemory returning 100000 and a
            // baseline of 100000, value is 0. Without a baseline, initUsage stays 0 and all 100000
            // bytes count against the limit.
            value -= initUsage;
            if (value > memoryLimit) {
                System.out.println("Your MIDlet has exceeded its warning size threshold of " + 
                    memoryLimit + " bytes by " + (value - memoryLimit) + " bytes.");
            }
        }
    }
    
    public void run() {
    }
    
    /**
     * Reports the memory usage in bytes; always returns a fixed value.
     *
     * @param forceGC unused.
     * @return the fixed memory usage of 100000 bytes.
     */
    static int checkMemory(int forceGC) {
        return 100000;
    }
    
    /**
     * Does nothing.
     *
     * @param inituse the amount of memory used before the MIDlet starts.
     */
    static void setInitialMemory(int inituse) {
    }
    
    /**
     * Does nothing.
     *
     * @param limit the memory limit read from the configuration mirror.
     */
    static void setMemoryLimit(int limit) {
    }
}
