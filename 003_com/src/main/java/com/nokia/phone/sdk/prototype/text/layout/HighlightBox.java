/*
 * Widget that hands focusability, tick updates and painting to a Style model: a new default one,
 * one passed in, or one rebuilt from an int by resetModel. Painting draws the model over the
 * widget's bounds. When the global Sprite flag is set or a background exists, it then outlines the
 * model's derived bounds in color -1.
 */
package com.nokia.phone.sdk.prototype.text.layout;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.style.Style;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class HighlightBox extends Widget {
	protected Style model;
	public static int instanceCount = 0;

	public HighlightBox() {
		this.model=new Style();
	}

	public HighlightBox( Style style ) {
		this.model = style;
	}

	public boolean isInteractive() {
		return this.model.isFocusable();
	}

	public void onTick( int tick ) {
		this.model.setMode(tick);
	}

    public void dispatch( int i ) {
    	super.dispatch(i);
    }

    public void resetModel(int i){
        this.model=new Style(i);
    }
    
    public Style getModel(){
        return this.model;
    }
    
    protected void paint( GDIGraphics g2d, Rect2 rect2 ) {
    	Rect2 bounds = this.getBounds();
        this.model.paint( g2d, bounds);
        if ( Sprite.globalFlip || this.hasBackground() ) {
        	Rect2 bounds2 = this.model.createBounds( bounds );
            g2d.setColor( -1 );
            // Width and height are the bottom-right corner minus the top-left corner.
            g2d.drawRect( bounds2.topLeft.x, bounds2.topLeft.y, bounds2.bottomRight.x - bounds2.topLeft.x, bounds2.bottomRight.y - bounds2.topLeft.y );
        }
    }
}
