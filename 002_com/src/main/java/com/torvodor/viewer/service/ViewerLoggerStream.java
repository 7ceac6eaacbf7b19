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

    public ViewerLoggerStream(Logger theLogger, Level theLevel, PrintStream theStream)
    {
        super(theStream, true);
        itsLogger = theLogger;
        itsLevel = theLevel;
    }

    @Override
    public void println(String theMessage)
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

    @Override
    public void println(Object theObject)
    {
        println(String.valueOf(theObject));
    }
}
