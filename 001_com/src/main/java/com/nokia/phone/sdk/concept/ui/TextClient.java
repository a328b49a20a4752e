/*
 * Declares what a text-editing component exposes: its text handler, current and allowed input
 * modes, constraints, the display it is shown on, word, sentence and entry state, key entry, and a
 * timed input-mode display.
 */
package com.nokia.phone.sdk.concept.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public interface TextClient {

  void setTextHandler(TextHandler handler);

  void setInputMode(String mode);

  String getInputMode();

  void setAllowedModes(String[] modes);

  String[] getAllowedModes();

  int getConstraints();

  boolean setConstraints(int constraints);

  Display getDisplay();

  void setCurrent(Displayable disp, Display display);

  boolean isNewWord();

  boolean isNewSentence();

  boolean isNewInputEntry();

  void keyEntered(int keyCode);

  void showInputMode(int timeout);
}
