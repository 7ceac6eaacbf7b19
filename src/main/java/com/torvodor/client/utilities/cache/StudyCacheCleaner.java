package com.torvodor.client.utilities.cache;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.SortableArrayList;

import java.util.Comparator;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class is responsible for removing cached studies when any of the following conditions are met:
 * <ul>
 * <li>The user-configured "Maximum Cache Age" has been exceeded (if the value is non zero)</li>
 * <li>The higher cache watermark has been exceeded</li>
 * </ul>
 * 
 * When any of these conditions has been met, one or more studies are removed from the cache.
 * This is done by first building a List of studies, sorted initially by status then by last use time.
 * For the maximum age, entries that are in use are skipped. For the watermark, entries with the
 * VIEWING status are skipped and removal continues until the low watermark is reached.
 */
final class StudyCacheCleaner implements Runnable {
    /**
     * Construct a cleaner with the corresponding StudyCacheManager instance.
     * 
     * @param theOwner The StudyCacheManager which should be cleaned by this thread
     */
    StudyCacheCleaner(final StudyCacheManager theOwner) {
        itsOwner = theOwner;
    }

    /**
     * Gets the formatted output for a time span.
     * 
     * @param theTimeSpanInSeconds the expected time span
     * @return String the formatted string
     */
    private String getFormattedTimeSpan(final long theTimeSpanInSeconds) {
        // Negative spans return a fixed text instead of negative parts.
        if (theTimeSpanInSeconds < 0) {
            return "negative time span.";
        }
        // DDDD d, hh h, mm m, ss s ago
        long[] aDiff = {0, 0, 0, 0};
        long aTmpLong = theTimeSpanInSeconds;
        // Example: 93784 seconds gives 1 day, 2 hours, 3 minutes, 4 seconds ago. Plural "s" is
        // added only for values above 1, so zero stays singular.
        aDiff[3] = aTmpLong % 60;
        aDiff[2] = (aTmpLong / 60) % 60;
        aDiff[1] = (aTmpLong / 3600) % 24;
        aDiff[0] = aTmpLong / 86400;
        return String.format("%d day%s, %d hour%s, %d minute%s, %d second%s ago", aDiff[0], (aDiff[0] > 1) ? "s" : "",
                aDiff[1], (aDiff[1] > 1) ? "s" : "", aDiff[2], (aDiff[2] > 1) ? "s" : "", aDiff[3],
                (aDiff[3] > 1) ? "s" : "");
    }

    /**
     * Overridden from Runnable - does all actions required to keep cache at or below watermark
     */
    @Override
    public void run() {
        long aCurrentCacheSize = itsOwner.getCacheSize();

        // Returning here also skips the maximum-age pass.
        if (aCurrentCacheSize == 0) {
            // Nothing to do, return right away
            itsLog.info("Cache is empty. Nothing to clean.");
            return;
        }

        SortableArrayList<StudyEntry> aList = itsOwner.getStudyEntries();
        // One sort serves both passes. Entries are grouped by StudyStatus order, then ordered
        // oldest last use first, so each group gives up its least recently used studies first.
        aList.sort(itsStudyEntryStatusAndLastUseTimeComparator);

        if (itsLog.isDebugEnabled() && aList.size() > 0) {
            itsLog.debug("The ordered list - start");
            for (Object study : aList) {
                itsLog.debug(study.toString());
            }
            itsLog.debug("The ordered list - end");
        }

        // wl.autocaching.maximum.age is specified in minutes - defaults to zero if not set
        long aMaxAgeProperty = PreferenceManager.getInstance().getLocalPreferencesAsInt("wl.autocaching.maximum.age",
                0);
        if (itsLog.isInfoEnabled()) {
            itsLog.info("Max age defined: " + getFormattedTimeSpan(aMaxAgeProperty * 60));
        }

        // convert property value to value in milliseconds
        long aMaxAge = aMaxAgeProperty * (1000 * 60);

        // One timestamp is taken, so every entry is aged against the same instant.
        long aCurrentTime = System.currentTimeMillis();
        int aTotalRemovalCount = 0;
        long aTotalRemovalSize = 0;

        // if max age preference value is non-zero
        if (aMaxAge > 0) {
            // Iterate over all entries (sorted by status and last use time)
            Iterator<StudyEntry> anIterator = aList.iterator();

            StudyEntry anEntry;
            StudyEntry aRemovedEntry;
            while (anIterator.hasNext()) {
                anEntry = anIterator.next();
                aRemovedEntry = null;

                // The age test, the in-use test and removeInternal run under the owner's lock, so
                // an entry cannot become in use between the check and the removal.
                synchronized (itsOwner) {
                    long aDelta = (aCurrentTime - anEntry.getLastUseTime());
                    if (itsLog.isDebugEnabled()) {
                        itsLog.debug("Study " + anEntry.getKey() + " last used "
                                + getFormattedTimeSpan(aDelta / (long) 1000));
                    }

                    // Example: a value of 60 minutes gives 3,600,000 ms. An entry last used
                    // exactly 60 minutes ago is removed because the test is >=.
                    if (aDelta >= aMaxAge) {
                        if (anEntry.isInUse()) {
                            // Skipped entries stay in aList, so the watermark pass can still
                            // remove them unless they are VIEWING.
                            continue;
                        } else {
                            aRemovedEntry = itsOwner.removeInternal(anEntry.getKey());
                        }
                    }
                }

                // Logging, list removal and notification happen after the lock is released, so
                // observers are not called while the owner is locked.
                if (aRemovedEntry != null) {
                    if (itsLog.isInfoEnabled()) {
                        itsLog.info("Removed (max age exceeded and not being cached or viewed): " + anEntry.toString());
                    }
                    aTotalRemovalCount++;
                    aTotalRemovalSize = aTotalRemovalSize + anEntry.getStudySize();
                    // Removing the entry from aList keeps the watermark pass from trying it again.
                    anIterator.remove();
                    itsOwner.fireStudyRemovedNotification(aRemovedEntry.getKey());
                }
            }
        }

        // (1048576 bytes is one MB)
        // the low watermark is 80% of the maximum cache size
        long aMaxCacheBytes = itsOwner.getMaxCacheBytes();
        // Multiplying before dividing keeps precision. For example, a maximum of 10,000,000,000
        // bytes gives a low watermark of 8,000,000,000.
        long aLowWatermark = (aMaxCacheBytes * 8) / 10;

        if (itsLog.isInfoEnabled()) {
            itsLog.info("Maximum configured cache (MB): " + PreferenceManager.getInstance().getLocalPreference(
                    "wl.autocaching.diskquota", Long.toString(32768L))
                    + " High watermark (MB): " + (aMaxCacheBytes / MB_CONVERSION) + " Low watermark (MB): "
                    + (aLowWatermark / MB_CONVERSION) + " Current cache size (MB): " + (aCurrentCacheSize / MB_CONVERSION));
        }
        // A maximum of zero or less turns the watermark pass off.
        if (aMaxCacheBytes > 0) {
            if (aCurrentCacheSize > aMaxCacheBytes) {
                // not guaranteed it will bring the cache size below the maximum
                // Iterate over all entries (sorted by status and last use time)
                Iterator<StudyEntry> anIterator = aList.iterator();

                StudyEntry anEntry;
                StudyEntry aRemovedEntry;
                // Removal starts only above the high watermark and continues until the size is at
                // or below the low one. It can stop earlier if only VIEWING entries remain.
                while (anIterator.hasNext() && (aCurrentCacheSize > aLowWatermark)) {
                    anEntry = anIterator.next();
                    aRemovedEntry = null;

                    synchronized (itsOwner) {
                        StudyStatus aStatus = anEntry.getStatus();
                        if (aStatus != StudyStatus.VIEWING) {
                            aRemovedEntry = itsOwner.removeInternal(anEntry.getKey());
                        }
                    }

                    if (aRemovedEntry != null) {
                        if (itsLog.isInfoEnabled()) {
                            itsLog.info("Removed because watermark reached: " + anEntry.toString());
                        }
                        aTotalRemovalCount++;
                        aTotalRemovalSize = aTotalRemovalSize + anEntry.getStudySize();
                        anIterator.remove();
                        itsOwner.fireStudyRemovedNotification(aRemovedEntry.getKey());
                    }
                    // The size is read again from the owner after each entry, including skipped
                    // ones, instead of being reduced locally.
                    aCurrentCacheSize = itsOwner.getCacheSize();
                }
            }
        }
        if (itsLog.isInfoEnabled()) {
            itsLog.info("StudyCacheCleaner ran. " + aTotalRemovalCount + " studies (" + aTotalRemovalSize
                    + " bytes) removed");
        }
    }

    /**
     * Used internally by the cache cleaner thread to sort the list of cached
     * studies by status and then by last use time, oldest first
     */
    private static final class StudyEntryStatusAndLastUseTimeComparator implements Comparator<Object> {
        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Object theFirstObject, Object theSecondObject) {
            if (theFirstObject instanceof StudyEntry) {
                if (theSecondObject instanceof StudyEntry) {
                    long aResult = 0;

                    // if status differs
                    aResult = ((StudyEntry) theFirstObject).getStatus().compareTo(
                            ((StudyEntry) theSecondObject).getStatus());

                    // if status does not differ
                    if (aResult == 0) {
                        // last use times are long, so the difference is reduced to its sign
                        aResult = (((StudyEntry) theFirstObject).getLastUseTime() - ((StudyEntry) theSecondObject)
                                .getLastUseTime());
                    }
                    return aResult < 0 ? -1 : aResult > 0 ? 1 : 0;
                } else {
                    // Throwing ClassCastException for arguments that cannot be compared follows
                    // the Comparator contract.
                    throw new ClassCastException("Can't compare: theSecondObject not instanceof StudyEntry");
                }
            } else {
                throw new ClassCastException("Can't compare: theFirstObject not instanceof StudyEntry");
            }
        }
    }

    private StudyCacheManager itsOwner;
    private static final long MB_CONVERSION = 1048576L; // 1 MB in bytes
    private static final StudyEntryStatusAndLastUseTimeComparator itsStudyEntryStatusAndLastUseTimeComparator = new StudyEntryStatusAndLastUseTimeComparator();
    private static final Logger itsLog = Logger.getLogger(StudyCacheCleaner.class);
}
