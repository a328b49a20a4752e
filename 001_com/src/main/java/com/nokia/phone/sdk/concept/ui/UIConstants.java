/*
 * Holds fixed layout and colour values as static members: four-int zone arrays for queries, text
 * boxes, data entry, gauges, wait notes, alerts and choice lines, plus line and icon sizes, colour
 * ints and preferred image sizes. Nothing is computed except the zones that add STATUS_HEIGHT. The
 * colour fields are not final, so any code can reassign them and every later reader sees the new
 * value.
 */
package com.nokia.phone.sdk.concept.ui;

public class UIConstants {
  /**
   * Added to the second entry of TEXTBOX_T1_ZONE (giving 14) and GAUGE_EDIT_T1_ZONE (3 + 14 = 17),
   * so changing it moves both.
   */
  public static final int STATUS_HEIGHT = 14;
  /**
   * Like every zone array here, final fixes only the array reference; its four elements can still
   * be written by any caller, and the change is seen everywhere.
   */
  public static final int[] ALPHANUMERICAL_QUERY_T1_ZONE = {0, 0, 128, 34};
  public static final int[] ALPHANUMERICAL_QUERY_T2_ZONE = {1, 36, 126, 60};
  public static final int[] TEXTBOX_T1_ZONE = {0, STATUS_HEIGHT, 128, 34};
  public static final int[] TEXTBOX_T2_ZONE = {1, 48, 126, 42};
  public static final int[] DATA_ENTRY_T1_ZONE = {0, 4, 127, 34};
  public static final int[] DATA_ENTRY_T2_ZONE = {1, 54, 125, 24};
  public static final int[] GAUGE_EDIT_T1_ZONE = {0, 3 + STATUS_HEIGHT, 128, 34};
  public static final int[] GAUGE_EDIT_G_ZONE = {4, 74, 120, 14};
  public static final int[] GAUGE_EDIT_T2_ZONE = {4, 93, 120, 16};
  public static final int[] GAUGE_EDIT_BORDER_ZONE = {1, 71, 126, 20};

  public static final int[] GAUGE_G_ZONE = {3, 3, 116, 10};
  public static final int[] GAUGE_T_ZONE = {0, 17, 122, 18};
  public static final int[] GAUGE_BORDER_ZONE = {0, 0, 122, 16};
  public static final int[] WAIT_NOTE_G_ZONE = {7, 84, 114, 10};
  public static final int[] ALERT_T_ZONE = {8, 26, 90, 70};
  public static final int[] ALERT_G_ZONE = {100, 25, 21, 36};
  public static final int[] ALERT_G2_ZONE = {110, 90, 9, 5};
  public static final int[] ALERT_BORDER_ZONE = {3, 21, 124, 82};
  /**
   * The ticker variants repeat the plain alert zones with the second value raised by 8 (26 to 34,
   * 25 to 33, 90 to 98, 21 to 29).
   */
  public static final int[] ALERT_TICKER_T_ZONE = {8, 34, 90, 70};
  public static final int[] ALERT_TICKER_G_ZONE = {100, 33, 21, 36};
  public static final int[] ALERT_TICKER_G2_ZONE = {110, 98, 9, 5};
  public static final int[] ALERT_TICKER_BORDER_ZONE = {3, 29, 124, 82};
  public static final int[] ALERT2_T_ZONE = {8, 26, 90, 52};
  public static final int[] ALERT2_G_ZONE = {100, 25, 21, 36};
  public static final int[] ALERT2_GAUGE_ZONE = {7, 83, 114, 14};
  public static final int[] ALERT2_G2_ZONE = {110, 74, 9, 5};
  public static final int[] ALERT2_BORDER_ZONE = {3, 21, 124, 82};
  /**
   * These ticker variants differ from the ALERT2 zones by more than a shift: second values rise by
   * 9 or 6, and some widths change (90 to 89, 21 to 20).
   */
  public static final int[] ALERT2_TICKER_T_ZONE = {8, 35, 89, 52};
  public static final int[] ALERT2_TICKER_G_ZONE = {100, 34, 20, 36};
  public static final int[] ALERT2_TICKER_GAUGE_ZONE = {7, 89, 114, 14};
  public static final int[] ALERT2_TICKER_BORDER_ZONE = {3, 30, 125, 80};
  public static final int[] ALERT2_TICKER_G2_ZONE = {110, 80, 9, 5};

  /**
   * The value 18 also appears literally as the last element of the CHOICE, ITEM and GENERAL_LINE
   * zones; those arrays do not reference this constant, so changing it leaves them as they are.
   */
  public static final int LINE_HEIGHT = 18;
  public static final int LINE_ICON_WIDTH = 18;
  public static final int LINE_ICON_HEIGHT = 18;

  /**
   * The value 0xFF999999 is also held by COLOUR_TRANSPARENCY_MASK.
   */
  public static int COLOUR_BORDERTYPE1_SHADOW_1 = 0xFF999999; //Border, Type 1, shadow color 1
  public static int COLOUR_BORDERTYPE1_SHADOW_2 = 0xFFCCCCCC; //Border, Type 1, shadow color 2
  public static int COLOUR_TRANSPARENT_MASK = 0xFFDD00DD; //transparent mask
  public static int COLOUR_BLACK = 0xFF000003;
  public static int COLOUR_WHITE = 0xFFFFFFFF;
  public static int COLOUR_BACKGROUND_HILIGHT = 0xFF0000FF;
  public static int COLOUR_FOREGROUND_HILIGHT = 0xFFFFFFFF;

  public static int COLOUR_SCHEME_BORDERTYPE1_1 = 0xFF99AADD;
  public static int COLOUR_SCHEME_BORDERTYPE1_2 = 0xFFBBCCEE; //Border, Type 1, Color 2
  public static int COLOUR_SCHEME_BACKGROUND1 = 0xFFCCDDEE;
  public static int COLOUR_SCHEME_BORDERTYPE2_1 = 0xFFAAAA00; //Border, Type 2, Color 1
  public static int COLOUR_BORDERTYPE2_SHADOW_1 = 0xFF777777;
  /**
   * Distinct from COLOUR_TRANSPARENT_MASK (0xFFDD00DD) despite the similar name.
   */
  public static int COLOUR_TRANSPARENCY_MASK = 0xFF999999;
  public static int COLOUR_EDIT_BOX = 0xFFFFFFFF; //Edit boxes
  /**
   * Same values as COLOUR_SCHEME_BORDERTYPE1_1 and _2 but separate fields, so reassigning one
   * scheme leaves the other unchanged.
   */
  public static int COLOUR_SCHEME_BORDERTYPE3_1 = 0xFF99AADD; //Border, Type 3, Color 1
  public static int COLOUR_SCHEME_BORDERTYPE3_2 = 0xFFBBCCEE; //Border, Type 3, Color 2
  public static int COLOUR_BORDERTYPE3_BACKROUND = 0xFFFFFFFF;

  /**
   * Returns its argument unchanged; for example, getIntValue(0xFF000003) yields 0xFF000003.
   */
  public static int getIntValue(int type) {
    return type;
  }

  public static final int[] CHOICE_BOX_ZONE = {0, 0, 18, 18};
  public static final int[] CHOICE_IMG_ZONE = {0, 0, 18, 18};
  public static final int[] CHOICE_TEXT_ZONE = {0, 0, 86, 18};
  public static final int[] CHOICE_IMPL_BOX_ZONE = {0, 0, 18, 18};
  public static final int[] CHOICE_IMPL_IMG_ZONE = {0, 0, 18, 18};
  public static final int[] CHOICE_IMPL_TEXT_ZONE = {0, 0, 86, 18};
  public static final int[] ITEM_LABEL_ZONE = {0, 0, 124, 18};
  public static final int[] ITEM_VALUE_ZONE = {0, 0, 124, 18};
  public static final int[] GENERAL_LINE_ZONE = {0, 0, 124, 18};
  public static final int CHOICE_ITEM_TOP_MARGIN = 5;
  public static final int HILIGHT_SHADOW = 0xFF000000;

  //Best sized images
  public static final int[] BEST_CHOICE_IMG_SIZE = {13, 13};
  public static final int[] BEST_LIST_IMG_SIZE = {44, 36};
  public static final int[] BEST_ALERT_IMG_SIZE = {44, 36};

}
