/*
 * Image whose id is the player id offset by a fixed start, and whose width and height are zero
 * until setSize supplies them.
 */
package javax.microedition.lcdui;

import com.nokia.mmedia.control.SVideoMgmtProxy;

final
class VideoFrameImage extends Image
{
    static int VIDEO_IMAGE_ID_START = 100000*2;

    private int width;

    private int height;

    public VideoFrameImage(int playerID, SVideoMgmtProxy proxy)
    {
        // Player 3 passes 200003 to the Image constructor.
        super(VIDEO_IMAGE_ID_START+playerID);
        if (proxy == null) throw new NullPointerException();
    }



    public int getIMGHash()
    {
        return getImpl().getID();
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }
    
    public int getHeight() {
    	return height;
    }
    
    public int getWidth() {
    	return width;
    }
}
