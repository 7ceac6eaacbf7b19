package com.torvodor.study.util;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cache file locks as the frame loader takes them before reading a cached file. */
public class CacheFileLockManagerTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test(timeout = 10000)
    public void sharedLockIsTakenAndReleased() throws Exception {
        File aFile = itsFolder.newFile();
        CacheFileLockManager.lockShared(aFile).release();
        CacheFileLockManager.lockShared(aFile).release();
    }
}
