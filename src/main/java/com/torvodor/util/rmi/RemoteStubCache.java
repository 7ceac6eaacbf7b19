package com.torvodor.util.rmi;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.server.RemoteStub;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Help keep track of remote stubs.
 * <p>
 * Provides a way for a client to find the correct stub (using a RemoteServerHandle to know where
 * to look) and avoids the overhead of having to find the server each time.
 * </p>
 */
public class RemoteStubCache {
    /**
     * Get the singleton instance.
     *
     * @return the singleton cache
     */
    public static RemoteStubCache getInstance() {
        // The instance is created when the class is initialized, so there is one per class loader.
        return itsInstance;
    }

    /**
     * Singleton constructor.
     */
    private RemoteStubCache() {
    	// The expiry check first runs 180000 ms after construction, and then 180000 ms after each
    	// run ends.
    	scheduler.scheduleWithFixedDelay(new CacheExpirationTimerTask(), itsMaxAge, itsMaxAge, TimeUnit.MILLISECONDS);
    }

    /**
     * Get an already found or to-be-found remote stub.
     *
     * @param theServerHandle identifies the remote server stub that is being asked for
     * @return remote stub
     * @throws com.torvodor.util.ServerUnavailableException if the stub could not be obtained
     */
    public synchronized RemoteStub getRemoteStub(RemoteServerHandle theServerHandle) throws ServerUnavailableException {
        // The cache lock is held throughout, including the handle's own lookup and its retry
        // waits, so other callers block until it ends.
        RemoteStub aStub = null;
        try {
            // let's hope that equals() and hashCode() are correctly implemented in this RemoteServerHandle
            // otherwise this map won't do us much good.
            CacheEntry anEntry = itsEntries.get(theServerHandle);
            if (anEntry == null) {
                // the handle wasn't found, so get the remote stub itself...
                aStub = theServerHandle.getRemoteStub();
                // Nothing is cached on failure, so the next request looks the server up again.
                if (aStub == null) {
                    throw new ServerUnavailableException("RemoteServerHandle.getStub() returned null for remote stub " +
                            theServerHandle.toString());
                }
                anEntry = new CacheEntry(aStub);
                // The first caller counts as one use. Each getRemoteStub must be matched by
                // exactly one doneUsingRemoteStub.
                anEntry.incrementUseCount();
                itsEntries.put(theServerHandle, anEntry);
            }
            else {
                // okay, we previously accessed it, so increment its use count and get the stub
                anEntry.incrementUseCount();
                aStub = anEntry.getStub();
            }
        }
        catch(Exception anException) {
        	// A ServerUnavailableException passes through as is. Any other exception, including
        	// runtime ones, is wrapped with the handle named in the message.
        	if (anException instanceof ServerUnavailableException) {
        		throw (ServerUnavailableException) anException;
        	}
            throw new ServerUnavailableException("Unable to get stub for remote " + theServerHandle.toString(), anException);
        }
        return aStub;
    }

    /**
     * Signal that the caller is done using the specified handle.
     * <p>
     * Signals that the system is done using the remote object associated with the specified handle.
     * This lets the cache determine when to dispose of the stub if it is not to be used again.
     * <p>
     * <strong>Warning:</strong> If this function is not called for each call to getRemoteStub(),
     * the cache will assume that the associated stub is always in use, preventing it from expiring.
     * </p>
     *
     * @param theServerHandle identifies the remote server object that was accessed
     */
    public synchronized void doneUsingRemoteStub(RemoteServerHandle theServerHandle) {
        CacheEntry anEntry = itsEntries.get(theServerHandle);
        if (anEntry != null) {
            // Handles that are unknown or already removed are ignored.
            anEntry.decrementUseCount();
        }
    }

    /**
     * Remove this server handle from the cache.
     * <p>
     * Used to signal that the stub from this server cannot currently be found.
     * </p>
     *
     * @param theServerHandle
     */
    public synchronized void removeRemoteStub(RemoteServerHandle theServerHandle) {
        // The entry is removed even while its count is above zero. Later releases for this handle
        // then find nothing, and the next request looks the server up again.
        itsEntries.remove(theServerHandle);
    }

    /**
     * Check if server handle is in the cache.
     *
     * @param theServerHandle
     * @return true if a stub is cached for the handle
     */
    public synchronized boolean containsRemoteStub(RemoteServerHandle theServerHandle) {
        return itsEntries.get(theServerHandle) != null;
    }

    private class CacheExpirationTimerTask implements Runnable {
		public void run() {
			String aName = null;
			try {
				aName = Thread.currentThread().getName();
				// The thread is renamed for logs while the task runs; the old name is restored in
				// finally.
				Thread.currentThread().setName("RemoteStubCacheExpirationTimerTask");
				long aTimeNow = System.currentTimeMillis();
				// Entries are copied under the lock so the scan runs without holding it, and map
				// changes during the scan cannot break the iteration.
				LinkedList anEntryList = new LinkedList();
				synchronized(RemoteStubCache.this) {
					anEntryList.addAll(itsEntries.entrySet());
				}
				Iterator aList = anEntryList.iterator();
				while(aList.hasNext()) {
					Map.Entry aMapEntry = (Map.Entry) aList.next();
					CacheEntry anEntry = (CacheEntry) aMapEntry.getValue();
					// Only entries with no users that have been idle at least 180000 ms expire.
					// Checks run about every 180000 ms, so an entry released just after a check
					// can remain for almost 360000 ms.
					if ((anEntry.getUseCount() == 0) && (anEntry.getLastUseTime() + itsMaxAge <= aTimeNow)) {
    					// We found an unused stub that's too old. Remove it. It has "expired".
						synchronized(RemoteStubCache.this) {
							itsLogger.info("remove the entry; it expired");
                            itsEntries.remove(aMapEntry.getKey());
						}
    				}
				}
			}
			finally {
				if (aName != null) {
					Thread.currentThread().setName(aName);
				}
			}
		}
	}

    /**
     * Its methods synchronize on the entry itself because the expiry task reads the count and time
     * outside the cache lock.
     */
    private static class CacheEntry {
        CacheEntry(RemoteStub theStub) {
            itsStub = theStub;
            // The count starts at 0 and the last use at creation time; the caller increments the
            // count right after.
            itsLastUseTime = System.currentTimeMillis();
            itsUseCount = 0;
        }

        public synchronized long getLastUseTime() {
            return itsLastUseTime;
        }

        public synchronized int getUseCount() {
            return itsUseCount;
        }

        public synchronized void incrementUseCount() {
            itsUseCount++;
        }

        public synchronized void decrementUseCount() {
            if (itsUseCount > 0) {
                itsUseCount--;
            }
            // Updated on every release, so the idle age counts from the last release, not the last
            // request.
            itsLastUseTime = System.currentTimeMillis();
        }

        public synchronized RemoteStub getStub() {
            return itsStub;
        }

        private RemoteStub itsStub;
        private long itsLastUseTime;
        private int itsUseCount;
    }

    /**
     * itsMaxAge is a compile-time constant, so the constructor sees it even though it is declared
     * below. itsLogger is assigned only after this line, so the constructor must not log.
     */
    private static RemoteStubCache itsInstance = new RemoteStubCache();

    private HashMap<RemoteServerHandle, CacheEntry> itsEntries = new HashMap<RemoteServerHandle, CacheEntry>();
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable theRunnable) {
            Thread aThread = Executors.defaultThreadFactory().newThread(theRunnable);
            aThread.setDaemon(true);
            return aThread;
        }
    });

    /**
     * Time in milliseconds that an unused cache entry remains valid.
     */
    private static final long itsMaxAge = 180000L;
    
    private static final Log itsLogger = LogFactory.getLog(RemoteStubCache.class);
}
