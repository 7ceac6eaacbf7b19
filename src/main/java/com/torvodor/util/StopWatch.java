/*
 * Measures elapsed wall-clock milliseconds between start and stop, plus lap intervals, and renders
 * them as text. All readings come from timestamps taken with System.currentTimeMillis. getTime
 * counts up to the current time while running and freezes at stop minus start once stopped. A
 * separate lap marker is moved forward by start, stop, getLapTime and resetLapTime, so each lap is
 * measured from whichever of these ran last.
 */
package com.torvodor.util;

/**
* The class StopWatch implements a stopwatch facility for measuring elapsed times.
*/

public class StopWatch {

    /**
     * Millisecond units, which formatTime also uses as thresholds to choose between ms, seconds
     * and clock-style output.
     */
    private static final long   SECOND = 1000L;
    private static final long   MINUTE = 60000L;        // (SECOND * 60)
    private static final long   HOUR   = 3600000L;      // (MINUTE * 60)
    private static final long   DAY    = 86400000L;     // (HOUR * 24)

    private String itsName;
    private long   itsStartTime;
    private long   itsStopTime;
    /**
     * Timestamp that the next lap is measured from.
     */
    private long   itsLapStopTime;
    private long   itsLapCount;
    private boolean itsRunning = false;


    public StopWatch()
    {
    }


    public StopWatch(String theName)
    {
        itsName = theName;
    }


    public synchronized void start()
    {
        itsStartTime = System.currentTimeMillis();
        // Starting the lap marker at the start time makes the first lap cover the time since
        // start.
        itsLapStopTime = itsStartTime;
        itsRunning = true;
    }


    /**
     * With true, also clears the stop time and lap count; with false it behaves exactly like
     * start().
     */
    public synchronized void start(boolean theResetFlag) {
      if (theResetFlag) {
        itsStopTime = 0;
        itsLapCount = 0;
      }
        itsStartTime = System.currentTimeMillis();
        itsLapStopTime = itsStartTime;
      itsRunning = true;
    }


    public synchronized void stop()
    {
        itsStopTime = System.currentTimeMillis();
        // Any later lap is measured from the moment of stopping.
        itsLapStopTime = itsStopTime;
        itsRunning = false;
    }


    public synchronized void reset()
    {
        itsStartTime = 0;
        itsStopTime = 0;
        itsLapStopTime = 0;
        itsLapCount = 0;
        itsRunning = false;
    }


    public boolean isRunning()
    {
        return (itsRunning);
    }


    public synchronized long getTime()
    {
        // Before any start or after reset both timestamps are 0, so this returns 0.
        return (itsRunning != false ? System.currentTimeMillis() - itsStartTime : itsStopTime - itsStartTime);
    }


    public synchronized long getLapTime()
    {
        // The clock is read only once, so the returned lap and the new marker agree: with the
        // marker at 1000 and the clock at 1750, this returns 750 and moves the marker to 1750.
        long aCurrentTime = System.currentTimeMillis();
        long aLapTime = aCurrentTime - itsLapStopTime;
        itsLapStopTime = aCurrentTime;
        itsLapCount++;
        return (aLapTime);
    }


    public synchronized void resetLapTime()
    {
        // Restarts the current lap without counting it.
        itsLapStopTime = System.currentTimeMillis();
    }


    public synchronized long getLapCount()
    {
        return itsLapCount;
    }


  /**
   * Return the elapsed time as a string
   */
    public String formatTime(String theHeading)
    {
        StringBuilder aBuffer = new StringBuilder(256);
        if (itsName != null) aBuffer.append(itsName);
        if (theHeading != null) aBuffer.append(theHeading);
        aBuffer.append(": ");
        aBuffer.append(formatTime(getTime()));
        return (aBuffer.toString());
    }


    public String formatLapTime(String theHeading)
    {
        StringBuilder aBuffer = new StringBuilder(256);
        if (itsName != null) aBuffer.append(itsName);
        if (theHeading != null) aBuffer.append(theHeading);
        aBuffer.append(": ");
        // Because getLapTime moves the marker and increments the count, each call here ends the
        // current lap.
        aBuffer.append(formatTime(getLapTime()));
        return (aBuffer.toString());
    }


    private String formatTime(long theElapsedTime)
    {
        StringBuilder aBuffer = new StringBuilder(16);
        // For example, 999 gives "999ms", 1500 gives "1.5s", and 3723004 splits into 1 h, 2 min, 3
        // s and 4 ms, giving "01:02:03.004".
        if (theElapsedTime < SECOND) {
            aBuffer.append(theElapsedTime);
            aBuffer.append("ms");
        }
        else if (theElapsedTime < MINUTE) {
            aBuffer.append((double)theElapsedTime / (double)SECOND);
            aBuffer.append("s");
        }
        else {
            long aDays = theElapsedTime / DAY;
            theElapsedTime %= DAY;

            long aHours = theElapsedTime / HOUR;
            theElapsedTime %= HOUR;

            long aMinutes = theElapsedTime / MINUTE;
            theElapsedTime %= MINUTE;

            long aSeconds = theElapsedTime / SECOND;
            long aMillis = theElapsedTime % SECOND;

            // Days use an apostrophe suffix, and zero days, hours or minutes are left out, so
            // 60000 gives "01:00.000".
            if (aDays != 0) {
                aBuffer.append(aDays).append('\'');
            }
            if (aHours != 0) {
                if (aHours < 10) aBuffer.append('0');
                aBuffer.append(aHours);
                aBuffer.append(':');
            }
            if (aMinutes != 0) {
                if (aMinutes < 10) aBuffer.append('0');
                aBuffer.append(aMinutes);
                aBuffer.append(':');
            }
            if (aSeconds < 10) aBuffer.append('0');
            aBuffer.append(aSeconds);
            aBuffer.append('.');
            // Pads milliseconds to three digits, so 4 prints as "004".
            if (aMillis < 10) aBuffer.append("00");
            else if (aMillis < 100) aBuffer.append('0');
            aBuffer.append(aMillis);
        }
        return (aBuffer.toString());
    }
}
