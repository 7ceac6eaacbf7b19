package com.torvodor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Parsing of DICOM DA (Date) and TM (Time) values that fails with a ParseException, and the
 * text forms of dates that the client shows and sends.
 */
public class DateFormatUtilities
{
    /** The form of dates shown to the user, e.g. "2020-11-10". */
    public static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd";

    /** The form of date-times stored in user profiles, e.g. "2020-03-01 07:30". */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private DateFormatUtilities()
    {
    }

    /**
     * Parses a DICOM DA value; see DICOMDateFormat.parse.
     * @throws ParseException if the value is null or not a date.
     */
    public static Date parseDICOMDate(String theDate) throws ParseException
    {
        Date aDate = DICOMDateFormat.parse(theDate);
        if (aDate == null)
        {
            throw new ParseException("Not a DICOM date: " + theDate, 0);
        }
        return aDate;
    }

    /**
     * Parses a DICOM TM value; see DICOMTimeFormat.parse.
     * @throws ParseException if the value is null or not a time.
     */
    public static Date parseDICOMTime(String theTime) throws ParseException
    {
        Date aTime = DICOMTimeFormat.parse(theTime);
        if (aTime == null)
        {
            throw new ParseException("Not a DICOM time: " + theTime, 0);
        }
        return aTime;
    }

    /**
     * @return the day of the DA value at the time of day of the TM value.
     * @throws ParseException if either value can't be parsed.
     */
    public static Date parseDICOMDateTime(String theDate, String theTime) throws ParseException
    {
        Calendar aDate = Calendar.getInstance();
        aDate.setTime(parseDICOMDate(theDate));
        Calendar aTime = Calendar.getInstance();
        aTime.setTime(parseDICOMTime(theTime));
        for (int aField : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
        {
            aDate.set(aField, aTime.get(aField));
        }
        return aDate.getTime();
    }

    /**
     * @return the date as a DICOM DA value, e.g. "19800305"; null for null.
     */
    public static String dicomDateFormat(Date theDate)
    {
        return DICOMDateFormat.format(theDate);
    }

    /**
     * @return the date in DISPLAY_DATE_FORMAT; null for null.
     */
    public static String formattedDate(Date theDate)
    {
        return theDate == null ? null : new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(theDate);
    }

    /**
     * @return the date and time in DATE_TIME_FORMAT; null for null.
     */
    public static String dateToFormattedString(Date theDate)
    {
        return theDate == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(theDate);
    }
}
