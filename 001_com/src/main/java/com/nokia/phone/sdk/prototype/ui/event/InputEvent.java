package com.nokia.phone.sdk.prototype.ui.event;

/**
 * An input event handed to a widget. Widgets take it in
 * <code>handleEvent(InputEvent, int)</code> and <code>dispatchEvent(InputEvent, int)</code>.
 */
public class InputEvent {
}
