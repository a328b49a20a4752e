/*
 * Tells the device side that a text box opened or closed by sending a showTextBox request with the
 * flag over a pooled mirror connection, without reading any reply.
 */
package com.nokia.phone.sdk.concept.ui;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

public class TextManager {

  public static void textBoxShown(boolean open) {
    // Starts as null so the finally block skips release when getting the connection throws.
    MirrorConnection conn = null;
    try {
      conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      conn.reserve();
      MirrorOutputStream out = conn.getMirrorOutput();
      conn.getMirrorInput();
      String path = "com.nokia.phone.sdk.concept.mirrors.lcdui.Display";
      // As with flashBacklight in Device, the request is built with true and no response header is
      // read afterwards.
      out.write(MirrorOutputStream.mirrorTargetToBytes(path, "showTextBox",
          true));
      out.writeBoolean(open);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        conn.release();
      }
    }
  }
}
