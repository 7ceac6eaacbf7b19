package com.torvodor.util.rmi;

/**
 * Strategy for retrying a remote server request (or a remote invocation that fails due to connection reset issue). Local
 * failures, such as errors, are not retried.
 * <p>
 * A retry strategy is created each time a remote server request is made (so that the strategy
 * can keep track of the number of attempts made).
 * </p>
 */
public abstract class RetryStrategy {
    /**
     * Default number of attempts to try a remote call before giving up.
     */
    public final static int DEFAULT_NUMBER_OF_ATTEMPTS = 3;

    /**
     * Create the default retry strategy.
     * <p>
     * This version attempts to perform the remote method call the default number of times.
     * </p>
     */
    public RetryStrategy() {
        this(DEFAULT_NUMBER_OF_ATTEMPTS);
    }

    /**
     * Create the specified retry strategy.
     *
     * @param theNumberOfAttempts number of attempts remaining at the time this strategy is created
     */
    public RetryStrategy(int theNumberOfAttempts) {
        itsNumberOfAttemptsRemaining = theNumberOfAttempts;
    }

    /**
     * Determine if another attempt should be made at calling the method.
     *
     * @return true if another attempt should be made; false otherwise
     */
    public boolean shouldAttempt() {
        // A remaining count of zero or less means no attempt is made.
        return itsNumberOfAttemptsRemaining > 0;
    }

    /**
     * Flag whether or not the server should be launched.
     * <p>
     * Default implementation always returns true.  Change to return false to prevent this retry strategy
     * from ever launching the remote server.
     * </p>
     *
     * @return true if the server may be launched
     */
    public boolean mayLaunchServer() {
    	return true;
    }

    /**
     * Deal with a remote exception that occurred while trying to call the method on the remote server.
     * <p>
     * Update the number of attempts remaining, throw a retry exception if this should be the last
     * attempt, then call waitUntilNextTry() to possibly wait before the next attempt is made.
     * </p>
     *
     * @throws RetryException if the retry strategy thinks that no more attempts
     * should be attempted before reporting an exception to the caller.
     */
    public void handleRemoteException() throws RetryException {
        // The failure is counted before the check. With 3 attempts, the first two failures wait
        // and the third throws, giving at most 3 tries and 2 waits.
        itsNumberOfAttemptsRemaining--;
        if (!shouldAttempt()) {
            throw new RetryException();
        }
        waitUntilNextTry();
    }

    /**
     * Derived classes must override to tell the system how long to wait before making the next attempt at calling a remote method.
     *
     * @return number of milliseconds to wait before next call attempt
     */
    protected abstract long getTimeToWait();

    /**
     * Sleep for the time given by getTimeToWait(), if positive.
     */
    protected void waitUntilNextTry() {
        long aTimeToWait = getTimeToWait();
        try {
            if (aTimeToWait > 0) {
                Thread.sleep(aTimeToWait);
            }
        } catch (InterruptedException e) {
            // An interrupt cuts the wait short; the next attempt still runs.
            return;
        }
    }

    /**
     * Protected so subclasses can read or change the remaining count.
     */
    protected int itsNumberOfAttemptsRemaining;
}
