/*
 * Holds GDI images in a static array indexed by image type, growing the array when a type falls
 * past its end.
 */
package com.nokia.phone.sdk.concept.ui;

import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;

public class ImageBank {

  public static final int MIDLET_ICON = 1;

  public static final int SUITE_ICON = 2;

  private static GDIImage[] images = new GDIImage[5];

  public static void storeImage(GDIImage img, int type) {
    // Growth adds five slots and copies old entries to the same indexes; for example, length 5 and
    // type 7 give length 10.
    if (type >= images.length) {
      GDIImage[] tmp = new GDIImage[images.length + 5];
      System.arraycopy(images, 0, tmp, 0, images.length);
      images = tmp;
    }
    images[type] = img;
  }

  /**
   * Returns null for a type never stored.
   */
  public static GDIImage getImage(int type) {
    return images[type];
  }

}
