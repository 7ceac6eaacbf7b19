package com.torvodor.util.status;

/**
 * Utility class for error messages
 */
public class ErrorResponse {
    private String errorMessage = "";

    /**
     * Constructor
     *
     * @param msg Error message
     */
    public ErrorResponse(final String msg) {
        // The message is stored as given, so a null argument replaces the empty default and is
        // returned as null.
        errorMessage = msg;
    }

    /**
     * Get the error message
     *
     * @return Error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set the error message.
     *
     * @param val Error message
     */
    public void setErrorMessage(final String val) {
        errorMessage = val;
    }
}
