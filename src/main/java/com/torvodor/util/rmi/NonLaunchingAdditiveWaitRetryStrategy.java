package com.torvodor.util.rmi;

/**
 * Additive wait retry strategy that does not launch the remote server when not responding.
 */
public class NonLaunchingAdditiveWaitRetryStrategy extends AdditiveWaitRetryStrategy {
    /**
     * Create default non-launching additive-wait type retry strategy.
     */
    public NonLaunchingAdditiveWaitRetryStrategy() {
    }

    /**
     * Create specified non-launching additive-wait retry strategy.
     *
     * @param theNumberOfAttempts how many times to attempt to make remote method call (before failing)
     * @param theStartingWaitTime initial number of milliseconds to wait between making successive method call attempts
     * @param theWaitTimeIncrement number of milliseconds to increase wait time between each successive retry attempt
     */
    public NonLaunchingAdditiveWaitRetryStrategy(int theNumberOfAttempts, long theStartingWaitTime, long theWaitTimeIncrement) {
        // The wait settings behave as in AdditiveWaitRetryStrategy; only launching differs.
        super(theNumberOfAttempts, theStartingWaitTime, theWaitTimeIncrement);
    }

    /**
     * Get flag whether or not the server should be launched.
     *
     * @return false (server should not be launched)
     */
    public boolean mayLaunchServer() {
        // The registry handles check this before calling launchServer. With false,
        // RemoteServerHandleExternalRegistry returns null on its first lookup failure, and
        // RemoteServerHandleInternalRegistry only waits and retries.
        return false;
    }
}
