package com.torvodor.util;

/**
 * Measures the time elapsed since its creation or its last reset, on the monotonic clock of
 * System.nanoTime(), so changes of the wall clock don't affect it.
 */
public class SimpleTimer
{
    private volatile long itsStartNanos;

    /**
     * Creates a timer that starts now.
     */
    public SimpleTimer()
    {
        reset();
    }

    /**
     * Starts the timer again from now.
     */
    public void reset()
    {
        itsStartNanos = System.nanoTime();
    }

    /**
     * @return the nanoseconds elapsed since the start.
     */
    public long getElapsedNanos()
    {
        return System.nanoTime() - itsStartNanos;
    }

    /**
     * @return the whole milliseconds elapsed since the start.
     */
    public long getElapsedMillis()
    {
        return getElapsedNanos() / 1000000L;
    }

    /**
     * @return the whole seconds elapsed since the start.
     */
    public long getElapsedSeconds()
    {
        return getElapsedNanos() / 1000000000L;
    }

    /**
     * Formats a duration in nanoseconds as milliseconds with three decimals, e.g. "12.345 ms".
     */
    public static String formatNanos(long theNanos)
    {
        return String.format("%d.%03d ms", theNanos / 1000000L, Math.abs(theNanos % 1000000L) / 1000L);
    }
}
