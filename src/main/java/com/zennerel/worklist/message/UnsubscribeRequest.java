/*
 * Names, through the base class, the client and the worklist instance whose subscription is to
 * end.
 */
package com.zennerel.worklist.message;

/**
 * Ends a worklist subscription.
 */
public class UnsubscribeRequest extends WorklistRequest {

    public UnsubscribeRequest() {
    }

    public UnsubscribeRequest(final String theClientID, final String theWorklistInstanceID) {
        setClientID(theClientID);
        setWorklistInstanceID(theWorklistInstanceID);
    }
}
