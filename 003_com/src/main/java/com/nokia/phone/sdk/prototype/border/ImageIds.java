/*
 * Holds named integer image ids, each equal to the number in its name, of the kind Component
 * passes to Renderer.getFrameIndex.
 */
package com.nokia.phone.sdk.prototype.border;

public abstract interface ImageIds
{
  public static final int IMAGE_4 = 4;
  public static final int IMAGE_5 = 5;
  public static final int IMAGE_6 = 6;
  public static final int IMAGE_7 = 7;
  public static final int IMAGE_132 = 132;
  public static final int IMAGE_133 = 133;
  public static final int IMAGE_134 = 134;
  public static final int IMAGE_135 = 135;
  public static final int IMAGE_136 = 136;
  public static final int IMAGE_137 = 137;
  public static final int IMAGE_138 = 138;
  public static final int IMAGE_139 = 139;
  public static final int IMAGE_140 = 140;
  public static final int IMAGE_141 = 141;
  public static final int IMAGE_155 = 155;
  public static final int IMAGE_156 = 156;
  public static final int IMAGE_157 = 157;
  public static final int IMAGE_197 = 197;
  public static final int IMAGE_254 = 254;
  public static final int IMAGE_255 = 255;
  public static final int IMAGE_287 = 287;
  public static final int IMAGE_288 = 288;
  public static final int IMAGE_366 = 366;
  public static final int IMAGE_367 = 367;
  public static final int IMAGE_457 = 457;
  /**
   * The values 362 to 365 match the literals Component uses for STATE_2, as IMAGE_4 to IMAGE_7
   * match those for STATE_1; the list is not in numeric order.
   */
  public static final int IMAGE_362 = 362;
  public static final int IMAGE_363 = 363;
  public static final int IMAGE_364 = 364;
  public static final int IMAGE_365 = 365;
}
