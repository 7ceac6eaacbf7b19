package com.zennerel.worklist.message;

/**
 * The server dropped the subscription; the worklist is to be cleared.
 */
public class ClearWorklist extends WorklistNotification {

    private String errorMessage;

    public ClearWorklist() {
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
