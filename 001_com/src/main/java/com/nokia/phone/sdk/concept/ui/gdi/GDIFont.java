/*
 * Client-side font handle whose metrics come from a remote font mirror. Each constructor reserves
 * a pooled MirrorConnection, writes a prebuilt call header and arguments, reads back id, baseline
 * and height, and releases the connection in finally. Width queries send the stored id with the
 * characters over the same round trip. A font whose creation failed keeps id 0, or -1 when its
 * name was not found, and later measurements use that id. getDefaultFont lazily builds one shared
 * proportional font under the class lock.
 */
package com.nokia.phone.sdk.concept.ui.gdi;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import javax.microedition.lcdui.Font;

public class GDIFont {
  private int id;
  private int size;
  private int style;
  private int face;
  private int height;
  private int baseline;
  /**
   * Combined with a method name into each request header below; the headers are built once at
   * class load and reused by every call.
   */
  private static final String MIRROR_PATH =
      "com.nokia.phone.sdk.concept.mirrors.lcdui.Font";
  private static MEMirrorConnectionPool pool =
      MEMirrorConnectionPool.getInstance();
  private static byte[] createFontHdr = MirrorOutputStream.
      mirrorTargetToBytes(MIRROR_PATH, "createFont1", false);
  private static byte[] createDirectFontHdr = MirrorOutputStream.
      mirrorTargetToBytes(MIRROR_PATH, "createFont2", false);
  private static byte[] charsWidthHdr = MirrorOutputStream.
      mirrorTargetToBytes(MIRROR_PATH, "charsWidth", false);
  private static GDIFont defaultFont;

  /**
   * On any exception the stack trace is printed and id, baseline and height keep 0, so the object
   * still exists but measures with id 0.
   */
  public GDIFont(int face, int style, int size) {
    this.face = face;
    this.style = style;
    this.size = size;
    MirrorConnection conn;
    conn = pool.getConnection(1);
    try {
      // Reserved before the streams are used and released in finally, so the connection returns to
      // the pool even when writing or reading fails.
      conn.reserve();
      MirrorOutputStream out = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      out.write(createFontHdr);
      out.writeInt(face);
      out.writeInt(style);
      out.writeInt(size);
      out.flush();
      in.readResponseHeader();
      // The reply is read by position: index 0 is the id, 1 the baseline, 2 the height.
      int[] result = in.readIntArray();
      id = result[0];

      baseline = result[1];
      height = result[2];
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      conn.release();
    }
  }

  public int getID() {
    return id;
  }

  /**
   * Looks a font up by name through createFont2; face, style and size are never set here and stay
   * 0.
   */
  public GDIFont(String name) {
    MirrorConnection conn;
    conn = pool.getConnection(1);
    try {
      conn.reserve();
      MirrorOutputStream out = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();

      out.write(createDirectFontHdr);
      out.writeUTF(name);
      out.flush();
      in.readResponseHeader();
      if (in.isError()) {
        id = -1;
        baseline = 0;
        height = 0;
        // Caught by the catch below, so the constructor returns normally with id -1 and zero
        // metrics rather than failing.
        throw new NullPointerException("Font not found");
      }
      int[] result = in.readIntArray();
      id = result[0];
      baseline = result[1];
      height = result[2];
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      conn.release();
    }
  }

  /**
   * Synchronized so that two first callers cannot both create a font; style 0 and size 0 are
   * Font.STYLE_PLAIN and Font.SIZE_MEDIUM.
   */
  public static synchronized GDIFont getDefaultFont() {
    if (defaultFont == null) {
      defaultFont = new GDIFont(Font.FACE_PROPORTIONAL, 0, 0);
    }
    return defaultFont;
  }

  public int getStyle() {
    return style;
  }

  public int getSize() {
    return size;
  }

  public int getFace() {
    return face;
  }

  public int getHeight() {
    return height;
  }

  public int getBaselinePosition() {
    return baseline;
  }

  public int charWidth(char ch) {
    // Wraps the char in a one-element array with offset 0 and length 1.
    return charsWidth(new char[] {ch}, 0, 1);
  }

  /**
   * Sends the font id, the whole array, offset and len, so slicing happens remotely; a remote
   * error or any exception inside the try yields 0, which callers cannot tell from a zero width.
   */
  public int charsWidth(char[] ch, int offset, int len) throws
      ArrayIndexOutOfBoundsException, NullPointerException {
    MirrorConnection conn;

    conn = pool.getConnection(1);
    try {
      conn.reserve();
      MirrorOutputStream out = conn.getMirrorOutput();
      MirrorInputStream in = conn.getMirrorInput();
      out.write(charsWidthHdr);
      out.writeInt(id);
      out.writeCharArray(ch);
      out.writeInt(offset);
      out.writeInt(len);
      out.flush();
      in.readResponseHeader();
      if (in.isError()) {
        return 0;
      }
      return in.readInt();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
    finally {
      conn.release();
    }
  }

  public int stringWidth(String str) throws NullPointerException {
    // A null str throws at toCharArray, before any connection is taken.
    return charsWidth(str.toCharArray(), 0, str.length());
  }

  public int substringWidth(String str, int offset, int len) throws
      NullPointerException, StringIndexOutOfBoundsException {
    // offset and len are not checked locally; the full string is sent along with them.
    return charsWidth(str.toCharArray(), offset, len);
  }
}
