/*
 * Holds an exam's status in one status dimension, together with its parameter, its notes, the id
 * and name of the user who set it, and the update time. It is a mutable bean: either built empty
 * and filled through setters, or built whole with the six-argument constructor.
 */
package com.torvodor.worklist.data;

/**
 * The status of an exam in one status dimension, with who set it and when.
 */
public class ExamStatus {

    private String status;

    private String parameter;

    private String notes;

    /**
     * Stays 0 until set, so an unset dimension reads the same as dimension 0.
     */
    private int dimensionId;

    private long updateTime;

    private String userId;

    private String userName;

    public ExamStatus() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String theStatus) {
        status = theStatus;
    }

    public String getParameter() {
        return parameter;
    }

    public String getNotes() {
        return notes;
    }

    public int getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(final int theDimensionId) {
        dimensionId = theDimensionId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(final long theUpdateTime) {
        updateTime = theUpdateTime;
    }

    public void setUserId(final String theUserId) {
        userId = theUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String theUserName) {
        userName = theUserName;
    }

    /**
     * The arguments come in a different order from the fields: status, notes, user id, dimension,
     * update time, then user name.
     */
    public ExamStatus(final String theStatus, final String theNotes, final String theUserId, final int theDimensionId,
            final long theUpdateTime, final String theUserName) {
        status = theStatus;
        notes = theNotes;
        userId = theUserId;
        dimensionId = theDimensionId;
        updateTime = theUpdateTime;
        userName = theUserName;
    }

    public void setNote(final String theNote) {
        notes = theNote;
    }
}
