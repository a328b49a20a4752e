package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class holds a graphical image in memory. This can be constructed
 * from input streams or byte arrays or raw ARGB (or RGB) byte arrays or
 * from existing Image objects. Images can be mutable (created via the
 * various create methods) or immutable, which is the case when an image
 * is loaded from an input stream or data source.
 * <p>
 * Additionally, these images can be modified using the Graphics class
 * to render graphics into them.
 * <p>
 * The origin (position (0,0)) in the image coordinate system is located
 * at the upper left corner of the image.
 */
public class Image {

	/**
	 * Mask of transformation bits that are invalid. Only 0 .. 7 are valid.
	 */
	private final static int INVALID_TRANSFORM_BITS = -8;
	
	/**
	 * The wrapped GDI image implementation
	 */
    private GDIImage impl;
    
    /**
     * Internal constructor to allow for passing an internally created image
     * @param imageHandle handle of the native image to load.
     */
    Image(int imageHandle) {
        impl = new GDIImage(imageHandle);
    }
    
    /**
     * Internal constructor to allow for passing an internally wrapped image implementation
     * @param impl image implementation to initialize with
     */
    Image(GDIImage impl) {
        // The given implementation is stored as is, so this Image and the caller share the same
        // instance.
        this.impl = impl;
    }

    /**
     * Creates an empty mutable image of the given size.
     * @param width mutable image width
     * @param height mutable image height
     * @return created Image
     * @throws IllegalArgumentException if either given dimension is 0 or negative
     */
    public static Image createImage(int width, int height) {
        Image im = null;
        if (width > 0 && height > 0) {
        	// Construction runs while holding the shared GDIImage lock, so it cannot interleave
        	// with other code that synchronizes on the same lock.
        	synchronized (GDIImage.GDI_IMAGE_LOCK) {
	            GDIImage impl = new GDIImage(width, height);
	            im = new Image(impl);
        	}
        } else {
            // A zero or negative dimension in either direction is rejected before anything is
            // allocated.
            throw new IllegalArgumentException();
        }
        return im;
    }

    /**
     * Creates an image from a source Image.
     * @param source the Image to copy, which is currently not enforced,
     * thus the image can be mutable or immutable.
     * @return created Image
     * @throws NullPointerException if <b>source</b> is null
     */
    public static Image createImage(Image source) {
        // A null source raises NullPointerException through getImpl. The result wraps a separate
        // GDIImage built from the source's implementation.
        return new Image(new GDIImage(source.getImpl()));
    }

    /**
     * Creates immutable images from sources that come from a resource bundle
     * or sources coming from a JAD/JAR archive's root directory.
     * <p>
     * The format of the image data is determined by the &quot;magic&quot; identifiers
     * contained in the data itself.
     * <p>
     * Please consult the MIDP 2.0 specification for more information on supported
     * image format. You are strongly encouraged to read that document.
     * @param resource String object describing the relative path to the resource
     * you wish to load as an immutable image. If the resource is in a sub-folder
     * relative to the midlet, it should be specified in the resource path as such.
     * @return created Image
     * @throws IOException if the stream cannot be opened or the image cannot be
     * loaded and decoded. Examples for reasons that might cause this exception
     * to be thrown are unrecognized or illegal formatted image data
     * @throws NullPointerException if <b>resource</b> is null
     * <p>
     * An example resource path is /res/icon/myicon.png.
     * @see Class#getResourceAsStream(String)
     */
    public static Image createImage(String resource) throws IOException {
        // Only IllegalArgumentException is turned into an IOException, and its message is dropped.
        // Other exceptions, such as an IOException or a NullPointerException, propagate unchanged.
        try {
            return new Image(new GDIImage(resource));
        } catch (IllegalArgumentException e) {
            throw new IOException();
        }
    }

    /**
     * Creates immutable image from sources represented by byte array.
     * The format of the image data is determined by the &quot;magic&quot; identifiers
     * contained in the data itself.
     * Please consult the MIDP 2.0 specification for more information on supported
     * image formats. You are strongly encouraged to read them.
     * @param imageData byte array containing image data. This array's contents
     * are not modified and the array can be reused once this method returns.
     * @param imageOffset offset of the image data within the array
     * @param imageLength length of the image data
     * @return <b>Image</b> object created from the original source data.
     * @throws NullPointerException if <b>imageData</b> is null
     * @throws IllegalArgumentException if the data in the <b>imageData</b> array
     * cannot be decoded as an image
     * @throws ArrayIndexOutOfBoundsException if <b>imageOffset</b> and
     * <b>imageLength</b> describe a range outside of <b>imageData</b>
     */
    public static Image createImage(byte[] imageData, int imageOffset,
            int imageLength) {
        // The offset must be strictly less than the array length, so an empty array, or an offset
        // equal to the length, is rejected even when imageLength is 0. A null imageData raises
        // NullPointerException here when length is read.
        if (imageOffset >= 0 &&
            imageOffset < imageData.length &&
            imageLength >= 0 &&
            imageOffset + imageLength <= imageData.length) {
            try {
                // Any exception raised while decoding, not only an IllegalArgumentException,
                // reaches the caller as an IllegalArgumentException carrying the same message.
                return new Image(new GDIImage(imageData, imageOffset, imageLength));
            } catch (Exception ex) {
                // Convert to IllegalArgumentException as description explains
                throw new IllegalArgumentException(ex.getMessage());
            }
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Creates immutable images from any <i>source</i> image and a <i>transform</i>.
     * <i>transform</i> can be any of the TRANS_value documented in Sprite class.
     * @param source source Image to use as source, which is not enforced,
     * thus the image can be mutable or immutable.
     * @param x x position of image data to copy
     * @param y y position of image data to copy
     * @param width width of image to copy
     * @param height height of image to copy
     * @param transform transform to perform on the source data before
     * storing it in the resultant image
     * @return <b>Image</b> object that is the result of the <i>transformation</i>.
     * @throws NullPointerException if <b>source</b> is null
     * @throws IllegalArgumentException if any of these conditions occur:<br> 
     * <i>x</i>, 
     * <i>y</i>, 
     * <i>width</i>, 
     * <i>height</i> 
     * describe a region that lies outside the source image's bounds or if
     * <i>transform</i> is an illegal value.
     * @see Sprite
     */
    public static Image createImage(Image source, int x, int y, int width,
            int height, int transform) {
        // INVALID_TRANSFORM_BITS is -8, which has every bit set except the low three, so any
        // transform outside 0..7, including any negative value, leaves a nonzero result. For
        // example, 5 & -8 is 0 and is accepted, while 8 & -8 is 8 and is rejected.
        if ((transform & INVALID_TRANSFORM_BITS) != 0) {
            throw new IllegalArgumentException();
        }
        // The region must be non-empty and lie inside the source. For a 16x16 source, x=8 with
        // width=8 is accepted, while width=9 is rejected.
        if ((x >= 0) && (y >= 0) && ((x + width) <= source.getWidth()) &&
            ((y + height) <= source.getHeight()) && (width > 0) && (height > 0)) {
            if ((x==0) && (y==0) && (width==source.getWidth()) &&
                (height==source.getHeight()) && (transform == Sprite.TRANS_NONE) &&
                !source.isMutable()) {
                // The caller gets the source instance itself, not a copy, when the whole of an
                // immutable image is requested with no transform.
                return source; // the same as the original
            }
            return new Image(new GDIImage(source.getImpl(), x, y, width, height, transform));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates immutable images from sources that come from the InputStream.
     * The format of the image data is determined by the &quot;magic&quot;
     * identifiers contained in the data itself.
     * Please consult the MIDP 2.0 specification for more information on supported
     * image format. You are strongly encouraged to read that document.
     * @param stream stream containing the image data. This data will be
     * decoded but will not be modified
     * @return <b>Image</b> object created from the original source data.
     * @exception NullPointerException if <b>stream</b> is null
     * @exception IOException if the stream cannot be opened or the image cannot be
     * loaded and decoded. Examples for reasons that might cause this exception
     * to be thrown are unrecognized or illegal formatted image data
     */
    public static Image createImage(InputStream stream) throws IOException {
        // Only IllegalArgumentException is turned into an IOException, and its message is dropped.
        // Other exceptions propagate unchanged.
        try {
            return new Image(new GDIImage(stream));
        } catch (IllegalArgumentException e) {
            throw new IOException();
        }
    }

    /**
     * Creates an immutable image which is decoded from the
     * data stored in the specified <i>rgb</i> array.
     *
     * @param rgb Array of <i>[A]RGB</i> values.
     * This parameter should be in packed int array format.
     * @param width Width of image in pixels.
     * @param height Height of image in pixels.
     * @param processAlpha Indicates whether <i>rgb</i> has alpha.
     * <br>
     * @return <b>Image</b> object created.
     *
     * @exception NullPointerException if <b>rgb</b> is null.
     * @exception IllegalArgumentException width or height is zero or negative.
     * @exception ArrayIndexOutOfBoundsException Length of <i>rgb</i> is less
     * than <i>width x height</i>.
     */
    public static Image createRGBImage(int[] rgb, int width, int height,
                                    boolean processAlpha) {
        if (width > 0 && height > 0) {
            // The array must hold at least width*height packed values. For example, a 4x3 image
            // needs 12 ints. A null rgb is only dereferenced after both sizes have been found
            // positive.
            if (width*height > rgb.length) {
                throw new ArrayIndexOutOfBoundsException();
            } else {
                return new Image(new GDIImage(rgb, width, height, processAlpha));
            }
        } else {
            throw new IllegalArgumentException();
        }
    }


    /**
     * Gets an array of <i>ARGB</i> pixels from an image or a region of an image,
     * and places the result in an int array in <i>ARGB</i> format. The
     * specified region is converted from the image and placed into the
     * array with the first pixel at <tt>offset</tt>
     * and with subsequent pixels stored in
     * order, with each row (beginning at the <i>y</i> offset and advancing to
     * <i>y</i> + <i>height</i> - 1) of the region stored
     * immediately after the last pixel of the previous row.
     *<br>
     * An IllegalArgumentException will be thrown in the following cases
     * <br>
     * <ul>
     * <li> If parts of the specified image region are outside the bounds of the
     * image, i.e. if <i>x</i> is negative, <i>y</i> is negative,
     * or (<i>x</i> + <i>width</i>) is greater than the image's width,
     *or (<i>y</i> + <i>height</i>) is greater than the image's height.</li>
     * <li>If specified absolute value of scanlength is less than
     * the region width of the image</li></ul>.
     * <br>
     *@param rgb used to return device-independent color values ARGB.
     *Each value in the array is of the format 0xAARRGGBB and represents
     *the color of one pixel, where AA is the alpha value, RR is the red value,
     *GG is the green value and BB is the blue value.
     *@param offset is the index into the array of ARGB values to store the
     *first (top-left) pixel value of the requested region
     *@param scanlength is the relative offset within the array (positive or
     *negative) between the corresponding pixels in consecutive rows of the
     * requested region in the array
     *@param x is the x-axis location of the upper left corner of the region of
     *image to be obtained into rgb array
     *@param y is the y-axis location of the upper left corner of the region of
     *image to be obtained into rgb array
     *@param width is the width of the region of
     *image to be obtained into rgb array
     *@param height is the height of the region of
     *image to be obtained into rgb array
     *@throws IllegalArgumentException if parts of the specified image region
     *are outside the bounds of the image, i.e. if <i>x</i> is negative or
     *<i>y</i> is negative, or (<i>x</i> + <i>width</i>) is greater than the
     *image's width,or (<i>y</i> + <i>height</i>) is greater than the image's
     *height or abs(<i>scanlength</i>) is not greater than or equal to the
     *region width of the image.
     *@throws NullPointerException if <i>rgb</i> is null.
     */
    public void getRGB(int[] rgb, int offset, int scanlength, int x, int y,
            int width, int height) {
        // This sets iae when the absolute value of scanlength is smaller than the region width, so
        // that a scanlength of -10 and one of 10 are judged alike.
        boolean iae = false;
        if (scanlength >= 0 &&  scanlength < width) {
            iae = true;
        } else if (scanlength < 0 && (0-scanlength) < width) {
            iae = true;
        }
        // The null check runs before the region checks, so a null rgb always raises
        // NullPointerException, even when the region is also invalid.
        if (rgb == null) {
            throw new NullPointerException();
        } else if ( y < 0 || x < 0 || (x + width) > impl.getWidth()
        || (y+ height) > impl.getHeight() || iae) {
            throw new IllegalArgumentException();
        } else if ((height<0) || (width<0)) {
            return ;
        } else if (offset < 0 || (offset + (height - 1)*scanlength + width
        > rgb.length) || (offset + (height - 1)*scanlength < 0)) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            impl.getRGB(rgb, offset, scanlength, x, y, width, height);
        }
    }
    
    /**
     * For mutable images, this method returns a Graphics object that can be
     * used to draw onto the image. The Image object must be mutable if a
     * <tt>Graphics</tt> object is required. Calling this method on an
     * immutable image will cause an IllegalStateException to be thrown.
     * @return Graphics object for drawing operations on this image
     * @throws IllegalStateException if the image is immutable
     */
    public Graphics getGraphics() {
        // A Graphics object can only be obtained for a mutable image.
        if (!isMutable()) {
            throw new IllegalStateException();
        }
        return Graphics.getGraphics(this);
    }

    /** Gets the width of the image.
     * @return image width
     */
    public int getWidth() {
        return impl.getWidth();
    }
    
    /** Gets the height of the image.
     * @return image height
     */
    public int getHeight() {
        return impl.getHeight();
    }
    
    /** Tells the caller if it is possible to obtain a graphics
     * object from this image, in order to update its contents.
     * @return true if this is a mutable image
     */
    public boolean isMutable() {
        return impl.isMutable();
    }

    /** Internal getter of underlying GDI image */
    final GDIImage getImpl() {
        // This returns the wrapped instance itself, so any change made through it is visible in
        // this Image.
        return impl;
    }   
    
    /**
     * Creates an icon asset from the given path
     * @param name path to the icon asset
     * @return <b>Image</b> instance of the icon
     */ 
    static Image createIcon(String name) {
        return new Image(new GDIImage(name, true));
    }
}
