/*
 * A single callback for every event a widget reports; events are told apart only by the int code.
 */
package com.nokia.phone.sdk.prototype.widget;

/**
 * Receives the events a widget reports, for example 2 when a press it took
 * has been routed, 3 when it starts one and 4 on a completed click.
 */
public interface ItemListener {
    void onWidgetEvent(Widget widget, int event);
}
