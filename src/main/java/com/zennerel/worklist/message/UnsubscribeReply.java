package com.zennerel.worklist.message;

/**
 * The answer to an unsubscription.
 */
public class UnsubscribeReply extends WorklistNotification {

    public UnsubscribeReply() {
    }
}
