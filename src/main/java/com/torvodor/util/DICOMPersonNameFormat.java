package com.torvodor.util;

import java.text.ParsePosition;
import java.util.List;
import java.util.Vector;

/**
 * Parses DICOM PN (Person Name) values into DICOMPersonNames, and formats them for display.
 * A value may hold several names separated by "\"; each name holds up to three component
 * groups separated by "=", each group up to five components separated by "^".
 */
public class DICOMPersonNameFormat
{
    private static final DICOMPersonNameFormat itsInstance = new DICOMPersonNameFormat();

    private DICOMPersonNameFormat()
    {
    }

    public static DICOMPersonNameFormat getInstance()
    {
        return itsInstance;
    }

    /**
     * Parses the names of a PN value.
     *
     * @param theSource the PN value.
     * @param thePosition where to start in theSource, and on return where parsing stopped; null
     *        to parse all of it.
     * @param theAllowSpaceCommaSeparator whether a name without "^" may separate its components
     *        by a comma ("DOE, JOHN A": the family name before the comma, then the given and
     *        middle names separated by spaces) or by spaces ("DOE JOHN A").
     * @return a Vector of the names, or null if the value is null or blank.
     */
    public List<DICOMPersonName> parseObject(String theSource, ParsePosition thePosition, boolean theAllowSpaceCommaSeparator)
    {
        if (theSource == null)
        {
            return null;
        }
        int aStart = thePosition == null ? 0 : thePosition.getIndex();
        String aSource = theSource.substring(Math.min(aStart, theSource.length()));
        if (thePosition != null)
        {
            thePosition.setIndex(theSource.length());
        }
        if (aSource.trim().length() == 0)
        {
            return null;
        }
        Vector<DICOMPersonName> aNames = new Vector<DICOMPersonName>();
        for (String aValue : aSource.split("\\\\", -1))
        {
            String[] aGroups = aValue.split(DICOMPersonName.GROUP_SEPARATOR, -1);
            DICOMPersonName aName = new DICOMPersonName();
            aName.setSingleByte(parseGroup(aGroups[0], theAllowSpaceCommaSeparator));
            if (aGroups.length > 1)
            {
                aName.setIdeographic(parseGroup(aGroups[1], false));
            }
            if (aGroups.length > 2)
            {
                aName.setPhonetic(parseGroup(aGroups[2], false));
            }
            aNames.add(aName);
        }
        return aNames;
    }

    private static PersonName parseGroup(String theGroup, boolean theAllowSpaceCommaSeparator)
    {
        String[] aComponents;
        String aGroup = theGroup.trim();
        if (aGroup.contains(PersonName.DICOM_COMPONENT_SEPARATOR) || !theAllowSpaceCommaSeparator)
        {
            aComponents = aGroup.split("\\^", -1);
        }
        else
        {
            int aComma = aGroup.indexOf(',');
            if (aComma >= 0)
            {
                String[] aRest = splitSpaces(aGroup.substring(aComma + 1), 4);
                aComponents = new String[aRest.length + 1];
                aComponents[0] = aGroup.substring(0, aComma);
                System.arraycopy(aRest, 0, aComponents, 1, aRest.length);
            }
            else
            {
                aComponents = splitSpaces(aGroup, 5);
            }
        }
        PersonName aName = new PersonName();
        aName.setFamilyName(component(aComponents, 0));
        aName.setGivenName(component(aComponents, 1));
        aName.setMiddleName(component(aComponents, 2));
        aName.setNamePrefix(component(aComponents, 3));
        aName.setNameSuffix(component(aComponents, 4));
        return aName;
    }

    /**
     * Splits at runs of spaces into at most theLimit parts, the last one taking the rest.
     */
    private static String[] splitSpaces(String theText, int theLimit)
    {
        String aText = theText.trim();
        return aText.length() == 0 ? new String[0] : aText.split("\\s+", theLimit);
    }

    private static String component(String[] theComponents, int theIndex)
    {
        return theIndex < theComponents.length ? theComponents[theIndex].trim() : "";
    }

    /**
     * Formats the single-byte group of a PN value for display, see PersonName.toString(true):
     * "DOE^JOHN^A^DR^JR" is displayed as "DOE, DR JOHN A JR".
     *
     * @return the display name, "" for a null or blank value.
     */
    public static String getDisplayName(String thePersonName)
    {
        List<DICOMPersonName> aNames = getInstance().parseObject(thePersonName, null, false);
        if (aNames == null)
        {
            return "";
        }
        return aNames.get(0).getSingleByte().toString(true);
    }
}
