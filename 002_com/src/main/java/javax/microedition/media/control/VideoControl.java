/*
 * Adds video display to GUIControl. The video is placed, sized, shown, hidden or set to full
 * screen; the source and display sizes can be read; and a snapshot can be taken in a named image
 * type. Resizing, full screen and snapshots may throw MediaException.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Controls the display of video.
 */
public interface VideoControl extends GUIControl {

    /** Mode in which the video is drawn directly onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
