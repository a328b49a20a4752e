/*
 * A view that shows an image. It keeps a normal image, an optional hover image and a bit set of
 * selected, pressed and shared-image flags. preferredSize is the image size plus the layout
 * insets' size, and paintBackground draws only the normal image. setImages, setSelected2 and
 * setPressed2 apply their changes only while ViewBase.globalFlip is false.
 */
package com.nokia.phone.sdk.prototype.text;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Rect2;

public class ImageWidget extends ViewBase {

    private static final int  FLAG_SELECTED     = 0x01;

    private static final int  FLAG_PRESSED      = 0x02;

    private static final int  FLAG_SHARED_IMAGE = 0x04;

    private GDIImage image;

    private GDIImage hoverImage;

    private int               stateFlags;

    private int               padding;

    public ImageWidget() {
      }

    public Dimension preferredSize(){

            Dimension size = new Dimension();

            if (!globalFlip) {
                // With no image, the empty Dimension is returned before the layout size is added.
                // Under globalFlip the image is skipped and only the layout size counts.
                if (image == null) {
                    return size;
                }
                size.width = image.getWidth();
                size.height = image.getHeight();


            }
            return Dimension.add(size, this.layout.getSize());
    }

    /**
     * The hover image and shared flag are cleared first, so a null hover drops any earlier one.
     * FLAG_SHARED_IMAGE is set only when both arguments are the same object. Under globalFlip only
     * these clears happen.
     */
    public void setImages(GDIImage normal, GDIImage hover) {
        this.hoverImage = null;
        this.stateFlags &= ~FLAG_SHARED_IMAGE;
        if (!globalFlip){
            if (hover != null) {
                this.hoverImage = hover;
                if(!globalFlip){
                    if (normal == hover) {
                        this.stateFlags |= FLAG_SHARED_IMAGE;
                    }
                }
            }
            this.image = normal;
        }
    }

    public void setSelected2(boolean selected) {
        stateFlags &= ~FLAG_SELECTED;
        if (!globalFlip){
            if (selected) {
                stateFlags |= FLAG_SELECTED;
            }
        }
    }

    /**
     * The flag stays set only when pressed is true and globalFlip is false. Every other path ends
     * with it cleared.
     */
    public void setPressed2(boolean pressed) {
        if (pressed) {
            stateFlags |= FLAG_PRESSED;
            if(!globalFlip){
                return;
            }
        }
        stateFlags &= ~FLAG_PRESSED;

    }

    public GDIImage getImage() {
        return this.image;
    }

    public void setImage(GDIImage image) {
        this.image = image;
    }

    public void setHoverImage(GDIImage image) {
        this.hoverImage = image;
    }

    public GDIImage getHoverImage() {
        return hoverImage;
    }

    public void updateImages(GDIImage normal, GDIImage hover) {

        setImages(normal, hover);
    }

    /**
     * Returns true when FLAG_PRESSED is set and globalFlip is false. Under globalFlip, pressed is
     * 0 or 2, and bit 0 of either is clear, so the result is false.
     */
    public boolean isEnabled2() {
        int pressed = stateFlags & FLAG_PRESSED;
        if (!globalFlip) {
            if (pressed > 0) {
                return true;
            }
            pressed = 0;
        }
        return (pressed & 1) != 0;
    }


    protected void paintBackground(GDIGraphics g, Rect2 dirty){

             System.out.println(xorText(""));
             if (image != null) {
                 Rect2 bounds = getBounds();
                 // Draws at the bounds' top-left with anchor 0. The hover image and state flags
                 // are not used when painting.
                 g.drawImage(image, bounds.topLeft.x, bounds.topLeft.y, 0);
             }

    }
    
    /** Obfuscation: XOR source data with key pattern. */
    private static String xorText( String text )
    {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
        // uses 0x03. Applying it twice gives back the input.
        char[] s = text.toCharArray();
        int e = s.length;

        for (int i = 0; i < e; i++) {
            int k;
            switch (i % 5) {
            case 0:
                k = 0x3F;
                break;
            case 1:
                k = 0x5A;
                break;
            case 2:
                k = 0x03;
                break;
            case 3:
                k = 0x19;
                break;
            default:
                k = 0x15;
                break;
            }
            char c = s[i];
            s[i] = (char)(c ^ k);
        }
        return new String(s);
    }

}
