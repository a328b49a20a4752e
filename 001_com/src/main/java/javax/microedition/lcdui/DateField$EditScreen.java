/*
 * Full-screen editor for a DateField's value: it shows either a day-month-year date or an
 * hour-minute time taken from the owner's calendar, moves the focused part with left and right
 * keys, steps it with up and down keys and overwrites it with typed digits. Key events enter
 * through callKeyPressed, which picks traverseDate or traverseClock from the field's input mode
 * and highlighted row, and both change owner.calendar in place, so the owner sees each edit at
 * once. commandAction ends editing: back writes the date captured at construction back to the
 * field, done saves that captured date if there is one and otherwise the calendar's time, and in
 * twelve-hour mode a two-entry list picks the half of the day first. setDateTime must run before
 * the screen is shown, to load the calendar and reset the focused parts.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.UIConstants;
import com.sun.midp.lcdui.Resource;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen with internal editor to handles editing of date value
 */
class DateField$EditScreen extends Screen implements CommandListener {
	private static final boolean    debugFlag = false;

	/**
	 * Holds the digits typed for the focused part; a slot value of 0 means no digit yet. Four
	 * slots fit a year, while hour, minute, day and month use only the first two.
	 */
	private int[]                digitBuffer;
	/**
	 * Whether the date and the time row of a DATE_TIME field have been confirmed; DateField reads
	 * both to choose its text and to decide whether getDate returns a value.
	 */
	boolean                         dateEnabled;
	boolean                         timeEnabled;
	/**
	 * True while a part holds a partly typed number; the painters then show that part unpadded and
	 * highlight a single character.
	 */
	private boolean        editingDigits;

	/**
	 * Back command to abort date/time entry.
	 */
	Command                         backCommand;

	/**
	 * Command to accept new date/time settings.
	 */
	Command                         doneCommand;

	/**
	 * Set to false in the constructor; while false, hours are painted from HOUR_OF_DAY and done
	 * goes straight to saving instead of showing the list.
	 */
	private boolean                 twelveHourMode; 

	private int width;
	private int height;
	/**
	 * Two-entry implicit list shown by done in twelve-hour mode; index 0 picks the first half of
	 * the day.
	 */
	private List		dateList;

	// Used by the list to return to this screen.
	Command			listBackCommand;
	/**
	 * Value of the field when this screen was built, possibly null; back writes it to the field
	 * when it is not null.
	 */
	private Date	savedDate;

	// Calendar.HOUR or Calendar.MINUTE while editing the time
	int				editField;

	// Calendar.YEAR, Calendar.MONTH or Calendar.DAY_OF_MONTH while editing the date
	private int				focusedPart;
	/**
	 * Recomputed on each callShowNotify; firstDayOffset is the weekday column of day 1 of the
	 * month and feeds highlightY.
	 */
	private int				monthLength;
	private int				firstDayOffset;
	Font			labelFont;
	Font			clockFont;
	// DateField.DATE or DateField.TIME
	int				displayMode;

	/**
	 * the datefield display
	 */
	DateField      dateField;

	/**
	 * The parent screen to go back to
	 */
	Screen		    parentScreen;

	/**
	 * The field whose calendar every edit reads and writes; DateField passes itself both here and
	 * as dateField.
	 */
	private final DateField owner;

	/**
	 * Construct an EditScreen for the given DateField.
	 *
	 * @param  parent    Parent screen to return to 
	 *                   when backed out of the EditScreen
	 * @param  dateField DateField that is being edited
	 */
	DateField$EditScreen(DateField _owner, Screen parent,
	  DateField dateField) {

		// The field's label becomes the screen title, which the AM/PM list below reuses.
		super(dateField.getLabel());
		owner = _owner;

		digitBuffer = new int[4];
		dateEnabled = timeEnabled = editingDigits = false;

		backCommand   = new Command(Resource.getString(
				decodeText("")),
				Command.BACK, 0);
		doneCommand   = new Command(Resource.getString(
				decodeText("")),
				Command.HELP, 1);
		twelveHourMode = false;

		listBackCommand = new Command( decodeText(""),
				                   Command.BACK, 1);
		savedDate = null;

		editField = 0;
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		clockFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		parentScreen = parent;
		this.dateField = dateField;
		// Captured once; later changes to the field do not refresh it.
		savedDate = dateField.getDate();
		dateList = new List(getTitle(),  List.IMPLICIT);
		dateList.append(decodeText(""), null);
		dateList.append(decodeText(""), null);
		dateList.addCommand(listBackCommand);
		// This screen listens to its own commands and to the list's, and commandAction tells them
		// apart by the source displayable.
		dateList.setCommandListener(this);
		addCommand(doneCommand);
		addCommand(backCommand);
		setCommandListener(this);

	}

	public void commandAction(Command cmd, Displayable screen)
	{
		Form f=null;
		Item item=null;
		Object t=null;
		// Commands from the AM/PM list are handled first and without taking LCDUILock.
		if(screen.equals(dateList))
		{
			if(cmd == listBackCommand)
			{
				timeEnabled = false;
				dateList.currentDisplay.setCurrent(this);
				return;
			}

		
		// Example: at a HOUR value of 3 with the second entry chosen, hourOfDay is 12 and
		// HOUR_OF_DAY becomes 15; with the first entry it becomes 3.
		int hour = owner.calendar.get(Calendar.HOUR);
		int pos = dateList.getSelectedIndex();
		boolean amSelected = pos == 0;  
		int hourOfDay = amSelected ? 0 : 12;       
		if ( hour == 12 ) {
			if (amSelected) {
				hour = 0;
			} else {
				hourOfDay = 0;
			}
		}
		owner.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay + hour);
		this.dateField.saveDate(owner.calendar.getTime());
		timeEnabled = true;
		// -1 puts the highlight back on the date row of the field.
		this.dateField.highlightedField = -1;
		dateList.currentDisplay.setCurrent(parentScreen);
                    return;
		}


		synchronized (Display.LCDUILock) {

			// Both commands drop any half-typed number before leaving.
			for(int i = 0; i < digitBuffer.length; i++)
			{
				digitBuffer[i] = 0;
			}
			editingDigits = false;

			if (cmd == backCommand) {
				// restore original date
				if(savedDate != null)
				{
					dateField.saveDate(savedDate);
				}
				item = dateField;
				// The cast requires the field to sit in a Form.
				f = (Form) item.getOwner();
				f.getItemStateListener();
			} else if (cmd == doneCommand) {
				// In twelve-hour mode a time edit goes to the AM/PM list first, and the list
				// branch above then saves the value and returns to the parent screen.
				if( twelveHourMode && 
						( dateField.highlightedField == 2 || dateField.getInputMode() == DateField.TIME ) ) {
					dateList.setSelectedIndex(0, true);
					currentDisplay.setCurrent(dateList);
					return;
				}
				// For DATE_TIME, confirming marks the row being edited as set: the date row when
				// highlightedField is 1 or -1, otherwise the time row, which also moves the
				// highlight back to the date row.
				if(dateField.inputMode == DateField.DATE_TIME)
				{
					if( dateField.highlightedField == 1 || dateField.highlightedField == -1 )
					{
						if(!dateEnabled)
						{
							dateEnabled = true;
						}
					}else
					{
						if(!timeEnabled)
						{
							timeEnabled = true;
						}
						this.dateField.highlightedField = -1;
					}
				}
				// A field that had a value at construction gets that value written back; only a
				// field that started empty takes the edited calendar time.
				if(savedDate != null)
				{
					dateField.saveDate(savedDate);
				}
				else
				{
					dateField.saveDate(owner.calendar.getTime());
				}
				item = dateField;
				f = (Form) item.getOwner();
				f.getItemStateListener();
			}
                        
                        // f is still null when cmd matches neither command.
                        currentDisplay.setCurrent(f);
		} 

		// The Form is told of the change after LCDUILock is released, so listener code runs
		// without holding it.
		if(f != null)
		{
			f.itemStateChanged(item);
		}
	}


	/**
	 * Prepare this edit screen for editing.
	 * @param date      Date object used for initial editing values
	 * @param _displayMode	DateField.DATE or DateField.TIME
	 */
	void setDateTime(Date date, int _displayMode) {
		// Loads the value into the shared calendar and resets focus to the hour and the day, so
		// each session starts on the same parts.
		owner.calendar.setTime(date);
		displayMode = _displayMode;
		editField = Calendar.HOUR;
		focusedPart = Calendar.DAY_OF_MONTH;
		// Repaints the owner item, not this screen.
		owner.repaint();
	}

	/**
	 * Paint the clock or the calendar, depending on the field being edited.
	 * @param g the screen graphics context
	 * @param dim passed on to the super class
	 */
	void callPaint(Graphics g, Object dim) {
		super.callPaint(g, dim);
		// The painter is chosen from the field's input mode and highlighted row; displayMode is
		// not consulted here.
		int mode = dateField.getInputMode();
		if (mode == DateField.DATE_TIME) {
			if (dateField.highlightedField == 2) {
				paintClock(g);
			} else {
				paintCalendar(g);
			}
		} else if (owner.inputMode == DateField.TIME) {
			paintClock(g);
		} else if (owner.inputMode == DateField.DATE) {
			paintCalendar(g);
		}
	}

	int layoutContent(int w, int h) {
		width = w;
		height = h;
		if (displayMode == DateField.TIME) {
		// Example: with a 16-pixel label font the time layout asks for 66 pixels; with height 16
		// and baseline 13 the date layout asks for 15 + 91 + 7 = 113.
		return 50 + labelFont.getHeight();
        	} else {
			return clockFont.getHeight() - 1 + (clockFont.getBaselinePosition() * 7) + 7;
		}
	}

	/**
	 * Returns how far the bottom of the highlighted row lies below y2, or 0 when it is above y2 or
	 * the mode is not DATE.
	 */
	int initHilight(int y1, int y2) {
		if (displayMode == DateField.DATE) {
			int hHigh = highlightY(true);
			if (hHigh > y2) {
				return (hHigh - y2);
			}
		}
		return 0;
	}

	/**
	 * Handle traversal events
	 *		
	 * @param dir key code of the traversal
	 * @param inW width of the available area
	 * @param inH height of the available area
	 */
	int traverse(int dir, int inW, int inH) {
		// Routes by displayMode, whereas callKeyPressed routes by the field's input mode.
		if (displayMode == DateField.DATE) {
			return traverseDate(dir, inW, inH);
		} else {
			return traverseClock(dir, inW, inH);
		}
	}

	/**
	 * The char is widened to its code and handled as a key press; Java monitors are reentrant, so
	 * callKeyPressed can take LCDUILock again.
	 */
	void callKeyTyped(char c) { 
		synchronized (Display.LCDUILock) {
			callKeyPressed(c);
		}
	}
	/**
	 * Repeats act like fresh presses, so holding up or down keeps stepping the value.
	 */
	void callKeyRepeated(int keyCode) 
	{ 
		callKeyPressed(keyCode); 
	}

	void callKeyPressed(int keyCode) 
	{ 
		synchronized (Display.LCDUILock) {
			super.callKeyPressed(keyCode);

			// selectFired has an empty body, and FIRE still goes on to the traversal below.
			if(Display.getGameAction(keyCode) == Canvas.FIRE )
			{
				selectFired();
			}
			if (dateField.getInputMode() == DateField.DATE_TIME) {
				if (dateField.highlightedField == 2) {
					// The size arguments are not used by traverseClock or traverseDate.
					traverseClock(keyCode, 0, height);
				} else {
					traverseDate(keyCode, 0, height);
				}
			} else if (dateField.getInputMode() == DateField.DATE) {
				traverseDate(keyCode, 0, height);
			} else if (dateField.getInputMode() == DateField.TIME) {
				traverseClock(keyCode, 0, height);
			}
		}
		// The repaint is requested after the lock is released.
		callRepaint();
	} 

	void selectFired() {
	}

	void paintClock(Graphics g) {
		String time;
		int hourToDraw = 0;
	
		if (twelveHourMode) {
			// HOUR is already 0 to 11; a 0 is shown as 12 further down.
			hourToDraw = owner.calendar.get(Calendar.HOUR) % 12;
		} else {
			hourToDraw = owner.calendar.get(Calendar.HOUR_OF_DAY);
		}
		int min = owner.calendar.get(Calendar.MINUTE);
		g.setColor(Device.BG_COLOR);
		// Clears the whole content area before drawing the label, the box and the time.
		g.fillRect(0, 0, width, height);
		g.setFont(DateField.getValueFont(owner));
		g.setColor(Device.FG_COLOR);
		if ( owner.getLabel() != null ) {
			g.drawString(owner.getLabel(), UIConstants.DATA_ENTRY_T1_ZONE[0], UIConstants.DATA_ENTRY_T1_ZONE[1], Graphics.TOP | Graphics.LEFT);
		}
		
		int []bordlen = null;
		int []position = UIConstants.DATA_ENTRY_T2_ZONE;
		// The returned insets move the text inside the edit box.
		bordlen = DateField$Border.drawBorder(g, position, DateField$Border.borderType2);

		String amPmString = "";

		if (twelveHourMode) {
			amPmString = DateField.ampmString(owner.calendar);
			if (hourToDraw == 0) {
				hourToDraw = 12;
			}
		}

		// While digits are typed, the edited part is shown unpadded, so after typing 7 in the hour
		// the hour reads as a single 7 before the two-digit minute.
		if (editingDigits) {
			if (editField == Calendar.HOUR) {
				time = hourToDraw + "" + DateField.formatTwoDigits(min);		
			} else {
				time = DateField.formatTwoDigits(hourToDraw) + "" + min;		
			}
		} else {
			if (twelveHourMode) {
				time = DateField.formatTwoDigits(hourToDraw) + "" + DateField.formatTwoDigits(min);		
			} else {
				time = amPmString + " " + DateField.formatTwoDigits(hourToDraw)+ ""+ DateField.formatTwoDigits(min);										
			}
		}

		// The origin moves to the box interior, 4 pixels below its top, and then right by half the
		// free width to centre the text; for a 100-pixel box, right inset 3 and 40-pixel text the
		// second shift is 28.
		g.translate(position[0]+bordlen[0],position[1]+2+2);
		g.translate((position[2]-bordlen[2]-DateField.getValueFont(owner).stringWidth(time))/2,0);
		g.setColor(Device.FG_COLOR);
		g.drawString(time, 0, 0, Graphics.TOP | Graphics.LEFT);

		int baseLine = DateField.getValueFont(owner).getBaselinePosition() + 1;
		int start = 0;
		int end = 0;
		// end is used as a length by substringWidth and drawSubstring, not as an end index.
		if (editingDigits) {
			// only the digit being typed is highlighted
			if (editField == Calendar.HOUR) {
				start = 0;
				end = 1;
			} else if (editField == Calendar.MINUTE) {
				start = 3;
				end = 1;
			}
		} else if (twelveHourMode) { 
			if (editField == Calendar.HOUR) {
				start = 0;
				end = 2;
			} else if (editField == Calendar.MINUTE) {
				start = 3;
				end = 2;
			} else {
				start = 6;
				end = time.length() - start;
			}
		} else {
			// In 24-hour mode start first skips the AM/PM prefix and then the space after it.
			start = amPmString.length();
			if (editField == Calendar.HOUR) {
				start++;
				end = 2;
			} else if (editField == Calendar.MINUTE) {
				start+=4;
				end = 2;
			} else {
				end = start;
				start = 0;
			}
		}

		// xOff is the pixel width before the highlighted part and wOff its width, both relative to
		// the translated origin.
		int xOff = DateField.getValueFont(owner).substringWidth(time, 0, start);
		int wOff = DateField.getValueFont(owner).substringWidth(time, start, end);
		g.setColor(Device.BG_H_COLOR);
		g.fillRect(xOff, 1, wOff, baseLine);
		g.setColor(Device.FG_H_COLOR);
		g.drawSubstring(time, start, end, xOff, 0,
		     Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns -1 for arrow keys and unhandled keys, and 0 after a digit.
	 */
	int traverseClock(int dir, int inW, int inH) {
		int hourStep = 1;
		
		// Any key ends digit entry; only the digit branches turn it back on.
		editingDigits = false;
		
        switch (dir) {
	case Device.KEYCODE_RIGHT:
		for(int i = 0; i < digitBuffer.length;i++)
		{
			digitBuffer[i] = 0;
		}
		// With two parts, left and right both toggle between hour and minute.
		editField = (editField == Calendar.MINUTE) ? Calendar.HOUR : Calendar.MINUTE;
		return -1;
	case Device.KEYCODE_LEFT:
		for(int i = 0; i < digitBuffer.length;i++)
		{
			digitBuffer[i] = 0;
		}
		editField = (editField == Calendar.MINUTE) ? Calendar.HOUR : Calendar.MINUTE;
		return -1;
	case Device.KEYCODE_DOWN:
		// step the focused part down
		if (editField == Calendar.MINUTE) {
			int min = owner.calendar.get(Calendar.MINUTE);

			if (min == 0) {
				min = 59;
				owner.calendar.set(Calendar.MINUTE, min);
			} else {
			    owner.calendar.set(Calendar.MINUTE, min - 1);
			}
			// hourStep 0 makes the HOUR_OF_DAY write below leave the hour as it is, so a minute
			// step never carries into the hour.
			hourStep = 0;
		} else if (twelveHourMode && owner.calendar.get(Calendar.HOUR_OF_DAY) == 1) {
			owner.calendar.set(Calendar.HOUR_OF_DAY, 12);
			hourStep = 0;
		}
		// Adding 24 before the modulo keeps the result non-negative: from 0 the hour becomes (24 -
		// 1 + 0) % 24 = 23.
		owner.calendar.set(Calendar.HOUR_OF_DAY, 
						     (24 - hourStep + owner.calendar.get(Calendar.HOUR_OF_DAY)) % 24);
		return -1;
	case Device.KEYCODE_UP:
		// step the focused part up
		if (editField == Calendar.MINUTE) {
			int min = owner.calendar.get(Calendar.MINUTE);

			if (min == 59) {
				min = 0;
				owner.calendar.set(Calendar.MINUTE, min);
			} else {
			    owner.calendar.set(Calendar.MINUTE, min + 1);
			}
			hourStep = 0;
		} else if (twelveHourMode && owner.calendar.get(Calendar.HOUR_OF_DAY) == 12) {
			owner.calendar.set(Calendar.HOUR_OF_DAY, 1);
			hourStep = 0;
		}
		// From 23 the hour wraps to (1 + 23) % 24 = 0.
		owner.calendar.set(Calendar.HOUR_OF_DAY, 
						     (hourStep + owner.calendar.get(Calendar.HOUR_OF_DAY)) % 24);
		return -1;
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
			// Collects the digits typed so far for the edited part; it is parsed once the loop
			// stops.
			String time = "";
		
			// An AM/PM part takes no digits; the key is consumed and 0 returned.
			if ( twelveHourMode && editField == Calendar.AM_PM ) {
				int edit = 12;
			     } else if ( editField == Calendar.MINUTE ) {
				if(!editingDigits) editingDigits = !editingDigits;
	
				// Example: typing 4 then 5 sets the minute to 4 and then 45; the second key finds
				// slot 0 full, clears both slots and moves focus to the hour, and its 5 then lands
				// in the cleared slot 1.
				for(int i = 0; i < 2; i++  )
					{

						if(digitBuffer[i] == 0)
						{
							// KEY_NUM0 to KEY_NUM9 are consecutive codes, so subtracting KEY_NUM0
							// gives the digit.
							digitBuffer[i] = (dir-Canvas.KEY_NUM0);
							time += digitBuffer[i];
							if(digitBuffer[i] == 0)
							{
								digitBuffer[i] = 10;
							}
							break;
						}
						else
						{							
							if(digitBuffer[i] == 10)
							{
								time += 0;
							}else
							{
								time += digitBuffer[i];
							}
							if(i == 0)
							{
								digitBuffer[0] = 0;
								digitBuffer[1] = 0;
								editingDigits = false;
								editField = Calendar.HOUR;
							}
						}
					}
					int edit = Integer.parseInt(time);
					// A two-digit value above 59, such as 75, sets minute 0 rather than 59.
					if( edit > 59 ) {
						owner.calendar.set( Calendar.MINUTE, 0 );
					} else { 
						owner.calendar.set( Calendar.MINUTE, edit );
					}
					return 0;
			} else if ( editField == Calendar.HOUR ) {
				// Same two-slot scheme as the minute; completing the hour moves focus to the
				// minute.
				if ( !editingDigits ) editingDigits = !editingDigits;
				for( int i = 0; i < 2; i++ ) {
					if ( digitBuffer[i] == 0 ) {
						digitBuffer[i] = ( dir - Canvas.KEY_NUM0 );
						time += digitBuffer[i];
						if ( digitBuffer[i] == 0 ) {
							digitBuffer[i] = 10; 
						}
						break;
					} else {
				    	if(digitBuffer[i] == 10) time += 0;
						else time += digitBuffer[i];
						if ( i ==0) {
							digitBuffer[0] = 0;
							digitBuffer[1] = 0;
							editingDigits = ! editingDigits;
							editField = Calendar.MINUTE;
						}
					}	
				}
				int edit = Integer.parseInt(time);			
				// Hours above 23, such as 25, become 0.
				if( edit > 23 ) {
					owner.calendar.set(Calendar.HOUR_OF_DAY, 0);
				} else { 
					owner.calendar.set(Calendar.HOUR_OF_DAY, edit);
				}
				return 0;
			}        
            return 0;	
        default:
			return -1;
		}
	}

	/**
	 * Returns 0 for arrow and digit keys and -1 for any other key.
	 */
	int traverseDate(int dir, int inW, int inH) {
		int returnIndex = 0;
		// year and month are read before any change, so every branch computes from the values at
		// the time of the key press.
		int year = owner.calendar.get(Calendar.YEAR);
		int month = owner.calendar.get(Calendar.MONTH);
		editingDigits = false;
		
        switch (dir) {
	case Device.KEYCODE_RIGHT:
			for(int i = 0; i < digitBuffer.length;i++)
			{
				digitBuffer[i] = 0;
			}
			// Right cycles day to month to year and back to day; left goes the other way.
			if(focusedPart == Calendar.YEAR)
			{
				focusedPart = Calendar.DAY_OF_MONTH;
			}
			else if(focusedPart == Calendar.MONTH)
			{
				focusedPart = Calendar.YEAR;
			}
			else {
				focusedPart = Calendar.MONTH;
			}
		break;
	case Device.KEYCODE_LEFT:
			for(int i = 0; i < digitBuffer.length;i++)
			{
				digitBuffer[i] = 0;
			}
			if(focusedPart == Calendar.YEAR)
			{
				focusedPart = Calendar.MONTH;
			}
			else if(focusedPart == Calendar.MONTH)
			{
				focusedPart = Calendar.DAY_OF_MONTH;
			}
			else {
				focusedPart = Calendar.YEAR;
			}
		break;
	case Device.KEYCODE_DOWN:
			if(focusedPart == Calendar.YEAR)
			{
				// Year 0 wraps down to 9999, and 9999 wraps up to 0.
				if(owner.calendar.get(Calendar.YEAR) == 0)
				{
                    owner.calendar.set(Calendar.YEAR, 9999);
				}
				else {
                    owner.calendar.set(Calendar.YEAR, (year-1));
				}
				int day = owner.calendar.get(Calendar.DAY_OF_MONTH);
				monthLength = daysInMonth(month, year);
				if(day > monthLength)
				{
                    owner.calendar.set(Calendar.DAY_OF_MONTH, monthLength);
				}
				if(owner.calendar.get(Calendar.DAY_OF_MONTH) > 
				   daysInMonth(owner.calendar.get(Calendar.MONTH), (year-1)))
				{
                    owner.calendar.set(Calendar.DAY_OF_MONTH, 
												      daysInMonth(owner.calendar.get(Calendar.MONTH), (year-1)));
				}
			} 
			else {
				if(focusedPart == Calendar.MONTH)
				{
					if(month > 0)
					{
						// The day is lowered to the target month's length before the month is set.
						int day = owner.calendar.get(Calendar.DAY_OF_MONTH);
						monthLength = daysInMonth(month-1, year);
						if(day > monthLength)
						{
							owner.calendar.set(Calendar.DAY_OF_MONTH, monthLength);
						}
                        owner.calendar.set(Calendar.MONTH, month-1);
					}
					else {
                        // From January the month wraps to December of the year before.
                        owner.calendar.set(Calendar.MONTH, 11);
                        owner.calendar.set(Calendar.YEAR, (year-1));
					}
				} else {
					// Day 1 steps back to the last day of the previous month, or to 31 December of
					// the previous year from January; 1 March 2024 becomes 29 February because
					// daysInMonth(1, 2024) is 29.
					int newDay = owner.calendar.get(Calendar.DAY_OF_MONTH);
					newDay--;
					monthLength = daysInMonth(month-1, year);
					if (newDay < 1) 
					{
						if (month == Calendar.JANUARY) 
						{
							newDay = 31;
                            owner.calendar.set(Calendar.DAY_OF_MONTH, newDay);
                            owner.calendar.set(Calendar.MONTH, 11);
                            owner.calendar.set(Calendar.YEAR, (year-1));
						} 
						else 
						{
							newDay = monthLength;
                            owner.calendar.set(Calendar.MONTH, (month-1));
                            owner.calendar.set(Calendar.DAY_OF_MONTH, newDay);
						} 
					} 
					else {
                        owner.calendar.set(Calendar.DAY_OF_MONTH, newDay);
					}
				}
			}
		break;

		case Device.KEYCODE_UP:
			if(focusedPart == Calendar.YEAR)
			{
				if(owner.calendar.get(Calendar.YEAR) == 9999)
				{
                    owner.calendar.set(Calendar.YEAR, 0);
				}
				else {
                    owner.calendar.set(Calendar.YEAR, (year+1));
				}
				int day = owner.calendar.get(Calendar.DAY_OF_MONTH);
				monthLength = daysInMonth(month, year);
				if(day > monthLength)
				{
                    owner.calendar.set(Calendar.DAY_OF_MONTH, monthLength);
				}
				if(owner.calendar.get(Calendar.DAY_OF_MONTH) > 
				   daysInMonth(owner.calendar.get(Calendar.MONTH), (year+1)))
				{
                    owner.calendar.set(Calendar.DAY_OF_MONTH, 
												      daysInMonth(owner.calendar.get(Calendar.MONTH), (year+1)));
				}
			}
			else {
			if(focusedPart == Calendar.MONTH)
			{
				if(month < 11)
				{
					int day = owner.calendar.get(Calendar.DAY_OF_MONTH);
					monthLength = daysInMonth(month+1, year);
					if(day > monthLength)
					{
                        owner.calendar.set(Calendar.DAY_OF_MONTH, monthLength);
					}
                    owner.calendar.set(Calendar.MONTH, (month+1));
				} else {
                    // From December the month wraps to January of the next year.
                    owner.calendar.set(Calendar.MONTH, 0);
                    owner.calendar.set(Calendar.YEAR, (year+1));
				}
			} else {
			// A day past the month length goes to day 1 of the next month, or of January next year
			// from December; 30 April becomes 1 May.
			int newDay = owner.calendar.get(Calendar.DAY_OF_MONTH);
		  newDay++;
		  monthLength = daysInMonth(month, year);
			  if (newDay > monthLength) {
			   if (month == Calendar.DECEMBER) {
				newDay = 1;
				owner.calendar.set(Calendar.MONTH, 0);
				owner.calendar.set(Calendar.YEAR, (year+1));
			  } else {
				newDay = 1;
				owner.calendar.set(Calendar.MONTH, (month+1));
				}
                owner.calendar.set(Calendar.DAY_OF_MONTH, newDay);
			  } else {
                owner.calendar.set(Calendar.DAY_OF_MONTH, newDay);
			  }
			}
		}
			break;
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

		// typed digits are kept in digitBuffer, a typed zero is stored as 10
		String time = "";
		// Example: typing 2, 0, 2, 4 builds 2, 20, 202 and 2024 and sets each as the year; the
		// fourth key finds slots 0 to 2 full, clears the buffer and moves focus to the day, then
		// stores its own digit in slot 3.
		if(focusedPart == Calendar.YEAR)
		{
			editingDigits = true;
			for(int i = 0; i < digitBuffer.length;i++)
			{
				if(digitBuffer[i] != 0)
				{
					if(digitBuffer[i] == 10)
					{
						time += 0;
					}else
					{
						time += digitBuffer[i];
					}
					if(i==digitBuffer.length-2)
					{
						for(int j = 0; j < digitBuffer.length;j++)
						{
							digitBuffer[j] = 0;
						}
						editingDigits = false;
						focusedPart = Calendar.DAY_OF_MONTH; 
					}
				}
				else{
					digitBuffer[i] = (dir-Canvas.KEY_NUM0);
					time += digitBuffer[i];
					if(digitBuffer[i] == 0)
					{
						digitBuffer[i] = 10;
					}
					break;
				}
			}
            // The day is lowered to fit the typed year before YEAR is set.
            if (owner.calendar.get(Calendar.DAY_OF_MONTH) > 
				daysInMonth(owner.calendar.get(Calendar.MONTH), Integer.parseInt(time)))
			{
                owner.calendar.set(Calendar.DAY_OF_MONTH, 
				  daysInMonth(owner.calendar.get(Calendar.MONTH), Integer.parseInt(time)));
			}
            owner.calendar.set(Calendar.YEAR, Integer.parseInt(time));
		} 
		else if(focusedPart == Calendar.MONTH) {
			editingDigits = true;
			// i ends at 0 after the first digit and at 1 after the second, which completes the
			// month and moves focus to the year.
			int i = 0;

			for(i = 0; i < 2; i++)
			{
				if(digitBuffer[i] != 0)
				{
					if(digitBuffer[i] == 10)
					{
						time += 0;
					}
					else{
						time += digitBuffer[i];
					}
				}
				else{
					digitBuffer[i] = dir-Canvas.KEY_NUM0;
					time += digitBuffer[i];
					if(digitBuffer[i] == 0)
					{
						digitBuffer[i] = 10;
					}
					break;
				}
			}

			if(i >= 1)
			{
				digitBuffer[0] = 0;
				digitBuffer[1] = 0;
				digitBuffer[2] = 0;
				digitBuffer[3] = 0;
				editingDigits = false;
				focusedPart = Calendar.YEAR; 
			}

			// Typed months are 1-based and clamped: 00 gives 0 (January) and 13 gives 11
			// (December).
			int m = Integer.parseInt(time) - 1;
            m = (m > 11) ? 11 : (m < 0) ? 0 : m;
			int day = owner.calendar.get(Calendar.DAY_OF_MONTH);
			// Year 1 is not a leap year, so a day of 29 already counts as too long for February
			// here.
			if(day > daysInMonth(m,1))
			{
                 owner.calendar.set(Calendar.DAY_OF_MONTH, 
				   daysInMonth(m,owner.calendar.get(Calendar.YEAR)));
			}
			
			
            owner.calendar.set(Calendar.MONTH, m);   
		} 
		else if(focusedPart == Calendar.DAY_OF_MONTH)
		{
			int i = 0;
			editingDigits = true;
			for(i = 0; i < 2; i++)
			{
				if(digitBuffer[i] != 0)
				{
					if(digitBuffer[i] == 10)
					{
						time += 0;
					}
					else{
						time += digitBuffer[i];
					}
				}
				else{
					digitBuffer[i] = dir-Canvas.KEY_NUM0;
					time += digitBuffer[i];
					if(digitBuffer[i] == 0)
					{
						digitBuffer[i] = 10;
					}
					break;
				}
			}

			// A second digit completes the day and moves focus to the month.
			if(i >= 1)
			{
				digitBuffer[0] = 0;
				digitBuffer[1] = 0;
				digitBuffer[2] = 0;
				digitBuffer[3] = 0;
				editingDigits = false;
				focusedPart = Calendar.MONTH; 
			}
			// A day above the month length is cut to it, and 0 becomes 1; 35 typed in April gives
			// 30.
			int edit = Integer.parseInt(time);
			if(edit > daysInMonth(owner.calendar.get(Calendar.MONTH), owner.calendar.get(Calendar.YEAR)))
			{
				edit = daysInMonth(owner.calendar.get(Calendar.MONTH), owner.calendar.get(Calendar.YEAR));
			}else
			edit = (edit<=0?1:edit);
			
            owner.calendar.set(Calendar.DAY_OF_MONTH, edit);    
			
		}
		       
			returnIndex = 0;

			break;
        default:
			returnIndex = -1;
			break;
		}
        return returnIndex;
	}

	/**
	 * Months are zero-based as in Calendar.MONTH; any other value, including -1, gives 30.
	 */
	private int daysInMonth(int month, int year) {
		switch (month) {
		case Calendar.JANUARY:
		case Calendar.MARCH:
		case Calendar.MAY:
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.OCTOBER:
		case Calendar.DECEMBER:
			return 31;
		case Calendar.FEBRUARY:
		    // Gregorian leap rule; year & 3 equals year % 4 for non-negative years, so 2000 gives
		    // 29 and 1900 gives 28.
		    return ((year % 400 == 0) || ((year & 0x3) == 0 && 
											       (year % 100 != 0))) ? 29 : 28;
		default:
			return 30;
		}
	}

	/**
	 * Gives the top (high false) or bottom (high true) pixel of a grid row; for focusedPart 5 and
	 * firstDayOffset 3, line is 1 + 6 / 7 = 1, and with baseline 13, height 16 and high true the
	 * result is 14 + 16 + 1 + 15 = 46.
	 */
	int highlightY(boolean high) {
		if (focusedPart == -1) {
			return high ?
			    clockFont.getBaselinePosition() : 0;
		} else
		if (focusedPart == 0) {
			return clockFont.getBaselinePosition() +
			    (high ? clockFont.getHeight() : 0);	
		} else {
		    int line = 1 + (focusedPart + firstDayOffset - 2) / 7;
            return (clockFont.getBaselinePosition() + 1)* line + 
			    clockFont.getHeight() + 1 +
			    (high ? (clockFont.getBaselinePosition() + 2) : 0);	
		}
	}

	void paintCalendar(Graphics g) {

		g.setColor(Device.BG_COLOR);
		g.fillRect(0, 0, width, height);

		g.setFont(DateField.getValueFont(owner));
		g.setColor(Device.FG_COLOR);
		if ( owner.getLabel() != null ) {
			g.drawString(owner.getLabel(), UIConstants.DATA_ENTRY_T1_ZONE[0], UIConstants.DATA_ENTRY_T1_ZONE[1], Graphics.TOP | Graphics.LEFT);
		}

		int []bordlen = null;
		int []position = UIConstants.DATA_ENTRY_T2_ZONE;
		bordlen = DateField$Border.drawBorder(g, position, DateField$Border.borderType2);

	    int day;
		String dateString = "";
		
		int year = owner.calendar.get(Calendar.YEAR);
		int month = owner.calendar.get(Calendar.MONTH);
		// Calendar.DATE is the same field as DAY_OF_MONTH.
		day = owner.calendar.get(Calendar.DATE);
		
		// While digits are typed, the focused part is drawn unpadded and the year shows only the
		// typed digits.
		if(editingDigits)
		{
			if(focusedPart == Calendar.DAY_OF_MONTH)
			{
                dateString = "" + day + "" + DateField.formatTwoDigits(month + 1) + "" + DateField.formatFourDigits(year);
			}
			if(focusedPart == Calendar.MONTH)
			{
				dateString = "" + DateField.formatTwoDigits(day) + "" + (month + 1) + "" + DateField.formatFourDigits(year);
			}
			if(focusedPart == Calendar.YEAR)
			{
				dateString = "" + DateField.formatTwoDigits(day) + "" + DateField.formatTwoDigits(month + 1) + "" + fourDigitsEdit(year);
			}
		}
		else{
			dateString = "" + DateField.formatTwoDigits(day) + "" + DateField.formatTwoDigits(month + 1) + "" + DateField.formatFourDigits(year);
		}
		// The origin moves into the box and then right to centre the string, as in paintClock.
		g.translate(position[0]+bordlen[0],position[1]+2+2);
		g.translate((position[2]-bordlen[2]-labelFont.stringWidth(dateString))/2,0);
		g.setColor(Device.FG_COLOR);
		g.drawString(dateString, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int start = 0;
		int end = 0;
	    	int baseLine=labelFont.getBaselinePosition()+1;
		// end is a length: two characters for day or month and the rest of the string for the
		// year, or one character for day or month while digits are typed.
		if(!editingDigits)
        {
            if(focusedPart == Calendar.DAY_OF_MONTH)
			{	
				  start = 0;
				  end = 2;
			  }else
			if(focusedPart == Calendar.MONTH)
            {
				start = 3;
				end = 2;
			}
			else
			{
				start = 6;
				end = dateString.length()-start;
			}
		}
		else     
		{
			if(focusedPart==Calendar.DAY_OF_MONTH)
			{		
				start = 0;
				end = 1;
			}
			else if(focusedPart==Calendar.MONTH)
			{
				start = 3;
				end = 1;
			}
			else
			{
				start = 6;
				end = dateString.length()- start;
			}
		}
        	int xOff = DateField.getValueFont(owner).substringWidth(dateString, 0, start);
        	int wOff = DateField.getValueFont(owner).substringWidth(dateString, start, end);
        	g.setColor(Device.BG_H_COLOR);
        	g.fillRect(xOff,1,wOff,baseLine);

		g.setColor(Device.FG_H_COLOR);
        	g.drawSubstring(dateString, start, end, xOff, 0,
			     Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the shared calendar to day 1 to read its weekday, then restores the saved time, so the
	 * value seen by callers is unchanged.
	 */
	private void setDayOffset() {
		Date date = owner.calendar.getTime();
        owner.calendar.set(Calendar.DATE, 1);
        firstDayOffset = owner.calendar.get(Calendar.DAY_OF_WEEK);
		// take into account a week that does not start on Sunday
		if (Resource.getFirstDayOfWeek() != Calendar.SUNDAY) {
			// When weeks start on another day, the Sunday-based value moves down by one and Sunday
			// wraps to 7; Monday, 2, becomes 1.
			firstDayOffset = ( firstDayOffset == Calendar.SUNDAY ? 7
							       : firstDayOffset - 1 );
		}
        owner.calendar.setTime(date);		

	}

	void callShowNotify(Display display) {
        	super.callShowNotify(display);
        // Both values are refreshed each time the screen is shown, from the calendar loaded by
        // setDateTime.
        setDayOffset();
        monthLength = daysInMonth(owner.calendar.get(Calendar.MONTH), 
								  owner.calendar.get(Calendar.YEAR));
	}

	/** 
	 * Tells whether the given displayable is the parent screen of this editor.
	 */
	boolean isEditScreen(Displayable date) {
	  return date == parentScreen;
	}


   /**
    * Returns the typed year digits up to the first empty slot, with typed zeros adding nothing, so
    * slots 2, 10, 0, 0 give 2; only with all four slots filled does it return the year itself.
    */
   private String fourDigitsEdit(int i) {
	String time = "";
	for(int j = 0; j < digitBuffer.length;j++)
	{
		if(digitBuffer[j] == 0)
		{
			return time;
		}else if(digitBuffer[j] == 10)
        {
			time += "";
		}else{
			
			time += digitBuffer[j];
		}
	}
     return "" + i;	
   }

    /**
     * Lets DateField read the flag while the field stays private.
     */
    static boolean isTwelveHourMode(DateField$EditScreen screen) {
		return screen.twelveHourMode;
    }

    /**
     * Decodes a string obfuscated with a repeating five-value XOR key.
     */
    private static String decodeText(String s) {
		// XORs each char with one of five values chosen by its index modulo 5; the length is kept,
		// and applying it twice returns the input.
		char [] chars = s.toCharArray();
		int decodeStrLen = chars.length;
		int decodedPos = 0;
		while (decodedPos < decodeStrLen) {
		char c = chars[decodedPos];
		int hex;
	
		switch(decodedPos % 5) {
		case 0:
		hex = 0x3f;
		break;
		case 1:
		hex = 0x1a;
		break;
		case 2:
		hex = 0x7a;
		break;
		case 3:
		hex = 0x0e;
		break;
		default:		
		hex = 0x59;
		}
		chars[decodedPos] = (char)(c^hex);
	
		decodedPos++;
		}
		return new String(chars);
     }
}
