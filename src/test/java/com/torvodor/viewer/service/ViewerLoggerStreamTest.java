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
import org.junit.Test;

/**
 * The viewer replaces System.out with a ViewerLoggerStream: printed lines go to the log, not to
 * the console.
 */
public class ViewerLoggerStreamTest
{
    @Test
    public void printedLinesGoToTheLogger()
    {
        final List<LoggingEvent> anEvents = new ArrayList<LoggingEvent>();
        Logger aLogger = Logger.getLogger("ViewerLoggerStreamTest");
        aLogger.addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent theEvent)
            {
                anEvents.add(theEvent);
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        ByteArrayOutputStream aConsole = new ByteArrayOutputStream();
        PrintStream aStream = new ViewerLoggerStream(aLogger, Level.ERROR, new PrintStream(aConsole));

        aStream.println("disk full");
        aStream.println(Integer.valueOf(42));

        assertEquals(2, anEvents.size());
        assertEquals("disk full", anEvents.get(0).getMessage());
        assertEquals(Level.ERROR, anEvents.get(0).getLevel());
        assertEquals("42", anEvents.get(1).getMessage());
        assertEquals(0, aConsole.size());
    }
    @Test
    public void aLinePrintedWhileLoggingGoesToTheReplacedStream()
    {
        // log4j reports an appender's failure on System.err, which the viewer sends to the log.
        final ByteArrayOutputStream aConsole = new ByteArrayOutputStream();
        final PrintStream[] aStream = new PrintStream[1];
        Logger aLogger = Logger.getLogger("ViewerLoggerStreamTest.failing");
        aLogger.addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent theEvent)
            {
                aStream[0].println("log4j:ERROR write failure");
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        aStream[0] = new ViewerLoggerStream(aLogger, Level.ERROR, new PrintStream(aConsole));

        aStream[0].println("disk full");

        assertEquals("log4j:ERROR write failure" + System.lineSeparator(), aConsole.toString());
    }
}
