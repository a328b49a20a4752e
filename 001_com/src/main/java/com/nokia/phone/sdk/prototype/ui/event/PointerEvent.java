/*
 * Carries a pointer event's type code and position in public fields, which the constructor sets
 * and widgets read directly.
 */
package com.nokia.phone.sdk.prototype.ui.event;

import com.nokia.phone.sdk.prototype.geometry.Point;

/**
 * A pointer event at a point. Widgets read the type as 0 pressed, 1 released and 3 dragged; a 0 or 2
 * goes to the child under the point, a 1 or 3 to the child that took the press.
 */
public class PointerEvent extends InputEvent {
    public int type;
    public Point point;

    public PointerEvent(int type, Point point) {
        this.type = type;
        this.point = point;
    }
}
