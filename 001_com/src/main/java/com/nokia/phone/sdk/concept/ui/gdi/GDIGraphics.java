/*
 * Turns drawing calls into binary requests that are sent over a pooled mirror connection for
 * rendering elsewhere. Each instance holds drawing state: a target id, an ARGB color, a clip
 * rectangle, a stroke style and a font. Each method that writes to the connection follows the same
 * steps. It gets connection 1 from the pool and reserves it, then writes a precomputed operation
 * header, the target id, whatever state that operation needs and the call's arguments. It then
 * flushes and releases the connection in a finally block. setClip keeps the clip inside the width
 * and height given at construction, so every request carries a bounded rectangle. The static
 * methods drawTiledLayer, clearSystemScreen and refresh send requests without an instance, taking
 * their state from their arguments or from Device.
 */
package com.nokia.phone.sdk.concept.ui.gdi;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.Device;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*	This class implements the functionality of
*   javax.microedition.lcdui.Graphics for the microemulator.
*/
public  class GDIGraphics 
{
	/**
	 * Anchor flags are distinct bits, so callers OR them together, e.g. LEFT | TOP = 4 | 16 = 20;
	 * the combined value is sent unchanged as the anchor int.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 1 << 1;
	public static final int LEFT = 1 << 2;
	public static final int RIGHT = 1 << 3;
	public static final int TOP = 1 << 4;
	public static final int BOTTOM = 1 << 5;
	public static final int BASELINE = 1 << 6;
	/**
	 * Stroke style values kept by setStrokeStyle and sent only with outline operations (line,
	 * rect, round rect, arc).
	 */
	public static final int SOLID = 0;
	public static final int DOTTED = 1;

	/**
	 * Target surface id written first in every instance request; it stays 0 when the public
	 * constructor is used.
	 */
	private int id=0;
	private int argbColor=0x0;
	/**
	 * Bounds that setClip clamps against; they are fixed after construction.
	 */
	private int maxWidth=0;
	private int maxHeight=0;
	/**
	 * Clip as x, y, width, height; the same array is written into requests and returned by
	 * getClip.
	 */
	private short[] clip= new short[4];
	private int strokeStyle;
	private GDIFont font= GDIFont.getDefaultFont();
	
		
	/**
	 * Pool cached at construction so instance draws skip the singleton lookup; the static methods
	 * fetch it themselves.
	 */
	private MEMirrorConnectionPool pool;
	/**
	 * Used only by clearSystemScreen, which builds its header by name instead of using the
	 * precomputed headers below.
	 */
	private static String GRAPHICS_PATH = "com.nokia.phone.sdk.concept.mirrors.lcdui.Graphics";
	/**
	 * Headers are built once at class load; only the second byte differs, selecting one of the
	 * operations numbered 0 to 14.
	 */
	static private byte[] copyAreaHdr=                   MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)0, true);
	static private byte[] drawArcHdr=                   	 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)1, true);
	static private byte[] drawCharsHdr=                  MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)2, true);
	static private byte[] drawImageHdr=                  MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)3, true);
	static private byte[] drawLineHdr=             		 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)4, true);
	static private byte[] drawRectHdr=                   MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)5, true);
	static private byte[] drawRegionHdr=                 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)6, true);
	static private byte[] drawRGBHdr=                 	 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)7, true);
	static private byte[] drawRoundRectHdr=              MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)8, true);
	
	private static final byte[] drawTileLayerHdr=                   MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)9, true);
	
	
	static private byte[] fillArcHdr=             		 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)10, true);
	static private byte[] fillRectHdr=             		 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)11, true);
	static private byte[] fillRoundRectHdr=              MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)12, true);
	static private byte[] fillTriangleHdr=               MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)13, true);
	static private byte[] refreshHdr=               	 MirrorOutputStream.mirrorTargetToBytes((byte)1,(byte)14, true);
	
	/**
	 * Opaque holder for an associated object; nothing in this class reads it.
	 */
	private java.lang.Object wrapper;
	
	/**
	*	Creates a new instance of the graphics object.
	*	@param w number defining the new max width
	*	@param h number defining the new max height
	*/	
	public GDIGraphics(int w, int h)
	{		
			// Both bounds must be set before setClip runs, because it clamps against them; the
			// initial clip covers the whole surface.
			maxWidth= w;
			maxHeight= h;
			setClip(0,0,maxWidth,maxHeight);
			pool = MEMirrorConnectionPool.getInstance();
	}
	
	/**
	 * Package-level constructor that also sets the target id, so requests address a surface other
	 * than 0.
	 */
	GDIGraphics(int w, int h, int id)
	{		
			this.id=id;
			maxWidth= w;
			maxHeight= h;
			setClip(0,0,maxWidth,maxHeight);
			pool = MEMirrorConnectionPool.getInstance();
	}
    public void setWrapper(Object obj)
    {
        wrapper=obj;
    }
    
    public Object getWrapper()
    {
        return wrapper;
    }
	
	public int getID()
	{
		return id;
	}



	/**
	 * Draws a tile map onto an LCDUI Graphics. It first reads that object's target id, origin and
	 * clip through LCDUIUtil, because no GDIGraphics instance is involved. The method is
	 * synchronized on the class, so concurrent tiled-layer calls are serialized.
	 */
	public static synchronized void drawTiledLayer (Graphics graphics,Image tileset, int x_offset, int y_offset,int mapWidth, int mapHeight, int[] cellIndices, int[] cellmapX, int[] cellMapY, int len, int[] anim_to_static, int anim_len, int cell_width, int cell_height)
	{
		// Of the 13 shorts filled in, only 0 and 1 (origin offset), 8 (target id) and 9 to 12
		// (clip) are used here.
		short[]gdata=new short[13];	
		LCDUIUtil.getLCDUIGraphicsData(graphics,gdata);	
		
		int impl_minx=gdata[0];
		int impl_miny=gdata[1];
		short[] gdiClip= {gdata[9],gdata[10],gdata[11],gdata[12]};
		
		short[] idata=new short[1];
		LCDUIUtil.getLCDUIImageData(tileset,idata);
		
	   MirrorConnection connection=null;

	    try 
		{
	        // The connection is obtained inside the try, unlike the instance methods, so a failure
	        // here still reaches the finally block.
	        connection = MEMirrorConnectionPool.getInstance().getConnection(1);
	        connection.reserve();

	        connection.getMirrorInput();
	        MirrorOutputStream out = connection.getMirrorOutput(); 
	        
			// Write the header
			out.write(drawTileLayerHdr);
			
			//target graphics id
			out.writeInt(gdata[8]);
						
			//Clip
			out.writeShortArray(gdiClip);
			     				
			//Tileset image ID
			out.writeInt(idata[0]);
			
			// The map offset is shifted by the graphics origin, e.g. x_offset 5 with impl_minx 10
			// sends 15.
			out.writeInt(x_offset+impl_minx);										
			out.writeInt(y_offset+impl_miny);											
			out.writeInt(mapWidth);										
			out.writeInt(mapHeight);										
													
			// The arrays are written whole; len and anim_len are sent as separate counts next to
			// them.
			out.writeIntArray(cellIndices);													
			out.writeIntArray(cellmapX);													
			out.writeIntArray(cellMapY);											

			out.writeInt(len);

			out.writeIntArray(anim_to_static);												
			out.writeInt(anim_len);										
			out.writeInt(cell_width);										
			out.writeInt(cell_height);				
			
				// Flush the output
			out.flush();

	    } 
		catch (Exception ex) 
		{ 
	        // Errors are only printed, so the caller gets no signal that nothing was drawn.
	        ex.printStackTrace();

	    } finally 
		{
			connection.release();
	    }

	}	

	/**
	 * Fills the whole display with the device background color on surface 0, using a fillRect
	 * request.
	 */
	public static void clearSystemScreen()
	{
		MirrorConnection connection=null;

   	   // Obtained before the try, so release in finally always has a connection to act on.
   	   connection = MEMirrorConnectionPool.getInstance().getConnection(1);

	   try 
	  	{
			connection.reserve();

		    MirrorOutputStream out = connection.getMirrorOutput(); 
		    
			// Write the header
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(GRAPHICS_PATH, "fillRect", true);
			out.write(reqHdr);
			
			//id
			out.writeInt(0);
			
			//color
			out.writeInt(0xFF000000 | Device.BG_COLOR);
			
			//clip
			short clip[]=new short[4];
			clip[0]=0;
			clip[1]=0;
			// The display size is cast to short, matching the short fields the request uses for
			// coordinates.
			clip[2]=(short)Device.getDisplayWidth();
			clip[3]=(short)Device.getDisplayHeight();
			out.writeShortArray(clip);
			
			//x										
			out.writeShort(0);
										
			//y	
			out.writeShort(0);	
			
			//width
			out.writeShort((short)Device.getDisplayWidth());										
			
			//height
			out.writeShort((short)Device.getDisplayHeight());										
			
			// Flush the output
			out.flush();

		   } 
			catch (Exception ex) 
			{ 
		        ex.printStackTrace();

		    } finally 
			{
				connection.release();
			}  	   
	}

	
	/**
	 * maxWidth is narrowed to short; values above 32767 would wrap.
	 */
	public short getWidth()
	{
		return (short) maxWidth;
	}
	
	public short getHeight()
	{
		return (short) maxHeight;
	}
	
	public int getColor()
	{
		return argbColor;
	}
	
	public void setColor (int color)
	{
		argbColor= color;
	}
	
	public void setStrokeStyle(int style)
	{
		// The style is narrowed to short before being stored as an int, so e.g. 65537 is kept as
		// 1.
		this.strokeStyle= (short) style;
	}
	
	public int getStrokeStyle()
	{
		return this.strokeStyle;
	}
	
	public void setFont(GDIFont f)
	{
		this.font=f;
	}
	
	public GDIFont getFont()
	{
		return this.font;
	}
	
	public short[] getClip()
	{	
		// Returns the live field array, not a copy, so writes through it change the clip of later
		// draws without setClip's clamping.
		return clip;
	}
	
	public short getClipX()
	{
		return clip[0];
	}
	
	public short getClipY()
	{
		return clip[1];
	}
	
	public short getClipWidth()
	{	
		return clip[2];
	}
	
	public short getClipHeight()
	{
		return clip[3];
	}
	
	/**
	 * Intersects the requested rectangle with 0..maxWidth by 0..maxHeight and stores the result;
	 * each later draw sends it with its request.
	 */
	public void setClip (int x, int y, int width, int height)
	{		
		// A rectangle that is empty or lies wholly outside the surface gives an all-zero clip
		// instead of a negative or inverted one.
		if (x >= maxWidth  || y >= maxHeight || x + width <= 0 || y + height <= 0 || width <= 0 || height <=0)
		{
			clip[0]=0;
			clip[1]=0;
			clip[2]=0;
			clip[3]=0;
			
		}
		else
		{	
			// Left
			if( x < 0 )
			{
				width+=x;
				x=0;
			}
			// Right
			if((x + width) > maxWidth)
				width= (short) (maxWidth-x);
				
			//Top
			if( y < 0 )
			{
				height+=y;
				y=0;
			}
			
			//Bottom
			if((y + height) > maxHeight)
				height= maxHeight-y;
			
			clip[0]= (short) x;
			clip[1]= (short) y;
			clip[2]= (short) width;
			clip[3]= (short) height;
		}		
	}
	
	/**
	 * The field order written here must match what the receiver reads for this header; outline
	 * operations add the stroke style after the clip.
	 */
	public void drawLine (int x1, int y1, int x2, int y2 )	
	{
	
	 // Reserve is called before any write and release is in finally, so the connection is freed
	 // even if a write throws.
	 MirrorConnection conn  = pool.getConnection(1);
         
 	
	 try
	 {
         conn.reserve();
                    
         MirrorOutputStream out = conn.getMirrorOutput();
                    
         out.write(drawLineHdr);
                    
         out.writeInt(this.id);
         out.writeInt(this.argbColor);
         out.writeShortArray(this.clip);
         out.writeInt(this.strokeStyle);
         // Coordinates are narrowed to short, e.g. 40000 is sent as -25536.
         out.writeShort((short) x1);
         out.writeShort((short) y1);
         out.writeShort((short) x2);
         out.writeShort((short) y2);

                    
         out.flush();
 	}
 	catch(Exception ex)
 	{ 
      ex.printStackTrace();
 	}
 	finally
 	{
      conn.release();
 	}
	}
	
	/**
	 * Filled shapes send no stroke style, so their layout differs from drawRect right after the
	 * clip.
	 */
	public void fillRect (int x, int y, int width, int height)
	{
		MirrorConnection conn  = pool.getConnection(1);
		 
		try
		{
		  conn.reserve();
		         
		  MirrorOutputStream out = conn.getMirrorOutput();
		         
		  out.write(fillRectHdr);
		         
		  out.writeInt(this.id);
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeShort((short) x);
		  out.writeShort((short) y);
		  out.writeShort((short) width);
		  out.writeShort((short) height);
		         
		  out.flush();
		}
		catch(Exception ex)
		{ 
		   ex.printStackTrace();
		}
		finally
		{
		   conn.release();
		}
	}
	
	public void drawRect (int x, int y, int width, int height)
	{
		MirrorConnection conn  = pool.getConnection(1);
        
	  
	  try
	  {
		  conn.reserve();
		                 
		  MirrorOutputStream out = conn.getMirrorOutput();
		                 
		  out.write(drawRectHdr);

		  out.writeInt(this.id);
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeInt(this.strokeStyle);
		  out.writeShort((short) x);
		  out.writeShort((short) y);
		  out.writeShort((short) width);
		  out.writeShort((short) height);
		                 
		  out.flush();
	  }
	  catch(Exception ex)
	  { 
		  ex.printStackTrace();
	  }
	  finally
	  {
		  conn.release();
		}
	}
	
	/**
	 * The same layout as drawRect, followed by the two arc sizes.
	 */
	public void drawRoundRect (int x, int y, int width, int height,int arcWidth, int arcHeight)
	{
		MirrorConnection conn  = pool.getConnection(1);
        
	  
	  try
	  {
		  conn.reserve();
		                 
		  MirrorOutputStream out = conn.getMirrorOutput();
		                 
		  out.write(drawRoundRectHdr);

		  out.writeInt(this.id);
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeInt(this.strokeStyle);
		  out.writeShort((short) x);
		  out.writeShort((short) y);
		  out.writeShort((short) width);
		  out.writeShort((short) height);
		  out.writeShort((short) arcWidth);
		  out.writeShort((short) arcHeight);
		                 
		  out.flush();
	  }
	  catch(Exception ex)
	  { 
		  ex.printStackTrace();
	  }
	  finally
	  {
		  conn.release();
		}
	}

	/**
	 * The same layout as fillRect, followed by the two arc sizes.
	 */
	public void fillRoundRect (int x, int y, int width, int height,int arcWidth, int arcHeight)
	{
		MirrorConnection conn  = pool.getConnection(1);
         
	  
	  try
	  {
		  conn.reserve();
		                 
		  MirrorOutputStream out = conn.getMirrorOutput();
		                 
		  out.write(fillRoundRectHdr);

		  out.writeInt(this.id);
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeShort((short) x);
		  out.writeShort((short) y);
		  out.writeShort((short) width);
		  out.writeShort((short) height);
		  out.writeShort((short) arcWidth);
		  out.writeShort((short) arcHeight);
		                 
		  out.flush();
	  }
	  catch(Exception ex)
	  { 
		  ex.printStackTrace();
	  }
	  finally
	  {
		  conn.release();
		}
	}
	
	/**
	 * Angles are narrowed to short like the coordinates.
	 */
	public void fillArc (int x, int y, int width, int height,int startAngle, int arcAngle)
	{
		MirrorConnection conn  = pool.getConnection(1);
		 try
	  {
		conn.reserve();
		MirrorOutputStream out = conn.getMirrorOutput();
		                 
		out.write(fillArcHdr);

		  out.writeInt(this.id);
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeShort((short) x);
		  out.writeShort((short) y);
		  out.writeShort((short) width);
		  out.writeShort((short) height);
		  out.writeShort((short) startAngle);
		  out.writeShort((short) arcAngle);
		                 
		  out.flush();
	  }
	  catch(Exception ex)
	  { 
		  ex.printStackTrace();
	  }
	  finally
	  {
		  conn.release();
		}
	}
	
	/**
	 * Takes short parameters directly, so it needs no narrowing casts, unlike the other draw
	 * methods.
	 */
	public void drawArc (short x, short y, short width, short height,short startAngle, short arcAngle)
	{
		MirrorConnection conn  = pool.getConnection(1);
        
	  
	  try
	  {
		  conn.reserve();
		                 
		  MirrorOutputStream out = conn.getMirrorOutput();
		                 
		  out.write(drawArcHdr);

		  out.writeInt(this.id);
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeInt(this.strokeStyle);
		  out.writeShort( x);
		  out.writeShort( y);
		  out.writeShort( width);
		  out.writeShort( height);
		  out.writeShort( startAngle);
		  out.writeShort( arcAngle);
		                 
		  out.flush();
	  }
	  catch(Exception ex)
	  { 
		  ex.printStackTrace();
	  }
	  finally
	  {
		  conn.release();
		}
	}

	/**
	 * drawString, drawSubstring and drawChar all go through drawChars, so text has a single
	 * request format.
	 */
	public void drawString(String str, int x, int y, int anchor)
	{
		char[] chars = str.toCharArray();
		drawChars(chars, 0, chars.length, x, y, anchor);		
	}
	
	/**
	 * The whole string is sent; offset and len are not checked here and are passed on to the
	 * receiver to select the characters.
	 */
	public void drawSubstring (String str, int offset, int len, int x, int y, int anchor )
	{
		char[] chars = str.toCharArray();
		drawChars(chars, offset, len, x, y, anchor);
	}
	
	public void drawChar (char character, int x, int y, int anchor )
	{
		// Wraps the character in a one-element array so it can use the same request as strings.
		char[] chars ={character};
		drawChars(chars, 0, chars.length, x, y, anchor);
	}
	
	/**
	 * The font is identified by its id and style rather than sent in full; the full char array is
	 * written and offset and length select within it.
	 */
	public void drawChars (char[] data, int offset, int length, int x, int y, int anchor )
	{
		MirrorConnection conn  = pool.getConnection(1);		
		
	 	try
	 	{
		  conn.reserve();
		  MirrorOutputStream out = conn.getMirrorOutput();
		         
		  out.write(drawCharsHdr);
		         
		  out.writeInt(this.id);
		  out.writeInt(this.font.getID());
		  out.writeInt(this.font.getStyle());
		  out.writeInt(this.argbColor);
		  out.writeShortArray(this.clip);
		  out.writeCharArray(data);
		  out.writeShort((short) offset);
		  out.writeShort((short) length);
		  out.writeShort((short) x);
		  out.writeShort((short) y);
		  out.writeInt(anchor);

		  out.flush();
		}
	  	catch(Exception ex)
	  	{ 
		  ex.printStackTrace();
	  	}
	  	finally
	  	{
		  conn.release();
	  	}
	}
	
	/**
	 * Image requests send the image id and clip but no color, since the pixels come from the
	 * image.
	 */
	public void drawImage (GDIImage img, int x, int y, int anchor)
	{
		MirrorConnection conn  = pool.getConnection(1);		
		
	    try
	    {
			conn.reserve();
		    MirrorOutputStream out = conn.getMirrorOutput();
		         
			out.write(drawImageHdr);
			         
			out.writeInt(this.id);
			out.writeInt(img.getID());
			out.writeShortArray(this.clip);
			out.writeShort((short) x);
			out.writeShort((short) y);
			out.writeInt(anchor);

		out.flush();
		}
	  	catch(Exception ex)
	  	{ 
		  ex.printStackTrace();
	  	}
	  	finally
	  	{
		  conn.release();
	  	}
	}

	/**
	 * Sends the four coordinates exactly as given, with no target id, clip or color.
	 */
	public static void refresh(int x1, int y1, int x2, int y2)
	{
		MirrorConnection conn  = MEMirrorConnectionPool.getInstance().getConnection(1);

		try
		{
		  conn.reserve();
		         
		  MirrorOutputStream out = conn.getMirrorOutput();
		         
		  out.write(refreshHdr);
		  out.writeShort((short) x1);
		  out.writeShort((short) y1);
		  out.writeShort((short) x2);
		  out.writeShort((short) y2);

		  out.flush();
		}
		catch(Exception ex)
		{ 
		   ex.printStackTrace();
		}
		finally
		{
		   conn.release();
		}

	}	
	
	/**
	 * Three vertices are sent after the usual id, color and clip.
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
        MirrorConnection conn = pool.getConnection(1);

        try
     	{
            conn.reserve();

            MirrorOutputStream out = conn.getMirrorOutput();

            out.write(fillTriangleHdr);

			out.writeInt(this.id);
			out.writeInt(this.argbColor);
			out.writeShortArray(this.clip);

            out.writeShort((short) x1);
            out.writeShort((short) y1);
            out.writeShort((short) x2);
            out.writeShort((short) y2);
            out.writeShort((short) x3);
            out.writeShort((short) y3);

            out.flush();
     	}
     	catch(Exception ex)
     	{
          ex.printStackTrace();
     	}
     	finally
     	{
          conn.release();
     	}
	}
	
	/**
	 * The copy is made within the same surface, so only one id is sent, with no color.
	 */
	public void copyArea(int x_src,int y_src, int width, int height,int x_dest, int y_dest, int anchor)
	{
        MirrorConnection conn = pool.getConnection(1);

        try
     	{
            conn.reserve();

            MirrorOutputStream out = conn.getMirrorOutput();

            out.write(copyAreaHdr);

			out.writeInt(this.id);
			out.writeShortArray(this.clip);
			
            out.writeShort((short) x_src);
            out.writeShort((short) y_src);
            out.writeShort((short) width);
            out.writeShort((short) height);
            out.writeShort((short) x_dest);
            out.writeShort((short) y_dest);
            out.writeInt(anchor);

            out.flush();
     	}
     	catch(Exception ex)
     	{
          ex.printStackTrace();
     	}
     	finally
     	{
          conn.release();
     	}
	}
	
	/**
	 * The transform is sent as a full int between the source rectangle and the destination point.
	 */
	public void drawRegion(
			   GDIImage src,
			   int       x_src,
			   int       y_src,
			   int  width,
			   int  height,
			   int  transform,
			   int x_dest,
			   int y_dest,
			   int anchor)
	{
        MirrorConnection conn = pool.getConnection(1);

        try
     	{
            conn.reserve();

            MirrorOutputStream out = conn.getMirrorOutput();

            
            out.write(drawRegionHdr);

			out.writeInt(this.id);
			out.writeInt(src.getID());
			out.writeShortArray(this.clip);
			
            out.writeShort((short) x_src);
            out.writeShort((short) y_src);
            out.writeShort((short) width);
            out.writeShort((short) height);
            out.writeInt(transform);
            out.writeShort((short) x_dest);
            out.writeShort((short) y_dest);
            out.writeInt(anchor);

            out.flush();
     	}
     	catch(Exception ex)
     	{
          ex.printStackTrace();
     	}
     	finally
     	{
          conn.release();
     	}
	}
	
	/**
	 * The whole rgbData array is sent whatever offset, width and height are; offset and scanlength
	 * are narrowed to short, and processAlpha is sent last.
	 */
	public void drawRGB(int [] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
        MirrorConnection conn = pool.getConnection(1);

        try
     	{
            conn.reserve();

            MirrorOutputStream out = conn.getMirrorOutput();

            out.write(drawRGBHdr);

			out.writeInt(this.id);
			out.writeShortArray(this.clip);
			out.writeIntArray(rgbData);
            out.writeShort((short) offset);
            out.writeShort((short) scanlength);
           	out.writeShort((short) x);
            out.writeShort((short) y);
            out.writeShort((short) width);
            out.writeShort((short) height);
            out.writeBoolean(processAlpha);

            out.flush();
     	}
     	catch(Exception ex)
     	{
          ex.printStackTrace();
     	}
     	finally
     	{
          conn.release();
     	}
	}
	
	/**
	 * Returns the color unchanged; no reduction to the display's color depth happens here.
	 */
	public int getDisplayColor(int color)
	{
		return color;
	}
	

}
