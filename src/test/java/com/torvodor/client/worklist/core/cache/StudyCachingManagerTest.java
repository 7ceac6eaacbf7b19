package com.torvodor.client.worklist.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvodor.util.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * The pre-caching that the viewer service starts for an outside request (ViewerServiceImpl: start, then
 * notifyConnected, on each request) and the download thread count that the user's preference sets.
 */
public class StudyCachingManagerTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test(timeout = 90000)
    public void preCachingStopsAndStartsAgain() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        StudyCachingManager aManager = new StudyCachingManager(itsServer.getServerURL(), "radiologist");
        // shut down before it was connected: the dispatcher waiting for the connection ends
        aManager.start();
        while (!dispatcherIn(aManager, "waitForConnectionEstablished")) {
            Thread.sleep(100);
        }
        aManager.shutdown();
        assertFalse(dispatcherRuns(aManager));
        // started again, connected, shut down and started at once while the dispatcher ends
        aManager.start();
        aManager.notifyConnected();
        aManager.shutdown();
        aManager.start();
        // shut down a second time: this dispatcher ends too
        aManager.shutdown();
        assertFalse(dispatcherRuns(aManager));
    }

    @Test
    public void downloadThreadsRaised() throws Exception {
        StudyCacher aCacher = new StudyCacher(new ArrayList<ServerInfo>(), itsFolder.getRoot(), null, "radiologist");
        int aMore = aCacher.getMaxDownloadThreads() + 4;
        aCacher.setMaxDownloadThreads(aMore);
        assertEquals(aMore, aCacher.getMaxDownloadThreads());
    }

    /** @return whether the manager's dispatcher thread still runs 10 seconds on. */
    private static boolean dispatcherRuns(StudyCachingManager theManager) throws InterruptedException {
        long anEnd = System.currentTimeMillis() + 10000;
        while (true) {
            boolean aRuns = dispatcherIn(theManager, "run");
            if (!aRuns || System.currentTimeMillis() > anEnd) {
                return aRuns;
            }
            Thread.sleep(100);
        }
    }

    /** @return whether the manager's dispatcher thread is in its method theMethod now. */
    private static boolean dispatcherIn(StudyCachingManager theManager, String theMethod) {
        String aName = "StudyCachingDispatcher " + theManager.getID();
        return Thread.getAllStackTraces().entrySet().stream()
            .anyMatch(anEntry -> anEntry.getKey().getName().equals(aName) && Arrays.stream(anEntry.getValue())
                .anyMatch(aFrame -> aFrame.getClassName().equals(StudyCachingManager.class.getName()) && aFrame.getMethodName().equals(theMethod)));
    }
}
