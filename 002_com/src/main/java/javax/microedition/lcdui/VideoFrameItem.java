/*
 * Custom item that draws one image at its top-left corner. It takes its size from a UI interceptor
 * when one is registered for the item, otherwise from the image. Preferred sizes reuse the minimum
 * sizes, so the item asks for exactly that size.
 */
package javax.microedition.lcdui;

import com.nokia.mmedia.control.SVideoMgmtProxy;
import com.nokia.phone.sdk.concept.ui.InterceptorManager;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;

final
class VideoFrameItem extends CustomItem
{
    private Image vimg;

    public VideoFrameItem(Image i, SVideoMgmtProxy proxy)
    {
        super("");
        vimg = i;
    }
    

    

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#paint(javax.microedition.lcdui.Graphics, int, int)
     */
    protected void paint(Graphics g, int w, int h)
    {
        // The given w and h are not used; the image is drawn whole from the origin.
        g.drawImage(vimg, 0,0, Graphics.LEFT | Graphics.TOP);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#getPrefContentHeight(int)
     */
    protected int getPrefContentHeight(int w)
    {
        return getMinContentHeight();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CustomItem#getPrefContentWidth(int)
     */
    protected int getPrefContentWidth(int h)
    {
        return getMinContentWidth();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Item#getMinContentWidth()
     */
    protected int getMinContentWidth()
    {
    	// A registered interceptor overrides the image width; with none, an image 120 pixels wide
    	// gives 120.
    	UIInterceptor ice = InterceptorManager.getInstance().getUIInterceptor(this);
    	if (ice == null) {
    		return vimg.getWidth();
    	}
    	return ice.getWidth();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Item#getMinContentHeight()
     */
    protected int getMinContentHeight()
    {
    	// The same lookup as the width, done again on each call.
    	UIInterceptor ice = InterceptorManager.getInstance().getUIInterceptor(this);
    	if (ice == null) {
    		return vimg.getHeight();
    	}
    	return ice.getHeight();
    }
}
