package com.torvodor.util.rmi;

/**
 * Thrown by a RetryStrategy when no more attempts should be made at a remote call.
 */
public class RetryException extends Exception {
    public RetryException() {
        super("No more attempts should be made");
    }

    private static final long serialVersionUID = 1L;
}
