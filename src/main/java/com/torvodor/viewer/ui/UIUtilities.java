package com.torvodor.viewer.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Utility class to hold shared UI functions such as common date and time formats.
 *
 */
public class UIUtilities {
    
    // Date pattern format used by client and server
    public static final String DATE_FORMAT = getFormattedDatePattern();
    /**
     * These defaults and property names are literal constants. That lets the pattern getters use
     * them while the static fields above are still being initialized. If any of them stopped being
     * a constant, it would still be null when DATE_FORMAT is computed.
     */
    private static final String THE_DEFAULT_DATE_FORMAT = "dd-MMM-yyyy";
    private static final String DATE_FORMAT_SERVER_PROPERTY = "Torvodor.DateDisplayFormat";
    
    // Short time pattern format used by client and server
    public static final String SHORT_TIME_FORMAT = getShortTimePattern();
    private static final String THE_DEFAULT_SHORT_TIME_FORMAT = "HH:mm";
    private static final String SHORT_TIME_FORMAT_SERVER_PROPERTY = "Torvodor.ShortTimeDisplayFormat";
    
    // Long time pattern format used by client and server
    public static final String LONG_TIME_FORMAT = getLongTimePattern();
    private static final String THE_DEFAULT_LONG_TIME_FORMAT = "HH:mm:ss";
    private static final String LONG_TIME_FORMAT_SERVER_PROPERTY = "Torvodor.LongTimeDisplayFormat";
    
    // Combined date and time patterns used by client
    public static final String DATE_SHORT_TIME_FORMAT = DATE_FORMAT + " " + SHORT_TIME_FORMAT;
    /**
     * Must stay below DATE_FORMAT and both time patterns, because static fields initialize in
     * textual order.
     */
    public static final String DATE_LONG_TIME_FORMAT = DATE_FORMAT + " " + LONG_TIME_FORMAT;
    // Date pattern format used for logging
    private static final String DEFAULT_LOGGING_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    
    public static final String THE_ORDER_QUERY_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_DATE_TIME_FORMAT="yyyy-MM-dd HH:mm";
    public static final String ORDER_DATE_FORMAT="MM/dd/yyyy";
    
    

    /** To write to the log file. */
    private static final Logger itsLogger = Logger.getLogger(UIUtilities.class);
    
    // Tool tip text for date entry fields
    public static final String datePickerTooltip = "Enter a date (e.g., " + DATE_FORMAT + " ) or a shortcut (e.g., +3m) or click on the calendar icon to select a date.";
    
    /**
     * Each thread creates its own formatter on its first get(), because SimpleDateFormat keeps
     * parsing state between calls. That instance is then reused for every later call on the same
     * thread. A caller that changes its pattern, time zone or leniency therefore changes it for
     * every later caller on that thread.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DATE_FORMAT);
                }
            };
    
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DATE_LONG_TIME_FORMAT);
                }
            };
            
    private static final ThreadLocal<SimpleDateFormat> shortDateTimeFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DATE_SHORT_TIME_FORMAT);
                }
            };
    
    private static final ThreadLocal<SimpleDateFormat> shortTimeFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(SHORT_TIME_FORMAT);
                }
            };
            
    private static final ThreadLocal<SimpleDateFormat> longTimeFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(LONG_TIME_FORMAT);
                }
            }; 
            
    private static final ThreadLocal<SimpleDateFormat> loggingDateFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DEFAULT_LOGGING_DATE_TIME_FORMAT);
                }
            };

    /**
     * Yields null when ServerTimeZone names the local zone, compared ignoring case. Callers treat
     * null as meaning no conversion is needed. ThreadLocal keeps the first result, null included,
     * so each thread decides once and never sees later changes to the property or the default
     * zone. An empty or unknown ID gives a GMT formatter, since TimeZone.getTimeZone falls back to
     * GMT.
     */
    private static final ThreadLocal<SimpleDateFormat> serverSqlDateFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat dateFormatter = null;
                    if (!(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "").equalsIgnoreCase(Calendar.getInstance().getTimeZone().getID()))) {
                        dateFormatter = new SimpleDateFormat(DEFAULT_LOGGING_DATE_TIME_FORMAT);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "")));
                    }
                    return dateFormatter;
                }
            };

    /**
     * Same null-when-local rule as above, with seconds but no milliseconds.
     */
    private static final ThreadLocal<SimpleDateFormat> serverTimestampFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat dateFormatter = null;
                    if (!(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "").equalsIgnoreCase(Calendar.getInstance().getTimeZone().getID()))) {
                        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dateFormatter.setTimeZone(TimeZone.getTimeZone(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "")));
                    }
                    return dateFormatter;
                }
            };
            
    private static final ThreadLocal<SimpleDateFormat> timestampFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                }
            };
            
    /**
     * Same null-when-local rule. It uses the display date plus short time pattern, so
     * getConvertedDateUsingServerTimezone can read its output back with the local short date-time
     * format.
     */
    private static final ThreadLocal<SimpleDateFormat> serverDateFormatTL = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    SimpleDateFormat dateFormatter = null;
                    if (!(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "").equalsIgnoreCase(Calendar.getInstance().getTimeZone().getID()))) {
                        dateFormatter = new SimpleDateFormat(UIUtilities.DATE_SHORT_TIME_FORMAT);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "")));
                    }
                    return dateFormatter;
                }
            };
            
     // Used for order dates received from the server
    public static final ThreadLocal<SimpleDateFormat> orderDateFormatTL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(UIUtilities.ORDER_DATE_FORMAT);
        }
    };
    
    /**
     * Same null-when-local rule. The pattern expects a DICOM date followed directly by a DICOM
     * time, with no separator.
     */
    private static final ThreadLocal<SimpleDateFormat> serverDicomDateTimeFormatTL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat dateFormatter = null;
            if (!(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "").equalsIgnoreCase(Calendar.getInstance().getTimeZone().getID()))) {
                dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
                dateFormatter.setTimeZone(TimeZone.getTimeZone(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("ServerTimeZone", "")));
            }
            return dateFormatter;
        }
    };

    /**
     * Read the Date Format from server properties file
     * 
     * @return the date pattern with a four character year
     */
    private static String getFormattedDatePattern() {
        String aDatePattern = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
                DATE_FORMAT_SERVER_PROPERTY, THE_DEFAULT_DATE_FORMAT);
        // The pattern is trimmed before the year is widened, so stray whitespace from the
        // properties file never becomes part of the pattern.
        return formatDatePattern(aDatePattern.trim());
    }
    
    /**
     * Read the Short Time Format from server properties file
     * 
     * @return the short time pattern
     */
    private static String getShortTimePattern() {
        String aShortTimePattern = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
                SHORT_TIME_FORMAT_SERVER_PROPERTY, THE_DEFAULT_SHORT_TIME_FORMAT);
        return aShortTimePattern.trim();
    }
    
    /**
     * Read the Long Time Format from server properties file
     * 
     * @return the long time pattern
     */
    private static String getLongTimePattern() {
        String aLongTimePattern = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
                LONG_TIME_FORMAT_SERVER_PROPERTY, THE_DEFAULT_LONG_TIME_FORMAT);
        return aLongTimePattern.trim();        
    }
    
    /**
     * Format the pattern to have the year as 4 character
     * 
     * @param thePattern
     * @return the adjusted pattern
     */
    private static String formatDatePattern(String thePattern) {
        // Every run of y becomes exactly four. For example, "dd-MMM-yy" becomes "dd-MMM-yyyy", and
        // "yyyy" stays "yyyy", so dates are shown and parsed with a four-digit year.
        return thePattern.replaceAll("y+", "yyyy");
    }

    /**
     * Returns the format used for converting a full date/time value. Each thread
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getDefaultDateTimeFormat() {
        return dateTimeFormatTL.get();
    }

    /**
     * Returns the format used for converting a date value only. Each thread
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getDefaultDateFormat() {
        return dateFormatTL.get();
    }
    
    /**
     * Returns the format used for converting shortened date time formats. Each
     * thread needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getDefaultShortDateTimeFormat() {
        return shortDateTimeFormatTL.get();
    }

    /**
     * Returns the format used for converting shortened time only string. Each
     * thread needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getDefaultShortTimeFormat() {
        return shortTimeFormatTL.get();
    }

    /**
     * Returns the format used for converting long time only string. Each thread
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getDefaultLongTimeFormat() {
        return longTimeFormatTL.get();
    }
    
    /**
     * Returns the format used for converting a timestamp value. Each thread
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getTimestampTLFormat() {
        return timestampFormatTL.get();
    }

    /**
     * Returns the format used for logging date time. Each
     * thread needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getDefaultLoggingDateTimeFormat() {
        return loggingDateFormatTL.get();
    }

    /**
     * Format the date string for display to user.
     * 
     * @param theDateString - DICOM formatted date value.
     * @return the formatted date string
     */
    public static String formatDate(String theDateString) {
        // The input is returned unchanged when DICOMDateFormat cannot read it, whether it reports
        // that with null or with an exception. Only the exception case is logged.
        try {
            Date aDate = DICOMDateFormat.parse(theDateString);
            if (aDate == null) {
                // Invalid date, just return will be best..
                return theDateString;
            }
            return getDefaultDateFormat().format(aDate);
        } catch (Exception anException) {
            itsLogger.error("Failed to format DICOM date: " + theDateString, anException);
            return theDateString;
        }
    }
    
    /**
     * Format the XMLGregorianCalendar for display to user.
     * 
     * @param theCalendar
     * @return the formatted date
     */
    public static String formatDate(XMLGregorianCalendar theCalendar) {
        Date aDate = WebServiceClientUtils.convertToDate(theCalendar);
        return formatDate(aDate);
    }
    
    /**
     * Format the XMLGregorianCalendar for display to user, time only.
     * 
     * @param theCalendar
     * @return the formatted date
     */
    public static String formatTime(XMLGregorianCalendar theCalendar) {
        Date aDate = WebServiceClientUtils.convertToDate(theCalendar);
        return formatTime(aDate);
    }

    /**
     * Format the time string for display to user.
     * 
     * @param theTime - DICOM formatted time value
     * @return the formatted time, or the value passed in if it cannot be
     * formatted (invalid input.)
     */
    public static String formatTime(String theTime) {
        // Null and empty input both map to "". Text that cannot be parsed is instead returned as
        // given.
        if ((theTime == null) || theTime.length() == 0) {
            return "";
        }

        try {
            Date aDate = DICOMTimeFormat.parse(theTime);
            if (aDate == null) {
                // Invalid time, just return will be best..
                return theTime;
            }
            DateFormat aDateFormat = UIUtilities.getDefaultShortTimeFormat();
            return aDateFormat.format(aDate);
        } catch (Exception anException) {
            itsLogger.error("Failed to format DICOM time: " + theTime, anException);
            return theTime;
        }

    }
    
    /**
     * Creates a formatted name for presentation of the study in a list.
     * 
     * @param theStudy The study to be presented.
     * @return The formatted study string.
     */
    public static String formatStudyMenuItemDescriptor(StudySynopsis theStudy) {
        return formatStudyMenuItemDescriptor(theStudy, false);
    }
    
    /**
     * Creates a formatted name for presentation of the study in a list.
     * 
     * @param theStudy The study to be presented.
     * @param theDisplayPatientName Whether to display patient name or not.               
     * @return The formatted study string.
     */
    public static String formatStudyMenuItemDescriptor(StudySynopsis theStudy, boolean theDisplayPatientName) {

        if (theStudy == null) {
            return null;
        }

        // Fields are joined in a fixed order. Patient name (optional), study date, study time,
        // accession number and modality are separated by commas. The description follows with a
        // space, then the referring physician in brackets. A null field adds neither text nor
        // separator. No separator is added while the builder is still empty, so a missing leading
        // field leaves no leading comma.
        StringBuilder aMenuString = new StringBuilder(32);

        String aValue = null;
        
        if (theDisplayPatientName) {
            aValue = ClientDisplayUtils.getTextField(theStudy, 
                "PatientName");
            aMenuString.append(aValue  == null ? "" : aValue);
            aMenuString.append((aValue  == null ? "" : 
                (aMenuString.length() == 0 ? "" : ",")));
        }
        
        aValue = ClientDisplayUtils.getTextField(theStudy, 
                "StudyDate");
        aMenuString.append(aValue == null ? "" : aValue);
        aMenuString.append(aValue == null ? "" : (aMenuString.length() == 0 ? "" : ","));

        aValue = ClientDisplayUtils.getTextField(theStudy,
                "StudyTime");
        aMenuString.append(aValue == null ? "" : aValue);
        aMenuString.append(aValue == null ? "" : (aMenuString.length() == 0 ? "" : ","));
        
        aValue = ClientDisplayUtils.getTextField(theStudy, 
            "AccessionNumber");
        aMenuString.append(aValue  == null ? "" : aValue);
        aMenuString.append(aValue  == null ? "" : 
            (aMenuString.length() == 0 ? "" : ","));
        
        aValue = ClientDisplayUtils.getTextField(theStudy, 
            "Modality");
        aMenuString.append(aValue  == null ? "" : aValue);
        aMenuString.append(aValue  == null ? "" : 
            (aMenuString.length() == 0 ? "" : ","));
        
        aValue = ClientDisplayUtils.getTextField(theStudy, 
            "StudyDescription");
        aMenuString.append(aValue  == null ? "" : aValue);
        aMenuString.append(aValue  == null ? "" : 
            (aMenuString.length() == 0 ? "" : " "));
        
        aValue = ClientDisplayUtils.getTextField(theStudy, 
            "ReferPhysician");
        aMenuString.append(aValue  == null ? "" : "[");
        aMenuString.append(aValue  == null ? "" : aValue);
        aMenuString.append(aValue  == null ? "" : "]");
        
        // The trim removes the space left after the description when there is no referring
        // physician.
        return aMenuString.toString().trim();
    }
    
    /**
     * Format the date into the application's standard format
     * 
     * @param theDate
     * @return the formatted date, or an empty string for null
     */
    public static String formatDate(Date theDate) {
        if (theDate != null) {
            DateFormat dfOut = getDefaultDateFormat();
            return dfOut.format(theDate);
        }

        return "";
    }
    
    /**
     * Format the time into the application's standard format
     * 
     * @param theDate
     * @return the formatted time, or an empty string for null
     */
    public static String formatTime(Date theDate) {
        if (theDate != null) {
            // use short form of time
            DateFormat dfOut = getDefaultShortTimeFormat();
            return dfOut.format(theDate);
        }

        return "";
    }
    
    /**
     * Format the string for display.
     * 
     * @param theString
     * @return the string, or an empty string for null
     */
    public static String formatString(String theString) {
        return (theString == null ? "" : theString);
    }
    
    /**
     * Convert an order date formatted as MM/dd/yyyy to the application
     * date format.
     * 
     * @param theDateValue
     * @return the converted date string
     */
    public static String formatOrderDateForDisplay(String theDateValue) {
        // return blank if date value is null
        if (theDateValue == null) {
            return "";
        }

        // return if dateformat is one which is used by application or
        // is following the same format as that of application.
        if (DATE_FORMAT.equals(UIUtilities.ORDER_DATE_FORMAT)
                || isValidDateFormat(dateFormatTL.get(), theDateValue)) {
            return theDateValue;
        }

        // Parse the date field based on the order date format and convert
        // the same based on the application date format
        Date date = null;
        try {
            date = orderDateFormatTL.get().parse(theDateValue);
        } catch (ParseException ex) {
            itsLogger.warn("Failed to parse date value: "+theDateValue);
            // An order date that fits neither pattern becomes "". The other formatters here return
            // the original text instead.
            return "";
        }
        return dateFormatTL.get().format(date);
    }
    
    /**
     * Format the date from one format to other format specified by the user.
     * 
     * @param theDate
     * @param theInFormat
     * @param theOutFormat
     * @return the reformatted date, or the input if it cannot be parsed
     */
    public static String formatDate(String theDate, String theInFormat, String theOutFormat) {
        // return blank if date value is null
        if (theDate == null) {
            return "";
        }

        try {
            // New formatters are built on each call, so nothing is shared between threads. An
            // invalid pattern throws IllegalArgumentException, which is not caught here. A parse
            // failure returns the input unchanged.
            SimpleDateFormat dateFormat = new SimpleDateFormat(theInFormat);
            return new SimpleDateFormat(theOutFormat).format(dateFormat.parse(theDate));
        } catch (java.text.ParseException exception) {
            return theDate;
        }
    }
    
    /**
     * Checks whether given date value can be parsed with the given format.
     * 
     * @param dateFormat
     * @param dateValue
     * @return true if the value parses
     */
    public static boolean isValidDateFormat(SimpleDateFormat dateFormat, String dateValue) {
        // parse(String) accepts a value as soon as a leading part matches, so trailing text does
        // not make it invalid. Only ParseException is caught.
        try {
            dateFormat.parse(dateValue);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
    
    /**
     * Returns the date and short time format in the server timezone, or null
     * when the server timezone matches the local one. Each thread
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getserverDateFormat() {
        return serverDateFormatTL.get();
    }
    
    /**
     * Returns the format used for converting Dicom DateTime. Each thread 
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */ 
    public static SimpleDateFormat getServerDicomDateTimeFormat() {
        return serverDicomDateTimeFormatTL.get();
    }

    /**
     * Returns the format used for converting a TimeStamp Value. Each thread
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */
    public static SimpleDateFormat getServerTimeStampTLFormat() {
       return serverTimestampFormatTL.get();
    }

    /**
     * Returns the format used for converting Sql date time. Each thread 
     * needs its own instance to use this format - it is NOT thread safe.
     * 
     * @return The SimpleDateFormat object needed.
     */ 
    public static SimpleDateFormat getServerSQLDateFormat() {
        return serverSqlDateFormatTL.get();
    }
    
   
    /**
     * Converts the internal date to Server Date Format
     * @param date
     * @return convertedDate
     */
    public static Date getConvertedDateUsingServerTimezone(Date date) {

        // With no server formatter, the zones match and the date is returned as given. Otherwise
        // the instant is printed as server wall-clock time and read back as local time, which
        // shifts it by the zone difference. With the server on UTC and the client on UTC+2, local
        // 14:30 prints as 12:30 and comes back as local 12:30. Precision is limited to the short
        // time pattern, so with the default HH:mm the seconds are lost. If the conversion fails,
        // the original date is returned.
        if (UIUtilities.getserverDateFormat() != null) {
            try {
                date = UIUtilities.getDefaultShortDateTimeFormat().parse(getserverDateFormat().format(date));
            } catch (Exception Ex) {
                itsLogger.error("Exception while converting the date based on Server Timezone" + date, Ex);
            }
        }

        return date;
    }

    /**
     * Converts the internal date to Server Date TimeStamp Format
     * 
     * @param date
     * @return String dateInString
     */
    public static String getStringFromDateUsingServerTimezone(Date date) {
        // Returns null when the zones match or formatting fails, including for a null date. A
        // caller that needs text in that case must format locally, for example with
        // getStringFromDate.
        String dateInString = null;

        if (UIUtilities.getServerTimeStampTLFormat() != null) {
            try {
                dateInString = getServerTimeStampTLFormat().format(date);
            } catch (Exception Ex) {
                itsLogger.error("Exception while converting the date to String based on Server Timezone" + date, Ex);
            }
        }
        return dateInString;
    }
     
     /**
      * Converts the Server Sql Date Format to internal Date
      * @param dateString
      * @return the parsed date, or null
      */
     public static Date getDatefromStringUsingServerTimezone (String dateString){
         // Returns null when the zones match, on null input, or when the text does not parse as
         // yyyy-MM-dd HH:mm:ss.SSS in the server zone.
         Date date = null;
         if(UIUtilities.getServerSQLDateFormat()!= null){
             try{
                 date = UIUtilities.getServerSQLDateFormat().parse(dateString);
             }catch(Exception Ex){
                 itsLogger.error("Exception while converting from String to Date"+dateString,Ex);
             }
         }
         return date;
     }
 
     /* Internal Date Format to String
       */
     public static String getStringFromDate(Date date){
         // Formats in the local zone as yyyy-MM-dd HH:mm:ss. A null date is logged and yields
         // null.
         String dateInString = null;
         try{
             dateInString = getTimestampTLFormat().format(date);
         }catch(Exception Ex){
             itsLogger.error("Exception while converting the Date to String"+date,Ex);
         }
         return dateInString;
     }
     
    /**
     * Convert a DICOM Date and Time into a java.util.Date based on server timezone instead of locale timezone
     * @param sDICOMDate
     *            the DICOM Date.
     * @param sDICOMTime
     *            the DICOM Time.
     * @return java.util.Date
     */
    public static Date parseDICOMDateTimeUsingServerTimezone(String sDICOMDate, String sDICOMTime) {
        // The two parts are joined and read as yyyyMMddHHmmss in the server zone. A null part
        // becomes the text "null", so parsing fails, the failure is logged, and null is returned.
        // Null is also returned when the zones match.
        Date date = null;

        if (UIUtilities.getServerDicomDateTimeFormat() != null) {
            try {
                date = UIUtilities.getServerDicomDateTimeFormat().parse(sDICOMDate + sDICOMTime);
            } catch (Exception Ex) {
                itsLogger.error("Exception while converting the String to Date" + sDICOMDate + sDICOMTime, Ex);
            }
        }
        return date;

    }

}
