package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.StopTimeControl;

/**
 * Client-side StopTimeControl that forwards each call to MMAManager on the other tier, naming the
 * player by the id held in SControl.
 */
public class SStopTimeControl extends SControl implements StopTimeControl {

    public SStopTimeControl(int newPlayerId) {
        super(newPlayerId);
    }

    /**
     * Call through to the real StopTime.setStopTime(long time) method that
     * will execute on the other tier.
     * @param stopTime the time to set the media stop time to.
     */
    public void setStopTime(long stopTime)
    {
       MirrorConnection mcon = null;
       try {

          mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
          // The connection stays reserved until the finally block releases it, so every exit path
          // gives it back, including the rethrown exception.
          mcon.reserve();
          // Create the mirror connection and send the request downstream
          final MirrorInputStream min = mcon.getMirrorInput();
          final MirrorOutputStream mout = mcon.getMirrorOutput();          
          mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "setStopTime", false);
          mout.writeInt(playerId);
          mout.writeLong(stopTime);
          mout.flush();
          // Process the response header
          min.readResponseHeader();
          if (min.isError()) {
             // The remote error is matched by the end of its class name, so only an
             // IllegalStateException reaches the caller. Any other remote error is wrapped here
             // and then only logged by the generic catch below.
             if (min.getErrorClassName().endsWith("IllegalStateException")) {
                 throw new IllegalStateException(min.getErrorMsg());
             } else {
               throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
             }
          }

       } catch(java.lang.IllegalStateException ise) {
          throw ise;
       } catch (Exception ex) {
          System.out.println("MMA : " + getClass().getName() + "Exception during remote invocation");
          System.out.flush();
          ex.printStackTrace();
       } finally {
          if(mcon != null) mcon.release();
       }
    }


    /**
     * Call through to the real StopTime.getStopTime() method that
     * will execute on the other tier.
     * @return the media stop time reported by the other tier, or 0 if the call failed
     */
    public long getStopTime()
    {
        MirrorConnection mcon = null;
        long result = 0;
        try {

          mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
          mcon.reserve();
          // Create the mirror connection and send the request downstream
          final MirrorInputStream min = mcon.getMirrorInput();
          final MirrorOutputStream mout = mcon.getMirrorOutput();          
          mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "getStopTime", false);
          mout.writeInt(playerId);
          mout.flush();
          // Process the response header
          min.readResponseHeader();
          if (min.isError()) {
             throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
          }
            // The long is read only after the error check. On any failure the method returns 0.
            result = min.readLong();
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
