/*
 * Holds the teaching-file tags of a study as private fields that are exposed only through getters.
 * Nothing in this class assigns the fields, so each getter returns null unless the fields are
 * filled from outside the class.
 */
package com.torvodor.models;

/**
 * The teaching file tags of a study.
 */
public class TeachingTag
{
    private String accrediation;
    private String bodyPart;
    private String notableStructure;
    private String other;
    /**
     * Boxed Float, so a missing rank reads as null rather than 0; unboxing it when null throws.
     */
    private Float qualityRank;
    private String secondaryDescription;
    private String syndrome;
    private String use;
    private String useDate;
    /**
     * Also a boxed Float, so it can be null, and it is read together with valueUnits.
     */
    private Float value;
    private String valueUnits;

    public String getAccrediation()
    {
        return accrediation;
    }

    public String getBodyPart()
    {
        return bodyPart;
    }

    public String getNotableStructure()
    {
        return notableStructure;
    }

    public String getOther()
    {
        return other;
    }

    public Float getQualityRank()
    {
        return qualityRank;
    }

    public String getSecondaryDescription()
    {
        return secondaryDescription;
    }

    public String getSyndrome()
    {
        return syndrome;
    }

    public String getUse()
    {
        return use;
    }

    /** @return the date of use, as text in the server's date-time format. */
    public String getUseDate()
    {
        return useDate;
    }

    public Float getValue()
    {
        return value;
    }

    public String getValueUnits()
    {
        return valueUnits;
    }
}
