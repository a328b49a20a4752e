package com.nokia.phone.sdk.concept.ui.gdi;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Image handling class. This class encapsulates a natively
 *  allocated image.
 *
**/
public class GDIImage {
	/** Global lock for drawing functions **/
	public static Object GDI_IMAGE_LOCK=new Object();
	/**
	 * Shared by every image made with the (w,h) constructor, so changing it affects all images
	 * created afterwards.
	 */
	public static int mutable_argb=0xffffffff;
	
	
	//Mirror paths
	private static final String MIRROR_PATH = "com.nokia.phone.sdk.concept.mirrors.lcdui.ImageCache";
	
	
	
	/**
	 * One pool instance is shared by all images. Every request reserves a connection first and
	 * releases it in finally, so a failed call still returns it.
	 */
	private static MEMirrorConnectionPool pool = MEMirrorConnectionPool.getInstance();
	
	//Mirror target headers
	private static final byte[] HDR_CREATE_MUTABLE_1 = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createMutableImage1", false);
	private static final byte[] HDR_CREATE_MUTABLE_2 = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createMutableImage2", false);
	
	private static final byte[] HDR_CREATE_IMMUTABLE = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createImmutableImage", false);
	private static final byte[] HDR_CREATE_RGB = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createImmutableFromRGB", false);
	private static final byte[] HDR_CREATE_REGION = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createImmutableFromRegion", false);
	/**
	 * Unlike the other headers this one is built with true; resetColor only writes the request and
	 * never reads a response.
	 */
	private static final byte[] HDR_RESET_COLOR = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"resetColor", true);
	private static final byte[] HDR_GET_RGB = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"getRGB", false);	
	
	//Class initializer
	static
	{ 
		// Native IDs are set up once when the class loads, before any constructor or
		// registerCleanup runs.
		initIDs();
	}

	// Handle to the native (immutable) image
	private int id;
	
	protected int width,height;
	
	protected byte[] data;
	
	protected boolean mutable;

	/**
	 * Construct mutable image from given ID
	 * @param id the ID
	**/
	public GDIImage(int id)
	{
		// Without dimensions the image is recorded as 1x1; the handle is used as given.
		width=1;height=1;
		this.id = id;
		mutable=true;
		registerCleanup();
	}

        /**
         * Construct mutable image from given ID, width and height
         * @param ID
         * @param width
         * @param height
         **/
        public GDIImage(int id,int width,int height)
        {
                this.width=width;this.height=height;
                this.id = id;
                mutable=true;
                registerCleanup();
        }
	/**
	* Construct mutable image from given dimensions, 
	* fill with given color
	* @param width
	* @param height
	* @param fillcolor Color in RGB format.
	* @param data Image data
	**/
	public GDIImage(int w,int h, int fillcolor,byte[] idata)
	{
	    this.width=w;
	    this.height=h;
		this.data=idata;
		MirrorConnection conn=pool.getConnection(1);		
	    try {	        
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
		    mos.write(HDR_CREATE_MUTABLE_2);
		    mos.writeInt(w);
		    mos.writeInt(h);
		    mos.writeInt(fillcolor);
		    mos.flush();
		    mis.readResponseHeader();
		    // On an error reply the early return skips the lines after the try block, so id stays
		    // -1, mutable stays false and no cleanup is registered. The finally block still
		    // releases the connection.
		    if (mis.isError()) {
		        this.id = -1;
	            return;
	        }
	        int[] return_array = mis.readIntArray();
	        this.id = return_array[0];	        
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {
	        conn.release();
	    }
	 		
		mutable=true;registerCleanup();
	}
	
	
	/**
	* Construct mutable image from given dimensions, 
	* filled with the ARGB color in mutable_argb
	* @param width
	* @param height
	**/
	public GDIImage(int w,int h)
	{
		width=w;
		height=h;
		
		// One byte per pixel, each set to 0xff; for example, 4x3 gives 12 bytes.
		data = new byte[width*height];
        for(int x=0;x<data.length;x++)
            data[x]=(byte)0xff;
		
		MirrorConnection conn=pool.getConnection(1);		
	    try {	        
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
		    mos.write(HDR_CREATE_MUTABLE_1);
		    mos.writeInt(w);
		    mos.writeInt(h);
		    mos.writeInt(mutable_argb);
		    mos.flush();
		    mis.readResponseHeader();
		    if (mis.isError()) {
		        this.id = -1;
	            return;
	        }
	        int[] return_array = mis.readIntArray();
	        this.id = return_array[0];	        
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {
	        conn.release();
	    }

		mutable=true;registerCleanup();
	}
	
	/**
	* Construct image using the resource name
	* @param resourceName The resource name
	* 					  If the first character of the resource name is not "/" then 
	* 					  it will be treated as a relative resource name 
	* 					  to the package of this object's class. If the first 
	* 					  character of the resource name is "/" then it will be 
	* 					  treated as an absolute resource name.
	**/		
	public GDIImage(String resourceName) throws IOException {
	    // Names made only of whitespace are rejected; a null name throws NullPointerException from
	    // trim().
	    if (resourceName.trim().length() == 0) {
	        throw new IOException();
	    }
	    InputStream is = null;
	    int blocksize = 4096;
	    is = (getClass().getResourceAsStream(resourceName));
	    if (is == null) {
	        throw new IOException();
	    }
	    byte[] buffer = null;
	    int bytesRead = is.available();
	    // available() may be 0, so the extra slot guarantees the first read has room for at least
	    // one byte; a zero-length read would return 0 rather than -1 and never end the loop.
	    buffer = new byte[bytesRead+1];
	    int length = 0;
	    while ((bytesRead = is.read(buffer, length, buffer.length-length)) != -1) {
	        length += bytesRead;
	        // The buffer grows by blocksize whenever it fills, so the next read always has room.
	        // For example, available() of 10 gives 11 slots, and if all 11 fill the buffer becomes
	        // 4107.
	        if (length == buffer.length) {
	            byte[] newBuffer = new byte[buffer.length + blocksize];
	            System.arraycopy(buffer, 0, newBuffer, 0, length);
	            buffer = newBuffer;
	        }
	    }
	    data = buffer;
	    if (data == null || data.length == 0) {
	        throw new IOException();
	    }
	    MirrorConnection conn = pool.getConnection(1); 
	    try {
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
	        mos.write(HDR_CREATE_IMMUTABLE);
	        mos.writeByteArray(data);
	        mos.flush();
	        mis.readResponseHeader();
	        if (mis.isError()) {
	            id = -1;
	            width = 0;
	            height = 0;
	            is.close();
	            throw new IllegalArgumentException("Image format is not supported");
	        }
	        int[] return_array = mis.readIntArray();
	        // The reply array carries the handle, width and height in that order.
	        id = return_array[0];
	        width = return_array[1];
	        height = return_array[2];
	    }
	    catch (IllegalArgumentException iae) {
	        is.close();
	        throw iae;
	    }
	    catch (Exception ex) {
	        is.close();
	        throw new IllegalArgumentException("Image format is not supported");
	    }
        finally {
            conn.release();
        }
        is.close();
        registerCleanup();
    }

    /**
     * Construct image from an InputStream
     * @param is
     * @exception IOException is thrown if image could not be created
     **/
    public GDIImage(InputStream is) throws IOException
    {
        int blocksize = 4096;
        if (is == null) { 
            throw new NullPointerException();
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
        byte[] buf = new byte[256];
        int bytesRead;
        try {
            // Reading stops at end of stream. A read failure ends the loop too, and whatever bytes
            // arrived before it are still sent; an empty result is rejected below.
            while((bytesRead = is.read(buf, 0, buf.length)) >= 0) {
                bout.write(buf, 0, bytesRead);
            }
        }
        catch (Exception ex) {
            // No action should be taken if exception.
        }
        data = bout.toByteArray();
        
        if(data==null||data.length==0)
            throw new IOException();
        MirrorConnection conn = pool.getConnection(1);        
        try {
            conn.reserve();
            MirrorOutputStream mos = conn.getMirrorOutput();
            MirrorInputStream mis = conn.getMirrorInput();
            mos.write(HDR_CREATE_IMMUTABLE);
            mos.writeByteArray(data);
            mos.flush();
            mis.readResponseHeader();
            if (mis.isError()) {
                id = -1;
                width = 0;
                height = 0;
                is.close();
                throw new IllegalArgumentException("Image format is not supported");
            }
            int[] return_array = mis.readIntArray();
            id = return_array[0];
            width = return_array[1];
            height = return_array[2];
        }
        catch (IllegalArgumentException iae) {
            is.close();
            throw iae;
        }
        catch (Exception ex) {
            is.close();
            ex.printStackTrace();
        }
        finally {
            conn.release();
        }
        
        registerCleanup();
    }
        

	/**
	* Construct immutable image from given byte-array.
	* @param data    image data, like content of a png-file.
	* @param offset  offset to the byte array, where the image data should be started.
	* @param length  length of the sub-array containing the image data.
	**/
	public GDIImage(byte[] idata,int ioff,int ilen)
	{
		// Only the ilen bytes from ioff are sent. An out-of-range ioff or ilen throws from
		// arraycopy before any connection is taken.
		data=new byte[ilen];		
		System.arraycopy(idata, ioff, data, 0, ilen);		
		MirrorConnection conn = pool.getConnection(1);		
	    try {	        
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
	        mos.write(HDR_CREATE_IMMUTABLE);
	        mos.writeByteArray(data);
	        mos.flush();
	        mis.readResponseHeader();
	        if (mis.isError()) {
	            id = -1;
	            width=0;height=0;	            
	            throw new IllegalArgumentException("Image format is not supported");
	        }
	        int[] return_array = mis.readIntArray();
	        id = return_array[0];
	        width = return_array[1];
	        height = return_array[2];	        
	    }
        catch (IllegalArgumentException iae) {
            throw iae;
        }
	    catch(ArrayIndexOutOfBoundsException ex){
	        throw new IllegalArgumentException(ex.getMessage());
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {	        
	        conn.release();
	    }		
		registerCleanup();
	}

	/**
	* Construct Image from a region.
	* @param image      Source image
    * @param x		    Left X coordinate of the region
    * @param y		    Upper left Y coordinate of the region
    * @param width      Width of the region
    * @param height     Height of the region
    * @param transform  The transform to apply to the image
	**/
	public GDIImage(GDIImage im,int x,int y,int w,int h,int t)
	{
	    // Four bytes per pixel; for example, a 10x10 region reserves 400 bytes. width and height
	    // are taken from the reply, not from w and h.
	    data=new byte[w*h*4];		
	    
		MirrorConnection conn = pool.getConnection(1);		
	    try {	        
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
	        mos.write(HDR_CREATE_REGION);
	        mos.writeInt(im.getID());
	        mos.writeInt(x);
		    mos.writeInt(y);
		    mos.writeInt(w);
		    mos.writeInt(h);
		    mos.writeInt(t);
	        mos.flush();
	        mis.readResponseHeader();
	        if (mis.isError()) {
	            id = -1;
	            width=0;height=0;
	            throw new IllegalArgumentException("Image format is not supported");
	        }
	        int[] return_array = mis.readIntArray();
	        id = return_array[0];
	        width = return_array[1];
	        height = return_array[2];	        
	    }
        catch (IllegalArgumentException iae) {
            throw iae;
        }
	    catch(ArrayIndexOutOfBoundsException ex){
	        throw new IllegalArgumentException(ex.getMessage());
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {	        
	        conn.release();
	    }		
		registerCleanup();
	}

	/**
	* Create a new immutable image from the given RGB data.
	* @param rgb RGB data
	* @param width width of the image to construct
	* @param height height of the image to construct
	* @param processAlpha true if alpha channel included.
	**/
	public GDIImage(int[] rgb,int w,int h,boolean processAlpha)
	{
		// Four bytes per pixel. width and height keep the caller's values because only the id is
		// read from the reply.
		data=new byte[w*h*4];		
		width=w;height=h;

		MirrorConnection conn = pool.getConnection(1);		
	    try {	        
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
	        mos.write(HDR_CREATE_RGB);
	        mos.writeIntArray(rgb);	        
		    mos.writeInt(w);
		    mos.writeInt(h);
		    mos.writeBoolean(processAlpha);
	        mos.flush();
	        mis.readResponseHeader();
	        if (mis.isError()) {
	            id = -1;
	            width=0;height=0;
	            throw new IllegalArgumentException("Image format is not supported");
	        }
	        int[] return_array = mis.readIntArray();
	        id = return_array[0];	        
	    }
        catch (IllegalArgumentException iae) {
            throw iae;
        }
	    catch(ArrayIndexOutOfBoundsException ex){
	        throw new IllegalArgumentException(ex.getMessage());
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {	        
	        conn.release();
	    }		
		registerCleanup();
	}

	/**
	* Create a copy of the given image.
	* @param img Original image
	**/
	public GDIImage(GDIImage img)
	{
		// The byte data is duplicated so the copy never shares its array with the source; null
		// data becomes an empty array.
		width=img.width;
		height=img.height;
		if(img.data!=null)
		{
			data=new byte[img.data.length];
			System.arraycopy(img.data, 0, data, 0, img.data.length);
		}
		else
			data=new byte[0];
		
		MirrorConnection conn = pool.getConnection(1);
		
	    try {
            conn.reserve();
            MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
	        
            // Built per call, unlike the static headers above.
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createImmutableCopy", false);
	        
		    mos.write(reqHdr);
		    mos.writeInt(img.id);
		    mos.flush();
		    mis.readResponseHeader();
		    if (mis.isError()) {
		        id = -1;
	            width = 0;
	            height = 0;
	            return;
	        }
	        int[] return_array = mis.readIntArray();
	        id = return_array[0];	        
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {
	        conn.release();
	    }
		registerCleanup();
	}

	/**
	 * Constructs an icon image from the given path.
	 **/
	public GDIImage(String resourcename, boolean icon)
	{
	    MirrorConnection conn = pool.getConnection(1);
			
	    try {	        
	        conn.reserve();
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();
            
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(MIRROR_PATH,"createIcon", false);
            
		    mos.write(reqHdr);
		    mos.writeUTF(resourcename);
		    mos.flush();
		    mis.readResponseHeader();
		    if (mis.isError()) {
		        id = -1;
	            width = 0;
	            height = 0;
	            throw new IllegalArgumentException("Image format is not supported");
	        }
	        int[] return_array = mis.readIntArray();
	        id = return_array[0];
	        width = return_array[1];
	        height = return_array[2];	        
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {
	        conn.release();
	    }		
		registerCleanup();
	}

	/**
	* Fill the image with the given color
	* @param color New color in RGB format.
	**/
	public void resetColor(int c)
	{
		// Covers the whole image using the currently recorded width and height.
		resetColor(c,0,0,width,height);
	}

	/**
	* Fill image section with the given color.
	* @param color New color in RGB format.
	* @param x Left corner
	* @param y Upper corner
	* @param w Width of the section
	* @param h Height of the section
	**/
	public void resetColor(int color,int x,int y,int w,int h)
	{
	    MirrorConnection conn = pool.getConnection(1);
	        
	    try {           
	        
			conn.reserve();
			
	        MirrorOutputStream mos = conn.getMirrorOutput();
	                    
		    mos.write(HDR_RESET_COLOR);
	        mos.writeInt(id);
		    mos.writeInt(color);
		    mos.writeInt(x);
		    mos.writeInt(y);
		    mos.writeInt(w);
		    mos.writeInt(h);
		    mos.flush();
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }		
	    finally {
	        conn.release();
	    }
		
	}

	
	/**

	Gets ARGB pixels and stores them in specified int array. 
	Each pixel value is stored as 0xAARRGGBB. 
	@param rgbData where to write to array of pixels (0xAARRGGBB)
	@param offset is the index of the first pixel to be read
	@param scanlength is the number of entries in rgbData that are pixels of the bitmap.  scanlength may be negative or zero; a large absolute value can be used to select a rectangular region from within a larger bitmap. This parameter has nothing to do with the width of the rectangular region read from the image.
	@param x begin reading from this column
	@param y begin reading from this row
	@param width how many pixels to read in each row
	@param height how many rows to read
	*/
	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) 
	{
	    MirrorConnection conn = pool.getConnection(1);
	    try {        	        
	        conn.reserve();
			        	        
	        MirrorOutputStream mos = conn.getMirrorOutput();
	        MirrorInputStream mis = conn.getMirrorInput();	        
		    mos.write(HDR_GET_RGB);
	        mos.writeInt(this.id);
	        // offset and the length of rgbData are not sent; only the reply is placed into
	        // rgbData, here on the Java side.
	        mos.writeInt(scanlength);
		    mos.writeInt(x);
		    mos.writeInt(y);
		    mos.writeInt(width);
		    mos.writeInt(height);
		    mos.flush();
		    mis.readResponseHeader();
	        
	        int[] return_array = mis.readIntArray();
	        int pix=0;	        	        	      	                	        
            // The reply holds width*height pixels packed row after row. Each row is copied locally
            // and the next row starts scanlength entries further on. For example, width 3, height
            // 2, offset 5 and scanlength 10 fill indexes 5..7 and 15..17. A negative scanlength
            // places rows backwards.
            for(int yy=y;yy<y+height;yy++)
            {
	            int local_offset=offset;
                for(int xx=x;xx<x+width;xx++)
                    rgbData[local_offset++]=return_array[pix++];	                    
	            
	            offset+=scanlength;
            }   	
	    }
	    catch(Exception ex) {
	        ex.printStackTrace();
	    }
	    finally {
	        conn.release();
	    } 
	}
	
	/**
	* Get corresponding native handle to this object
	**/
	public int getID()
	{
		return id;
	}

	public boolean isMutable()
	{
	    return mutable;
	}
	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	* Get the graphics instance for drawing directly to the image
	* @return direct graphics instance for this Image object 
	**/
	public GDIGraphics getGraphics()
	{
	    // Only mutable images hand out a graphics context; immutable ones throw
	    // IllegalStateException.
	    if(!isMutable()) throw new IllegalStateException();
	    // Dimensions are narrowed to short, so values above 32767 wrap; for example, 40000 becomes
	    // -25536.
	    return new GDIGraphics((short)width,(short)height,id);
	}
	private native static void initIDs();

	/**
	* Register native release of the data allocated for the image.
	**/
	private native void registerCleanup();
}
