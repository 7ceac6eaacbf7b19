package com.torvodor.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Encodes text for URLs in the application/x-www-form-urlencoded form, with the UTF-8 charset.
 */
public class URLEncoderUTF8
{
    private URLEncoderUTF8()
    {
    }

    /**
     * @return the encoded text, "" for null.
     */
    public static String encode(String theString)
    {
        return theString == null ? "" : URLEncoder.encode(theString, StandardCharsets.UTF_8);
    }

    /**
     * Encodes the names and values of a query string, "a=b c&amp;d=e" giving "a=b+c&amp;d=e";
     * a leading "?" stays.
     */
    public static String getEncodedUrlArguments(String theArguments)
    {
        if (theArguments == null)
        {
            return null;
        }
        StringBuilder aBuffer = new StringBuilder(theArguments.length() + 16);
        String anArguments = theArguments;
        if (anArguments.startsWith("?"))
        {
            aBuffer.append('?');
            anArguments = anArguments.substring(1);
        }
        String[] aPairs = anArguments.split("&", -1);
        for (int i = 0; i < aPairs.length; i++)
        {
            if (i > 0)
            {
                aBuffer.append('&');
            }
            int anEquals = aPairs[i].indexOf('=');
            if (anEquals < 0)
            {
                aBuffer.append(encode(aPairs[i]));
            }
            else
            {
                aBuffer.append(encode(aPairs[i].substring(0, anEquals))).append('=')
                    .append(encode(aPairs[i].substring(anEquals + 1)));
            }
        }
        return aBuffer.toString();
    }

    /**
     * @return the query string of the map's names and values, encoded and joined by "&amp;".
     */
    public static String getEncodedUrlArguments(Map<String, String> theArguments)
    {
        StringBuilder aBuffer = new StringBuilder();
        for (Map.Entry<String, String> anEntry : theArguments.entrySet())
        {
            if (aBuffer.length() > 0)
            {
                aBuffer.append('&');
            }
            aBuffer.append(encode(anEntry.getKey())).append('=').append(encode(anEntry.getValue()));
        }
        return aBuffer.toString();
    }
}
