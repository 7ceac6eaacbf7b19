package com.torvodor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing DICOM DT (Date Time) values, YYYYMMDDHHMMSS.FFFFFF&amp;ZZXX, in which
 * every component after the year may be left off from the right, and the offset from UTC
 * (&amp;ZZXX, with &amp; being + or -) is optional. A value may also be the concatenation of a
 * DA (Date) and a TM (Time) value.
 */
public class DICOMDateTimeFormat
{
	/**
	 * Year, then each further component only when the one before it is there.
	 */
	private static final Pattern DICOM_DATE_TIME_PATTERN = Pattern.compile(
			"(\\d{4})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:\\.(\\d{1,6}))?)?)?)?)?)?([+-]\\d{4})?");

	/**
	 * Parse a DICOM DT to a Date object. Components that are left off take their lowest
	 * value, and without an offset the time is in the default time zone.
	 *
	 * @param theSource the string to be parsed, surrounding spaces allowed.
	 * @return the parsed date, or null if theSource is null or not a valid DT.
	 */
	public static Date parse(String theSource)
	{
		if (theSource == null)
		{
			return null;
		}
		Matcher aMatcher = DICOM_DATE_TIME_PATTERN.matcher(theSource.trim());
		if (!aMatcher.matches())
		{
			return null;
		}
		Calendar aCalendar = new GregorianCalendar();
		aCalendar.clear();
		aCalendar.setLenient(false);
		if (aMatcher.group(8) != null)
		{
			aCalendar.setTimeZone(TimeZone.getTimeZone("GMT" + aMatcher.group(8).substring(0, 3)
					+ ":" + aMatcher.group(8).substring(3)));
		}
		aCalendar.set(Calendar.YEAR, Integer.parseInt(aMatcher.group(1)));
		aCalendar.set(Calendar.MONTH, getValue(aMatcher.group(2), 1) - 1);
		aCalendar.set(Calendar.DAY_OF_MONTH, getValue(aMatcher.group(3), 1));
		aCalendar.set(Calendar.HOUR_OF_DAY, getValue(aMatcher.group(4), 0));
		aCalendar.set(Calendar.MINUTE, getValue(aMatcher.group(5), 0));
		aCalendar.set(Calendar.SECOND, getValue(aMatcher.group(6), 0));
		// The fraction is in parts of a second: ".5" is 500 milliseconds.
		String aFraction = aMatcher.group(7) == null ? "0" : (aMatcher.group(7) + "00").substring(0, 3);
		aCalendar.set(Calendar.MILLISECOND, Integer.parseInt(aFraction));
		try
		{
			return aCalendar.getTime();
		}
		catch (IllegalArgumentException anException)
		{
			// A component is out of range, for example month 13.
			return null;
		}
	}

	private static int getValue(String theGroup, int theDefault)
	{
		return theGroup == null ? theDefault : Integer.parseInt(theGroup);
	}
}
