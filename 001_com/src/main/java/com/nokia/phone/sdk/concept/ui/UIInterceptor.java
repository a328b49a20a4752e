/*
 * Contract for a UI layer that is painted onto an LCDUI Graphics, shown or hidden, sized,
 * positioned, and told when its target object changes.
 */
package com.nokia.phone.sdk.concept.ui;

import javax.microedition.lcdui.Graphics;

public interface UIInterceptor {

  void notifyTargetChange(Object target);

  void paint(Graphics g);

  void setVisible(boolean v);

  boolean isVisible();

  void setFullScreen(boolean v);

  int[] getFullScreenCoords();

  void repaint();

  int getWidth();

  int getHeight();

  int setWidth(int w);

  void setUIPosition(int x, int y);

}
