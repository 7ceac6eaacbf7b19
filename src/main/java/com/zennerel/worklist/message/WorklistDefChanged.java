/*
 * Reports a changed worklist definition: the affected worklist ID, an event ID, whether only
 * columns changed, and the worklist instance IDs that were unsubscribed. The fields are read-only
 * here.
 */
package com.zennerel.worklist.message;

import java.util.List;

/**
 * A worklist definition changed; the listed worklist instances were unsubscribed.
 */
public class WorklistDefChanged extends WorklistNotification {

    private int affectedWorklistID;

    private String eventID;

    private boolean columnsChangeOnly;

    private List<String> unsubscribedWorklistInstanceID;

    public WorklistDefChanged() {
    }

    public int getAffectedWorklistID() {
        return affectedWorklistID;
    }

    public String getEventID() {
        return eventID;
    }

    public boolean isColumnsChangeOnly() {
        return columnsChangeOnly;
    }

    public List<String> getUnsubscribedWorklistInstanceID() {
        return unsubscribedWorklistInstanceID;
    }
}
