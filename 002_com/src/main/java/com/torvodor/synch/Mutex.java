package com.torvodor.synch;

/**
 * A non-reentrant mutual exclusion lock. Unlike a monitor it may be held across methods and
 * released by another thread than the one that locked it; locking it again from the thread
 * that holds it blocks.
 */
public class Mutex
{
    private boolean itsLocked;

    /**
     * Waits until the mutex is free, then takes it.
     * @throws InterruptedException if the thread is interrupted first or while waiting.
     */
    public synchronized void lock() throws InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
        while (itsLocked)
        {
            wait();
        }
        itsLocked = true;
    }

    /**
     * Frees the mutex, waking a thread that waits for it.
     */
    public synchronized void unlock()
    {
        itsLocked = false;
        notify();
    }
}
