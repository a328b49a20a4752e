/*
 * Forwards playback rate queries and changes for one player, expressed in millirate, to the remote
 * MMAManager, and returns the integer it replies with. setRate, getRate, getMaxRate and getMinRate
 * each run one request cycle on pooled connection 1. The cycle is: reserve, write the header and
 * player id (plus the rate for setRate), flush, read the reply header, then read an int. Any
 * Exception is caught and printed inside the method, which then returns 0. The connection is
 * released in finally whenever it was obtained.
 */
package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.RateControl;

public class SRateControl extends SControl implements RateControl {

    /**
     * The player id is stored by SControl and read here as playerId, the first value written after
     * every request header.
     */
    public SRateControl(int newPlayerId) {
        super(newPlayerId);
    }

    /**
     * Set the playback rate.
     * @param millirate the requested rate in millirate.
     * @return the rate reported by the remote player, or 0 on failure.
     */
    public int setRate(int millirate) {
        MirrorConnection mcon = null;
        // Left at 0 unless a reply int is read, so 0 is what a failed call returns.
        int result = 0;

        try {
            // Pooled connection 1 is reserved for the whole request and reply, and the finally
            // block releases it.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "setRate"
                                    , false);

            // The wire order is player id, then rate. For example, setRate(50000) on player 2
            // sends 2 and then 50000.
            mout.writeInt(playerId);   
            mout.writeInt(millirate);   


            // The request must be flushed out before the reply header can be read.
            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                // The result is the rate the remote side reports back, not the millirate argument.
                result = min.readInt();
            } else {
                // The remote error is wrapped only so that the catch below logs it. Callers never
                // see it.
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            // Every failure path lands here, and the method still returns 0.
            System.out.println("MMA : " 
                               + getClass().getName()
                               + "Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            // A null mcon means getConnection threw before anything was reserved.
            if(mcon != null) mcon.release();
        }
    
        return result;
    }

    /** 
     * Get the current playback rate.
     * @return Current playback rate in millirate.
     */
    public int getRate() {
        MirrorConnection mcon = null;
        int result = 0;
        
        try {
            // Same cycle as setRate, but the request carries only the player id.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getRate"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                result = min.readInt();
            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            // This log line omits the class name that setRate prints.
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        // Returns 0 when the call failed.
        return result;
    }

    /** 
     * Get the maximum playback rate, in millirate, as provided
     * by the player.
     * 
     */
    public int getMaxRate() {
        MirrorConnection mcon = null;
        int result = 0;
        
        try {
            // Asks the remote player for its highest supported rate.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getMaxRate"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                result = min.readInt();
            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        // A failed call reports 0 as the maximum rate.
        return result;
    }

    /** 
     * Get the minimum playback rate, in millirate, as provided
     * by the player.
     */
    public int getMinRate() {
        MirrorConnection mcon = null;
        int result = 0;
        
        try {
            // Asks the remote player for its lowest supported rate. The request shape matches
            // getMaxRate.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getMinRate"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                result = min.readInt();
            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        // A failed call reports 0 as the minimum rate.
        return result;
    }
    
}
