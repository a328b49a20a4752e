package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.Sprite;

/**
 * Image contains an off-screen image.
 */
public class Image {
    

    /**
     * Creates a mutable image with the given size.
     * @param width image's width 
     * @param height image's height
     * @return new Image instance
     */
    public static Image createImage(int width, int height) {

        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }

        GDIImage image = null;
        
        // Among these factories, only the blank mutable image is built while holding the shared
        // GDI image lock.
        synchronized(GDIImage.GDI_IMAGE_LOCK) {
            image = new GDIImage(width, height);       
        }
        return new Image(image);

    }

    /**
     * Creates an image with image parameter.
     * @param source source Image object 
     * @return returns new Image
     */
    public static Image createImage(Image source) {
        // A null source throws NullPointerException here.
        GDIImage image = new GDIImage(source.getImpl());
        return new Image(image);
    }     
    
    /**
     * Creates an immutable image which is decoded from the data stored in a resource 
     * file. If the image cannot be created, an IOException will be thrown.
     * @param name path and file name for the image file
     * @return new Image instance
     * @throws java.io.IOException if the image cannot be created from the resource
     */
    public static Image createImage(String name) throws IOException {
        GDIImage image = null;    
        try {      
            // A loader argument failure becomes the IOException this method declares. Other
            // exceptions pass through unchanged.
            image = new GDIImage(name);     
        } catch (IllegalArgumentException e) {
            throw new IOException();
        }
        return new Image(image);
    }
         
    /**
     * Creates an immutable image which is decoded from the data stored in an 
     * array of bytes.
     * @param imageData array containing the encoded image data
     * @param imageOffset specifies offset which is used to get the image data
     * @param imageLength specifies length of image data.
     * @return new Image instance
     */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        
        // The offset must point inside the array even when the length is zero, so an empty array
        // is always rejected.
        if (imageOffset < 0 || imageOffset >= imageData.length || imageLength < 0 
                || (imageOffset + imageLength > imageData.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        // Any decoding failure is reported as IllegalArgumentException with the original message.
        try {
            GDIImage image = new GDIImage(imageData, imageOffset, imageLength);
            return new Image(image);            
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }  

    /**
     * Creates an image from a region of x,y,width and height of the source Image and 
     * transforms it according to transform parameter
     * @param image source image
     * @param x source region x
     * @param y source region y
     * @param width source region width
     * @param height source region height
     * @param transform transform to apply to the region
     * @return new Image instance
     */
    public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
        int allTransforms = Sprite.TRANS_MIRROR_ROT270 | Sprite.TRANS_MIRROR_ROT180 | 
                            Sprite.TRANS_MIRROR_ROT90 | Sprite.TRANS_MIRROR | Sprite.TRANS_ROT270 |
                            Sprite.TRANS_ROT180 | Sprite.TRANS_ROT90;
        
        // The seven Sprite transform constants together cover the low three bits, so only values 0
        // to 7 pass and any higher or negative bit is rejected.
        if ((transform & ~allTransforms) != 0) {
            throw new IllegalArgumentException();
        }

        if (x < 0 || y < 0 || (x + width > image.getWidth()) 
            || (y + height > image.getHeight())
            || width <= 0 || height <= 0) {
               throw new IllegalArgumentException();
        }     

        // After the check above this equals transform; the mask only restates the allowed range.
        int realTransform = (transform & allTransforms);
        // A request for the whole of an immutable image with no transform returns the source
        // object itself; a mutable source is always copied.
        if (x == 0 && y == 0 && width == image.getWidth() && height == image.getHeight()
                && realTransform == Sprite.TRANS_NONE && !image.isMutable()) {
            return image;
        } 

        GDIImage createdImage = new GDIImage(image.getImpl(), x, y, width, height, realTransform);
        return new Image(createdImage);
    }
    
    /**
     * Creates an immutable image which is decoded from the data stored in the input stream.
     * @param stream the stream which contains the encoded image data.
     * @return new Image instance created from a stream
     * @throws java.io.IOException if the image cannot be created from the stream
     */
    public static Image createImage(InputStream stream) throws IOException {
        try {
            // As with the resource loader, only IllegalArgumentException is turned into
            // IOException.
            GDIImage image = new GDIImage(stream);
            return new Image(image);
        } catch (IllegalArgumentException e) {
            throw new IOException();
        }
    }
    
    /**
     * Creates an immutable image from ARGB pixel array with parameters 
     * @param rgb array of ARGB= 0xAARRGGBB
     * @param width image width
     * @param height image height
     * @param processAlpha defines if alpha values should be taken into account
     * @return new Image instance created from ARGB pixel array
     */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }

        // The array needs at least width*height entries; a 4 by 3 image needs 12.
        if (width * height > rgb.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return new Image(new GDIImage(rgb, width, height, processAlpha));
    }
    
    /**
     * Gets ARGB pixel values from the Image
     * @param rgbData array of ARGB= 0xAARRGGBB
     * @param offset index of the first pixel to be stored
     * @param scanlength distance between rows in the destination array
     * @param x x of the area of pixels to be read
     * @param y y of the area of pixels to be read
     * @param width width of the area of pixels to be read
     * @param height height of the area of pixels to be read
     */
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, 
                       int width, int height) {
        
        boolean error = false;
        
        // The magnitude of scanlength must be at least width, and a negative scanlength writes
        // rows in reverse order. With width 10, scanlength -10 is accepted and -9 is rejected.
        if (scanlength >= 0) {
           if (scanlength < width) {
               error = true;
           }
        } else {
           if ((0 - scanlength) < width) {
               error = true;
           }
        }      
        
        // A null array is reported before any argument error.
        if (rgbData == null) {  
            throw new NullPointerException();
        } 
        
        if (y < 0 || x < 0 || (x + width > impl.getWidth()) || 
            (y + height > impl.getHeight()) || error){
            
            throw new IllegalArgumentException();
        }      
        
        // A negative size that passed the region checks copies nothing and returns quietly.
        if (height < 0 || width < 0)  {
            return;
        }    
        
        // The first and last row starts must stay inside the array. With offset 5, height 3,
        // scanlength 20 and width 10, the last index is 5 + 2*20 + 10 = 55, which must not exceed
        // length. With offset 40, scanlength -20 and height 3, the last row starts at 0, the
        // lowest allowed.
        if (offset < 0 || ((offset + (height - 1) * scanlength + width) 
            > rgbData.length) || ((offset + (height - 1) * scanlength) < 0)) {
                throw new ArrayIndexOutOfBoundsException();
        }
         
        impl.getRGB(rgbData, offset, scanlength, x, y, width, height);
       
    }    
    
    /**
     * Gets new graphics object for mutable image
     * @return new graphics object
     */
    public Graphics getGraphics() {
        // Only mutable images can be drawn on.
        if (!isMutable())
        {
            throw new IllegalStateException();
        }
        return Graphics.getGraphics(this);
    }
    
    /**
     * Gets image's width
     * @return width of image
     */
    public int getWidth() {
        return impl.getWidth();
    }
    
    /**
     * Gets image's height
     * @return height of image
     */
    public int getHeight() {
        return impl.getHeight();
    }
    
    
    /**
     * Tells if image is mutable
     * @return true if mutable, otherwise false
     */
    public boolean isMutable() {
        return impl.isMutable();
    }

    /**
     * Constructs a new <code>Image</code> object from the image resource
     * with the given index.
     *  
     * @param id identification for the image
     */    
    Image(int id) {
        impl = new GDIImage(id);
    }
    /**
     * Another constructor for the image which wraps the given GDIImage
     * @param image the image implementation
     */
    Image(GDIImage image) {
        impl = image;
    }
    
    /**
     * Gets the image implementation for this object
     * @return GDIImage 
     */
    final GDIImage getImpl() {
        return impl;
    }

    /**
     * Creates an image with using passed icon name. 
     * @param name name of the icon image
     * @return new Image created with using passed icon name
     */
    static Image createIcon(String name) {
        return new Image(new GDIImage(name, true));
    }

    /**
     * Creates an image with using passed icon name and frame index. 
     *
     * @param name name of the icon image
     * @param frame frame index
     * @return new Image created with using passed icon name and frame index
     */
    static Image createIcon(String name, int frame) {
        return new Image(new GDIImage(name, true, frame));
    }

    private GDIImage impl = null;
    /** invalid transform bits, that are used to identify bits that should not be in
     *  transform parameter for createImage.
     */
    private static final int INVALID_TRANSFORM_BITS = -8;  
}
