/*
 * Implements the MMA volume control by forwarding each call to a remote MMAManager over a pooled
 * mirror connection, naming the target player by the inherited playerId. All four methods follow
 * the same sequence. Each takes connection 1 from the pool, reserves it, writes a request header
 * naming the remote method, then writes the player id and any argument and flushes. It then reads
 * the response header and, except for setMute, one result value. Remote errors become
 * RuntimeExceptions, checked failures are only logged so the default result comes back, and the
 * connection is released in a finally block once obtained.
 */
package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.media.control.VolumeControl;

public class SVolumeControl extends SControl implements VolumeControl{

  /**
   * Every request below sends the inherited playerId as its first argument after the header.
   */
  public SVolumeControl( int newPlayerId ) {
    super( newPlayerId );
  }


  public void setMute( boolean mute ) {
    MirrorConnection mcon = null;
    try {
      // Every method here uses pool slot 1; reserve is paired with the release in the finally
      // block.
      mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
      mcon.reserve();
      MirrorInputStream min = mcon.getMirrorInput();
      MirrorOutputStream mout = mcon.getMirrorOutput();
      mout.writeRequestHeader( "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "setMute", false );
      mout.writeInt( playerId );
      mout.writeBoolean( mute );
      mout.flush();
      // The response header must be read before isError is checked; the remote error class name
      // and message are joined with a colon into the thrown exception.
      min.readResponseHeader();
      if( min.isError() ) {
        throw new RuntimeException( min.getErrorClassName() + ":" + min.getErrorMsg() );
      }
    }
    catch( Exception ex ) {
      System.out.println( "MMA : " + getClass().getName() + "Exception during remote invocation" );
      System.out.flush();
      ex.printStackTrace();
      // Only unchecked exceptions, including the remote error built above, reach the caller;
      // checked ones such as stream failures stop here, so setMute returns normally.
      if( ex instanceof RuntimeException ) {
        throw( RuntimeException ) ex;
      }
    }
    finally {
      // mcon is still null when getConnection itself failed, so release is skipped in that case.
      if(mcon != null) mcon.release();
    }
  }


  public boolean isMuted() {
    MirrorConnection mcon = null;
    boolean result = false;
    try {
      mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
      mcon.reserve();
      MirrorInputStream min = mcon.getMirrorInput();
      MirrorOutputStream mout = mcon.getMirrorOutput();
      mout.writeRequestHeader( "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "isMuted", false );
      mout.writeInt( playerId );
      mout.flush();
      min.readResponseHeader();
      if( min.isError() ) {
        throw new RuntimeException( min.getErrorClassName() + ":" + min.getErrorMsg() );
      }
      // Read only after a clean response header; if a checked exception is swallowed, result stays
      // false.
      result = min.readBoolean();
    }
    catch( Exception ex ) {
      System.out.println( "MMA : " + getClass().getName() + "Exception during remote invocation" );
      System.out.flush();
      ex.printStackTrace();
      if( ex instanceof RuntimeException ) {
        throw( RuntimeException ) ex;
      }
    }
    finally {
      if(mcon != null) mcon.release();
    }
    return result;
  }


  public int setLevel( int level ){
    MirrorConnection mcon = null;
    int result = 0;
    try {
      mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
      mcon.reserve();
      MirrorInputStream min = mcon.getMirrorInput();
      MirrorOutputStream mout = mcon.getMirrorOutput();
      mout.writeRequestHeader( "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "setLevel", false );
      mout.writeInt( playerId );
      // The level is sent unchanged with no range check on this side; the int read back is
      // returned, or 0 when a checked exception was swallowed.
      mout.writeInt( level );
      mout.flush();
      min.readResponseHeader();
      if( min.isError() ) {
        throw new RuntimeException( min.getErrorClassName() + ":" + min.getErrorMsg() );
      }
      result = min.readInt();
    }
    catch( Exception ex ) {
      System.out.println( "MMA : " + getClass().getName() + "Exception during remote invocation" );
      System.out.flush();
      ex.printStackTrace();
      if( ex instanceof RuntimeException ) {
        throw( RuntimeException ) ex;
      }
    }
    finally {
      if(mcon != null) mcon.release();
    }
    return result;
  }


  public int getLevel() {
    MirrorConnection mcon = null;
    int result = 0;
    try {
      mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
      mcon.reserve();
      MirrorInputStream min = mcon.getMirrorInput();
      MirrorOutputStream mout = mcon.getMirrorOutput();
      mout.writeRequestHeader( "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager", "getLevel", false );
      mout.writeInt( playerId );
      mout.flush();
      min.readResponseHeader();
      if( min.isError() ) {
        throw new RuntimeException( min.getErrorClassName() + ":" + min.getErrorMsg() );
      }
      // Read after the error check; 0 is returned if a checked exception interrupted the call.
      result = min.readInt();
    }
    catch( Exception ex ) {
      System.out.println( "MMA : " + getClass().getName() + "Exception during remote invocation" );
      System.out.flush();
      ex.printStackTrace();
      if( ex instanceof RuntimeException ) {
        throw( RuntimeException ) ex;
      }
    }
    finally {
      if(mcon != null) mcon.release();
    }
    return result;
  }

}
