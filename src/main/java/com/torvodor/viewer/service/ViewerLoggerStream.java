package com.torvodor.viewer.service;

import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A print stream that puts in place of System.out or System.err: each line printed goes to the
 * logger at the level instead. Everything else is written to the stream it replaces. With the
 * system property "loggerStream.trace" (ViewerApplication.LOGGER_STREAM_TRACE) set to "true", each line is logged with
 * the stack of the code that printed it.
 */
public class ViewerLoggerStream extends PrintStream
{
    private final Logger itsLogger;
    private final Level itsLevel;
    private final ThreadLocal<Boolean> itsLogging = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public ViewerLoggerStream(Logger theLogger, Level theLevel, PrintStream theStream)
    {
        super(theStream, true);
        itsLogger = theLogger;
        itsLevel = theLevel;
    }

    @Override
    public void println(String theMessage)
    {
        // A line printed while this thread is logging (log4j reports its own errors on System.err)
        // goes to the replaced stream: logging it again would loop.
        if (itsLogging.get())
        {
            super.println(theMessage);
            return;
        }
        itsLogging.set(Boolean.TRUE);
        try
        {
            if (Boolean.getBoolean("loggerStream.trace"))
            {
                itsLogger.log(itsLevel, theMessage, new Throwable("printed from"));
            }
            else
            {
                itsLogger.log(itsLevel, theMessage);
            }
        }
        finally
        {
            itsLogging.set(Boolean.FALSE);
        }
    }

    @Override
    public void println(Object theObject)
    {
        println(String.valueOf(theObject));
    }
}
