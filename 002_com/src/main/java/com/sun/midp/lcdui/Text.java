/*
 * Four public mutable statics, zero until assigned; readers see whatever colours were last
 * written.
 */
package com.sun.midp.lcdui;

/**
 * The colours text is drawn in: plain and highlighted foreground and background. Display sets
 * them from the device's colours when it is loaded.
 */
public class Text {
    public static int FG_COLOR;
    public static int FG_H_COLOR;
    public static int BG_COLOR;
    public static int BG_H_COLOR;
}
