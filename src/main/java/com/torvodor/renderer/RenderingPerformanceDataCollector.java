/*
 * Collects elapsed-time samples under string labels and reports the running average, count,
 * maximum and minimum for each label, as HTML or text. A PerformanceCounter stores a
 * System.nanoTime start on reset; stoptTimer takes its elapsed nanoseconds and hands them to
 * addInfo, which creates or updates the PerformanceMeassure for that label. getCouner keeps one
 * counter per key, so the same counter can be restarted by startTimer and read by stoptTimer.
 * Times are held in nanoseconds and turned into milliseconds only when formatted.
 */
package com.torvodor.renderer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** its just a place to collect the data */
public class RenderingPerformanceDataCollector
{

    public static RenderingPerformanceDataCollector getInstance()
    {
        // Each call builds a separate, empty collector, so callers that use getInstance never see
        // one another's samples.
        return new RenderingPerformanceDataCollector();
    }

    // self performance counter
    public PerformanceCounter getCouner(String theKey)
    {
        // create a new counter only if none exists for the key
        PerformanceCounter aPerformanceCounter = null;
        aPerformanceCounter = itsCounterList.get(theKey);
        // A new counter starts timing at construction, so a stop without a prior startTimer
        // measures from this lookup.
        if (aPerformanceCounter == null)
        {
            aPerformanceCounter = new PerformanceCounter();
            itsCounterList.put(theKey, aPerformanceCounter);

        }
        return aPerformanceCounter;
    }

    public RenderingPerformanceDataCollector()
    {

    }

    public void addInfo(String theMethodName, double theTimeTaken)
    {
        /** adding a new perf measure  */
        final PerformanceMeassure aPerformanceMeassure = itsMap.get(theMethodName);
        // The first sample for a label seeds average, maximum and minimum with that time and sets
        // the count to one.
        if (aPerformanceMeassure == null)
        {
            itsMap.put(theMethodName, new PerformanceMeassure(theMethodName, theTimeTaken));
        }
        else
        {
            aPerformanceMeassure.addInfo(theMethodName, theTimeTaken);
        }
    }

    public void startTimer(PerformanceCounter theCounter)
    {
        // A null counter is ignored, leaving nothing to time.
        if (theCounter != null)
        {
            theCounter.reset();
        }
    }

    // helper method to make it easy for timing
    public synchronized void stoptTimer(PerformanceCounter theCounter, String theString)
    {

        if (theCounter != null)
        {
            // stop does not reset the counter, so a second stop on it measures again from the same
            // start.
            addInfo(theString, theCounter.stop());
        }
    }

    public String getInfoAsHTML(String header)
    {

        final Set<Map.Entry<String, PerformanceMeassure>> aSet = itsMap.entrySet();
        final Iterator<Map.Entry<String, PerformanceMeassure>> anIterator = aSet.iterator();
        final StringBuffer aBuffer = new StringBuffer();

        final String tableHeader =
                "<TABLE cellSpacing=0 cellPadding=0 width=\"100%\" border=1>";
        aBuffer.append(tableHeader);
        aBuffer.append("<tr bgcolor=#696969><td>" + header + "</td><td>Avg</td><td>Count</td><td>Max</td><td>Min</td></tr> ");
        // Rows come out in HashMap iteration order, not in the order labels were first added.
        while (anIterator.hasNext())
        {
            final Map.Entry<String, PerformanceMeassure> anEntry = anIterator.next();
            final String aKey = anEntry.getKey();
            final PerformanceMeassure aValue = anEntry.getValue();
            // Nanoseconds are scaled by 1.0e-6 and shown with at most two decimals, e.g. 1,234,567
            // ns gives 1.23ms.
            aBuffer.append("<tr bgcolor=#708090 border = 0><td>" + aKey + "</td><td>" + decimalFormat.format(aValue.itsAvgTime * NANO2MILLIS) + "ms</td><td>" + aValue.itsCount + "</td><td>" + decimalFormat.format(aValue.itsMaxTime * NANO2MILLIS) + "ms</td><td>"
                    + decimalFormat.format(aValue.itsMinTime * NANO2MILLIS) + "ms</td></tr>");

        }
        aBuffer.append("</table>");
        return aBuffer.toString();
    }

    /**
     * The pattern drops trailing zeros, so 2.50 ms is shown as 2.5 and 3.00 ms as 3.
     */
    static private DecimalFormat decimalFormat = new DecimalFormat("###.##");
    private static final double NANO2MILLIS = 1.0e-6;

    public static class PerformanceMeassure
    {
        private String itsMethodName;
        private double itsAvgTime;
        private int itsCount;
        private double itsMaxTime;
        private double itsMinTime;

        // const
        public PerformanceMeassure(String theMethodName, double theTimeTaken)
        {
            itsMethodName = theMethodName;
            itsAvgTime = theTimeTaken; // 1st Avg time
            itsCount = 1;
            itsMaxTime = theTimeTaken;
            itsMinTime = theTimeTaken;
        }

        public void addInfo(String theMethodName, double timeTaken)
        {
            // The label check runs only with assertions enabled; the mean is then rebuilt from the
            // old mean and count, e.g. mean 10 over 2 samples plus a new 16 gives (20 + 16) / 3 =
            // 12.
            assert itsMethodName.equals(theMethodName);
            // calculate the Average
            itsAvgTime = (itsAvgTime * itsCount + timeTaken) / (itsCount + 1);
            // add one to count
            itsCount++;
            // check for max and min
            itsMaxTime = Math.max(timeTaken, itsMaxTime);
            itsMinTime = Math.min(timeTaken, itsMinTime);

        }

        public String toHTML_TR()
        {
            return ("<tr bgcolor=#708090 border = 0><td>"
                    + itsMethodName
                    + "</td><td>"
                    + decimalFormat.format(itsAvgTime * NANO2MILLIS)
                    + "ms</td><td>"
                    + itsCount
                    + "</td><td>"
                    + decimalFormat.format(itsMaxTime * NANO2MILLIS)
                    + "ms</td><td>"
                    + decimalFormat.format(itsMinTime * NANO2MILLIS)
            + "ms</td></tr>");
        }

        @Override
        public String toString()
        {
            return (itsMethodName + "  Avg: "
                    + decimalFormat.format(itsAvgTime * NANO2MILLIS)
                    + "ms    Count: " + itsCount + "   Max: "
                    + decimalFormat.format(itsMaxTime * NANO2MILLIS)
                    + "ms  Min: " + decimalFormat.format(itsMinTime * NANO2MILLIS) + "ms");
        }
    }

    private double toMilliseconds(final int theNanos)
    {
        return (theNanos * NANO2MILLIS);
    }

    public static class PerformanceCounter
    {

        private long itsStartTime;

        // helper method so that we can test easiely
        long getSystemTime()
        {
            return System.nanoTime();
        }

        // constructor
        public PerformanceCounter()
        {
            // Resetting here means a fresh counter measures from its own creation.
            reset();
        }

        // reset
        public synchronized void reset()
        {
            itsStartTime = getSystemTime();
        }

        // return the elapsed time
        public synchronized long stop()
        {

            long aTime = getSystemTime();
            // Elapsed nanoseconds from two nanoTime readings; the value is meaningful only as a
            // difference, not as a clock time.
            return (aTime - itsStartTime);

        }
    } // Class PerformanceCounter

    // clears the data, if not done data can be stale
    public void clearPerformanceLog()
    {
        // Drops all statistics and all counters; counters obtained earlier keep working but are no
        // longer returned by getCouner.
        itsMap.clear();
        itsCounterList.clear();
    }

    /* Data Members */
    private HashMap<String, PerformanceMeassure> itsMap = new HashMap<String, PerformanceMeassure>();
    private HashMap<String, PerformanceCounter> itsCounterList = new HashMap<String, PerformanceCounter>();

} // Class
