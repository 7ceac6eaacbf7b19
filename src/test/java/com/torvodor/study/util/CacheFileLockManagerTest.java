package com.torvodor.study.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cache file locks as the cache load driver takes them before reading a cached file and the web
 * service driver takes them before writing one: readers share a file, a writer has it alone.
 */
public class CacheFileLockManagerTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test(timeout = 10000)
    public void aReaderSharesTheFileAndAWriterHasItAlone() throws Exception {
        File aFile = itsFolder.newFile();
        CacheFileLockManager.SharedCacheFileLock aFirst = CacheFileLockManager.lockShared(aFile);
        CacheFileLockManager.SharedCacheFileLock aSecond = CacheFileLockManager.lockShared(aFile);
        try (RandomAccessFile anOutput = new RandomAccessFile(aFile, "rw")) {
            assertNull(CacheFileLockManager.tryLockExclusive(aFile, anOutput));
            aFirst.release();
            assertFalse(aFirst.isValid());
            assertTrue(aSecond.isValid());
            assertNull(CacheFileLockManager.tryLockExclusive(aFile, anOutput));
            aSecond.release();
            CacheFileLockManager.ExclusiveCacheFileLock aWriter =
                CacheFileLockManager.tryLockExclusive(aFile, anOutput);
            assertNotNull(aWriter);
            assertFalse(CacheFileLockManager.canLockBeShared(aFile));
            assertNull(CacheFileLockManager.tryLockShared(aFile));
            aWriter.release();
            assertTrue(CacheFileLockManager.canLockBeShared(aFile));
        }
    }
}
