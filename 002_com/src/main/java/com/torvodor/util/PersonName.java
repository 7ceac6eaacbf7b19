package com.torvodor.util;

/**
 * One component group of a person name: family name, given name, middle name, prefix and
 * suffix, in that order, as DICOM writes them separated by "^" ("DOE^JOHN^A^DR^JR").
 */
public class PersonName
{
    /** The DICOM separator of the name components. */
    public static final String DICOM_COMPONENT_SEPARATOR = "^";

    private String itsFamilyName;
    private String itsGivenName;
    private String itsMiddleName;
    private String itsNamePrefix;
    private String itsNameSuffix;
    private String itsComponentSeparator = DICOM_COMPONENT_SEPARATOR;

    public String getFamilyName()
    {
        return itsFamilyName;
    }

    public void setFamilyName(String theFamilyName)
    {
        itsFamilyName = theFamilyName;
    }

    public String getGivenName()
    {
        return itsGivenName;
    }

    public void setGivenName(String theGivenName)
    {
        itsGivenName = theGivenName;
    }

    public String getMiddleName()
    {
        return itsMiddleName;
    }

    public void setMiddleName(String theMiddleName)
    {
        itsMiddleName = theMiddleName;
    }

    public String getNamePrefix()
    {
        return itsNamePrefix;
    }

    public void setNamePrefix(String theNamePrefix)
    {
        itsNamePrefix = theNamePrefix;
    }

    public String getNameSuffix()
    {
        return itsNameSuffix;
    }

    public void setNameSuffix(String theNameSuffix)
    {
        itsNameSuffix = theNameSuffix;
    }

    public String getComponentSeparator()
    {
        return itsComponentSeparator;
    }

    /**
     * Sets the text that toString() puts between the components.
     */
    public void setComponentSeparator(String theComponentSeparator)
    {
        itsComponentSeparator = theComponentSeparator;
    }

    /**
     * @return the five components, null ones as "".
     */
    String[] getComponents()
    {
        return new String[] {StringUtils.getEmptyStringForNull(itsFamilyName), StringUtils.getEmptyStringForNull(itsGivenName),
            StringUtils.getEmptyStringForNull(itsMiddleName), StringUtils.getEmptyStringForNull(itsNamePrefix),
            StringUtils.getEmptyStringForNull(itsNameSuffix)};
    }

    /**
     * @return whether each component equals the other name's ignoring case, null being "".
     */
    public boolean equalsIgnoreCase(PersonName theOther)
    {
        if (theOther == null)
        {
            return false;
        }
        String[] aComponents = getComponents();
        String[] anOtherComponents = theOther.getComponents();
        for (int i = 0; i < aComponents.length; i++)
        {
            if (!aComponents[i].equalsIgnoreCase(anOtherComponents[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the components joined by the component separator, the empty ones at the end left
     *         off: "DOE^JOHN" for a family and a given name.
     */
    public String toString()
    {
        String[] aComponents = getComponents();
        int aCount = aComponents.length;
        while (aCount > 0 && aComponents[aCount - 1].length() == 0)
        {
            aCount--;
        }
        StringBuilder aBuffer = new StringBuilder();
        for (int i = 0; i < aCount; i++)
        {
            if (i > 0)
            {
                aBuffer.append(itsComponentSeparator);
            }
            aBuffer.append(aComponents[i]);
        }
        return aBuffer.toString();
    }
}
