/*
 * Implements the media-layer factory for video display objects in this package, casting the
 * interface's untyped arguments to the concrete video frame image and management proxy types.
 */
package javax.microedition.lcdui;

import com.nokia.mmedia.control.MMCreator;
import com.nokia.mmedia.control.SVideoControl;
import com.nokia.mmedia.control.SVideoMgmtProxy;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;

class MMCImp implements MMCreator {
    /**
     * Set at construction and copied into every interceptor that createLCDUIInterceptor builds.
     */
    boolean isS90;
    
    MMCImp(boolean isS90) {
        this.isS90 = isS90;
    }
    
    @Override
	public UIInterceptor createLCDUIInterceptor(Object vfImage,
			SVideoControl vc, Object mpCallback) {

		// Arguments of any other type make these casts throw ClassCastException.
		LCDUIVideoInterceptor iujiface = new LCDUIVideoInterceptor(
				(VideoFrameImage) vfImage, vc,
				(SVideoMgmtProxy) mpCallback);
		iujiface.setS90(isS90);
		return iujiface;
	}
    
	@Override
	public Image createVideoFrameImage(int playerId, Object mgrProxy) {
		return new VideoFrameImage(playerId, (SVideoMgmtProxy) mgrProxy);
	}
	
	@Override
	public Item createVideoFrameItem(Image vfImage, Object mgrProxy) {
		
		return new VideoFrameItem((VideoFrameImage) vfImage,
				(SVideoMgmtProxy) mgrProxy);
	}
	
}
