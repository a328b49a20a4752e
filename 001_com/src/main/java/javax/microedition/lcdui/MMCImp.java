package javax.microedition.lcdui;

import com.nokia.mmedia.control.MMCreator;
import com.nokia.mmedia.control.SVideoControl;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;

/**
 * A dummy media creator that supplies no video UI objects.
 */
class MMCImp implements MMCreator 
{
    /**
     * Constructor.
     * @param isOwnMMAPIqueried : ignored
     */
    MMCImp(boolean isOwnMMAPIqueried) { /* nothing to construct */ }

    /** {@inheritDoc} */
    public Item createVideoFrameItem(Image img, Object bgnd) 
    {
        return null;
    }

    /** {@inheritDoc} */
    public Image createVideoFrameImage(int controlSequence, Object gfxObj) 
    {
        return null;
    }

    /** {@inheritDoc} */
    public UIInterceptor createLCDUIInterceptor(Object backgroundHandle, SVideoControl player, Object context) 
    {
        return null;
    }
}
