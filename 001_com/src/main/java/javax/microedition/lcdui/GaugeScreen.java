/*
 * Full-screen editor for an interactive Gauge. The gauge copies its block size, maximum and value
 * in with setValues, and invoke then replaces the owning screen with this one. Left and right keys
 * step the value by one, and digit keys build a number in digitBuffer; each result is clamped to
 * 0..maxValue and repainted. Confirm writes the value back through Gauge.setValue and returns to
 * the previous screen; back returns without writing.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;

class GaugeScreen extends Screen implements CommandListener
{

    private int blockSize;
    private Border border = new Border();
    private Gauge gauge;

    private Command confirmCommand;
    private Command backCommand;
    private Screen previousScreen;

    private int maxValue;
    private int value;
    private int pendingKeyCount=0;
    private int defaultDigitCount = 5;
    /**
     * Recreated on every setValues. Digits fill it from the left; when the last slot is filled it
     * is cleared, so the next digit starts a new number.
     */
    private int digitBuffer[];
    private Font font = Font.getDefaultFont();

    GaugeScreen()
    {
        confirmCommand = new Command(decodeString(""), Command.HELP, 1);
        backCommand = new Command(decodeString(""), Command.BACK, 0);
        addCommandImpl(confirmCommand);
        addCommandImpl(backCommand);
        setCommandListener(this);
    }

    /**
     * The previous screen must already belong to a display, because its currentDisplay is used to
     * show this editor and later to return.
     */
    void invoke(Screen previousScreen, Gauge gauge)
    {
        setTitle(gauge.getLabel());
        this.gauge = gauge;
        this.previousScreen = previousScreen;
        previousScreen.currentDisplay.setCurrent(this);
    }

    boolean isSystemScreen()
    {
        return true;
    }

    /**
     * The label is drawn in the T1 zone with an ellipsis when too long. The bar and value text are
     * then shifted up 14 pixels by translate, which the last line undoes. Bar fill is
     * value*100/maxValue scaled to the G zone width: value 4 of 16 over an 80-pixel zone gives 25
     * percent and 20 pixels. The value text is centred in the T2 zone only when it is narrower
     * than the zone; otherwise it starts at the zone's left edge and is clipped.
     */
    void callPaint(Graphics g, Object context)
    {
        super.callPaint(g, context);
        g.setFont(font);
        g.setColor(Device.BG_COLOR);
        g.fillRect(0, 0, Device.getCurrLayoutWidth(), Device.getCurrLayoutHeight());
        g.setColor(Graphics.BLACK);
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        String label = gauge.getLabel();
        if(label != null)
        {
            StringLayout sl = new StringLayout(label, g.getFont());
            sl.setWidth(UIConstants.GAUGE_EDIT_T1_ZONE[2]);
            sl.setMaxHeight(UIConstants.GAUGE_EDIT_T1_ZONE[3]);
            sl.setDrawEllipsis(true);
            sl.drawContent(g, true, false);
        }
        g.translate(0, -14);
        int offsetSplitFilled = value * 100;
        offsetSplitFilled /= maxValue;
        int filledRegionWidth = offsetSplitFilled * UIConstants.GAUGE_EDIT_G_ZONE[2];
        filledRegionWidth /= 100;
        Border.drawBorder(g, UIConstants.GAUGE_EDIT_BORDER_ZONE[0], UIConstants.GAUGE_EDIT_BORDER_ZONE[1], UIConstants.GAUGE_EDIT_BORDER_ZONE[2], UIConstants.GAUGE_EDIT_BORDER_ZONE[3], Border.PLAIN);
        g.setColor(0x00FF);
        g.fillRect(UIConstants.GAUGE_EDIT_G_ZONE[0], UIConstants.GAUGE_EDIT_G_ZONE[1], filledRegionWidth, UIConstants.GAUGE_EDIT_G_ZONE[3]);
        String s = value + "" + maxValue + "";
        g.setColor(Device.BG_H_COLOR);
        g.setClip(UIConstants.GAUGE_EDIT_T2_ZONE[0], UIConstants.GAUGE_EDIT_T2_ZONE[1], UIConstants.GAUGE_EDIT_T2_ZONE[2], UIConstants.GAUGE_EDIT_T2_ZONE[3]);
        g.setColor(Graphics.BLACK);
        int xPos = UIConstants.GAUGE_EDIT_T2_ZONE[0];
        if(font.stringWidth(s) < UIConstants.GAUGE_EDIT_T2_ZONE[2])
            xPos += (UIConstants.GAUGE_EDIT_T2_ZONE[2] - font.stringWidth(s)) / 2;
        g.drawString(s, xPos, UIConstants.GAUGE_EDIT_T2_ZONE[1], Graphics.TOP | Graphics.LEFT);
        // restore the original translation
        g.translate(0, 14);
    }

    public void setValues(int blockSize, int maxValue, int value)
    {
        this.blockSize = blockSize;
        this.maxValue = maxValue;

        digitBuffer = new int[("" + this.maxValue + "").length()];

        this.value = value;
    }
    /**
     * Confirm and back both return to the screen that invoked the editor; only confirm pushes the
     * edited value into the gauge, which may fire its item-state notification.
     */
    public void commandAction(Command command, Displayable displayable)
    {
       synchronized(Display.LCDUILock) {
           if(command == confirmCommand)
           {
               gauge.setValue(value);
               displayable.currentDisplay.setCurrent(previousScreen);
           }
           if(command == backCommand)
           {
               displayable.currentDisplay.setCurrent(previousScreen);
           }
       }

  }
  void callKeyPressed(int keyCode)
  {
    keyPressed(keyCode);
  }
  protected void keyPressed(int keyCode)
  {
      int i;
      String countstr = "";
      pendingKeyCount = 0;
      // Arrow keys clear any partly typed number before stepping, so digits typed afterwards start
      // fresh. checkValue keeps the step in range, so LEFT at 0 stays at 0.
      if(keyCode == Device.KEYCODE_LEFT || keyCode == Device.KEYCODE_RIGHT)
      {
          for (i = 0; i < digitBuffer.length; i++)
          {
                digitBuffer[i] = 0;
          }
          int tempValue = value;
          if(Display.getGameAction(keyCode) == Canvas.LEFT)
              value--;
          else if(Display.getGameAction(keyCode) == Canvas.RIGHT)
              value++;
       checkValue();
     }
     else
     {
       switch(keyCode)
       {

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
            // The loop copies the digits already in the buffer into countstr and puts the new
            // digit in the first empty slot. With three slots, typing 1 then 5 leaves [1, 5, 0].
            int j = 0;

          // a stored 0x0a marks an entered zero digit
          while(j < digitBuffer.length )
          {
            if(digitBuffer[j] != 0)
            {
                if(digitBuffer[j] == 0x0a)
                    countstr = countstr + "" + 0 + "";
                else
                    countstr = countstr + "" + digitBuffer[j] + "";
                              j++;
                          }
                          else
                          {
                digitBuffer[j] = keyCode - Canvas.KEY_NUM0;
                countstr = countstr + "" + digitBuffer[j] + "";
                if(keyCode - Canvas.KEY_NUM0 == 0)
                    digitBuffer[j] = 0x0a;
                                break;
                          }
          }
         // Clearing happens after countstr is built, so the digit that filled the last slot still
         // counts toward this value.
         if(digitBuffer[digitBuffer.length -1]!= 0)
         {
           for(int k = 0; k < digitBuffer.length; k++)
             {
                    digitBuffer[k] = 0;
             }
         }
        // The typed number is clamped, so a number above the maximum becomes the maximum.
        value = Integer.parseInt(countstr);
           checkValue();
          break;
       }
    }
       repaintContents();
  }

  private int checkValue()
  {
        if(value < 0)
            value = 0;
        else if(value > maxValue)
            value = maxValue;
    return value;
  }

    /**
     * The editor always claims the full current layout height.
     */
    int layoutContent(int inW, int inH)
    {
        return Device.getCurrLayoutHeight();
    }

    /**
     * Held keys repeat the same handling under Display.LCDUILock.
     */
    void keyRepeated(int keyCode)
    {
      synchronized(Display.LCDUILock) {
      	keyPressed(keyCode);
      }
    }

  /**
   * The typed character is used as a key code, so only characters whose codes match a handled key
   * change the value.
   */
  void keyTyped(char keyChar)
  {
    keyPressed(keyChar);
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
                data[i] = (char)(data[i] ^ 0x67);
                break;

            case 2:
                data[i] = (char)(data[i] ^ 0x53);
                break;

            case 3:
                data[i] = (char)(data[i] ^ 0x78);
                break;

            default:
                data[i] = (char)(data[i] ^ 0x6e);
                break;
            }
            i++;
        }

        return new String(data);
    }
}
