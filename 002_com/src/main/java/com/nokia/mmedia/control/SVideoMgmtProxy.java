/*
 * An empty class whose only member is a no-argument constructor; MMCreator receives its instances
 * as the mgrProxy argument.
 */
package com.nokia.mmedia.control;

/**
 * Token a video control hands to each lcdui object it has created for its player (the frame
 * image, the interceptor and the item), through MMCreator. It carries no state: the video itself
 * is managed by the phone, which draws the frames straight into the frame image.
 */
public class SVideoMgmtProxy {

    public SVideoMgmtProxy() {
    }
}
