package com.torvodor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static string helpers used throughout the client: null-safe tests and comparisons,
 * conversions of the text form of proxy attributes to numbers and timestamps, SQL
 * literal escaping, sortable padding and a few formatting helpers.
 */
public class StringUtils
{
    /** The empty string. */
    public static final String EMPTY_STRING = "";

    /** Number of digits of the nine's complement of a negative sort value. */
    private static final int NINE_COMPLEMENT_DIGITS = 18;

    private StringUtils()
    {
    }

    /**
     * @return true if the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String theString)
    {
        return theString == null || theString.length() == 0;
    }

    /**
     * @return the string, or the empty string for null.
     */
    public static String getEmptyStringForNull(String theString)
    {
        return theString == null ? EMPTY_STRING : theString;
    }

    /**
     * @return the string without leading and trailing white space, or null for null.
     */
    public static String trimString(String theString)
    {
        return theString == null ? null : theString.trim();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String theFirst, String theSecond)
    {
        return theFirst == null ? theSecond == null : theFirst.equals(theSecond);
    }

    /**
     * Null-safe equality ignoring case: two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String theFirst, String theSecond)
    {
        return theFirst == null ? theSecond == null : theFirst.equalsIgnoreCase(theSecond);
    }

    /**
     * @return true if the string is not empty and holds only the digits 0 to 9.
     */
    public static boolean isDigitString(String theString)
    {
        if (isNullOrEmpty(theString))
        {
            return false;
        }
        for (int i = 0; i < theString.length(); i++)
        {
            char aChar = theString.charAt(i);
            if (aChar < '0' || aChar > '9')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the escape character before every occurrence of the character to escape.
     * With the single quote as both characters this doubles the quotes of an SQL literal.
     */
    public static String escape(String theString, char theCharToEscape, char theEscapeChar)
    {
        if (theString == null || theString.indexOf(theCharToEscape) < 0)
        {
            return theString;
        }
        StringBuilder aBuffer = new StringBuilder(theString.length() + 8);
        for (int i = 0; i < theString.length(); i++)
        {
            char aChar = theString.charAt(i);
            if (aChar == theCharToEscape)
            {
                aBuffer.append(theEscapeChar);
            }
            aBuffer.append(aChar);
        }
        return aBuffer.toString();
    }

    /**
     * Replaces every occurrence of the literal text theOld by theNew.
     */
    public static String replace(String theString, String theOld, String theNew)
    {
        if (theString == null || isNullOrEmpty(theOld))
        {
            return theString;
        }
        int anIndex = theString.indexOf(theOld);
        if (anIndex < 0)
        {
            return theString;
        }
        String aNew = theNew == null ? EMPTY_STRING : theNew;
        StringBuilder aBuffer = new StringBuilder(theString.length() + 16);
        int aStart = 0;
        while (anIndex >= 0)
        {
            aBuffer.append(theString, aStart, anIndex).append(aNew);
            aStart = anIndex + theOld.length();
            anIndex = theString.indexOf(theOld, aStart);
        }
        aBuffer.append(theString, aStart, theString.length());
        return aBuffer.toString();
    }

    /**
     * Splits the string at any of the delimiter characters; empty tokens are dropped.
     * @return the tokens, an empty array for null.
     */
    public static String[] split(String theString, String theDelimiters)
    {
        if (theString == null)
        {
            return new String[0];
        }
        StringTokenizer aTokenizer = new StringTokenizer(theString, theDelimiters);
        List<String> aList = new ArrayList<String>();
        while (aTokenizer.hasMoreTokens())
        {
            aList.add(aTokenizer.nextToken());
        }
        return aList.toArray(new String[aList.size()]);
    }

    /**
     * @return the int value of the text, 0 for null or empty text.
     * @throws NumberFormatException for text that is not a number.
     */
    public static int stringToInt(String theString)
    {
        return isBlank(theString) ? 0 : Integer.parseInt(theString.trim());
    }

    /**
     * @return the long value of the text, 0 for null or empty text.
     * @throws NumberFormatException for text that is not a number.
     */
    public static long stringToLong(String theString)
    {
        return isBlank(theString) ? 0L : Long.parseLong(theString.trim());
    }

    /**
     * @return the float value of the text, 0 for null or empty text.
     * @throws NumberFormatException for text that is not a number.
     */
    public static float stringToFloat(String theString)
    {
        return isBlank(theString) ? 0f : Float.parseFloat(theString.trim());
    }

    /**
     * @return true for "true", "yes" or "on" and false for "false", "no" or "off" in any case
     * (callers pass such defaults), false for null or empty text.
     * @throws IllegalArgumentException for any other text.
     */
    public static boolean stringToBoolean(String theString)
    {
        if (isBlank(theString))
        {
            return false;
        }
        String aValue = theString.trim();
        if (aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("yes") || aValue.equalsIgnoreCase("on"))
        {
            return true;
        }
        if (aValue.equalsIgnoreCase("false") || aValue.equalsIgnoreCase("no") || aValue.equalsIgnoreCase("off"))
        {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + theString);
    }

    /**
     * Parses the Timestamp.toString() form, yyyy-mm-dd hh:mm:ss[.fffffffff].
     * @return the timestamp, null for null or empty text.
     */
    public static Timestamp stringToTimestamp(String theString)
    {
        return isBlank(theString) ? null : Timestamp.valueOf(theString.trim());
    }

    /**
     * Parses the Timestamp.toString() form into a Date.
     * @return the date, null for null or empty text.
     */
    public static Date timestampStringToDate(String theString)
    {
        Timestamp aTimestamp = stringToTimestamp(theString);
        return aTimestamp == null ? null : new Date(aTimestamp.getTime());
    }

    /**
     * Formats a date in the Timestamp.toString() form read back by timestampStringToDate.
     * @return the text, null for a null date.
     */
    public static String dateToTimestampString(Date theDate)
    {
        return theDate == null ? null : new Timestamp(theDate.getTime()).toString();
    }

    /**
     * Pads the decimal form of the value with zeros on the left to the given width; the
     * minus sign of a negative value stays in front.
     */
    public static String leadingZeros(long theValue, int theWidth)
    {
        String aDigits = Long.toString(Math.abs(theValue));
        if (theValue == Long.MIN_VALUE)
        {
            aDigits = Long.toString(theValue).substring(1);
        }
        String aSign = theValue < 0 ? "-" : EMPTY_STRING;
        StringBuilder aBuffer = new StringBuilder(theWidth);
        aBuffer.append(aSign);
        for (int i = aSign.length() + aDigits.length(); i < theWidth; i++)
        {
            aBuffer.append('0');
        }
        return aBuffer.append(aDigits).toString();
    }

    /**
     * The sortable form of a negative value: a minus sign followed by the nine's complement
     * of its magnitude over a fixed number of digits, so that once padded by leadingZeros
     * the more negative value sorts first and every negative one sorts before the positive ones.
     * A value that is not negative is returned as is.
     */
    public static String getNineComplement(long theValue)
    {
        if (theValue >= 0)
        {
            return Long.toString(theValue);
        }
        String aDigits = leadingZeros(-theValue, NINE_COMPLEMENT_DIGITS);
        StringBuilder aBuffer = new StringBuilder(NINE_COMPLEMENT_DIGITS + 1).append('-');
        for (int i = 0; i < aDigits.length(); i++)
        {
            aBuffer.append((char) ('9' - aDigits.charAt(i) + '0'));
        }
        return aBuffer.toString();
    }

    /**
     * Joins the items into a sentence: "a", "a and b", "a, b and c" (or with "or").
     */
    public static String conjunctionSentenceBuilder(List<String> theItems, boolean theUseAnd)
    {
        String aConjunction = theUseAnd ? " and " : " or ";
        StringBuilder aBuffer = new StringBuilder();
        int aSize = theItems == null ? 0 : theItems.size();
        for (int i = 0; i < aSize; i++)
        {
            if (i > 0)
            {
                aBuffer.append(i == aSize - 1 ? aConjunction : ", ");
            }
            aBuffer.append(theItems.get(i));
        }
        return aBuffer.toString();
    }

    /**
     * @return the value as 8 upper case hexadecimal digits, e.g. 00100010 for a DICOM tag.
     */
    public static String toHexString(int theValue)
    {
        String aHex = Integer.toHexString(theValue).toUpperCase();
        return "00000000".substring(aHex.length()) + aHex;
    }

    /**
     * @return the digest of the UTF-8 bytes of the string with the named algorithm, e.g. "MD5".
     */
    public static byte[] digest(String theString, String theAlgorithm) throws NoSuchAlgorithmException
    {
        MessageDigest aDigest = MessageDigest.getInstance(theAlgorithm);
        return aDigest.digest(theString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Escapes the characters that have a meaning in HTML and XHTML text.
     */
    public static String escapeHTMLCharsX(String theString)
    {
        if (theString == null)
        {
            return null;
        }
        StringBuilder aBuffer = new StringBuilder(theString.length() + 16);
        for (int i = 0; i < theString.length(); i++)
        {
            char aChar = theString.charAt(i);
            switch (aChar)
            {
                case '&': aBuffer.append("&amp;"); break;
                case '<': aBuffer.append("&lt;"); break;
                case '>': aBuffer.append("&gt;"); break;
                case '"': aBuffer.append("&quot;"); break;
                case '\'': aBuffer.append("&#39;"); break;
                default: aBuffer.append(aChar);
            }
        }
        return aBuffer.toString();
    }

    private static boolean isBlank(String theString)
    {
        return theString == null || theString.trim().length() == 0;
    }

    /**
     * A string value guarded by its own monitor.
     */
    public static class SynchronizedString
    {
        private String itsString;

        public SynchronizedString(String theString)
        {
            itsString = theString;
        }

        public synchronized String getString()
        {
            return itsString;
        }

        public synchronized void setString(String theString)
        {
            itsString = theString;
        }
    }
}
