/*
 * Implements the media Player interface by forwarding each lifecycle and query call to a remote
 * manager class over a pooled mirror connection. The remote side picks the target player by
 * playerId. Every remote method runs the same steps: take connection 1 from the pool, reserve it,
 * write a request header naming the remote class and method, write playerId and any arguments,
 * flush, read the response header, turn a reported error into an exception, read any result, and
 * release the connection in finally. Controls are resolved locally from three sources: a static
 * name-to-id table loaded from the current config, a per-player list of supported names, and a
 * per-player cache of created control objects. Methods declared to throw MediaException wrap every
 * failure in one, while the others log failures and either swallow them or rethrow runtime ones.
 */
package com.nokia.mmedia;

import com.nokia.mmedia.config.ControlConfig;
import com.nokia.mmedia.control.SToneControl;
import com.nokia.mmedia.control.SVolumeControl;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Player;

public class SimulatorPlayer implements Player {

    /**
     * Each control id is a distinct power of two, so ids never collide and could be OR-ed into a
     * mask; getControl(int) switches on these values and builds an object for CTRL_VOLUME and
     * CTRL_TONE alone.
     */
    public static final int CTRL_VOLUME = 0x00000001;
    public static final int CTRL_STOP_TIME = 0x00000002;
    public static final int CTRL_TEMPO = 0x00000004;
    public static final int CTRL_MIDI = 0x00000008;
    public static final int CTRL_PITCH = 0x00000010;
    public static final int CTRL_TONE = 0x00000020;
    public static final int CTRL_VIDEO = 0x00000040;
    public static final int CTRL_FRAME_POSITIONING = 0x00000080;
    public static final int CTRL_METADATA = 0x00000100;
    public static final int CTRL_RATE = 0x00000200;
    public static final int CTRL_RECORD = 0x00000400;
    public static final int CTRL_GUI = 0x00000800;
    
    /**
     * Sent as the target class in every request header, so it must match the class name the
     * receiving side dispatches on.
     */
    private static final String classPacket = "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager";
    /**
     * Registered PlayerListener objects; addPlayerListener keeps out nulls and duplicates.
     */
    protected Vector listeners = new Vector(5);
    /**
     * Maps an Integer control id to the Control created for it, so repeated lookups of the same id
     * return the same object.
     */
    protected Hashtable currentControlSet = new Hashtable(5);

    /**
     * Shared by all players and keyed by control name with Integer ids as values; getControls and
     * getControl(String) unbox these values, so every supported name must have an entry here.
     */
    private static Hashtable allControls;
    /**
     * Stays null until setSupportedControls is called; getControls and getControl(String) read its
     * length, so calling either first throws NullPointerException.
     */
    private String[] supportedControls;
    /**
     * Written as the first int after the header in every request and passed to each control
     * created by getControl(int).
     */
    private int playerId;
        
    
    public SimulatorPlayer(int newPlayerId) {
        playerId = newPlayerId;
        
        // The first construction loads the table from the current config; later constructions find
        // it non-null and reuse it.
        if (allControls == null) {
            ControlConfig cc[] = MMAConfigAccess.getCurrentConfig().getAllControls();
            allControls = new Hashtable(cc.length);
            for (int i = 0; i < cc.length; i++) {
                // Hashtable.put replaces on an equal key, so if two configs share a name the later
                // id wins.
                allControls.put(cc[i].getName(), new Integer(cc[i].getId()));
            }
        }
    }
    
    /**
     * The array is kept by reference, and its names are matched with equals against the
     * allControls keys and against names passed to getControl(String).
     */
    public void setSupportedControls(String[] newControls) {
        supportedControls = newControls;
    }
    
    public void realize() throws javax.microedition.media.MediaException {
        MirrorConnection mcon = null;
        try {
            // The connection is reserved before its streams are used and released in finally, so
            // it goes back to the pool even when the call fails.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "realize", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            // A remote failure becomes a RuntimeException carrying "className:message", so the
            // catch below handles remote and transport errors the same way.
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            // Every failure, remote or local, reaches the caller as a MediaException holding the
            // caught exception's message.
            throw new javax.microedition.media.MediaException(ex.getMessage());
        } finally {
            // mcon stays null if getConnection throws, so there is then nothing to release.
            if(mcon != null) mcon.release();
        }
    }


    /**
     * Same exchange as realize with the remote method name "prefetch"; only playerId is sent and
     * no result is read.
     */
    public void prefetch() throws javax.microedition.media.MediaException {
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "prefetch", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            throw new javax.microedition.media.MediaException(ex.getMessage());
        } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Same exchange with "start"; failures surface as MediaException.
     */
    public void start() throws javax.microedition.media.MediaException {
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "start", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            throw new javax.microedition.media.MediaException(ex.getMessage());
        } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Same exchange with "stop"; failures surface as MediaException.
     */
    public void stop() throws javax.microedition.media.MediaException {
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "stop", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            throw new javax.microedition.media.MediaException(ex.getMessage());
        } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Not declared to throw, so any failure, including a remote error, is only logged, and the
     * caller cannot tell that it failed.
     */
    public void deallocate() {
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "deallocate", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Like deallocate, a failed remote close is logged and swallowed.
     */
    public void close() {
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "close", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Sends playerId followed by the requested time as a long, and returns the long the remote
     * side reports back. Every failure is rethrown as MediaException, so the initial 0 is never
     * returned after an error.
     */
    public long setMediaTime(long now) throws javax.microedition.media.MediaException {
        MirrorConnection mcon = null;
        long result = 0;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "setMediaTime", false);
            mout.writeInt(playerId);
            mout.writeLong(now);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
            // Read only after the error check passes, so the response body is never parsed as a
            // long when an error came back.
            result = min.readLong();
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            throw new javax.microedition.media.MediaException(ex.getMessage());
        } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Any failure is swallowed, so the caller gets 0 instead of an exception.
     */
    public long getMediaTime() {
        MirrorConnection mcon = null;
        long result = 0;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "getMediaTime", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
            result = min.readLong();
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * On any failure the result stays 0, which equals Player.CLOSED, so a failed query cannot be
     * told apart from a closed player.
     */
    public int getState() {
        MirrorConnection mcon = null;
        int result = 0;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "getState", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
            result = min.readInt();
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
        } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Remote errors reach the caller, because they arrive as RuntimeException and are rethrown.
     * Checked failures such as stream exceptions are swallowed, and the method returns 0.
     */
    public long getDuration() {
        MirrorConnection mcon = null;
        long result = 0;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "getDuration", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
            result = min.readLong();
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            // Only unchecked exceptions can be rethrown here without widening the method's throws
            // clause; all other exceptions fall through with result unchanged.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
        } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Reads the content type as a UTF string. A remote error is rethrown, while a checked failure
     * leaves the result null.
     */
    public String getContentType() {
        MirrorConnection mcon = null;
        String result = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "getContentType", false);
            mout.writeInt(playerId);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
            result = min.readUTF();
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
        } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    public void setLoopCount(int count) {
        // Validated before any connection is taken, so a bad value never reaches the remote side.
        // For example, -1 and 3 pass and are sent, while 0 and -2 throw here.
        if ((count == 0) || (count < -1)) {
            throw new IllegalArgumentException("illegal loop parameter");
        }
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "setLoopCount", false);
            mout.writeInt(playerId);
            mout.writeInt(count);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA  : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            // A remote error arrives as a RuntimeException and propagates; checked failures are
            // logged and the call returns normally.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
        } finally {
            if(mcon != null) mcon.release();
        }


    }

    public void addPlayerListener(javax.microedition.media.PlayerListener playerListener) {
        // contains compares with equals, so adding a listener that is already registered leaves
        // the vector unchanged.
        if (playerListener != null && !listeners.contains(playerListener)) {
            listeners.addElement(playerListener);
        }
    }

    public void removePlayerListener(javax.microedition.media.PlayerListener playerListener) {
        if (playerListener != null && listeners.contains(playerListener)) {
            listeners.removeElement(playerListener);
        }
    }

    /**
     * Builds one entry per supported name, in list order, by resolving the name to an id and
     * delegating to getControl(int). A name missing from allControls causes a NullPointerException
     * at the unboxing step, and an id with no case in the switch yields a null entry.
     */
    public Control[] getControls() {
        Control[] controls = new Control[supportedControls.length];
        for (int i = 0; i < controls.length; i++) {
            int ct = ((Integer) allControls.get(supportedControls[i])).intValue();
            controls[i] = getControl(ct);
        }
        return controls;
    }

    /**
     * Searches the supported names with a case-sensitive equals and stops at the first match. A
     * name not in the list returns null without consulting allControls.
     */
    public Control getControl(String controlType) {
        Control cntrl = null;
        for (int i = 0; i < supportedControls.length; i++) {
            if (supportedControls[i].equals(controlType)) {
                int ct = ((Integer) allControls.get(controlType)).intValue();
                cntrl = getControl(ct);
                break;
            }
        }
        return cntrl;
    }

    /**
     * Checks the cache first and creates a control only on a miss. For example, the first
     * getControl(0x20) builds an SToneControl bound to the current playerId and caches it, and a
     * second call returns that same object. Ids that match no case return null and are not cached,
     * so each later call repeats the switch.
     */
    public Control getControl(int controlNumber) {
        Integer ctrlID = new Integer(controlNumber);
        if (currentControlSet.containsKey(ctrlID)) {
            return (Control) currentControlSet.get(ctrlID);
        }

        Object o = null;
        switch (controlNumber) {
            case CTRL_VOLUME:
                o = new SVolumeControl(playerId);
                break;
            case CTRL_TONE:
                o = new SToneControl(playerId);
                break;
        }
        if (o != null) {
            currentControlSet.put(ctrlID, o);
        }
        return (Control) o;
    }

    /**
     * Controls already in currentControlSet were built with the old id and keep it; only controls
     * created afterwards and later remote requests use the new one.
     */
    public void setPlayerId(int id) {
        playerId = id;
    }

    public int getPlayerId() {
        return playerId;
    }
}
