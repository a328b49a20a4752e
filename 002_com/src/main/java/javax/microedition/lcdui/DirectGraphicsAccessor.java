package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;

/**
 * Grants code outside this package (direct drawing on the phone's surfaces) the GDI objects behind
 * a Graphics and an Image, which this package keeps package-private. Display creates the single
 * accessor once, in its static initializer; until then getInstance() gives null.
 */
public final class DirectGraphicsAccessor {

    private static DirectGraphicsAccessor instance;

    private DirectGraphicsAccessor() {
    }

    static synchronized void init() {
        if (instance == null) {
            instance = new DirectGraphicsAccessor();
        }
    }

    public static synchronized DirectGraphicsAccessor getInstance() {
        return instance;
    }

    /**
     * The surface a Graphics draws on, carrying its clip; the caller adds the origin
     * (getTranslateX() of g is relative to the layout, getOriginX() is absolute).
     */
    public GDIGraphics getGDIGraphics(Graphics g) {
        return g.getImpl();
    }

    /** Absolute x of the Graphics origin in its surface. */
    public int getOriginX(Graphics g) {
        return g.getX();
    }

    /** Absolute y of the Graphics origin in its surface. */
    public int getOriginY(Graphics g) {
        return g.getY();
    }

    /** The host image behind an Image. */
    public GDIImage getGDIImage(Image img) {
        return img.getImpl();
    }
}
