package com.zennerel.pacs.internationalization.patientdetaildisplay;

/**
 * The values of the DICOM Patient's Sex attribute and how they are shown.
 */
public enum SexName
{
    M("Male"), F("Female"), O("Other"), NK("Not Known");

    private final String itsSexDescription;

    private SexName(String theSexDescription)
    {
        itsSexDescription = theSexDescription;
    }

    public String getSexDescription()
    {
        return itsSexDescription;
    }
}
