/*
 * Holds the client ID and worklist instance ID every request carries. SubscribeRequest builds the
 * instance ID from its subscription values, while UnsubscribeRequest takes it as given.
 */
package com.zennerel.worklist.message;

/**
 * A request the client sends to the server's worklist subscription service.
 */
public class WorklistRequest {

    private String clientID;

    private String worklistInstanceID;

    public WorklistRequest() {
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(final String theClientID) {
        clientID = theClientID;
    }

    public String getWorklistInstanceID() {
        return worklistInstanceID;
    }

    public void setWorklistInstanceID(final String theWorklistInstanceID) {
        worklistInstanceID = theWorklistInstanceID;
    }
}
