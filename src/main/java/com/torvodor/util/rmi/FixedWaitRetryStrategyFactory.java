package com.torvodor.util.rmi;

/**
 * Factory for creating retry strategies that wait a fixed amount of time between successive attempts.
 */
public class FixedWaitRetryStrategyFactory extends RetryStrategyFactory {
    /**
     * Create factory with default retry strategy settings.
     */
    FixedWaitRetryStrategyFactory() {
    }

    /**
     * Create fixed wait time retry strategy factory.
     *
     * @param theNumberOfAttempts how many times to attempt to make remote method call (before failing)
     * @param theWaitTime number of milliseconds to wait between successive attempts to make a remote method call
     * @param theWaitTimeIncrement numbr of milliseconds to increase wait time between each successive retry attempt (not used)
     */
    FixedWaitRetryStrategyFactory(int theNumberOfAttempts, long theWaitTime, long theWaitTimeIncrement) {
        // theWaitTimeIncrement is ignored; the wait stays fixed for every retry.
        itsNumberOfAttempts = theNumberOfAttempts;
        itsWaitTime = theWaitTime;
    }

    public RetryStrategy createStrategy() {
        // Each strategy gets its own attempt count.
        return new FixedWaitRetryStrategy(itsNumberOfAttempts, itsWaitTime);
    }

    /**
     * Defaults come from FixedWaitRetryStrategy so the no-argument factory and the no-argument
     * strategy agree: 3 attempts, 3000 ms apart.
     */
    private int itsNumberOfAttempts = FixedWaitRetryStrategy.DEFAULT_NUMBER_OF_ATTEMPTS;
    private long itsWaitTime = FixedWaitRetryStrategy.DEFAULT_WAIT_TIME;
}
