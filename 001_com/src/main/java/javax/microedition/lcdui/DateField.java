/*
 * MIDP item that holds a date, a time or both in one Calendar and paints them as one or two text
 * rows inside a Form. The calendar is shared with an EditScreen built in the constructor: a digit
 * key or the edit command shows that screen, which changes the calendar in place and writes back
 * through saveDate. hasDate separates no value from a real one, and for DATE_TIME fields the
 * editor's dateEnabled and timeEnabled flags decide which parts are shown and whether getDate
 * returns a value. highlightedField tracks which row of a DATE_TIME field has focus as traversal
 * passes through it.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.nokia.phone.sdk.concept.ui.widgets.DateInputField;
import com.sun.midp.lcdui.Resource;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The MIDP DateField UI component.
 */
public class DateField extends Item {
    /**
     * Indexed by Calendar.MONTH; only the first three characters of each entry are used.
     */
    private static final String[] monthNames = 
    {
	decodeText(""),	
	decodeText(""), 	
	decodeText(""),	
	decodeText(""),		
	decodeText(""),		
	decodeText(""),		
	decodeText(""),		
	decodeText(""), 	
	decodeText(""), 	
	decodeText(""), 	
	decodeText(""), 	
	decodeText("") 	
    }; 
    /**
     * Interior value VIEW font.
     */
    private Font valueFont=Font.getDefaultFont();

    /** 
     * DateField inputMode constant defining a DateField with
     * a DATE component.
     * The <tt>inputMode</tt> value for this DateField has
     * the value 1.
     */
    public static final int DATE = 1;


    /**
     * DateField inputMode constant defining a DateField with
     * a TIME component.
     * The <tt>inputMode</tt> value for this DateField has
     * the value 2.
     */
    public static final int TIME = 2;

    /**
     * DateField inputMode constant defining 
     * a DateField with both a DATE and TIME
     * component.  The <tt>inputMode</tt> value for this
     * DateField has the value 3.
     */
    public static final int DATE_TIME=DATE|TIME;


    /**
     * Number of milliseconds in a day.
     */
    private static final long millisPerDay = 24 * 60 * 60 * 1000L;
    
    /**
     * The single internal command; launchInternalCommand matches it by identity through
     * internalCommands[0].
     */
    private Command editCommand = new Command(decodeText(""), Command.SCREEN, 0);	
    private Command[] internalCommands = { editCommand };

    private static final boolean debugFlag = false;

    /**
     * The calendar is reset to this value whenever the field has no date.
     */
    static final  Date epoch = new Date(0);

    private int selectedIndex = -1;

    private boolean       traversed;
    /**
     * False until setDate gets a usable value or saveDate runs; while false, dateToString returns
     * its no-value text.
     */
    private boolean       hasDate;
    int           inputMode;
    /**
     * Changed in place by editScreen, so edits show here before done is chosen.
     */
    Calendar              calendar;
    DateField$EditScreen editScreen;

    /**
     * Row of a DATE_TIME field that has the highlight: 1 for the date,
     * 2 for the time; negative values keep the row while traversal is outside.
     */
    int highlightedField = -100;

    /**
     * Constructs a new <code>DateField</code>.  <code>TimeZone</code>
     * defaults to the system default timezone.
     * @param label the item label
     * @param mode one of <ul>
     * <li> <code>DATE</code>
     * <li> <code>TIME</code>
     * <li> <code>DATE_TIME</code></ul>
     * @throws IllegalArgumentException if <code>mode</code> has any
     * other value
     */
    public DateField(String label, int mode) {
        this(label, mode, null);
    }

    /**
     * Constructs a new <code>DateField</code> with the given
     * <code>TimeZone</code>.
     * @param label the label to be used in <code>Form</code>
     * @param mode one of <ul>
     * <li> <code>DATE</code>
     * <li> <code>TIME</code>
     * <li> <code>DATE_TIME</code></ul>
     * @param timeZone the time zone to be used while manipulating
     * the date value
     * @throws IllegalArgumentException if <code>mode</code> has any
     * other value.
     */
    public DateField(String label, int mode, TimeZone timeZone) {
        super(label);
		synchronized (Display.LCDUILock) {
	editCommand.forcedMiddle = true;
        if (mode!=TIME && mode!=DATE && mode!=DATE_TIME) {
	    throw new IllegalArgumentException(decodeText(""));			
        }

        // The editor's savedDate is null here, because hasDate is still false when it calls
        // getDate.
        editScreen = new DateField$EditScreen(this, getOwner(), this); 

        setInputMode(mode);

        TimeZone timeZoneToUse = (timeZone == null) ?
                                 TimeZone.getDefault() : timeZone;
        calendar = Calendar.getInstance(timeZoneToUse);
        // Starts at the epoch with hasDate false, meaning no date set.
        calendar.setTime(epoch);
        updateFieldsFromCalendar();
		}
    }

    /**
     * Gets the current value (date/time) of the <code>DateField</code>.
     * If this <code>DateField</code> has "no date set"
     * as its value, then <code>null</code> is returned.
     * @return the current value object of this <code>DateField</code>
     * (as a <code>java.util.Date</code>) or <code>null</code> if
     * "no date is set"
     */
    public Date getDate() {
		synchronized (Display.LCDUILock) {
        Date date = null;

        if (hasDate) {
            if (inputMode == TIME && calendar.getTime().getTime() > millisPerDay) {
                // a TIME field holding more than one day counts as "no date set"
                hasDate = false;
                calendar.setTime(epoch);
                return null;
            }
            // For DATE the returned copy has hour and minute zeroed, while the calendar is put
            // back to its full time d.
            if (inputMode == DATE) {
                Date d = new Date(calendar.getTime().getTime());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                date = new Date(calendar.getTime().getTime());
                calendar.setTime(d);
            } else {
                // A DATE_TIME field returns null until the editor has confirmed both parts, even
                // when hasDate is true.
                if(editScreen.timeEnabled && editScreen.dateEnabled) {
                     date = new Date(calendar.getTime().getTime());
                }
            }
        }
        updateFieldsFromCalendar();
        return date;
		}
    }

    /**
     * Sets the value of <code>DateField</code> to be the specified date/time
     * value.
     * @param date  the new <code>DateField</code> value
     */
    public void setDate(Date date) {
		synchronized (Display.LCDUILock) {
        // A null date or a TIME value beyond one day clears the value.
        if (date == null ||
            inputMode == TIME &&
            date.getTime() > millisPerDay) {
            /* "no date is set" */
            hasDate = false;
            calendar.setTime(epoch);
            if(editScreen != null) {
            }
            return;
        } else {
            calendar.setTime(date);
            // Seconds and milliseconds are always dropped, and a DATE also loses hour and minute.
            calendar.set(Calendar.SECOND, 0);	
            calendar.set(Calendar.MILLISECOND, 0);
            if (inputMode == DATE) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
            }
            hasDate = true;
            if(editScreen != null) {
                editScreen.dateEnabled = editScreen.timeEnabled = true; //setDate implies to fill every field, and set it.
            }
        }
        updateFieldsFromCalendar();
        invalidate();
		}
    }
 
    /**
     * Gets the input mode for the <code>DateField</code>.
     * It will be one of <ul>
     * <li> <code>DATE</code>
     * <li> <code>TIME</code>
     * <li> <code>DATE_TIME</code></ul>
     * @return the current mode of this <code>DateField</code>
     */
    public int getInputMode() {
		return inputMode;
    }

    /**
     * Sets the input mode for the <code>DateField</code>
     * It will be one of <ul>
     * <li> <code>DATE</code>
     * <li> <code>TIME</code>
     * <li> <code>DATE_TIME</code></ul>
     * @param mode one of <ul>
     * <li> <code>DATE</code>
     * <li> <code>TIME</code>
     * <li> <code>DATE_TIME</code></ul>
     * @throws IllegalArgumentException if <code>mode</code> has
     * any other value.
     */
    public void setInputMode(int mode) {
		// The mode is checked before the lock is taken, so a bad value throws and nothing changes.
		if (mode!=TIME && mode!=DATE && mode!=DATE_TIME) {
	    throw new IllegalArgumentException(decodeText(""));		    
        }

		synchronized (Display.LCDUILock) {
            inputMode = mode;
            invalidate();
        }
    }

    boolean equateNLA() {
        if (super.equateNLA()) {
            return true;
        }
        // Also true whenever LAYOUT_2 is not set in layout.
        return (layout & LAYOUT_2) != LAYOUT_2;
    }

    boolean equateNLB() {
        if (super.equateNLB()) {
            return true;
        }
        return (layout & LAYOUT_2) != LAYOUT_2;
    }

    /**
     * The editor's commit path; unlike setDate it keeps seconds and milliseconds and leaves
     * dateEnabled and timeEnabled alone.
     */
    void saveDate(Date date) {
        hasDate = true;
        calendar.setTime(date);
        updateFieldsFromCalendar();
        invalidate();
    }

    void callShowNotify() {
        super.callShowNotify();
    }

    void updateFieldsFromCalendar() {

        }

    void updateCalendarFromFields() {}

    private void initialize(DateInputField[] fields) {}

    int callMinimumWidth() {		
        return getInputWidth();
	}
    
    private int getInputWidth() {
		// The width is measured on the current text, so it follows the value and hasDate.
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(dateToString(inputMode));
    }

    int callPreferredWidth(int h) {
		return callMinimumWidth();
    }

    int callMinimumHeight() {
		return callPreferredHeight(-1);	
    }

    int callPreferredHeight(int w) {
		if (inputMode==DATE_TIME) {
			// A DATE_TIME field is two value rows tall.
			return UIConstants.ITEM_VALUE_ZONE[3]*2;   
		} else {
			return UIConstants.ITEM_VALUE_ZONE[3];   
		}
    }

    void callPaint(Graphics g, int w, int h) {
		boolean currentFocus = this.hasFocus;
        int row = 0;
		g.setFont(valueFont);
        int yOffset = 0;
		String label = ""; 

        // Paint the background.
        g.setColor(Device.BG_COLOR);
        g.fillRect(0, 0, w, h);
        g.setColor(Device.FG_COLOR);

        int labelW = valueFont.stringWidth(label);

        if (inputMode == DATE ||
            inputMode == -DATE||
            inputMode == TIME ||
            inputMode == -TIME) {

			String string = dateToString(inputMode);

			g.setColor(Device.FG_COLOR);
			g.drawString(string, 1, row, 0);
			if (this.hasFocus) {
				g.setColor(Device.BG_H_COLOR);
				g.fillRect(labelW,row,valueFont.stringWidth(string)-2*labelW,g.getFont().getHeight());
				g.setColor(Device.FG_H_COLOR);
				// drawSubstring gets offset 1 and length string.length() - 2, so the first and
				// last characters are left out of the highlighted text.
				g.drawSubstring(string, 1, string.length()-2, labelW, row, 0);
			}
        } else if (inputMode == DATE_TIME) {
			String string = dateToString(DATE);
			g.setColor(Device.FG_COLOR);
			g.drawString(string, 0, row, 0);
			if (this.hasFocus) {
				// The date row is highlighted for 1 or -1 and the time row for 2 or -2; the sign
				// does not matter when painting.
				if ( (highlightedField == 1) || (highlightedField == -1) ) {
					g.setColor(Device.BG_H_COLOR);
					g.fillRect(labelW,row,valueFont.stringWidth(string)-2*labelW,g.getFont().getHeight());
					g.setColor(Device.FG_H_COLOR);
				}
				g.drawSubstring(string, 1, string.length()-2, labelW, row, 0);
			}
			// The time row is drawn one font height below the date row.
			row += g.getFont().getHeight();
			string = dateToString(TIME);
			g.setColor(Device.FG_COLOR);
			g.drawString(string, 0, row, 0);
			if (this.hasFocus) {
				if ( (highlightedField == 2) || (highlightedField == -2) ) {
					g.setColor(Device.BG_H_COLOR);
					g.fillRect(labelW,row,valueFont.stringWidth(string)-2*labelW,g.getFont().getHeight());
					g.setColor(Device.FG_H_COLOR);
				}
				g.drawSubstring(string, 1, string.length()-2, labelW, row, 0);
			}			
        }

        g.translate(0, -yOffset);
    }

    static String dayOfWeekString(Calendar calendar) {
	    String dayString;
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: dayString = decodeText(""); break;		
		case Calendar.MONDAY: dayString = decodeText(""); break;	       
		case Calendar.TUESDAY: dayString = decodeText(""); break;	
		case Calendar.WEDNESDAY: dayString = decodeText(""); break;
		case Calendar.THURSDAY: dayString = decodeText(""); break;	
		case Calendar.FRIDAY: dayString = decodeText(""); break;	
		case Calendar.SATURDAY: dayString = decodeText(""); break;	
		default:
			dayString = Integer.toString(calendar.get(Calendar.DAY_OF_WEEK));
		}
	    return dayString;
    }
	

    private String dateToString(int mode) {

		// With no value, each mode returns its own fixed text.
		if (!hasDate) { // date never set
            if (mode == DATE)
                return decodeText("");		
            else if (mode == DATE_TIME)
                return decodeText("");		
            else
                return decodeText("");		
		}

        // Holds a Calendar field index, HOUR or HOUR_OF_DAY, not an hour.
        int  hourOfDay = DateField$EditScreen.isTwelveHourMode(editScreen) ?
            Calendar.HOUR : Calendar.HOUR_OF_DAY;
	    
	    if (mode == DATE) {
             // In DATE_TIME the date row keeps its placeholder until the editor confirms the date
             // part.
             if(inputMode == DATE_TIME && editScreen.dateEnabled == false )
             {
                 return decodeText("");	
             }

			return 
		    ""+ twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) +
		    ""+ twoDigits(calendar.get(Calendar.MONTH) + 1) +
			""+ Integer.toString(calendar.get(Calendar.YEAR)) +
			"";		
	    } else if (mode == DATE_TIME) {
	      // The combined text is built from both flags, using Resource formats and a three-letter
	      // month name.
	      if(editScreen.dateEnabled && editScreen.timeEnabled) {			
              return
                  "" +
                  Resource.getDateTimeString(
		      dayOfWeekString(calendar),
		      twoDigits(calendar.get(Calendar.DAY_OF_MONTH)),
                      monthNames[calendar.get(Calendar.MONTH)].substring(0,3),
		      Integer.toString(calendar.get(Calendar.YEAR)),
		      twoDigits(calendar.get(hourOfDay)),
		      twoDigits(calendar.get(Calendar.MINUTE)),
		      twoDigits(calendar.get(Calendar.SECOND)),
		      ampmString(calendar)) + "";
	        } else if(editScreen.dateEnabled) {           
                    return
                        "" +
                        Resource.getDateString(
                            dayOfWeekString(calendar),
                            twoDigits(calendar.get(Calendar.DAY_OF_MONTH)),
                            monthNames[calendar.get(Calendar.MONTH)].substring(0,3),
                            Integer.toString(calendar.get(Calendar.YEAR)))
                        + decodeText("");
                } else if(editScreen.timeEnabled) {
                    return
                        "" +
                        Resource.getTimeString(
                            twoDigits(calendar.get(hourOfDay)),
                            twoDigits(calendar.get(Calendar.MINUTE)),
                            twoDigits(calendar.get(Calendar.SECOND)),
                            ampmString(calendar))
                        + decodeText("");				
                } else {
                    return 
                        decodeText("");		
                }
	    } else {			// mode == TIME
           // In DATE_TIME the time row keeps its placeholder until the editor confirms the time
           // part.
           if(inputMode==DATE_TIME && editScreen.timeEnabled == false) 
            {
                return 
                    decodeText("");			
            }

            String timeString = "";		
            if (DateField$EditScreen.isTwelveHourMode(editScreen)) {
                timeString = " "+ampmString(calendar);	
            }
            return ""+
                twoDigits(calendar.get(hourOfDay))+
                ""+
                twoDigits(calendar.get(Calendar.MINUTE))+
                timeString +
                ""; 
        }
    }

    boolean callTraverse(int dir, int viewportWidth, int viewportHeight,
			 int[] visRect_inout) {

        boolean currentH = this.hasFocus;
        super.callTraverse(dir, viewportWidth, viewportHeight, visRect_inout);
       
            // A DATE_TIME field is traversed row by row: date first, then time.
            if ( (inputMode == DATE_TIME)&&((dir == Canvas.UP) || (dir == Canvas.DOWN))) {
                visRect_inout[0] = 0;
                visRect_inout[1] = 0;
                visRect_inout[2] = getMinimumWidth();
                visRect_inout[3] = Font.getDefaultFont().getHeight()*2;

				// Example: DOWN from above turns -100 into 1 and keeps focus; the next DOWN moves
				// to 2; another DOWN stores -2 and returns false, so focus leaves the item.
				if ((dir == Canvas.DOWN) && (highlightedField == 1)) {
					highlightedField = 2;
					repaint();
					return true;
				}
				// UP from the date row stores -1 and returns false, so focus moves to the previous
				// item.
				if (highlightedField == 1) {
					highlightedField = -1;
					return false;
				}
				if ((dir == Canvas.DOWN) && (highlightedField == 2)) {
					highlightedField = -2;
					hasFocus = true;
					return false;
				}
				if (highlightedField == 2) {
					highlightedField = 1;
					repaint();
                    return true;
                }
				if (dir == Canvas.DOWN) {
					if (highlightedField == -1) {
						highlightedField = 1;
					} else 
					if (highlightedField == -2) {
						highlightedField = 2;
					} else
						highlightedField = 1;
					return true;
				}
				// For UP with a negative value, currentH decides: with focus already here, -1 goes
				// to the time row and -2 to the date row; otherwise the stored row is restored.
				if (highlightedField == -1) {
					if (currentH) {
						highlightedField = 2;
						repaint();
					} else {
						highlightedField = 1;
					}
				} else if (highlightedField == -2) {
					if (currentH) {
						highlightedField = 1;
						repaint();
					} else {
						highlightedField = 2;
					}
				} else 
					highlightedField = 2;
                return true;	

            }
			// Other directions and modes return false and leave traversal to the Form.
			return false;
    }

    void callTraverseOut() {
        super.callTraverseOut();
        traversed = false;
    }

    void callKeyPressed(int keyCode) {

        // digit keys open the editor
        if ((keyCode > Canvas.KEY_NUM0 - 1 && 
                 keyCode < Canvas.KEY_NUM0 + 10) ||
                keyCode == -10) {
	    launchInternalCommand(internalCommands[0]);
	}
	
    }

    Command[] getInternalCommands() {
		return internalCommands;
    }

    void launchInternalCommand(Command command) {
        if (command == internalCommands[0]) {
            // editScreen is rebuilt only when it is null.
            if(editScreen == null)
            {
                editScreen = new DateField$EditScreen(this, getOwner(), this);	
            }
           
            switch (inputMode) {
            case DATE:
                if(!hasDate) {
		    // if DATE has no initial value then it should
		    // default to starting at midnight
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                editScreen.setDateTime(calendar.getTime(), DATE);
		break;
            case TIME:
                // A TIME field with no value opens at the epoch.
                editScreen.setDateTime(hasDate ? calendar.getTime() : epoch,
                                       TIME);
		break;
            case DATE_TIME:
                // For DATE_TIME the highlighted row decides whether the time or the date is
                // edited.
                if(highlightedField == 2) {
                    editScreen.setDateTime((hasDate ? calendar.getTime() : epoch), TIME);
               } else {
                   editScreen.setDateTime(calendar.getTime(), DATE);
               }
                break;
            default:
                break;
            }
            // Shows the editor on the display of the field's owning screen.
            getOwner().currentDisplay.setCurrent(editScreen);
        }
    }

    void callKeyTyped(char c) {
        // KEY_NUM0 equals the code of '0', so this range matches the chars '0' to '9'.
        if ((c > Canvas.KEY_NUM0 - 1 && 
                 c < Canvas.KEY_NUM0 + 10)) {
            launchInternalCommand(internalCommands[0]);
        }

    }

    private static String twoDigits(int i) {
        // Zero and values below 10 take their own branches; values of 10 and above are plain
        // decimal.
        if (i == 0)
            return decodeText("");		
        else if (i < 10)
            return ""+ i;				
		return ""+ i;						
    }

    /**
     * Zero, one-digit and two-digit values take their own branches; from 100 up the value is plain
     * decimal.
     */
    private static String fourDigits(int i) {
        if (i == 0)
	    return decodeText("");		
        else if (i < 10)
	    return decodeText("")+ i;	
        else if (i < 100)
	    return decodeText("")+ i;	
        else if (i < 1000)
	    return ""+ i;			
        else
	    return ""+ i;				
    }
    

    static String ampmString(Calendar calendar) {
	int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
	calendar.get(Calendar.MINUTE);
	// Hours 12 to 23 get one string and 0 to 11 the other.
	if (hourOfDay >= 12)
	{
           return decodeText(""); 
        }
        else
        {
           return decodeText("");	
        }
    }


    private DateInputField[] createDateInputFields() {
      String formatString = decodeText("");
      DateInputField[] fields = new DateInputField[3];
      int lastType = 0;
      int fieldCount = 0;

      // Scans a format pattern: each d, m or y letter adds one field, at most three, unless it
      // repeats the type of the last field added, and any other character becomes the separator of
      // the last field.
      for (int i = 0; i < formatString.length() && fieldCount < fields.length; i++) {

	switch (formatString.charAt(i)) {
	case 'd': case 'D':
            if (lastType != 3) {
                fields[fieldCount] =
                    new DateInputField(3, 1, 31, false);
		lastType = 3;
		fieldCount++;
	    }
	    break;
	case 'm': case 'M':
            if (lastType != 4) {
		fields[fieldCount] =
                    new DateInputField(4, 1, 12, false);
		lastType = 4;
		fieldCount++;
            }
	    break;
	case 'y': case 'Y':
            if (lastType != 5) {
                fields[fieldCount] =
                    new DateInputField(5, 0, 0, false);
		lastType = 5;
		fieldCount++;
	    }
	    break;
	default:
            if (fieldCount != 0)
                fields[fieldCount - 1].setSeparator(formatString.charAt(i));
	    break;
        }
    }
    return fields;
}

    private DateInputField[] createTimeInputFields() {
      String formatString = decodeText("");
      DateInputField[] fields = new DateInputField[2];
      int lastType = 0;
      int fieldCount = 0;

      // Same scan for h and m letters, with at most two fields.
      for (int i = 0; i < formatString.length() && fieldCount < fields.length; i++) {
          switch (formatString.charAt(i)) {
	  case 'h': case 'H':
              if (lastType != 2) {
                  fields[fieldCount] =
                      new DateInputField(2, 0, 11, false);
                  lastType = 2;
                  fieldCount++;
              }
	      break;
          case 'm': case 'M':
              if (lastType != 1) {
                  fields[fieldCount] =
                      new DateInputField(1, 0, 59, false);
                  lastType = 1;
                  fieldCount++;
              }
	      break;
          default:
              if (fieldCount != 0)
                  fields[fieldCount - 1].setSeparator(formatString.charAt(i));
              break;
          }
      }
      return fields;
}

    static Font getValueFont(DateField field) {
        return field.valueFont;
    }

    static String formatTwoDigits(int i) {
        return twoDigits(i);
    }

    static String formatFourDigits(int i) {
        return fourDigits(i);
    }

    /**
     * Decodes a string obfuscated with a repeating five-value XOR key.
     */
    private static String decodeText(String s) {
	// Same scheme as the editor's decodeText, with a different set of five values.
	char [] chars = s.toCharArray();
	int decodeStrLen = chars.length;
	int decodedPos = 0;
	while (decodedPos < decodeStrLen) {
		char c = chars[decodedPos];
		int hex;

		switch(decodedPos % 5) {
	        case 0:
	            hex = 0x13;
	            break;
	        case 1:
	            hex = 0x0d;
	            break;
	        case 2:
	            hex = 0x45;
	            break;
	        case 3:
	            hex = 0x4d;
	            break;
	        default: 		
		    hex = 0x54;
	        }
		chars[decodedPos] = (char)(c^hex);

		decodedPos++;
	}
	return new String(chars);
    }
}
