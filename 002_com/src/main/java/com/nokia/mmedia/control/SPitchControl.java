/*
 * Forwards each pitch query or change for one player to a remote MMAManager over a pooled mirror
 * connection, and returns the integer it replies with. Every method runs the same cycle: take
 * connection 1 from the shared pool and reserve it, then write a request header naming the remote
 * class and method. It then writes the player id and any argument, flushes, reads the response
 * header, and either reads an int or turns the error flag into an exception. Any Exception is
 * caught inside the method and printed, which leaves the result at 0. The connection is released
 * in finally whenever one was obtained.
 */
package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.PitchControl;

public class SPitchControl extends SControl implements PitchControl{

    /**
     * The id goes to SControl and comes back as the inherited playerId, which is the first value
     * written after the header in every request below.
     */
    public SPitchControl(int newPlayerId){
	super(newPlayerId);
    }

    
    /** 
     * Set the playback pitch.
     * @param millisemitones The pitch is a value expressed 
     * in millisemitones.
     * @return the pitch reported by the remote player, or 0 on failure.
     */
    public int setPitch(int millisemitones){
    
	MirrorConnection mcon = null;
        // This stays the return value whenever any step below fails, so a failed call reports 0.
        int result = 0;

        try {
            // Connection 1 comes from the pool singleton, and reserve claims it for this request.
            // The finally block releases it again.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "setPitch"
                                    , false);

            // Arguments go out in this order, player id then requested pitch. For example,
            // setPitch(1000) on player 3 writes the ints 3 and 1000.
            mout.writeInt(playerId);   
            mout.writeInt(millisemitones);   


            // Flushing pushes the buffered request out before the reply header is read.
            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                // The value returned is the remote player's reply, not the millisemitones passed
                // in.
                result = min.readInt();
            } else {
                // This RuntimeException exists only to reach the catch below. It never leaves this
                // method.
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            // Local and remote failures both end here. They are logged with the class name, and
            // the method still returns result, which is 0 at this point.
            System.out.println("MMA : " 
                               + getClass().getName()
                               + "Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            // mcon is null only when getConnection itself failed, and then there is nothing to
            // release.
            if(mcon != null) mcon.release();
        }
    
        return result;
    }
        
        
    /** 
     * Get the current playback pitch in millisemitones.
     */
    public int getPitch(){
        MirrorConnection mcon = null;
        int result = 0;
        
        try {
            // This is the same request cycle as setPitch, except that only the player id follows
            // the header.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getPitch"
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
            System.out.println("MMA : " 
                               + getClass().getName()
                               + "Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        // Returns 0 if any step of the call failed.
        return result;
    }
        
    /** 
     * Get the maximum pitch value, in millisemitones, supported 
     * by the player.
     * 
     */
    public int getMaxPitch(){
	MirrorConnection mcon = null;
        int result = 0;
        
        try {
            // Asks for the upper end of the pitch range. Only the player id is sent.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getMaxPitch"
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
            System.out.println("MMA : " 
                               + getClass().getName()
                               + "Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        // A failed call reports 0 as the maximum.
        return result;
    }

    /** 
     * Get the minimum pitch value, in millisemitones, supported 
     * by the player.
     * 
     */
    public int getMinPitch(){
	MirrorConnection mcon = null;
        int result = 0;
        
        try {
            // Asks for the lower end of the pitch range. The request has the same shape as
            // getMaxPitch apart from the method name.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getMinPitch"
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
            System.out.println("MMA : " 
                               + getClass().getName()
                               + "Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        // A failed call reports 0 as the minimum.
        return result;
        
    }

        


}
