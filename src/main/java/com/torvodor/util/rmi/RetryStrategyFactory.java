package com.torvodor.util.rmi;

/**
 * Factory for creating retry strategies for use with remote method calls.
 */
public abstract class RetryStrategyFactory {
    /**
     * Create a retry strategy for a remote function call
     *
     * @return retry strategy for the new remote method call
     */
    public abstract RetryStrategy createStrategy();
}
