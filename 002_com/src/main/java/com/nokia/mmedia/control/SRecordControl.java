/*
 * Records a player's output either to a file locator or to an application OutputStream, while the
 * recording itself runs on the remote MMAManager. A destination is chosen first with
 * setRecordLocation or setRecordStream. Only one can be set at a time, and only while the remote
 * side reports no recording requested. startRecord then starts recording. commit stops it, copies
 * the recorded bytes into the stream when a stream was set, and clears both destination fields so
 * a new one can be chosen. Each remote operation is a private method running one request cycle on
 * pooled connection 1. Remote failures are mostly printed and become default values (false, null,
 * 0); setRecordLocation is the one that passes them on as exceptions.
 */
package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.OutputStream;
import java.util.Random;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;

public class SRecordControl extends SControl implements RecordControl {
    /**
     * The destination set by setRecordStream. While it is non-null, setRecordLocation is refused
     * until commit clears it.
     */
    private OutputStream stream = null;
    /**
     * The index of the first colon in the locator passed to setRecordLocation. It is only read
     * inside that method.
     */
    private int colonIndex;
    /**
     * A single generator shared by every instance, supplying the int that setRecordStream sends to
     * the remote side.
     */
    private static Random random = new Random();
    /**
     * The locator accepted by setRecordLocation. While it is non-null, setRecordStream is refused,
     * and commit resets it to null.
     */
    String locator = null;

    public SRecordControl(int newPlayerId) {
        super(newPlayerId);
    }

    public void setRecordStream(OutputStream stream) {
        // The remote side is asked on every call. A failed query reads as false, so this check
        // then passes.
        if (isRecordRequested0()) {
            throw new IllegalStateException("setRecordStream cannot be called after startRecord is called");
        }
        if (locator != null) {
            throw new IllegalStateException("setRecordStream: setRecordLocation has been called and commit has not been called");
        }
        if (stream == null) {
            throw new IllegalArgumentException("setRecordStream: null stream specified");
        }
        // The random int is sent before the stream is kept. A failure of that remote call is
        // printed, not thrown, so the stream is stored either way.
        setRecordStream0(random.nextInt());
        this.stream = stream;
    }


    public void setRecordLocation(String locator)
        throws java.io.IOException, javax.microedition.media.MediaException {
        // Asks the remote side, as setRecordStream does. A failed query lets the call proceed.
        if (isRecordRequested0()) {
            throw new IllegalStateException("setRecordLocation cannot be called after startRecord is called");
        }
        if (stream != null) {
            throw new IllegalStateException("setRecordLocation: setRecordStream has been called and commit has not been called");
        }
        if (locator == null) {
            throw new IllegalArgumentException("setRecordLocation: null locator specified");
        }
        colonIndex = locator.indexOf(":");
        if (colonIndex < 0) {
            throw new MediaException("setRecordLocation: invalid locator " + locator);
        }
        // Any locator with a scheme other than file is rejected here.
        if (!locator.startsWith("file:")) {
            throw new MediaException("Only file protocol is supported");
        }
        String fileName = locator.substring(colonIndex+1);
        // "file:" on its own leaves an empty name and is rejected.
        if (fileName.length() <= 0) {
            throw new MediaException("setRecordLocation: invalid locator " + locator);
        }
        // Continuing the example, this yields "C:/a b.wav". A null result means the extraction
        // threw.
        fileName = extractFileNameFromURL(fileName);
        if (fileName ==null ) {
            throw new MediaException("setRecordLocation: invalid locator " + locator);
        }

        // A remote failure is thrown, so the locator is stored only once the phone took it.
        setRecordLocation0(fileName);
        this.locator = locator;
    }

    // Decodes %XX escapes and strips leading slashes in front of a
    // second slash or a drive letter.
    private String extractFileNameFromURL(String url) {
        try {
            // After a replacement, idx++ steps past the inserted character, so a decoded % is not
            // decoded again. For example, "%2541" becomes "%41" and stays that way.
            for(int idx = 0;(idx = url.indexOf("%",idx)) >=0; idx ++) {
                // A % needs two characters after it. In "a%4" the length is 3 and idx is 1, so 3 >
                // 3 fails and the text is kept.
                if(url.length() > idx+2){
                    byte[] bytes = new byte[1] ; 
                    try {
                        // A pair that is not hex throws NumberFormatException, which is ignored,
                        // so those three characters stay as they are.
                        bytes[0] = (byte)Integer.valueOf(url.substring(idx+1,idx+3),16).intValue();
                        url = url.substring(0,idx) + new String(bytes)+url.substring(idx+3);
                    } catch (NumberFormatException ne) {
                    }
                }
            }
            int startindex = 0;
            int length = url.length();
            // Each pass drops one leading slash while more than two characters remain and the
            // slash is followed by another slash or, one place further on, by a colon. "///C:/x"
            // loses three slashes and gives "C:/x", while "//root/x" loses one and gives
            // "/root/x".
            while((length - startindex) > 2 && url.charAt(startindex)=='/' && (url.charAt(startindex+1)=='/' || url.charAt(startindex+2) == ':')) {
                startindex++;
            }
            return url.substring(startindex);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the content type string from the remote reply, or null if the call fails at any
     * step.
     */
    public String getContentType() {
        MirrorConnection mcon = null;
        String result = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getContentType"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                result = min.readUTF();
            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
        
        return result;
    }

    public void startRecord(){
        // Without a locator or a stream there is no destination to record into.
        if (locator == null && stream ==null )
            throw new IllegalStateException("Should call setRecordLocation or setRecordStream before calling startRecord");
        // If the remote side already reports a recording request, no second start is sent, so
        // repeated calls have no further effect.
        if (isRecordRequested0())
            return;
        startRecord0();

    }

    public final void stopRecord() {
        // The stop is sent only when the remote side reports a recording request. When idle, a
        // call costs one query and nothing more.
        if (isRecordRequested0())
            stopRecord0();
        
    }

    public  void commit()
        throws java.io.IOException {
        // With no destination set, commit returns at once and does not even stop recording.
        if (stream == null  && locator == null)
            return;
        try {
            // Recording is stopped first. In the stream case the whole recording is then fetched
            // as one array and written in a single call. In the locator case nothing further
            // happens here.
            stopRecord();
            if (stream!=null) {
                try {
                    byte[] array = getRecordedData0();
                    // A failed fetch gives null and is skipped. Write errors are thrown to the
                    // caller, other errors are printed.
                    if (array!=null)
                        stream.write(array);
                } catch (java.io.IOException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }finally{
            // Both fields are cleared in finally, so a new destination can be set even when the
            // write threw.
            locator = null;
            stream = null;
        }
    }

    public int setRecordSizeLimit(int size) throws javax.microedition.media.MediaException {
        // Always throws a MediaException with no message. No remote call is made, so no size limit
        // is ever set through this method.
        throw new MediaException();
    }

    public  void reset()
        throws java.io.IOException {
        // Sends a reset for this player. Every Exception in the body is caught and printed, so
        // nothing is thrown despite the declared IOException.
        MirrorConnection mcon = null;

        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "reset"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            // The reset reply carries no value; only its error flag is checked.
            if (!min.isError()) {

            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
    }
    

    private void startRecord0() {
        // Sends the start request. Errors are printed and not passed back to startRecord.
        MirrorConnection mcon = null;

        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "startRecord"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {

            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
    
    }

    private void stopRecord0() {
        // Sends the stop request for this player. As with the start, errors are printed only.
        MirrorConnection mcon = null;

        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "stopRecord"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                

            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
    }

    private byte[] getRecordedData0() {
        MirrorConnection mcon = null;
        // Fetches the recorded bytes for this player as a single array read from the reply. The
        // value stays null if any step fails.
        byte[] result = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "getRecordedData"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                result = min.readByteArray();

            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
        
        return result;
    }

    private int setRecordSizeLimit0(int size)
        throws javax.microedition.media.MediaException {
        // Sends the player id and then the size, and returns the int in the reply, or 0 on any
        // failure.
        MirrorConnection mcon = null;
        int result = 0;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "setRecordSizeLimit"
                                    , false);

            mout.writeInt(playerId);   
            mout.writeInt(size);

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
            if (mcon != null) mcon.release();
        }
        
        return result;
    }

    private void setRecordStream0(int randomIdx) {
        // Sends the player id followed by the random int from setRecordStream. That int is not
        // stored anywhere on this side.
        MirrorConnection mcon = null;

        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "setRecordStream"
                                    , false);

            mout.writeInt(playerId);   
            mout.writeInt(randomIdx);

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                

            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
    
    }

    private void setRecordLocation0(String location)
        throws java.io.IOException, MediaException {
        // Unlike the other remote calls, a failure here reaches the caller. A remote error becomes
        // a MediaException, and the catch logs it and then rethrows.
        MirrorConnection mcon = null;

        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "setRecordLocation"
                                    , false);

            mout.writeInt(playerId);   
            mout.writeUTF(location);

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                
            } else {
                // MediaException is used so that the caller receives one of its declared exception
                // types.
                throw new MediaException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }

        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            // Rethrowing after logging is what keeps setRecordLocation from storing a locator the
            // remote side refused.
            throw ex;
        } finally {
            if (mcon != null) mcon.release();
        }
        
    }

    private boolean isRecordRequested0() {
        // Asks whether the remote side has a recording requested for this player. Any failure
        // yields false, which lets the destination checks pass and makes startRecord send a start.
        MirrorConnection mcon = null;
        boolean result = false;

        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();

            mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"
                                    , "isRecordRequested"
                                    , false);

            mout.writeInt(playerId);   

            mout.flush();

            min.readResponseHeader();

            if (!min.isError()) {
                result = min.readBoolean();
            } else {
                throw new RuntimeException(min.getErrorClassName() 
                                           + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if (mcon != null) mcon.release();
        }
        return result;
    }
}
