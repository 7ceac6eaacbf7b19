package com.torvodor.viewer.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Detects Swing single-threading rule violations at run time in a
 * thread-safe manner. Any check made outside the event dispatch thread is
 * logged as an error. Sample usage:

     if ( SwingEventDispatchThreadChecker.checkIsSwing() )
     {
         // Swing dispatch thread good to go!
     }
 */
public final class SwingEventDispatchThreadChecker
{
    /** Log4j. */
    private static final Logger itsLogger =
        Logger.getLogger(SwingEventDispatchThreadChecker.class);

    /**
     * Returns true if the current thread is the Swing event dispatch thread.
     * Otherwise logs an error with the caller's stack trace and returns false.
     */
    public static boolean checkIsSwing()
    {
        if ( !SwingUtilities.isEventDispatchThread() )
        {
            // Exception only carries the stack trace; it is not thrown.
            Exception anException = new RuntimeException("ERROR: Current thread (" +
                Thread.currentThread().getName() +
                ") is not Swing event dispatch thread (Exception not thrown)");

            // Get exception as string
            StringWriter aStringWriter = new StringWriter();
            anException.printStackTrace(new PrintWriter(aStringWriter, true));
            // The signature includes the thread name from the message. So the same call site
            // reached from two threads counts as two distinct errors.
            String aSignature = aStringWriter.toString();

            // Log each distinct stack trace once, or every time if once-only logging is off.
            boolean aLogError = false;
            // The class monitor also guards setLogErrorsOnceOnly, so the flag is read consistently
            // with the set update.
            synchronized( SwingEventDispatchThreadChecker.class )
            {
                if ( !itsLoggedErrors.contains(aSignature) )
                {
                    // Signatures are never removed from the set.
                    itsLoggedErrors.add(aSignature);
                    aLogError = true;
                }
                else if ( !itsLogErrorsOnceOnly )
                {
                    aLogError = true;
                }
            }

            // Logging happens after the lock is released, so a slow appender does not hold up
            // other threads calling checkIsSwing.
            if ( aLogError )
            {
                itsLogger.error("Swing single-threading rule violated!", anException);
            }

            return false;
        }

        // Good to go
        return true;
    }

    /** Should each distinct error be logged only once? */
    private static boolean itsLogErrorsOnceOnly = true;
    public synchronized static boolean isLogErrorsOnceOnly()
    {
        return itsLogErrorsOnceOnly;
    }
    public synchronized static void setLogErrorsOnceOnly(boolean theState)
    {
        itsLogErrorsOnceOnly = theState;
    }
    

    /** Unique Error signatures logged thus far. */
    private static HashSet itsLoggedErrors = new HashSet(256);
}
