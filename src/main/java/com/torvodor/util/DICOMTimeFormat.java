package com.torvodor.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class for formatting DICOM Time type values.
 */
public class DICOMTimeFormat
{
	/*
	 * The date format to use when formatting.
	 */
	private static final ThreadLocal<SimpleDateFormat> dicomTimeFormatTL = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected SimpleDateFormat initialValue()
		{
			// One instance per thread because SimpleDateFormat keeps mutable state and is not safe
			// to share. The pattern gives "143005.250" for 14:30:05.25 in the JVM default time
			// zone.
			return new SimpleDateFormat("HHmmss.SSS");
		}
	};
	/**
	 * Format a Date or Calendar object's time according to DICOM standards.
	 * 
	 * @param theObject the time to format
	 * @return the formated time, or null if theObject is null
	 * @exception IllegalArgumentException if theObject is not a Date or Calendar.
	 */
	public static String format(Object theObject) throws IllegalArgumentException
	{
		// The overload replaces the null buffer and position with fresh ones.
		StringBuffer formattedTime = format(theObject,null,null);
		if (formattedTime != null)
		{
			return formattedTime.toString();
		}
		else
		{
			return null;
		}
	}
	/**
	 * Format a Date or Calendar object's time according to DICOM standards.
	 * @param theObject the time to format
	 * @param theAppendTo where should the formated time be appended to?
	 * @param thePos how to align (A determines where the date's time fields should be aligned.)
	 * @return the StringBuffer passed in, or null if theObject is null.
	 * @exception IllegalArgumentException if theObject is not a Date or Calendar.
	 */
	public static StringBuffer format(Object theObject,
									 StringBuffer theAppendTo,
									 FieldPosition thePos)  throws IllegalArgumentException
	{
	    // Check what kind of object the param is.
	    if (theObject == null)
	    {
	    	return null;
	    }
	    if (!(theObject instanceof Date))
	    {
	    	// getTime keeps only the instant, so the Calendar's own time zone is dropped and the
	    	// default-zone formatter decides the digits.
	    	if (theObject instanceof Calendar)
	    	{
	    		// Convert the Calendar object into a date.
	    		theObject = ((Calendar)theObject).getTime();
	    	}
	    	else
	    	{
	    		throw new IllegalArgumentException("Object to format must be of type Date or Calendar.");
	    	}
	    }
	    if(thePos == null)
	    {
	    	// The formatter needs a non-null position, and the field offsets it records are not
	    	// returned from here.
	    	thePos = new FieldPosition(0);
	    }
	    if(theAppendTo == null)
	    {
	    	theAppendTo = new StringBuffer();
	    }

	    // Appends to the caller's buffer without clearing it and returns that same buffer.
	    return dicomTimeFormatTL.get().format(theObject,theAppendTo,thePos);
	}/**
	 * Parse a time object from a String following DICOM specification.
	 * Use the same rules as the {@link #parse(String, java.text.ParsePosition, boolean)}
	 * method, but using default values.
	 * 
	 * @param theSource the string containing the time
	 * @return the resulting date object.  Returns null if the string was not parsed.
	 */
	public static Date parse(String theSource)
	{
		return parse(theSource,null,false);
	}
	/**
	 * Parse a time object from a String following DICOM specification.
	 * Use the same rules as the {@link #parse(String, java.text.ParsePosition, boolean)}
	 * method, but using default values.
	 * 
	 * @param theSource the string containing the time
	 * @param theCheckHMSFlag if <code>true</code> check if the HH:MM:SS values are in range.
	 * @return the resulting date object.  Returns null if the string was not parsed.
	 */
	public static Date parse(String theSource,
							 boolean theCheckHMSFlag)
	{
		return parse(theSource,null,theCheckHMSFlag);
	}
	/**
	 * Parse a time object from a String.
	 * The possible time string format follow the DICOM rules.
     * Time = HH[MM[SS[.FRAC]]] where component between brackets
     * are optional.  The FRAC part represent the second fraction.
     * HH:MM and HH:MM:SS[.FRAC] are accepted as well.
     * A space at the parse position is rejected; whitespace around
     * the rest of the string is trimmed. The time of the day must follow the 
     * "24 hour time of the day" format.  I.e. leading zero's
     * are needed for the hour.  If a time component is present
     * then the previous component should be present.  If a '.'
     * is present a digit must follow it.
     * A flag allows checking the HH:MM:SS components to see if they are
     * within their normal value range. Ie. 0-23:0-59:0-59.  By default
     * this flag is off.
	 * 
	 * @param theSource the string containing the time
	 * @param theParsePosition where to start the parsing in theSource
	 * @param theCheckHMSFlag if <code>true</code> check if the HH:MM:SS values are in range.
	 * @return the resulting date object.  Returns null if the string was not parsed.
	 */
	public static Date parse(String theSource,
										 ParsePosition theParsePosition,
										 boolean theCheckHMSFlag)
	{
		if(theParsePosition == null)
		{
			theParsePosition = new ParsePosition(0);
		}
		// A null source, a start at or past the end, or a space at the start position fail with
		// the error index set to the start.
		if( theSource == null ||
		    theSource.length() <= theParsePosition.getIndex() ||
		    theSource.charAt(theParsePosition.getIndex()) == ' ')
		{
			theParsePosition.setErrorIndex(theParsePosition.getIndex());
			return null;
		}

		// Starting point in theSource.
		int aStartIndex = theParsePosition.getIndex();
		// Other leading whitespace, such as a tab, passes the check above and is trimmed here.
		String aSource = theSource.substring(aStartIndex).trim();

		// "14:30" becomes "1430".
		if(aSource.length() == 5 && aSource.charAt(2) == ':')
		{
			aSource = aSource.substring(0,2) + aSource.substring(3,5);
		}
		else if(aSource.length() >=8 && aSource.charAt(2) == ':' && aSource.charAt(5) == ':')
		{
			// "14:30:05.5" becomes "143005.5", and the fraction is split off below.
			aSource = aSource.substring(0,2) + aSource.substring(3,5) + aSource.substring(6);;
		}

		// Second fraction
		int anIndex = aSource.lastIndexOf('.');

		String aFraction = null;
		if(anIndex != -1)
		{
			if(anIndex == aSource.length()-1)
			{
				// Nothing found after '.'.
				theParsePosition.setErrorIndex(aStartIndex+anIndex);
				return null;
			}
			aFraction = aSource.substring(anIndex);
			aSource = aSource.substring(0,anIndex);
		}
		// Build second fraction.
		int aMillisecond = 0;
		if(aFraction != null)
		{
			try
			{
				// ".25" gives 0.25*1000+0.5 = 250.5, truncated to 250 ms. ".9996" rounds to 1000,
				// which the lenient calendar carries into the next second.
				aMillisecond = (int) (Double.valueOf(aFraction) * 1000 + 0.5);
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex+anIndex);
				return null;
			}
		}

		// Hours, minutes, seconds.
		int anHour = 0;
		int aMinute = 0;
		int aSecond = 0;
		// With colons and the fraction removed, only 2, 4 or 6 characters are accepted, so "143"
		// or "1430051" fail.
		if(aSource.length() == 2)
		{
			// Get hour
			try
			{
				anHour = Integer.valueOf(aSource);
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex+anIndex);
				return null;
			}
		}
		else if (aSource.length() == 4)
		{
			// Get hour
			try
			{
				anHour = Integer.valueOf(aSource.substring(0,2));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex);
				return null;
			}
			// Get minute
			try
			{
				aMinute = Integer.valueOf(aSource.substring(2,4));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex+2);
				return null;
			}
		}
		else if (aSource.length() == 6)
		{
			// Get hour
			try
			{
				anHour = Integer.valueOf(aSource.substring(0,2));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex);
				return null;
			}
			// Get minute
			try
			{
				aMinute = Integer.valueOf(aSource.substring(2,4));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex+2);
				return null;
			}
			// Get second
			try
			{
				aSecond = Integer.valueOf(aSource.substring(4,6));
			}
			catch (NumberFormatException anException)
			{
				theParsePosition.setErrorIndex(aStartIndex+4);
				return null;
			}
		}
		else
		{
			theParsePosition.setErrorIndex(aStartIndex);
			return null;
		}
		// With the flag off, out-of-range values pass and the lenient calendar rolls them over, so
		// hour 25 becomes 01:00 the next day.
		if(theCheckHMSFlag)
		{
			if(anHour > 23)
			{
				return null;
			}
			if(aMinute>59)
			{
				return null;
			}
			if(aSecond>59)
			{
				return null;
			}
		}
		// Starts from the current date and time in the default zone and replaces only the time
		// fields, so the result carries today's date.
		GregorianCalendar aCalendar = new GregorianCalendar();
		aCalendar.set(Calendar.HOUR_OF_DAY, anHour);
		aCalendar.set(Calendar.MINUTE, aMinute);
		aCalendar.set(Calendar.SECOND,aSecond);
		aCalendar.set(Calendar.MILLISECOND,aMillisecond);

		return aCalendar.getTime();
	}

    /**
     * Format a DICOM time string into the simple date format specified.
     *
     * @param dicomTime time string in DICOM format: HHmmss.frac
     * @param dateFormat date format function to apply
     * @return formatted string or empty string if dicomTime was null/empty or
     *  didn't format as specified.
     */
    public static String format(String dicomTime, SimpleDateFormat dateFormat) {
        // Null, empty or unparseable input gives an empty string.
        Date date = parse(dicomTime);
        return date == null ? "" : dateFormat.format(date);
    }

    /**
     * Parses rather than formats, and returns null when the string does not parse.
     */
    public static Date format(String dicomTime) {
        Date date = parse(dicomTime);
        return date;
    }

	// This class does not implement Cloneable, so super.clone() always throws.
	@Override
	public Object clone()
	{
		try
		{
			DICOMTimeFormat aCopy = (DICOMTimeFormat)super.clone();
			return aCopy;
		} catch(CloneNotSupportedException anException)
		{
			throw new RuntimeException("DICOMTimeFormat.clone() caught CloneNotSupportedException");
		}
	}
}
