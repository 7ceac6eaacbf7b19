package com.torvodor.client.worklist.core.cache;

import static org.junit.Assert.assertEquals;

import com.torvodor.util.ServerInfo;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The download thread count that the user's preference (wl.autocaching.download.threads) sets.
 */
public class StudyCachingManagerTest {

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void downloadThreadsRaised() throws Exception {
        StudyCacher aCacher = new StudyCacher(new ArrayList<ServerInfo>(), itsFolder.getRoot(), null, "radiologist");
        int aMore = aCacher.getMaxDownloadThreads() + 4;
        aCacher.setMaxDownloadThreads(aMore);
        assertEquals(aMore, aCacher.getMaxDownloadThreads());
    }
}
