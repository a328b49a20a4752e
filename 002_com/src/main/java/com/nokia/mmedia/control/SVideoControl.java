/*
 * Implements the MMAPI video control as a local proxy: nearly every query or setting is sent as a
 * request to the remote MMAManager class over a pooled mirror connection, while display position
 * and visibility are kept here or handed to a UI interceptor. The constructor gets a frame image
 * and an interceptor from the static MMCreator factory. initDisplayMode must run once before most
 * other methods, because checkState rejects calls while initMode is still -1. Each remote call
 * reserves connection 1, writes the header and the player id, flushes, reads the response header
 * and releases the connection in finally. Remote failures are logged and swallowed, so getters
 * then return 0 or null.
 */
package com.nokia.mmedia.control;

import com.nokia.mmedia.MMAConfigAccess;
import com.nokia.mmedia.PlayerTable;
import com.nokia.mmedia.SimulatorPlayer;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class SVideoControl implements VideoControl {

   /**
    * Remote class named in every request header; the method name passed with it selects the
    * operation on the other side.
    */
   protected static final String classPacket = "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager";

   /**
    * Written as the first int of every request, right after the header, so the remote side can
    * find the matching player.
    */
   protected int playerId;

   //The current x & y position of video
   protected int displayX, displayY;
   
   /**
    * Position saved on entering full screen and restored on leaving it; both stay 0 until full
    * screen is first turned on.
    */
   private int oldDisplayX, oldDisplayY;
   //Set to true if video is to be visible else false
   protected boolean isVisible;

   /**
    * Built in the constructor; initDisplayMode casts it to PlayerListener, so the created object
    * must implement that interface or a ClassCastException follows.
    */
   protected UIInterceptor currentInterceptor;

   /**
    * Looked up by id in PlayerTable; initDisplayMode registers the interceptor on it as a
    * listener.
    */
   protected SimulatorPlayer currentPlayer;

   //The Frame on which the video is to be displayed
   protected Image fimg;

   //The display mode for video in DC or LCDUI mode
   protected int initMode;

   //The encoding to be used for getSnapshot
   private String default_format;

   //Factory class for SVideoControl
   static MMCreator mmc;

   /**
    * setMMCreator must already have been called, because mmc is dereferenced here and a null
    * factory gives a NullPointerException.
    */
   public SVideoControl(int playerID) {

      playerId = playerID;
      // -1 marks "no display mode yet"; it is the value checkState tests.
      initMode = -1;
      currentPlayer = PlayerTable.getInstance().getPlayer(playerID);

      // The frame image is created first because the interceptor is built around it.
      fimg = mmc.createVideoFrameImage(playerId, new SVideoMgmtProxy());
      currentInterceptor = mmc.createLCDUIInterceptor(fimg, this, new SVideoMgmtProxy());
   }

   /**
    * Only the first non-null creator is kept; later calls are ignored while mmc is set.
    */
   public static final void setMMCreator(MMCreator creator) {
      if(mmc == null) {
         mmc = creator;
      }
   }
   /**
    * Gets the interceptor for this VideoControl.
    * @return the interceptor for this VideoControl.
    */

   public UIInterceptor getInterceptor() {
      return currentInterceptor;
   }

   /**
    * Checks that initDisplayMode has been called
    */

   private void checkState() {
      // Guards every method that needs a display mode; getDisplayX, getDisplayY and the source
      // size getters skip it.
      if (initMode == -1) {
         throw new IllegalStateException("initDisplayMode not called yet");
      }
   }

   public synchronized Object initDisplayMode(int mode, Object arg) {
      // The mode can be set only once per control; a second call fails even with the same mode.
      if(initMode != -1) {
         throw new IllegalStateException("mode already set");
      }
      if((mode != USE_DIRECT_VIDEO) && (mode != USE_GUI_PRIMITIVE)) {
         throw new IllegalArgumentException("unsupported mode");
      }
      // For USE_DIRECT_VIDEO a null arg also fails here, since null is not an instance of Canvas.
      if((mode == USE_DIRECT_VIDEO) && !(arg instanceof Canvas)) {
         throw new IllegalArgumentException("container needs to be a Canvas");
      }


      MirrorConnection mcon = null;
      try {
          mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
          mcon.reserve();
          final MirrorInputStream min = mcon.getMirrorInput();
          final MirrorOutputStream mout = mcon.getMirrorOutput();
          mout.writeRequestHeader(classPacket, "initDisplayMode", false);
          mout.writeInt( playerId );
          mout.writeInt( mode );
          // The four zero ints fill the remaining request fields; the remote side expects six ints
          // after the header.
          mout.writeInt( 0 );
          mout.writeInt( 0 );
          mout.writeInt( 0 );
          mout.writeInt( 0 );
          mout.flush();
          // Process the response header
          min.readResponseHeader();
          // This RuntimeException is caught by the catch below, so a remote error is only logged
          // and initMode is still set afterwards.
          if (min.isError()) {
              throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
          }
      } catch (Exception ex) {
          System.out.println("Exception during remote invocation");
          System.out.flush();
          ex.printStackTrace();
      } finally {
          if(mcon != null) mcon.release();
      }
      // Set after the remote call so that setVisible, called below in GUI mode, passes checkState.
      this.initMode = mode;
      currentPlayer.addPlayerListener((PlayerListener)currentInterceptor);

      Object ret = null;

      if (mode == USE_GUI_PRIMITIVE) {
         // In GUI mode the returned Item wraps the same frame image, and the interceptor is told
         // to target it before being made visible.
         Item item=mmc.createVideoFrameItem(fimg, new SVideoMgmtProxy());
         ret = item;
         currentInterceptor.notifyTargetChange(item);
         setVisible(true);
      }
      else if (mode == USE_DIRECT_VIDEO) {
         if(arg==null) {
            throw new IllegalArgumentException("Null target not supported in USE_DIRECT_VIDEO");
         }
         if(!(arg instanceof Canvas)) {
            throw new IllegalArgumentException("Target must be javax.microedition.lcdui.Canvas Implementation in USE_DIRECT_VIDEO");
         }
         if(arg==null) {
            System.out.println("VideoControl.initDisplayMode(USE_DIRECT_VIDEO, Object)");
            System.out.println("--- Target displayable required but was not provided");
            throw new IllegalArgumentException("Target cannot be null");
         }
         // In direct mode the Canvas itself becomes the interceptor target and null is returned to
         // the caller.
         currentInterceptor.notifyTargetChange(arg);
      }
      return ret;
   }

   public synchronized void setDisplayLocation(int x, int y) {
        checkState();
      // In USE_GUI_PRIMITIVE mode the location is ignored, but checkState still throws if no mode
      // was set.
      if(initMode==USE_DIRECT_VIDEO) {
         this.displayX = x;
         this.displayY = y;
      }
   }

   public synchronized int getDisplayX() {
      // Reads the local field only; no remote call is made, so the value is 0 until a location is
      // set.
      return displayX;
   }

   public synchronized int getDisplayY() {
      return displayY;
   }

   public synchronized void setVisible(boolean visible) {
      checkState();
        // Visibility is applied only through the interceptor; nothing is sent to the remote side.
        if(currentInterceptor == null) return;

        currentInterceptor.setVisible(visible);
   }

   public synchronized void setDisplaySize(int width, int height) throws MediaException {
      checkState();
      // Zero or negative sizes are rejected before any connection is taken; for example 0 by 120
      // throws at once.
      if(width <1   || height <1)
         throw new IllegalArgumentException("Invalid size");
      MirrorConnection mcon = null;
      try {
         mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
         mcon.reserve();
         final MirrorInputStream min = mcon.getMirrorInput();
         final MirrorOutputStream mout = mcon.getMirrorOutput();
         mout.writeRequestHeader(classPacket, "setDisplaySize", false);
         mout.writeInt(playerId);
         mout.writeInt(width);
         mout.writeInt(height);
         mout.flush();
         min.readResponseHeader();
         if (min.isError()) {
            throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
         }
      } catch(Exception ex) {
         System.out.println("Exception during remote invocation");
         System.out.flush();
         ex.printStackTrace();
      } finally {
         if(mcon != null) mcon.release();
      }
   }

   public synchronized void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
      checkState();
      // Example: at (20, 30), turning full screen on saves (20, 30) and moves to (0, 0); turning
      // it off restores (20, 30). Turning it off twice restores the same saved point again.
      if (fullScreenMode) {
       //save the previous co-ordinates for later restore
         oldDisplayX = displayX;
         oldDisplayY = displayY;
         displayX = 0;
         displayY = 0;
      }
      else {
         displayX = oldDisplayX;
         displayY = oldDisplayY;
      }

      // Without an interceptor the local coordinates are still updated, but no remote request is
      // sent.
      if (currentInterceptor == null) return;
      MirrorConnection mcon = null;
      try {
         mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
         mcon.reserve();
         final MirrorInputStream min = mcon.getMirrorInput();
         final MirrorOutputStream mout = mcon.getMirrorOutput();
         mout.writeRequestHeader(classPacket, "setDisplayFullScreen", false);
         mout.writeInt(playerId);
         mout.writeBoolean(fullScreenMode);         
         // The interceptor decides how many ints follow the boolean; each is written in array
         // order after it.
         int[] coords = currentInterceptor.getFullScreenCoords();

         //Send the full-screen co-ordinates reported by the interceptor

         for(int i = 0; i < coords.length; ++i) {
            mout.writeInt(coords[i]);
         }
         mout.flush();
         min.readResponseHeader();
         if (min.isError()) {
            throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
         }
      } catch (Exception ex) {
         System.out.println("Exception during remote invocation");
         System.out.flush();
         ex.printStackTrace();
      } finally {
         if(mcon != null) mcon.release();
      }
   }

   /**
    * No checkState here, so the source size can be queried before a display mode is chosen; 0 is
    * returned if the call fails.
    */
   public synchronized int getSourceWidth() {
      MirrorConnection mcon = null;
      int result = 0;
      try {
         mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
         mcon.reserve();
         // Create the mirror connection and send the request downstream
         final MirrorInputStream min = mcon.getMirrorInput();
         final MirrorOutputStream mout = mcon.getMirrorOutput();
         mout.writeRequestHeader(classPacket, "getSourceWidth", false);
         mout.writeInt(playerId);
         mout.flush();
         // Process the response header
         min.readResponseHeader();
         if (min.isError()) {
            throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
         }

         result = min.readInt();
      } catch(Exception ex) {
         System.out.println("Exception during remote invocation");
         System.out.flush();
         ex.printStackTrace();
      } finally {
         if(mcon != null) mcon.release();
      }
      return result;
   }

   /**
    * Same request shape as getSourceWidth; only the method name in the header differs.
    */
   public synchronized int getSourceHeight() {
      MirrorConnection mcon = null;
      int result = 0;
      try {
         mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
         mcon.reserve();
         // Create the mirror connection and send the request downstream
         final MirrorInputStream min = mcon.getMirrorInput();
         final MirrorOutputStream mout = mcon.getMirrorOutput();
         mout.writeRequestHeader(classPacket, "getSourceHeight", false);
         mout.writeInt(playerId);
         mout.flush();
         // Process the response header
         min.readResponseHeader();
         if (min.isError()) {
            throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
         }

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
    * Unlike the source size getters, the display size requires a display mode; the value comes
    * from the remote side, not from local fields.
    */
   public synchronized int getDisplayWidth() {
      checkState();
      MirrorConnection mcon = null;
      int result = 0;
      try {
         mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
         mcon.reserve();
         // Create the mirror connection and send the request downstream
         final MirrorInputStream min = mcon.getMirrorInput();
         final MirrorOutputStream mout = mcon.getMirrorOutput();
         mout.writeRequestHeader(classPacket, "getDisplayWidth", false);
         mout.writeInt(playerId);
         mout.flush();
         // Process the response header
         min.readResponseHeader();
         if (min.isError()) {
            throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
         }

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
    * Returns 0 when the remote call fails, so a caller cannot tell a failure from a zero height.
    */
   public synchronized int getDisplayHeight() {
      checkState();
      MirrorConnection mcon = null;
      int result = 0;
      try {
         mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
         mcon.reserve();
         // Create the mirror connection and send the request downstream
         final MirrorInputStream min = mcon.getMirrorInput();
         final MirrorOutputStream mout = mcon.getMirrorOutput();
         mout.writeRequestHeader(classPacket, "getDisplayHeight", false);
         mout.writeInt(playerId);
         mout.flush();
         // Process the response header
         min.readResponseHeader();
         if (min.isError()) {
            throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
         }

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

   public synchronized byte[] getSnapshot(String imageType) throws MediaException {
      checkState();
        // Reloaded on every call, so a config change applies to the next snapshot; a null
        // imageType falls back to it.
        default_format = MMAConfigAccess.getCurrentConfig().getDefaultSnapshotEncoding();
        imageType = imageType==null?default_format:imageType;
        // Only the suffix is tested; for example "encoding=jpeg" passes and "encoding=gif" throws
        // MediaException without any remote call.
        if(imageType.endsWith("png") || imageType.endsWith("bmp") || imageType.endsWith("jpeg")) {
            MirrorConnection mcon = null;
            byte[] result = null;
         try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            // Create the mirror connection and send the request downstream
            final MirrorInputStream min = mcon.getMirrorInput();
            final MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "getSnapshot", false);
            mout.writeInt(playerId);
            mout.writeUTF(imageType);
            mout.flush();
            // Process the response header
            min.readResponseHeader();
            if (min.isError()) {
               throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }

            // The byte array is whatever the remote side encoded; result stays null if any step
            // above fails.
            result = min.readByteArray();
         } catch(Exception ex) {
            System.out.println("MMA : " + getClass().getName() + "Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
         } finally {
            if(mcon != null) mcon.release();
         }
         return result;
        } else {
            throw new MediaException("not supported format");
        }
    }

    /**
     * Parses the integer after a matching prefix; tok "width=160" with prop "width=" gives 160,
     * while "width=abc" or a non-matching token gives def.
     */
    private int tryParam(String tok, String prop, int def) {
        if(tok.startsWith(prop)) {
            tok = tok.substring(prop.length(), tok.length());
            try {
                return Integer.parseInt(tok);
            } catch(Exception e) {}
        }
        return def;
    }
}
