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

    /** How often the monitor thread looks at the heap, in ms. */
    private static final long CHECK_PERIOD = 1000;

    /** The limit and the baseline the monitor thread measures against (0: none yet). */
    private static volatile int limit = 0;
    private static volatile int initial = 0;
    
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
            memThread = new Thread(this, "memory-monitor");
            memThread.setDaemon(true);
            memThread.start();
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
            // Usage is measured from the baseline. Without a baseline, initUsage stays 0 and all
            // the heap in use counts against the limit.
            value -= initUsage;
            if (value > memoryLimit) {
                System.out.println("Your MIDlet has exceeded its warning size threshold of " + 
                    memoryLimit + " bytes by " + (value - memoryLimit) + " bytes.");
            }
        }
    }
    
    /**
     * The monitor: until stop(), looks at the heap in use every CHECK_PERIOD ms (the first time
     * after the start has taken the baseline) and warns through checkMemUsage when it goes past
     * the limit, once each time it goes past; past it, it collects first, so garbage is no warning.
     */
    public void run() {
        boolean over = false;
        while (checkMem && memThread == Thread.currentThread()) {
            try {
                Thread.sleep(CHECK_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            boolean nowOver = limit > 0 && checkMemory(0) - initial > limit && checkMemory(1) - initial > limit;
            if (nowOver && !over) {
                checkMemUsage();
            }
            over = nowOver;
        }
    }
    
    /**
     * Reports the heap in use in bytes (java.lang.Runtime).
     *
     * @param forceGC 1 to collect the garbage first, so only live objects count.
     * @return the bytes in use, at most Integer.MAX_VALUE.
     */
    static int checkMemory(int forceGC) {
        Runtime rt = Runtime.getRuntime();
        if (forceGC == 1) {
            rt.gc();
        }
        long used = rt.totalMemory() - rt.freeMemory();
        return (used > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) used;
    }
    
    /**
     * Gives the monitor the baseline the usage is measured from.
     *
     * @param inituse the amount of memory used before the MIDlet starts.
     */
    static void setInitialMemory(int inituse) {
        initial = inituse;
    }
    
    /**
     * Gives the monitor the limit; 0 means no limit.
     *
     * @param limit the memory limit read from the configuration mirror.
     */
    static void setMemoryLimit(int limit) {
        MemoryRestrict.limit = limit;
    }
}
