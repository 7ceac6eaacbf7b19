package com.zennerel.pacs.internationalization.patientdetaildisplay;

import java.util.List;
import java.util.Properties;

import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.PersonName;
import com.torvodor.util.StringUtils;

/**
 * The display of patient details in the national forms the server enables, such as the UK's.
 */
public class InternationalizationUtils
{
    /**
     * The server property listing, separated by commas, the telephone country codes that are
     * not shown, such as the site's own.
     */
    public static final String EXCLUDED_COUNTRY_CODES_PROPERTY = "Torvodor.Phone.ExcludedCountryCodes";

    private InternationalizationUtils()
    {
    }

    /**
     * Formats a DICOM person name in the UK form: the family name in capitals, a comma, the
     * given and middle names, and the prefix in brackets, e.g. "DOE, John A (Dr)".
     *
     * @return the formatted name, "" for a blank name.
     */
    public static String getPersonFormatName(String theDicomPersonName, Properties theServerProperties,
        boolean theAllowSpaceCommaSeparator)
    {
        List<DICOMPersonName> aNames = DICOMPersonNameFormat.getInstance().parseObject(theDicomPersonName, null,
            theAllowSpaceCommaSeparator);
        if (aNames == null)
        {
            return "";
        }
        PersonName aName = aNames.get(0).getSingleByte();
        StringBuilder aBuffer = new StringBuilder(StringUtils.getEmptyStringForNull(aName.getFamilyName()).toUpperCase());
        String aGivenNames = (StringUtils.getEmptyStringForNull(aName.getGivenName()) + " "
            + StringUtils.getEmptyStringForNull(aName.getMiddleName())).trim();
        if (aGivenNames.length() > 0)
        {
            aBuffer.append(aBuffer.length() > 0 ? ", " : "").append(aGivenNames);
        }
        if (!StringUtils.isNullOrEmpty(aName.getNamePrefix()))
        {
            aBuffer.append(aBuffer.length() > 0 ? " " : "").append('(').append(aName.getNamePrefix()).append(')');
        }
        return aBuffer.toString();
    }

    /**
     * @return the name in the default display form, with the DICOM component separator.
     */
    public static PersonName getDefaultDisplayNameFormat(PersonName theName)
    {
        theName.setComponentSeparator(PersonName.DICOM_COMPONENT_SEPARATOR);
        return theName;
    }

    /**
     * @return whether the country code is one of the server's excluded country codes.
     */
    public static boolean isExcludedCountryCode(String theCountryCode, Properties theServerProperties)
    {
        String anExcluded = theServerProperties == null ? null : theServerProperties.getProperty(EXCLUDED_COUNTRY_CODES_PROPERTY);
        if (theCountryCode == null || anExcluded == null)
        {
            return false;
        }
        for (String aCode : anExcluded.split(","))
        {
            if (aCode.trim().equals(theCountryCode.trim()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the non-empty parts of the address joined by ", ", e.g. "1 High St, Leeds, LS1 1AA".
     */
    public static String formatAddress(String theLine1, String theLine2, String theLine3, String theCity,
        String theState, String theCountry, String theZip)
    {
        StringBuilder aBuffer = new StringBuilder();
        for (String aPart : new String[] {theLine1, theLine2, theLine3, theCity, theState, theZip, theCountry})
        {
            if (!StringUtils.isNullOrEmpty(aPart) && aPart.trim().length() > 0)
            {
                aBuffer.append(aBuffer.length() > 0 ? ", " : "").append(aPart.trim());
            }
        }
        return aBuffer.toString();
    }
}
