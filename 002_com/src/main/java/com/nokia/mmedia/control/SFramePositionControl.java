/*
 * Implements FramePositioningControl by forwarding each call to a remote MMAManager for one player
 * over a pooled mirror connection. Every method runs the same exchange. It takes a connection from
 * the pool and reserves it, then writes a request header naming the remote method, followed by the
 * player id and the arguments. After flushing, it reads a response header and then either one
 * result value or an error. Release happens in a finally block, and any failure, including an
 * error reported by the remote side, is printed and the method returns 0.
 */
package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.FramePositioningControl;

/**
 * Each instance is tied to one remote player through the inherited playerId and keeps no other
 * state, so all four methods can be called in any order.
 */
public class SFramePositionControl extends SControl implements FramePositioningControl{
    
    public SFramePositionControl(int newPlayerId){
        super(newPlayerId);
    }
    
    /**
     * Asks the remote player to seek to frameNumber and returns the frame number it reports back,
     * or 0 when the exchange fails for any reason.
     */
    public int seek(int frameNumber) {
        int result = 0;
                MirrorConnection mcon = null;
                // Obtained before the try block, so an exception thrown here reaches the caller
                // directly and the finally block never runs.
                mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
                try {
                    // The finally block calls release even when reserve or any later step throws.
                    mcon.reserve();
                    MirrorInputStream min = mcon.getMirrorInput();
                    MirrorOutputStream mout = mcon.getMirrorOutput();
        
                    // After the header, the request body is the player id followed by the
                    // argument. The remote side receives exactly these values in this order.
                    mout.writeRequestHeader(classPacket, "seek", false);
                    mout.writeInt(playerId);
                    mout.writeInt(frameNumber);
                    

                    // The request is flushed before the response header is read, so the reply
                    // being awaited belongs to a request that has been sent.
                    mout.flush();

                    min.readResponseHeader();
                    // A remote error is rethrown as a RuntimeException with the text
                    // "class:message", but the catch below handles it too. The caller therefore
                    // only sees a stack trace on standard output and a result of 0.
                    if (min.isError()) {
                        throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
                    } else {                                                                         
                        result = min.readInt();
                    }
                } catch (Exception ex) {
                    System.out.println("Exception during remote invocation");
                    System.out.flush();
                    ex.printStackTrace();
                } finally {
                    if(mcon != null) mcon.release();
                }
                
                return result;
    }
    
    /**
     * Same exchange as seek, but names the remote method "skip" and sends framesToSkip. Returns
     * the count the remote side reports, or 0 on failure.
     */
    public int skip(int framesToSkip) {
        int result = 0;
                MirrorConnection mcon = null;
                mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
                try {
                    mcon.reserve();
                    MirrorInputStream min = mcon.getMirrorInput();
                    MirrorOutputStream mout = mcon.getMirrorOutput();
        
                    mout.writeRequestHeader(classPacket, "skip", false);
                    mout.writeInt(playerId);
                    mout.writeInt(framesToSkip);
                    

                    mout.flush();

                    min.readResponseHeader();
                    if (min.isError()) {
                        throw new RuntimeException(min.getErrorClassName() +":"+ min.getErrorMsg());
                    } else {                                                                         
                        result = min.readInt();
                    }
                } catch (Exception ex) {
                    System.out.println("Exception during remote invocation");
                    System.out.flush();
                    ex.printStackTrace();
                } finally {
                    if(mcon != null) mcon.release();
                }
                
                return result;
    }
    
    /**
     * Same exchange, with frameNumber as the argument. The reply is the media time for that frame,
     * or 0 on failure.
     */
    public long mapFrameToTime(int frameNumber) {
        long result = 0;
                MirrorConnection mcon = null;
                mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
                try {
                    mcon.reserve();
                    MirrorInputStream min = mcon.getMirrorInput();
                    MirrorOutputStream mout = mcon.getMirrorOutput();
        
                    mout.writeRequestHeader(classPacket, "mapFrameToTime", false);
                    mout.writeInt(playerId);
                    mout.writeInt(frameNumber);
                    

                    mout.flush();

                    min.readResponseHeader();
                    if (min.isError()) {
                        throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
                    } else {                                                                         
                        // The reply is read as a long to match this method's return type, whereas
                        // seek and skip read an int.
                        result = min.readLong();
                    }
                } catch (Exception ex) {
                    System.out.println("Exception during remote invocation");
                    System.out.flush();
                    ex.printStackTrace();
                } finally {
                    if(mcon != null) mcon.release();
                }
                
                return result;
    }
    
    /**
     * Here the argument is written as a long, because mediaTime is a long. The frame number comes
     * back as an int, or 0 on failure.
     */
    public int mapTimeToFrame(long mediaTime) {
        int result = 0;
                MirrorConnection mcon = null;
                mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
                try {
                    mcon.reserve();
                    MirrorInputStream min = mcon.getMirrorInput();
                    MirrorOutputStream mout = mcon.getMirrorOutput();
        
                    mout.writeRequestHeader(classPacket, "mapTimeToFrame", false);
                    mout.writeInt(playerId);
                    mout.writeLong(mediaTime);
                    

                    mout.flush();

                    min.readResponseHeader();
                    if (min.isError()) {
                        throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
                    } else {                                                                         
                        result = min.readInt();
                    }
                } catch (Exception ex) {
                    System.out.println("Exception during remote invocation");
                    System.out.flush();
                    ex.printStackTrace();
                } finally {
                    if(mcon != null) mcon.release();
                }
                
                return result;
    }
    
}
