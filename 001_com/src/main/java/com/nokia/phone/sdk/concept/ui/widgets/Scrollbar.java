/*
 * Sends scrollbar operations to a remote mirror rather than drawing locally. setScrollBounds,
 * paint and clear each take connection 1 from the shared pool, reserve it, and write a header
 * naming the mirror class and method. They then write any arguments, flush, and release the
 * connection in a finally block. The two flags fixed at construction are sent only with paint.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

/**
 * Scrollbar widget whose commands are forwarded to the scrollbar mirror
 */
public class Scrollbar {
    
    private boolean hasNumbers = false;
    private boolean dynamic = false;
    
    /**
     * Class name written into every command header, so the receiving side must recognise this
     * exact string.
     */
    private static String SCROLLBAR_PATH = 
            "com.nokia.phone.sdk.concept.mirrors.lcdui.ScrollbarMirror";

    public Scrollbar(boolean hasNumbers, boolean dynamic) {
        this.hasNumbers = hasNumbers;
        this.dynamic = dynamic;
    }
    
    public void setScrollBounds(int x, int y, int width, int height) {
        //send mirror command with bounds
        MirrorConnection mc = MEMirrorConnectionPool.getInstance().getConnection(1);
        
        // Reserve is paired with release in the finally block, so the connection is given back
        // even when a write throws.
        mc.reserve();
        
        try {
            MirrorOutputStream out = mc.getMirrorOutput();
            
            byte[] data = MirrorOutputStream.mirrorTargetToBytes(
                    SCROLLBAR_PATH, "setScrollBounds", true);
                
            out.write(data);
            // The bounds go out as four ints in the order x, y, width, height, and the receiver
            // must read them in this order.
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(width);
            out.writeInt(height);
            out.flush();
        } catch (Exception ex) {
            // Failures are only printed, so callers never learn that a command was lost.
            ex.printStackTrace();
        }finally{
            mc.release();
        }
    }
    
    public void paint(
            GDIGraphics g, int usableHeight, int height, 
                      int position, int elements) {

        //send mirror command for the paint event
        MirrorConnection mc = MEMirrorConnectionPool.getInstance().getConnection(1);
        
        mc.reserve();
        
        try {
            MirrorOutputStream out = mc.getMirrorOutput();
            
            byte[] data = MirrorOutputStream.mirrorTargetToBytes(
                    SCROLLBAR_PATH, "paint", true);
                
            out.write(data);  
            // The paint payload is the two flags followed by four ints, a layout the mirror must
            // match.
            out.writeBoolean(hasNumbers);
            out.writeBoolean(dynamic);
            out.writeInt(usableHeight);
            out.writeInt(height);
            out.writeInt(position);
            out.writeInt(elements);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            mc.release();
        }
    }
    
    public void clear() {
        //send mirror command for the clear event
        MirrorConnection mc = MEMirrorConnectionPool.getInstance().getConnection(1);
        
        mc.reserve();
        
        try {
            MirrorOutputStream out = mc.getMirrorOutput();
            
            byte[] data = MirrorOutputStream.mirrorTargetToBytes(
                    SCROLLBAR_PATH, "clear", true);
                
            // Clear sends the header alone, with no arguments.
            out.write(data);  
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            mc.release();
        }
    }
    
    
    public void hideIndex() {
        // Does not use a mirror connection; it passes 0 to StatusZone directly.
        StatusZone.paintIndexNumber(0);
    }

}
