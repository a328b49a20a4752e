/*
 * Implements MIDIControl by forwarding each call to the remote MMAManager for one player over a
 * pooled mirror connection. Each method gets and reserves a connection, then writes a request
 * header with the method name, the player id and the arguments. It flushes, reads the response
 * header, and then reads the result or maps the reported error. Remote errors are matched by the
 * end of their class name and rethrown as IllegalStateException, IllegalArgumentException or
 * MediaException, where the method allows it. Any other error is printed and the method returns
 * its default: 0, null or nothing. The bank-query answer is cached in a static field.
 */
package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.MIDIControl;

/**
 * Apart from the inherited player id, the only state is the bank-query cache, read and written
 * only by isBankQuerySupported.
 */
public class SMIDIControl extends SControl implements MIDIControl{
    /** Indica si el valor de isBankQuerySupported ya se obtuvo de la
     * maquina real. 1: ya obtenido -1: el estado es desconocido
     */
    private int supportGetFromMirror =-1;
    /**
     * Static, so it is shared by all instances. Each instance still queries the remote side until
     * its own supportGetFromMirror flag becomes 1. After that, an instance returns whatever answer
     * was stored most recently by any instance.
     */
    private static boolean isBankQuerySupported = false;
    
    public SMIDIControl(int newPlayerId){
        super(newPlayerId);
    }
    
    /**
     * Returns the cached answer once this instance has fetched it. On the first call, or after a
     * failed fetch, it asks the remote side. If the fetch fails, the flag stays -1 so the next
     * call retries. That failed call returns the static value as it stood, which is false if no
     * instance has fetched it yet.
     */
    public boolean isBankQuerySupported(){
        if(supportGetFromMirror==-1){
            MirrorConnection mcon = null;
            
            try {
                // Obtained inside the try block, so a failure to get the connection is printed and
                // the method falls back to the cached value.
                mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
                mcon.reserve();
                
                MirrorInputStream min = mcon.getMirrorInput();
                MirrorOutputStream mout = mcon.getMirrorOutput();
                
                mout.writeRequestHeader(classPacket, "isBankQuerySupported", false);
                mout.writeInt(playerId);

                mout.flush();

                min.readResponseHeader();
                if (min.isError()) {

                    throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
                } else {                                                                         
                    isBankQuerySupported = min.readBoolean();
                    
                    // The flag is set only after readBoolean succeeds, so a read that throws
                    // leaves the flag at -1 and the value is fetched again on the next call.
                    supportGetFromMirror = 1;
                }
            } catch (Exception ex) {
                System.out.println("Exception during remote invocation");
                System.out.flush();
                ex.printStackTrace();
            } finally {
                if(mcon != null) mcon.release();
            }
        }
        return isBankQuerySupported;
    }
    
    /**
     * Returns the array the remote side reports for the channel. The result is null when the
     * exchange fails with an error that is not mapped below.
     */
    public int[] getProgram(int channel) throws MediaException {
        int[] result = null;
        MirrorConnection mcon = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "getProgram", false);
            mout.writeInt(playerId);
            mout.writeInt(channel);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                // The checks run in this order and compare only the end of the remote class name.
                // Any remote exception whose name ends with one of these suffixes is rethrown here
                // as that standard type with the remote message, and the remote class name is
                // dropped.
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                } else if(min.getErrorClassName().endsWith("MediaException")) {
                    throw new MediaException(min.getErrorMsg());                
                } else {
                    // An unmatched remote error becomes a RuntimeException. The general catch
                    // below swallows it, so the caller gets null and a printed stack trace.
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readIntArray();
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (MediaException me){
            throw me;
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
     * Returns the remote volume for the channel. No MediaException branch is needed because the
     * method declares none, so such a remote error falls to the RuntimeException branch and the
     * method returns 0.
     */
    public int getChannelVolume(int channel) {
        int result = 0;
        MirrorConnection mcon = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "getChannelVolume", false);
            mout.writeInt(playerId);
            mout.writeInt(channel);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readInt();
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        }  catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        
        return result;
    }
    
    /**
     * Sends channel, bank and program after the player id, in that order. No result is read:
     * success means a response header without an error. Errors other than the two mapped types are
     * printed and the method returns normally.
     */
    public void setProgram(int channel, int bank, int program){
        MirrorConnection mcon = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "setProgram", false);
            mout.writeInt(playerId);
            mout.writeInt(channel);
            mout.writeInt(bank);
            mout.writeInt(program);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
    }
    /**
     * Same pattern as setProgram, with channel then volume as the arguments. Unmapped failures are
     * printed and not reported to the caller.
     */
    public void setChannelVolume(int channel, int volume){
        MirrorConnection mcon = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "setChannelVolume", false);
            mout.writeInt(playerId);
            mout.writeInt(channel);
            mout.writeInt(volume);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
    }
    
    /**
     * custom is written as a boolean. IllegalArgumentException has no branch here, so a remote
     * error of that type ends in the RuntimeException branch and the method returns null.
     */
    public int[] getBankList(boolean custom) throws MediaException {
        MirrorConnection mcon = null;
        int[] result = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "getBankList", false);
            mout.writeInt(playerId);
            mout.writeBoolean(custom);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("MediaException")) {
                    throw new MediaException(min.getErrorMsg());                
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readIntArray();
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (MediaException me){
            throw me;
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
     * Returns the remote program list for bank. It maps all three error types, like getProgram,
     * and returns null for any other failure.
     */
    public int[] getProgramList(int bank) throws MediaException {
        MirrorConnection mcon = null;
        int[] result = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "getProgramList", false);
            mout.writeInt(playerId);
            mout.writeInt(bank);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("MediaException")) {
                    throw new MediaException(min.getErrorMsg());                
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readIntArray();
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (MediaException me){
            throw me;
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
     * Same exchange with bank and program. The name is read as a UTF string, and the result is
     * null if an unmapped failure occurs.
     */
    public String getProgramName(int bank, int program)
    throws MediaException {
        MirrorConnection mcon = null;
        String result = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();

            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "getProgramName", false);
            mout.writeInt(playerId);
            mout.writeInt(bank);
            mout.writeInt(program);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("MediaException")) {
                    throw new MediaException(min.getErrorMsg());                
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readUTF();
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (MediaException me){
            throw me;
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
     * Sends bank, program and key after the player id and returns the key name. A null result can
     * mean either a null name or an unmapped failure.
     */
    public String getKeyName(int bank, int program, int key)
    throws MediaException {
        MirrorConnection mcon = null;
        String result = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "getKeyName", false);
            mout.writeInt(playerId);
            mout.writeInt(bank);
            mout.writeInt(program);
            mout.writeInt(key);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("MediaException")) {
                    throw new MediaException(min.getErrorMsg());                
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readUTF();
                // The four-letter text "null" is turned into a Java null here, so callers never
                // receive that string as a name.
                if(result.equals("null")) result = null;
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (MediaException me){
            throw me;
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
     * The three values are sent unchanged with no local range check. A remote rejection reaches
     * the caller only if its class name ends with IllegalStateException or
     * IllegalArgumentException.
     */
    public void shortMidiEvent(int type, int data1, int data2){
       MirrorConnection mcon = null;
        
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "shortMidiEvent", false);
            mout.writeInt(playerId);
            mout.writeInt(type);
            mout.writeInt(data1);
            mout.writeInt(data2);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
        } catch (Exception ex) {
            System.out.println("Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
    }
    
    /**
     * The null check runs before any connection is taken, so a null array fails at once and
     * nothing needs releasing. Returns the int the remote side reports, or 0 for an unmapped
     * failure.
     */
    public int longMidiEvent(byte[] data, int offset, int length){
       if(data== null){
           throw new IllegalArgumentException("data");
       }
        MirrorConnection mcon = null;
        int result = 0;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            
            mout.writeRequestHeader(classPacket, "longMidiEvent", false);
            mout.writeInt(playerId);

            // The whole array is sent, with offset and length written after it, so no slice is
            // taken here. For example, a 10-byte array with offset 8 and length 4 is still sent.
            // Any IllegalArgumentException the remote side raises for it is rethrown to the
            // caller.
            mout.writeByteArray(data);
            mout.writeInt(offset);
            mout.writeInt(length);
            mout.flush();
            
            min.readResponseHeader();
            if(min.isError()) {
                if(min.getErrorClassName().endsWith("IllegalStateException")) {
                    throw new IllegalStateException(min.getErrorMsg());
                }else if(min.getErrorClassName().endsWith("IllegalArgumentException")) {
                    throw new IllegalArgumentException(min.getErrorMsg());
                } else {
                    throw new RuntimeException(min.getErrorMsg());
                }
            } else {
                result = min.readInt();
            }
        } catch (IllegalStateException ise){
            throw ise;
        } catch (IllegalArgumentException iae){
            throw iae;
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
