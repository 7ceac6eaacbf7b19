package com.torvodor.study.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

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

    @Test(timeout = 10000)
    public void aReaderKeepsTheFileLockedForOtherProgramsUntilReleased() throws Exception {
        File aFile = itsFolder.newFile();
        CacheFileLockManager.SharedCacheFileLock aReader = CacheFileLockManager.lockShared(aFile);
        try (RandomAccessFile anOtherWriter = new RandomAccessFile(aFile, "rw")) {
            // the file's native lock, which a writer of another program meets (in this JVM it throws)
            try {
                anOtherWriter.getChannel().tryLock().release();
                fail("the reader's file is not locked");
            } catch (OverlappingFileLockException anException) {
                // locked, as it should be
            }
            aReader.release();
            FileLock aLock = anOtherWriter.getChannel().tryLock();
            assertNotNull(aLock);
            aLock.release();
        }
    }
}
