package com.torvodor.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torvodor.viewer.service.ViewerLoggerStream;

/**
 * The viewer's log file appender, with System.err sent to the log as the viewer does: logging goes
 * on in a fresh file after a rollover, and the rolled file ends with the layout's footer.
 */
public class RollingFileAppenderTest
{
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void loggingGoesOnAfterARollover() throws Exception
    {
        String aFileName = new File(itsFolder.getRoot(), "viewer.html").getPath();
        RollingFileAppender anAppender = new RollingFileAppender(new TorvodorHTMLLayout(), aFileName);
        anAppender.setMaximumFileSize(2048);
        anAppender.setMaxBackupIndex(2);
        Logger aLogger = Logger.getLogger("RollingFileAppenderTest");
        aLogger.setAdditivity(false);
        aLogger.addAppender(anAppender);
        PrintStream anErr = System.err;
        System.setErr(new ViewerLoggerStream(aLogger, Level.ERROR, anErr));
        try
        {
            for (int i = 0; i < 30; i++)
            {
                aLogger.info("line" + i);
            }
        }
        finally
        {
            System.setErr(anErr);
            anAppender.close();
        }
        String aRolled = new String(Files.readAllBytes(new File(itsFolder.getRoot(), "viewer-1.html").toPath()));
        String aCurrent = new String(Files.readAllBytes(new File(aFileName).toPath()));
        assertTrue(aRolled.trim().endsWith("</html>"));
        assertTrue(aCurrent.contains("line29"));
    }
}
