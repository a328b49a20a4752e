package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.ToneControl;

/**
 * Stub Implementation of the ToneControl interface. Generates
 * Mirror Protocol calls against the real implementation SToneControl. Both
 * have the same name.
 * @see javax.microedition.media.control.ToneControl
 * @see javax.microedition.media.PlayerListener
 */
public class SToneControl extends SControl implements ToneControl {

    public SToneControl(int newPlayerId) {
        super(newPlayerId);
    }

    /**
     * Call through to the real ToneControl.setSequence() method that
     * will execute on the other tier.
     * @param sequence the tone sequence to set.
     */
    public void setSequence(byte[] sequence)
    {
       // A null sequence is rejected locally, before any connection is taken from the pool.
       if(sequence == null) {
          throw new IllegalArgumentException("sequence");
       }
        MirrorConnection mcon = null;
       try {

          mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
          mcon.reserve();
          // Create the mirror connection and send the request downstream
          final MirrorInputStream min = mcon.getMirrorInput();
          final MirrorOutputStream mout = mcon.getMirrorOutput();          
          mout.writeRequestHeader("com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "setSequence", false);
          mout.writeInt(playerId);
          mout.writeByteArray(sequence);
          mout.flush();          
          // Process the response header
          min.readResponseHeader();
          if (min.isError()) {
             // Rethrow remote state and argument errors as their local counterparts
             if (min.getErrorClassName().endsWith("IllegalStateException")) {
                 throw new java.lang.IllegalStateException(min.getErrorMsg());
             } else if (min.getErrorClassName().endsWith("IllegalArgumentException")) {
                 throw new java.lang.IllegalArgumentException(min.getErrorMsg());
             } else {
               // Other remote errors lose their class name here. They are then caught by the
               // generic handler below, which only logs them.
               throw new RuntimeException(min.getErrorMsg());
             }
          }

       } catch(java.lang.IllegalStateException ise) {
          // The two rethrow clauses must come before the generic catch, or these exceptions would
          // be logged instead of reaching the caller.
          throw ise;
       } catch(java.lang.IllegalArgumentException iae) {
          throw iae;
       } catch (Exception ex) {
          System.out.println("MMA : " + getClass().getName() + "Exception during remote invocation");
          System.out.flush();
          ex.printStackTrace();
       } finally {
          if(mcon != null) mcon.release();
       }
    }
   
}
