package com.torvodor.study.model;

import static org.junit.Assert.assertNotNull;

import com.torvodor.study.util.CacheFileLockManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A cached study info loaded while another thread saves it: the load waits for the save. */
public class StudyInfoTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test(timeout = 20000)
    public void loadWaitsForTheSaveInProgress() throws Exception {
        final File aFile = new File(itsFolder.getRoot(), "study.ser");
        // a save under way, as saveToFile makes it: the file locked and emptied, nothing written yet
        CacheFileLockManager.ExclusiveCacheFileLock aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(aFile);
        ObjectOutputStream anOutput = new ObjectOutputStream(new BufferedOutputStream(aLock.getLockedOutputStream()));
        FutureTask<StudyInfo> aLoad = new FutureTask<StudyInfo>(() -> StudyInfo.loadFromFile(aFile));
        new Thread(aLoad).start();
        Thread.sleep(500);
        anOutput.writeObject(new StudyInfo());
        anOutput.close();
        aLock.release();
        assertNotNull(aLoad.get());
    }
}
