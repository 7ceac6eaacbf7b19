package com.zennerel.worklist.message;

/**
 * The answer to a ping.
 */
public class PingReply extends WorklistNotification {

    public PingReply() {
    }
}
