/*
 * Holds one series of a worklist study, read through getters only; a new instance has null strings
 * and zero counts.
 */
package com.torvodor.models;

/**
 * A series of a study on the worklist.
 */
public class Series
{
    private String seriesInstanceUid;
    private String description;
    private String modality;
    /**
     * An int, so an unset number reads as 0.
     */
    private int seriesNumber;
    private int imageCount;

    public String getSeriesInstanceUid()
    {
        return seriesInstanceUid;
    }

    public String getDescription()
    {
        return description;
    }

    public String getModality()
    {
        return modality;
    }

    public int getSeriesNumber()
    {
        return seriesNumber;
    }

    public int getImageCount()
    {
        return imageCount;
    }
}
