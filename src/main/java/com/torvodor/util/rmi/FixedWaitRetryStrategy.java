package com.torvodor.util.rmi;

/**
 * RetryStrategy that waits a fixed amount of time between successive attempts.
 */
public class FixedWaitRetryStrategy extends RetryStrategy {
    /**
     * Create default fixed-wait-type retry strategy that attempts three times with a wait time between attempts of 3 seconds.
     */
    public FixedWaitRetryStrategy() {
        // Defaults are 3 attempts with 3000 ms between them.
        this(DEFAULT_NUMBER_OF_ATTEMPTS, DEFAULT_WAIT_TIME);
    }

    /**
     * Create specified fixed-wait-type retry strategy.
     *
     * @param theNumberOfAttempts how many times to attempt to make remote method call (before failing)
     * @param theWaitTime number of milliseconds to wait between successive attempts to make a remote method call
     */
    public FixedWaitRetryStrategy(int theNumberOfAttempts, long theWaitTime) {
        super(theNumberOfAttempts);
        // A wait of zero or less means retries follow at once.
        itsTimeToWait = theWaitTime;
    }

    /**
     * Get the specified wait time.
     *
     * @return time to wait before next attempt
     */
    protected long getTimeToWait() {
        // The wait is the same every time. With the defaults, three failed attempts sleep 3000 ms
        // twice, 6000 ms in all, before RetryException is thrown.
        return itsTimeToWait;
    }

    static final int DEFAULT_NUMBER_OF_ATTEMPTS = 3;
    static final long DEFAULT_WAIT_TIME = 3000;
    private long itsTimeToWait;
}
