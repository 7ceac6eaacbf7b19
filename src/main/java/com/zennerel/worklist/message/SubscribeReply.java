package com.zennerel.worklist.message;

/**
 * The answer to a subscription: accepted, with the ping interval, or rejected, with the reason.
 */
public class SubscribeReply extends WorklistNotification {

    private boolean success;

    private int pingIntervalInSecond;

    private String rejectReason;

    public SubscribeReply() {
    }

    public boolean isSuccess() {
        return success;
    }

    public int getPingIntervalInSecond() {
        return pingIntervalInSecond;
    }

    public String getRejectReason() {
        return rejectReason;
    }
}
