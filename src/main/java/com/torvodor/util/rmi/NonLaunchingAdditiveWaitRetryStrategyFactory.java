package com.torvodor.util.rmi;

/**
 * Factory for creating non-launching retry strategies that wait an increasing amount of time between successive attempts.
 */
public class NonLaunchingAdditiveWaitRetryStrategyFactory extends AdditiveWaitRetryStrategyFactory {
    /**
     * Create factory with default retry strategy settings.
     */
    public NonLaunchingAdditiveWaitRetryStrategyFactory() {
    }

    /**
     * Create a non-launching additive wait retry strategy factory.
     *
     * @param theNumberOfAttempts how many times to attempt to make remote method call (before failing)
     * @param theStartingWaitTime initial number of milliseconds to wait between making successive method call attempts
     * @param theWaitTimeIncrement number of milliseconds to increase wait time between each successive retry attempt
     */
    public NonLaunchingAdditiveWaitRetryStrategyFactory(int theNumberOfAttempts, long theStartingWaitTime, long theWaitTimeIncrement) {
        // The settings go into the inherited protected fields, which createStrategy below reads.
        super(theNumberOfAttempts, theStartingWaitTime, theWaitTimeIncrement);
    }

    /**
     * Create a new non-launching additive wait time retry strategy.
     *
     * @return new retry strategy
     */
    public RetryStrategy createStrategy() {
        // This override is required, since the inherited createStrategy would build a launching
        // AdditiveWaitRetryStrategy from the same settings.
        return new NonLaunchingAdditiveWaitRetryStrategy(itsNumberOfAttempts, itsStartingWaitTime, itsWaitTimeIncrement);
    }
}
