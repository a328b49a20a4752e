package com.nokia.phone.sdk.concept.ui;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

/**
 * The Device Class
 * 
 * This class allows access to Device specific features that aren't
 * in MIDP.
 */

public class Device {
  /**
   * Mirror-side class name that every request in this class is addressed to.
   */
  private static String DEVICE_PATH = "com.nokia.phone.sdk.concept.mirrors.lcdui.Device";

  // virtual key codes
  
  public static final int KEYCODE_UP = -1; 
  public static final int KEYCODE_DOWN = -2;
  public static final int KEYCODE_LEFT = -3;
  public static final int KEYCODE_RIGHT = -4;
  public static final int KEYCODE_SELECT = -5;
  /**
   * These colours start at 0 and are overwritten by the capability query below; if that query
   * fails they stay 0.
   */
  public static int BG_COLOR = 0;
  public static int BG_H_COLOR = 0;
  public static int FG_COLOR = 0;
  public static int FG_H_COLOR = 0;
  public static int BORDER_COLOR = 0;
  public static int BORDER_H_COLOR = 0;
  
  /**
   * Stored as short, so a reported size above 32767 wraps when cast.
   */
  private static short displayWidth;

  private static short displayHeight;

  private static boolean isColor;

  private static int numColors;

  private static int numAlphaLevels;

  private static boolean hasRepeatEvents;

  private static boolean hasPointerEvents;

  private static boolean hasPointerMotionEvents;

  private static boolean isDoubleBuffered;

  /**
   * These share the values of the public KEYCODE_ constants for the five navigation keys; the rest
   * are package-only.
   */
  static final int KEY_UP = -1;
  static final int KEY_DOWN = -2;
  static final int KEY_LEFT = -3;
  static final int KEY_RIGHT = -4;
  static final int KEY_SELECT = -5;
  static final int KEY_SOFT1 = -6;
  static final int KEY_SOFT2 = -7;
  static final int KEY_CLEAR = -8;
  static final int KEY_SEND = -10;
  static final int KEY_END = -11;
  static final int KEY_POWER = -12;
  static final int KEY_INVALID = 0;

  static {
    // query the device capabilities
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    
    // Runs once, when the class is first used. On any failure the stack trace is printed and every
    // capability keeps its Java default of 0 or false.
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      // Request order is fixed: target header, then arguments, then flush, then the response
      // header before any result is read.
      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "getDeviceInfo",
          false));
      outStream.flush();
      in.readResponseHeader();       
      int[] props = in.readIntArray();

      
      // Reply layout: 0 width, 1 height, 2 background, 3 bit depth, 4 colour flag, 5 to 8 event
      // and buffering flags, 9 to 13 colours, 14 alpha levels. A flag counts as set only when it
      // is exactly 1.
      displayWidth = (short) props[0];
      displayHeight = (short) props[1];
      BG_COLOR = props[2];
      // Turns bit depth into a colour count, e.g. 8 gives 256 and 16 gives 65536.
      numColors = 1 << props[3];
      isColor = (props[4] == 1);
      hasPointerEvents = (props[5] == 1);
      hasPointerMotionEvents = (props[6] == 1);
      hasRepeatEvents = (props[7] == 1);
      isDoubleBuffered = (props[8] == 1);
      FG_COLOR = props[9];
      BG_H_COLOR = props[10];
      FG_H_COLOR = props[11];
      BORDER_COLOR = props[12];
      BORDER_H_COLOR = props[13];
      numAlphaLevels = props[14];
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Released in finally so the pooled connection is handed back even when the exchange throws.
      conn.release();
    }
  }
  
  Device() {
  }
  
  /**
   * Returns a new Graphics object sized to the display.
   * 
   * @return a Graphics object created by the implementation.
   */
  public static GDIGraphics getGraphics() {
    // Sized from the values read at class load, or 0 by 0 if that query failed.
    return new GDIGraphics(displayWidth, displayHeight);
  }

  /**
   * Returns the width of the display in pixels
   * 
   * @return the width of the display in pixels
   */
  public static int getDisplayWidth() {
    return displayWidth;
  }

  /**
   * Returns the height of the display in pixels
   * 
   * @return the height of the display in pixels
   */
  public static int getDisplayHeight() {
    return displayHeight;
  }

  /**
   * Returns <code>true</code> if the Device implementation supports color,
   * <code>false</code> otherwise.
   * 
   * @see #numColors() numColors()
   * 
   * @return <code>true</code> if the Device implementation supports color,
   *         <code>false</code> otherwise
   */
  public static boolean isColor() {
    return isColor;
  }

  /**
   * Returns the number of pure colors supported by the Display, computed as
   * 2^bitDepth from the bit depth reported by the device.
   * 
   * @return the number of pure colors supported by the Display.
   */
  public static int numColors() {
    return numColors;
  }

  /**
   * Returns the number of levels of transparency supported by the Display, as
   * reported by the device.
   * 
   * @return the number of levels of transparency supported by the Display.
   */
  public static int numAlphaLevels() {
    return numAlphaLevels;
  }

  /**
   * Returns <code>true</code> if the implementation generates repeat events,
   * <code>false</code> otherwise.
   * 
   * @return <code>true</code> if the implementation generates repeat events,
   *         <code>false</code> otherwise.
   * 
   * @see Canvas#keyRepeated(int) Canvas.keyRepeated()
   */
  public static boolean hasRepeatEvents() {
    return hasRepeatEvents;
  }

  /**
   * Returns <code>true</code> if the implementation generates pointer events,
   * <code>false</code> otherwise.
   * 
   * @return <code>true</code> if the implementation generates pointer events,
   *         <code>false</code> otherwise.
   * 
   * @see Canvas#pointerPressed(int,int) Canvas.pointerPressed()
   * @see Canvas#pointerReleased(int,int) Canvas.pointerReleased()
   * @see Canvas#pointerDragged(int,int) Canvas.pointerDragged()
   */
  public static boolean hasPointerEvents() {
    return hasPointerEvents;
  }

  /**
   * Returns <code>true</code> if the implementation generates pointer motion
   * events (i.e. <code>pointerMoved</code>), <code>false</code> otherwise.
   * 
   * @return <code>true</code> if the implementation generates pointer motion
   *         events (i.e. <code>pointerMoved</code>), <code>false</code>
   *         otherwise.
   * 
   * @see Canvas#pointerReleased(int,int) Canvas.pointerReleased()
   */
  public static boolean hasPointerMotionEvents() {
    return hasPointerMotionEvents;
  }

  /**
   * Returns <code>true</code> if the implementation provides double buffering,
   * <code>false</code> otherwise.
   * 
   * @return <code>true</code> if the implementation provides double buffering,
   *         <code>false</code> otherwise.
   */
  public static boolean isDoubleBuffered() {
    return isDoubleBuffered;
  }

  /**
   * Returns the system key code for the system defined key.
   * 
   * @param key -
   *            the system defined key
   * 
   * @return the key, -1 on failure
   * 
   */
  public static int getSystemKey(int key) {
    // Stays -1 unless a reply is read; any exception is printed and swallowed.
    int retVal = -1;

    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "getSystemKey",
          false));
      outStream.writeInt(key);
      outStream.flush();
      in.readResponseHeader();
      retVal = in.readInt();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      conn.release();
    }
    return retVal;
  }

  /**
   * Returns the virtual key code (not the vendor-specific keycode) of a
   * particular game action. Returns -1 if the device could not be queried.
   * 
   * @param gameAction -
   *            the abstract game action that should be mapped to a concrete key
   * 
   * @return the virtual key code
   * 
   * @throws IllegalArgumentException -
   *             If the device reports an error for the game action
   * 
   * @see #getGameAction
   * @see Device#KEYCODE_UP
   * @see Device#KEYCODE_DOWN
   * @see Device#KEYCODE_LEFT
   * @see Device#KEYCODE_RIGHT
   * @see Device#KEYCODE_SELECT
   */

  public static int getKeyCode(int gameAction) {
    int retVal = -1;

    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "getKeyCode",
          false));
      outStream.writeInt(gameAction);
      outStream.flush();
      in.readResponseHeader();

      // Checked before readInt because an error reply carries a message instead of the result.
      if (in.isError()) {
        throw new IllegalArgumentException(in.getErrorMsg());
      }

      retVal = in.readInt();
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      conn.release();
    }

    return retVal;
  }

  /**
   * Returns the game action associated with the virtual key which generates the
   * given key code. Returns -1 if the device could not be queried.
   * 
   * @param keyCode -
   *            the keyCode that you wish to find the game action associated
   *            with
   * 
   * @return the abstract game action that is permissible with the given keyCode
   * 
   * @throws IllegalArgumentException -
   *             If keyCode is not a valid virtual key code
   * 
   * @see #getKeyCode
   * @see Device#KEYCODE_UP
   * @see Device#KEYCODE_DOWN
   * @see Device#KEYCODE_LEFT
   * @see Device#KEYCODE_RIGHT
   * @see Device#KEYCODE_SELECT
   */

  public static int getGameAction(int keyCode) {
    int retVal = -1;

    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "getGameAction",
          false));
      outStream.writeInt(keyCode);
      outStream.flush();
      in.readResponseHeader();

      if (in.isError()) {
        throw new IllegalArgumentException(in.getErrorMsg());
      }

      retVal = in.readInt();

    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      conn.release();
    }

    return retVal;
  }

  /**
   * Returns a string for the given keyCode, as reported by the device.
   * Returns an empty string if the device could not be queried.
   * 
   * @param keyCode -
   *            the keycode.
   * 
   * @return the name of the key.
   * 
   * @throws IllegalArgumentException -
   *             If keyCode is not a valid virtual key code
   */

  public static String getKeyName(int keyCode) {
    String retVal = "";
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "getKeyName",
          false));
      outStream.writeInt(keyCode);
      outStream.flush();
      in.readResponseHeader();

      if (in.isError()) {
        throw new IllegalArgumentException(in.getErrorMsg());
      }

      retVal = in.readUTF();

    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      conn.release();
    }

    return retVal;
  }

  /**
   * Layout sizes come from PaneManager, not from the device query.
   */
  public static int getCurrLayoutWidth() {

    return PaneManager.getPaneManager().getCurrentWidth();
  }

  public static int getCurrLayoutHeight() {

    return PaneManager.getPaneManager().getCurrentHeight();
  }

  public static int getDefaultLayoutWidth() {
    return PaneManager.getPaneManager().getDefaultWidth();
  }

  public static int getDefaultLayoutHeight() {
    return PaneManager.getPaneManager().getDefaultHeight();
  }

  public static int getLayoutWidthFor(Object visualObject) {
    return PaneManager.getPaneManager().getWidth(visualObject);
  }

  public static int getLayoutHeightFor(Object visualObject) {
    return PaneManager.getPaneManager().getHeight(visualObject);
  }

  // fire-and-forget request; always reports success
  public static boolean flashBacklight(int duration) {
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      conn.getMirrorInput();

      // Passes true and reads no response, unlike the request-reply calls, which pass false.
      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "flashBacklight",
          true));
      outStream.writeInt(duration);
      outStream.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      conn.release();
    }
   
    return true;
  }
  
  public static boolean vibrate(int duration) {
    boolean retVal = false;
    MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(
        1);
    try {
      conn.reserve();
      MirrorOutputStream outStream = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      outStream.write(MirrorOutputStream.mirrorTargetToBytes(
          DEVICE_PATH, "doVibrate",
          false));
      outStream.writeInt(duration);
      outStream.flush();
      in.readResponseHeader();
      
      // Both an error reply and a failed exchange leave false.
      if (!in.isError()) {
        retVal = in.readBoolean();
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      conn.release();
    }

    return retVal;
  }
  
 
  
}
