/*
 * Four-int inset box: translate moves a Rect2's top-left in by left and top and its bottom-right
 * in by width and height. The copy constructor flips the static mirrored flag when Widget.swapped
 * is set, and translate flips Widget.swapped when mirrored is set.
 */
package com.nokia.phone.sdk.prototype.ui.geometry;

import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class Insets {
    public int left;
    public int width;
    public int top;
    public int height;

    public static boolean mirrored = false;

    public Insets(){
    	
    }
    
    public Insets(Insets src) {
    	boolean swapped=mirrored;
        left = src.left;
        width = src.width;
        top = src.top;
        height = src.height;
        if (Widget.swapped) mirrored=!swapped;        
    }
    
    public Rect2 translate(Rect2 rectIn) {
    	boolean swapped=mirrored;
        Rect2 result = new Rect2();
        result.copyFrom(rectIn);
        // For example, (0,0)-(100,50) with left 2, top 3, width 4 and height 5 becomes
        // (2,3)-(96,45).
        result.topLeft.x += this.left;
        result.topLeft.y += this.top;
        result.bottomRight.x -= this.width;
        result.bottomRight.y -= this.height;
        if (swapped) Widget.swapped=!Widget.swapped;
        return result;
    }

    public Vector2 getBottomRight(){
        return new Vector2(left + width, this.top + height);
    }
}
