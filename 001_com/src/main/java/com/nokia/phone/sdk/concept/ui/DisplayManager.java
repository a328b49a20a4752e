/*
 * Declares the display-wide controller, which takes the same events as a display plus calls to
 * create displays for MIDlets, activate and deactivate them, let a caller preempt the screen with
 * a Displayable and later give it back, and suspend, resume, kill or shut down displays.
 */
package com.nokia.phone.sdk.concept.ui;

import com.sun.midp.lcdui.MIDletEventListener;
import com.sun.midp.lcdui.SystemEventListener;
import com.sun.midp.security.SecurityToken;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public interface DisplayManager extends DisplayEvents {

  void addSystemEventListener(SystemEventListener listener);

  void activate(MIDletEventListener parentEvtListener, MIDlet ownerEvtListener);

  void deactivate(MIDlet proxyListener);

  /**
   * The returned object is the handle that donePreempting takes; the call may wait and so can end
   * with InterruptedException.
   */
  Object preemptDisplay(SecurityToken token,
      MIDletEventListener requestor, Displayable d,
      boolean appMustBeActive) throws InterruptedException;

  void donePreempting(Object preemptHandle);

  void releaseSystemEventListener(SystemEventListener list);

  void suspendAll();

  void resumeAll();

  void shutdown();

  void suspendCurrent();

  void resumePrevious();

  void killCurrent();

  void screenChange(Display disp, Displayable current);

  void initSecurityToken(SecurityToken token);

  Image getTrustedMIDletIcon();

  DisplayAccess createDisplay(SecurityToken token, MIDlet m);

}
