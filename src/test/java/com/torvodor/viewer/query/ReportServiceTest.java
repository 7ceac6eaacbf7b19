package com.torvodor.viewer.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.util.StudyLocator;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The report viewer's service, as the dialog builds it for a study and disposes it on close. */
public class ReportServiceTest
{
    private static Set<Thread> downloaders()
    {
        Set<Thread> aThreads = new HashSet<Thread>();
        for (Thread aThread : Thread.getAllStackTraces().keySet())
        {
            if ("ReportDownloaderThread".equals(aThread.getName()))
            {
                aThreads.add(aThread);
            }
        }
        return aThreads;
    }

    @Test
    public void disposeEndsTheIdleDownloader() throws Exception
    {
        Set<Thread> aBefore = downloaders();
        StudySynopsis aSynopsis = new StudySynopsis();
        aSynopsis.setStudyInstanceUid("1.2.3");
        ReportService aService = new ReportService(new StudyLocator("http://localhost:1/", "radiologist", "radiologist1"), aSynopsis);
        Set<Thread> aStarted = downloaders();
        aStarted.removeAll(aBefore);
        assertEquals(1, aStarted.size());

        aService.dispose();

        for (Thread aThread : aStarted)
        {
            aThread.join(5000);
            assertFalse(aThread.isAlive());
        }
    }
}
