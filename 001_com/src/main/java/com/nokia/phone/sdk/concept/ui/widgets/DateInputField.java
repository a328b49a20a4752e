/*
 * Holds one date or time field's settings as plain protected fields for the date code in this
 * package to read. Only the separator can change after construction, through setSeparator.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

/**
 * One numeric field of a date or time being typed in, as DateField builds them from a format
 * string: its kind (1 minute, 2 hour, 3 day, 4 month, 5 year), the range of values it accepts
 * (a year field is given 0..0, no limit), and the character that follows it in the format,
 * for example the '.' after the day in "dd.mm.yyyy".
 */
public class DateInputField
{
    protected int type;
    protected int min;
    protected int max;
    protected boolean wrap;
    /**
     * Holds the char zero until setSeparator is called.
     */
    protected char separator;

    /**
     * @param wrap whether stepping past one end of the range goes on from the other end
     */
    public DateInputField(int type, int min, int max, boolean wrap)
    {
        this.type = type;
        this.min = min;
        this.max = max;
        this.wrap = wrap;
    }

    public void setSeparator(char separator)
    {
        this.separator = separator;
    }
}
