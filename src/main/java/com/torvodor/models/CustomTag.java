/*
 * Holds the values of a study's ten custom tags, with one field and one getter per tag, numbered 1
 * to 10. The class has no setters and no constructor, so nothing in it writes the fields.
 */
package com.torvodor.models;

/**
 * The ten custom tags of a study, whose names each site configures.
 */
public class CustomTag
{
    /**
     * A new instance holds null in all ten fields, and each getter returns its field as stored,
     * null included.
     */
    private String customTag1;
    private String customTag2;
    private String customTag3;
    private String customTag4;
    private String customTag5;
    private String customTag6;
    private String customTag7;
    private String customTag8;
    private String customTag9;
    private String customTag10;

    public String getCustomTag1()
    {
        return customTag1;
    }

    public String getCustomTag2()
    {
        return customTag2;
    }

    public String getCustomTag3()
    {
        return customTag3;
    }

    public String getCustomTag4()
    {
        return customTag4;
    }

    public String getCustomTag5()
    {
        return customTag5;
    }

    public String getCustomTag6()
    {
        return customTag6;
    }

    public String getCustomTag7()
    {
        return customTag7;
    }

    public String getCustomTag8()
    {
        return customTag8;
    }

    public String getCustomTag9()
    {
        return customTag9;
    }

    public String getCustomTag10()
    {
        return customTag10;
    }
}
