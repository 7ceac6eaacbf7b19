/*
 * Collects the progress, outcome and statistics of one study caching request and reports them as
 * text. Patient and study details are read through an optional WorklistEntryWidgetHierarchy and
 * its WorklistEntry, and the cached image count and error flags are copied into that entry.
 * Transfer, retry, timing and decompression counters are kept here under the object's monitor, so
 * copy and decompression code can update them from several threads. A byte status moves among six
 * constants, and observers are told of progress through notifyObservers.
 * getFormattedRequestStatistics builds a multi-line report from these counters and nests the file
 * copy and decompression sections under it.
 */
package com.torvodor.client.worklist.core.cache;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.util.FileCopyStatistics;
import com.torvodor.util.FileDecompressionStatistics;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.ThrowableFormatter;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class StudyCachingRequest implements FileCopyStatistics,
        FileDecompressionStatistics {
    /**
     * With no container, every identity getter returns null and every count read from the entry
     * returns 0; the lossless flag stays null and the request is not manual.
     */
    public StudyCachingRequest() {
        this(null, false);
    }

    public StudyCachingRequest(WorklistEntryWidgetHierarchy theEntryContainer,
            boolean theManualFlag) {
        // Passes a null lossless flag, so getLosslessRequested returns null rather than true or
        // false for requests built this way.
        this(theEntryContainer, null, theManualFlag);
    }

    /**
     * Stores references only; no validation is done, and a null container is allowed and checked
     * by each accessor that reads through it.
     */
    public StudyCachingRequest(WorklistEntryWidgetHierarchy theEntryContainer,
            Boolean theLosslessImagesRequestedFlag, boolean theManualFlag) {
        itsEntryContainer = theEntryContainer;
        itsLosslessRequestedFlag = theLosslessImagesRequestedFlag;
        itsManual = theManualFlag;
    }

    public WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy() {
        return itsEntryContainer;
    }

    /**
     * Three-valued: TRUE, FALSE or null when the caller gave no preference.
     */
    public Boolean getLosslessRequested() {
        return itsLosslessRequestedFlag;
    }

    /**
     * Like the other identity getters below, returns null when there is no container and otherwise
     * reads the current value from the worklist entry each time, so later changes to the entry
     * show here.
     */
    public synchronized String getStudyInstanceUID() {
        return itsEntryContainer == null ? null : itsEntryContainer
                .getWorklistEntry().getStudyInstanceUID();
    }

    public synchronized String getPatientID() {
        return itsEntryContainer == null ? null : itsEntryContainer
                .getWorklistEntry().getPatientID();
    }

    public synchronized String getPatientName() {
        return itsEntryContainer == null ? null : itsEntryContainer
                .getWorklistEntry().getPatientName();
    }

    public synchronized String getPtIDIssuer() {
        return itsEntryContainer == null ? null : itsEntryContainer
                .getWorklistEntry().getPtIDIssuer();
    }

    public synchronized String getAccessionNumber() {
        return itsEntryContainer == null ? null : itsEntryContainer
                .getWorklistEntry().getAccessionNumber();
    }

    public synchronized String getModality() {
        return itsEntryContainer == null ? null : itsEntryContainer
                .getWorklistEntry().getModality();
    }

    /**
     * Returns this request's own counter, which the report prints as the cached image count;
     * compare getWorklistEntryCachedImageCount, which reads the entry.
     */
    public synchronized int getCachedImageCount() {
        return itsCachedImageCount;
    }

    /**
     * Reads the count kept on the worklist entry rather than itsCachedImageCount; the two match
     * only while updates go through setCachedImageCount or incrementCachedImageCount, and it is 0
     * with no container.
     */
    public final synchronized int getWorklistEntryCachedImageCount() {
        return itsEntryContainer == null ? 0
                : itsEntryContainer.getWorklistEntry().getCachedImageCount();
    }

    /**
     * Sets the local counter first and then mirrors the same value into the worklist entry, so the
     * entry and this request agree after the call; with no container or entry, only the local
     * counter changes.
     */
    public synchronized void setCachedImageCount(int theCount) {
        itsCachedImageCount = theCount;

        if (itsEntryContainer != null) // Defensive
        {
            WorklistEntry anEntry = itsEntryContainer.getWorklistEntry();

            if (anEntry != null) // Defensive
                anEntry.setCachedImageCount(theCount);
        }
    }

    public synchronized int getQueryImageCount() {
        return itsQueryImageCount;
    }

    /**
     * The field starts at -1 to mean no query was made, so a report printed before this is called
     * shows -1.
     */
    public synchronized void setQueryImageCount(int theCount) {
        itsQueryImageCount = theCount;
    }

    /**
     * The expected count comes from the entry's getImages value, not from any counter here, and is
     * 0 without a container.
     */
    public synchronized int getExpectedImageCount() {
        return itsEntryContainer == null ? 0 : itsEntryContainer
                .getWorklistEntry().getImages();

    }

    /**
     * Bumps the local count and then writes the new total, not a delta, into the entry; e.g. going
     * from 4 to 5 sets the entry's count to 5.
     */
    public synchronized void incrementCachedImageCount() {
        itsCachedImageCount++;

        if (itsEntryContainer != null) // Defensive
        {
            WorklistEntry anEntry = itsEntryContainer.getWorklistEntry();

            if (anEntry != null) // Defensive
                anEntry.setCachedImageCount(itsCachedImageCount);
        }
    }

    public synchronized int getTotalTransferredImageCount() {
        return itsTotalTransferredImageCount;
    }

    public synchronized void setTotalTransferredImageCount(int theCount) {
        itsTotalTransferredImageCount = theCount;
    }

    /**
     * Separate from the per-server counters below; nothing here keeps this total equal to their
     * sum.
     */
    public synchronized void incrementTotalTransferredImageCount() {
        itsTotalTransferredImageCount++;
    }

    /**
     * Indexes past the array, or before any counter exists, read as 0 instead of throwing, so
     * callers may ask about any server index not yet seen.
     */
    public synchronized int getTransferredImageCount(int theIndex) {
        if (itsTransferredImageCounts == null
                || itsTransferredImageCounts.length <= theIndex)
            return 0;
        else
            return (itsTransferredImageCounts[theIndex]);
    }

    /**
     * Grows the array to at least theIndex + 1 first; e.g. setting index 3 on an empty request
     * creates four counters with indexes 0 to 2 at 0.
     */
    public synchronized void setTransferredImageCount(int theIndex, int theCount) {
        ensureTransferredImageCountsCapacity(theIndex + 1);
        itsTransferredImageCounts[theIndex] = theCount;
    }

    /**
     * Also grows the array, so the first increment for a new server index starts from 0 and leaves
     * that counter at 1.
     */
    public synchronized void incrementTransferredImageCount(int theIndex) {
        ensureTransferredImageCountsCapacity(theIndex + 1);
        itsTransferredImageCounts[theIndex]++;
    }

    /**
     * The length of the array, which is one more than the highest index ever set or incremented,
     * not the number of servers passed to the report.
     */
    public synchronized int getNumberOfTransferredImageCounters() {
        if (itsTransferredImageCounts == null)
            return 0;
        else
            return itsTransferredImageCounts.length;
    }

    /** Returns the total number of bytes transferred */
    @Override
    public synchronized long getTransferredByteCount() {
        return itsTransferredByteCount;
    }

    /** Sets the total number of bytes transferred */
    @Override
    public synchronized void setTransferredByteCount(long theCount) {
        itsTransferredByteCount = theCount;
    }

    /** Adds to the total number of bytes transferred */
    @Override
    public synchronized void incrementTransferredByteCount(long theIncrement) {
        itsTransferredByteCount += theIncrement;
    }

    /** Returns the number of transfer retries */
    @Override
    public synchronized long getTransferRetryCount() {
        return itsTransferRetryCount;
    }

    /** Sets the number of transfer retries */
    @Override
    public synchronized void setTransferRetryCount(int theCount) {
        itsTransferRetryCount = theCount;
    }

    /** Adds one to the number of transfer retries */
    @Override
    public synchronized void incrementTransferRetryCount() {
        itsTransferRetryCount++;
    }

    /** Returns the total number of microseconds elapsed for the request */
    public synchronized long getTotalMicrosecondsElapsed() {
        return itsTotalMicrosecondsElapsed;
    }

    /** Sets the total number of microseconds elapsed for the request */
    public synchronized void setTotalMicrosecondsElapsed(long theMicros) {
        itsTotalMicrosecondsElapsed = theMicros;
    }

    /** Adds to the total number of microseconds elapsed for the request */
    public synchronized void incrementTotalMicrosecondsElapsed(long theIncrement) {
        itsTotalMicrosecondsElapsed += theIncrement;
    }

    /** Returns the number of microseconds elapsed for HTTP transfers */
    @Override
    public synchronized long getHTTPTransferMicrosecondsElapsed() {
        return itsHTTPTransferMicrosecondsElapsed;
    }

    /** Sets the number of microseconds elapsed for HTTP transfers */
    @Override
    public synchronized void setHTTPTransferMicrosecondsElapsed(long theMicros) {
        itsHTTPTransferMicrosecondsElapsed = theMicros;
    }

    /** Adds to the number of microseconds elapsed for HTTP transfers */
    @Override
    public synchronized void incrementHTTPTransferMicrosecondsElapsed(
            long theIncrement) {
        itsHTTPTransferMicrosecondsElapsed += theIncrement;
    }

    /** Returns the number of microseconds elapsed for disk transfers */
    @Override
    public synchronized long getDiskTransferMicrosecondsElapsed() {
        return itsDiskTransferMicrosecondsElapsed;
    }

    /** Sets the number of microseconds elapsed for disk transfers */
    @Override
    public synchronized void setDiskTransferMicrosecondsElapsed(long theMicros) {
        itsDiskTransferMicrosecondsElapsed = theMicros;
    }

    @Override
    public synchronized String toString() {
        // Object's toString gives the class name and hash code, so each dump names which request
        // instance it describes.
        StringBuffer aBuffer = new StringBuffer(super.toString());

        aBuffer.append("[\n");

        // Patient and accession lines are only written when both the container and its entry
        // exist; null fields are printed as empty strings.
        WorklistEntry anEntry = itsEntryContainer == null ? null
                : itsEntryContainer.getWorklistEntry();

        if (anEntry != null) {
            aBuffer.append("Patient Name / ID = ");
            aBuffer.append(anEntry.getPatientName() == null ? ""
                    : anEntry.getPatientName());
            aBuffer.append(" / ");
            aBuffer.append(anEntry.getPatientID() == null ? "" : anEntry
                    .getPatientID());
            aBuffer.append("\n");

            aBuffer.append("Accession Number = ");
            aBuffer.append(anEntry.getAccessionNumber() == null ? "" : anEntry
                    .getAccessionNumber());
            aBuffer.append("\n");
        }

        aBuffer.append("itsStudyInstanceUID = ");
        // getStudyInstanceUID is synchronized, and re-entering it here is allowed because this
        // thread already holds the monitor.
        aBuffer.append(getStudyInstanceUID() == null ? ""
                : getStudyInstanceUID());

        aBuffer.append("\nitsStatus = ");
        aBuffer.append(statusToString(itsStatus));

        aBuffer.append("\nitsCachedImageCount = ");
        aBuffer.append(itsCachedImageCount);

        // One line per per-server counter, in index order; nothing is printed if no counter was
        // ever set.
        if (itsTransferredImageCounts != null) {
            for (int anIndex = 0; anIndex < itsTransferredImageCounts.length; anIndex++) {
                aBuffer.append("\nitsTransferredImageCounts[" + anIndex
                        + "] = ");
                aBuffer.append(itsTransferredImageCounts[anIndex]);
            }
        }

        aBuffer.append("\nitsTotalTransferredImageCount = ");
        aBuffer.append(itsTotalTransferredImageCount);

        aBuffer.append("\nitsTransferredByteCount = ");
        aBuffer.append(itsTransferredByteCount);

        aBuffer.append("\nitsTransferRetryCount = ");
        aBuffer.append(itsTransferRetryCount);

        aBuffer.append("\nitsTotalMicrosecondsElapsed = ");
        aBuffer.append(itsTotalMicrosecondsElapsed);

        aBuffer.append("\nitsHTTPTransferMicrosecondsElapsed = ");
        aBuffer.append(itsHTTPTransferMicrosecondsElapsed);

        aBuffer.append("\nitsDiskTransferMicrosecondsElapsed = ");
        aBuffer.append(itsDiskTransferMicrosecondsElapsed);

        // The combined rate is only printed when bytes and the summed disk plus HTTP time are both
        // positive, which keeps the divisor above zero.
        if (itsTransferredByteCount > 0
                && itsDiskTransferMicrosecondsElapsed
                        + itsHTTPTransferMicrosecondsElapsed > 0) {
            // Bytes per microsecond, then divided by 1024 and multiplied by a million to give
            // kilobytes per second; e.g. 2,048,000 bytes over 1,000,000 microseconds is 2.048
            // bytes per microsecond, or 2000 Kbytes/second after truncation to a long.
            float aTransferRate = (float) itsTransferredByteCount
                    / (itsDiskTransferMicrosecondsElapsed + itsHTTPTransferMicrosecondsElapsed);
            aTransferRate /= 1024; // For k-bytes second
            aTransferRate *= 1000000; // For per second
            aBuffer.append("\nFile Copy Rate = ");
            aBuffer.append((long) aTransferRate);
            aBuffer.append("Kbytes/second");
        }

        // The network rate uses HTTP time alone, so it is at least as high as the combined rate
        // when both are shown.
        if (itsTransferredByteCount > 0
                && itsHTTPTransferMicrosecondsElapsed > 0) {
            float aTransferRate = (float) itsTransferredByteCount
                    / itsHTTPTransferMicrosecondsElapsed;
            aTransferRate /= 1024; // For k-bytes second
            aTransferRate *= 1000000; // For per second
            aBuffer.append("\nNetwork Transfer Rate = ");
            aBuffer.append((long) aTransferRate);
            aBuffer.append("Kbytes/second");
        }

        // The whole chain of causes is formatted, so a nested failure shows all its causes in the
        // dump.
        aBuffer.append("\nitsException = ");
        if (itsException == null)
            aBuffer.append("null");
        else
            aBuffer.append(ThrowableFormatter.formatThrowableChain(itsException));

        aBuffer.append("]");

        return aBuffer.toString();

    }

    /**
     * Static so log and report code can name any status byte without a request; values outside the
     * six constants, e.g. 7, give "<unknown status (7)>" rather than null.
     */
    public static String statusToString(byte theStatus) {
        String aResult = null;

        switch (theStatus) {
        case STATUS_IDLE:
            aResult = "IDLE";
            break;

        case STATUS_COMPLETED_ERROR:
            aResult = "COMPLETED_ERROR";
            break;

        case STATUS_COMPLETED_INTERRUPTED:
            aResult = "COMPLETED_INTERRUPTED";
            break;

        case STATUS_COMPLETED_NOT_FOUND:
            aResult = "COMPLETED_NOT_FOUND";
            break;

        case STATUS_COMPLETED_OK:
            aResult = "COMPLETED_OK";
            break;

        case STATUS_IN_PROGRESS:
            aResult = "IN_PROGRESS";
            break;

        default:
            aResult = ("<unknown status (" + theStatus + ")>");
        }

        return aResult;
    }

    @Override
    public synchronized void incrementDiskTransferMicrosecondsElapsed(
            long theIncrement) {
        itsDiskTransferMicrosecondsElapsed += theIncrement;
    }

    public synchronized byte getStatus() {
        return itsStatus;
    }

    /**
     * Only the six defined constants are accepted; any other byte throws InvalidParameterException
     * and leaves the current status unchanged.
     */
    public synchronized void setStatus(byte theStatus)
            throws InvalidParameterException {
        switch (theStatus) {
        case STATUS_IDLE:
        case STATUS_IN_PROGRESS:
        case STATUS_COMPLETED_OK:
        case STATUS_COMPLETED_ERROR:
        case STATUS_COMPLETED_INTERRUPTED:
        case STATUS_COMPLETED_NOT_FOUND:
            itsStatus = theStatus;
            break;

        default:
            throw new InvalidParameterException("Parameter theStatus ("
                    + theStatus + ") is invalid");
        }
    }

    /**
     * Not synchronized, so observers are called without this request's monitor held by the caller.
     */
    public void notifyObservers() {
        fireProgressNotification();
    }

    /**
     * True for any of the four completed states and false only for IDLE and IN_PROGRESS.
     */
    public synchronized boolean isCompleted() {
        return (itsStatus == STATUS_COMPLETED_OK
                || itsStatus == STATUS_COMPLETED_ERROR
                || itsStatus == STATUS_COMPLETED_INTERRUPTED || itsStatus == STATUS_COMPLETED_NOT_FOUND);
    }

    /**
     * Groups OK and INTERRUPTED together; ERROR and NOT_FOUND both give false.
     */
    public synchronized boolean isCompletedOkOrInterrupted() {
        return ((itsStatus == STATUS_COMPLETED_OK) || (itsStatus == STATUS_COMPLETED_INTERRUPTED));
    }

    public synchronized boolean isCompletedInterrupted() {
        return (itsStatus == STATUS_COMPLETED_INTERRUPTED);
    }

    public synchronized boolean isCompletedOk() {
        return (itsStatus == STATUS_COMPLETED_OK);
    }

    public synchronized boolean isCompletedError() {
        return (itsStatus == STATUS_COMPLETED_ERROR);
    }

    public synchronized StudyCacherException getException() {
        return itsException;
    }

    public synchronized void setException(StudyCacherException theException) {
        itsException = theException;
    }

    /**
     * A request is only fatal when its status is COMPLETED_ERROR and the worklist entry is marked
     * with a fatal caching error; without a container or entry it is never fatal.
     */
    public synchronized boolean isFatalError() {
        if (!isCompletedError() || itsEntryContainer == null)
            return (false); // No error
        else {
            WorklistEntry anEntry = itsEntryContainer.getWorklistEntry();

            return (anEntry == null ? false : anEntry.isFatalCachingError());
        }
    } // isFatalError

    /**
     * Stores the flag on the worklist entry, not here, so it has no effect without a container and
     * only counts once the status is COMPLETED_ERROR, because isFatalError checks that first.
     */
    public synchronized void setFatalError(boolean theState) {
        if (itsEntryContainer != null) {
            WorklistEntry anEntry = itsEntryContainer.getWorklistEntry();
            if (anEntry != null) { // Defensive
                anEntry.setFatalCachingError(theState);
            }
        }
    }

    /**
     * Like setFatalError, the flag lives on the worklist entry and is dropped when there is no
     * container or entry.
     */
    public synchronized void setImageCountQueryImageCountMismatch(
            boolean theState) {
        if (itsEntryContainer == null)
            return;

        WorklistEntry anEntry = itsEntryContainer.getWorklistEntry();
        if (anEntry != null) { // Defensive
            anEntry.setImageCountQueryImageCountMismatch(theState);
        }
    }

    /**
     * Null observers are ignored, and the list is only created on first registration, so a request
     * nobody watches keeps a null list.
     */
    public synchronized void registerObserver(StudyCachingObserver theObserver) {
        if (theObserver == null)
            return;

        if (itsObservers == null)
            itsObservers = new WeakReferenceLinkedList<StudyCachingObserver>();

        itsObservers.add(theObserver);
    }

    /**
     * Returns without effect when nothing was ever registered or theObserver is null.
     */
    public synchronized void unregisterObserver(StudyCachingObserver theObserver) {
        if (theObserver == null || itsObservers == null)
            return;

        itsObservers.remove(theObserver);
    }

    /**
     * The list of referents is fetched while holding the monitor, and observers are then called
     * after the monitor is released, so an observer that reads this request's synchronized getters
     * from its callback runs without this method holding the lock.
     */
    private void fireProgressNotification() {
        LinkedList<StudyCachingObserver> aReferrantList;

        synchronized (this) {
            if (itsObservers == null)
                return;

            aReferrantList = itsObservers.getReferents();
        }

        Iterator<StudyCachingObserver> anIterator = aReferrantList.iterator();

        while (anIterator.hasNext()) {
            StudyCachingObserver anObserver = anIterator.next();

            // Each observer gets this request itself, so it can read any status or counter it
            // needs.
            anObserver.notifyProgress(this);
        }
    }

    public synchronized boolean isManual() {
        return itsManual;
    }

    public synchronized void setManual(boolean theValue) {
        itsManual = theValue;
    }

    /** Ensures that itsTransferredImageCounts is big enough */
    private void ensureTransferredImageCountsCapacity(int theSize) {
        if (itsTransferredImageCounts == null
                || itsTransferredImageCounts.length < theSize) {
            int[] anOldArray = itsTransferredImageCounts;
            int anOldLength = 0;

            itsTransferredImageCounts = new int[theSize];

            if (anOldArray != null) {
                anOldLength = anOldArray.length;

                System.arraycopy(anOldArray, 0, itsTransferredImageCounts, 0,
                        anOldLength);
            }

            for (int anIndex = anOldLength; anIndex < itsTransferredImageCounts.length; anIndex++)
                itsTransferredImageCounts[anIndex] = 0;
        }
    }

    /** Obtains a text representation of the request statistics */
    public String getFormattedRequestStatistics(String theLineLeader,
            ArrayList<ServerInfo> theServerInfo) {
        StringBuilder aBuilder = new StringBuilder(1024);

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Patient:              ");
        aBuilder.append(getPatientName());
        aBuilder.append("/");
        aBuilder.append(getPatientID());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Study/Accession #:    ");
        aBuilder.append(getStudyInstanceUID());
        aBuilder.append("/");
        aBuilder.append(getAccessionNumber());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        // Microseconds to seconds, then truncated to three decimals by scaling by 1000, casting to
        // long and dividing back; e.g. 12,345,678 microseconds becomes 12.345678 and then 12.345.
        double aTime = getTotalMicrosecondsElapsed();
        aTime /= 1000000;
        aBuilder.append("Total seconds elapsed: ");
        aBuilder.append(((long) (aTime * 1000)) / 1000.0);
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Request status:       ");
        aBuilder.append(StudyCachingRequest.statusToString(getStatus()));
        aBuilder.append("\n");

        // The exception section only appears for COMPLETED_ERROR with a stored exception; other
        // states print no exception even if one was set.
        if (isCompletedError() && getException() != null) {
            aBuilder.append(theLineLeader == null ? "" : theLineLeader);
            aBuilder.append("Exception:\n");

            String aThrowable = ThrowableFormatter
                    .formatThrowableChain(getException());

            aBuilder.append(theLineLeader == null ? "" : theLineLeader);

            // The leader is put after every newline so each line of a multi-line cause chain lines
            // up with the rest of the report.
            if (theLineLeader != null)
                aThrowable = aThrowable.replaceAll("\n", "\n" + theLineLeader);

            aBuilder.append(aThrowable);
            aBuilder.append("\n");
        }

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Expected image count: ");
        aBuilder.append(getExpectedImageCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Query image count:    ");
        aBuilder.append(getQueryImageCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Cached image count:   ");
        aBuilder.append(getCachedImageCount());
        aBuilder.append("\n");

        // Server URLs are matched to transferred-image counters by position: ServerInfo at list
        // index n names counter n.
        String[] aServerList = new String[theServerInfo == null ? 0
                : theServerInfo.size()];
        if (theServerInfo != null) {
            int anIndex = 0;

            for (ServerInfo aServerInfo : theServerInfo) {
                aServerList[anIndex++] = aServerInfo.getURL().toString();
            }
        }

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Images transferred per server:\n");

        long aTotalImageCount = 0;

        // Loops over counters, not servers; e.g. with two ServerInfo entries and three counters,
        // the third line reads "Server 2". Newlines go between entries, and the one after the loop
        // ends the last line.
        for (int anIndex = 0; anIndex < getNumberOfTransferredImageCounters(); anIndex++) {
            if (anIndex > 0)
                aBuilder.append("\n");

            aBuilder.append(theLineLeader == null ? "" : theLineLeader);
            aBuilder.append("  ");
            if (anIndex < aServerList.length)
                aBuilder.append(aServerList[anIndex]);
            else {
                aBuilder.append("Server ");
                aBuilder.append(anIndex);
            }
            aBuilder.append(":  ");

            // The total here is summed from the per-server counters and may differ from
            // itsTotalTransferredImageCount, which is kept on its own.
            aTotalImageCount += getTransferredImageCount(anIndex);
            aBuilder.append(getTransferredImageCount(anIndex));
        }
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Total images transferred: ");
        aBuilder.append(aTotalImageCount);
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Image files transferred and decompressed per second: ");
        // Images per microsecond times a million gives images per second; e.g. 300 images over
        // 60,000,000 microseconds gives 5.0.
        double aRate = (double) aTotalImageCount / getTotalMicrosecondsElapsed();
        aRate *= 1000000;
        aBuilder.append(((long) (aRate * 1000)) / 1000.0);
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Network transfer rate in KBytes per second: ");
        // Bytes per HTTP microsecond times a million gives bytes per second, then divided by 1024
        // for kilobytes; e.g. 5,120,000 bytes in 2,000,000 microseconds gives 2500.0.
        aRate = (double) getTransferredByteCount()
                / getHTTPTransferMicrosecondsElapsed();
        aRate *= 1000000;
        aRate /= 1024;
        aBuilder.append(((long) (aRate * 1000)) / 1000.0);
        aBuilder.append("\n");

        // The two sub-reports are indented two spaces deeper than this report's lines, under their
        // headings.
        String aSubLineLeader = (theLineLeader == null ? "" : theLineLeader)
                + "  ";

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("File copy statistics:\n");
        aBuilder.append(getFormattedFileCopyStatistics(aSubLineLeader));
        // The sub-reports end without a newline on their last line, so the newline here is needed
        // to keep the next heading on a new line.
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("File decompression statistics:\n");
        aBuilder.append(getFormattedFileDecompressionStatistics(aSubLineLeader));
        aBuilder.append("\n");

        return aBuilder.toString();
    } // getFormattedRequestStatistics

    /**
     * Obtains a text representation of the file copy sub-set of the request
     * statistics
     */
    @Override
    public String getFormattedFileCopyStatistics(String theLineLeader) {
        StringBuilder aBuilder = new StringBuilder(1024);

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Transferred byte count:     ");
        aBuilder.append(getTransferredByteCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Transfer retry count:       ");
        aBuilder.append(getTransferRetryCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("HTTP transfer millieconds: ");
        // Microseconds are divided by 1000 and truncated to three decimals; e.g. 1,500,250
        // microseconds prints as 1500.25.
        double aTime = getHTTPTransferMicrosecondsElapsed();
        aTime /= 1000;
        aBuilder.append(((long) (aTime * 1000)) / 1000.0);
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Disk write microseconds:    ");
        // The disk time is converted in the same way, divided by 1000 and cut to three decimals.
        aTime = getDiskTransferMicrosecondsElapsed();
        aTime /= 1000;
        aBuilder.append(((long) (aTime * 1000)) / 1000.0);

        return aBuilder.toString();
    } // getFormattedFileCopyStatistics

    /**
     * Obtains the total number of bytes of image data decompressed from all the
     * compressed files.
     */
    @Override
    public synchronized long getDecompressedByteCount() {
        return itsDecompressedByteCount;
    } // getDecompressedByteCount

    @Override
    public synchronized long getFileDecompressionMicrosecondsElapsed() {
        return itsFileDecompressionMicrosecondsElapsed;
    } // getFileDecompressionMicrosecondsElapsed

    @Override
    public synchronized void incrementDecompressedByteCount(long theIncrement) {
        itsDecompressedByteCount += theIncrement;
    } // incrementDecompressedByteCount

    @Override
    public synchronized void incrementFileDecompressionMicrosecondsElapsed(
            long theIncrement) {
        itsFileDecompressionMicrosecondsElapsed += theIncrement;
    } // incrementFileDecompressionMicrosecondsElapsed

    @Override
    public synchronized void setDecompressedByteCount(long theCount) {
        itsDecompressedByteCount = theCount;
    } // setDecompressedByteCount

    @Override
    public synchronized long getFileDecompressionCount() {
        return itsFileDecompressionCount;
    }

    @Override
    public synchronized void incrementFileDecompressionCount() {
        itsFileDecompressionCount++;
    }

    @Override
    public synchronized void setFileDecompressionCount(int theCount) {
        itsFileDecompressionCount = theCount;
    }

    @Override
    public synchronized long getImageFrameDecompressionCount() {
        return itsImageFrameDecompressionCount;
    }

    @Override
    public synchronized void incrementImageFrameDecompressionCount() {
        itsImageFrameDecompressionCount++;
    }

    @Override
    public synchronized void incrementImageFrameDecompressionCount(int theCount) {
        itsImageFrameDecompressionCount += theCount;
    }

    @Override
    public synchronized void setImageFrameDecompressionCount(int theCount) {
        itsImageFrameDecompressionCount = theCount;
    }

    /** Return how many image frames were skipped because already present */
    @Override
    public long getImageFramesSkippedCount() {
        return itsImageFramesSkippedCount;
    }

    /** Add one to the number of image frames skipped because already present */
    @Override
    public void incrementImageFramesSkippedCount() {
        itsImageFramesSkippedCount++;
    }

    /** Add more to the number of image frames skipped because already present */
    @Override
    public void incrementImageFramesSkippedCount(int theCount) {
        itsImageFramesSkippedCount += theCount;
    }

    /**
     * Set the number of image frames skipped because already present to a given
     * value
     */
    @Override
    public void setImageFramesSkippedCount(int theCount) {
        itsImageFramesSkippedCount = theCount;
    }

    @Override
    public synchronized void setFileDecompressionMicrosecondsElapsed(
            long theMicros) {
        itsFileDecompressionMicrosecondsElapsed = theMicros;
    } // setFileDecompressionMicrosecondsElapsed

    @Override
    public synchronized long getCompressedByteCount() {
        return itsCompressedByteCount;
    }

    @Override
    public synchronized void incrementCompressedByteCount(long theIncrement) {
        itsCompressedByteCount += theIncrement;
    }

    @Override
    public synchronized void setCompressedByteCount(long theCount) {
        itsCompressedByteCount = theCount;
    }

    /**
     * Obtains a text representation of the file decompression sub-set of the
     * request statistics
     */
    @Override
    public String getFormattedFileDecompressionStatistics(String theLineLeader) {
        StringBuilder aBuilder = new StringBuilder(1024);

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Decompressed file count:                  ");
        aBuilder.append(getFileDecompressionCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Decompressed frame count:                 ");
        aBuilder.append(getImageFrameDecompressionCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Frames skipped because present:           ");
        aBuilder.append(getImageFramesSkippedCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Compressed bytes processed:               ");
        aBuilder.append(getCompressedByteCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Decompressed bytes produced:              ");
        aBuilder.append(getDecompressedByteCount());
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Decompression time in milliseconds:       ");
        // aTime is reused below, so the per-file figure is in milliseconds, already divided by
        // 1000.
        double aTime = getFileDecompressionMicrosecondsElapsed();
        aTime /= 1000;
        aBuilder.append(((long) (aTime * 1000)) / 1000.0);
        aBuilder.append("\n");

        aBuilder.append(theLineLeader == null ? "" : theLineLeader);
        aBuilder.append("Milliseconds per file:                    ");
        // Milliseconds divided by the number of decompressed files, truncated to three decimals;
        // e.g. 4500 ms over 3 files gives 1500.0.
        aBuilder.append(((long) ((aTime / getFileDecompressionCount()) * 1000)) / 1000.0);

        return aBuilder.toString();
    } // getFormattedFileDecompressionStatistics

    // //////////////////////////////////////////////////////////////////////
    //
    // Data Members
    //
    // //////////////////////////////////////////////////////////////////////

    private StudyCacherException itsException;

    /**
     * All identity getters and the entry-mirrored flags and counts go through this reference, and
     * each checks it for null.
     */
    private WorklistEntryWidgetHierarchy itsEntryContainer; // May be null
    /**
     * Mirrored into the worklist entry by setCachedImageCount and incrementCachedImageCount.
     */
    private int itsCachedImageCount; // How many of this study's images we have
                                     // locally
    private int itsQueryImageCount = -1; // How many images we queried for (-1
                                         // if not queried)
    private int[] itsTransferredImageCounts; // The total number of image files
                                             // copied to cache for this request
                                             // per server
    private int itsTotalTransferredImageCount; // Total number of image files
                                               // transferred

    // Stats
    private long itsTransferredByteCount; // Adds up the total number of bytes
                                          // transferred
    private long itsTransferRetryCount; // Adds up the number of transfer
                                        // retries
    private long itsTotalMicrosecondsElapsed; // Adds up the total number of
                                              // microseconds elapsed for the
                                              // request
    private long itsHTTPTransferMicrosecondsElapsed; // Adds up the total number
                                                     // of microseconds elapsed
                                                     // for HTTP transfers
    private long itsFileDecompressionCount; // Adds up the total number of files
                                            // decompressed
    private long itsImageFrameDecompressionCount; // Adds up the total number of
                                                  // image frames decompressed
    private long itsImageFramesSkippedCount; // How many image frames were
                                             // skipped because already present
    private long itsDecompressedByteCount; // Adds up the total number of bytes
                                           // of image data decompressed
    private long itsFileDecompressionMicrosecondsElapsed; // Adds up the total
                                                          // number of
                                                          // microseconds
                                                          // elapsed for file
                                                          // decompression
    private long itsCompressedByteCount; // Adds up the total number of bytes of
                                         // compressed image data

    private boolean itsManual; // True if this was a manually-requested study
                               // caching request

    private Boolean itsLosslessRequestedFlag; // Whether lossless images were
                                              // requested (may be null)

    private byte itsStatus = STATUS_IDLE; // One of the status values defined
                                          // below

    private WeakReferenceLinkedList<StudyCachingObserver> itsObservers; // List
                                                                        // of
                                                                        // registered
                                                                        // observers

    public static final byte STATUS_IDLE = 0;
    public static final byte STATUS_IN_PROGRESS = 1;
    /**
     * Values 2 to 5 are the completed states counted by isCompleted; setStatus accepts only these
     * six bytes, and statusToString names each one.
     */
    public static final byte STATUS_COMPLETED_OK = 2;
    public static final byte STATUS_COMPLETED_ERROR = 3;
    public static final byte STATUS_COMPLETED_INTERRUPTED = 4;
    public static final byte STATUS_COMPLETED_NOT_FOUND = 5;

    /**
     * Added to the HTTP time in toString to give the combined file copy rate.
     */
    private long itsDiskTransferMicrosecondsElapsed; // Adds up the total number
                                                     // of microseconds elapsed
                                                     // for Disk transfers
} // Class StudyCachingRequest
