/*
 * Stores strings in a static array indexed by text type, growing it five slots at a time when a
 * type is past its end.
 */
package com.nokia.phone.sdk.concept.ui;

public class TextBank {

  public static final int MIDLET_NAME = 0;

  private static String[] texts = new String[5];

  public static void storeText(String text, int type) {
    if (type >= texts.length) {
      String[] tmp = new String[texts.length + 5];
      System.arraycopy(texts, 0, tmp, 0, texts.length);
      texts = tmp;
    }
    texts[type] = text;
  }

  /**
   * Returns null for a type never stored.
   */
  public static String getText(int type) {
    return texts[type];
  }

}
