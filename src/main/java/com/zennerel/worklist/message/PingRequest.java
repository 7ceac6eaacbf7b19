package com.zennerel.worklist.message;

/**
 * Keeps a worklist subscription alive.
 */
public class PingRequest extends WorklistRequest {

    public PingRequest() {
    }
}
