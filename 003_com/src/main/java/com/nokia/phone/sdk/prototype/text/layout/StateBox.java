/*
 * Tracks a mode and a press state packed into one int on top of HighlightBox. The low nibble holds
 * mode 0, 1 or 2 and bit 0x10 a press; higher bits hold hold, armed and locked flags, a 0xf00
 * substate, a pending flag and 0xf0000 mode bits. routePointerEvent updates the press bit and, on
 * a type 1 event inside the bounds, calls resolveMode, which steps the mode through applyMode. A
 * change in the low five bits leads to onModeChanged, onInit and possibly notifyListener(4).
 */
package com.nokia.phone.sdk.prototype.text.layout;

import com.nokia.phone.sdk.prototype.ui.event.KeyEvent;
import com.nokia.phone.sdk.prototype.ui.event.PointerEvent;

public class StateBox extends HighlightBox{
    private static final int LOW_NIBBLE_MASK = 0x0f;
    private static final int FLAG_FIRST = 0x10;
    private static final int LOW_FIVE_BITS_MASK = 0x1f;
    private static final int FLAG_HOLD = 0x20;
    private static final int FLAG_ARMED = 0x40;
    private static final int FLAG_LOCKED = 0x80;
	public static final int ALIGN_NONE = 0;
	public static final int ALIGN_START = 1;
	public static final int ALIGN_END = 2;
	private static final int TIMEOUT_MS = 50000;
	private static final int MODE_MASK = 0xf0000;
	private static final int SUBSTATE_MASK = 0xf00;
	private static final int FLAG_PENDING = 0x1000;
    
    protected static final int MODE_IDLE = 0;        // idle, 0
    protected static final int MODE_ACTIVE = 1;        // active, 1
    protected static final int MODE_HOLD = 2;        // hold, 2
    protected static final int MODE_ALT_ACTIVE = 17;// alt active, 17
	protected static final int SUBMODE_NONE =   0x000;        
	protected static final int SUBMODE_ONE = 0x100;//256 
	protected static final int SUBMODE_THREE = 0x300;
    protected static final int SUBMODE_TWO = 0x200;
    protected static final int MODE_ALT = 0x10;//16    
	protected static final int MODE_ALT_HOLD = 18;
    protected int state;
    
    public void setMode(int mode) {
    	int localMode = mode;
    	// If bits 0x300 of the argument are set, the hold flag is set too; then bits 0xf00 are
    	// copied in. For example, 0x100 gives substate 1 plus hold, and 0x400 gives substate 4
    	// with no hold.
    	boolean bTransient = ((localMode & SUBMODE_THREE) > MODE_IDLE);
    	if (bTransient) { 
    		this.markDirty(); 
    	}
    	int newState=(this.state & ~SUBSTATE_MASK);
    	newState|=(localMode & SUBSTATE_MASK);
    	this.state=newState;
    }

    protected void markDirty() {
    	this.state|=FLAG_HOLD;
    }

    protected int getLowBits(){
    	int stateLow=this.state;
    	return stateLow & LOW_FIVE_BITS_MASK;
    	
    }
    
    protected int getModeBits(){
    	int stateLow=this.state;
    	return stateLow & LOW_NIBBLE_MASK;
    	
    }
    
    protected void applyMode(int mode) {
    	int newState=this.state;
    	// The mode is ORed in unmasked; callers here pass only 0, 1 or 2. Entering mode 2 while
    	// locked also sets the armed bit, which resolveMode reads later.
    	newState&=~LOW_NIBBLE_MASK;
    	newState|=mode;
    	int modeToSet=mode;
    	if (modeToSet == MODE_HOLD) {
    		modeToSet = (this.state & FLAG_LOCKED);
    		if (modeToSet > MODE_IDLE){
    			newState|=FLAG_ARMED;
    		}
    		modeToSet = mode;
    	} else {
    		modeToSet = mode;
    	}
    	this.state=newState;
    	this.onModeChanged();
    }
    
    protected void onModeChanged() {
    }
    
    protected boolean hasModeBits(){
    	int hasModes=state & MODE_MASK;
    	// Under globalFlip the masked value is a multiple of 0x10000 with a clear low bit, so this
    	// returns false; isPressed does the same with 0x10.
    	if ( !Sprite.globalFlip )
    	{
    		hasModes = (hasModes > 0) ? 1 : 0;
    	}
    	return (hasModes & 1)!=0;
    }

    protected void copyModeTo(StateBox other){
    	
    	// Only the other box's low five bits, its mode and press bit, are replaced; its higher
    	// flags are kept.
    	int localState=other.state;
    	localState &= ~LOW_FIVE_BITS_MASK;
    	other.state=localState;
    	other.state |= this.getLowBits();
    	
    }
    
    protected boolean isPressed( ){
    	int stateOne=this.state & FLAG_FIRST;
    	if ( !Sprite.globalFlip )
    	{
    		stateOne = (stateOne > 0) ? 1 : 0;
    	}
    	return (stateOne & 1)!=0;
    }
    
    protected void setLocked() {
    	this.state|=FLAG_LOCKED;
    }
    
    public int handleKey(KeyEvent event, int keyCode ) {
    	return super.handleKey( event, keyCode );
    }
    
    protected void routePointerEvent( PointerEvent event) {
    	boolean highlight = this.isHighlighted();
    	// Without globalFlip a highlighted box ignores the event, and the mode bits are cleared.
    	// While the pending flag is set, every event is swallowed, and a type 1 event clears the
    	// flag.
    	if ( !Sprite.globalFlip ) 
    	{
    		if ( highlight ) return;
        	this.state &= ~MODE_MASK;
        	if ( ( this.state & FLAG_PENDING ) > 0 )
        	{
        		if ( event.type == 1 ) this.state &= ~FLAG_PENDING;
        		return;
        	}
    	}
        // Mode plus press bit before the event, compared afterwards; lowBits set to 1 requests a
        // listener notification.
        int state = this.getLowBits();
        int lowBits = 0;
        int result = 0;
        boolean inside = this.getBounds().contains(event.position);
        if ( Sprite.globalFlip ) return;
        
        // Inside the bounds, types 0 and 3 press, and type 0 notifies only when hold is set. Type
        // 1 releases, notifies when hold is clear and advances the mode.
        if ( inside )
        {
        	if ( event.type == 0 || event.type == 3 )
        	{
        		this.state|=FLAG_FIRST;
        		if ( ( this.state & FLAG_HOLD ) > 0 && event.type == 0 )
        		{
        			lowBits = 1;
        		}
        	}
        	else if ( event.type == 1 )
        	{
        		this.state&=~FLAG_FIRST;
        		if ( ( this.state & FLAG_HOLD ) <= 0 )
        		{
        			lowBits = 1;
        		}
        		result = this.resolveMode() ? 1 : 0;
        	}
        }
        else if ( event.type == 3 )
        {
    		// A type 3 event outside the bounds cancels the press and sets all mode bits.
    		this.state&=~FLAG_FIRST;
    		this.state|=MODE_MASK;
        }
        if ( state != this.getLowBits() )
        {
        	// A true resolveMode result skips this, since its mode changes already ran
        	// onModeChanged through applyMode. For example, from 17 (active and pressed) a release
        	// inside goes to idle; onInit runs, and the notification is dropped if bit 0x100 is
        	// set.
        	if ( result == 0 )
        	{
        		this.onModeChanged();
        	}
        	this.onInit();
        	if ( state == MODE_ALT_ACTIVE && ( this.state & SUBMODE_ONE ) > 0 )
        	{
        		lowBits = 0;
        	}
        }
    	if (lowBits!=0)
    	{
    		this.notifyListener(4);	
    	}
    		
    }

    private boolean resolveMode ( )  {
    	// Idle moves to mode 2 if armed, else to 1, but only with a nonzero substate; otherwise it
    	// returns false. Active moves to idle and mode 2 to active; other modes return true
    	// unchanged.
    	int substateBits = (this.state & SUBSTATE_MASK);
    	int state =  this.getModeBits();	
    	// Under globalFlip nothing changes, and the mode's low bit is returned.
    	if ( Sprite.globalFlip )
    	{
    		return (state & 1)!=0;
    	}
    	if ( state == MODE_IDLE )
    	{
    		if ( substateBits != 0 )
    		{
    			int mode = ( this.state & FLAG_ARMED );
        		mode=((mode > 0) ? 2: 1);
        	    this.applyMode(mode);
                return true;
    		}
            substateBits = 0;
    		return (substateBits & 1)!=0;
    	}
    	if ( state == MODE_ACTIVE )
    	{
    		this.applyMode(MODE_IDLE);
            return true;
    	}
    	if ( state == MODE_HOLD )
    	{
    		this.applyMode(MODE_ACTIVE);
    	}
        return true;
    }
    
}
