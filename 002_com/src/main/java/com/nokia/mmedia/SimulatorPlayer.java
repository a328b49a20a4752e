package com.nokia.mmedia;

import com.nokia.mmedia.config.ControlConfig;
import com.nokia.mmedia.control.SFramePositionControl;
import com.nokia.mmedia.control.SMIDIControl;
import com.nokia.mmedia.control.SPitchControl;
import com.nokia.mmedia.control.SRateControl;
import com.nokia.mmedia.control.SRecordControl;
import com.nokia.mmedia.control.SStopTimeControl;
import com.nokia.mmedia.control.STempoControl;
import com.nokia.mmedia.control.SToneControl;
import com.nokia.mmedia.control.SVideoControl;
import com.nokia.mmedia.control.SVolumeControl;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

/**
 * The SimulatorPlayer is the generic implementation of Player
 *
 */
public class SimulatorPlayer implements Player {
    /**
     * Host-side class that receives every player call. Each request writes playerId first so the
     * host can find the player.
     */
    private static final String classPacket =
        "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager";
    /**
     * Static, so a time base set through one player is what every player's getTimeBase returns.
     */
    private static TimeBase playerTimeBase = null;
    private static TimeBase defaultTimeBase = null;
    /**
     * Control name to id map, shared by all players and built once by the first constructor.
     */
    private static Hashtable allControls = null;
    /**
     * Must be set through setSupportedControls before getControls or getControl(String) is called.
     */
    private String[] supportedControls;
    private int playerId;
    protected Vector listeners = new Vector(5);
    /**
     * Controls already created for this player, keyed by id, so repeated lookups return the same
     * object.
     */
    protected Hashtable currentControlSet = new Hashtable(5);

    /**
     * Indicates that particular player of the TimeBase has been started.
     * Used to maintain the exception when the method setTimeBase() is called.
     */
    private boolean startedForTimeBase = false;

    /**
     * Constructor
     */

    public SimulatorPlayer(int newPlayerId) {
        int i;
        playerId = newPlayerId;        
        // Only the first player built fills the map. A later MMAConfigAccess.reload does not
        // rebuild it.
        if (allControls == null) {
            ControlConfig [] cc = MMAConfigAccess.getCurrentConfig().getAllControls();
            allControls = new Hashtable(cc.length);
            for (i = 0;i < cc.length;++i) {
                allControls.put(cc[i].getName(),new Integer(cc[i].getId()));
            }
        }
    }

    /**
     * set which controls are supported.
     */
    public void setSupportedControls(String[] newControls) {
        supportedControls = newControls;
    }

    /**
     * Called when we want to add the content to the player
     * from user perspective.
     * 
     * @throws MediaException
     */
    public void realize() throws MediaException {
        // Rejects only the CLOSED state. chkClosed itself asks the host for the state, so each
        // call here costs an extra round trip.
        chkClosed(false);
        
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "realize",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();

	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	return; 
	    } catch (Exception ex) {
	        System.out.println("MMA  :  Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        // Any failure, including an error reported by the host, is printed and reaches the
	        // caller as a MediaException.
	        throw new MediaException(ex.getMessage());
	    } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * called when the player is prefetching
     * 
     * @throws MediaException
     */
    public void prefetch() throws MediaException {
        chkClosed(false);
        
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "prefetch",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();	        

	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	// Host errors reach the caller as a MediaException from the catch below, as in realize.
        	return; 
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        throw new MediaException(ex.getMessage());
	    } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * called when the player is starting
     * 
     * @throws MediaException
     */
    public void start() throws MediaException {
        chkClosed(false);

	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "start",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();	        

	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        throw new MediaException(ex.getMessage());
	    } finally {
            if(mcon != null) mcon.release();
        }
        // Set only once the host call succeeded. Only chkClosed clears it, and once set,
        // setTimeBase refuses to run.
        startedForTimeBase = true;
    }

    /**
     * called when the player is stopping 
     * 
     * @throws MediaException
     */
    public void stop() throws MediaException {
        chkClosed(false);
        
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "stop",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();	        

	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	// Host errors reach the caller as a MediaException from the catch below, as in realize.
        	return; 
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        throw new MediaException(ex.getMessage());
	    } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Called when the player deallocates all the resources it is using.
     */
    public void deallocate() {
        // Uses the same host round trip as the other state calls, and failures are printed and
        // swallowed.
        chkClosed(false);
        
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "deallocate",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	return; 
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        return;
	    } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Closes the player unless it is already closed.
     */
    public void close() {
        // Closing an already closed player is a no-op. chkClosed is not used here because it would
        // throw in that case.
        if (getState() == Player.CLOSED)
            return;
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "close",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	return; 
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        return;
	    } finally {
            if(mcon != null) mcon.release();
        }
    }


    /**
     * Sets the time-base controlling this player.
     *
     * @param master
     */
    public void setTimeBase(TimeBase master) throws MediaException {
        // Also rejects UNREALIZED, so the player must be realized first.
        chkClosed(true);
        // Allowed only if the player is not started now and has never been started through
        // start().
        if ( getState() != Player.STARTED && !startedForTimeBase ) {
            // A null master restores the system time base.
            if (master == null) {
                playerTimeBase = Manager.getSystemTimeBase();          
            }
            else {
                // Only a SystemTimeBase instance is accepted; any other master gives a
                // MediaException.
                if ( !(master instanceof SystemTimeBase) ) {
                    throw new MediaException();
                }
                playerTimeBase = master;          
            }
        }
        else {
            throw new IllegalStateException("Can't invoke the method " +
                                            "at the STARTED state");
        }
    }

    /**
     * Gets the time-base controlling this player.
     *
     * @return TimeBase
     */
    public TimeBase getTimeBase() {
        chkClosed(true);
        // Falls back lazily to the system time base if none was set.
        if (playerTimeBase == null) {
            playerTimeBase = Manager.getSystemTimeBase();
        }
        return playerTimeBase;
    }

    /**
     * Sets the current media-time, clamped to the range from zero
     * to the known duration.
     *
     * @param now
     *
     * @return long
     * @throws MediaException
     */
    public long setMediaTime(long now) throws MediaException {
        chkClosed(true);

        // Clamps to the range 0 to the duration. With a duration of 5000, a request of 7000
        // becomes 5000 and -3 becomes 0. With TIME_UNKNOWN only the lower bound applies.
        if (now < 0) {
            now = 0;
        }
        // getDuration rethrows host errors as RuntimeException, so those escape from here before
        // any time is sent.
        long duration = getDuration();
        if (duration != Player.TIME_UNKNOWN && now > duration) {
            now = duration;
        }

        long result = 0;
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "setMediaTime",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        // The host reads the id and then the time, so the write order must stay the same.
	        mout.writeLong(now);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	// Returns the time the host actually applied. A failed call throws a MediaException.
        	result = min.readLong();
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        throw new MediaException(ex.getMessage());
	    } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Gets the current media-time
     *
     * @return long
     */
    public long getMediaTime() {
        // On failure this returns 0 rather than throwing.
        chkClosed(false);
        long result =0;
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "getMediaTime",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	result = min.readLong();
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        return result;
	    } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Gets the player state
     * 
     * @return int
     */
    public int getState() {
        // No chkClosed here, because chkClosed calls getState and would recurse. On failure 0 is
        // returned, which equals Player.CLOSED, so a failed call makes chkClosed treat the player
        // as closed.
        int result=0;
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "getState",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	result = min.readInt();
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        return result;
	    } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Gets the duration
     * 
     * @return long
     */
    public long getDuration() {
        // Unlike the void calls, this method rethrows RuntimeExceptions, including host errors.
        // Other exceptions yield 0.
        chkClosed(false);
        long result =0;
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "getDuration",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	result = min.readLong();
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        // Lets host-reported errors reach the caller. setMediaTime depends on this.
	        if( ex instanceof RuntimeException){
              throw (RuntimeException)ex;
            }
	        return result;
	    } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Gets the current content type
     * 
     * @return String 
     */
    public String getContentType() {
        // Rejects CLOSED and UNREALIZED. The result is null if a checked exception occurs before
        // the reply is read.
        chkClosed(true);
        String result = null;
 	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "getContentType",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	result = min.readUTF();
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        if( ex instanceof RuntimeException){
              throw (RuntimeException)ex;
            }
	        return result;
	    } finally {
            if(mcon != null) mcon.release();
        }
        return result;
    }

    /**
     * Sets the loop count
     * 
     * @param count
     */
    public void setLoopCount(int count) {
        // -1 means loop forever and positive values are play counts. 0 and anything below -1 are
        // rejected before any host call.
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("illegal loop parameter");
        }
        chkClosed(false);
        // Not allowed while started. This is a separate host round trip after the one made by
        // chkClosed.
        if (getState() == Player.STARTED) {
            throw new IllegalStateException("Can't invoke the method " +
                                            "at the started state");
        }
	    MirrorConnection mcon = null;
        try {
        	// obtains a MirrorConnection with specific priority.
	        mcon = MEMirrorConnectionPool.getInstance().getConnection(1);

	        // reserve the mirror connection explicitly by the user.
	        mcon.reserve();
	        // get MirrorInputStream instance to read data from host.
	        MirrorInputStream min = mcon.getMirrorInput();
            // get MirrorOutputStream instance to write data to host.
	        MirrorOutputStream mout = mcon.getMirrorOutput();
            //  write request header to conduct remote method.
	        mout.writeRequestHeader(classPacket,
                    "setLoopCount",false);

	        // writes parameter data and flush all data to a host.
	        mout.writeInt(playerId);
	        // Written after the id, in the order the host reads them.
	        mout.writeInt(count);
	        mout.flush();
	        	        
	        // read response header from a host.
	        min.readResponseHeader();
	        // check if error is occured at the other side(host).
	        if (min.isError()) {
	            // if error occurs during remote invocation, throw it.
	            throw new RuntimeException(min.getErrorClassName() + ":" +
		                                       min.getErrorMsg());
            }
        	return; 
	    } catch (Exception ex) {
	        System.out.println("MMA  : Exception during remote invocation");
	        System.out.flush();
	        ex.printStackTrace();
	        // Host errors reach the caller as RuntimeException, while other failures are only
	        // printed.
	        if( ex instanceof RuntimeException){
              throw (RuntimeException)ex;
            }
	        return;
	    } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * Adds player listener
     * 
     * @param playerListener
     */
    public void addPlayerListener(javax.microedition.media.PlayerListener playerListener) {
        chkClosed(false);
        // Null and duplicate listeners are ignored, so each listener appears at most once.
        if (playerListener != null && !listeners.contains(playerListener)) {
            listeners.addElement(playerListener);
        }
    }

    /**
     * Removes player listener
     * 
     * @param playerListener
     */
    public void removePlayerListener(javax.microedition.media.PlayerListener playerListener) {
        chkClosed(false);
        // Removing a null or unknown listener does nothing.
        if (playerListener != null && listeners.contains(playerListener)) {
            listeners.removeElement(playerListener);
        }
    }

    /**
     * Gets all the control objects
     * 
     * @return Control []
     */
    public javax.microedition.media.Control[] getControls() {
        // Rejects CLOSED and UNREALIZED.
        chkClosed(true);
        // One entry per supported name, in the order of supportedControls. Every name must be a
        // key in allControls.
        Control[] controls = new Control[supportedControls.length];
        for (int i = 0; i < controls.length; ++i) {
            // Reuses the cached instance if one exists, so the result shares objects with
            // getControl.
            int ct = ((Integer) allControls.get(supportedControls[i])).intValue();
            controls[i] = getControl(ct);
        }
        return controls;
    }

    /**
     * Gets the control object of the certain control type with the given name
     * 
     * @param controlType
     * @return Control
     */
    public Control getControl(String controlType) {
        // Null is rejected before the state check, so it fails even on a closed player.
        if (controlType == null) {
            throw new IllegalArgumentException("controlType is null");
        }
        chkClosed(true);
        String packageName = "javax.microedition.media.control.";
        // Accepts both the short and the fully qualified form. For example,
        // "javax.microedition.media.control.VolumeControl" becomes "VolumeControl".
        if (controlType.startsWith(packageName)) {
            controlType = controlType.substring(packageName.length());
        }
        Control cntrl = null;
        // A name that is not in the supported list returns null, even if the config knows it.
        for (int i = 0; i < supportedControls.length; ++i) {
            if (supportedControls[i].equals(controlType)) {
                int ct = ((Integer) allControls.get(controlType)).intValue();
                cntrl = getControl(ct);
                break;
            }
        }
        return cntrl;
    }

    /**
     * Gets the control object of the certain control type with the given number
     * 
     * @param controlNumber
     * @return Control
     */
    public Control getControl(int controlNumber) {
        // Cached per id, so every call for the same id returns the same control object.
        Integer ctrlID = new Integer(controlNumber);
        if (currentControlSet.containsKey(ctrlID)) {
            return (Control) currentControlSet.get(ctrlID);
        }
        Control control = null;
        // Ids are single-bit values. An id with no case, such as 256 or 3, returns null and is not
        // cached.
        switch (controlNumber) {
            case 1:
                    control = new SVolumeControl(playerId);
                break;
            case 2:
                    control = new SStopTimeControl(playerId);
                break;
            case 4:
                    control = new STempoControl(playerId);
                break;
            case 8:
                    control = new SMIDIControl(playerId);
                break;
            case 16:
                    control = new SPitchControl(playerId);
                break;
            case 32:
                    control = new SToneControl(playerId);
                break;
            case 64:
                    control = new SVideoControl(playerId);
                break;
            case 128:
                    control = new SFramePositionControl(playerId);
                break;
            case 512:
                    control = new SRateControl(playerId);
                break;
            case 1024:
                    control = new SRecordControl(playerId);
                break;
            default:
                break;
        }
        if (control != null) {
            currentControlSet.put(ctrlID, control);
        }
        return control;
    }

    /**
     * Controls already cached keep the id they were built with, so they still address the previous
     * player id.
     */
    public void setPlayerId(int id) {
        playerId = id;
    }

    public int getPlayerId() {
        return playerId;
    }

    /**
     * Check if the player is closed (or, when requested, unrealized),
     * used to maintain the exception when some of the methods are called.
     */
    protected void chkClosed(boolean unrealized){
        // Each getState is a host round trip, so this can cost up to three calls. If the host call
        // fails, getState returns 0 (CLOSED), and this throws.
        if ( getState() == Player.CLOSED || 
             ( unrealized && getState() == Player.UNREALIZED ) ) {
            // Cleared before throwing, so a player seen as closed or unrealized loses its started
            // mark for setTimeBase.
            this.startedForTimeBase = false;
            throw new IllegalStateException("Can't invoke the method at the " + 
            ( getState() == Player.CLOSED ? "closed" : "unrealized" ) + " state");
        }
    }
}
