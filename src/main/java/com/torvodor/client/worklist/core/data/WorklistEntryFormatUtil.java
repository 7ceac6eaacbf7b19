package com.torvodor.client.worklist.core.data;

import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.worklist.data.ExplicitLink;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

/** 
* Utility methods related to WorklistEntries such as formatting for display 
*/
public class WorklistEntryFormatUtil {

    private static final Logger itsLogger = Logger.getLogger(WorklistEntryFormatUtil.class);
    
    // format for birthdate in worklist entry
    private static String BIRTHDATEINFORMAT;
    private static String ASSOCIATEDATETIMEOUTFORMAT;
   

    static {
        String aFormat;
        // A UI default under this key replaces the birthdate pattern; without one, "yyyyMMdd"
        // expects input such as "19800315".
        if ((aFormat = UIManager.getDefaults().getString("WD.WorklistEntryFormatUtil.BIRTHDATEINFORMAT")) != null) {
            BIRTHDATEINFORMAT = aFormat;
        } else {
            BIRTHDATEINFORMAT = "yyyyMMdd";
        }

        // Association times show the date, the literal word "at", then the short time. The quotes
        // stop "at" from being read as pattern letters.
        ASSOCIATEDATETIMEOUTFORMAT = UIUtilities.DATE_FORMAT + " 'at' " + UIUtilities.SHORT_TIME_FORMAT;
    }

    private WorklistEntryFormatUtil() {}
    
    
    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, so each thread gets its own
     * instance. The pattern is read on first use in a thread, after the static block has set it.
     */
    private static final ThreadLocal<SimpleDateFormat> birthdayInFormatTL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(BIRTHDATEINFORMAT);
        }
    };
    
    /**
     * Same per-thread arrangement for association times, which formatAssociationInformation
     * formats into directly.
     */
    private static final ThreadLocal<SimpleDateFormat> associationDatetimeoutFormtTL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(ASSOCIATEDATETIMEOUTFORMAT);
        }
    };
    


    /** 
    * Format the DOB into a String in the preferred date format of the UI
    * 
    * @param birthdate the DOB string in the configured birthdate format (yyyyMMdd by default)
    * @return date String - if successful in parsing, will return date in the 
    *   preferred date format, 
    *   else will return null
    */
    public static final String formatBirthdate(String birthdate) {
    
        // Null and empty input both give null. Unparseable input is logged and also gives null, so
        // callers cannot tell these cases apart.
        String ret = null;
        
        if (birthdate != null) {
            if (birthdate.length() != 0) {
                try {
                    Calendar cal = Calendar.getInstance();
                    
                    // The parser is lenient by default, so out-of-range fields roll over instead
                    // of failing.
                    cal.setTime(birthdayInFormatTL.get().parse(birthdate));
                    ret = formatDate(cal);
                }
                catch(ParseException e) {
                    itsLogger.error("Worklist date parse error: " + e.getMessage(), e);                
                }       
                catch(Exception e) {
                    itsLogger.error("Format error: ", e);
                }
            }    
            else {
                return null;
            }
        }
        
        return ret;
    }

    /** 
    * Format the time in milliseconds into a String 
    * 
    * @param time the time in milliseconds
    * @return date String formatted in short time format
    */
    public static final String formatTime(long time) {
    
        String ret = "";
        
        // sentinel values yield an empty string
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE) {
            return ret;
        }
        
        try {
            
            ret = UIUtilities.getDefaultShortTimeFormat().format(new Date(time));
        }
        catch(Exception e) {
            itsLogger.error("Format error: ", e);
        }
        
        return ret;
    }

     /** 
    * Format the date in milliseconds into a String 
    * 
    * @param date the date in milliseconds
    * @return date String formatted in the default date format
    */
    public static final String formatDate(long date) {
    
        String ret = "";
        
        // sentinel values yield an empty string
        if (date == Long.MIN_VALUE || date == Long.MAX_VALUE) {
            return ret;
        }
        
        try { 
            ret = UIUtilities.getDefaultDateFormat().format(new Date(date));
        }
        catch(Exception e) {
            itsLogger.error("Format error: ", e);
        }
        
        return ret;
    }
    
    /** 
    * Format the date in milliseconds into a String 
    * 
    * @param date the date in milliseconds
    * @return date String formatted in the default date format
    */
   public static final String formatFolderDate(long date) {
   
       String ret = "";
       
       // sentinel values yield an empty string
       if (date == Long.MIN_VALUE || date == Long.MAX_VALUE) {
           return ret;
       }
       
       try { 
           ret = UIUtilities.getDefaultDateFormat().format(new Date(date));
       }
       catch(Exception e) {
           itsLogger.error("Format error: ", e);
       }
       
       return ret;
   }
    

    /** 
    * Format the date time in milliseconds into a String 
    * 
    * @param date the date in milliseconds
    * @return date String in serverside date format or the default short date time format
    */
    public static final String formatDateTime(long date) {
    
        String formattedDateTime = null;            
        // sentinel values yield null
        if (date == Long.MIN_VALUE || date == Long.MAX_VALUE) {
            return formattedDateTime;
        }
        try {
            // When a server date format is set it takes priority over the local default short
            // date-time format.
            if (UIUtilities.getserverDateFormat() == null) {
                formattedDateTime =  UIUtilities.getDefaultShortDateTimeFormat().format(new Date(date));
            } else {
                formattedDateTime =  UIUtilities.getserverDateFormat().format(new Date(date));
            }
        } catch (Exception exp) {
            itsLogger.error("Exception while formatting Date time ", exp);
        }
    
        return formattedDateTime;
    }

            
    /** 
    * Format the age and sex into a space delimited String 
    * 
    * @param age the age String
    * @param sex the sex String
    * @return String in "Age Sex" format. If one of the values is null or empty then the other
    *   value will be returned
    */
    public static final String formatAgeSex(String age, String sex) {

        // If both are null or empty, the result is sex as given, so it may be null or "". Example:
        // "45Y" and "M" give "45Y M".
        String ret = null;
        
        if (StringUtils.isNullOrEmpty(age)) {
            ret = sex;
        }
        else if (StringUtils.isNullOrEmpty(sex)) {
            ret = age;
        }
        else {
            // adds age and sex to buffer with space separating the two and returns the buffer
            StringBuilder aBuffer = new StringBuilder(age.length() + sex.length() + 1);
            aBuffer.append(age).append(" ").append(sex);
            ret = aBuffer.toString();
        }


        return ret;
    }
    
    /**
     * Maps an acuity score onto 0..10 for display. Example: 200 falls in 169..224 and gives 4; any
     * negative value gives 0.
     */
    public static int calculateFormattedAcuity(int acuity) {
        
        int fFormattedAcuity = 0;
       
        // The formatted acuity is a value between 0 and 10, in steps of 56:
        // 0 or less results in 0, 1-56 in 1, ... 505 and above in 10
        
        if ( acuity <= 0 )
        {
            fFormattedAcuity = 0;
        }
        else if ( acuity < 57 )
        {
            fFormattedAcuity = 1;
        }
        else if ( acuity < 113 )
        {
            fFormattedAcuity = 2;
        }
        else if ( acuity < 169 )
        {
            fFormattedAcuity = 3;
        }
        else if ( acuity < 225 )
        {
            fFormattedAcuity = 4;
        }
        else if ( acuity < 281 )
        {
            fFormattedAcuity = 5;
        }
        else if ( acuity < 337 )
        {
            fFormattedAcuity = 6;
        }
        else if ( acuity < 393 )
        {
            fFormattedAcuity = 7;
        }
        else if ( acuity < 449 )
        {
            fFormattedAcuity = 8;
        }
        else if ( acuity < 505 )
        {
            fFormattedAcuity = 9;
        }
        else
        {
            fFormattedAcuity = 10;
        }
            
        return fFormattedAcuity;
        
    }

    public final static String EXTENDED_WORKLIST_ENTRY_STATUS = "Unknown";


    /** 
    * Formats the input string so that strings sort in natural order.
    * Any prefixing numeric characters are prepended with zeros so that the numeric prefix 
    *   is 32 characters wide.
    * 
    * @param str the String to format, may be null
    * @return String the form of input where any prefixing numeric characters are prepended
    *   with zeros in order to get them in the natural order, or null if the input is null
    */
    public static String formatNaturalOrderString(String str) {
         
         if (str != null) {
             // The numeric prefix is right-aligned into these 32 zeros, so "9x" and "10x" compare
             // correctly as plain strings.
             StringBuilder sb = new StringBuilder("00000000000000000000000000000000");
             
             // Input longer than the buffer is cut to its first 31 characters before the prefix is
             // measured.
             if (str.length() > sb.length()) {
                 str = str.substring(0, sb.length() - 1);
             }
             
             
             int aNumericPrefixLength = numericPrefixLength(str);
             // Input without leading digits comes back unchanged and unpadded.
             if (aNumericPrefixLength == 0) {
                 // no need to sort as no numerical prefixing
                 return str;
             }
             
             // Example: "12AB" has prefix "12", which overwrites the last two zeros; "AB" is then
             // appended, giving 30 zeros followed by "12AB".
             String aNumericPrefix = str.substring(0, aNumericPrefixLength);
             
             // replace write the numeric prefix into zero filled buffer
             sb.replace(sb.length()-aNumericPrefix.length(),sb.length(), aNumericPrefix);
             // write the rest suffix rest of the input
             sb.append(str.substring(aNumericPrefixLength));
             
             return sb.toString();
         }

         return null;
     }
     
     /** 
     * Determines the numeric length in the prefix of the input string
     * 
     * @param theString the original input, null yields 0
     * @return int, the length of the numeric string prefixing the input string theString
     *  
     * Ex: 
     *  1234AB4550 will yield 4
     *  AB4550 will yield 0
     */
     public static int numericPrefixLength(String theString) {
         
         int aReturnValue = 0;
         
         if (theString != null) {
             // Only ASCII '0'..'9' count as digits. A string made only of digits yields its full
             // length, because the loop variable itself is the result.
             for (aReturnValue = 0; aReturnValue < theString.length(); ++aReturnValue) {
                 char aChar = theString.charAt(aReturnValue);
                 if (( aChar > '9' || aChar < '0')) {
                     break;
                 }
             }
         }
         
         return aReturnValue;
     }
    
    
    /**
     * Formats the lastAction in milliseconds elapsed from January 1,1970 UTC to ago format, ex: 1 minute ago
     * If time is more than one day, the date and time is formatted according to UIUtilities.getDefaultDateFormat() and default short time format 
     * @param lastAction in milliseconds
     * @return String in format time ago
     */
    public static String formatLastAction(long lastAction) {
       
        String ret = null;
        
        try {
            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTime().getTime();
            long pastTime = lastAction;
            
            // A future lastAction makes this negative. The epoch-based calendar then lands in
            // 1969, and the full date branch is taken.
            long elapsedTime = currentTime - pastTime;
            
            // The elapsed time is added to local midnight of 1 January 1970, so its calendar
            // fields read as a duration: 90 minutes gives hour 1, minute 30. clear() first drops
            // the milliseconds left from the current time.
            Calendar diff = Calendar.getInstance();
            diff.clear();
            diff.set(1970, 0, 1, 0, 0, 0);
            diff.setTimeInMillis(diff.getTimeInMillis() + elapsedTime);
           
            Calendar currentCalendar = (Calendar)cal.clone();
            currentCalendar.clear(Calendar.MILLISECOND);
            
            Calendar pastCalendar = Calendar.getInstance();
            pastCalendar.setTime(new Date(pastTime));
            pastCalendar.clear(Calendar.MILLISECOND);
            
            // DAY_OF_YEAR starts at 1. Day 1 means less than one whole day has elapsed, and day 2
            // means one to two days, whatever the calendar date of pastTime.
            int year   = diff.get(Calendar.YEAR);
            int month  = diff.get(Calendar.MONTH);
            int day    = diff.get(Calendar.DAY_OF_YEAR);
            int hour   = diff.get(Calendar.HOUR_OF_DAY);
            int min    = diff.get(Calendar.MINUTE);
            int sec    = diff.get(Calendar.SECOND);
            
            // Under one minute only seconds are shown. Under one hour, minutes and seconds are
            // shown. Under one day, hours and minutes are shown.
            if (year == 1970 && month == 0 && day == 1 && hour == 0 && min == 0) {
                if (sec == 1) {
                    ret = String.valueOf(sec) + " second ago";
                }
                else {
                    ret = String.valueOf(sec) + " seconds ago";
                }
            }
            else if (year == 1970 && month == 0 && day == 1 && hour == 0) {
                if (min == 1) {
                    ret = String.valueOf(min) + " minute";
                }
                else {
                    ret = String.valueOf(min) + " minutes";
                }
                
                if (sec == 1) {
                    ret += " "+String.valueOf(sec) + " second ago";
                }
                else {
                    ret += " "+String.valueOf(sec) + " seconds ago";
                }
            }
            else if (year == 1970 && month == 0 && day == 1) {
                if (hour == 1) {
                    ret = String.valueOf(hour) + " hour";
                }
                else {
                    ret = String.valueOf(hour) + " hours";
                }
                
                if (min == 1) {
                    ret += " "+String.valueOf(min) + " minute ago";
                }
                else {
                    ret += " "+String.valueOf(min) + " minutes ago";
                }
            }
            else if (year == 1970 && month == 0) {
                // "Yesterday" is decided by elapsed time, not by calendar day, so 30 hours ago
                // reads as "Yesterday".
                if (day == 2) {
                    ret = "Yesterday, "+formatTime(pastCalendar);
                }
                else {
                    ret = formatDate(pastCalendar) + ", " + formatTime(pastCalendar);
                }
            }
            else {
                // Reached for 31 days or more, and for a lastAction in the future.
                ret = formatDate(pastCalendar)+", " + formatTime(pastCalendar);
            }
        }
        catch(Exception e) {
            // Any failure is only printed to standard error, and the method then returns null.
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * The Calendar overloads return null when formatting fails, while the long overloads return
     * "".
     */
    private static final String formatDate(Calendar cal) {
        String ret = null;
        
        try { 
            ret = UIUtilities.getDefaultDateFormat().format(cal.getTime());
        }
        catch(Exception e) {
            itsLogger.error("Format error: ", e);
        }
        
        return ret;
    }

    public static String formatTime(Calendar cal) {
        String ret = null;
        
        try {
            ret = UIUtilities.getDefaultShortTimeFormat().format(cal.getTime());
        }
        catch(Exception e) {
            itsLogger.error("Format error: ", e);
        }
        
        return ret;
    }
    
    /**
     * Formats the list of associated modalities into a string of modalities separated by comma
     * @param theModalityList the list of modality names associated with worklist, may be null
     * @return the string representation of associated unique image modality list, comma separated, or null if there are none 
     */
    public static String formatModalityList(final String[] theModalityList) {
        
        StringBuilder aReturn = new StringBuilder();
        
        if(theModalityList != null) {
            
            try {
                // A capacity of twice the input length keeps the set from rehashing while it
                // fills.
                HashSet<String> aDoneList = new HashSet<String>(theModalityList.length * 2);
                
                for (String aModality : theModalityList) {
                    
                    if(aModality != null) {
                        // The first occurrence wins, so output order follows the input. Repeats
                        // and modalities the classifier reports as non-image are dropped. Example:
                        // {"CT", null, "CT", "MR"} gives "CT,MR" when both count as image
                        // modalities.
                        if(aDoneList.contains(aModality) || DICOMInstanceClassifier.isNonImageModality(aModality)) {
                            continue;
                        }
                        if(aReturn.length() > 0) {
                            aReturn.append(",");
                        }
                        
                        aReturn.append(aModality);
                        aDoneList.add(aModality);
                        
                    }
                }
            }
            catch(Exception e) {
                itsLogger.error("Format error: ", e);
            }
        }
        
         
        
        return aReturn.length() > 0 ? aReturn.toString() : null;
    }
    
    
    
    /**
     * Formats the combined explicit link information for worklist having given id from the input array of explicit links into a human readable string
     *   that explains when and who made the explicit links
     * @param theWorklistID the worklist id, to which the explicit links point to. This must not be null.
     * @param theLinks the explicitlink objects to extract the information from
     * @return the combined values of creation time, username for each link as new lines, or null if none match
     */
    public static String formatAssociationInformation(String theWorklistID, ExplicitLink[] theLinks) {
        
        // A null id fails here at once instead of silently matching no link.
        if(theWorklistID == null) {
            throw new NullPointerException("Argument theWorklistID is null");
        }
         
        if(theLinks == null || theLinks.length == 0) {
            return null;
        }
        
        // This is a StringBuffer, not a StringBuilder, because SimpleDateFormat.format appends
        // only into a StringBuffer.
        StringBuffer aReturn = new StringBuffer();
        
        for(ExplicitLink link : theLinks) {
            
            // Links for other worklists are skipped. If none match, the result is null, not "".
            if(theWorklistID.equals(link.getWorklistId())) {
                
                if(aReturn.length() > 0) {
                    aReturn.append("\n");
                }
                
                aReturn.append("Added on ");
                Date aDate = new Date(link.getCreateTime());
                // The date is formatted straight into aReturn instead of through a separate
                // string; the per-thread formatter keeps this usable from any thread.
                associationDatetimeoutFormtTL.get().format(aDate, aReturn,new FieldPosition(aReturn.length()));
                aReturn.append(" by ");
                // A link without a user name still gets a line, shown as "???".
                aReturn.append(link.getUserName() == null ? "???" : link.getUserName());
                
            }
        }
        return aReturn.length() > 0 ? aReturn.toString() : null;
    }

    public static int getErrorSeverityCode(String theErrorSeverity) {
        String aErrorSeverity = theErrorSeverity;
        int severityCode = 0;
        
        if(aErrorSeverity != null )  {
            // Surrounding blanks are ignored, so " 3 " gives 3. Null, blank or non-numeric text
            // gives 0, which cannot be told apart from a real 0.
            aErrorSeverity = aErrorSeverity.trim();
            if(aErrorSeverity.length() > 0) {
                try {
                    severityCode = Integer.parseInt(aErrorSeverity);
                }
                catch(NumberFormatException e) {
                    ;
                }
            }
        }
        
        return severityCode;
    }

}
