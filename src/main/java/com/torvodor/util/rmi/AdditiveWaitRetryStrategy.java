package com.torvodor.util.rmi;

/**
 * RetryStrategy that waits an increasing amount of time between successive attempts: the
 * starting wait before the second attempt, then the wait increased by the increment before
 * each further attempt.
 */
public class AdditiveWaitRetryStrategy extends RetryStrategy {
    /**
     * Create default additive-wait-type retry strategy: three attempts, a starting wait of
     * 3 seconds, increased by 5 seconds for each further attempt.
     */
    public AdditiveWaitRetryStrategy() {
        this(DEFAULT_NUMBER_OF_ATTEMPTS, DEFAULT_STARTING_WAIT_TIME, DEFAULT_WAIT_TIME_INCREMENT);
    }

    /**
     * Create specified additive-wait-type retry strategy.
     *
     * @param theNumberOfAttempts how many times to attempt to make remote method call (before failing)
     * @param theStartingWaitTime number of milliseconds to wait before the second attempt
     * @param theWaitTimeIncrement number of milliseconds to increase the wait time by for each further attempt
     */
    public AdditiveWaitRetryStrategy(int theNumberOfAttempts, long theStartingWaitTime, long theWaitTimeIncrement) {
        super(theNumberOfAttempts);
        itsTimeToWait = theStartingWaitTime;
        itsWaitTimeIncrement = theWaitTimeIncrement;
    }

    /**
     * Get the wait time, and increase it for the next attempt.
     *
     * @return time to wait before next attempt
     */
    protected long getTimeToWait() {
        // With the defaults the waits are 3000 ms, then 8000 ms.
        long aTimeToWait = itsTimeToWait;
        itsTimeToWait += itsWaitTimeIncrement;
        return aTimeToWait;
    }

    static final long DEFAULT_STARTING_WAIT_TIME = 3000;
    static final long DEFAULT_WAIT_TIME_INCREMENT = 5000;
    private long itsTimeToWait;
    private final long itsWaitTimeIncrement;
}
