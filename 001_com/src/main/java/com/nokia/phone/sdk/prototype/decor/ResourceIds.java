/*
 * Integer ids passed to Theme.getMetric as lookup keys. Only the named ones are read by the code
 * here: ItemState reads the item margins and selection insets, and Frame reads the text box size.
 */
package com.nokia.phone.sdk.prototype.decor;

public interface ResourceIds
{
    /**
     * Both the ITEM_MARGIN and ITEM_SELECTION groups run in the order left, right, top, bottom.
     */
    int ITEM_MARGIN_LEFT = 0x04;
    int ITEM_MARGIN_RIGHT = 0x05;
    int ITEM_MARGIN_TOP = 0x06;
    int ITEM_MARGIN_BOTTOM = 0x07;

    int RESOURCE_132 = 0x84;
    int RESOURCE_133 = 0x85;
    int RESOURCE_134 = 0x86;
    int RESOURCE_135 = 0x87;
    int RESOURCE_136 = 0x88;
    int RESOURCE_137 = 0x89;
    int RESOURCE_138 = 0x8a;
    int RESOURCE_139 = 0x8b;
    int RESOURCE_140 = 0x8c;
    int RESOURCE_141 = 0x8d;

    int RESOURCE_155 = 0x9b;
    int RESOURCE_156 = 0x9c;
    int RESOURCE_157 = 0x9d;

    int RESOURCE_197 = 0xc5;

    int RESOURCE_254 = 0xfe;
    int RESOURCE_255 = 0xff;

    int RESOURCE_287 = 0x11f;
    int RESOURCE_288 = 0x120;

    /**
     * These ids sit directly after ITEM_SELECTION_BOTTOM in numeric order.
     */
    int TEXTBOX_WIDTH = 0x16e;
    int TEXTBOX_HEIGHT = 0x16f;

    int RESOURCE_457 = 0x1c9;

    int ITEM_SELECTION_LEFT = 0x16A;
    int ITEM_SELECTION_RIGHT = 0x16B;
    int ITEM_SELECTION_TOP = 0x16C;
    int ITEM_SELECTION_BOTTOM = 0x16D;

}
