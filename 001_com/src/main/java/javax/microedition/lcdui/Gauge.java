/*
 * Implements the LCDUI gauge item. It holds a value bounded by a maximum or, when the maximum is
 * INDEFINITE, one of four idle or running states, and paints it as a bar, a percentage or a
 * progress animation depending on interactivity and on whether its owner is an Alert. Interactive
 * gauges open a per-gauge GaugeScreen editor through the internal command or a key press, and the
 * editor writes the chosen value back through setValue. A non-interactive indefinite gauge in
 * CONTINUOUS_RUNNING schedules a GaugeUpdateTask on a static Timer that calls
 * updateIndefiniteValue every 166 ms; setValue and callShowNotify start it, and state changes and
 * callHideNotify cancel it. Value and maximum changes are made under Display.LCDUILock, and an
 * Alert owner is told through callSetGaugeValue and callSetGaugeMaxValue rather than through form
 * item-state events.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.widgets.ProgressPainter;

import java.util.Timer;

/**
 * J2ME Gauge.
 */
public class Gauge extends Item 
{			
    /**
     * INDEFINITE is meaningful only as a maximum; with it, the four constants below are the only
     * values setValue accepts on a non-interactive gauge, and checkValue turns anything outside
     * 0..3 back into CONTINUOUS_IDLE.
     */
    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_IDLE = 0;
    public static final int INCREMENTAL_IDLE = 1;
    public static final int CONTINUOUS_RUNNING = 2;
    public static final int INCREMENTAL_UPDATING = 3;
    
    private int blockSize;
    private int maxBlocks;
    private Border border = new Border();
    /**
     * One editor per gauge, reused on every invocation; callers must pass it fresh values through
     * setValues before invoke so it starts from the gauge's current maximum and value.
     */
    private GaugeScreen gaugeScreen = new GaugeScreen();	
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    
    /**
     * The constructor forces this command to the middle soft key, and getInternalCommands exposes
     * it only for interactive gauges, so it is the entry point into the editor.
     */
    private Command internalCommand = new Command(decodeString(""), Command.SCREEN, 0);
    private Command[] internalCommands = {internalCommand};
    
    private ProgressPainter progressPainter;
    /**
     * Holds a number in 0..maxValue for a bounded gauge, or one of the four state constants when
     * maxValue is INDEFINITE.
     */
    private int  value;
    private int  maxValue = 0;
    private boolean interactive;
    /**
     * Set by the first callTraverse after the item gains focus and cleared by callTraverseOut, so
     * only the first traversal call reports that the gauge took focus.
     */
    private boolean traversed;

    /**
     * Preferred heights in pixels: 39 is used for every gauge with a finite maximum, interactive
     * or not, and 20 for indefinite gauges.
     */
    private static final int interactiveHeight = 39;
    private static final int indefiniteHeight = 20;
    
    private static final int[] labelZone        = {};
    private static final int[] sideOffsets      = {};    
    private static final int[] editOffsets      = {}; 	
    private static final int[] indefiniteOffset = {}; 	
    /**
     * With an indefinite maximum, callPaint uses this count as the maximum and indefiniteFrame as
     * the value.
     */
    private static final int   indefiniteFrameCount = 10;					
     
    /**
     * Advanced by updateIndefiniteValue from the timer task or from
     * setValue(INCREMENTAL_UPDATING).
     */
    private int indefiniteFrame = 0;
    private Font secondaryFont;
    private int preferredHeight;
    /**
     * Static, so every gauge's update task runs on this one timer's background thread, outside the
     * UI event thread.
     */
    private static Timer updateTimer = new Timer();
    private GaugeUpdateTask updateTask;
    
    /**
     * constructs a new Gauge instance
     * @param label the Labels content
     * @param interactive set true if the user can manually manipulate the value of the Gauge instance
     * @param maxValue the maximum value of the gauge, -1 for indefinite
     * @param initialValue the initial value of the gauge
     */
    public Gauge(String label, boolean interactive, int maxValue, int initialValue) 
    {
       // interactive must be set before setMaxValueImpl, which rejects INDEFINITE or a
       // non-positive maximum for interactive gauges; setValue then checks or clamps the initial
       // value. Example: Gauge(l, true, -1, 0) throws IllegalArgumentException, and Gauge(l,
       // false, 10, 15) stores 10.
       super(label);
       internalCommand.forcedMiddle = true;
       secondaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
       progressPainter = new ProgressPainter();
       synchronized (Display.LCDUILock)
       {
          this.interactive = interactive;
          setMaxValueImpl(maxValue);
          setValue(initialValue);
       }	   
    }
    
    /**
     * Returns null for non-interactive gauges, so only interactive ones offer the editor command.
     */
    Command[] getInternalCommands() {
       if (!interactive)
          return null;
       else
          return internalCommands;
    }
    
    /**
     * For the internal command on an interactive gauge, loads the current values into the editor
     * and shows it; the repaint runs for any command passed in, including one that is not the
     * internal command.
     */
    void launchInternalCommand(Command command) {
       if (command == internalCommand) {
          if (!interactive)
             return;
          else {
             gaugeScreen.setValues(blockSize, getMaxValue(), getValue()); 
             gaugeScreen.invoke(getOwner(), this); 
          }
       }
       repaint();
    }

    public void setLabel(String label) {
       // A gauge placed in an Alert rejects label, layout, command, listener, default-command and
       // size changes with IllegalStateException; the overrides below repeat this guard.
       if (owner instanceof Alert)
          throw new IllegalStateException(decodeString(""));
       super.setLabel(label);
       // Preferred height depends only on whether the maximum is INDEFINITE, not on the label.
       preferredHeight = (maxValue == INDEFINITE) ? indefiniteHeight : interactiveHeight;
    }
    
    public void setLayout(int layout) {
       if (owner instanceof Alert)
          throw new IllegalStateException(decodeString(""));
       super.setLayout(layout);
    }
    
    public void addCommand(Command command) {
       if (owner instanceof Alert)
          throw new IllegalStateException(decodeString(""));
       super.addCommand(command);
    }
    
    public void setItemCommandListener(ItemCommandListener l) {
       if (owner instanceof Alert)
          throw new IllegalStateException(decodeString(""));
       super.setItemCommandListener(l);
    }
    
    /**
     * Opens the editor and hands it the same key, so the press that opens the editor also counts
     * as the first edit.
     */
    void callKeyPressed(int keyCode) {
       if (!interactive)
          return;
       gaugeScreen.setValues(blockSize, getMaxValue(), getValue());
       gaugeScreen.invoke(getOwner(), this);
       gaugeScreen.keyPressed(keyCode);
    }
    
    public void setPreferredSize(int width, int height) {
       if (owner instanceof Alert)
          throw new IllegalStateException(decodeString(""));
       // -1 leaves a dimension unlocked, so only values below -1 are rejected.
       if (width < -1 || height < -1) throw new IllegalArgumentException();
       super.setPreferredSize(width, height); 
    }
    
    public void setDefaultCommand(Command command) {
       if (owner instanceof Alert)
          throw new IllegalStateException(decodeString(""));
       super.setDefaultCommand(command);
    }
    /**
     * sets the current value of the gauge
     * @param value int new value must be +ve or zero, if the gauge is indefinite (maxValue is -1) then must be either:- CONTINUOUS_IDLE, INCREMENTAL_IDLE, CONTINUOUS_RUNNING, or INCREMENTAL_UPDATING
     */
    public void setValue(int value) 
    {
       synchronized (Display.LCDUILock)
       {
          // For an Alert owner, an indefinite gauge must receive one of the four state constants;
          // a finite gauge takes any number, clamped before it is forwarded. Example: maximum 10,
          // setValue(12) stores 10 and the Alert receives 10.
          if (owner instanceof Alert)
          {
             if (maxValue != Gauge.INDEFINITE || (value == Gauge.CONTINUOUS_IDLE || value == Gauge.INCREMENTAL_IDLE || value == Gauge.INCREMENTAL_UPDATING || value == Gauge.CONTINUOUS_RUNNING))
             { 	
                this.value = value;
                checkValue();
                ((Alert)owner).callSetGaugeValue(this.value);		   	
             }
             else
             {
                throw new IllegalArgumentException(decodeString(""));
             }
          }
          else
          {
             // Only a non-interactive indefinite gauge animates: leaving CONTINUOUS_RUNNING
             // cancels the timer task, entering it starts one unless a task already exists, and
             // each INCREMENTAL_UPDATING call advances one frame. An invalid state throws before
             // the stored value changes.
             if (!interactive && maxValue == INDEFINITE)
             {
                if (value != CONTINUOUS_RUNNING && this.value == CONTINUOUS_RUNNING)
                {
                   cancelGaugeUpdateTask();
                }
                switch (value)
                {
                   case CONTINUOUS_IDLE:
                      // Do nothing.
                      break;
                   case INCREMENTAL_IDLE:
                      // Do nothing.
                      break;
                   case CONTINUOUS_RUNNING:
                      if (updateTask==null)
                         startGaugeUpdateTask();
                      break;
                   case INCREMENTAL_UPDATING:
                      updateIndefiniteValue();
                      break;
                   default:
                      throw new IllegalArgumentException();
                }
             }
             // The change check compares the previous value with the requested value before
             // clamping: with maximum 10 and value 10, setValue(15) stores 10 and still notifies
             // the form.
             int oldValue = this.value;
             this.value = value;
             checkValue();
             repaint();
             
             if (oldValue != value)
             {
                // The cast relies on any non-Alert owner being a Form; a gauge with no owner sends
                // no notification.
                Form owner = (Form)getOwner();
                if (owner != null)
                    owner.callItemStateChanged(this);
             }
          }		   
       }
    }
    
    private void setBlockValue() 
    {
        blockSize = 1;
        if (maxValue <= maxBlocks)
            return;
        else
        {
            blockSize = maxValue / maxBlocks;
            if (maxValue % maxBlocks != 0)
               blockSize++;
            
            maxBlocks = maxValue / blockSize;
            if (maxValue % blockSize != 0)
               maxBlocks++;
            
            gaugeScreen.setValues(blockSize, getMaxValue(), getValue());
           
          } 
    } 
    
	/**
     * returns the gauges value
     * @return value the current value set
     */
    public int getValue() {
       return value;
    }
    
    /**
     * sets the maximum value of gauge instance
     * @param maxValue the maximum value the gauge can be set to
     */
    public void setMaxValue(int maxValue) {
       synchronized (Display.LCDUILock) {
          setMaxValueImpl(maxValue);  		
       }
    }
    
    /**
     * gets the maximum value of the gauge instance
     * @return maxValue if Dynamic Gauge (maxValue = -1), else a +ve integer
     */
    public int getMaxValue() {
       return maxValue;
    }
    
    /**
     * checks if the Gauge is interactive
     * @return interactive set to True if the Gauge is interactive otherwise set False
     */
    public boolean isInteractive() {
       return interactive;
    }
    
    /**
     * Asks for a line break before the item unless LAYOUT_2 is set, in which case the inherited
     * Item rule decides.
     */
    boolean equateNLA() {		
       if (super.equateNLA()) return true;
       return ((this.layout & LAYOUT_2) != LAYOUT_2);
    }
    
    /**
     * Same rule as equateNLA, applied to the line break after the item.
     */
    boolean equateNLB() {
       if (super.equateNLB()) return true;
       return ((this.layout & LAYOUT_2) != LAYOUT_2);    	
    }	
    
    /**
     * Minimum and preferred widths both take the full default layout width, whatever height is
     * offered.
     */
    int callMinimumWidth() {
        return Device.getDefaultLayoutWidth();
      }
      
      int callPreferredWidth(int height) {
        return Device.getDefaultLayoutWidth();
      }

     /**
      * Minimum height equals preferred height, so the gauge never shrinks below 20 or 39 pixels.
      */
     int callMinimumHeight() {
       return callPreferredHeight(-1);
     }
      
     int callPreferredHeight(int width) {
        preferredHeight = (maxValue == INDEFINITE) ? indefiniteHeight : interactiveHeight;
        return preferredHeight;
     }
     
     /**
      * The visible rectangle is always reset to the origin, the display width and the preferred
      * height. The first call after focus enters returns true to keep focus, and every later call
      * returns false so traversal moves on to the next item.
      */
     boolean callTraverse(int dir, int viewportWidth, int viewportHeight, int visRect_inout[]) 
     {
        super.callTraverse(dir, viewportWidth, viewportHeight, visRect_inout);
        visRect_inout[1] = 0;
        visRect_inout[0] = 0;
        visRect_inout[2] = Device.getDisplayWidth();
        visRect_inout[3] = getPreferredHeight();
        if (!traversed) {        	  
            traversed = true;
            return true;
        }
           
        if (interactive) {
           switch(dir) {
              case Canvas.UP:           
              case Canvas.LEFT:
              case Canvas.RIGHT:
              case Canvas.DOWN:
                 return false;                           
           }
        }
        return false;
     }
     
     void callTraverseOut() {
        super.callTraverseOut();
        traversed = false;       
     }
     
    void callPaint(Graphics g, int w, int h)
    {
        // The clip is saved so each border draw can clip to the border zone and then restore the
        // caller's clip.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // For an indefinite gauge, the frame index and frame count take the place of value and
        // maximum in the text and bar arithmetic.
        int value = (this.maxValue == INDEFINITE) ? indefiniteFrame : this.value;
        int maxValue = this.maxValue == INDEFINITE ? indefiniteFrameCount : this.maxValue;

        g.setFont(font);
        int fw = font.charWidth('[');
        g.setColor(Device.BG_COLOR);
        g.fillRect(0, 0, w, h);
        g.setColor(Device.FG_COLOR);
        int[] parentClip = new int[4];
        String stringOfValue = "" + value + "" + maxValue + "";
        String noSplitString = "" + value + "" + maxValue + "" + "";

        // Three layouts: interactive shows centred value text above a bordered bar;
        // non-interactive in an Alert sizes the bar from the item's w and h; non-interactive in a
        // Form shows a percentage and a bar. The indefinite cases are drawn by ProgressPainter.
        if (isInteractive())
        {
            int stringWidth =  font.stringWidth(stringOfValue);
            // Centres the text in the text zone: textX = zoneX + zoneW/2 - textW/2, so a zone at x
            // 0 with width 100 and text 30 wide gives 35.
            int textX = UIConstants.GAUGE_T_ZONE[0] + (UIConstants.GAUGE_T_ZONE[2] / 2 - stringWidth / 2);
            g.setColor(Device.BG_H_COLOR);
            g.fillRect(textX, UIConstants.GAUGE_T_ZONE[1] + 1, font.stringWidth(stringOfValue), UIConstants.GAUGE_T_ZONE[3]);      
            g.setColor(Device.FG_COLOR);
            g.setColor(Device.FG_H_COLOR);
            g.drawString(stringOfValue, textX, UIConstants.GAUGE_T_ZONE[1] + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(Graphics.BLACK);
            g.drawString("", textX - 6, UIConstants.GAUGE_T_ZONE[1] + 1, Graphics.TOP | Graphics.LEFT);      
            g.drawString("", textX + stringWidth + 2, UIConstants.GAUGE_T_ZONE[1] + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(Device.FG_H_COLOR);
            //set current clip
            g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2] + 1, UIConstants.GAUGE_BORDER_ZONE[3] + 1);
            Border.drawBorder(g, UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2] - 1, UIConstants.GAUGE_BORDER_ZONE[3], Border.PLAIN);                
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            int x = UIConstants.GAUGE_G_ZONE[0];
            int y = UIConstants.GAUGE_G_ZONE[1];
            int aw = UIConstants.GAUGE_G_ZONE[2];
            int ah = UIConstants.GAUGE_G_ZONE[3]; 
            // Both divisions round down: value 3, maximum 8 gives 37 percent, and a 120-pixel bar
            // then fills 37*120/100 = 44 pixels.
            int progress = value * 100 / maxValue;
            int drawValue = progress * aw / 100;
            g.setColor(0x00FF);
            g.fillRect(x, y, drawValue, ah);        
        }
        else if (!isInteractive())
        {
            // Inside an Alert the bar is inset by the G zone origin on both sides, aw = w - 2x and
            // ah = h - 2y, so it stays centred within the item whatever size the Alert gives it.
            if (owner instanceof Alert)
            {   
                if (this.maxValue != INDEFINITE)
                {
                    //set current clip
                    g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2], UIConstants.GAUGE_BORDER_ZONE[3]);

                    Border.drawBorder(g, UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], w, h, Border.PLAIN);

                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                    int x = UIConstants.GAUGE_G_ZONE[0];
                    int y = UIConstants.GAUGE_G_ZONE[1];
                    int aw = w - x * 2;
                    int ah = h - y * 2;
                    int progress = value * 100 / maxValue;
                    int drawValue = progress * aw / 100;

                    g.setColor(0x00FF);
                    g.fillRect(x, y, drawValue, ah);                                                                            
                }
                else
                {
                    int x = UIConstants.GAUGE_G_ZONE[0];
                    int y = UIConstants.GAUGE_G_ZONE[1];
                    int aw = w - x * 2;
                    int ah = h - y * 2;
                    
                    //set current clip
                    g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2] + 1, UIConstants.GAUGE_BORDER_ZONE[3] + 1);

                    // The indefinite Alert gauge draws no bar from the value; ProgressPainter
                    // draws the current animation state, which updateIndefiniteValue advances.
                    progressPainter.paintProgress(g, false);

                    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);               
                  }
             }   
            else
            {
               if (this.maxValue != INDEFINITE)
               {
                  // centreX is the border width minus one, and the percentage text starts at
                  // centreX/2 - textW/2; a 101-pixel border and 20-pixel text give x = 40.
                  int centreX = UIConstants.GAUGE_BORDER_ZONE[2] - 1;
               
                  //set current clip
                  g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2] + 1, UIConstants.GAUGE_BORDER_ZONE[3] + 1);
                  
                  Border.drawBorder(g, UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2] - 1, UIConstants.GAUGE_BORDER_ZONE[3], Border.PLAIN);
                 
                  g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);                  
                 
                 // Integer percentage shown as text; value 1 of 3 shows 33.
                 int percent = value * 100 / maxValue;
                 
                 String percentText = Integer.toString(percent) + "";
                 
                 int childWidth = font.stringWidth(percentText);
                 int newX = centreX / 2 - childWidth / 2;
                 g.setColor(Device.FG_COLOR);
                 g.drawString(percentText, newX, UIConstants.GAUGE_T_ZONE[1] + 1, Graphics.TOP | Graphics.LEFT);
                   
                  int x = UIConstants.GAUGE_G_ZONE[0];
                  int y = UIConstants.GAUGE_G_ZONE[1];
                  int aw = UIConstants.GAUGE_G_ZONE[2];
                  int ah = UIConstants.GAUGE_G_ZONE[3];    
                  int progress = value * 100 / maxValue;
                  int drawValue = progress * aw / 100;        
                  g.setColor(0x00FF);
                  g.fillRect(x, y, drawValue, ah);
              }
              else
              {
                  //set current clip
                  g.setClip(UIConstants.GAUGE_BORDER_ZONE[0], UIConstants.GAUGE_BORDER_ZONE[1], UIConstants.GAUGE_BORDER_ZONE[2], UIConstants.GAUGE_BORDER_ZONE[3]);                
                
                  progressPainter.paintProgress(g, true);
                  
                  g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);     
              }                  
            }       
        }     
    }
     
    /**
     * LEFT decrements while the value is above 0, and any other direction increments until it
     * reaches the maximum. setValue already does the clamping and Form notification; the change is
     * also detected here by comparing against the snapshot taken on entry.
     */
    void modifyValue(int dir) 
    {
        Form form = null;
        synchronized (Display.LCDUILock) 
        {
            int value = this.value;        
            if (dir == Canvas.LEFT)
            {
                if (getValue() != 0)
                {
                    setValue(getValue() - 1);
                    this.repaint(0, 0, Device.getCurrLayoutWidth(), Device.getDefaultLayoutHeight());
                 }
            }
            else if (getValue() != maxValue)
            {
                setValue(getValue() + 1);
                this.repaint(0, 0, Device.getCurrLayoutWidth(), Device.getCurrLayoutHeight());
            } 
            checkValue();
            
            if (this.value != value) 
            {
                form = (Form)getOwner();
             }
            
        }
        // Called after the synchronized block so the listener runs without holding
        // Display.LCDUILock.
        if( form != null )
            form.itemStateChanged(this);    
    }
    
    /**
     * Showing restarts a running animation whose task an earlier hide cancelled. For an Alert
     * owner, a non-interactive indefinite gauge cancels before starting, so at most one task runs
     * for this gauge.
     */
    void callShowNotify() 
    {
        // Re-setting the same state starts a task because updateTask is null; since the value does
        // not change, no item-state event is sent.
        if (maxValue == INDEFINITE && value == CONTINUOUS_RUNNING && updateTask==null)
           setValue(CONTINUOUS_RUNNING);
        if (owner instanceof Alert) 
        {
           if (!interactive && maxValue == INDEFINITE) 
           {
              cancelGaugeUpdateTask();
              startGaugeUpdateTask();  
           }		   
        }
        this.visible = true;
    }
    
    /**
     * Stops animation while hidden; callShowNotify starts it again if the gauge is still
     * CONTINUOUS_RUNNING.
     */
    void callHideNotify() 
    {
       if (updateTask!=null) 
       {
          cancelGaugeUpdateTask();
       }
       this.visible = false;
    }
    
   /**
    * The frame counts 1, 2, up to 10, then goes back to 0, so there are 11 distinct frames. This
    * runs on the timer thread when driven by GaugeUpdateTask.
    */
   void updateIndefiniteValue()
   {
       if (indefiniteFrame >= indefiniteFrameCount)
          indefiniteFrame = 0;
       else
          indefiniteFrame += 1;
       progressPainter.updateValue();
       repaint();
   }   
   
   /**
    * Indefinite values outside the four states become CONTINUOUS_IDLE; finite values are clamped
    * to 0..maxValue, so -3 becomes 0 and 12 with maximum 10 becomes 10.
    */
   private void checkValue() {
      if (maxValue == INDEFINITE) {
         if (value < CONTINUOUS_IDLE || value > INCREMENTAL_UPDATING)
            value = CONTINUOUS_IDLE;
      } else {
         if (value < 0)
            value = 0;
         else if (value > maxValue)
            value = maxValue;
      }            
   }

   private void setMaxValueImpl(int maxValue) {
      // A non-positive maximum is allowed only when it is INDEFINITE on a non-interactive gauge;
      // 0, -2, or -1 on an interactive gauge all throw.
      if( maxValue <= 0 && (interactive || maxValue != INDEFINITE) )
         throw new IllegalArgumentException();
      int oldMaxValue = this.maxValue;
      this.maxValue = maxValue;
      // Switching from indefinite to finite resets the value to 0, and switching from finite to
      // indefinite resets it to CONTINUOUS_IDLE; indefinite to indefinite keeps the current state.
      // Clamping then covers shrinking finite maxima: value 8 with new maximum 5 becomes 5.
      if( oldMaxValue == INDEFINITE ) {
         if( maxValue > INDEFINITE )
            this.value = 0;
      }
      else if( maxValue == INDEFINITE )
         this.value = CONTINUOUS_IDLE;
      checkValue();
     
     // An Alert receives both the value and the maximum; a Form gets an invalidate, because the
     // preferred height may switch between 20 and 39.
     if (owner instanceof Alert) {
        ((Alert)owner).callSetGaugeValue(value);
        ((Alert)owner).callSetGaugeMaxValue(this.maxValue);
     }
     else
        invalidate();     
   }
   
   private void startGaugeUpdateTask() 
   {
      // The gauge is passed as both owner and target. The task runs immediately and then every 166
      // ms on the shared timer.
      updateTask = new GaugeUpdateTask(this, this);
      updateTimer.schedule(updateTask, 0, (long)166);
   }
   
   private void cancelGaugeUpdateTask() 
   {
      // The null check lets this be called freely. Clearing the reference matters because a
      // cancelled TimerTask cannot be scheduled again, so the next start needs a new task.
      if (updateTask != null) 
      {
         updateTask.cancel();
         updateTask = null;
      }
   }


    // XOR-decodes an obfuscated string literal
    private static String decodeString(String input)
    {
        char data[] = input.toCharArray();
        int i = 0;
        while(i < data.length)
        {
            // The XOR mask depends on the character's index modulo 5, so the same character maps
            // differently at different positions.
            switch(i % 5)
            {
            case 0:
                data[i] = (char)(data[i] ^ 0x30);
                break;

            case 1:
                data[i] = (char)(data[i] ^ 0xd);
                break;

            case 2:
                data[i] = (char)(data[i] ^ 0x55);
                break;

            case 3:
                data[i] = (char)(data[i] ^ 0x42);
                break;

            default:
                data[i] = (char)(data[i] ^ 0x21);
                break;
            }
            i++;
        }

        return new String(data);
    }	
	
}
