package com.nokia.phone.sdk.concept.ui;

import com.sun.midp.security.SecurityToken;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * This interface is used by MIDP to access a display.
 */
public interface DisplayAccess extends DisplayEvents {

  /**
   * Get the underlying MIDP Display object.
   * 
   * @return The internal MIDP Display object
   */
  Display getDisplay();

  /**
   * Implementations also receive every DisplayEvents callback.
   */
  void foregroundNotify(boolean enabled);

  boolean wantsForeground();

  int getKeyMask();

  void flush(Displayable d, Image img, int x, int y, int width, int height);

  /**
   * Needs a SecurityToken, as does createDisplay in DisplayManager.
   */
  void setTrustedIcon(SecurityToken token, boolean trusted);

}
