package com.zennerel.worklist.message;

/**
 * A message the server's worklist subscription service sends to the client, about one worklist instance.
 */
public class WorklistNotification {

    private String worklistInstanceID;

    public WorklistNotification() {
    }

    public String getWorklistInstanceID() {
        return worklistInstanceID;
    }

    public void setWorklistInstanceID(final String theWorklistInstanceID) {
        worklistInstanceID = theWorklistInstanceID;
    }
}
