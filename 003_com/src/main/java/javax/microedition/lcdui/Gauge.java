/*
 * Implements a bar item for forms and alerts whose value is either a level clamped to 0..maxValue
 * or, when maxValue is INDEFINITE, one of four animation states. Interactive gauges expose one
 * internal command and pass key presses to their own GaugeScreen, which edits a copy of the value
 * and writes it back through setValue. Non-interactive indefinite gauges in CONTINUOUS_RUNNING
 * animate via a task on a static timer, started and cancelled by setValue and the show/hide
 * notifications. When owned by an Alert, value and maximum changes are pushed to the alert instead
 * of invalidating layout, and the label, layout, command and size setters throw
 * IllegalStateException.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.widgets.ProgressPainter;

import java.util.Timer;

public class Gauge extends Item {
	
    /**
     * Used as maxValue, selects the mode in which value holds one of the four state constants
     * below instead of a level.
     */
    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_IDLE = 0;
    public static final int INCREMENTAL_IDLE = 1;
    public static final int CONTINUOUS_RUNNING = 2;
    public static final int INCREMENTAL_UPDATING = 3;

    /**
     * Number of blocks the range is split into, computed by setBlockValue and handed to the editor
     * screen.
     */
    private int blockCount;

    private int blockSize;
    private int value;
    
    private int maxValue = 0;
    private boolean interactive;


    /**
     * Set by the first callTraverse after entering the item and cleared by callTraverseOut, so
     * only that first traversal reports focus taken.
     */
    private boolean traversed;
    
    /**
     * Heights reported by callPreferredHeight: 39 for a level bar, 20 for the indefinite
     * animation.
     */
    private static final int BAR_HEIGHT = 39;
    private static final int INDEFINITE_HEIGHT = 20;
    	
    /**
     * indefiniteValue cycles 0..10, and this value is also the maximum used when painting
     * indefinite mode.
     */
    private static final int INDEFINITE_STEPS = 10;
    private int indefiniteValue = 0;    

	private Border border = new Border();
    private GaugeScreen gaugeScreen = new GaugeScreen();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Returned only for interactive gauges; launching it opens the editor screen.
     */
    private Command internalCommand = new Command(decryptString(""), Command.SCREEN, 0);
    private Command[] internalCommands = 
    { 
    	internalCommand
    };
    
    private int preferredHeight;
    private ProgressPainter progressPainter;

    private Font labelFont;

	/**
	 * One timer shared by every gauge; updateTask holds this gauge's current task, or null when it
	 * is not animating.
	 */
	private static Timer updateTimer = new Timer();
	private GaugeUpdateTask updateTask;

    
    /**
     * interactive is set before setMaxValueImpl because the maximum check depends on it: new
     * Gauge(l, true, -1, 0) throws IllegalArgumentException. new Gauge(l, false, -1, 5) also
     * throws, from setValue's switch, since 5 is not a state constant.
     */
    public Gauge(String label, boolean interactive, int maxValue,
            int initialValue) {
    	super(label);
    	internalCommand.forcedMiddle = true;
    	labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    progressPainter = new ProgressPainter();
	    synchronized (Display.LCDUILock) {
	        this.interactive = interactive;
	        this.setMaxValueImpl(maxValue);
	        this.setValue(initialValue);
        }
    }

    /**
     * Null for non-interactive gauges, so they offer no command to open the editor.
     */
    Command[] getInternalCommands() {
    	return interactive ? internalCommands : null;
    }	 
    
    /**
     * The editor receives a fresh copy of block count, maximum and value before being shown over
     * the owner screen; it applies the edited value on confirm.
     */
    void launchInternalCommand(Command cmd) {
    	if (cmd == internalCommand) {
    		if (!interactive) {
    			return;
    		}
    		gaugeScreen.setValues(this.blockCount,getMaxValue(),getValue());
            gaugeScreen.invoke(this.getOwner(), this);
		}
    	this.repaint();
    }
    
    public void setLabel(String s) {
    	if (this.owner instanceof Alert) throw new IllegalStateException(decryptString(""));
    	super.setLabel(s);
    	// The label change can alter layout, so the preferred height is recomputed from the
    	// current mode.
    	preferredHeight = maxValue == INDEFINITE ? INDEFINITE_HEIGHT : BAR_HEIGHT;
    }

    public void setLayout(int layout) {
    	if (this.owner instanceof Alert) throw new IllegalStateException(decryptString(""));
    	super.setLayout(layout);
    }

    public void addCommand(Command cmd) {
    	if (this.owner instanceof Alert) throw new IllegalStateException(decryptString(""));
    	super.addCommand(cmd);
    }

    public void setItemCommandListener(ItemCommandListener l) {
    	if (this.owner instanceof Alert) throw new IllegalStateException(decryptString(""));
    	super.setItemCommandListener(l);
    }

    
    /**
     * Any key on an interactive gauge opens the editor with current values and then replays the
     * key to it, so the first press already edits (for example a digit key starts typing a
     * number).
     */
    void callKeyPressed(int keyCode) {
        if (!interactive) {
            return;
        }
        gaugeScreen.setValues(blockCount,getMaxValue(),getValue());
        gaugeScreen.invoke(getOwner(), this);
        gaugeScreen.keyPressed(keyCode);
    }

    public void setPreferredSize(int width, int height) {
    	if (this.owner instanceof Alert) throw new IllegalStateException(decryptString(""));
        // -1 means no preference; anything smaller is rejected.
        if (width < -1 || height < -1) {
            throw new IllegalArgumentException();
        }
        super.setPreferredSize(width, height);
    }

    public void setDefaultCommand(Command cmd) {
    	if (this.owner instanceof Alert) throw new IllegalStateException(decryptString(""));
        super.setDefaultCommand(cmd);
    }

    
    /**
     * For Alert owners, an indefinite gauge accepts only the four states, and the clamped value is
     * forwarded to the alert with no listener call. For a non-interactive indefinite gauge,
     * leaving CONTINUOUS_RUNNING cancels the animation task, entering it starts one if none
     * exists, INCREMENTAL_UPDATING advances the animation one step, and any other value throws.
     */
    public void setValue(int value) {
        synchronized (Display.LCDUILock) {
        	if (this.owner instanceof Alert) {
        		if (maxValue == INDEFINITE && 
        			(value != CONTINUOUS_IDLE
        			&&value != INCREMENTAL_IDLE
        					&&value != INCREMENTAL_UPDATING
        							&&value != CONTINUOUS_RUNNING
        			)
        		) {
        			throw new IllegalArgumentException(decryptString(""));
        		}
				this.value = value;
	            checkValue();
	            ((Alert)this.owner).callSetGaugeValue(this.value);
	            return;
			}
            if (!interactive && maxValue == INDEFINITE) {
                if (value != CONTINUOUS_RUNNING && this.value == CONTINUOUS_RUNNING) {
                    cancelGaugeUpdateTask();
                }
                switch (value) {
                    case CONTINUOUS_IDLE :
                    case INCREMENTAL_IDLE :
                        break;
                    case CONTINUOUS_RUNNING :
                        if (updateTask == null) {
                            startGaugeUpdateTask();
                        }
                        break;
                    case INCREMENTAL_UPDATING :
                        updateIndefiniteValue();
                        break;
                    default :
                        throw new IllegalArgumentException();
                }
            }

            
            // Store, clamp, repaint; the owner is cast to Form, so past the Alert path it must be
            // a Form or null.
            int before = this.value;
            this.value = value;
            checkValue();
            this.repaint();
            
            if (before != value) {

                Form form = (Form)getOwner();
                if (form != null) {
                    form.callItemStateChanged(this);
                }
            }
        }
    }
   
    /**
     * Splits the range into blocks of at most blockSize, then evens blockSize out. Example:
     * maxValue 23, blockSize 5 gives blockCount 23/5=4, remainder so 5; then blockSize 23/5=4,
     * remainder so 5. With maxValue not above blockSize there is one block; otherwise blockSize
     * must be positive.
     */
    private void setBlockValue(){
        blockCount=1;
        if(maxValue<=blockSize){
            return;
        }
        
        blockCount=maxValue/blockSize;
        if(maxValue%blockSize!=0){
            blockCount++;
        }
        blockSize=maxValue/blockCount;
        if(maxValue%blockCount!=0){
            blockSize++;
        }
        gaugeScreen.setValues(blockCount,getMaxValue(),getValue());
    }
    
    public int getValue() {
        return value;
    }

    public void setMaxValue(int maxValue) {
        synchronized (Display.LCDUILock) {
        	setMaxValueImpl(maxValue);
		}
    }

    public int getMaxValue() {
        return maxValue;
    }


    public boolean isInteractive() {
        return interactive;
    }


    /**
     * True if the base class says so, otherwise true exactly when LAYOUT_2 is not set.
     */
    boolean equateNLA() {
        if (super.equateNLA()) {
            return true;
        }

        return (layout & LAYOUT_2) != LAYOUT_2;
    }


    boolean equateNLB() {
        if (super.equateNLB()) {
            return true;
        }
        return (layout & LAYOUT_2) != LAYOUT_2;
    }


    /**
     * Always the device's default layout width, whatever the height.
     */
    int callMinimumWidth() {
        return Device.getDefaultLayoutWidth();
    }



    int callPreferredWidth(int height) {
        return Device.getDefaultLayoutWidth();
    }



    /**
     * Minimum equals preferred height; the width argument plays no part.
     */
    int callMinimumHeight() {
        return callPreferredHeight(-1);
    }


    int callPreferredHeight(int width) {
    	preferredHeight = maxValue == INDEFINITE ? INDEFINITE_HEIGHT : BAR_HEIGHT;
        return preferredHeight;
    }


    /**
     * Reports the full item as visible: x 0, y 0, display width, preferred height. The first call
     * after entering returns true so the gauge takes focus; every later call returns false for any
     * direction, letting traversal move on.
     */
    boolean callTraverse(int dir, int viewportWidth, int viewportHeight,
            int[] visRect_inout) {
    	super.callTraverse(dir, viewportWidth, viewportHeight, visRect_inout);
        visRect_inout[1] = 0;
        visRect_inout[0] = 0;
        visRect_inout[2] = Device.getDisplayWidth();
        visRect_inout[3] = getPreferredHeight();
        if (traversed == false) {
            traversed = true;
            return true;
        }
        if (interactive) {
            switch (dir) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    return false;
            }
        }
        return false;
    }


    /**
     * Clearing the flag makes the next entry again return true from callTraverse.
     */
    void callTraverseOut() {
        super.callTraverseOut();
        traversed = false;
    }

    void callPaint(Graphics g, int w, int h) {
    	int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
        // Locals shadow the fields so indefinite mode paints indefiniteValue out of
        // INDEFINITE_STEPS with the same bar code.
        int value = (maxValue == INDEFINITE ? this.indefiniteValue : this.value);
        int maxValue = (this.maxValue == INDEFINITE ? INDEFINITE_STEPS : this.maxValue);

        g.setFont(font);
        int fontWidth=font.charWidth('[');
        g.setColor(Device.BG_COLOR);
        g.fillRect(0, 0, w, h);
        
        g.setColor(Device.FG_COLOR);
        int[] pos=new int[4];
        String infoText = "" + value + "" + maxValue;
        String detailText = "" + value + "" + maxValue + "";

        if(isInteractive()){
	            int itemPos = font.stringWidth(infoText);
	            // Centers the text in GAUGE_T_ZONE: zone x plus half the zone width minus half the
	            // text width.
	            int itemX =  UIConstants.GAUGE_T_ZONE[0]+(UIConstants.GAUGE_T_ZONE[2]/2 - itemPos/2); 
	            
	            g.setColor(Device.BG_H_COLOR);
	            g.fillRect(itemX,UIConstants.GAUGE_T_ZONE[1] + 1,font.stringWidth(infoText),
	                       UIConstants.GAUGE_T_ZONE[3]);
	            g.setColor(Device.FG_COLOR);
	            g.setColor(Device.FG_H_COLOR);
	            g.drawString(infoText, itemX,UIConstants.GAUGE_T_ZONE[1] + 1,Graphics.TOP | Graphics.LEFT);
	
	            g.setColor(0);
	            g.drawString("", itemX-6, UIConstants.GAUGE_T_ZONE[1] + 1,Graphics.TOP | Graphics.LEFT);

	            g.drawString("",(itemX+itemPos+2),
	            		UIConstants.GAUGE_T_ZONE[1]+1,Graphics.TOP | Graphics.LEFT);
           
            g.setColor(Device.FG_H_COLOR);
            

			// Clip to the border zone, one pixel larger each way, so the border draws only there;
			// the saved clip is restored right after.
			g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], 
					UIConstants.GAUGE_BORDER_ZONE[1],
					UIConstants.GAUGE_BORDER_ZONE[2] + 1, 
					UIConstants.GAUGE_BORDER_ZONE[3] + 1);
			Border.drawBorder(g, 
	        		UIConstants.GAUGE_BORDER_ZONE[0],
	        		UIConstants.GAUGE_BORDER_ZONE[1],
	        		UIConstants.GAUGE_BORDER_ZONE[2] - 1, 
	        		UIConstants.GAUGE_BORDER_ZONE[3],
	        		Border.PLAIN);
			g.setClip(clipX,clipY,clipW,clipH);
            int s_x=UIConstants.GAUGE_G_ZONE[0];
            int s_y=UIConstants.GAUGE_G_ZONE[1];
            int s_Width=UIConstants.GAUGE_G_ZONE[2];
            int s_Height=UIConstants.GAUGE_G_ZONE[3];
            
            // Scales through a percentage with truncation at each step: value 3, max 8, width 120
            // gives 3*100/8=37, then 37*120/100=44 pixels.
            value=value*100/maxValue;
            value=value*s_Width/100;
            
            g.setColor(0xFF);
            g.fillRect(s_x, s_y, value, s_Height);

        } else if(this.isInteractive() == false){
        	// In an Alert the bar is sized from the paint area, leaving the zone's x and y offsets
        	// as a margin on each side.
        	if (owner instanceof Alert) {
        		if (this.maxValue != INDEFINITE) {

        			int s_x=UIConstants.GAUGE_G_ZONE[0];
        			int s_y=UIConstants.GAUGE_G_ZONE[1];
        			int s_Width=w - 2*s_x;
        			int s_Height=h - 2 * s_y;

        			
        			g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], 
        					UIConstants.GAUGE_BORDER_ZONE[1],
        					UIConstants.GAUGE_BORDER_ZONE[2], 
        					UIConstants.GAUGE_BORDER_ZONE[3]);
        			Border.drawBorder(g, 
        	        		UIConstants.GAUGE_BORDER_ZONE[0],
        	        		UIConstants.GAUGE_BORDER_ZONE[1],
        	        		w, 
        	        		h,
        	        		Border.PLAIN);
        			g.setClip(clipX,clipY,clipW,clipH);

        			value=value*100/maxValue;
        			value=value*s_Width/100;
        			g.setColor(0xFF);
        			g.fillRect(s_x, s_y, value, s_Height);
        		} else {

        			int s_x=UIConstants.GAUGE_G_ZONE[0];
        			int s_y=UIConstants.GAUGE_G_ZONE[1];
        			int s_Width=w - 2*s_x;
        			int s_Height=h - 2 * s_y;
        			
        			g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], 
        					UIConstants.GAUGE_BORDER_ZONE[1],
        					UIConstants.GAUGE_BORDER_ZONE[2]+1, 
        					UIConstants.GAUGE_BORDER_ZONE[3]+1);
                    // Indefinite alert gauges hand drawing to progressPainter, whose animation
                    // step is advanced by updateIndefiniteValue.
                    progressPainter.paintProgress(g, false);
        			g.setClip(clipX,clipY,clipW,clipH);
        		}
        	} else {
	            if(this.maxValue!=INDEFINITE) {
	                int width = UIConstants.GAUGE_BORDER_ZONE[2] - 1;
	    			g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], 
	    					UIConstants.GAUGE_BORDER_ZONE[1],
	    					UIConstants.GAUGE_BORDER_ZONE[2]+1, 
	    					UIConstants.GAUGE_BORDER_ZONE[3]+1);
	            	Border.drawBorder(g, 
	            			UIConstants.GAUGE_BORDER_ZONE[0],
	    	        		UIConstants.GAUGE_BORDER_ZONE[1],
	    	        		UIConstants.GAUGE_BORDER_ZONE[2] - 1, 
	    	        		UIConstants.GAUGE_BORDER_ZONE[3],
							Border.PLAIN);
	    			g.setClip(clipX,clipY,clipW,clipH);

	                // Here value becomes a percentage used both as the text and as the bar
	                // fraction: 5 of 20 gives "25" and a bar a quarter of the zone width.
	                value=value*100/maxValue;
	                String tmpText="";
	                tmpText=Integer.toString(value)+"";
	                
	                int itemPos=font.stringWidth(tmpText);
	                // Centers the percentage text within the border width.
	                itemPos=width/2-itemPos/2;
	                int s_x=UIConstants.GAUGE_G_ZONE[0];
	                int s_y=UIConstants.GAUGE_G_ZONE[1];
	                int s_Width=UIConstants.GAUGE_G_ZONE[2]*value/100;
	                int s_Height=UIConstants.GAUGE_G_ZONE[3];
	                g.setColor(Device.FG_COLOR);
	                g.drawString(tmpText, itemPos, UIConstants.GAUGE_T_ZONE[1] + 1,Graphics.TOP | Graphics.LEFT);
	                g.setColor(0xFF);
	                g.fillRect(s_x,s_y,s_Width,s_Height);
	
	            } else {

	    			g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], 
	    					UIConstants.GAUGE_BORDER_ZONE[1],
	    					UIConstants.GAUGE_BORDER_ZONE[2], 
	    					UIConstants.GAUGE_BORDER_ZONE[3]);
                    progressPainter.paintProgress(g, true);
	    			g.setClip(clipX,clipY,clipW,clipH);
	                
	            }
        	}
        }
    }

    /**
     * LEFT lowers the value by one unless it is 0; any other direction raises it unless it equals
     * maxValue. The form is captured inside the lock and notified after it is released, so the
     * listener runs without holding Display.LCDUILock.
     */
    void modifyValue(int direction) {
    	Form form = null;
    	synchronized (Display.LCDUILock) {
        	int before=this.value;
            if(direction==Canvas.LEFT) {
                
                if(getValue()!=0){
                	setValue(getValue()-1);
                	repaint(0, 0,Device.getCurrLayoutWidth(),Device.getDefaultLayoutHeight());
                }
            }else if(getValue()!=maxValue){
                	setValue(getValue()+1);
                	repaint(0, 0,Device.getCurrLayoutWidth(),Device.getCurrLayoutHeight());
            }
            checkValue();
            
            if (value != before) {
            	form = (Form)getOwner();
			}
		}
        if (form != null) {
        	form.itemStateChanged(this);
		}
    }

    /**
     * Restarts animation for a CONTINUOUS_RUNNING gauge whose task was cancelled by
     * callHideNotify. Non-interactive indefinite gauges in an Alert always get a fresh task on
     * show, whatever their state.
     */
    void callShowNotify() {
        if (maxValue == INDEFINITE && value == CONTINUOUS_RUNNING
                && updateTask == null) {
            setValue(CONTINUOUS_RUNNING);
        }
        if(this.owner instanceof Alert && !interactive && this.maxValue == INDEFINITE) {
            cancelGaugeUpdateTask();
            startGaugeUpdateTask();
        }
        shown = true;
    }

    /**
     * Stops animation while hidden; callShowNotify restarts it.
     */
    void callHideNotify() {
        if (updateTask != null) {
            cancelGaugeUpdateTask();
        }
        shown = false;
    }
    
	/**
	 * Cycles 0,1,...,10 then back to 0, stepping the painter alongside and repainting.
	 */
	void updateIndefiniteValue() {
		if(indefiniteValue>= INDEFINITE_STEPS) {
		    indefiniteValue = 0;
		} else {
            indefiniteValue++;
		}
		progressPainter.updateValue();
		this.repaint();
	}

    /**
     * Indefinite mode resets any non-state value to CONTINUOUS_IDLE; otherwise clamps, so with max
     * 10, -3 becomes 0 and 12 becomes 10.
     */
    private void checkValue() {
        if (maxValue == INDEFINITE) {
            if (value < CONTINUOUS_IDLE || value > INCREMENTAL_UPDATING) {
                value = CONTINUOUS_IDLE;
            }
        } else {
            if (value < 0) {
                value = 0;
            } else if (value > maxValue) {
                value = maxValue;
            }
        }
    }
    
	/**
	 * Accepts a positive maximum, or INDEFINITE only for non-interactive gauges. Moving into or
	 * out of indefinite mode resets value to 0, since a level and a state do not carry over. Alert
	 * owners get the new value and maximum pushed and skip invalidate.
	 */
	private void setMaxValueImpl(int maxValue) {
        if (maxValue <= 0 && (interactive || maxValue != INDEFINITE)) {
            throw new IllegalArgumentException();
        }
        int oldMaxValue = this.maxValue;
        this.maxValue = maxValue;
        if (oldMaxValue == INDEFINITE) {
            if (maxValue > INDEFINITE) {
                value = 0;
            }
        } else if (maxValue == INDEFINITE) {
            value = 0;
        }

        checkValue();
        if(this.owner instanceof Alert) {
            ((Alert)this.owner).callSetGaugeValue(this.value);
            ((Alert)this.owner).callSetGaugeMaxValue(this.maxValue);
            return;
        }
        this.invalidate();
	}
    
    /**
     * First run immediately, then every 166 ms on the shared timer.
     */
    private void startGaugeUpdateTask() {
    	updateTask = new GaugeUpdateTask(this);
		updateTimer.schedule(updateTask, 0L, 166L);

    }
    
    /**
     * Does nothing when no task is held.
     */
    private void cancelGaugeUpdateTask() {
		if(updateTask != null) {
			updateTask.cancel();
			updateTask = null;
		}
    }

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5.
	 */
	private static String decryptString( String s ) {
		char[] ac = s.toCharArray();
		int i = ac.length;
		for ( int j=0; j < i; ++j ) {
			ac[j] = (char) (ac[j] ^ 
					(j % 5 != 4 ?
							(j % 5 != 3 ?
									(j % 5 != 2 ?
											(j % 5 != 1 ?
													(j % 5 != 0 ?
															0 :
														0x55) :
													0x6D) :
												0x6E) :
											0x61) :
										0x5A));
		}
		return new String(ac);
	}

}
