package com.nokia.mmedia.control;

import com.nokia.phone.sdk.concept.ui.UIInterceptor;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Makes the lcdui objects a video control shows its frames through. The lcdui package supplies
 * the implementation (installed with SVideoControl.setMMCreator), since the video frame image,
 * item and interceptor need its package-private parts.
 */
public interface MMCreator {

    /**
     * Creates the image the player's video frames are drawn into.
     */
    Image createVideoFrameImage(int playerId, Object mgrProxy);

    /**
     * Creates the interceptor that places the frame image on its target (a Canvas or the video
     * item). The result is also a PlayerListener of the video player.
     */
    UIInterceptor createLCDUIInterceptor(Object vfImage, SVideoControl vc, Object mpCallback);

    /**
     * Creates the Form item that shows the frame image.
     */
    Item createVideoFrameItem(Image vfImage, Object mgrProxy);
}
