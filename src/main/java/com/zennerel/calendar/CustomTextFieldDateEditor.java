package com.zennerel.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.toedter.calendar.JTextFieldDateEditor;

/**
 * A date text field that takes, besides a date in its pattern, a shortcut relative to today:
 * a sign, a number and a unit of days, weeks, months or years, e.g. "+3m" for three months
 * from now or "-1w" for a week ago.
 */
public class CustomTextFieldDateEditor extends JTextFieldDateEditor
{
    private static final Pattern SHORTCUT_PATTERN = Pattern.compile("([+-])(\\d+)([dwmyDWMY])");

    /**
     * @param theDatePattern the pattern of the dates typed and shown, e.g. "yyyy-MM-dd".
     */
    public CustomTextFieldDateEditor(String theDatePattern)
    {
        super(false, theDatePattern, null, ' ');
    }

    /**
     * @return the date of the text: the date of a shortcut, else the date in the pattern, or
     *         null if the text is neither.
     */
    public Date getDate()
    {
        Matcher aMatcher = SHORTCUT_PATTERN.matcher(getText().trim());
        if (!aMatcher.matches())
        {
            return super.getDate();
        }
        int anAmount = Integer.parseInt(aMatcher.group(2)) * ("-".equals(aMatcher.group(1)) ? -1 : 1);
        Calendar aCalendar = Calendar.getInstance();
        switch (Character.toLowerCase(aMatcher.group(3).charAt(0)))
        {
            case 'd': aCalendar.add(Calendar.DAY_OF_MONTH, anAmount); break;
            case 'w': aCalendar.add(Calendar.WEEK_OF_YEAR, anAmount); break;
            case 'm': aCalendar.add(Calendar.MONTH, anAmount); break;
            default: aCalendar.add(Calendar.YEAR, anAmount);
        }
        return aCalendar.getTime();
    }

    /**
     * @return the text typed for a shift time, without surrounding spaces.
     */
    public String getFormattedShiftTime()
    {
        return getText().trim();
    }

    private static final long serialVersionUID = 1L;
}
