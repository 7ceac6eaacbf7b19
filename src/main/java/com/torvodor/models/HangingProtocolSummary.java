/*
 * Holds one hanging protocol from the server's list as a plain bean: each getter returns its field
 * and each setter replaces it, with no checks and nothing derived. Users appear by their Integer
 * IDs, not by their names.
 */
package com.torvodor.models;

import java.util.Date;
import java.util.List;

/**
 * A hanging protocol as the server lists it: its name, the IDs of the users who made and last
 * changed it and when, and the comparison studies it lays out.
 */
public class HangingProtocolSummary
{
    private Integer id;
    private String name;
    /**
     * Null until it is set, not 0.
     */
    private Integer createdBy;
    private Integer lastModifiedBy;
    /**
     * The list is held by reference, not copied, so changes a caller makes to the list it passed
     * in or got back show up in this object.
     */
    private List<String> comparisonStudyInstanceUids;
    /**
     * Date is mutable and is also shared by reference, so changing a returned Date changes the
     * stored time.
     */
    private Date creationTime;
    private Date lastModificationTime;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer theId)
    {
        id = theId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String theName)
    {
        name = theName;
    }

    public Integer getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(Integer theCreatedBy)
    {
        createdBy = theCreatedBy;
    }

    public Integer getLastModifiedBy()
    {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(Integer theLastModifiedBy)
    {
        lastModifiedBy = theLastModifiedBy;
    }

    public List<String> getComparisonStudyInstanceUids()
    {
        return comparisonStudyInstanceUids;
    }

    public void setComparisonStudyInstanceUids(List<String> theComparisonStudyInstanceUids)
    {
        comparisonStudyInstanceUids = theComparisonStudyInstanceUids;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(Date theCreationTime)
    {
        creationTime = theCreationTime;
    }

    public Date getLastModificationTime()
    {
        return lastModificationTime;
    }

    public void setLastModificationTime(Date theLastModificationTime)
    {
        lastModificationTime = theLastModificationTime;
    }
}
