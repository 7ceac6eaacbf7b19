/*
 * Carries the status, parameter and notes of one status dimension as read-only strings, any of
 * which may be null. The no-argument constructor makes all three null, which StatusCondition turns
 * into an empty list of values.
 */
package com.zennerel.rulesengine.conditions;

/**
 * The status, parameter and notes of one status dimension of an exam.
 */
public class StatusInfo {

    private final String itsStatus;

    private final String itsParameter;

    private final String itsNotes;

    public StatusInfo() {
        this(null, null, null);
    }

    public StatusInfo(final String theStatus, final String theParameter, final String theNotes) {
        itsStatus = theStatus;
        itsParameter = theParameter;
        itsNotes = theNotes;
    }

    public String getStatus() {
        return itsStatus;
    }

    public String getParameter() {
        return itsParameter;
    }

    public String getNotes() {
        return itsNotes;
    }
}
