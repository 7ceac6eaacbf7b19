package com.torvodor.study.loader;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.util.Interruptor;
import com.torvodor.util.NativeDebugging;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is an abstract class that provides synchronization for both the request
 * status and the queue of DICOMInstances to be loaded.
 *
 */
public abstract class DICOMInstanceLoadingRequest extends ReferenceCounted
     implements Runnable, Interruptor
{
    /** Serial version id for this class. */
    private static final long serialVersionUID = 1L;

    /**
     * Linked list of DICOMInstanceLoadingException's resulting from
     * failure, interruption or termination of this request.
     */
    LinkedList<DICOMInstanceLoadingException> itsFailures = new LinkedList<DICOMInstanceLoadingException>();

    /** Number of instances that were requested to be loaded */
    int itsRequestCount;

    /** Number of instances that failed to load */
    private int itsErrorCount;

    /** Number of instances that were terminated */
    private int itsTerminatedCount;

    /** Number of instances that were interrupted */
    private int itsInterruptCount;
    
    /** Number of instances that have another status */
    private int itsOtherCount;
    
    /** Number of instances that were loaded successfully */
    private int itsOKCount;
    
    /** Accumulated loading time for successfully loaded instances */
    private long itsProcessingTime;

    /** Servers to use to find/retrieve the header + frames data */
    private final ServerInfo[] itsServerInfoList;

    /** Flag to indicate whether the source file should be cached */
    private final boolean itsCacheSourceFile;

    /** Flag to indicate whether lossless images should be loaded */
    private final boolean itsLoadLosslessImages;

    /** Flag to indicate whether a cached source file should be used */
    private final boolean itsUseCachedSourceFile;

    /** Flag to indicate that this was kicked off by a caching request */
    private final boolean itsPreCachingRequest;

    /** Listener for instance loading complete requests */
    protected LoadingCompletedListener itsListener;

    // Things under here are updated then accessed by different threads.
    // They must be synchronized with the following rules:
    // - To update, you MUST have the object lock
    // - To access, you MUST have the object lock
    // If you can't follow those rules, you need another technique.  If you can
    // use this technique, please use it so we all know where the access is
    // occurring.  This keeps us all in one thread when we need updated data.

    /** The request status */
    private byte itsStatus;

    /** Synchronization flags for termination requests */
    private volatile boolean itsTerminationRequested;

    /** Throwable captured while processing this request */
    private Throwable itsThrowable;

    /** Private logger */
    private static final Logger itsLogger = Logger.getLogger(DICOMInstanceLoadingRequest.class);

    /**
     * Interface implemented by those requesting notification of completion
     */
    public interface LoadingCompletedListener
    {
        /**
         * Notification that loading of a particular instance has been completed.
         * This is called from the thread that is loading the instance.
         * @param theRequest DICOMInstanceLoadingRequest that completed loading
         */
        public void instanceLoadingCompleted(DICOMInstanceLoadingRequest theRequest);

        /**
         * Notification that an instance loading that was part of a high priority
         * request has completed.
         * @param theRequest DICOMInstanceLoadingRequest that completed loading
         */
        public void highPriorityLoadingCompleted(DICOMInstanceLoadingRequest theRequest);
    }

    /**
     * Create a new DICOMInstanceLoadingRequest for the supplied list of not-null
     * servers to retrieve the header + frame data.
     * @param theServerInfoList Servers to use to find/retrieve the header + frames data
     * @param theUseCachedSourceFile flag to indicate whether a cached source file containing the
     * DICOM data object should be used, assuming one exists
     * @param theCacheSourceFile flag to indicate whether a cache file containing the
     * DICOM data object should ge written
     * @param theLoadLosslessImages flag to indicate that lossless images should be loaded
     * @param thePreCachingRequest flag to indicate that this was kicked off by a caching request
     * @param theListener Listener for instance loading complete requests
     */
    DICOMInstanceLoadingRequest(ServerInfo[] theServerInfoList,
            boolean theUseCachedSourceFile,
            boolean theCacheSourceFile,
            boolean theLoadLosslessImages,
            boolean thePreCachingRequest,
            LoadingCompletedListener theListener)
    {
        // The server array is kept as given, and run() tries its servers in that order. With an
        // empty array no server is tried, so every instance needing headers completes with status
        // 5.
        itsServerInfoList = theServerInfoList;
        itsUseCachedSourceFile = theUseCachedSourceFile;
        itsCacheSourceFile = theCacheSourceFile;
        itsLoadLosslessImages = theLoadLosslessImages;
        itsPreCachingRequest = thePreCachingRequest;
        itsListener = theListener;
    }

    /**
     * Set the request status and notify any waiters of the new status (may be called
     * on a different thread from the thread that's running the request).
     */
    public void setStatus(byte theStatus)
    {
        // The listener is taken and cleared under the lock but called after the lock is released,
        // so the callback never runs while this method holds the lock.
        LoadingCompletedListener aListener = null;
        synchronized (this)
        {
            itsStatus = theStatus;
            // Statuses 2 to 6 are final (OK, interrupted, terminated, error, partial error). The
            // first final status fires the callback, and later calls only overwrite itsStatus. If
            // requestTermination() sets 4 first, it delivers the notification, and the status
            // run() sets afterwards replaces the 4.
            if (theStatus == 2 ||
                    theStatus == 5 ||
                    theStatus == 6 ||
                    theStatus == 4 ||
                    theStatus == 3)
            {
                // Notify the listener of the loading completing
                aListener = itsListener;
                itsListener = null; // to prevent double call in case we come back here
            }
        }
        if (aListener != null)
        {
            // A listener failure is logged and swallowed, so the new status stands and the caller
            // carries on.
            try
            {
                aListener.instanceLoadingCompleted(this);
            }
            catch (Exception anException)
            {
                itsLogger.error("LoadingCompletedListener (" + aListener + ") threw an exception", anException);
            }
        }
    }

    /**
     * Get the request status.
     * @return the request status.
     */
    public synchronized byte getStatus()
    {
        return itsStatus;
    }

    /**
     * Run this request from a thread, providing the Runnable interface,
     * so this class can be put to work for us from the Worker class.
     */
    @Override
    public void run()
    {
        // Set when an inner handler has already dealt with the throwable, so the outer catch does
        // not log it a second time.
        boolean anExceptionHandled = false;
        try
        {
            // Validate heap if native debugging enabled
            if (NativeDebugging.isNativeDebuggingEnabled())
            {
                // The heap check runs only when native debugging is on. A failed check or an
                // exception from it is logged as fatal, but the request still runs.
                try
                {
                    if (!NativeDebugging.validateAllHeaps(true))
                    {
                        itsLogger.fatal("DICOMInstanceLoadingRequest.run(): upon entry," +
                                " native heap is corrupted", new RuntimeException("fatal CRT heap error"));
                    }
                }
                catch (Exception anException)
                {
                    itsLogger.fatal("DICOMInstanceLoadingRequest.run(): upon entry," +
                            " native heap is corrupted", anException);
                }
            }

            // Assume success unless some error occurs
            byte aCompletionStatus = 2;

            try
            {
                // The request start time is used for the profiling line; each successful
                // completion reports the time spent on its own instance.
                long aStartTime = System.currentTimeMillis();
                DICOMInstance aDICOMInstance;
                // Counts only instances whose headers were downloaded; it is used only in the
                // profiling log line.
                long headersCount = 0;
                // Next up getNextDICOMInstance method to get the next DICOMInstance to load
                while ((aDICOMInstance = getNextDICOMInstance()) != null)
                {
                    long anInstanceStartTime = System.currentTimeMillis();
                    // Check if we need to terminate before doing any work
                    if (!isTerminationRequested() && !Thread.interrupted())
                    {
                        // Reached only when no termination was requested and the thread was not
                        // interrupted. Thread.interrupted() clears the interrupt flag, so an
                        // interrupt caught by that check is reported as status 4 (terminated), not
                        // 3.
                        try
                        {
                            // Ensure it hasn't already been loaded
                            DICOMDataObjectProxy aDicomObject;
                            // An instance that already holds a DICOM object is not downloaded
                            // again. It is never passed to instanceLoadingCompleted, so it adds to
                            // no count.
                            if ((aDicomObject = aDICOMInstance.getDICOMObject()) == null)
                            {
                                // check headers for each server
                                boolean aSuccess = false;
                                boolean logErrorMessage = false;
                                for (int aServerIndex = 0; aServerIndex < itsServerInfoList.length; aServerIndex++)
                                {
                                    ServerInfo aServerInfo = itsServerInfoList[aServerIndex];
                                    // Only the last server's failure is logged as an error;
                                    // earlier servers log at debug level because another server is
                                    // still to be tried. With three servers, indexes 0 and 1 log
                                    // at debug and index 2 at error.
                                    logErrorMessage = (aServerIndex + 1) == itsServerInfoList.length;
                                    // try to download and load the header.
                                    DICOMInstance aLoadFromInstance =
                                            ImageFrameLoader.translateToServerSpecificDICOMInstance(aServerInfo,
                                                    aDICOMInstance, logErrorMessage);
                                    try
                                    {
                                        // The first server that returns true wins and ends the
                                        // loop. A null translation or a false return falls through
                                        // silently to the next server.
                                        if (aLoadFromInstance != null && RemoteDicomLoaderManager.getInstance()
                                                .downloadAndLoadDICOMHeaders(aLoadFromInstance, aDICOMInstance,
                                                        aServerInfo.getURL().toExternalForm(),
                                                        aServerInfo.getAuthorization(),
                                                        isLoadLosslessImages(), isUseCachedSourceFile(), null))
                                        {
                                            aSuccess = true;
                                            headersCount++;
                                            break;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        if (e instanceof InterruptedException)
                                        {
                                            // Interruption leaves the server loop at once, without
                                            // trying other servers. Its handler marks this
                                            // instance 3 and drains the rest of the queue as 3.
                                            throw e;
                                        }
                                        if (logErrorMessage)
                                        {
                                            itsLogger.error(String.format("cannot dowmload dicom header for instance: %s from server: %s.",
                                                    aLoadFromInstance.getSOPInstanceUID(), aServerInfo.getURL()), e);
                                        }
                                        else if (itsLogger.isDebugEnabled())
                                        {
                                            itsLogger.debug(String.format("cannot dowmload dicom header for instance: %s" +
                                                    " from the closest server: %s.",
                                                    aLoadFromInstance.getSOPInstanceUID(), aServerInfo.getURL()), e);
                                        }
                                    }
                                }
                                // mark as error or success depending on whether the headers were loaded from any server
                                instanceLoadingCompleted(
                                        aDICOMInstance,
                                        aSuccess ? (byte) 2 :
                                                (byte) 5,
                                        null, System.currentTimeMillis() - anInstanceStartTime);
                            }
                            else
                            {
                                // Make sure the DICOM instance has the object
                                aDICOMInstance.setDICOMObject(aDicomObject);
                            }
                        }
                        catch (InterruptedException anException)
                        {
                            if (itsLogger.isDebugEnabled())
                                itsLogger.debug("Interrupted while loading DICOM Instance: " + aDICOMInstance.toString(),
                                        anException);

                            instanceLoadingCompleted(
                                    aDICOMInstance,
                                    (byte) 3,
                                    anException, System.currentTimeMillis() - aStartTime);
                            // The drain uses 0 ms for each remaining instance and empties the
                            // queue, so the outer while loop ends on its next call.
                            completeRemainingUnprocessed((byte) 3);
                        }
                        catch (Exception anException)
                        {
                            itsLogger.error("Failed to load DICOM Instance: " + aDICOMInstance.toString(),
                                    anException);
                            
                            // Any other failure marks only this instance 5, and the loop continues
                            // with the next instance.
                            instanceLoadingCompleted(
                                    aDICOMInstance,
                                    (byte) 5,
                                    anException, System.currentTimeMillis() - aStartTime);
                        }
                    }
                    else
                    {
                        if (itsLogger.isInfoEnabled())
                            itsLogger.info("Terminated while loading DICOM Instance: " + aDICOMInstance.toString());

                        instanceLoadingCompleted(
                                aDICOMInstance,
                                (byte) 4,
                                null, System.currentTimeMillis() - aStartTime);
                        // Marks every instance still queued as terminated. The queue may already
                        // be empty if requestTermination() drained it.
                        completeRemainingUnprocessed((byte) 4);
                    }

                    // Validate heap if native debugging enabled
                    if (NativeDebugging.isNativeDebuggingEnabled())
                    {
                        try
                        {
                            if (!NativeDebugging.validateAllHeaps(true))
                            {
                                itsLogger.fatal("DICOMInstanceLoadingRequest.run(): after loading," +
                                    " native heap is corrupted. DICOMInstance = " + aDICOMInstance,
                                    new RuntimeException("fatal CRT heap error"));
                            }
                        }
                        catch (Exception anException)
                        {
                            itsLogger.fatal("DICOMInstanceLoadingRequest.run(): after loading," +
                                " native heap is probably corrupted DICOMInstance = " + aDICOMInstance,
                                anException);
                        }
                    }
                }
                // The profiling line is written only for demo-file requests.
                if (this instanceof DemoFileDICOMInstanceLoadingRequest)
                    itsLogger.info("PROFILE: DICOMInstanceLoadingRequest finished "
                            + headersCount + " image headers: " + (System.currentTimeMillis() - aStartTime) + "ms");
                // Derive the final status from the counts
                aCompletionStatus = 2;
                // Precedence: any terminated instance gives 4, else any interrupted gives 3, else
                // errors give 5, or 6 when at least one instance loaded OK. For example, 3 OK and
                // 1 error gives 6; 1 terminated and 5 errors gives 4.
                synchronized (this)
                {
                    if (itsTerminatedCount > 0)
                    {
                        aCompletionStatus = 4;
                    }
                    else if (itsInterruptCount > 0)
                    {
                        aCompletionStatus = 3;
                    }
                    else if (itsErrorCount > 0)
                    {
                        // Errors occurred; partial error if at least one succeeded
                        aCompletionStatus = 5;
                        if (itsOKCount > 0)
                        {
                            aCompletionStatus = 6;
                        }
                    }
                }
            }
            catch (ThreadDeath aThrowable)
            {
                // ThreadDeath is recorded and rethrown so the thread still stops. run() then never
                // calls setStatus.
                anExceptionHandled = true;
                // Record the throwable
                setThrowable(aThrowable);
                // Re-throw the exception to shutdown the thread
                throw aThrowable;
            }
            catch (Throwable aThrowable)
            {
                // Any other throwable ends the loop early and becomes the request's throwable with
                // status 5. Instances not yet taken from the queue are not drained.
                anExceptionHandled = true;
                // Terminated by anything else
                itsLogger.error("Caught unhandled throwable while processing request", aThrowable);
                // Set the status
                setThrowable(aThrowable);
                aCompletionStatus = 5;
            }

            // If our status is failed, grab the first throwable that was captured
            synchronized (this)
            {
                // When no throwable was recorded, the earliest failure in completion order is
                // used, so any non-2 status that recorded a failure has a throwable.
                if (aCompletionStatus != 2 && itsThrowable == null)
                {
                    Iterator<DICOMInstanceLoadingException> aList = itsFailures.iterator();
                    if (aList.hasNext())
                    {
                        itsThrowable = aList.next();
                    }
                }
            }
            // Set the status to our final status
            setStatus(aCompletionStatus);
        }
        catch (ThreadDeath aThrowable)
        {
            throw aThrowable; // Re-throw the exception to shutdown the thread
        }
        catch (Throwable aThrowable)
        {
            // Only throwables not already logged above reach this log, such as one raised by the
            // final setStatus call.
            if (!anExceptionHandled)
            {
                itsLogger.error("DICOMInstanceLoadingRequest.run() - caught unhandled exception", aThrowable);
            }
        }
    }

    /**
     * Return the next DICOMInstance whose
     * DICOM object is needed to be loaded.
     * @return next DICOMInstance to be loaded or null if none remaining
     */
    public abstract DICOMInstance getNextDICOMInstance();

    /**
     * Using the current DICOMInstance pointer and the completion status,
     * add a failure exception if status is failed, and
     * update the processing counts and time.
     * @param theInstance DICOMInstance that has just completed loading or had its loading terminated.
     * @param theStatus is one of the subclass status codes.
     * @param theCause is the exception associated with the failure.
     * @param theProcessingTime the processing time in ms.
     */
    protected synchronized void instanceLoadingCompleted(
            DICOMInstance theInstance,
            byte theStatus,
            Throwable theCause,
            long theProcessingTime)
    {
        // Synchronized so that completions from run() and drains from requestTermination() on
        // another thread update the counters one at a time. Every status except 2 adds one failure
        // entry, and only status 2 adds processing time. An unknown code counts as "other" and is
        // recorded with status 5 and a message naming the code.
        switch (theStatus)
        {
        case 2:
            itsOKCount++;
            itsProcessingTime += theProcessingTime;
            break;
        case 5:
            itsErrorCount++;
            itsFailures.add(new DICOMInstanceLoadingException(
                    theInstance, theCause, theStatus));
            break;
        case 3:
            itsInterruptCount++;
            itsFailures.add(new DICOMInstanceLoadingException(
                    theInstance, theCause, theStatus));
            break;
        case 4:
            itsTerminatedCount++;
            itsFailures.add(new DICOMInstanceLoadingException(
                    theInstance, theCause, theStatus));
            break;
        default:
            itsOtherCount++;
            itsFailures.add(new DICOMInstanceLoadingException(
                    theInstance, new RuntimeException("Invalid completion status code" + theStatus),
                    (byte) 5));
        }
    }

    /**
     * Generates appropriate exceptions and calls instanceLoadingCompleted
     * for all the remaining unprocessed requests.
     * @param theStatus one of the subclass status codes
     */
    public synchronized void completeRemainingUnprocessed(byte theStatus)
    {
        // One exception object is shared by every instance drained in this call. Status 3 gets an
        // InterruptedException; any other status, including 4, gets a RuntimeException.
        Exception anException = theStatus == 3 ?
                new InterruptedException("Processing interrupted"):
                new RuntimeException("Processing terminated");
        DICOMInstance anInstance;
        // Loops until getNextDICOMInstance returns null. Each drained instance is recorded with 0
        // ms processing time.
        while ((anInstance = getNextDICOMInstance()) != null)
        {
            // Log this request as completed
            instanceLoadingCompleted(anInstance, theStatus, anException, 0);
        }
    }

    /**
     * Get the list of failures recorded while processing this request.
     * @return the list of failures.
     */
    public synchronized List<DICOMInstanceLoadingException> getFailures()
    {
        // Returns the list itself, not a copy, so it keeps growing while the request runs.
        return itsFailures;
    }

    /**
     * @return the number of instances that failed to load.
     */
    public synchronized int getErrorCount()
    {
        return itsErrorCount;
    }

    /**
     * @return the number of instances requested to be loaded
     */
    public synchronized int getRequestCount()
    {
        return itsRequestCount;
    }

    /**
     * @return the number of errors incurred due to interruption of the requests.
     */
    public synchronized int getInterruptedCount()
    {
        return itsInterruptCount;
    }

    /**
     * @return the number of requests that loaded OK
     */
    public synchronized int getOKCount()
    {
        return itsOKCount;
    }

    /**
     * @return the number of requests that loaded with a return code other than OK, error or interrupted
     */
    public synchronized int getOtherCount()
    {
        return itsOtherCount;
    }

    /**
     * @return the number of errors incurred due to termination of the requests.
     */
    public synchronized int getTerminatedCount()
    {
        return itsTerminatedCount;
    }

    /**
     * @return the number of milliseconds spent processing
     */
    public synchronized long getProcessingTime()
    {
        return itsProcessingTime;
    }

    /**
     * @return the itsServerInfoList
     */
    public ServerInfo[] getServerInfoList()
    {
        return itsServerInfoList;
    }

    /**
     * @return the itsCacheSourceFile
     */
    public boolean isCacheSourceFile()
    {
        return itsCacheSourceFile;
    }

    /**
     * @return the itsLoadLossLessImages
     */
    public boolean isLoadLosslessImages()
    {
        return itsLoadLosslessImages;
    }

    /**
     * @return the itsUseCachedSourceFile
     */
    public boolean isUseCachedSourceFile()
    {
        return itsUseCachedSourceFile;
    }

    /**
     * @return the itsPreCachingRequest
     */
    public boolean isPreCachingRequest()
    {
        return itsPreCachingRequest;
    }

    /**
     * @return the itsTerminationRequested
     */
    public boolean isTerminationRequested()
    {
        // The volatile field lets run() and isInterrupted() read this flag without taking the
        // lock.
        return itsTerminationRequested;
    }

    /**
     * Request termination.
     */
    public void requestTermination()
    {
        // The flag is set before the queue is drained, so run() marks its next instance 4 instead
        // of loading it. setStatus is then called after the lock is released, so the listener runs
        // without this lock held.
        synchronized (this)
        {
            itsTerminationRequested = true;
            // Complete the remaining unprocessed with termination status
            completeRemainingUnprocessed((byte) 4);
        }
        // Set the status to terminated
        setStatus((byte) 4);
    }

    /**
     * Implements the interruptor interface.
     *
     */
    @Override
    public boolean isInterrupted()
    {
        // Reports only termination requests, not the thread's own interrupt state.
        return itsTerminationRequested;
    }

    /**
     * @return the itsThrowable
     */
    public synchronized Throwable getThrowable()
    {
        return itsThrowable;
    }

    /**
     * @param theThrowable the itsThrowable to set
     */
    public synchronized void setThrowable(Throwable theThrowable)
    {
        itsThrowable = theThrowable;
    }
}
