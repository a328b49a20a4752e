/*
 * Sprite that holds a normal and an alternate GDIImage plus a bit set of selected, focused and
 * same-image flags. Painting draws only the normal image, at the bounds' top-left corner. Padding
 * adds the normal image's size to the insets box inherited from Sprite. While the static
 * Sprite.globalFlip is set, the flag setters leave their bits cleared and the focus query returns
 * false. In that state setImages drops the alternate image and keeps the old normal one, and
 * padding ignores the image.
 */
package com.nokia.phone.sdk.prototype.text.layout;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;

public class ImageSprite extends Sprite{
	private int spare;
	private static final int SAME_IMAGE_FLAG = 0x04;
	private static final int FOCUSED_FLAG = 0x02;
	private static final int SELECTED_FLAG = 0x01;
	/**
	 * setImages always clears the same-image bit 0x04 first and sets it again only when both
	 * images are one object.
	 */
	private int stateFlags;
	private GDIImage normalImage;
	private GDIImage altImage;
    
	/**
	 * The bit is cleared on a copy first; without globalFlip it is set only for true, so flags
	 * 0x06 become 0x07 for true and stay 0x06 for false.
	 */
	public void setSelected2( boolean flag ) {
		int flagsCopy = (this.stateFlags & ~ImageSprite.SELECTED_FLAG);
	    if ( !Sprite.globalFlip ) {
			this.stateFlags = flagsCopy;
		    if ( !flag ) return;
            flagsCopy = (this.stateFlags | ImageSprite.SELECTED_FLAG);
	    }
        this.stateFlags = flagsCopy;
    }
    
    public void setFocused( boolean flag ) {
        // True sets the focused bit and returns at once, unless globalFlip is set; in that case it
        // falls through and clears the bit again.
        if( flag ) {
            this.stateFlags |= ImageSprite.FOCUSED_FLAG;         
    	    if ( !Sprite.globalFlip ) return;
        }
        this.stateFlags &= ~ImageSprite.FOCUSED_FLAG;         
    }

    // image size plus the insets
    public Vector2 getPadding() {
    	Vector2 result=new Vector2();
	    // A missing normal image returns the new vector without the insets. Under globalFlip the
	    // image size is skipped and only the insets' bottom-right (left+width, top+height) is
	    // added.
	    if ( !Sprite.globalFlip ) {
	        if( this.normalImage == null ) {
	            return result;
	        }
	        result.x = normalImage.getWidth();
	        result.y = normalImage.getHeight();
	    }
        result = Vector2.add(result, this.bounds.getBottomRight());
        return result;
    }

    public boolean isFocused2() {
    	int flagsCopy=( ( this.stateFlags & ImageSprite.FOCUSED_FLAG ) );
    	// Under globalFlip the masked value is 0 or 2, whose low bit is clear, so this returns
    	// false.
    	if ( !Sprite.globalFlip ) {
    		if ( ( flagsCopy > 0 ) ) return true;
    		flagsCopy=0;
    	}
    	return (flagsCopy & 1)!=0;
    }

    public ImageSprite() {
    }

    public void updateImages( GDIImage image, GDIImage altImage ) {
    	this.setImages(image, altImage);
    }

    protected void paint( GDIGraphics gdigraphics, Rect2 rect2 ) {
        System.out.println(transformText(""));
        // The alternate image is never painted here, and a null normal image draws nothing.
        if( this.normalImage != null ) {
        	Rect2 bounds = this.getBounds();
        	gdigraphics.drawImage( this.normalImage, bounds.topLeft.x, bounds.topLeft.y, 0 );
        }
    }

    public void setImages( GDIImage image, GDIImage altImage ) {
		boolean globalFlip=Sprite.globalFlip;
        // The alternate image and the same-image bit are reset before the globalFlip check, so a
        // null alternate leaves altImage null.
        this.altImage = null;
        this.stateFlags &= ~ImageSprite.SAME_IMAGE_FLAG;
        if ( globalFlip ) return;
        if( altImage != null ) {
            this.altImage = altImage;
            if ( globalFlip ) return;
            // This compares references, so two distinct objects with equal content leave the bit
            // clear.
            if( image == altImage ) {
                this.stateFlags |= ImageSprite.SAME_IMAGE_FLAG;
            }
        }
        this.normalImage = image;
    }

    public GDIImage getAltImage() {
        return this.altImage;
    }

    public GDIImage getNormalImage() {
        return this.normalImage;
    }

    public void setAltImage( GDIImage altImage ) {
        this.altImage = altImage;
    }

    public void setNormalImage( GDIImage image ) {
        this.normalImage = image;
    }

    // XOR with a five-byte repeating key; the first character is always processed
    private static String transformText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i == 0 || i < length; i++) {
            chars[i] ^= (char)((i%5) == 0 ? 28 : (i%5) == 1 ? 39 : (i%5) == 2 ? 30 : (i%5) == 3 ? 93 : 96);
        }
        return new String(chars);
    }
}
