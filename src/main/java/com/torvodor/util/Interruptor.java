package com.torvodor.util;

/**
 * This interface is for an object whose sole responsibility is to report if it has been interrupted.
 * So that it can be used in the same way as a Thread.
 */

public interface Interruptor {
    /**
     * Query the interruptor for the status of its interruption.  Will be true if it has been and
     * stayed interrupted, otherwise false.  The semantics should be like that of Thread#isInterrupted().
     * @return true if it has been and stayed interrupted, otherwise false.
     */
    boolean isInterrupted();

}
