package com.torvodor.util.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AdditiveWaitRetryStrategyTest {

    /** A remote call is tried the configured number of times, the waits growing by the increment. */
    @Test
    public void givesUpAfterTheLastAttemptWithGrowingWaits() {
        AdditiveWaitRetryStrategy aStrategy = (AdditiveWaitRetryStrategy)
            new AdditiveWaitRetryStrategyFactory(3, 10, 20).createStrategy();
        long aStart = System.nanoTime();
        try {
            aStrategy.handleRemoteException();
            aStrategy.handleRemoteException();
            aStrategy.handleRemoteException();
            fail("The third failure should end the attempts");
        } catch (RetryException anException) {
            // waits of 10 and 30 ms before the second and third attempts
            assertEquals(true, (System.nanoTime() - aStart) / 1000000L >= 40);
        }
    }
}
