package com.torvodor.study.util;

import com.torvodor.synch.Mutex;
import com.torvodor.util.ReferenceCounted;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class manages locks, both exclusive and shared, for files.
 *<P>
 * Exclusive locks are implemented using (native) Java exclusive file locks. Shared locks are
 * implemented using (native) Java shared file locks. In addition to the native file locks
 * the manager keeps its own record of the locks it has handed out, so several shared locks on
 * the same file use only one native lock.
 * <P>
 * This class serializes requests to lock or unlock files.
 * <P>
 * One LinkedList of file locks per file is stored in the <B>itsLockListsByLockKey</B> HashMap
 * and the list is accessed by the key of the file. For an exclusive lock, the list contains one
 * lock. For shared locks, the list may contain multiple shared locks for the same file. When a
 * request cannot be granted because of the locks already in the list (an exclusive request on a
 * file with any lock, or a shared request on a file with an exclusive lock) a
 * BlockingCacheFileLock is returned to the requester, which then waits until a lock on the file
 * is released.
 */
public final class CacheFileLockManager
{

    /**
     * The initial capacity of the HashMap that holds the lock lists.
     */
    private static final int LOCK_HASH_MAP_SIZE = 1024;

    /**
     * Locks the given file for shared use, blocking until the lock is acquired.
     *
     * @param theFile  the File to lock.
     * @return the lock.
     * @throws InterruptedException if the current thread was already interrupted before
     * this operation,
     */
    public static SharedCacheFileLock lockShared(final File theFile) throws InterruptedException
    {
        // The cast holds because lock returns only once the retry loop ends on a non-blocking
        // lock, and a shared key always yields a SharedCacheFileLock. The result is never null.
        return (SharedCacheFileLock)lock(theFile, true, null);
    }

    /**
     * Returns true if a lock on the given file can be locked for shared use. These are not
     * atomic with the lock request, so should not be used unless no other threads are concurrently
     * accessing the file you are checking. This method must access the itsLockListsByLockKey map
     * so it locks itsMutex while doing so.
     */
    public static boolean canLockBeShared(final File theFile) throws InterruptedException
    {
        boolean aMutexLocked = false;
        LockKey lockKey = null;
        try
        {
            // Should not attempt to lock if this thread has been interrupted. This protects
            // against attempting to lock while in the process of terminating.
            // NOTE: we must check the interrupted state in the thread directly (rather than a
            // status flag in this class) because the thread's state can be cleared by catching
            // InterruptedException.
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException("Attempt to lock while in thread interrupted state");
            }
            // This key is used only to look up the list. Equality is by path, so it also finds a
            // list stored under an exclusive key for the same file.
            lockKey = new SharedLockKey(theFile);
            itsMutex.lock();
            aMutexLocked = true;
            LinkedList<CacheFileLock> aLockList = itsLockListsByLockKey.get(lockKey);
            // A stored list is never empty: tryLockInternal adds a lock right after storing a new
            // list, and releaseLock removes a list once it empties.
            final CacheFileLock aLock = aLockList == null ? null : aLockList.getFirst();
            // Checking the first lock is enough, because a list holds either one exclusive lock or
            // only shared locks.
            if (aLock != null && (aLock.isShared() == false))
            {
                return false;
            }
            return true;
        }
        finally
        {
            if(lockKey != null)
            {
                lockKey.freeInstance();
            }
            if (aMutexLocked)
            {
                itsMutex.unlock();
            }
        }
    }

    /**
     * Locks the given file, returning a CacheFileLock instance which
     * may be used to release the lock later. This method blocks until the lock has been
     * obtained.
     *
     * @param theFile
     * @param theSharedFlag
     * @param theFileChannel
     * @return the newly locked CacheFileLock instance.
     * @throws InterruptedException if the current thread was already interrupted before
     * this operation, or was interrupted while waiting for the lock.
     */
    private static CacheFileLock lock(final File theFile, final boolean theSharedFlag,
                    final FileChannel theFileChannel) throws InterruptedException
    {
        // Should not attempt to lock if this thread has been interrupted. This protects
        // against attempting to lock while in the process of terminating.
        // NOTE: we must check the interrupted state in the thread directly (rather than a
        // status flag in this class) because the thread's state can be cleared by catching
        // InterruptedException.
        if (Thread.currentThread().isInterrupted())
        {
            // This check comes before anything else, so an interrupted thread takes no mutex and
            // creates no key.
            throw new InterruptedException("Attempt to lock while in thread interrupted state");
        }
        boolean aMutexLocked = false;
        CacheFileLock aLock = null;
        LockKey aPrototypeKey = null;
        try
        {
            // The prototype only describes the request. tryLockInternal stores a key of its own,
            // so this one is freed in finally on every path.
            aPrototypeKey = (theSharedFlag) ? new SharedLockKey(theFile)
                            : new ExclusiveLockKey(theFile, theFileChannel);
            itsMutex.lock();
            aMutexLocked = true;
            // The request is retried after every wake-up. A notify only means some lock on the
            // file was released; another thread may have taken it first, or shared holders may
            // remain, and wait may also return spuriously.
            while ((aLock = tryLockInternal(aPrototypeKey)) instanceof BlockingCacheFileLock)
            {
                // This is the key of the locks already stored for the file. It is the same
                // instance releaseLock synchronizes on and notifies, so the wait and the notify
                // meet on one monitor.
                LockKey aKey = aLock.getKey();
                // Release itsMutex so others can run while waiting for
                // our lock to be released
                synchronized (aKey)
                {
                    // itsMutex is released while holding the key's monitor, so a releasing
                    // thread cannot notify the key before we are waiting on it.
                    itsMutex.unlock();
                    // This is cleared before waiting so that, if wait throws InterruptedException,
                    // finally does not unlock a mutex this thread no longer holds.
                    aMutexLocked = false;
                    // Another thread could take the lock before we run again; in that case
                    // we simply wait again.

                    if (itsLogger.isDebugEnabled())
                    {
                        itsLogger.debug("lock: wait for lock on " + aLock.toShortString());
                    }
                    // An interrupt here throws InterruptedException out of lock with no lock
                    // granted and nothing stored.
                    aKey.wait();
                }
                // itsMutex is retaken before the next tryLockInternal and kept until finally, so
                // the interrupt check and the return below happen under it.
                itsMutex.lock();
                aMutexLocked = true;

            }
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("lock: got lock on " + aLock.toShortString());
            }
            // If this thread was interrupted while we were not holding itsMutex
            // we must not hand out the lock. However we must make sure we have the lock
            // released, or will leak locks (note that a leaked lock could cause the calling
            // application to freeze).
            if (Thread.currentThread().isInterrupted() && aLock != null)
            {
                // The granted lock is already in the file's list, so it must be removed and
                // waiters notified before the interrupt is reported. The thread's interrupt flag
                // stays set.
                releaseLock(aLock);
                throw new InterruptedException("Attempt to lock interrupted");
            }
            return aLock;
        }
        finally
        {
            if(aPrototypeKey != null)
            {
                aPrototypeKey.freeInstance();
            }
            if (aMutexLocked)
            {
                itsMutex.unlock();
            }
        }
    }

    /**
     * Locks the given file for exclusive use by the current thread, blocking until the lock
     * is acquired. Must only be used by threads that need only to lock the file for exclusive
     * access from one thread in one process only (thus the InterThreadOnly designation).
     * LockExclusive(File, RandomAccessFile) must be used to acquire locks on files that are
     * opened using the given RandomAccessFile.
     * @param theFile the File to lock.
     * @return the lock.
     * @throws InterruptedException if the current thread was already interrupted before
     * this operation,
     */
    public static ExclusiveCacheFileLock lockExclusiveInterThreadOnly(final File theFile)
                    throws InterruptedException
    {
        // With no channel, only threads of this process are excluded and no native lock is taken.
        return (ExclusiveCacheFileLock)lock(theFile, false, null);
    }

    /**
     * Locks the given file for exclusive use of the given RandomAccessFile,
     * blocking until the lock is acquired. Must be used when writing to the given
     * file using theOutput but not to other same-named files not opened using theOutput
     * and must be used to acquire locks on files that are opened using the given
     * RandomAccessFile.
     * @param theFile the File to lock.
     * @return the lock.
     * @throws InterruptedException if the current thread was already interrupted before
     * this operation,
    */
    public static ExclusiveCacheFileLock lockExclusive(final File theFile,
                    final RandomAccessFile theOutput) throws InterruptedException
    {
        // The RandomAccessFile's channel becomes the key's lock channel, so closing theOutput also
        // ends any native lock held on that channel.
        return (ExclusiveCacheFileLock)lock(theFile, false, theOutput.getChannel());
    }

    /**
     * Tries to lock the given file non-blocking for exclusive use by the current thread.
     * Returns the lock if the operation succeeds, or null is returned if the lock is
     * not locked.
     * @param theFile the File to lock
     * @param theStream   the FileOutputStream to use to lock the file.
     * @return the lock if the operation succeeds, or null is returned if the lock is
     * not locked.
     *
     * @see #lockExclusive(java.io.File, java.io.RandomAccessFile)
     */
    public static ExclusiveCacheFileLock tryLockExclusive(final File theFile,
                                                        final FileOutputStream theStream)
    {
        LockKey aKey = new ExclusiveLockKey(theFile, theStream.getChannel());
        CacheFileLock aLock = tryLockInternal(aKey);
        // aLock is never null here; the instanceof guard only keeps a refused request out of the
        // log.
        if (itsLogger.isDebugEnabled() && !(aLock instanceof BlockingCacheFileLock))
        {
            itsLogger.debug("tryLockExclusive: got lock on " + aLock.toShortString());
        }
        // A null result means the file already has a lock of some kind in this process. Nothing is
        // stored for a refused request.
        return (aLock instanceof BlockingCacheFileLock) ? null : (ExclusiveCacheFileLock)aLock;
    }

    /**
     * Tries to lock the given file non-blocking for exclusive use by the current thread.
     * Returns the lock if the operation succeeds, or null is returned if the lock is
     * not locked.
     * @param theFile the File to lock
     * @param theStream   the RandomAccessFile to use to lock the file.
     * @return the lock if the operation succeeds, or null is returned if the lock is
     * not locked.
     *
     * @see #lockExclusive(java.io.File, java.io.RandomAccessFile)
     */
    public static ExclusiveCacheFileLock tryLockExclusive(final File theFile,
                    final RandomAccessFile theStream)
    {
        LockKey aKey = new ExclusiveLockKey(theFile, theStream.getChannel());
        CacheFileLock aLock = tryLockInternal(aKey);
        if (itsLogger.isDebugEnabled() && !(aLock instanceof BlockingCacheFileLock))
        {
            itsLogger.debug("tryLockExclusive: got lock on " + aLock.toShortString());
        }
        return (aLock instanceof BlockingCacheFileLock) ? null : (ExclusiveCacheFileLock)aLock;
    }

    /**
     * Tries to lock the given file non-blocking for shared use.
     * @param theFile the File to lock
     * @return the lock if the operation succeeds, or null if the file cannot currently be
     * locked for shared use or an error occurred.
     */
    public static SharedCacheFileLock tryLockShared(final File theFile)
    {
        // A shared key equals an exclusive key for the same path, so a file held exclusively is
        // found here and refused.
        LockKey aKey = new SharedLockKey(theFile);
        try
        {
            CacheFileLock aLock = tryLockInternal(aKey);
            if (itsLogger.isDebugEnabled() && !(aLock instanceof BlockingCacheFileLock))
            {
                itsLogger.debug("tryLockShared: got lock on " + aLock.toShortString());
            }
            return (aLock instanceof BlockingCacheFileLock) ? null : (SharedCacheFileLock)aLock;
        }
        catch (OverlappingFileLockException anException)
        {
            // problem must be because a shared lock cannot currently be obtained.
        }
        catch (Exception anException)
        {
            itsLogger.error("tryLockShared exception", anException);
        }
        finally
        {
            aKey.freeInstance();
        }
        return null;
    }

    /**
     * Releases the given lock.
     * @param theLock the lock to release.
     */
    static void releaseLock(final CacheFileLock theLock)
    {
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("releaseLock: release lock on " + theLock.toShortString());
        }
        // Blocking locks are never stored in a list, so there is nothing to release and the call
        // is treated as an error.
        if (theLock instanceof BlockingCacheFileLock)
        {
            RuntimeException anException = new RuntimeException(
                            "BlockingLockKey not valid for this operation");
            itsLogger.error("releaseLock called for instanceof BlockingCacheFileLock",
                            anException);
            throw anException;
        }
        CacheFileLock aLock = null;
        LockKey aKey = theLock.getKey();
        boolean aMutexLocked = false;
        boolean anInterrupt = false;
        try
        {
            boolean aMutexInterrupted = false;
            // Release must not give up on an interrupt, or the lock would stay recorded and block
            // others. A set interrupt flag is cleared so the next attempt can wait, and it is
            // restored in finally.
            do
            {
                try
                {
                    itsMutex.lock();
                    aMutexLocked = true;
                    aMutexInterrupted = false;
                }
                catch (InterruptedException anException)
                {
                    if (Thread.interrupted())
                    {
                        aMutexInterrupted = true;
                    }
                    anInterrupt = true;
                }
            }
            while (aMutexInterrupted);
            // The lookup is by path, so the list is found even if theLock's key is not the
            // instance the map uses as its key.
            LinkedList<CacheFileLock> aLockList = itsLockListsByLockKey.get(aKey);
            if (aLockList != null)
            {
                Iterator<CacheFileLock> aLockIterator = aLockList.iterator();
                while (aLockIterator.hasNext())
                {
                    aLock = aLockIterator.next();
                    // CacheFileLock does not override equals, so this matches only the very same
                    // lock object. A second release of the same lock finds no match and changes
                    // nothing.
                    if (theLock.equals(aLock))
                    {
                        // Note that aKey could be a different LockKey instance than the
                        // key of the list entry, but since keys are compared by file name
                        // only the keys are equal if the locks are equal.
                        aKey = aLock.getKey();
                        aLockIterator.remove();
                        break;
                    }
                    // This reset means that when no entry matches, aLock is null after the loop
                    // and no notify is sent.
                    aLock = null;
                }
                // An emptied list is removed so the next request on this file builds a new list,
                // key and native lock. The key is freed only now, because every lock in the list
                // shared it.
                if (aLockList.isEmpty())
                {
                    itsLockListsByLockKey.remove(aKey);
                    aKey.freeInstance();
                }
            }
            // Waiters are notified only when a lock was actually removed.
            if (aLock != null)
            {
                // Synchronizing on a Key synchronizes locking operations on the same file.
                // Notify the threads waiting on this key that a lock has been released.
                synchronized (aKey)
                {
                    // Release itsMutex before notifyAll as this allows a
                    // blocked locking thread to start immediately
                    // this is a slight optimization as itsMutex will be
                    // waited on and released by the blocked locking thread.
                    if (aMutexLocked)
                    {
                        // The removal happened under itsMutex, which a waiter gives up only inside
                        // this key's monitor. So every waiter that saw the old lock is already
                        // waiting when notifyAll runs.
                        itsMutex.unlock();
                        aMutexLocked = false;
                    }
                    aKey.notifyAll();
                }
            }
        }
        finally
        {
            if (aMutexLocked)
            {
                itsMutex.unlock();
            }
            if (anInterrupt)
            {
                // This restores an interrupt that was swallowed while waiting for itsMutex, so the
                // caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Returns true if the input lock is a lock in the itsLockListsByLockKey list.
     * There is no timeout
     * on the itsMutex lock request so you must make sure that an unlocking thread is not
     * stuck waiting on another thread with a lock, or this could hang indefinitely
     */
    static boolean isLockValid(final CacheFileLock theLock)
    {
        if (theLock instanceof BlockingCacheFileLock)
        {
            RuntimeException anException = new RuntimeException(
                            "BlockingLockKey not valid for this operation");
            itsLogger.error("isLockValid called for instanceof BlockingCacheFileLock",
                            anException);
            throw anException;
        }
        boolean aMutexLocked = false;
        boolean anInterrupt = false;
        try
        {
            boolean aMutexInterrupted = false;
            do
            {
                try
                {
                    itsMutex.lock();
                    aMutexLocked = true;
                    aMutexInterrupted = false;
                }
                catch (InterruptedException anException)
                {
                    if (Thread.interrupted())
                    {
                        aMutexInterrupted = true;
                    }
                    anInterrupt = true;
                }
            }
            while (aMutexInterrupted);
            LinkedList<CacheFileLock> aLockList = itsLockListsByLockKey.get(theLock.getKey());
            // contains compares with equals, which here is identity, so this is true only while
            // this exact lock object is stored.
            return (aLockList == null) ? false : aLockList.contains(theLock);
        }
        finally
        {
            if (aMutexLocked)
            {
                itsMutex.unlock();
            }
            if (anInterrupt)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Tries to lock the file of the given key without blocking.
     * <P>
     * If there is no lock on the file yet, a new lock is created, the file is natively locked
     * and the lock is stored in a new list in itsLockListsByLockKey. If the request is shared
     * and the first lock on the file is shared, a new shared lock is added to the existing list.
     * Otherwise (an exclusive request on a locked file, or a shared request on an exclusively
     * locked file) a new BlockingCacheFileLock is returned, which is not stored in the list.
     * <P>
     * <h1>THREADING AND PROCESS SAFETY</h1>
     * This code attempts to lock using
     * native (Java) file locks, so should be safe for multi-process access.
     *
     * @param theKey
     * @return the new lock on the given file, or a BlockingCacheFileLock if the caller must wait.
     */
    private static CacheFileLock tryLockInternal(final LockKey theKey)
    {
        boolean aMutexLocked = false;
        CacheFileLock aLock = null;
        boolean anInterrupt = false;
        try
        {
            // Same retry as in releaseLock: a set interrupt flag is cleared so the mutex wait can
            // be repeated, and the flag is restored in finally.
            boolean aMutexInterrupted = false;
            do
            {
                try
                {
                    itsMutex.lock();
                    aMutexLocked = true;
                    aMutexInterrupted = false;
                }
                catch (InterruptedException anException)
                {
                    if (Thread.interrupted())
                    {
                        aMutexInterrupted = true;
                    }
                    anInterrupt = true;
                }
            }
            while (aMutexInterrupted);

            // The lookup is by path only, so a shared request finds a list started by an exclusive
            // request, and the other way round.
            LinkedList<CacheFileLock> aLockList = itsLockListsByLockKey.get(theKey);
            aLock = (aLockList == null) ? null : aLockList.getFirst();
            LockKey aKey = null;
            if (aLock != null)
            {
                if (theKey.isShared())
                {
                    if (aLock.isShared())
                    {
                        // The new shared lock reuses the list's key, so all locks on one file
                        // share one key and one native lock.
                        aKey = aLock.getKey();
                    }
                    else
                    {
                        // earlier lock is exclusive, so the shared request must wait
                        aLock = new BlockingCacheFileLock(aLock.getKey());
                    }
                }
                else
                {
                    // earlier lock is either exclusive or shared,
                    // either way return a BlockingCacheFileLock
                    aLock = new BlockingCacheFileLock(aLock.getKey());
                }
            }
            else
            {
                // LockList is missing, so the file is not locked yet
                aKey = theKey.isShared() ? new SharedLockKey(new File(theKey.itsFile))
                                : new ExclusiveLockKey(new File(theKey.itsFile),
                                                theKey.itsLockChannel);
            }

            // aKey is set only when the request can be granted; otherwise aLock is a
            // BlockingCacheFileLock that is never stored.
            if (aKey != null)
            {
                aLock = theKey.isShared() ? new SharedCacheFileLock(aKey)
                                : new ExclusiveCacheFileLock(aKey);
                if (aLockList == null)
                {
                    aLockList = new LinkedList<CacheFileLock>();
                    // A key that already has a channel counts as locked and is not locked again
                    // here. A native locking failure is only logged; the lock is still stored and
                    // returned.
                    if (aKey.isLocked() || aKey.lockFile())
                    {
                        // nothing to do but proceed
                    }
                    else
                    {
                        itsLogger.error("Native file locking failed for file " + aKey,
                                        new Exception(
                                                        "Exception generated for stack tracing purposes"));
                    }
                    // The list is stored under the new key, not under theKey, because callers free
                    // their prototype key afterwards.
                    itsLockListsByLockKey.put(aKey, aLockList);
                }
                aLockList.add(aLock);
            }
            return aLock;
        }
        finally
        {
            if (aMutexLocked)
            {
                itsMutex.unlock();
            }
            if (anInterrupt)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returnes a human-readable dump of this manager. Used to debug when this manager causes
     * lock issue at shutdown.
     * @return a human-readable dump of what this manager has outstanding associated with it.
     */
    public static String asString()
    {
        boolean aMutexLocked = false;
        boolean anInterrupt = false;
        try
        {
            boolean aMutexInterrupted = false;
            do
            {
                try
                {
                    itsMutex.lock();
                    aMutexLocked = true;
                    aMutexInterrupted = false;
                }
                catch (InterruptedException anException)
                {
                    if (Thread.interrupted())
                    {
                        aMutexInterrupted = true;
                    }
                    anInterrupt = true;
                }
            }
            while (aMutexInterrupted);

            StringBuilder aBuffer = new StringBuilder(256);
            for (Map.Entry<LockKey, LinkedList<CacheFileLock>> anEntry : itsLockListsByLockKey
                                        .entrySet())
            {
                LockKey aKey = anEntry.getKey();
                LinkedList aLockList = anEntry.getValue();
                aBuffer.append("Key = ");
                aBuffer.append(aKey.toString());
                aBuffer.append(" Locks (");
                aBuffer.append(aLockList.size());
                aBuffer.append("): ");
                boolean aFirstLock = true;
                for (Iterator aLockIterator = aLockList.iterator(); aLockIterator.hasNext();)
                {
                    if (aFirstLock)
                    {
                        aFirstLock = false;
                    }
                    else
                    {
                        aBuffer.append(" ,");
                    }
                    CacheFileLock aLock = (CacheFileLock)aLockIterator.next();
                    aBuffer.append(aLock.toString());
                }
                aBuffer.append("\n");
            }
            return aBuffer.toString();
        }
        finally
        {
            if (aMutexLocked)
            {
                itsMutex.unlock();
            }
            if (anInterrupt)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Abstract key used to identify a locked file. Different FileChannel instances for
     * the same file are considered to be the same lock here for compatibility with java
     * file locking which is process-wide.
     */
    private static abstract class LockKey extends ReferenceCounted
    {
        /**
         * The logger used to log errors.
         */
        private static final Logger itsLogger = Logger.getLogger(LockKey.class);
        /**
         * The name of the file represented by this lock.
         */
        protected final String itsFile;

        /**
         * The FileChannel this LockKey uses for locking (which could be null).
         */
        protected FileChannel itsLockChannel;

        /**
         * Constructs a LockKey.
         * @param theFile the file name for this lock key
         */
        LockKey(final File theFile)
        {
            String aKey;
            try
            {
                // The canonical path resolves links and relative parts, so "dir/../a.dcm" and
                // "a.dcm" in the same directory share one key. If canonicalization fails, the
                // absolute path is used instead, which may not match another key for the same
                // file.
                aKey = theFile.getCanonicalPath();
            }
            catch ( Exception anException )
            {
                aKey = theFile.getAbsolutePath();
            }
            itsFile = aKey;
            // Zero marks the hash as not yet computed.
            itsHashCode = 0;
        }

        /**
         * Returnes true if the given object is equal to this one. Returnes true if
         * theObject is also a LockKey and its file name is the same as the file name of
         * this object.
         * @param theObject the object to compare with.
         * @return true if the given object is equal to this one.
         */
        @Override
        public boolean equals(final Object theObject)
        {
            // Only the path counts; the key type and the channel are ignored. So a SharedLockKey
            // and an ExclusiveLockKey for the same file are equal and map to the same list.
            return (theObject instanceof LockKey)
                            && itsFile.equals(((LockKey)theObject).itsFile);
        }

        /**
         * Returns a hash code for this object. The hashCode is computed from the
         * name of the file represented by this lock key.
         * @return a hash code for this object.
         */
        @Override
        public int hashCode()
        {
            // Due to concurrency issue assigning/storing to a local variable.
            int aHashCode = itsHashCode;
            // A path whose hash really is 0 is recomputed on every call, which gives the same
            // value.
            if (aHashCode == 0)
            {
                aHashCode = itsFile.hashCode();
                itsHashCode = aHashCode;
            }
            return aHashCode;
        }
        /**
         * Cached hash code, calculated and set by HashCode for efficient reuse.
         */
        private int itsHashCode;

        /**
         * Returnes a string representation of this object.
         * @return a string representation of this object.
         */
        @Override
        public String toString()
        {
            return super.toString() + "[LockChannel = " + itsLockChannel + "; File = " +
                            itsFile + "]";
        }

        /**
         * Locks the file represented by this LockKey. If the lock file must also be written
         * the appropriate file lockFile(FileChannel) must be called instead of this method.
         */
        abstract boolean lockFile();

        /**
         * Locks the file represented by this LockKey using the given FileChannel, such as to
         * lock when the locked file also needs to be written to.
         */
        abstract boolean lockFile(FileChannel theChannel);

        /**
         * Unlocks the file represented by this LockKey.
         */
        abstract void unlockFile();

        /**
         * Returns true if this is a key for a shared lock. Must be implemented by subclasses.
         * @return true if this is a key for a shared lock.
         */
        abstract public boolean isShared();

        /**
         * Returns true if this LockKey has a lock channel.
         * @return true if this LockKey has a lock channel.
         */
        synchronized boolean isLocked()
        {
            // This is true as soon as a channel is set, whether or not a native lock was obtained
            // on it.
            return itsLockChannel != null;
        }

        /**
         * Returns the name of the file represented by this lock key.
         * @return the name of the file represented by this lock key.
         */
        public final synchronized String getFile()
        {
            return itsFile;
        }

        protected void dispose()
        {
            // A direct dispose call is only logged; the file is still unlocked below.
            if(itsReferenceCountTracing)
            {
                try
                {
                    checkDisposeCallChainOK();
                }
                catch(RuntimeException anException)
                {
                    itsLogger.warn("Detected that dispose() called from outside of " +
                            "ReferenceCounted mechanism. Likely an error to call dispose()" +
                            " directly", anException);
                }
            }
            unlockFile();
        }

    }

    /**
     * Key for a shared file lock, implemented using a Java shared file lock on a
     * read-only channel.
     */
    public static class SharedLockKey extends LockKey
    {

        /**
         * Constructs a SharedLockKey for the given file.
         * @param theFile the file this lock key is for.
         */
        SharedLockKey(final File theFile)
        {
            super(theFile);
        }

        /**
         * Acquires a shared java file lock on a new read-only channel of the file, if this
         * key does not have a lock channel yet.
         * @return true if the lock was successfully created, false otherwise.
         */
        synchronized boolean lockFile()
        {
            // Only the first call opens a channel; later calls just report the existing one.
            if (itsLockChannel == null)
            {
                try
                {
                    File aFile = new File(itsFile);
                    // The channel is opened read-only because Java allows a shared lock on a
                    // read-only channel but not an exclusive one. A missing file throws
                    // FileNotFoundException, which is caught below, and false is returned. The
                    // FileLock is not kept, since closing the channel releases it.
                    itsLockChannel = new RandomAccessFile(aFile, "r").getChannel();
                    // always a shared lock, so the last argument is true
                    itsLockChannel.lock(0, Long.MAX_VALUE, true);
                }
                catch (IOException anException)
                {
                    CacheFileLockManager.itsLogger.error("Error while locking file " + this, anException);
                    // The channel may already be open when lock itself failed; closing it frees
                    // the file handle.
                    if (itsLockChannel != null)
                    {
                        try
                        {
                            itsLockChannel.close();
                        }
                        catch (IOException otherException)
                        {
                            CacheFileLockManager.itsLogger.error("Error while locking file " +
                                            this, otherException);
                        }
                    }
                    itsLockChannel = null;
                }
            }
            return (itsLockChannel != null);
        }

        /**
         * @throws java.lang.RuntimeException always
         */
        boolean lockFile(FileChannel theChannel)
        {
            // Shared keys always open their own read-only channel, so a caller's channel cannot be
            // used.
            throw new RuntimeException("lockFile(FileChannel) not supported for SharedLockKey");
        }

        /**
         * Releases the lock on the file represented by this LockKey by closing the
         * lock channel.
         */
        synchronized void unlockFile()
        {
            if(itsLockChannel != null)
            {
                try
                {
                    // Closing the channel also releases the shared lock taken on it.
                    itsLockChannel.close();
                }
                catch (IOException anException)
                {
                    CacheFileLockManager.itsLogger.error("Error while unlocking file " + this, anException);
                }
                itsLockChannel = null;
            }
        }

        synchronized boolean isLocked()
        {
            return itsLockChannel != null;
        }

        /**
         * Returns true since this is a key for a shared lock.
         * @return true always.
         */
        public boolean isShared()
        {
            return true;
        }

        protected void dispose()
        {
            if(itsReferenceCountTracing)
            {
                try
                {
                    checkDisposeCallChainOK();
                }
                catch(RuntimeException anException)
                {
                    CacheFileLockManager.itsLogger.warn("Detected that dispose() called from outside of " +
                            "ReferenceCounted mechanism. Likely an error to call dispose()" +
                            " directly", anException);
                }
            }
            unlockFile();
        }

    }

    /**
     * Key for an exclusive file lock, implemented using a Java exclusive FileLock on the
     * key's lock channel (if it has one).
     */
    public static class ExclusiveLockKey extends LockKey
    {
        /**
         * The received lock for this object, if any.
         */
        private FileLock itsFileLock;
        /**
         * Constructs an ExclusiveLockKey for the given file.
         * @param theFile the file this lock key is for.
         */
        ExclusiveLockKey(final File theFile, final FileChannel theOutputFileChannel)
        {
            super(theFile);
            // The channel may be null, as with lockExclusiveInterThreadOnly. Such a key never
            // takes a native lock.
            itsLockChannel = theOutputFileChannel;
        }

        /**
         * Acquires an exclusive java file lock for it's file channel.
         * @return true if the file lock was created or there is no channel to lock,
         * false if not.
         */
        synchronized boolean lockFile()
        {
            // A key takes at most one native lock, and a key with no channel has nothing to lock.
            if (itsFileLock == null && itsLockChannel != null)
            {
                try
                {
                    // This blocks until no other process holds an overlapping lock. The range 0 to
                    // Long.MAX_VALUE covers the whole file, including later growth. The channel
                    // must be open for writing.
                    itsFileLock = itsLockChannel.lock(0, Long.MAX_VALUE, false);
                    if (itsFileLock == null)
                    {
                        // This error means that a interprocess exclusive lock has not been
                        // successfully obtained. The system is running without this interprocess
                        // synchronization, so this is a serious problem.
                        CacheFileLockManager.itsLogger.error("Error while locking file " +
                                        "(itsLockChannel.lock() returned null lock)" + this);
                    }
                }
                catch (IOException anException)
                {
                    CacheFileLockManager.itsLogger.error("Error while locking file " + this, anException);
                }
            }
            // Without a channel the request counts as granted, since only in-process exclusion
            // applies.
            return (itsLockChannel == null) ? true : (itsFileLock != null);
        }

        /**
         * Releases the file lock held by this LockKey, if it is still valid.
         */
        synchronized void unlockFile()
        {
            // Once its channel is closed a lock is invalid and already released, so release is not
            // called on it.
            if(itsFileLock != null && itsFileLock.isValid())
            {
                try
                {
                    itsFileLock.release();
                }
                catch (ClosedChannelException anException)
                {
                    // no action needed
                }
                catch (IOException anException)
                {
                    CacheFileLockManager.itsLogger.error("Error while unlocking file " + this, anException);
                }
                // This is cleared even when release failed, so the key never reports a lock it has
                // given up.
                itsFileLock = null;
            }
        }

        synchronized boolean isLocked()
        {
            return itsLockChannel != null;
        }

        /**
         * Returns false since this is a key for an exclusive lock.
         * @return false always.
         */
        public boolean isShared()
        {
            return false;
        }

        public String toString()
        {
            return super.toString() + "[FileLock = " + itsFileLock + "]";
        }

        protected void dispose()
        {
            if(itsReferenceCountTracing)
            {
                try
                {
                    checkDisposeCallChainOK();
                }
                catch(RuntimeException anException)
                {
                    CacheFileLockManager.itsLogger.warn("Detected that dispose() called from outside of " +
                            "ReferenceCounted mechanism. Likely an error to call dispose()" +
                            " directly", anException);
                }
            }
            unlockFile();
        }

        synchronized boolean lockFile(FileChannel theChannel)
        {
            // This replaces any earlier channel. If itsFileLock is already held, lockFile keeps it
            // and returns true without locking theChannel.
            itsLockChannel = theChannel;
            return lockFile();
        }
    }
    /**
     * Base class of the locks handed out by this manager. A lock refers to the LockKey of
     * the file it locks.
     */
    public abstract static class CacheFileLock
    {
        /**
         * The LockKey for which this lock applies.
         */
        protected final LockKey itsKey;

        /**
         * The thread name of the thread to own the lock - used for debugging
         */
        protected final String itsOwningThreadName;

        /**
         * Constructs a CacheFileLock for the given lock key.
         * @param theKey the key to build a lock for.
         */
        CacheFileLock(final LockKey theKey)
        {
            super();
            itsKey = theKey;
            // The name is captured at construction, so it names the requesting thread even if the
            // lock is later released from another thread.
            itsOwningThreadName = Thread.currentThread().getName();
        }

        /**
         * Returns true if this is a shared lock. Must be implemented by subclasses.
         * @return true if this is a shared lock.
         */
        abstract public boolean isShared();

        /**
         * Releases this file lock by the cache file lock manager instance which created the lock
         */
        public void release()
        {
            // This must be called once for every lock handed out. Until then the lock stays
            // recorded in the manager's lists and conflicting requests on the file wait.
            releaseLock(this);
        }

        /**
         * Returns true if this file lock is still valid (i.e. if it is still held in the
         * manager's lock lists).
         * @return true if this file lock is still valid.
         */
        public boolean isValid()
        {
            return isLockValid(this);
        }

        /**
         * Returns a String representation of this object. This is the String representation of
         * the inherited Object then the key, isShared, isValid and the owning thread name.
         * @return a String representation of this object.
         */
        public String toString()
        {
            return super.toString() + "[Key = " + itsKey.toString()
                            + ", Shared = " + isShared() + ", Valid = " + isValid()
                            + ", itsOwningThreadName = " + itsOwningThreadName + "]";
        }

        /**
         * Unlike toString, this does not call isValid and so does not take itsMutex. The logging
         * inside the lock and release paths uses it.
         */
        public String toShortString()
        {
            return "[Key = " + itsKey.toString()
                            + ", Shared = " + isShared()
                            + ", itsOwningThreadName = " + itsOwningThreadName + "]";
        }

        /**
         * Returns the LockKey which this lock instance is used to lock.  Provided for use by
         * related classes or subclasses only
         */
        final LockKey getKey()
        {
            return itsKey;
        }
    }

    /**
     * A shared lock on a file.
     */
    public static class SharedCacheFileLock extends CacheFileLock
    {
        /**
         * Constructs a SharedCacheFileLock for a given key
         * @param theKey the key to create a file lock for
         */
        SharedCacheFileLock(final LockKey theKey)
        {
            super(theKey);
        }

        /**
         * Returns true since this is a shared lock.
         * @return true always.
         */
        public boolean isShared()
        {
            return true;
        }
    }

    /**
     * An exclusive lock on a file.
     */
    public static class ExclusiveCacheFileLock extends CacheFileLock
    {
        ExclusiveCacheFileLock(final LockKey theKey)
        {
            super(theKey);
        }

        /**
         * Returns a FileOutputStream object that reflects the file locked by this object
         * and holds a lock that must be freed by the calling code. The stream's channel is
         * used for the native file lock.
         * <P>
         * Creates the parent directory path using mkdirs() before locking.
         * @return a FileOutputStream object that reflects the file locked by this object
         * and holds a lock that must be freed by the calling code.
         * @throws IOException if the stream cannot be constructed or locked.
         */
        public FileOutputStream getLockedOutputStream() throws IOException
        {
            FileOutputStream aStream = null;
            try
            {
                File aFile = new File(itsKey.getFile());
                // The result is ignored; a directory that cannot be made shows up as an
                // IOException when the stream opens.
                aFile.getParentFile().mkdirs();
                // Opening a FileOutputStream creates the file or truncates it to zero length, and
                // this happens before the native lock is obtained.
                aStream = new FileOutputStream(itsKey.getFile());
                // The stream's channel becomes the key's lock channel and carries the exclusive
                // native lock, so closing the returned stream releases it.
                if(!itsKey.lockFile(aStream.getChannel()))
                {
                    boolean aFileIsThere = aFile.exists();
                    // This is thrown inside the try, so the catch below closes the stream before
                    // passing the exception on.
                    throw new IOException("Unable to lock file (file " +
                                    (aFileIsThere ? " exists" : " not found") +
                                    ") " + aFile.toString());
                }
            }
            catch(IOException anException)
            {
                // If we got as far as creating the file close it before continuing.
                // Nothing can be done if we fail to close the file.
                try
                {
                    if(aStream != null)
                    {
                        aStream.close();
                    }
                }
                catch(Exception otherException) {/*Can be safely ignored*/}
                // Log whether the file exists and dump the manager's state before
                // passing the exception on.
                boolean aFileIsThere = (new File(itsKey.getFile())).exists();
                itsLogger.error("Unable to lock file (file " +
                                    (aFileIsThere ? " exists" : " not found") +
                                    ") " + itsKey.getFile(), anException);
                // This dumps every recorded lock and its owning thread, to show who holds the
                // file.
                itsLogger.error("CacheFileLockManager dump:\n" + asString());
                throw anException;
            }
            return aStream;
        }

        /**
         * Returns false since this is an exclusive lock.
         * @return false always.
         */
        public boolean isShared()
        {
            return false;
        }
    }

    /**
     * Returned by tryLockInternal when the requested lock cannot be granted because of the
     * locks already held on the file; the requester waits on the lock's key.
     */
    private static final class BlockingCacheFileLock extends CacheFileLock
    {
        /**
         * Constructs a BlockingCacheFileLock for the given file lock key.
         * @param theKey the key to lock for.
         */
        BlockingCacheFileLock(final LockKey theKey)
        {
            super(theKey);
        }

        /**
         * Returns false always since only exclusive locks can block
         * @return false always since only exclusive locks can block
         */
        public boolean isShared()
        {
            return false;
        }
    }

    /**
     * The list of file locks held. Locks are accessed by lock key and are held in a Linked List of
     * locks for each file. For an exclusive lock, the list contains one lock.
     * For shared locks the list may contain multiple shared locks for the same file.
     * Access is guarded by itsMutex.
     */
    private static final HashMap<LockKey, LinkedList<CacheFileLock>> itsLockListsByLockKey =
        new HashMap<LockKey, LinkedList<CacheFileLock>>(LOCK_HASH_MAP_SIZE);

    /**
     * A mutex used to control manager access to itsLockListsByLockKey. It is released while
     * a thread waits for a lock to be released, so other locking operations can proceed.
     */
    private static final Mutex itsMutex = new Mutex();

    /**
     * The logger used to log errors.
     */
    private static final Logger itsLogger = Logger.getLogger(CacheFileLockManager.class);
}
