package com.torvodor.synch;

/**
 * A mutual exclusion lock that, unlike a monitor, may be held across methods. It is reentrant:
 * the thread that holds it may lock it again (CacheFileLockManager does, from lock into
 * tryLockInternal and releaseLock), and it is free once each lock has been matched by an unlock.
 */
public class Mutex
{
    private Thread itsOwner;
    private int itsHoldCount;

    /**
     * Waits until the mutex is free or held by this thread, then takes it.
     * @throws InterruptedException if the thread is interrupted first or while waiting.
     */
    public synchronized void lock() throws InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
        while (itsOwner != null && itsOwner != Thread.currentThread())
        {
            wait();
        }
        itsOwner = Thread.currentThread();
        itsHoldCount++;
    }

    /**
     * Undoes one lock; the last one frees the mutex, waking a thread that waits for it.
     */
    public synchronized void unlock()
    {
        if (--itsHoldCount <= 0)
        {
            itsHoldCount = 0;
            itsOwner = null;
            notify();
        }
    }
}
