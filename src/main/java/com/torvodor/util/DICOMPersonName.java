package com.torvodor.util;

/**
 * A DICOM PN (Person Name) value: up to three component groups separated by "=", the
 * single-byte (alphabetic) name, its ideographic and its phonetic representation,
 * e.g. "Yamada^Tarou" followed by "=" and the ideographic and phonetic groups.
 */
public class DICOMPersonName
{
    /** The DICOM separator of the component groups. */
    public static final String GROUP_SEPARATOR = "=";

    private PersonName itsSingleByte;
    private PersonName itsIdeographic;
    private PersonName itsPhonetic;

    public PersonName getSingleByte()
    {
        return itsSingleByte;
    }

    public void setSingleByte(PersonName theSingleByte)
    {
        itsSingleByte = theSingleByte;
    }

    public PersonName getIdeographic()
    {
        return itsIdeographic;
    }

    public void setIdeographic(PersonName theIdeographic)
    {
        itsIdeographic = theIdeographic;
    }

    public PersonName getPhonetic()
    {
        return itsPhonetic;
    }

    public void setPhonetic(PersonName thePhonetic)
    {
        itsPhonetic = thePhonetic;
    }

    /**
     * @return the whole PN value.
     */
    public String toString()
    {
        return toString(true, true);
    }

    /**
     * @param theSingleByte whether to write the single-byte group.
     * @param theMultiByte whether to write the ideographic and phonetic groups.
     * @return the PN value of the chosen groups, the empty groups at the end left off.
     */
    public String toString(boolean theSingleByte, boolean theMultiByte)
    {
        String[] aGroups = {theSingleByte ? groupText(itsSingleByte) : "",
            theMultiByte ? groupText(itsIdeographic) : "", theMultiByte ? groupText(itsPhonetic) : ""};
        int aCount = aGroups.length;
        while (aCount > 0 && aGroups[aCount - 1].length() == 0)
        {
            aCount--;
        }
        StringBuilder aBuffer = new StringBuilder();
        for (int i = 0; i < aCount; i++)
        {
            if (i > 0)
            {
                aBuffer.append(GROUP_SEPARATOR);
            }
            aBuffer.append(aGroups[i]);
        }
        return aBuffer.toString();
    }

    private static String groupText(PersonName theName)
    {
        return theName == null ? "" : theName.toString();
    }
}
