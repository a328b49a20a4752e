/*
 * Edits a private copy of a gauge's value on its own screen: setValues loads block count, maximum
 * and value, invoke makes the screen current over the owner's screen, and key events change the
 * copy. Left and right step by one, while digit keys build a number left to right in a buffer with
 * one slot per digit of the maximum. Confirm writes the copy back through Gauge.setValue and
 * restores the previous screen; cancel only restores it. setValues must run before painting or key
 * handling, since callPaint divides by maxValue and keyPressed uses digits.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;

/**
 * Full-screen editor for an interactive gauge's value.
 *
 */
class GaugeScreen extends Screen implements CommandListener {
    private int blockCount;
    private Border border = new Border();

    private Gauge gauge;
    
    /**
     * Both commands are registered once in the constructor, with this screen as their listener.
     */
    private Command confirmCommand = new Command(decryptString(""),Command.HELP,1);
    private Command cancelCommand = new Command(decryptString(""),Command.BACK,0);
    private Screen previousScreen;
    private int maxValue;
    private int value;
    private int keyHoldCount=0;
    private int stepSize=5;
    /**
     * One slot per decimal digit of maxValue; 0 marks an empty slot and 10 a typed zero.
     */
    private int digits[];
    private Font font;
    GaugeScreen() {
        font = Font.getDefaultFont();
        
        addCommandImpl(confirmCommand);
        addCommandImpl(cancelCommand);
        setCommandListener(this);
    }

    /**
     * Gauge and previous screen are stored before the switch, as commandAction needs both;
     * prevScreen must already be attached to a display.
     */
    void invoke(Screen prevScreen, Gauge gauge) {
        setTitle(gauge.getLabel());
        this.gauge = gauge;
        previousScreen = prevScreen;
        previousScreen.currentDisplay.setCurrent(this);
    }

    boolean isSystemScreen() {
        return true;
    }

    void callPaint(Graphics g, Object binding) {
        super.callPaint(g, binding);
        g.setFont(font);
        g.setColor(Device.BG_COLOR);
        g.fillRect(0, 0, Device.getCurrLayoutWidth(),Device.getCurrLayoutHeight());
        g.setColor(0);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

        //paint label
        String labelText=gauge.getLabel();
        if(labelText!=null){
            StringLayout layout=new StringLayout(labelText,g.getFont());
            layout.setWidth(UIConstants.GAUGE_EDIT_T1_ZONE[2]);
            layout.setMaxHeight(UIConstants.GAUGE_EDIT_T1_ZONE[3]);
            layout.setDrawEllipsis(true);
            layout.drawContent(g, true, false);
        }

        // Shifts the border, bar and value text up 14 pixels; the translation is undone at the
        // end.
        g.translate(0, -14);
        int s_x=UIConstants.GAUGE_EDIT_BORDER_ZONE[0];
        int s_y=UIConstants.GAUGE_EDIT_BORDER_ZONE[1];
        int s_Width=UIConstants.GAUGE_EDIT_BORDER_ZONE[2];
        int s_Height=UIConstants.GAUGE_EDIT_BORDER_ZONE[3];


        Border.drawBorder(g, 
        		s_x,
        		s_y,
        		s_Width, 
        		s_Height,
				Border.PLAIN);
        
        // Same percentage scaling as the gauge: value 3 of 8 gives 37, so the bar is 37% of the
        // zone width.
        int value=this.value*100/maxValue;
        value=value*UIConstants.GAUGE_EDIT_G_ZONE[2]/100;
		
        g.setColor(0xFF);
        g.fillRect( UIConstants.GAUGE_EDIT_G_ZONE[0],
        		 UIConstants.GAUGE_EDIT_G_ZONE[1] ,
        	value, 
        	UIConstants.GAUGE_EDIT_G_ZONE[3]);
        
        String infoText="";
        infoText = this.value+""+maxValue;
        
        g.setColor(Device.BG_H_COLOR);
    	g.setClip(UIConstants.GAUGE_EDIT_T2_ZONE[0], UIConstants.GAUGE_EDIT_T2_ZONE[1], 
    			UIConstants.GAUGE_EDIT_T2_ZONE[2], UIConstants.GAUGE_EDIT_T2_ZONE[3]);
        g.setColor(0);
        
        int beginX = UIConstants.GAUGE_EDIT_T2_ZONE[0];
        // Centers the text only when it fits the zone; wider text starts at the zone's left edge.
        if (font.stringWidth(infoText) <UIConstants.GAUGE_EDIT_T2_ZONE[2]) {
        	beginX += (UIConstants.GAUGE_EDIT_T2_ZONE[2]-font.stringWidth(infoText))/2;
		}
        g.drawString(infoText, 
        		beginX, 
        		UIConstants.GAUGE_EDIT_T2_ZONE[1], 
        		Graphics.TOP | Graphics.LEFT);
        g.translate(0, 14);
    }
    /**
     * Reallocating digits clears any partial entry and sizes it to the maximum's digits: maxValue
     * 250 gives 3 slots.
     */
    public void setValues(int blockCount,int maxValue, int value){
        this.blockCount=blockCount;
        this.maxValue=maxValue;
        digits=new int[(""+maxValue).length()];
        this.value=value;
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (Display.LCDUILock) {
            if (c == confirmCommand) {
                // Goes through Gauge.setValue so the gauge clamps, repaints and notifies as usual.
                gauge.setValue(this.value);
                d.currentDisplay.setCurrent(previousScreen);
            }
            if (c == cancelCommand) {
                d.currentDisplay.setCurrent(previousScreen);
            }
        }
    }

    void callKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * With maxValue 250: pressing 1 gives buffer [1,0,0] and value 1; pressing 2 fills the next
     * slot, value 12; pressing 9 gives 129, fills the last slot and clears the buffer, so the next
     * digit starts a new number. Typing 999 is clamped to 250. Left and right also clear the
     * buffer.
     */
    protected void keyPressed(int keyCode) {
        keyHoldCount=0;//clean hold count for new keypress.
        if(keyCode==Device.KEYCODE_RIGHT||keyCode==Device.KEYCODE_LEFT){
            //left and right key.
            for(int i=0;i<digits.length;i++){
                digits[i]=0;
            }
            int temp=value;
            // Direction comes from the key's game action; checkValue then clamps to 0..maxValue.
            if(Display.getGameAction(keyCode)==Canvas.LEFT){
                value--;
            }else if(Display.getGameAction(keyCode)==Canvas.RIGHT){
                value++;
            }
            checkValue();
        }else{
            //switch number keys.
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    String show="";
                    int tempt=digits.length;
                    for(int i=0;i<tempt;i++){
                        if(digits[i]==0){
                            // Digit keys are offset by 48 from their digit, so subtracting gives
                            // the digit.
                            digits[i]=keyCode-48;
                            show+=digits[i];
                            // a typed zero is stored as 10 so the slot counts as filled
                            if((keyCode-48)==0){
                                digits[i]=10;
                            }
                            break;
                        }else if(digits[i]==10){
                            show+=0;
                        }else{
                            show+=digits[i];
                        }
                    }
                    // A full buffer is cleared so the next digit begins a fresh number.
                    if(digits[digits.length-1]!=0){
                        for(int i=0;i<tempt;i++){
                            digits[i]=0;
                        }
                    }
                    value=Integer.parseInt(show);
                    checkValue();
                    break;
            }
        }
        repaintContents();
    }
    
    private int checkValue(){
        if(value<0){
            value=0;
        }else if(value>maxValue){
            value=maxValue;
        }
        return value;
    }

    /**
     * Content always fills the full layout height.
     */
    int layoutContent(int width, int height) {
        return Device.getCurrLayoutHeight();
    }
    
    /**
     * Held keys act like repeated presses, taken under the UI lock.
     */
    void keyRepeated(int keyCode) {
        synchronized (Display.LCDUILock) {
            this.keyPressed(keyCode);
        }
        
    }
    
    /**
     * The typed character is used as a key code, so '0'..'9' match KEY_NUM0..KEY_NUM9.
     */
    void keyTyped(char key){
        keyPressed(key);
    }

	/**
	 * Same per-character XOR as in Gauge, with a different set of five keys.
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
														0x33) :
													0x13) :
												0x7D) :
											0x67) :
										0x3F));
		}
		return new String(ac);
	}

}
