package com.torvodor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads lines of separated values. A value may be quoted with double quotes, in which case it
 * may hold the separator and line breaks, and a doubled quote stands for one quote.
 */
public class CSVReader
{
    private static final char QUOTE = '"';

    private final BufferedReader itsReader;

    private final char itsSeparator;

    public CSVReader(Reader theReader, char theSeparator)
    {
        itsReader = new BufferedReader(theReader);
        itsSeparator = theSeparator;
    }

    /**
     * @return the values of the next line, or null at the end of the input.
     */
    public String[] readNext() throws IOException
    {
        String aLine = itsReader.readLine();
        if (aLine == null)
        {
            return null;
        }
        List<String> aValues = new ArrayList<String>();
        StringBuilder aValue = new StringBuilder();
        boolean aQuoted = false;
        while (true)
        {
            for (int i = 0; i < aLine.length(); i++)
            {
                char aChar = aLine.charAt(i);
                if (aQuoted)
                {
                    if (aChar == QUOTE && i + 1 < aLine.length() && aLine.charAt(i + 1) == QUOTE)
                    {
                        aValue.append(QUOTE);
                        i++;
                    }
                    else if (aChar == QUOTE)
                    {
                        aQuoted = false;
                    }
                    else
                    {
                        aValue.append(aChar);
                    }
                }
                else if (aChar == QUOTE)
                {
                    aQuoted = true;
                }
                else if (aChar == itsSeparator)
                {
                    aValues.add(aValue.toString());
                    aValue.setLength(0);
                }
                else
                {
                    aValue.append(aChar);
                }
            }
            if (!aQuoted)
            {
                break;
            }
            // A quoted value goes on over the line break.
            aLine = itsReader.readLine();
            if (aLine == null)
            {
                break;
            }
            aValue.append('\n');
        }
        aValues.add(aValue.toString());
        return aValues.toArray(new String[aValues.size()]);
    }
}
