package com.torvodor.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This utility will read and sort a file that contains delimited data.
 * The caller can use this class to read the file into a in memory List where each element 
 * represents
 * a line in the file and this element itself is a list of string values.
 * At the time of reading it also gives the caller an option to sort the file content based
 * on a list of sort indexes which specify the column it should sort upon, and no. of indexes
 * equal to the no. of columns on which it should sort the data.
 */
public class DelimitedFileReadAndSortUtil
{

    /**
     * The Logger.
     */
    private static final Logger itsLogger = Logger
        .getLogger(DelimitedFileReadAndSortUtil.class);

    /**
     * Any order value other than SORT_ASCENDING sorts descending.
     */
    public static final int SORT_ASCENDING = 0;
    public static final int SORT_DESENDING = 1;

    /**
     * The name and path of the file.
     */
    private final String itsFileNameAndPath;

    /**
     * The delimiter which delimits the data in each row of the file.
     */
    private final String itsFileDelimiter;
    
    private final FileReader itsFileReader;
    
    private final BufferedReader itsBufferedReader;

    /**
     * Defines a list containing the index of the columns to be read from the delimited
     * file. These indexes are based on zero based like an array.
     */
    private List<Integer> itsIndexesOfColumnsToRead = null;

    /**
     * The in memory list which represents the actual records of the file.
     */
    private List<List<String>> itsList = new ArrayList<List<String>>(10);
    
    /**
     * List of characters to remove from the read column values.
     */
    private List<Character> itsEscapeCharList = new ArrayList<Character>(5);

    /**
     * Constructor.
     * 
     * @param theFileNameAndPath
     *            the file name with specified path.
     * @param theFileDelimiter
     *            the delimiter that delimits the data in each row of the file.
     * @param theCharsToEscape
     *            the characters to remove from the read column values.
     * @throws FileNotFoundException  if the source config file cannot be found
     */
    public DelimitedFileReadAndSortUtil(String theFileNameAndPath, String theFileDelimiter,
        List<Character>theCharsToEscape) throws FileNotFoundException
    {
        // The file is opened at construction and stays open until readFileWithSorting runs, so a
        // missing file fails here with FileNotFoundException. The delimiter may be any non-null
        // string, and a null escape list means nothing is removed.
        if (theFileNameAndPath == null || theFileNameAndPath.trim().length() == 0)
        {
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("The file name and path is null or empty.");
            }
            throw new IllegalArgumentException("File name and path is null");
        }
        if (theFileDelimiter == null)
        {
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("The delimiter is null.");
            }
            throw new IllegalArgumentException("Delimiter value is null");
        }
        this.itsFileNameAndPath = theFileNameAndPath;
        this.itsFileDelimiter = theFileDelimiter;
        this.itsEscapeCharList = theCharsToEscape;
        itsFileReader = new FileReader(itsFileNameAndPath);
        itsBufferedReader = new BufferedReader(itsFileReader);
    }

    
    public DelimitedFileReadAndSortUtil(String theFileNameAndPath, String theFileDelimiter,
        List<Integer> theColumnsToRead, List<Character> theCharsToEscape) throws FileNotFoundException
    {
        this(theFileNameAndPath, theFileDelimiter, theCharsToEscape);
        // A null column list is rejected, while an empty one means all columns are read.
        if (theColumnsToRead != null)
        {
            itsIndexesOfColumnsToRead = theColumnsToRead;
        }
        else
        {
            throw new IllegalArgumentException("The columns to read is null");
        }

    }
    /**
     * This will read the file, sort the file content and return it as an in memory list.
     * 
     * @param theSortIndexes
     *            the indexes of the list which has to be sorted. This also dictates the
     *            order of the sorting with reference to the order of this list.
     * @param theOrder
     *            the order of the sorting , can be ascending or descending. Mention the
     *            corresponding constants from this class itself.
     * @return the records of the file, each as a list of column values.
     * @throws IOException if the file reader cannot be closed.
     */
    public List<List<String>> readFileWithSorting(final List<Integer> theSortIndexes,
       final int theOrder) throws IOException
    {
        String aLine;
        
        boolean aReadAll = true;
        // An empty column list behaves like none: every column of each line is kept as split,
        // without trimming or character removal.
        if (itsIndexesOfColumnsToRead != null && itsIndexesOfColumnsToRead.size() > 0)
        {
            aReadAll = false;
        }

        try
        {
            while ((aLine = itsBufferedReader.readLine()) != null)
            {
                // Lines that are empty or only whitespace produce no record.
                if (!aLine.trim().equals(""))
                {
                    // The delimiter is used as a regular expression, and trailing empty fields are
                    // dropped, so with "," the line "a,b,," yields [a, b]. A selected column past
                    // the end of a short line throws, which ends the read.
                    List<String> aList = Arrays.asList(aLine.split(itsFileDelimiter));
                    if (aReadAll)
                    {
                        itsList.add(aList);
                    }
                    else
                    {
                        List<String> aColumnsContent = new ArrayList<String>(
                            itsIndexesOfColumnsToRead.size());
                        for (Integer anIndex: itsIndexesOfColumnsToRead)
                        {
                            String aString = aList.get(anIndex.intValue());
                            if (aString == null)
                            {
                                aString = "";
                            }
                            else
                            {
                                // Trimming happens before removal, so with '"' and ';' listed,
                                // "abc;" in quotes becomes abc, while a quoted " x " keeps its
                                // inner spaces.
                                aString = escapeSpecialCharacters(aString);
                            }
                            aColumnsContent.add(aString);
                        }
                        itsList.add(aColumnsContent);
                    }
                }
            }

            if (theSortIndexes != null && theSortIndexes.size() > 0)
            {
                Collections.sort(itsList, new Comparator<List<String>>()
                {
                    int anInt = 0;

                    @Override
                    public int compare(List<String> theList1,
                        List<String> theList2)
                    {
                        // Sort indexes refer to positions in each stored row, not to file columns.
                        // In main, columns 0, 1, 3 and 4 are read, so sort indexes 1 and 2 mean
                        // file columns 1 and 3.
                        int aSortIndex = theSortIndexes.get(this.anInt).intValue();
                        String aString1 = theList1.get(aSortIndex);
                        String aString2 = theList2.get(aSortIndex);

                        // Columns are compared in sort index order, ignoring case, and the first
                        // one that differs decides. That result is negated for any order other
                        // than SORT_ASCENDING. anInt is set back to 0 before a result is returned,
                        // so the next comparison starts at the first sort index.
                        int aComparision = aString1.compareToIgnoreCase(aString2);

                        if (aComparision == 0)
                        {
                            this.anInt++;
                            if (this.anInt < theSortIndexes.size())
                            {
                                return compare(theList1, theList2);
                            }
                            else
                            {
                                this.anInt = 0;
                                return 0;
                            }
                        }
                        else
                        {
                            this.anInt = 0;
                            return (theOrder == SORT_ASCENDING) ? aComparision
                                : (-aComparision);
                        }
                    }
                });
            }
        }

        catch (Exception anException)
        {
            // Any failure while reading or sorting is logged at debug level only, and the records
            // gathered up to that point are returned.
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("Exception while processing the input file", anException);
            }
            
        }
        finally
        {
            // This closes the file the constructor opened, so an instance serves one read. itsList
            // is kept and is the list returned on every call.
            if (itsFileReader != null)
                itsFileReader.close();
        }

        return itsList;
    }
    
    
    public List<List<String>> readFileWithoutSorting() throws IOException
    {
        // A null sort list skips sorting, so the order argument is not used.
        return readFileWithSorting(null, -1);
    }

    /**
     * This method removes any unwanted escape characters found in the input string.
     * 
     * @param theString the input string to format.
     * @return the string with all the special characters removed from it and returned back.
     * @throws IllegalArgumentException if the input string is null.     
     */
    private String escapeSpecialCharacters(String theString)
    {
        if (theString == null)
        {
            throw new IllegalArgumentException("The input string is null");
        }
        //check for unwanted chars and remove them.
        theString = theString.trim();
        // With a null or empty escape list the value is only trimmed.
        if (theString.length() == 0 || itsEscapeCharList == null ||
            itsEscapeCharList.size() == 0)
        {
            return theString;
        }
        
        StringBuilder aResult = new StringBuilder();
        StringCharacterIterator anIterator = new StringCharacterIterator(theString);
        char aChar = anIterator.current();
        while (aChar != CharacterIterator.DONE)
        {
            boolean aToKeep = true;
            for (Character aCharToEscape : itsEscapeCharList)
            {
                if (aChar == aCharToEscape.charValue())
                {
                    aToKeep = false;
                    break;
                }
            }
            if (aToKeep)
            {
                aResult.append(aChar);
            }
            aChar = anIterator.next();
        }
        return aResult.toString();
    }

    public static void main(String[] args)
    {
        try
        {
            List<Integer> anIndexList = new ArrayList<Integer>(4);
            anIndexList.add(Integer.valueOf(0));
            anIndexList.add(Integer.valueOf(1));
            anIndexList.add(Integer.valueOf(3));
            anIndexList.add(Integer.valueOf(4));
            
            List<Character> aCharsToEscapeList = new ArrayList<Character>(2);
            aCharsToEscapeList.add('"');
            aCharsToEscapeList.add(';');
            
            DelimitedFileReadAndSortUtil aUtil = new DelimitedFileReadAndSortUtil(
                "D:/DevPhoenix/Source/StaticDeploymentData/TORVODOR2/config/DICOM.dct", ",",
            anIndexList, aCharsToEscapeList);
            List<Integer> aSortIndexes = new ArrayList<Integer>(3);
            aSortIndexes.add(Integer.valueOf(1));
            aSortIndexes.add(Integer.valueOf(2));
            List<List<String>> aList = aUtil.readFileWithSorting(aSortIndexes, SORT_ASCENDING);

            // At most the first 200 records are printed.
            for (int aIndex = 0; aIndex < 200 && aIndex < aList.size(); aIndex++)
            {
                List<String> anArray = aList.get(aIndex);
                StringBuilder aString = new StringBuilder();
                for (int anotherIndex = 0; anotherIndex < anArray.size(); anotherIndex++)
                {
                    aString.append(anArray.get(anotherIndex) + " ");
                }
                System.out.println("The record at index " + aIndex + " is: " + aString);
            }
        }
        catch (FileNotFoundException anException)
        {
            anException.printStackTrace();
            System.out.println("File not found");
        }
        catch (IOException anException)
        {
            anException.printStackTrace();
            System.out.println("File cannot be read");
        }
    }

}
