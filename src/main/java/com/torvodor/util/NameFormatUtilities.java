package com.torvodor.util;

import java.text.Normalizer;

/**
 * Formatting of names and other text: XML escaping, and the normalized form of names that
 * searches compare, in which accented Latin-1 letters are mapped to plain ones, letters are
 * upper case, and (except for normalizeExceptPunctuation) only letters and digits remain.
 * For example "Doe^Jöhn-Paul" is normalized to "DOEJOHNPAUL".
 */
public class NameFormatUtilities
{
    private NameFormatUtilities()
    {
    }

    /**
     * Escapes the XML special characters; see XMLUtils.escapeXMLChars.
     * @return the escaped text, "" for null.
     */
    public static String escapeXMLChars(String theString)
    {
        return XMLUtils.escapeXMLChars(theString);
    }

    /**
     * Escapes the XML special characters; see XMLUtils.escapeXMLCharsX.
     * @return the escaped text, "" for null.
     */
    public static String escapeXMLCharsX(String theString)
    {
        return XMLUtils.escapeXMLCharsX(theString);
    }

    /**
     * Maps the accented letters of Latin-1 to their plain letters, e.g. "José Müller" to
     * "Jose Muller", and the ligatures and special letters to their usual spelling, e.g.
     * "ß" to "ss". Other characters stay as they are.
     * @return the mapped text, null for null.
     */
    public static String mapLatin1Chars(String theString)
    {
        if (theString == null)
        {
            return null;
        }
        StringBuilder aBuffer = new StringBuilder(theString.length());
        for (int i = 0; i < theString.length(); i++)
        {
            char aChar = theString.charAt(i);
            if (aChar < '\u00C0' || aChar > '\u00FF')
            {
                aBuffer.append(aChar);
                continue;
            }
            switch (aChar)
            {
                case '\u00C6': aBuffer.append("AE"); break;
                case '\u00E6': aBuffer.append("ae"); break;
                case '\u00D0': aBuffer.append('D'); break;
                case '\u00F0': aBuffer.append('d'); break;
                case '\u00D8': aBuffer.append('O'); break;
                case '\u00F8': aBuffer.append('o'); break;
                case '\u00DE': aBuffer.append("TH"); break;
                case '\u00FE': aBuffer.append("th"); break;
                case '\u00DF': aBuffer.append("ss"); break;
                default:
                    // The first character of the canonical decomposition is the base letter;
                    // the multiplication and division signs have none and stay.
                    aBuffer.append(Normalizer.normalize(String.valueOf(aChar), Normalizer.Form.NFD).charAt(0));
            }
        }
        return aBuffer.toString();
    }

    /**
     * @return the normalized form of the text: "" for null.
     */
    public static String normalize(String theString)
    {
        if (theString == null)
        {
            return "";
        }
        String aMapped = mapLatin1Chars(theString).toUpperCase();
        StringBuilder aBuffer = new StringBuilder(aMapped.length());
        for (int i = 0; i < aMapped.length(); i++)
        {
            char aChar = aMapped.charAt(i);
            if (Character.isLetterOrDigit(aChar))
            {
                aBuffer.append(aChar);
            }
        }
        return aBuffer.toString();
    }

    /**
     * @return the normalized form of the text, or the text itself when it is null or empty.
     */
    public static String normalizeExceptNullAndEmpty(String theString)
    {
        return StringUtils.isNullOrEmpty(theString) ? theString : normalize(theString);
    }

    /**
     * @return the text with accented letters mapped and in upper case, its punctuation and
     *         spaces kept; "" for null.
     */
    public static String normalizeExceptPunctuation(String theString)
    {
        return theString == null ? "" : mapLatin1Chars(theString).toUpperCase();
    }
}
