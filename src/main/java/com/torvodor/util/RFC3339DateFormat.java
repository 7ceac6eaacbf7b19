package com.torvodor.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * RFC3339DateFormat provides supports for output and input of date/time values in a variety of formats defined
 * by the RFC 3339 Date and Time specifications.  Similar to DateFormat,
 * use getInstance to fetch an available instance of the RFC3339DateFormat.  The following date/time text
 * formats are supported:
 * <ul>
 * <li>
 * yyyy-MM-ddTHH:mm:ss.icc, yyyy = Year, MM = Month, dd = Day, T = Time designator, HH = Hours using 24 hour clock
 * mm = Minutes, ss = Seconds, icc = Milliseconds and a Time Zone of Z or +|-hhmm.
 * </li>
 * <li>yyyy-MM-ddTHH:mm:ss+|-hh:mm</li>
 * <li>yyyy-MM-ddTHH:mm:ssZ</li>
 * <li>yyyy-MM-dd</li>
 * <li>yyyy-MM-dd ...</li>
 * </ul>
 * Output uses the Z (UTC) zone unless the zone of the value is to be kept, in which case the offset from GMT of
 * this date is represented in the +|-hhmm format.  Input can be of the above forms.  The T can be replaced with t
 * or a space.
 * Z or z (UTC) or the zone offset (lower case characters also being valid).  If there is fraction of a second it
 * is a period with variable length.  If there is no time the following characters must be a space or end of string.
 */
public class RFC3339DateFormat extends Format
{
	/**
     * {@inheritDoc}
	 */
	public StringBuffer format(Object theObject, StringBuffer theAppendTo,
			FieldPosition thePos) throws IllegalArgumentException
	{
		// The three-argument form always writes the Z zone, so callers never see a numeric offset
		// from it.
		return format(theObject, theAppendTo, thePos, true);
	}

    /**
     * This method formats a Date or Calendar object for display as a date/time.  The usual
     * format is yyyy-MM-ddTHH:mm:ss.iccz however if flag theUseUTCZoneFlag is false the offset
     * from UTC is output instead of Z, unless the zone is already UTC.
     * 
     * @param theObject The object to be formatted.
     * @param theAppendTo The output is to be appended to this StringBuffer.
     * @param thePos Used to specify the range of text to be formatted or returned.
     * @param theUseUTCZoneFlag True to force the Z time zone to be used, false to use the zone of the object
     * 		  if object is a Calendar object or the default zone if it is a Date object.
     * @return The output StringBuffer.
     * @throws IllegalArgumentException If theObject is not a Date or Calendar type.
     * @throws NullPointerException If theAppendTo or thePos is null.
     */
	public StringBuffer format(Object theObject, StringBuffer theAppendTo,
			FieldPosition thePos, boolean theUseUTCZoneFlag) throws IllegalArgumentException
	{
		// Checks.
		if (theAppendTo == null)
			throw new NullPointerException("theAppendTo is null");
		if (thePos == null)
			throw new NullPointerException("thePos is null");
		
		Calendar aCalendar = null;
		
		// If Date we convert to Calendar working with UTC by default.
		if (theObject instanceof Date)
		{
			if (theUseUTCZoneFlag)
				aCalendar = new GregorianCalendar(itsUTCZone);
			else
				aCalendar = new GregorianCalendar();
			aCalendar.setTime((Date)theObject);
		}
		
		// Otherwise input must be a Calendar, if any other type throw exception.
		else if (theObject instanceof Calendar)
		{
			// Normalize the timezone.
			aCalendar = (Calendar)theObject;
			if (theUseUTCZoneFlag)
			{
				// If the zone is not UTC we transform to it.
				if (! aCalendar.getTimeZone().hasSameRules(itsUTCZone))
				{
					// Converting into a new calendar leaves the caller's Calendar and its zone
					// unchanged.
					aCalendar = new GregorianCalendar(itsUTCZone);
					aCalendar.setTime(((Calendar)theObject).getTime());
				}
			}
			else
			{
				// If we are instructed to not convert to UTC and this has zone
				// already set to UTC do everything as if UTC was requested.
				if (aCalendar.getTimeZone().hasSameRules(itsUTCZone))
					theUseUTCZoneFlag = true;
			}
		}
		else
			throw new IllegalArgumentException("Object to format must be of type Date or Calendar.");
		
		// Mark where we are here.
		thePos.setBeginIndex(theAppendTo.length());
		thePos.setEndIndex(thePos.getBeginIndex());
		// This scratch position absorbs the per-field positions, so thePos spans the whole
		// appended value.
		FieldPosition aPos = new FieldPosition(0);
		
		// Format the date to a string.
		new DecimalFormat("0000").format(aCalendar.get(Calendar.YEAR), theAppendTo, aPos);
		theAppendTo.append('-');
		DecimalFormat aFormat = new DecimalFormat("00");
		aFormat.format(aCalendar.get(Calendar.MONTH) + 1, theAppendTo, aPos);
		theAppendTo.append('-');
		aFormat.format(aCalendar.get(Calendar.DAY_OF_MONTH), theAppendTo, aPos);
		theAppendTo.append('T');
		aFormat.format(aCalendar.get(Calendar.HOUR_OF_DAY), theAppendTo, aPos);
		theAppendTo.append(':');
		aFormat.format(aCalendar.get(Calendar.MINUTE), theAppendTo, aPos);
		theAppendTo.append(':');
		aFormat.format(aCalendar.get(Calendar.SECOND), theAppendTo, aPos);
		// Milliseconds are always written as three digits, even when zero.
		theAppendTo.append(".");
		new DecimalFormat("000").format(aCalendar.get(Calendar.MILLISECOND), theAppendTo, aPos);
		
		// If we are using UTC the zone is output as Z otherwise it is output as an offset
		// from UTC in +/-hhmm format.
		if (! theUseUTCZoneFlag)
		{
			// Dance required to find the active offset from GMT (UTC).
			TimeZone aZone = aCalendar.getTimeZone();		
			// The offset is looked up for this wall-clock time, so daylight saving in force on
			// this date is included.
			int aMillisOfDay = ((aCalendar.get(Calendar.HOUR_OF_DAY) * 60 + aCalendar.get(Calendar.MINUTE)) * 60
											+ aCalendar.get(Calendar.SECOND)) * 1000 + aCalendar.get(Calendar.MILLISECOND);
			int aZoneOffset = aZone.getOffset(aCalendar.get(Calendar.ERA), aCalendar.get(Calendar.YEAR),
											aCalendar.get(Calendar.MONTH), aCalendar.get(Calendar.DAY_OF_MONTH),
											aCalendar.get(Calendar.DAY_OF_WEEK), aMillisOfDay);
			int aZoneSign = 1;
			if (aZoneOffset < 0)
			{
				aZoneSign = -1;
				aZoneOffset *= -1;
			}
			// For example, 19800000 ms gives 5 hours with 1800000 ms left, which is 30 minutes,
			// written "+0530".
			int anHourOffset = aZoneOffset / (60 * 60 * 1000);
			aZoneOffset -= (anHourOffset * 60 * 60 * 1000);
			int aMinuteOffset = aZoneOffset / (60 * 1000);
			// A negative offset such as -18000000 ms was made positive above and is written
			// "-0500".
			theAppendTo.append(aZoneSign == 1 ? "+" : "-");
			aFormat.format(anHourOffset, theAppendTo, aPos);
			aFormat.format(aMinuteOffset, theAppendTo, aPos);
		}
		else
			theAppendTo.append('Z');
		thePos.setEndIndex(theAppendTo.length());
		
		return theAppendTo;
	}

	/**
	 * Parse a text representation of a type of date.  See the class description for details.
	 * 
	 * @param theSource A String containing the date to parse in one of the accepted formats.
	 * @return The Date value of the parsed string.
	 */
	public Date parse(String theSource)
	{
		// Parsing starts at index 0, and a failure is seen only as a null result.
		return (Date)parseObject(theSource, new ParsePosition(0));
	}
	
	/**
	 * Parse a text representation of a type of date.  See the class description for details.
	 * 
	 * @param theSource A String containing the date to parse in one of the accepted formats.
	 * @param theParsePosition Holds the initial and final position in the String.
	 * @return The Date value of the parsed string.
	 */
	public Date parse(String theSource, ParsePosition theParsePosition)
	{
		return (Date)parseObject(theSource, theParsePosition);
	}

	/**
	 * parseObject actually parses the string.
	 * 
     * {@inheritDoc}
	 * 
	 * @param theSource A String containing the date to parse in one of the accepted formats.
	 * @param theParsePosition Holds the initial and final position in the String.
     * @return The Date value of the parsed string.
	 */
	public Object parseObject(String theSource, ParsePosition theParsePosition)
	{
		// Check input for errors.
		if (theParsePosition == null)
			throw new NullPointerException("theParsePosition is null");
		if (theSource == null)
			throw new NullPointerException("theSource is null");
		// A start index at or past the end of the source gives null with no parsing.
		if (theSource.length() <= theParsePosition.getIndex())
		{
			theParsePosition.setErrorIndex(theSource.length() - 1);
			return null;
		}
		
		// Extract just the part able to be processed.
		int aStartIndex = theParsePosition.getIndex();
		int anEndIndex = theSource.length();
		String aSource = theSource.substring(aStartIndex);
		
		// Find the significant part of the input for days/dates.  If the length is more than
		// they are matching expected format then we match the most we can, if short we don't
		// over match.
		if (aSource.length() > 19)
		{
			if (aSource.charAt(19) == 'Z' || aSource.charAt(19) == 'z')
			{
				anEndIndex = 20;
			}
			else
			{
				char aChar = aSource.charAt(19);
				// If there is a fraction we assume to the next non-digit, otherwise we check for end markers.
				if (aChar == '.')
				{
					// A '.' must be followed by at least one digit.
					if (aSource.length() < 21)
					{
						theParsePosition.setErrorIndex(aStartIndex + 20);
						return null;
					}
					aChar = aSource.charAt(20);
					if (aChar < '0' || aChar > '9')
					{
						theParsePosition.setErrorIndex(aStartIndex + 20);
						return null;
					}
					// If the digits run to the end of the source, the whole rest is taken.
					anEndIndex = aSource.length();
					// Find just the fraction part of fraction of second.
					for (int anIndex=21; anIndex < aSource.length(); )
					{
						anEndIndex = anIndex+1;
						aChar = aSource.charAt(anIndex);
						if (aChar == 'Z' || aChar == 'z')
							anEndIndex = anIndex+1;
						else if (aChar == '-' || aChar == '+')
							anEndIndex = anIndex+6;
						else if (Character.isWhitespace(aChar))
						{
							// Whitespace ends the value before itself.
							anEndIndex = anIndex;
							break;
						}
						else if (aChar < '0' || aChar > '9')
						{
							theParsePosition.setErrorIndex(aStartIndex + anIndex);
							return null;
						}
						else
						{
							anIndex++;
							continue;
						}
						break;
					}
				}
				else if (aChar == 'Z' || aChar == 'z')
					anEndIndex = 20;
				else if (aChar == '-' || aChar == '+')
					anEndIndex = 25;
				else if (Character.isWhitespace(aChar))
					anEndIndex = 19;
				else
				{
					theParsePosition.setErrorIndex(aStartIndex + 19);
					return null;
				}
			}
			
			// A zone cut short by the end of the source is an error at the index where it should
			// end.
			if (anEndIndex > aSource.length())
			{
				theParsePosition.setErrorIndex(aStartIndex + anEndIndex);
				return null;
			}
			
			// Trim for parsing later.
			aSource = aSource.substring(0, anEndIndex);
		}
		anEndIndex = aStartIndex + aSource.length();
		// On success the index points just past the consumed text, so a caller can go on parsing
		// from there.
		theParsePosition.setIndex(anEndIndex);
		
		// Separate the time zone.
		int anOffsetDirection = +1;
		int anIndex = aSource.lastIndexOf('+');
		boolean aUseUTCFlag = false;
		if (anIndex == -1)
		{
			// The dashes at 4 and 7 belong to the date, so only a '-' at index 8 or later can
			// start an offset.
			anIndex = aSource.lastIndexOf('-');
			if (anIndex != -1 && anIndex < 8)
				anIndex = -1;
			if (anIndex == -1)
			{
				// No time zone offsets found, maybe they say Z?
				anIndex = aSource.length() - 1;
				if ('Z' == aSource.charAt(anIndex) || 'z' == aSource.charAt(anIndex))
				{
					aSource = aSource.substring(0, anIndex);
					aUseUTCFlag = true;
				}
				else
					anIndex = -1;
			}
			else
			{
				anOffsetDirection = -1;
			}
		}
		int anHoursOffset = 0, aMinutesOffset = 0;				
		if (anIndex != -1 && ! aUseUTCFlag)
		{
			// If there are anything other than 6 characters we do not understand.
			if (aSource.length() != anIndex + 6)
			{
				theParsePosition.setErrorIndex(aStartIndex + anIndex);
				return null;
			}
			
			// Find the hour offset (the leading '+' or '-' is skipped).
			try
			{
				anHoursOffset = Integer.valueOf(aSource.substring(anIndex + 1, anIndex + 3));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex + anIndex + 1);
				return null;
			}
			// Minute offset does not have a leading '+' or '-'.
			try
			{
				aMinutesOffset = Integer.valueOf(aSource.substring(anIndex + 4, anIndex + 6));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex + anIndex + 4);
				return null;
			}
			// The offset is subtracted to reach UTC. For example, 12:00+05:30 adds -5 hours and
			// -30 minutes, giving 06:30Z.
			if (anOffsetDirection == +1)
			{
				anHoursOffset *= -1;
				aMinutesOffset *= -1;
			}
			aUseUTCFlag = true;
			aSource = aSource.substring(0, anIndex);
		}

		// Extract an optional fraction.
		anIndex = aSource.lastIndexOf('.');
		String aFraction = null;
		if (anIndex != -1)
		{
			if (anIndex == aSource.length() - 1)
			{
				theParsePosition.setErrorIndex(aStartIndex + anIndex);
				return null;
			}
			// The fraction keeps its leading '.', so ".25" parses as 0.25.
			aFraction = aSource.substring(anIndex);
			// Trim off the fraction.
			aSource = aSource.substring(0, anIndex);
		}
		
		// Read the fraction of seconds, 0.001 second = 1 millisecond.
		int aMillisecond = 0;
		if (aFraction != null)
		{
			try
			{
				// convert to milliseconds and round.
				aMillisecond = (int)((Double.valueOf(aFraction) * 1000.0) + 0.5);
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex + anIndex);
				return null;
			}
		}
		
		// If there is not at least ten characters for year-month-day we can't do anything.
		if (aSource.length() < 10)
		{
			theParsePosition.setErrorIndex(aStartIndex);
			return null;
		}
		if (aSource.length() > 10)
		{
			// The T where one might have hours and minute of day.
			char aSeparator = aSource.charAt(10);
			if (aSeparator != 'T' && aSeparator != 't' && aSeparator != ' ')
			{
				theParsePosition.setErrorIndex(aStartIndex + 10);
				return null;
			}
		}
		
		// Dashes seperate the month from the year from the day.
		if (aSource.charAt(4) != '-')
		{
			theParsePosition.setErrorIndex(aStartIndex + 4);
			return null;
		}
		if (aSource.charAt(7) != '-')
		{
			theParsePosition.setErrorIndex(aStartIndex + 7);
			return null;
		}
		
		// Extract the year, month and day of month.
		int aYear = 0, aMonth = 0, aDay = 0;
		try
		{
			aYear = Integer.valueOf(aSource.substring(0, 4));
		}
		catch (NumberFormatException anException)
		{
			theParsePosition.setErrorIndex(aStartIndex);
			return null;
		}
		try
		{
			// We want month in 0 to 11 format not 1 to 12.
			aMonth = Integer.valueOf(aSource.substring(5, 7)) - 1;
		}
		catch (NumberFormatException anException)
		{
			theParsePosition.setErrorIndex(aStartIndex + 5);
			return null;
		}
		try
		{
			aDay = Integer.valueOf(aSource.substring(8, 10));
		}
		catch (NumberFormatException anException)
		{
			theParsePosition.setErrorIndex(aStartIndex + 8);
			return null;
		}
		
		// Also read the time values, if present.
		if (aSource.length() > 10 && aSource.length() != 19 && aSource.charAt(10) != ' ')
		{
			theParsePosition.setErrorIndex(aStartIndex + 11);
			return null;
		}
		if (aSource.length() < 19)
			aSource = "";
		else
			aSource = aSource.substring(11);
		int anHour = 0, aMinute = 0, aSecond = 0;
		if (aSource.length() != 0)
		{
			// Colons separate hours, minutes and seconds.
			if (aSource.charAt(2) != ':')
			{
				// Error indices are absolute, so the colon at 2 of the time part is source
				// position 11 + 2.
				theParsePosition.setErrorIndex(aStartIndex + 13);
				return null;
			}
			if (aSource.charAt(5) != ':')
			{
				theParsePosition.setErrorIndex(aStartIndex + 16);
				return null;
			}
			
			// Extract hours minutes and seconds.
			try
			{
				anHour = Integer.valueOf(aSource.substring(0, 2));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex + 11);
				return null;
			}
			try
			{
				aMinute = Integer.valueOf(aSource.substring(3, 5));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex + 14);
				return null;
			}
			try
			{
				aSecond = Integer.valueOf(aSource.substring(6, 8));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex + 17);
				return null;
			}
		}
		else
		{
			// Without a time the date is taken as midnight in the local zone.
			aUseUTCFlag = false;
			anHoursOffset = 0;
			aMinutesOffset = 0;
		}
		GregorianCalendar aCalendar = null;
		if (! aUseUTCFlag)
			aCalendar = new GregorianCalendar();
		else
			aCalendar = new GregorianCalendar(itsUTCZone);
		aCalendar.set(Calendar.YEAR, aYear);
		aCalendar.set(Calendar.MONTH, aMonth);
		aCalendar.set(Calendar.DATE, aDay);
		aCalendar.set(Calendar.HOUR_OF_DAY, anHour);
		aCalendar.set(Calendar.MINUTE, aMinute);
		aCalendar.set(Calendar.SECOND, aSecond);
		aCalendar.set(Calendar.MILLISECOND, aMillisecond);
		if (anHoursOffset != 0 || aMinutesOffset != 0)
		{
			// Adding to a UTC calendar shifts the instant by the parsed offset.
			aCalendar.add(Calendar.MINUTE, aMinutesOffset);
			aCalendar.add(Calendar.HOUR_OF_DAY, anHoursOffset);
		}
		// -1 marks success in the ParsePosition.
		theParsePosition.setErrorIndex(-1);
		return aCalendar.getTime();
	}

    /**
     * {@inheritDoc}
     */
	public Object clone()
	{
		return (RFC3339DateFormat)super.clone();
	}
	
	/**
	 * Get an instance of a utility to format and parse dates.
	 * 
	 * @return An instance of RFC3339DateFormat.
	 */
	public static RFC3339DateFormat getInstance()
	{
		// The class has no instance fields, so every caller receives this one shared instance.
		return itsInstance;
	}

	// The class constant for a time zone to be used.
	private static TimeZone itsUTCZone = TimeZone.getTimeZone("GMT");
	// The default instance of this class to return from method getInstance.
	private static RFC3339DateFormat itsInstance = new RFC3339DateFormat();
}
