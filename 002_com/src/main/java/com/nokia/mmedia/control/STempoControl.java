package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.TempoControl;

/**
 * Stub Implementation of the TempoControl interface. Generates
 * Mirror Protocol calls against the real implementation STempoControl. Both
 * have the same name.
 * @see javax.microedition.media.control.RateControl
 * @see javax.microedition.media.PlayerListener
 */
public class STempoControl extends SRateControl implements TempoControl {

   public STempoControl(int newPlayerId) {
      super(newPlayerId);
   }

    /**
     * The real Implementation of the setTempo method that does not exist here.
     * A Mirror Protocol call is generated which executes the method
     * of a class with the same name on the other side.
     * @returns the tempo set. That is what is expected from the real implementation as well.
     */
   public int setTempo(int millitempo)
   {
        // Clamp the tempo to the range 10000..300000 before sending it
        if(millitempo < 10000)
            millitempo = 10000;
        // For example, 5000 is sent as 10000 and 400000 as 300000. Out-of-range values are
        // clamped, not rejected, so the remote side never receives a value outside the range.
        if(millitempo > 300000)
            millitempo = 300000;
        MirrorConnection mcon = null;
        int result = 0; 
        try {

          mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
          // The connection is reserved before its streams are used. The finally block releases it
          // on every path.
          mcon.reserve();
          // Create the mirror connection and send the request downstream
          final MirrorInputStream min = mcon.getMirrorInput();
          final MirrorOutputStream mout = mcon.getMirrorOutput();          
          mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "setTempo", false);
          mout.writeInt(playerId);
          // The clamped value is what gets sent. The reply carries the tempo actually set, which
          // can differ from the caller's argument.
          mout.writeInt(millitempo);
          mout.flush();
          // Process the response header
          min.readResponseHeader();
          if (min.isError()) {
             throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
          }
            // On any failure, remote or local, the exception is only logged and 0 is returned, so
            // callers see 0 rather than an exception.
            result = min.readInt();
        } catch(Exception ex) {
          System.out.println("MMA : " + getClass().getName() + "Exception during remote invocation");
          System.out.flush();
          ex.printStackTrace();
       } finally {
            if(mcon != null) mcon.release();
        }
        return result;
   }

    /**
     * The real Implementation of the getTempo method that does not exist here.
     * A Mirror Protocol call is generated which executes the method
     * of a class with the same name on the other side.
     * @returns the tempo set. That is what is expected from the real implementation as well.
     */
   public int getTempo()
   {
        MirrorConnection mcon = null;
        int result = 0; 
        try {

          mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
          mcon.reserve();
          // Create the mirror connection and send the request downstream
          final MirrorInputStream min = mcon.getMirrorInput();
          final MirrorOutputStream mout = mcon.getMirrorOutput();          
          mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "getTempo", false);
          mout.writeInt(playerId);
          mout.flush();
          // Process the response header
          min.readResponseHeader();
          if (min.isError()) {
              throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
          }
          // This follows the same contract as setTempo: 0 is returned when the call fails, and no
          // exception reaches the caller.
          result = min.readInt();
        } catch(Exception ex) {
          System.out.println("MMA : " + getClass().getName() + "Exception during remote invocation");
          System.out.flush();
          ex.printStackTrace();
       } finally {
            if(mcon != null) mcon.release();
        }
        return result;
   }

}
