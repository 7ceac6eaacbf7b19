package com.torvodor.util;

/**
 * A flag that keeps a loop running until it is stopped, and a monitor on which the loop
 * sleeps until its time is up, it is woken up, or the lock is stopped. A new lock is active.
 */
public class RunLock
{
    private boolean itsActive = true;

    /**
     * @return whether the lock has not been stopped.
     */
    public synchronized boolean isActive()
    {
        return itsActive;
    }

    /**
     * Stops the lock and wakes up all the threads sleeping on it.
     */
    public synchronized void stop()
    {
        itsActive = false;
        notifyAll();
    }

    /**
     * Wakes up all the threads sleeping on the lock.
     */
    public synchronized void wakeup()
    {
        notifyAll();
    }

    /**
     * Sleeps until the time is up, the lock is woken up or stopped, or the thread is
     * interrupted; a stopped lock returns at once. An interrupt is kept in the thread's status.
     *
     * @param theMillis the longest time to sleep, in milliseconds; 0 or less returns at once.
     */
    public synchronized void sleep(long theMillis)
    {
        if (!itsActive || theMillis <= 0)
        {
            return;
        }
        try
        {
            wait(theMillis);
        }
        catch (InterruptedException anException)
        {
            Thread.currentThread().interrupt();
        }
    }
}
