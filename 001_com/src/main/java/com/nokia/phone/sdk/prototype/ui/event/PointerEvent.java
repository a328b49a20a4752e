package com.nokia.phone.sdk.prototype.ui.event;

import com.nokia.phone.sdk.prototype.geometry.Point;

/**
 * A pointer event. The widgets read the type as 0 pressed, 1 released,
 * 2 and 3 as further pointer states (3: dragged), and hit-test the point.
 */
public class PointerEvent extends InputEvent {
    public int type;
    public Point point;

    public PointerEvent(int type, Point point) {
        this.type = type;
        this.point = point;
    }
}
