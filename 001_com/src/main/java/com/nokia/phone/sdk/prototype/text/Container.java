/*
 * Holds a Style object as the widget's model and hands readiness, tick updates and painting to it.
 * resize replaces the model with a new Style, so state set on the old one is lost. paintBackground
 * first lets the Style paint over the widget bounds. It then stops for non-opaque widgets unless
 * ViewBase.globalFlip is set. Otherwise it outlines the rectangle from model.copyItem in color -1.
 */
package com.nokia.phone.sdk.prototype.text;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.style.Style;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class Container extends Widget {
    protected Style model;
    public static int        _x = 0;

    public Container() {
        super();
        model = new Style();
    }


    public Container(Style model ) {
        super();
        this.model = model;

    }
 public boolean isReady(){
    return model.isEnabled();
 }
 
 public void onTick( int delta ){
     model.setAnchor( delta );
 }
    public void notifyChildren( int cmd ){
      super.notifyChildren( cmd );
    }

public void resize( int t ){
    model = new Style(t);
}

    public Style getModel(){
        return model;
    }


 

    protected void paintBackground(GDIGraphics g, Rect2 dirty){
        
        Rect2 canvas =  getBounds();

        model.paint( g, 
                      canvas);

        if (!ViewBase.globalFlip) {
              if(!isOpaque()){
                 return;
              }
        }
        // The outline's width and height are bottomRight minus topLeft, so a rectangle from (2,3)
        // to (10,8) gives 8 by 5.
        Rect2 clip = model.copyItem(canvas);
        g.setColor(   -1);
        g.drawRect(clip.topLeft.x,clip.topLeft.y,(clip.bottomRight.x - clip.topLeft.x),(clip.bottomRight.y -  clip.topLeft.y));

    }

}
