/*
 * Tests ViewerApplication.StderrStream by adding a capturing appender to the log4j "STDERR"
 * logger. The stream is built while System.err points at an in-memory buffer, and the real
 * System.err is restored straight afterwards. itsEvents records what reached the logger, and
 * itsConsole records what the stream wrote to the System.err it was created under. In the second
 * test the appender prints back into the stream, and that line must land in the buffer.
 */
package com.torvodor.viewer.service;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/**
 * The viewer replaces System.err with its StderrStream: printed lines go to the STDERR log, not to
 * the console, except the lines it filters out; a line printed while logging goes to the console.
 */
public class ViewerLoggerStreamTest
{
    /**
     * Kept so that stderrStream can put the real System.err back once the stream exists.
     */
    private final PrintStream itsSystemErr = System.err;

    private final ByteArrayOutputStream itsConsole = new ByteArrayOutputStream();

    private final List<LoggingEvent> itsEvents = new ArrayList<LoggingEvent>();

    private PrintStream stderrStream(final boolean theAppenderFails)
    {
        // A one-element array lets the anonymous appender reach a stream that is assigned only
        // after the appender has been added.
        final PrintStream[] aStream = new PrintStream[1];
        Logger.getLogger("STDERR").addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent theEvent)
            {
                itsEvents.add(theEvent);
                if (theAppenderFails)
                {
                    // log4j reports an appender's failure on System.err, which is this stream
                    aStream[0].println("log4j:ERROR write failure");
                }
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        // The stream is constructed while System.err is the buffer, so the buffer becomes the
        // console it writes to. Restoring System.err on the next lines keeps other output out of
        // the buffer.
        System.setErr(new PrintStream(itsConsole));
        aStream[0] = new ViewerApplication.StderrStream();
        System.setErr(itsSystemErr);
        return aStream[0];
    }

    @After
    public void removeAppenders()
    {
        // The "STDERR" logger is shared across tests, so appenders left behind would keep
        // collecting events in later tests.
        Logger.getLogger("STDERR").removeAllAppenders();
    }

    @Test
    public void printedLinesGoToTheLogger()
    {
        PrintStream aStream = stderrStream(false);

        aStream.println("disk full");
        aStream.println("isDefaultBrowserMozilla");
        aStream.println(Integer.valueOf(42));

        // Three lines were printed but only two events arrived. "isDefaultBrowserMozilla" is
        // filtered out, and the Integer is logged as its text "42".
        assertEquals(2, itsEvents.size());
        assertEquals("disk full", itsEvents.get(0).getMessage());
        assertEquals(Level.ERROR, itsEvents.get(0).getLevel());
        assertEquals("42", itsEvents.get(1).getMessage());
        assertEquals(0, itsConsole.size());
    }

    @Test
    public void aLinePrintedWhileLoggingGoesToTheReplacedStream()
    {
        stderrStream(true).println("disk full");

        // The line printed from inside append goes to the buffer, with its line separator, instead
        // of becoming another logged event.
        assertEquals("log4j:ERROR write failure" + System.lineSeparator(), itsConsole.toString());
    }
}
