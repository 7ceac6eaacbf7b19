package com.torvodor.util;

/**
 * A SimpleTimer whose reset and readings may be called from several threads.
 */
public class ThreadSafeTimer extends SimpleTimer
{
    public synchronized void reset()
    {
        super.reset();
    }

    public synchronized long getElapsedNanos()
    {
        return super.getElapsedNanos();
    }
}
