/*
 * Declares the event callbacks a display receives: commands, pointer and key input, region
 * repaints on a layer, item invalidation and state changes, painting suspend and resume, and
 * input-method text.
 */
package com.nokia.phone.sdk.concept.ui;

import javax.microedition.lcdui.Item;

public interface DisplayEvents {

  void commandAction(int command);

  void pointerEvent(int pointerId, int x, int y);

  void keyEvent(int name,int keySymbol);
  
  void repaint(int x, int y, int width, int height, Object layer);

  void callSerially();

  void callInvalidate(Item item);

  void callItemStateChanged(Item item);

  void suspendPainting();

  void resumePainting();

  void inputMethodEvent(String text);


}
