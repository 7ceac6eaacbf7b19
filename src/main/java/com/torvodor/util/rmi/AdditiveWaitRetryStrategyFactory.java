package com.torvodor.util.rmi;

/**
 * Factory for creating retry strategies that wait an increasing amount of time between successive attempts.
 */
public class AdditiveWaitRetryStrategyFactory extends RetryStrategyFactory {
    /**
     * Create factory with default retry strategy settings.
     */
    public AdditiveWaitRetryStrategyFactory() {
    }

    /**
     * Create factory with configured retry strategy settings.
     *
     * @param theNumberOfAttempts number of attempts made before handling a retry exception
     * @param theStartingWaitTime time to wait until the first retry attempt
     * @param theWaitTimeIncrement amount of time to increase wait time between each retry attempt
     */
    public AdditiveWaitRetryStrategyFactory(int theNumberOfAttempts, long theStartingWaitTime, long theWaitTimeIncrement) {
        // The values are not checked. A count of zero or less yields strategies that never
        // attempt, so makeCall returns null without calling the server.
        itsNumberOfAttempts = theNumberOfAttempts;
        itsStartingWaitTime = theStartingWaitTime;
        itsWaitTimeIncrement = theWaitTimeIncrement;
    }

    /**
     * Create a new retry strategy.
     *
     * @return the new retry strategy
     */
    @Override
    public RetryStrategy createStrategy() {
        // Each strategy gets its own copy of the settings and its own attempt count.
        return new AdditiveWaitRetryStrategy(itsNumberOfAttempts, itsStartingWaitTime, itsWaitTimeIncrement);
    }

    /**
     * Defaults are three attempts, a starting wait of 3000 ms, and an increase of 5000 ms per
     * retry.
     */
    protected int itsNumberOfAttempts = 3;
    protected long itsStartingWaitTime = 3000L;
    protected long itsWaitTimeIncrement = 5000L;
}
