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
     * @param theDisplayForm whether to give the form shown to users: the family name, then a
     *        comma and the prefix, given name, middle name and suffix separated by spaces,
     *        leaving out the empty ones, e.g. "DOE, DR JOHN A JR".
     * @return the display form, or else the same as toString().
     */
    public String toString(boolean theDisplayForm)
    {
        if (!theDisplayForm)
        {
            return toString();
        }
        String[] aComponents = getComponents();
        StringBuilder aRest = new StringBuilder();
        for (String aComponent : new String[] {aComponents[3], aComponents[1], aComponents[2], aComponents[4]})
        {
            if (aComponent.length() > 0)
            {
                aRest.append(aRest.length() > 0 ? " " : "").append(aComponent);
            }
        }
        if (aComponents[0].length() == 0)
        {
            return aRest.toString();
        }
        return aRest.length() == 0 ? aComponents[0] : aComponents[0] + ", " + aRest;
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
