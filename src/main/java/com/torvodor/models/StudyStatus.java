package com.torvodor.models;

import java.util.Date;

/**
 * The status of a study in one workflow dimension (0 is the main study status), with the note, user and time of its last change.
 */
public class StudyStatus
{
    private int dimensionId;
    private String status;
    private String note;
    private String userId;
    private Date updateTime;

    public int getDimensionId()
    {
        return dimensionId;
    }

    public void setDimensionId(int theDimensionId)
    {
        dimensionId = theDimensionId;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String theStatus)
    {
        status = theStatus;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String theNote)
    {
        note = theNote;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String theUserId)
    {
        userId = theUserId;
    }

    public Date getUpdateTime()
    {
        return updateTime;
    }

    public void setUpdateTime(Date theUpdateTime)
    {
        updateTime = theUpdateTime;
    }
}
