package com.nokia.phone.sdk.concept.ui.gdi;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an image held by the native image cache. Mutable
 * {@link GDIImage GDIImages} can be created using the constructors
 * {@link #GDIImage(int, int)} and {@link #GDIImage(int, int, int, byte[])};
 * only mutable images can be drawn into through {@link #getGraphics()}.
 * 
 * <p>
 * Each <code>GDIImage</code> instance contains an image ID, which can be
 * obtained through a call to the <code>getID()</code> method.
 * </p>
 * 
 */
public class GDIImage {

    /**
     * Holds 0 if an exchange throws before the reply's id is read, and -1 after an error reply.
     */
    private int id;

    /** <code>value == -1</code> */
    public static int mutable_argb = -1;

    /**
     * Mutability property of the image.
     */
    protected boolean mutable;

    /**
     * Image width in pixels.
     */
    protected int width;

    /**
     * Image height in pixels.
     */
    protected int height;

    /**
     * Raw data of the image.
     */
    protected byte[] data;

    /**
     * Lock object for synchronizing read and write operations to/from GDI Image
     */
    public static Object GDI_IMAGE_LOCK = new Object();

    /**
     * Every request header below names a method on this native-side target.
     */
    private static final String MIRROR_PATH = "com.nokia.phone.sdk.concept.mirrors.lcdui.ImageCache";

    /**
     * One pool shared by all images. Each request takes a connection from it and returns it when
     * done.
     */
    private static MEMirrorConnectionPool pool = MEMirrorConnectionPool
            .getInstance();

    /**
     * Headers are encoded once at class load and reused for every request, so requests do not
     * rebuild them.
     */
    private static final byte[] HDR_CREATE_MUTABLE_1 = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "createMutableImage1", false);

    private static final byte[] HDR_CREATE_MUTABLE_2 = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "createMutableImage2", false);

    private static final byte[] HDR_CREATE_IMMUTABLE = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "createImmutableImage", false);

    private static final byte[] HDR_CREATE_RGB = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "createImmutableFromRGB", false);

    private static final byte[] HDR_CREATE_REGION = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "createImmutableFromRegion",
                    false);

    /**
     * This is the only header built with true, and resetColor is the only request here that never
     * reads a reply.
     */
    private static final byte[] HDR_RESET_COLOR = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "resetColor", true);

    private static final byte[] HDR_GET_RGB = MirrorOutputStream
            .mirrorTargetToBytes(MIRROR_PATH, "getRGB", false);

    static {
        // Runs once at class load, before any constructor can call registerCleanup.
        initIDs();
    }

    /**
     * @param gdi_image_id
     *            GDIImage ID
     */
    public GDIImage(int gdi_image_id) {
        /*
         * There is no way in which we can be sure about width and height of the
         * image.
         */
        width = height = 1;
        // Wraps an id that already exists and sends nothing to the cache. Because the size is
        // unknown it is 1x1, so resetColor(int) covers only one pixel.
        id = gdi_image_id;
        mutable = true;
        registerCleanup();
    }

    /**
     * @param gdi_image_id
     *            GDIImage ID
     */
    public GDIImage(int gdi_image_id, int width, int height) {
        this.width = width;
        this.height = height;
        id = gdi_image_id;
        // Marked mutable so that getGraphics accepts this image.
        mutable = true;
        registerCleanup();
    }

    /**
     * Create new GDIImage from pixel data.
     * 
     * @param width
     * @param height
     * @param pixelsize
     * @param initialData
     */
    public GDIImage(int width, int height, int pixelsize, byte[] initialData) {
        this.width = width;
        this.height = height;
        this.data = initialData;

        // The request and its reply both happen between reserve and release. Release sits in
        // finally so the connection is returned even when writing or reading throws.
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_MUTABLE_2);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(pixelsize);
            out.flush();
            in.readResponseHeader();
            // On an error reply the constructor returns early, with id -1 and mutable left false.
            if (in.isError()) {
                this.id = -1;
                return;
            }
            // The first int of the reply is the new image id.
            this.id = in.readIntArray()[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        mutable = true;
        registerCleanup();
    }

    /**
     * Creates new mutable image (i.e mutable attribute is true).
     * 
     * @param width
     *            Image width.
     * @param height
     *            Image height.
     */
    public GDIImage(int width, int height) {
        this.width = width;
        this.height = height;
        // One byte per pixel, all set to 0xff. For example, a 10x20 image gives 200 bytes.
        this.data = new byte[width * height];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) 0xff;
        }
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_MUTABLE_1);
            out.writeInt(width);
            out.writeInt(height);
            // Sends -1 in the slot where HDR_CREATE_MUTABLE_2 sends the pixel size.
            out.writeInt(mutable_argb);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                return;
            }
            this.id = in.readIntArray()[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        mutable = true;
        registerCleanup();
    }

    /**
     * Creates new immutable image (i.e mutable attribute is false) at a
     * specified resource location. An exception is thrown if the image data
     * cannot be loaded or Image format is not supported.
     * <p>
     * 
     * @param name
     *            The name of the resource to load.
     * @exception NullPointerException
     *                if <code>name</code> is null.
     * @exception IOException
     *                if the image cannot be loaded or resource name is invalid
     * @exception IllegalArgumentException
     *                if the image data is malformed or the image format is not
     *                supported on this platform
     * @see Class#getResourceAsStream(String)
     */

    public GDIImage(String name) throws IOException {

        // A name that is empty or only whitespace gives IOException. A null name gives
        // NullPointerException from trim.
        if (name.trim().length() == 0) {
            throw new IOException();
        }

        InputStream is = null;

        int blocksize = 4096;
        is = getClass().getResourceAsStream(name);
        if (is == null) {
            throw new IOException();
        }

        // The buffer starts one byte larger than available(). For example, available() 100 gives
        // 101 bytes, so reading exactly 100 bytes leaves room and the next read can return -1.
        int l = is.available();
        byte[] buffer = new byte[l + 1];
        int length = 0;

        while ((l = is.read(buffer, length, buffer.length - length)) != -1) {
            length += l;
            // When the buffer fills, read would be asked for zero bytes and return 0 forever, so
            // the buffer grows by blocksize. For example, 101 filled bytes grow it to 4197.
            if (length == buffer.length) {
                byte[] b = new byte[buffer.length + blocksize];
                System.arraycopy(buffer, 0, b, 0, length);
                buffer = b;
            }
        }

        this.data = buffer;

        if (this.data == null || this.data.length == 0) {
            throw new IOException();
        }

        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_IMMUTABLE);
            out.writeByteArray(data);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                is.close();
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            // The reply holds id, width and height, in that order.
            int[] array = in.readIntArray();
            this.id = array[0];
            this.width = array[1];
            this.height = array[2];
        } catch (IllegalArgumentException iae) {
            is.close();
            throw iae;
        } catch (Exception ex) {
            is.close();
            throw new IllegalArgumentException("Image format is not supported");
        } finally {
            conn.release();
        }
        is.close();
        registerCleanup();
    }

    /**
     * Create a new, immutable image (i.e mutable attribute is false) from an
     * input stream.
     * <p>
     * Usage:
     * <p>
     * javax.microedition.lcdui.Image img = null; try { java.io.InputStream in =
     * getClass().getResourceAsStream("/myimage.png"); img =
     * javax.microedition.lcdui.Image.createImage(in); } catch(Exception e) {
     * e.printStackTrace(); } finally { if(in!=null) {in.close();} }
     * 
     * @param in
     *            The InputStream from which the image data will be read.
     * @exception IOException
     *                if an I/O error occurred or InputStream is empty.
     * @exception NullPointerException
     *                if InputStream is null.
     * @exception IllegalArgumentException
     *                if the image data is malformed or the image format is not
     *                supported.
     */

    public GDIImage(InputStream is) throws IOException {
        int blocksize = 4096;

        if (is == null) {
            throw new NullPointerException();
        }

        // Reads in 256-byte chunks until end of stream.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(256);

        byte[] buf = new byte[256];
        int filler = 0;

        try {
            filler = is.read(buf, 0, buf.length);
            while (filler >= 0) {
                bout.write(buf, 0, filler);
                filler = is.read(buf, 0, buf.length);
            }
        }

        catch (Exception ex) {
            // read errors end the stream; whatever was read so far is used
        }
        // An empty stream gives IOException before any connection is taken.
        this.data = bout.toByteArray();

        if (this.data == null || this.data.length == 0) {
            throw new IOException();
        }

        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_IMMUTABLE);
            out.writeByteArray(data);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                is.close();
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            int[] array = in.readIntArray();
            this.id = array[0];
            this.width = array[1];
            this.height = array[2];
        } catch (IllegalArgumentException iae) {
            is.close();
            throw iae;
        } catch (Exception ex) {
            is.close();
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    /**
     * Creates an immutable image which is decoded from the data stored in the
     * specified byte array at the specified offset and length. An exception is
     * thrown if the image data cannot be loaded or Image format is not
     * supported.
     * <p>
     * 
     * @param imageData
     *            The array of image data in a supported image format.
     * @param imageOffset
     *            The offset of the beginning of the image data in the array.
     * @param imageLength
     *            The length of the image data in the array.
     * @exception NullPointerException
     *                if <code>imageData</code> is null.
     * @exception ArrayIndexOutOfBoundsException
     *                if <code>imageOffset</code> and <code>imageLength</code>
     *                specify an invalid range.
     * @exception IllegalArgumentException
     *                if the image data in the array is not in a recognized
     *                format.
     */

    public GDIImage(byte[] imageData, int imageOffset, int imageLength) {
        // This runs outside the try. A bad offset or length raises ArrayIndexOutOfBoundsException,
        // or NegativeArraySizeException for a negative length, before a connection is taken.
        this.data = new byte[imageLength];
        System.arraycopy(imageData, imageOffset, this.data, 0, imageLength);
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_IMMUTABLE);
            out.writeByteArray(data);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            int[] array = in.readIntArray();
            this.id = array[0];
            this.width = array[1];
            this.height = array[2];
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    /**
     * Creates an immutable image from a source image. The source can be a
     * Mutable or Immutable image. A portion of the source image is selected and
     * transformed to a desired direction.
     * 
     * @param image
     *            The source image to copy from.
     * @param x
     *            The x coordinate of the upper left corner of the subregion to
     *            copy.
     * @param y
     *            The y coordinate of the upper left corner of the subregion to
     *            copy.
     * @param width
     *            The width of the region to copy.
     * @param height
     *            The height of the region to copy.
     * @param transform
     *            The desired transformation
     * @exception NullPointerException
     *                if source is null.
     * @exception IllegalArgumentException
     *                if the region cannot be created from the source image.
     */

    public GDIImage(GDIImage image, int x, int y, int width, int height,
            int transform) {
        // Sized at 4 bytes per pixel from the requested region. For example, 8x8 gives 256 bytes.
        // The actual size comes from the reply.
        this.data = new byte[width * height * 4];
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_REGION);
            // The region is cut on the native side from the source image's id.
            out.writeInt(image.getID());
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(transform);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            int[] array = in.readIntArray();
            this.id = array[0];
            this.width = array[1];
            this.height = array[2];
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    /**
     * Creates a new, immutable image (i.e mutable attribute is false) from RGB
     * data. If processAlpha is true, image may contain transparency, otherwise
     * the image has no transparency.
     * <p>
     * 
     * @param rgb
     *            An array of ARGB pixels data.
     * @param width
     *            The width of the image.
     * @param height
     *            The height of the image.
     * @param processAlpha
     *            True if RGB data contains transparency information.
     * @exception IllegalArgumentException
     *                if the image cannot be created from the RGB data.
     */

    public GDIImage(int[] rgb, int width, int height, boolean processAlpha) {
        // Width and height are kept as passed, because only the id is read from this reply.
        this.data = new byte[width * height * 4];
        this.width = width;
        this.height = height;
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_CREATE_RGB);
            out.writeIntArray(rgb);
            out.writeInt(width);
            out.writeInt(height);
            out.writeBoolean(processAlpha);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            // Only the first int of the reply is used.
            int[] array = in.readIntArray();
            this.id = array[0];
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    /**
     * Copies the local bytes. The native copy is made from the source id, and width and height
     * stay those of the source.
     */
    public GDIImage(GDIImage img) {
        this.width = img.width;
        this.height = img.height;
        if (img.data != null) {
            this.data = new byte[img.data.length];
            System.arraycopy(img.data, 0, this.data, 0, img.data.length);
        } else {
            this.data = new byte[0];
        }
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            // This header is encoded on every call rather than held in a constant.
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
                    "com.nokia.phone.sdk.concept.mirrors.lcdui.ImageCache",
                    "createImmutableCopy", false);
            out.write(reqHdr);
            out.writeInt(img.id);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                return;
            }
            int[] array = in.readIntArray();
            this.id = array[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    public GDIImage(String resourcePath, boolean immutable) {
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
                    "com.nokia.phone.sdk.concept.mirrors.lcdui.ImageCache",
                    "createIcon", false);
            out.write(reqHdr);
            // The resource is loaded on the native side by path, so no bytes are read here.
            out.writeUTF(resourcePath);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            int[] array = in.readIntArray();
            this.id = array[0];
            this.width = array[1];
            this.height = array[2];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    public GDIImage(String resourcePath, boolean immutable, int alphaMask) {
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
                    "com.nokia.phone.sdk.concept.mirrors.lcdui.ImageCache",
                    "createMaskedIcon", false);
            out.write(reqHdr);
            out.writeUTF(resourcePath);
            // Sent after the path, in the order the masked request expects.
            out.writeInt(alphaMask);
            out.flush();
            in.readResponseHeader();
            if (in.isError()) {
                this.id = -1;
                this.width = 0;
                this.height = 0;
                throw new IllegalArgumentException(
                        "Image format is not supported");
            }
            int[] array = in.readIntArray();
            this.id = array[0];
            this.width = array[1];
            this.height = array[2];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
        registerCleanup();
    }

    public void resetColor(int fillColor) {
        // Fills the whole image using its current width and height.
        resetColor(fillColor, 0, 0, width, height);
    }

    public void resetColor(int fill_color, int ax, int ay, int awidth,
            int aheight) {
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            // Only writes the request, so the connection is released without waiting for a reply.
            out.write(HDR_RESET_COLOR);
            out.writeInt(id);
            out.writeInt(fill_color);
            out.writeInt(ax);
            out.writeInt(ay);
            out.writeInt(awidth);
            out.writeInt(aheight);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
    }

    /**
     * Copies a width x height block into rgbData, starting at offset and stepping scanlength per
     * row.
     */
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height) {
        MirrorConnection conn = pool.getConnection(1);
        try {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            MirrorInputStream in = conn.getMirrorInput();
            out.write(HDR_GET_RGB);
            out.writeInt(id);
            out.writeInt(scanlength);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(width);
            out.writeInt(height);
            out.flush();
            in.readResponseHeader();
            // The reply is read as row-major pixels, width x height of them.
            int[] return_array = in.readIntArray();

            int pix = 0;
            int yoff = offset;
            int offset_counter;
            // For example, offset 5, scanlength 10, width 3 and height 2 fill indices 5-7 and
            // 15-17.
            for (int ypos = y; ypos < y + height; ypos++) {
                offset_counter = yoff;
                for (int xpos = x; xpos < x + width; xpos++) {
                    rgbData[offset_counter++] = return_array[pix++];
                }
                yoff += scanlength;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
    }

    public int getID() {
        return id;
    }

    public boolean isMutable() {
        return mutable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Width and height are cast to short, so values above 32767 wrap.
     */
    public GDIGraphics getGraphics() {

        if (isMutable()) {
            return new GDIGraphics((short) width, (short) height, id);
        } else {
            // Immutable images cannot be drawn into.
            throw new IllegalStateException();
        }
    }

    private native static void initIDs();

    private native void registerCleanup();

}
