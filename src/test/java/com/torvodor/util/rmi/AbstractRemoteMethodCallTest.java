package com.torvodor.util.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.junit.Test;

/**
 * A remote call as the viewer's invoker commands make it: retried on a remote failure with
 * growing waits, and reported as an unavailable server after the last attempt.
 */
public class AbstractRemoteMethodCallTest {

    private static final class FailingCall extends AbstractRemoteMethodCall {
        private final int itsFailures;

        private int itsAttempts;

        FailingCall(int theFailures) {
            itsFailures = theFailures;
        }

        protected Remote getRemoteObject() {
            return new Remote() {
            };
        }

        protected Object performRemoteCall(Remote theRemoteObject) throws RemoteException {
            if (++itsAttempts <= itsFailures) {
                throw new RemoteException("attempt " + itsAttempts);
            }
            return "answer";
        }

        protected RetryStrategyFactory getRetryStrategyFactory() {
            return new AdditiveWaitRetryStrategyFactory(3, 10, 20);
        }
    }

    @Test
    public void aCallIsRetriedUntilItSucceedsOrTheAttemptsEnd() throws Exception {
        FailingCall aCall = new FailingCall(2);
        long aStart = System.nanoTime();
        assertEquals("answer", aCall.makeCall());
        // waits of 10 and 30 ms before the second and third attempts
        assertTrue((System.nanoTime() - aStart) / 1000000L >= 40);
        FailingCall aFailing = new FailingCall(3);
        try {
            aFailing.makeCall();
            fail("The third failure should end the attempts");
        } catch (ServerUnavailableException anException) {
            assertEquals(3, aFailing.itsAttempts);
            assertEquals("attempt 3", anException.getCause().getMessage());
        }
    }
}
