package com.torvodor.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This DICOMDateFormat class provides static helpers for formatting and parsing
 * DICOM DAs (Date Attribute). Formatting uses the ISO format [yyyyMMdd]. Parsing
 * accepts [yyyyMMdd] as well as the old DICOM format [yyyy.MM.dd], which separates
 * the numerical representation of the date with ".", and the hyphenated format
 * [yyyy-MM-dd].
 */
public class DICOMDateFormat
{   
	/**
	 * [yyyyMMdd] is an ISO date format in which a numeric representation of date is 
	 * [year] [month] [day] in a continuous format with no delimeters between the values.  
	 * This format is what this DICOMDateFormat is set to accept (as a warning, 
	 * DateFormat objects are not robust and will not throw an error if the string you 
	 * send is in an invalid format.
	 */
	public static final String NEW_DICOM_DATE_FORMAT = "yyyyMMdd";

	/**
	 * [yyyy-MM-dd] is an ISO date format in which a numeric representation of date is 
	 * [year] [month] [day] in a format with a hyphen delimeters between the values.
	 */
	public static final String DICOM_HYPHEN_DATE_FORMAT = "yyyy-MM-dd";

	
	/**
	 * This is the ThreadLocal SDF that is used for NEW_DICOM_DATE
	 */
	private static final ThreadLocal<SimpleDateFormat> dicomDateFormatTL = new ThreadLocal<SimpleDateFormat>()
	{
		// SimpleDateFormat is not thread-safe, so each thread gets its own instance of each
		// pattern.
		protected SimpleDateFormat initialValue()
		{
			return new SimpleDateFormat(NEW_DICOM_DATE_FORMAT);
		}
	};
	
	/**
	 * This is the ThreadLocal SDF that is used for DICOM_HYPHEN_DATE_FORMAT
	 */
	private static final ThreadLocal<SimpleDateFormat> hyphenDateFormatTL = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat initialValue()
		{
			return new SimpleDateFormat(DICOM_HYPHEN_DATE_FORMAT);
		}
	};
	
	/**
	 * This is the ThreadLocal SDF that is used for the old DICOM date format [yyyy.MM.dd]
	 */
	private static final ThreadLocal<SimpleDateFormat> oldDicomDateFormatTL = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat initialValue()
		{
			// The dotted pattern has no public constant; it is only used for parsing.
			return new SimpleDateFormat("yyyy.MM.dd");
		}
	};

	/**
	 * This is the no argument constructor
	 */
	public DICOMDateFormat()
	{
		super();
	}

	/**
	 * Formats the specified date/calendar object into a String representing a DA (Date Attribute)
	 * according to the NEW_DICOM_DATE_FORMAT.
	 * 
	 * @param theObject the Date/Calendar object to be formatted into a String representing a 
	 * 					DA (Date Attribute) according to the NEW_DICOM_DATE_FORMAT.
	 * 
	 * @throws IllegalArgumentException If the object is not a Date or a Calendar instance, then
	 * 									this method throws an IllegalArgumentException to the 
	 * 									caller.
	 * 
	 * @see java.text.DateFormat#format(Object, StringBuffer, FieldPosition)
	 *
	 * @return the formatted object in a String, or null if the object is null
	 */
	public static String format(Object theObject) 
		throws IllegalArgumentException
	{
		// A null object gives null, not an empty string.
		StringBuffer formattedDate = format(theObject, null, null);
		if (formattedDate != null)
		{
			return formattedDate.toString();
		}
		return null;
	}
	
	/**
	 * Formats the specified date/calendar object into a String representing a DA (Date Attribute)
	 * according to the NEW_DICOM_DATE_FORMAT, modifying the specified StringBuffer.
	 * 
	 * @param theObject the Date/Calendar object to be formatted into a String representing a 
	 * 					DA (Date Attribute) according to the NEW_DICOM_DATE_FORMAT.
	 * @param theAppendTo where the new date/time text is to be appended.  If
	 * 					  <code>null</code> it will be initialized to a new StringBuffer
	 * @param thePos the field position to use for the find.  If <code>null</code> it will be 
	 * 				 initialized to 0.
	 * 
	 * @throws IllegalArgumentException If the object is not a Date or a Calendar instance, then
	 * 									this method throws an IllegalArgumentException to the 
	 * 									caller.
	 * 
	 * @return the same StringBuffer passed in as theAppendTo
	 * 
	 * @see java.text.DateFormat#format(Object, StringBuffer, FieldPosition)
	 */
	public static StringBuffer format(Object theObject, 
									StringBuffer theAppendTo,
									FieldPosition thePos) 
		throws IllegalArgumentException
	{	
		// A Calendar is converted to its Date and any other type is rejected. A null object
		// returns null, not the buffer passed in.
		if (theObject == null)
		{
			return null;
		}
		else if (!(theObject instanceof Date))
		{
			if (theObject instanceof Calendar)
			{
				theObject = ((Calendar) theObject).getTime();
			}
			else
			{
				throw new IllegalArgumentException("Object to format must be of type Date or Calendar.");
			}
		}
		
		// Field 0 is only a placeholder; callers that pass null do not use the reported field
		// offsets.
		if (thePos == null)
		{
			thePos = new FieldPosition(0);
		}
		
		if (theAppendTo == null)
		{
			theAppendTo = new StringBuffer();
		}
		
		// Formats in the default time zone as eight digits, year then month then day.
		return dicomDateFormatTL.get().format(theObject, theAppendTo, thePos);
	}
	
	/**
	 * Parse a DICOM DA to a Date object.  Dates in the formats [yyyy.MM.dd] and
	 * [yyyy-MM-dd] are recognized by their delimiters; anything else is parsed
	 * with the NEW_DICOM_DATE_FORMAT [yyyyMMdd].
	 * 
	 * @param theSource the string to be parsed into a DA (Date Attribute).
	 * 	
	 * @see java.text.DateFormat#parse(String)
	 * 
	 * @return the parsed DICOM DA date into a Date object, or null if parsing failed.
	 */
	public static Date parse(String theSource)
	{
		return parse(theSource, null);
	}
	
	/**
	 * Parse a DICOM DA to a Date object.  Dates in the formats [yyyy.MM.dd] and
	 * [yyyy-MM-dd] are recognized by their delimiters; anything else is parsed
	 * with the NEW_DICOM_DATE_FORMAT [yyyyMMdd].
	 * 
	 * @param theSource the string to be parsed into a DA (Date Attribute).
	 * @param theParsePosition the position to begin parsing from and on
	 * 						   return the index at which parsing stopped at.
	 * 	
	 * @see java.text.DateFormat#parse(String, ParsePosition)
	 * 
	 * @return the parsed DICOM DA date into a Date object, or null if parsing failed.
	 */
	public static Date parse(String theSource, ParsePosition theParsePosition)
	{
		if (theSource == null)
		{
			return null;
		}
		
		if (theParsePosition == null)
		{
			theParsePosition = new ParsePosition(0);
		}
		
		int aStartIndex = theParsePosition.getIndex();
		
		Date aReturn = null;
		
		// The delimiter check looks only at offsets 4 and 7 from the start index and needs at
		// least 10 characters left. Shorter input always falls through to the compact pattern.
		if ((theSource.length() - aStartIndex >= 10) && 
			 theSource.charAt(aStartIndex + 4) == '.' && 
			 theSource.charAt(aStartIndex + 7) == '.')
		{
			aReturn = (Date) oldDicomDateFormatTL.get().parseObject(theSource, theParsePosition);
		}
		
		else if ((theSource.length() - aStartIndex >= 10) &&
				 theSource.charAt(aStartIndex + 4) == '-' && 
				 theSource.charAt(aStartIndex + 7) == '-')
		{
			aReturn = (Date) hyphenDateFormatTL.get().parseObject(theSource, theParsePosition);
		}
		else
		{
			// These formats are left lenient, so out-of-range month or day values roll over
			// instead of failing.
			aReturn = (Date) dicomDateFormatTL.get().parseObject(theSource, theParsePosition);
		}
		
		// A failed parse leaves the index where it started. On success the index points past the
		// date, so trailing text is not rejected.
		if (theParsePosition.getIndex() == aStartIndex)
		{
			// parse failed, so we return null
			aReturn = null;
		}
		
		return aReturn;
	}
	
	/**
	 * @param dicomDate
	 * @param dateFormat
	 * @return date as string or blank if date is null
	 */
	public static String format(String dicomDate, SimpleDateFormat dateFormat)
	{
		// Null or unparseable input gives an empty string, never null.
		if (dicomDate == null)
			return "";
		
		Date date = parse(dicomDate);
		return date == null ? "" : dateFormat.format(date);
	}	
	
	/**
	 * Overridden to provide custom cloning functionality.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		try 
		{
			return super.clone();
		}
		catch (CloneNotSupportedException anException) 
		{
			throw new RuntimeException(
					"DICOMDateFormat.clone() caught CloneNotSupportedException");
		}
	}
}
