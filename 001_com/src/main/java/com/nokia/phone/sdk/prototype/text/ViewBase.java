/*
 * Base view with an anchor bit set, an Insets layout made in the constructor, and a static
 * globalFlip switch. ImageWidget and StatefulWidget test globalFlip before changing state.
 * preferredSize delegates to getPreferredSize.
 */
package com.nokia.phone.sdk.prototype.text;

import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.insets.Insets;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class ViewBase extends Widget  {


    public static final int    ANCHOR_START  = 0x0003;

    /**
     * ANCHOR_MASK equals ANCHOR_ALL, 0x30. ANCHOR_START and ANCHOR_CENTER are both 0x03, which is
     * ANCHOR_TOP plus ANCHOR_BOTTOM.
     */
    public static final int    ANCHOR_MASK   = ( ViewBase.ANCHOR_LEFT | ViewBase.ANCHOR_RIGHT);

    public static final int    ANCHOR_TOP    = 0x0001;

    public static final int    ANCHOR_BOTTOM = 0x0002;

    public static final int    ANCHOR_CENTER = 0x0003;

    public static final int    ANCHOR_LEFT   = 0x0010;

    public static final int    ANCHOR_RIGHT  = 0x0020;
    public static final int    ANCHOR_ALL    = (ANCHOR_LEFT | ANCHOR_RIGHT);

    public static  boolean    globalFlip = false;
    // Initialize anchor, and layout on construction.
    public int                      anchor                       = ANCHOR_TOP | ANCHOR_LEFT;

    public Insets layout;

    public ViewBase() {
        super();
        layout = new Insets();
    }

    /** The size a container lays this view out with; ImageWidget and WrappedTextBox measure their content. */
    public Dimension preferredSize() {
        return getPreferredSize();
    }


}
