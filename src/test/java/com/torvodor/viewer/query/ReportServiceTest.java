/*
 * Two checks of ReportService, each built with a locator whose server URL points at port 1 on
 * localhost. The first compares snapshots of the threads named ReportDownloaderThread taken before
 * and after construction, then checks that dispose makes the new thread end. The second gets the
 * service's private priors observer by reflection and hands it the same one-prior result twice,
 * then counts the service's prior list.
 */
package com.torvodor.viewer.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.notifications.ReportPriorsStudyQueryResult;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The report viewer's service, as the dialog builds it for a study and disposes it on close. */
public class ReportServiceTest
{
    /**
     * Scans every live thread through the keys of Thread.getAllStackTraces and keeps those whose
     * name matches exactly; the set is new on each call, so callers may remove from it.
     */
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
        // Removing the earlier snapshot leaves only the threads the constructor started, so
        // downloaders left over from other tests are not counted.
        aStarted.removeAll(aBefore);
        assertEquals(1, aStarted.size());

        aService.dispose();

        for (Thread aThread : aStarted)
        {
            // The 5000 ms timeout means a thread that never ends fails the assertion below instead
            // of hanging the test.
            aThread.join(5000);
            assertFalse(aThread.isAlive());
        }
    }

    @Test
    public void aPriorSentAgainIsListedOnce() throws Exception
    {
        StudySynopsis aPrimary = new StudySynopsis();
        aPrimary.setStudyInstanceUid("1.2.3");
        final StudySynopsis aPrior = new StudySynopsis();
        aPrior.setStudyInstanceUid("1.2.4");
        ReportService aService = new ReportService(new StudyLocator("http://localhost:1/", "radiologist", "radiologist1"), aPrimary);
        // The field is read by its name, so renaming itsPriorsStudyObserver in ReportService
        // breaks this test.
        Field aField = ReportService.class.getDeclaredField("itsPriorsStudyObserver");
        aField.setAccessible(true);
        ReportPriorsStudyObserver anObserver = (ReportPriorsStudyObserver) aField.get(aService);
        ReportPriorsStudyQueryResult aResult = new ReportPriorsStudyQueryResult()
        {
            public Set<StudySynopsis> getPriorsStudySynopsisList()
            {
                return Collections.singleton(aPrior);
            }
        };
        anObserver.processResult(aResult, "");
        // The same result object is delivered a second time, as a repeated notification would be.
        anObserver.processResult(aResult, "");

        assertEquals(2, aService.itsPriorStudyList.size());
        // Disposing ends the downloader thread the constructor started, so it does not outlive the
        // test.
        aService.dispose();
    }
}
