/*
 * Packs widget state into one int. The low nibble is the state, 0x10 marks active and 0x20 marks
 * changed. Bits 0x40 and 0x80 are done-related markers, 0x0F00 holds the mode, 0x1000 blocks
 * events, and 0x000F0000 is a cancel field. routeEvent drives it from pointer events. A type 0 or
 * 3 event inside the bounds sets active. A type 1 release inside clears it and steps the nibble
 * through resolveState. A type 3 event outside clears active and sets the cancel field.
 */
package com.nokia.phone.sdk.prototype.text;

import com.nokia.phone.sdk.prototype.ui.event.InputEvent;
import com.nokia.phone.sdk.prototype.ui.event.PointerEvent;

public class StatefulWidget extends Container {

    private static final int  MASK_NIBBLE = 0x000F;

    private static final int  BIT_16      = 0x0010;

    private static final int  MASK_31     = 0x001F;

    private static final int  BIT_32      = 0x0020;

    private static final int  BIT_64      = 0x0040;

    private static final int  BIT_128     = 0x0080;

    private static final int  MASK_HIGH   = 0x0F00;

    private static final int  MASK_TOP    = 0x000F0000;

    private static final int  TIMEOUT_MS  = 50000;



    protected static final int STATE_IDLE   = 0x0000;

    protected static final int STATE_ACTIVE = 0x0001;

    protected static final int STATE_DONE   = 0x0002;

    protected static final int STATE_FLAG_16  = 0x0010;

    protected static final int STATE_17     = STATE_ACTIVE
    | STATE_FLAG_16;

    protected static final int STATE_18     = 0x0012;

    protected static final int STATE_NONE   = 0x0000;

    protected static final int STYLE_256   = 0x0100;

    protected static final int STYLE_512   = 0x0200;

    protected static final int STYLE_768   = 0x0300;

    private static final int BIT_4096      = 0x1000;


    public static final int KIND_0        = 0x00;

    public static final int KIND_1        = 0x01;

    public static final int KIND_2        = 0x02;

   
    protected int            state;

    /**
     * Replaces the mode bits; a mode with 0x0300 bits set marks the widget as changed.
     * @param mode
     */
    public void setMode( int mode ) {
        // Any 0x0300 bit in the new mode marks the widget changed before the 0x0F00 field is
        // replaced. Mode bits outside 0x0F00 are dropped.
        int modeFlags = mode & STYLE_768;
        if( modeFlags > 0){
             markChanged();
        }
        state &= ~MASK_HIGH; 
        state |= ( mode & MASK_HIGH);  
        
    }
    
    protected void markChanged() {
        state |= BIT_32;
    }


    protected int getState() {
        return state & MASK_NIBBLE;
    }

    /**
     * inter is ORed in unmasked, so callers pass a value inside the low nibble. Entering
     * STATE_DONE also sets 0x40 when 0x80 was marked; resolveState reads 0x40 to go from idle
     * straight to done.
     */
    protected void applyState(int inter) {
        state &= ~MASK_NIBBLE;
        state |= inter;
        if (!ViewBase.globalFlip && inter == STATE_DONE) {
            if ((this.state & BIT_128) > 0) {
                this.state |= BIT_64;
            }
        }

       onStateChanged();


    }

    protected void onStateChanged() {
    }

    /**
     * Returns the state nibble together with the active bit.
     * @return
     */
    protected int getStyle() {
        return (state & MASK_31)
                ;
    }

    protected boolean isActive() {
        return !ViewBase.globalFlip && (state & BIT_16) > 0;
    }

    protected void markDirtyFlag(){
        state  |= BIT_128;
    }

    /**
     * Overwrites only the target's low five bits with this widget's nibble and active bit. Its
     * other bits are kept.
     */
    protected void copyStateTo( StatefulWidget otherPath ){
        otherPath.state &= ~MASK_31;
        otherPath.state |= getStyle();
    }


    protected boolean hasExtraState(){
       // True after an outside type 3 event set the cancel field, until the next routeEvent clears
       // it.
       return !ViewBase.globalFlip && ( (state & MASK_TOP) > 0);
   }


    public int dispatchEvent( InputEvent event, int context ){
      return super.handleEvent(event, context);
    }




    /**
     * Updates the active and cancel bits from a pointer event and
     * notifies listeners when the event completes a click.
     *
     * @param event
     */
    protected void  routeEvent(PointerEvent event) {

        if (isSelected() || ViewBase.globalFlip) {
            return;
        }
        // Clear any high order values left on by a previous cancel
        state &= ~MASK_TOP;

        // While 0x1000 is set, every event is swallowed, and only a type 1 event clears the bit.
        if ((state & BIT_4096) > 0) {
            if (event.type == 0x01) {
                state &= ~BIT_4096;
            }
            return;
        }

        // Snapshot of the nibble plus the active bit, compared after the update to detect a
        // change.
        int track = getStyle();
        boolean notify = false;
        boolean resolved = false;

        boolean accept = getBounds().contains( event.point);

        if (accept) {
            if (event.type == 0 || event.type == 0x03) {
                state |= BIT_16;
                // A type 0 press notifies only when the changed bit is set, and a release only
                // when it is clear. So of a press and release pair, only one notifies.
                if ((state & BIT_32) > 0 && event.type == 0) {
                    notify = true;
                }
            } else if (event.type == 0x01) {
                state &= ~BIT_16;
                if ((state & BIT_32) <= 0) {
                    notify = true;
                }
                resolved = resolveState();
            }
        } else if (event.type == 0x03) {
            state &= ~BIT_16;
            state |= MASK_TOP;
        }

        if (track != getStyle()) {
            // If resolveState changed the nibble, applyState has already called onStateChanged, so
            // it is not called twice.
            if (!resolved) {
                onStateChanged();
            }

            onResize();

            // Leaving STATE_17 (active with nibble 1) while mode bit 0x0100 is set cancels the
            // notification.
            if (track == STATE_17 && (state & STYLE_256) > 0) {
                notify = false;
            }
        }

        if (notify) {
            notifyListener(4);
        }

    }

    /**
     * With mode bits set, nibble 0 goes to 2 if 0x40 is set, else to 1. Nibble 1 goes to 0 and
     * nibble 2 goes to 1. Nibble 0 without mode bits returns false. Any other nibble returns true
     * unchanged.
     */
    private boolean resolveState() {
        int data = state & MASK_HIGH;
        int current = getState();
        if (ViewBase.globalFlip) {
            return (current & 1) != 0;
        }
        boolean status = data > 0;
        switch (current) {
        case 0x0000:
            if (!status) {
                return false;
            }
            applyState(((state & 64) > 0) ? 2 : 1);
            break;
        case 0x0001:
            applyState(0);
            break;
        case 0x0002:
            applyState(1);
            break;

        }
        return true;
    }


}
