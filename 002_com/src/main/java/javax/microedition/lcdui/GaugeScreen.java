/*
 * Full-screen editor for a Gauge's value, drawn as a label, a filled bar and a "value/max" count.
 * invoke stores the gauge and the screen to return to, titles itself with the gauge label and
 * makes itself current. callPaint and keyPressed rely on the maxValue, digit buffer and start
 * value that setValues sets. Arrow keys step the value, digit keys build a number, and each change
 * is clamped to 0..maxValue and repainted. Ok writes the value into the gauge and Back leaves it
 * unchanged; both return to the saved screen.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;

class GaugeScreen extends Screen implements CommandListener{
	
	GaugeScreen(){
		addCommandImpl(ok);
		addCommandImpl(back);
		setCommandListener(this);
	}
	void invoke(Screen returnScreen,Gauge gauge){
		setTitle(gauge.getLabel());
		this.gauge=gauge;
		this.screen=returnScreen;
		returnScreen.currentDisplay.setCurrent(this);
	}
	boolean isSystemScreen(){
		return true;
	}
	void callPaint(Graphics g, Object target){
		super.callPaint(g,target);
		
		g.setFont(font);
		g.setColor(Device.BG_COLOR);
		g.fillRect(0,0,Device.getCurrLayoutWidth(),Device.getCurrLayoutHeight());
		g.setColor(0x00000000);
		int x=g.getClipX();
		int y=g.getClipY();
		int w=g.getClipWidth();
		int h=g.getClipHeight();
		String label=gauge.getLabel();
		if(label!=null){
			StringLayout layout=new StringLayout(label,g.getFont());
			layout.setWidth(UIConstants.GAUGE_EDIT_T1_ZONE[2]);
			layout.setMaxHeight(UIConstants.GAUGE_EDIT_T1_ZONE[3]);
			layout.setDrawEllipsis(true);
			layout.drawContent(g,true,false);
		}
		// Shifts the border, bar and count up 14 pixels; the matching translate at the end
		// restores the origin for later drawing.
		g.translate(0,-14);
		int toFill;
		int[] zone=UIConstants.GAUGE_EDIT_BORDER_ZONE;
		Border.drawBorder(g,zone[0],zone[1],zone[2],zone[3],Border.PLAIN);
		// Integer percent is taken first, so the bar grows in whole-percent steps: value 3, max 8,
		// zone width 100 gives 300/8=37, then 37*100/100=37 pixels.
		toFill=((((value*100)/maxValue))*UIConstants.GAUGE_EDIT_G_ZONE[2])/100;
		g.setColor(0x000000FF);
		g.fillRect(UIConstants.GAUGE_EDIT_G_ZONE[0],UIConstants.GAUGE_EDIT_G_ZONE[1],toFill,UIConstants.GAUGE_EDIT_G_ZONE[3]);
		String values=new StringBuffer().append(value).append("/").append(maxValue).toString();
		g.setColor(Device.BG_H_COLOR);
		g.setClip(UIConstants.GAUGE_EDIT_T2_ZONE[0],UIConstants.GAUGE_EDIT_T2_ZONE[1],UIConstants.GAUGE_EDIT_T2_ZONE[2],UIConstants.GAUGE_EDIT_T2_ZONE[3]);
		g.setColor(0x00000000);
		int startPointX=UIConstants.GAUGE_EDIT_T2_ZONE[0];
		// Centres the count when it is narrower than the zone: zone 60 wide and text 20 wide moves
		// the start right by 20.
		if(font.stringWidth(values)<UIConstants.GAUGE_EDIT_T2_ZONE[2]){
			int difference=UIConstants.GAUGE_EDIT_T2_ZONE[2]-font.stringWidth(values);
			startPointX+=difference/2;
		}
		g.drawString(values,startPointX,UIConstants.GAUGE_EDIT_T2_ZONE[1],Graphics.TOP|Graphics.LEFT);
		g.translate(0,14);
	}
	public void setValues(int valueEach,int max,int v){
		valueOfEachBlock=valueEach;
		maxValue=max;
		String m=new StringBuffer().append("").append(maxValue).toString();
		// One buffer slot per digit of maxValue: max 250 gives 3 slots, so at most three typed
		// digits form one number.
		tempBuffer=new int[m.length()];
		value=v;
	}
	/**
	 * Runs under LCDUILock like keyRepeated.
	 */
	public void commandAction(Command c, Displayable d){
		synchronized(Display.LCDUILock){
			if(c==ok){
				gauge.setValue(value);
				d.currentDisplay.setCurrent(screen);
			}
			if(c==back){
				d.currentDisplay.setCurrent(screen);
			}
		}
	}
	void callKeyPressed(int keyCode){
		keyPressed(keyCode);
	}
	protected void keyPressed(int keyCode){
		ticks=0;
		if(keyCode==Device.KEYCODE_LEFT || keyCode==Device.KEYCODE_RIGHT){
			// Stepping clears the typed digits, so the next digit starts a fresh number.
			for(int i=0;i<tempBuffer.length;i++){
				tempBuffer[i]=0;
			}
			int oldValue=value;
			if(Display.getGameAction(keyCode)==Canvas.LEFT){
				value--;
			}
			else if(Display.getGameAction(keyCode)==Canvas.RIGHT){
				value++;
			}
			checkValue();
		}
		else{
			switch(keyCode){
			case(Canvas.KEY_NUM0):
			case(Canvas.KEY_NUM1):
			case(Canvas.KEY_NUM2):
			case(Canvas.KEY_NUM3):
			case(Canvas.KEY_NUM4):
			case(Canvas.KEY_NUM5):
			case(Canvas.KEY_NUM6):
			case(Canvas.KEY_NUM7):
			case(Canvas.KEY_NUM8):
			case(Canvas.KEY_NUM9):
				String tempValue="";
				int j=0;
				// digits typed so far; a stored 10 stands for a typed 0
				while(j<tempBuffer.length){
					if(tempBuffer[j]!=0){
						if(tempBuffer[j]==10){
							tempValue=new StringBuffer().append(tempValue).append(0).toString();
						}
						else{
							tempValue=new StringBuffer().append(tempValue).append(tempBuffer[j]).toString();
						}
						j++;
						continue;
					}
					// Key codes for '0'..'9' are 48..57, so subtracting 48 gives the digit. Zero
					// marks an empty slot, so a typed 0 is stored as 10: with max 250, typing 3
					// then 0 leaves [3,10,0] and "30".
					tempBuffer[j]=keyCode-48;
					tempValue=new StringBuffer().append(tempValue).append(tempBuffer[j]).toString();
					if(keyCode-48==0){
						tempBuffer[j]=10;
					}
					break;
				}
				// When the last slot fills, the buffer clears so the next digit begins a new
				// number; the number just built is still applied.
				if(tempBuffer[tempBuffer.length-1]!=0){
					for(int u=0;u<tempBuffer.length;u++){
						tempBuffer[u]=0;
					}
				}
				// The typed number is clamped, so typing 9,9,9 with max 250 yields 250.
				value=Integer.parseInt(tempValue);
				checkValue();
				break;
			}
		}
		repaintContents();
	}
	private int checkValue(){
		if(value<0){
			value=0;
		}
		else if(value>maxValue){
			value=maxValue;
		}
		return value;
	}
	
	int layoutContent(int w,int h){
		// Ignores w and h and always reports the full layout height.
		return Device.getCurrLayoutHeight();
	}
	void keyRepeated(int keyCode){
		synchronized(Display.LCDUILock){
			keyPressed(keyCode);
		}
	}
	/**
	 * The character code is used as a key code, so '0'..'9' reach the KEY_NUM cases.
	 */
	void keyTyped(char c){
		keyPressed((int)c);
	}	
	private Border border=new Border();
	private Gauge gauge;
	private Screen screen;
	private Command ok=new Command("Ok",Command.HELP,1);
	private Command back=new Command("Back",Command.BACK,0);
	private int valueOfEachBlock;
	private int maxValue;
	private int value;
	private int[] tempBuffer;
	private int ticks=0;
	private int toAdd=5;
	private Font font;
{
	font=Font.getDefaultFont();
}
}
