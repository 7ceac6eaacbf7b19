package com.torvodor.viewer.model;

import com.torvodor.client.utilities.cache.RemoteStudyLease;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.utilities.cache.StudyLease;
import com.torvodor.client.utilities.cache.StudyLeaseAdapter;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DICOMInstanceLoader;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.DemoFileDICOMInstanceLoadingRequest;
import com.torvodor.study.loader.NonImageDICOMInstanceLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.DefaultComparators;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The class <TT>StudyManagerStudyDataModel</TT> holds the data of a single study
 * managed by the study manager: its image sets, study leases, header loaders and
 * annotation/spine label state flags.
 */
public class StudyManagerStudyDataModel
{
    /**
     * Each of the demo file, non-image and high-priority loading phases has a started flag, a
     * completed flag and its own lock object. Waiters block only while started is true and
     * completed is false, and every change to either flag is followed by notifyAll on the matching
     * lock.
     */
    private static final Logger itsLogger = Logger.getLogger(StudyManagerStudyDataModel.class);

    /**
     * The field <CODE>itsRefCountedStudyInfo</CODE> The StudyInfo object, which was
     * returned from the search or fetch worklist call.
     */
    private final StudyInfo itsRefCountedStudyInfo;

    /**
     * The field <CODE>itsRefCountedStudy</CODE> The Study object, which was loaded
     * from the Image server and fully hydrated.
     */
    private final Study itsRefCountedStudy;

    /**
     * The field <CODE>itsStudyLeases</CODE> The list of study leases.
     */
    private final List<StudyLease> itsStudyLeases = new LinkedList<>();

    /**
     * The field <CODE>itsStudyLocator</CODE> The study locator service.
     */
    private final StudyLocator itsStudyLocator;

    /**
     * The field <CODE>itsServerList</CODE> is the list of image servers.
     */
    private final ServerInfo[] itsServerList;

    /**
     * The field <CODE>itsImageSets</CODE> List of all image sets.
     */
    private final ArrayList<ImageSet> itsImageSets = new ArrayList<>();

    /**
     * The field <CODE>lockLoadImageSetsObj</CODE> The object is used as lock during
     * <code>loadImageSets()</code> calls to ensure that only one thread at a time
     * accesses and modifies critical section.
     */
    private final Object lockLoadImageSetsObj = new Object();

    /**
     * The field <CODE>itsAnnotationsConvertedFromV5</CODE>
     */
    private volatile boolean itsAnnotationsConvertedFromV5 = false;

    /**
     * The field <CODE>itsKeyImagesConvertedFromV5</CODE>
     */
    private volatile boolean itsKeyImagesConvertedFromV5 = false;

    /**
     * The field <CODE>itsDemoFileLoadingCompleted</CODE>
     */
    private volatile boolean itsDemoFileLoadingCompleted;

    /**
     * The field <CODE>itsDemoFileLoadingStarted</CODE>
     */
    private volatile boolean itsDemoFileLoadingStarted = false;

    /**
     * The field <CODE>itsDemoFileLoadingLock</CODE>
     */
    private final Object itsDemoFileLoadingLock = new Object();

    /**
     * The field <CODE>itsNonImageFileLoadingCompleted</CODE>
     */
    private volatile boolean itsNonImageFileLoadingCompleted;
    /**
     * The field <CODE>itsNonImageFileLoadingStarted</CODE>
     */
    private volatile boolean itsNonImageFileLoadingStarted = false;
    /**
     * The field <CODE>itsNonImageFileLoadingLock</CODE>
     */
    private final Object itsNonImageFileLoadingLock = new Object();
    /**
     * The field <CODE>itsSecondaryCaptureKeyImageSet</CODE> List of all image sets
     * from the Secondary Capture Key Image Series.
     */
    private final List<ImageSet> itsSecondaryCaptureKeyImageSet = new ArrayList<>();

    /**
     * The field <CODE>itsAnnotationsNewFlag</CODE> new annotations exist for the study
     */
    private volatile boolean itsAnnotationsNewFlag;

    /**
     * The field <CODE>itsAnnotationsMovedFlag</CODE> existing annotations moved for
     * the study
     */
    private volatile boolean itsAnnotationsMovedFlag;

    /**
     * The field <CODE>itsAnnotationsDeletedFlag</CODE> existing annotations deleted
     * for the study
     */
    private volatile boolean itsAnnotationsDeletedFlag;

    /**
     * The field <CODE>itsSpineLabelsNewFlag</CODE> new spine labels exist for the
     * study
     */
    private volatile boolean itsSpineLabelsNewFlag;

    /**
     * The field <CODE>itsSpineLabelsModifiedFlag</CODE> existing spine labels
     * modified for the study
     */
    private volatile boolean itsSpineLabelsModifiedFlag;

    /**
     * The field <CODE>itsSpineLabelsDeletedFlag</CODE> existing spine labels deleted
     * for the study
     */
    private volatile boolean itsSpineLabelsDeletedFlag;

    /**
     * The field <CODE>isMGStudy</CODE> The flag indicating if this study represents
     * MG modality.
     */
    private final boolean isMGStudy;

    /**
     * The field <CODE>itsDemoFileLoader</CODE> The demo file loader.
     */
    private final DICOMInstanceLoader itsDemoFileLoader = new DICOMInstanceLoader(0);

    /**
     * The field <CODE>itsNonImageFileLoader</CODE> The non-image file loader.
     */
    private final DICOMInstanceLoader itsNonImageFileLoader = new DICOMInstanceLoader(1);

    /**
     * The field <CODE>itsLatestRequest</CODE>: the latest demo file loading request;
     * accessed in blocks that synchronize on <code>itsDemoFileLoadingLock</code>
     * since it's used from different threads.
     */
    private DemoFileDICOMInstanceLoadingRequest itsLatestRequest;

    /**
     * The field <CODE>itsLoadersShutdown</CODE> is set once the file loaders have
     * been shut down.
     */
    private volatile boolean itsLoadersShutdown;

    /**
     * The field <CODE>itsHighPriorityLoadingCompleted</CODE>
     */
    private volatile boolean itsHighPriorityLoadingCompleted;

    /**
     * The field <CODE>itsHighPriorityLoadingStarted</CODE>
     */
    private volatile boolean itsHighPriorityLoadingStarted;

    /**
     * The field <CODE>itsHighPriorityLoadingLock</CODE>
     */
    private final Object itsHighPriorityLoadingLock = new Object();

    /**
     * The field <CODE>lockMGObj</CODE> The object is used as monitor during updates
     * of <code>isMGOnlyForProcessing</code> field.
     */
    private final Object lockMGObj = new Object();

    /**
     * The field <CODE>isMGOnlyForProcessing</CODE> - <code>null</code> means that it's
     * <code>unknown</code> flags value, <code>TRUE</code>/<code>FALSE</code> mean
     * that this MG study contains only/not only For Processing MG series.
     */
    private Boolean isMGOnlyForProcessing;

    /**
     * Constructor <CODE>StudyManagerStudyDataModel</CODE> Creates a new
     * <code>StudyManagerStudyDataModel</code> instance. <code>itsImageSets</code> starts empty and
     * is populated by calling loadImageSets().
     * 
     * @param theStudyInfo
     *            a <code>StudyInfo</code> value
     * @param theServerList
     *            a <code>ServerInfo[]</code> reference to the list of image
     *            servers.
     * @param theStudyLocator
     *            the study locator service
     */
    public StudyManagerStudyDataModel(
        StudyInfo theStudyInfo,
        ServerInfo[] theServerList,
        StudyLocator theStudyLocator)
    {
        // theStudyInfo must not be null and must carry its study, because both are dereferenced
        // here.
        itsRefCountedStudyInfo = theStudyInfo;
        itsRefCountedStudy = theStudyInfo.getStudy(); // this study is fully
                                                      // hydrated, so it
                                                      // contains all the
                                                      // series and images
        itsServerList = theServerList;
        itsStudyLocator = theStudyLocator;
        isMGStudy = MammoUtils.isModalityMG(itsRefCountedStudy.getSeriesModalities());
        // The loader priority is chosen once, here, from the series modalities of the study.
        if (isMGStudy)
        {
            // assign high priority to speed up MG studies loading
            itsDemoFileLoader.setHighPriority();
            itsNonImageFileLoader.setHighPriority();
        }
    }

    /**
     * Method <CODE>getStudyInstanceUID</CODE> Returns the study instance UID of the
     * study, or an empty string if there is no study.
     * 
     * @return a <code>String</code> value
     */
    public String getStudyInstanceUID()
    {
        if (itsRefCountedStudy != null)
        {
            return itsRefCountedStudy.getStudyInstanceUID();
        }
        return "";
    }

    /**
     * Method <CODE>getImageSets</CODE> Returns image sets
     * 
     * @return a <code>ArrayList<ImageSet></code> value.
     */
    public ArrayList<ImageSet> getImageSets()
    {
        synchronized(itsImageSets)
        {
            return itsImageSets;
        }
    }

    /**
     * Method <CODE>isAnnotationsNewFlag</CODE> returns flag indicating that
     * annotations are first time applied to this study in the lifetime of this
     * viewer program
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean isAnnotationsNewFlag()
    {
        return itsAnnotationsNewFlag;
    }

    /**
     * Method <CODE>setAnnotationsNewFlag</CODE> Sets the new annotations flag for
     * this study
     * 
     * @param theAnnotationsNewFlag
     *            a <code>boolean</code> flag value
     */
    public void setAnnotationsNewFlag(boolean theAnnotationsNewFlag)
    {
        itsAnnotationsNewFlag = theAnnotationsNewFlag;
    }

    /**
     * Method <CODE>isAnnotationsMovedFlag</CODE> returns flag indicating that
     * annotations are being moved across different image sets
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean isAnnotationsMovedFlag()
    {
        return itsAnnotationsMovedFlag;
    }

    /**
     * Method <CODE>setAnnotationsMovedFlag</CODE> Sets the moved annotations flag
     * for this study
     * 
     * @param theAnnotationsMovedFlag
     *            a <code>boolean</code> flag value
     */
    public void setAnnotationsMovedFlag(boolean theAnnotationsMovedFlag)
    {
        itsAnnotationsMovedFlag = theAnnotationsMovedFlag;
    }

    /**
     * Method <CODE>isAnnotationsDeletedFlag</CODE> returns flag indicating that
     * annotations are deleted in this study
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean isAnnotationsDeletedFlag()
    {
        return itsAnnotationsDeletedFlag;
    }

    /**
     * Method <CODE>setAnnotationsDeletedFlag</CODE> Sets the deleted annotations
     * flag for this study
     * 
     * @param theAnnotationsDeletedFlag
     *            a <code>boolean</code> flag value
     */
    public void setAnnotationsDeletedFlag(boolean theAnnotationsDeletedFlag)
    {
        itsAnnotationsDeletedFlag = theAnnotationsDeletedFlag;
    }

    /**
     * Method <CODE>getSecondaryCaptureKeyImageSet</CODE> Returns Secondary Capture
     * (SC) Key Image Set
     * 
     * @return a <code>List<ImageSet></code> value or <code>NULL</code> if it is empty.
     */
    public List<ImageSet> getSecondaryCaptureKeyImageSet()
    {
        synchronized(itsSecondaryCaptureKeyImageSet)
        {
            // Callers get null, not an empty list, when no key image series was found; otherwise
            // they receive the list itself.
            if (itsSecondaryCaptureKeyImageSet.isEmpty())
            {
                return (null);
            }
            return (itsSecondaryCaptureKeyImageSet);
        }
    }

    /**
     * Method <CODE>getStudyInfo</CODE>
     * 
     * @return a <code>StudyInfo</code> value
     */
    public final StudyInfo getStudyInfo()
    {
        return itsRefCountedStudyInfo;
    }

    /**
     * Method <CODE>getStudy</CODE> Returns study
     * 
     * @return a <code>Study</code> value
     */
    public final Study getStudy()
    {
        return itsRefCountedStudy;
    }

    /**
     * Method <CODE>getStudyLocator</CODE>
     * 
     * @return a <code>StudyLocator</code> value
     */
    public StudyLocator getStudyLocator()
    {
        return itsStudyLocator;
    }

    /**
     * Method <CODE>isSpineLabelsNewFlag</CODE> returns flag indicating that spine
     * labels are first time applied to this study in the lifetime of this viewer
     * program
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean isSpineLabelsNewFlag()
    {
        return itsSpineLabelsNewFlag;
    }

    /**
     * Method <CODE>setSpineLabelsNewFlag</CODE> Sets the new spine labels flag for
     * this study
     * 
     * @param theSpineLabelsNewFlag
     *            a <code>boolean</code> flag value
     */
    public void setSpineLabelsNewFlag(boolean theSpineLabelsNewFlag)
    {
        itsSpineLabelsNewFlag = theSpineLabelsNewFlag;
    }

    /**
     * Method <CODE>isSpineLabelsModifiedFlag</CODE> returns flag indicating that
     * existing spine labels were modified in this study
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean isSpineLabelsModifiedFlag()
    {
        return itsSpineLabelsModifiedFlag;
    }

    /**
     * Method <CODE>setSpineLabelsModifiedFlag</CODE> Sets the modified spine labels flag
     * for this study
     * 
     * @param theSpineLabelsModifiedFlag
     *            a <code>boolean</code> flag value
     */
    public void setSpineLabelsModifiedFlag(boolean theSpineLabelsModifiedFlag)
    {
        itsSpineLabelsModifiedFlag = theSpineLabelsModifiedFlag;
    }

    /**
     * Method <CODE>isSpineLabelsDeletedFlag</CODE> returns flag indicating that
     * existing spine labels were deleted in this study
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean isSpineLabelsDeletedFlag()
    {
        return itsSpineLabelsDeletedFlag;
    }

    /**
     * Method <CODE>setSpineLabelsDeletedFlag</CODE> Sets the deleted spine labels flag
     * for this study
     * 
     * @param theSpineLabelsDeletedFlag
     *            a <code>boolean</code> flag value
     */
    public void setSpineLabelsDeletedFlag(boolean theSpineLabelsDeletedFlag)
    {
        itsSpineLabelsDeletedFlag = theSpineLabelsDeletedFlag;
    }

    /**
     * Method <CODE>acquireStudyLease</CODE> acquires a study lease and stores it in
     * the list of study leases once the remote call finishes.
     * 
     * @see StudyLease for the definition of a study lease.
     */
    public void acquireStudyLease()
    {
        // The lease arrives asynchronously. It is stored only if the callback receives a
        // RemoteStudyLease, and any other value is dropped, so a relinquish call made before the
        // callback finds nothing to release.
        StudyCacheManagerServiceInvoker.getInstance().getStudyLease(
            itsRefCountedStudy.getStudyInstanceUID(),
            new StudyCacheManagerServiceInvoker.FinishedListener()
            {
                @Override
                public void finished(Object theReturnValue)
                {
                    if (theReturnValue instanceof RemoteStudyLease)
                    {
                        // wrap the RemoteStudyLease in a StudyLease
                        StudyLease aLease = new StudyLeaseAdapter((RemoteStudyLease)theReturnValue);

                        synchronized(itsStudyLeases)
                        {
                            itsStudyLeases.add(aLease);
                        }
                    }
                }
            });
    }

    /**
     * Method <CODE>relinquishStudyLease</CODE> removes the first stored study lease,
     * if any, and relinquishes it.
     * 
     * @see StudyLease
     */
    public void relinquishStudyLease()
    {
        StudyLease aLease = null;

        itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease entered.");

        synchronized(itsStudyLeases)
        {
            itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease checking isEmpty.");

            /*
             * save the lease in a local variable so the lease is relinquished outside the synchronized block
             */
            if (!itsStudyLeases.isEmpty())
            {
                itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease removing from local list.");
                // Leases are released oldest first, one per call. The remote release happens after
                // the lock is dropped, so acquire callbacks adding leases are not held up by it.
                aLease = itsStudyLeases.remove(0);
            }

            itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease done checking isEmpty.");
        }

        if (aLease != null)
        {
            itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease relinquishing Lease.");

            aLease.relinquishLease();

            itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease done relinquishing Lease.");
        }

        itsLogger.debug("StudyManagerStudyDataModel: relinquishStudyLease exiting.");
    }

    /**
     * Sets the flags indicating if the demo file loading and the high priority
     * loading completed.
     * 
     * @param theValue
     *            <code>true</code> if the demo file loading in background
     *            completed.
     */
    public void setDemoFileLoadingCompleted(boolean theValue)
    {
        // Completing the demo file request also completes the high-priority loading, because the
        // high-priority images are queued on that same request. Without this, threads in
        // waitForHighPriorityLoadingCompleted would stay blocked after the demo loading finished.
        // The two locks are taken one after the other, never nested.
        synchronized(itsDemoFileLoadingLock)
        {
            itsDemoFileLoadingCompleted = theValue;
            itsDemoFileLoadingLock.notifyAll();
        }
        synchronized(itsHighPriorityLoadingLock)
        {
            itsHighPriorityLoadingCompleted = theValue;
            itsHighPriorityLoadingLock.notifyAll();
        }
    }

    /**
     * The method <CODE>setHighPriorityLoadingCompleted</CODE> Sets the high
     * priority loading completed flag.
     * 
     * @param theValue
     *            <code>true</code> if the high priority loading was finished,
     *            <code>false</code> otherwise
     */
    public void setHighPriorityLoadingCompleted(boolean theValue)
    {
        synchronized(itsHighPriorityLoadingLock)
        {
            itsHighPriorityLoadingCompleted = theValue;
            itsHighPriorityLoadingLock.notifyAll();
        }
    }

    /**
     * Returns the flag indicating if the demo file loading completed.
     * 
     * @return <code>true</code> if the demo file loading in background completed.
     */
    public boolean isDemoFileLoadingCompleted()
    {
        synchronized(itsDemoFileLoadingLock)
        {
            return itsDemoFileLoadingCompleted;
        }
    }

    /**
     * Method <CODE>waitForDemoFileLoadingCompleted</CODE> Waits in the current
     * thread until the demo file loading is complete.
     */
    public void waitForDemoFileLoadingCompleted()
    {
        synchronized(itsDemoFileLoadingLock)
        {
            // if we did not start loading yet, then must not wait, because the
            // loading will
            // not be completed in that case.
            while(itsDemoFileLoadingStarted && !itsDemoFileLoadingCompleted)
            {
                try
                {
                    itsDemoFileLoadingLock.wait();
                }
                catch(InterruptedException anException)
                {
                    // do nothing, just expect that the '!itsDemoFileLoadingCompleted' condition in 'while' statement
                    // will be checked again
                }
            }
        }
    }

    /**
     * Method <CODE>waitForHighPriorityLoadingCompleted</CODE> Waits in the current
     * thread until the high priority loading is complete.
     */
    public void waitForHighPriorityLoadingCompleted()
    {
        synchronized(itsHighPriorityLoadingLock)
        {
            // if we did not start loading yet, then must not wait, because the
            // loading will
            // not be completed in that case.
            while(itsHighPriorityLoadingStarted && !itsHighPriorityLoadingCompleted)
            {
                try
                {
                    itsHighPriorityLoadingLock.wait();
                }
                catch(InterruptedException anException)
                {
                    // do nothing, just expect that the '!itsHighPriorityLoadingCompleted' condition in 'while'
                    // statement will be checked again
                }
            }
        }
    }

    /**
     * Sets the flag indicating if the non-image file loading completed.
     * 
     * @param theValue
     *            <code>true</code> if the non-image file loading in background completed.
     */
    public void setNonImageFileLoadingCompleted(boolean theValue)
    {
        synchronized(itsNonImageFileLoadingLock)
        {
            itsNonImageFileLoadingCompleted = theValue;
            itsNonImageFileLoadingLock.notifyAll();
        }
    }

    /**
     * Returns the flag indicating if the non-image file loading completed.
     * 
     * @return <code>true</code> if the non-image file loading in background completed.
     */
    public boolean isNonImageFileLoadingCompleted()
    {
        synchronized(itsNonImageFileLoadingLock)
        {
            return itsNonImageFileLoadingCompleted;
        }
    }

    /**
     * Method <CODE>waitForNonImageFileLoadingCompleted</CODE> Waits in the current
     * thread until the non-image file loading is complete.
     */
    public void waitForNonImageFileLoadingCompleted()
    {
        synchronized(itsNonImageFileLoadingLock)
        {
            // if we did not start loading yet, then must not wait, because the
            // loading will
            // not be completed in that case.
            while(itsNonImageFileLoadingStarted && !itsNonImageFileLoadingCompleted)
            {
                try
                {
                    itsNonImageFileLoadingLock.wait();
                }
                catch(InterruptedException anException)
                {
                    // do nothing, just expect that the '!itsNonImageFileLoadingCompleted' condition in 'while'
                    // statement will be checked again
                }
            }
        }
    }
    /**
     * Method <CODE>containsV5Annotations</CODE> returns flag indicating that
     * annotations were converted from V5 format.
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean containsV5Annotations()
    {
        return itsAnnotationsConvertedFromV5;
    }

    /**
     * Method <CODE>setContainsV5Annotations</CODE> Sets the V5 converted
     * annotations flag for this study
     * 
     * @param theValue
     *            a <code>boolean</code> flag value
     */
    public void setContainsV5Annotations(boolean theValue)
    {
        itsAnnotationsConvertedFromV5 = theValue;
    }

    /**
     * Method <CODE>containsV5KeyImages</CODE> returns flag indicating that key
     * images were converted from V5 format.
     * 
     * @return a <code>boolean</code> flag value
     */
    public boolean containsV5KeyImages()
    {
        return itsKeyImagesConvertedFromV5;
    }

    /**
     * Method <CODE>setContainsV5KeyImages</CODE> Sets the V5 converted key images
     * flag for this study
     * 
     * @param theValue
     *            a <code>boolean</code> flag value
     */
    public void setContainsV5KeyImages(boolean theValue)
    {
        itsKeyImagesConvertedFromV5 = theValue;
    }

    /**
     * Adds given list of images to the latest request for loading demo files.
     * 
     * @param theImages
     *            list of images which should be loaded first, before others.
     * @return <code>true</code> if the images were added (i.e. if the latest
     *         request for loading demo files exists), <code>false</code>
     *         otherwise.
     */
    public boolean addHighPriorityRequestToDemoFileLoader(Deque<Image> theImages)
    {
        synchronized(itsDemoFileLoadingLock)
        {
            // Returns false until a demo file request has been accepted. The images are queued
            // under the same lock that guards itsLatestRequest.
            if (itsLatestRequest != null)
            {
                itsLatestRequest.addHighPriorityImages(theImages);
                return true;
            }
            return false;
        }
    }

    /**
     * Method <CODE>shutdownFileLoaders</CODE> shuts down all File loaders. Does
     * nothing if it was already done.
     * 
     * @see DICOMInstanceLoader#requestTermination()
     */
    public void shutdownFileLoaders()
    {
        // if already done, then just get out
        if (itsLoadersShutdown)
            return;
        // we're doing it first time, setting flag
        itsLoadersShutdown = true;

        StopWatch aStopWatch = new StopWatch("StudyManagerStudyDataModel.shutdownFileLoaders: PROFILE: ");
        itsLogger.debug("StudyManagerStudyDataModel.shutdownFileLoaders: before itsDemoFileLoader.requestTermination()");
        try
        {
            // The started flags are cleared and waiters notified before termination is requested.
            // Threads in the wait methods then return instead of waiting on a loader that is going
            // away. Each loader is terminated in its own try block, so a failure with the demo
            // loader still lets the non-image loader be shut down.
            synchronized(itsDemoFileLoadingLock)
            {
                itsDemoFileLoadingStarted = false;
                itsDemoFileLoadingLock.notifyAll();
            }
            synchronized(itsHighPriorityLoadingLock)
            {
                itsHighPriorityLoadingStarted = false;
                itsHighPriorityLoadingLock.notifyAll();
            }
            itsDemoFileLoader.requestTermination();
        }
        catch(Exception anException)
        {
            itsLogger.error("Caught exception while terminating demo file loader", anException);
        }
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug(aStopWatch
                .formatLapTime("StudyManagerStudyDataModel.shutdownFileLoaders.itsDemoFileLoader.requestTermination()"));
        }
        itsLogger
            .debug("StudyManagerStudyDataModel.shutdownFileLoaders: before itsNonImageFileLoader.requestTermination()");
        try
        {
            synchronized(itsNonImageFileLoadingLock)
            {
                itsNonImageFileLoadingStarted = false;
                itsNonImageFileLoadingLock.notifyAll();
            }
            itsNonImageFileLoader.requestTermination();
        }
        catch(Exception anException)
        {
            itsLogger.error("Caught exception while terminating non-image file loader", anException);
        }
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug(aStopWatch
                .formatLapTime("StudyManagerStudyDataModel.shutdownFileLoaders.itsNonImageFileLoader.requestTermination()"));
        }
    }

    /**
     * Method <CODE>getServerList</CODE> Returns server info list
     * 
     * @return a <code>ServerInfo[]</code> value
     */
    private ServerInfo[] getServerList()
    {
        return itsServerList;
    }

    /**
     * Method <CODE>requestImageHeaderLoading</CODE> This method triggers the image
     * header download in the background. The study must not be <code>null</code>.
     * 
     * @param listener
     *            the listener who will be notified when this request is completed.
     * @return the created request, or the latest request if the loading was
     *         already started.
     */
    public DemoFileDICOMInstanceLoadingRequest requestImageHeaderLoading(
        DICOMInstanceLoadingRequest.LoadingCompletedListener listener)
    {
        synchronized(itsDemoFileLoadingLock)
        {
            // the loading should be started only once: if this call is not the first one,
            // then don't start the load again, just return the existing one
            if (!itsDemoFileLoadingStarted)
            {
                // Both started flags are set before the loader is asked. A concurrent call then
                // returns itsLatestRequest instead of starting a second load, and the wait methods
                // begin blocking right away.
                itsDemoFileLoadingStarted = true;
                itsHighPriorityLoadingStarted = true;
                DemoFileDICOMInstanceLoadingRequest aRequest = new DemoFileDICOMInstanceLoadingRequest(getStudy(),
                    getServerList(), true, true, StudyManager.getLossless(), false, listener);
                boolean result = itsDemoFileLoader.requestLoading(aRequest);
                itsLogger.info("requestImageHeaderLoading for " + itsRefCountedStudy.getStudyInstanceUID());
                if (result)
                {
                    // set itsLatestRequest inside the synchronized block so
                    // other threads see it
                    itsLatestRequest = aRequest;
                }
                else
                {
                    // A rejected request resets both started flags; otherwise the wait methods
                    // would block forever for a load that never runs. itsLatestRequest is not set,
                    // so addHighPriorityRequestToDemoFileLoader keeps returning false for it.
                    itsLogger.warn("requestLoading " + aRequest + " failed because loader was terminated (shutdown) already");
                    itsDemoFileLoadingStarted = false;
                    itsHighPriorityLoadingStarted = false;
                }
                return aRequest;
            }
            // The started flag can only be true here after an accepted request, which stored
            // itself in itsLatestRequest.
            return itsLatestRequest;
        }
    }

    /**
     * Method <CODE>requestNonImageHeaderLoading</CODE> This method triggers the
     * non-image header download in the background. The study must be not <code>null</code>.
     * 
     * @param listener
     *            the listener who will be notified when this request is completed.
     */
    public void requestNonImageHeaderLoading(DICOMInstanceLoadingRequest.LoadingCompletedListener listener)
    {
        synchronized(itsNonImageFileLoadingLock)
        {
            // the loading should be started only once
            if (!itsNonImageFileLoadingStarted)
            {
                itsNonImageFileLoadingStarted = true;
                // The completed flag is reset before the load is queued, so
                // waitForNonImageFileLoadingCompleted blocks until this new request finishes.
                itsNonImageFileLoadingCompleted = false;
                NonImageDICOMInstanceLoadingRequest aNonImageLoadingRequest = new NonImageDICOMInstanceLoadingRequest(
                    getStudy(), getServerList(), true, true, false, false, listener);
                if (!itsNonImageFileLoader.requestLoading(aNonImageLoadingRequest))
                {
                    itsLogger.warn("requestLoading " + aNonImageLoadingRequest + " failed because loader was terminated (shutdown) already");
                    itsNonImageFileLoadingStarted = false;
                }
                itsLogger.info("requestNonImageHeaderLoading for " + itsRefCountedStudy.getStudyInstanceUID());
            }
        }
    }

    /**
     * Method <CODE>isMGWithOnlyForProcessingImages</CODE> Detects whether this study
     * is an MG study with only For Processing images. The method uses
     * <code>isMGOnlyForProcessing</code> flag as cache of this status.
     * 
     * @return TRUE if all series are MG and all their images are For Processing,
     *         otherwise returns FALSE.
     */
    public boolean isMGWithOnlyForProcessingImages()
    {
        // isMGOnlyForProcessing is read and written only while holding lockMGObj.
        synchronized(lockMGObj)
        {
            // Check cache first
            if (isMGOnlyForProcessing == null && itsRefCountedStudy != null)
            {
                List<Series> seriesList = itsRefCountedStudy.getSeriesList();
                if (seriesList != null && !seriesList.isEmpty())
                {
                    boolean onlyForProcessing = true;
                    for (Series series : seriesList)
                    {
                        // A series of any other modality makes the answer false at once, and an MG
                        // series with no image list leaves it unchanged. The label makes the first
                        // non-For-Processing image leave only the image loop; the check below then
                        // ends the series loop.
                        seriesImages: if ("MG".equals(series.getModality()))
                        {
                            List<Image> imageList = series.getImageList();
                            if (imageList != null)
                            {
                                for (Image image : imageList)
                                {
                                    if (!MammoUtils.isForProcessingInstance(image))
                                    {
                                        onlyForProcessing = false;
                                        break seriesImages;
                                    }
                                }
                            }
                        }
                        else
                        {
                            onlyForProcessing = false;
                        }
                        if (!onlyForProcessing)
                        {
                            break;
                        }
                    }
                    isMGOnlyForProcessing = onlyForProcessing;
                }
                else if (itsRefCountedStudy.getNonImageSeriesCount() > 0)
                {
                    isMGOnlyForProcessing = Boolean.FALSE;
                }
            }
            if (isMGOnlyForProcessing == null)
            {
                return false;
            }
            else
            {
                return isMGOnlyForProcessing.booleanValue();
            }
        }
    }

    /**
     * The <CODE>loadImageSets</CODE> method builds the image sets of the study.
     * 
     * @param studyManager
     *            the study manager
     * @return <code>true</code> if everything completed successfully, or
     *         <code>false</code> if the study is not available.
     * @throws StudyManager.NoForPresentationMGImagesException
     */
    public boolean loadImageSets(StudyManager studyManager)
        throws StudyManager.NoForPresentationMGImagesException
    {
        StopWatch aStopWatch = new StopWatch("PROFILE: loadImageSets: ");
        aStopWatch.start();
        // The stack is walked only when debug logging is on, because getStackTrace is costly.
        if (itsLogger.isDebugEnabled())
        {
            // log the call stack
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements.length > 0)
            {
                for (StackTraceElement elem : elements)
                {
                    if (elem.getClassName().startsWith("com.torvodor") || elem.getClassName().startsWith("com.zennerel"))
                    {
                        itsLogger.debug(elem.getClassName() + "." + elem.getMethodName());
                    }
                }
            }
        }
        // Without a study nothing is built and the caller gets false.
        if (itsRefCountedStudy == null)
        {
            itsLogger.error("itsRefCountedStudy is not available");
            return false;
        }

        String aStudyInstanceUID = itsRefCountedStudy.getStudyInstanceUID();

        synchronized(itsImageSets)
        {
            // A non-empty list means an earlier call already built the sets, and they are never
            // rebuilt. This check comes before the loaders are started, so a repeated call does no
            // work.
            if (itsImageSets.size() > 0)
            {
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("loadImageSets: EXIT image set already created; returning " + aStudyInstanceUID);
                }
                aStopWatch.stop();
                return true;
            }
        }

        // start loading the header elements of the current study in the background
        DemoFileDICOMInstanceLoadingRequest request = requestImageHeaderLoading(studyManager);
        requestNonImageHeaderLoading(studyManager);
        itsLogger.debug("Requesting loading the demo files");
        boolean MGSplittingIsOn = false;
        List<Image> unviewedMGImages = new ArrayList<>(8); // contains not viewed MG images - for compare fn
        // Checked again because another thread may have finished building the sets while the
        // requests were being issued.
        synchronized(itsImageSets)
        {
            if (itsImageSets.size() > 0)
            {
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("loadImageSets: EXIT image set already created; returning " + aStudyInstanceUID);
                }
                aStopWatch.stop();
                return true;
            }
        }

        // Both unlocked checks above can be passed by two threads at the same time. The build
        // therefore runs under this lock, and the count is tested once more inside it. Only the
        // first thread builds the sets; the others return true without adding duplicates.
        synchronized(lockLoadImageSetsObj)
        {
            // race conditions can occur here, so must test study/image sets were not loaded by another thread
            synchronized(itsImageSets)
            {
                if (itsImageSets.size() > 0)
                {
                    if (itsLogger.isDebugEnabled())
                    {
                        itsLogger
                            .debug("loadImageSets: EXIT image set already created; returning " + aStudyInstanceUID);
                    }
                    aStopWatch.stop();
                    return true;
                }
            }

            List<ImageSet> imageSetList;

            // The MG grouping is used only for MG studies with the autoSplitMGSeries preference
            // on, which defaults to true. Otherwise an MG study goes through the generic
            // per-series path below.
            if (isMGStudy && PreferenceManager.getInstance().getPreferenceAsBoolean("autoSplitMGSeries", true))
            {
                imageSetList = buildMGSpecificImageSets(unviewedMGImages, studyManager.loadForProcessingMGImages());
                MGSplittingIsOn = true;
            }
            else
            {
                imageSetList = new ArrayList<>();

                // The mismatch is only logged. The loop below uses getSeriesCount and skips null
                // series.
                if (itsRefCountedStudy.getSeriesCount() != itsRefCountedStudy.getNStudyViewSeries())
                {
                    itsLogger.warn("loadStudy(): Inconsistent Server State for Study.  "
                        + itsRefCountedStudy.getSeriesCount() + " != " + itsRefCountedStudy.getNStudyViewSeries());
                }

                boolean anAutoSplitCrSeries = PreferenceManager.getInstance().getPreferenceAsBoolean(
                    "autoSplitCRSeries", true);
                boolean anAutoSplitCtSeries = PreferenceManager.getInstance().getPreferenceAsBoolean(
                    "autoSplitCTSeries", true);
                boolean anAutoSplitMrSeries = PreferenceManager.getInstance().getPreferenceAsBoolean(
                    "autoSplitMRSeries", true);
                boolean anAutoSplitDXSeries = PreferenceManager.getInstance().getPreferenceAsBoolean(
                    "autoSplitDXSeries", true);

                // This is also used for MG study if "autoSplitMGSeries" preference is turned off.
                for (int anIndex = 0; anIndex < itsRefCountedStudy.getSeriesCount(); anIndex++)
                {
                    Series aSeries = itsRefCountedStudy.getSeries(anIndex);
                    if (aSeries == null)
                    {
                        continue;
                    }
                    // do not load series that user doesn't want to see
                    if (studyManager.isPrimaryStudyInstanceUID(aStudyInstanceUID))
                    {
                        // The allowed series list applies only to the primary study, and a null
                        // list means no restriction.
                        List<String> aRestrictedSeriesUIDs = studyManager.getAllowedSeriesInstanceUIDs();
                        if (aRestrictedSeriesUIDs != null && !aRestrictedSeriesUIDs.contains(aSeries.getSeriesInstanceUID()))
                        {
                            continue;
                        }
                    }

                    // Secondary capture key image series are kept apart in
                    // itsSecondaryCaptureKeyImageSet, one set per series. They are never part of
                    // the displayed sets.
                    if (StudyManager.isSecondaryCaptureKeyImageSeries(aSeries))
                    {
                        ImageSet secondaryCaptureKeyImageSet = new ImageSet(itsRefCountedStudy);

                        // make an imageset out of the series
                        secondaryCaptureKeyImageSet.add(aSeries);

                        synchronized(itsSecondaryCaptureKeyImageSet)
                        {
                            itsSecondaryCaptureKeyImageSet.add(secondaryCaptureKeyImageSet);
                        }
                    }
                    else
                    // do not load "SECONDARY CAPTURE KEY IMAGE SERIES" into the imageset to be displayed
                    {
                        // see if series is multiframe
                        boolean anIsMultiframe = false;
                        // An image counts as multiframe when it has more than one frame. The count
                        // decides below whether the single frame set gets a note.
                        int nunMFObjects = 0; // number of multiframe objects in the series
                        for (int j = 0; j < aSeries.getImageCount(); j++)
                        {
                            if (aSeries.getImage(j).getNumberOfFrames() > 1)
                            {
                                anIsMultiframe = true;
                                nunMFObjects++;
                            }
                        }
                        if (anIsMultiframe == false)
                        {
                            boolean aSeriesDescriptionIsNull = aSeries.getSeriesDescription() == null;
                            boolean aSeriesDescriptionContainsPaperwork = !aSeriesDescriptionIsNull
                                && aSeries.getSeriesDescription().toLowerCase().contains("paperwork");
                            boolean aModalitySimilarToCr = StudyUtils.isModalitySimilarToCR(aSeries.getModality());
                            boolean aModalityIsCt = "CT".equals(aSeries.getModality());
                            boolean aModalityIsMr = "MR".equals(aSeries.getModality());
                            boolean aModalityIsDX = "DX".equalsIgnoreCase(aSeries.getModality());
                            ImageSet aWholeSeriesImageSet = new ImageSet(aSeries);
                            if (aWholeSeriesImageSet.size() > 0)
                            {
                                // Paperwork series (a description containing "paperwork" in any
                                // case) and modalities whose auto-split preference is off stay as
                                // one whole-series set. Everything else is split by
                                // ImageSetUtils.splitImageSet, including modalities that have no
                                // preference here.
                                if (aSeriesDescriptionContainsPaperwork || (aModalitySimilarToCr && !anAutoSplitCrSeries)
                                    || (aModalityIsCt && !anAutoSplitCtSeries)
                                    || (aModalityIsMr && !anAutoSplitMrSeries)
                                    || (aModalityIsDX && !anAutoSplitDXSeries))
                                {
                                    imageSetList.add(aWholeSeriesImageSet);
                                }
                                else
                                {
                                    imageSetList.addAll(ImageSetUtils.splitImageSet(aWholeSeriesImageSet, false));
                                }
                            }
                        }
                        else // multiframe objects must be separated in distinct ImageSets
                        {
                            List<ImageSet> aListOfImageSetsToAdd = new ArrayList<>();
                            ImageSet singleFrameimageSet = new ImageSet(itsRefCountedStudy);
                            String aSeriesDescriptor = aSeries.getSeriesDescription();

                            // The note is added only when the series has more than one multiframe
                            // object. It is appended without a space, so "Chest" becomes
                            // "Chest[single frame]", and an empty or null description becomes
                            // "[single frame]".
                            if (nunMFObjects > 1)
                            {
                                // this series contains more than one MF object. We must mark non-MF objects set with
                                // informative note for user
                                if (StringUtils.isNullOrEmpty(aSeriesDescriptor))
                                {
                                    aSeriesDescriptor = "[single frame]";
                                }
                                else
                                {
                                    aSeriesDescriptor = aSeriesDescriptor + "[single frame]";
                                }
                            }

                            // The single frame set is added before the multiframe sets so it comes
                            // first for this series. It is removed again below if no single frame
                            // image turns up.
                            imageSetList.add(singleFrameimageSet);

                            Set<Image> set = new HashSet<>();
                            for (int j = 0; j < aSeries.getImageCount(); j++)
                            {
                                Image anImage = aSeries.getImage(j); // get next image from series
                                if (anImage.getNumberOfFrames() > 1)
                                {
                                    // The set makes an Image instance listed twice in the series
                                    // produce only one multiframe set.
                                    if (set.add(anImage))
                                    {
                                        ImageSet anImageSet = new ImageSet(itsRefCountedStudy);
                                        anImageSet.add(anImage);
                                        aListOfImageSetsToAdd.add(anImageSet);
                                    }
                                }
                                else
                                // single frame images
                                {
                                    singleFrameimageSet.add(anImage);
                                    singleFrameimageSet.setImageSetDescription(aSeriesDescriptor);
                                }
                            }
                            set.clear();

                            if (singleFrameimageSet.isEmpty())
                            {
                                // removed unused single frame imageSet from main list
                                imageSetList.remove(singleFrameimageSet);
                            }

                            // allocate and assign subset numbers for all multiframe imageSets included in
                            // aListOfImageSetsToAdd list
                            int aSubsetNumber = (aListOfImageSetsToAdd.size() > 1) ? 1 : 0;
                            // Subset numbers start at 1 only when the series has several
                            // multiframe sets, so three sets get 1, 2 and 3. A lone multiframe set
                            // gets 0.
                            for (ImageSet aSetToAdd : aListOfImageSetsToAdd)
                            {
                                aSetToAdd.setImageSubsetNumber(aSubsetNumber++);
                                ImageSet anImageSetToAdd = aSetToAdd;
                                if (anImageSetToAdd.size() > 0)
                                {
                                    imageSetList.add(anImageSetToAdd);
                                }
                            }
                        }
                    }
                }
            }

            // at last, set the ImageSets
            synchronized(itsImageSets)
            {
                if (imageSetList != null && !imageSetList.isEmpty())
                    itsImageSets.addAll(imageSetList);
            }

            // With MG splitting, the sets are registered for prior scrolling. The unviewed MG
            // images are handed to the manager only when it has none yet, so an earlier list is
            // not replaced. No high-priority images are queued here, because
            // buildMGSpecificImageSets has already waited for the demo loading.
            if (MGSplittingIsOn)
            {
                studyManager.addImageSetsToScrollPriorsMap(imageSetList, getStudy());
                if (unviewedMGImages.size() > 0)
                {
                    if (studyManager.getUnviewedMgImages() == null || studyManager.getUnviewedMgImages().isEmpty())
                    {
                        studyManager.setUnviewedMgImages(unviewedMGImages);
                    }
                }
            }
            else
                if (request != null)
                {
                    // the first image in each set is crucial to rendering and should be loaded first
                    Deque<Image> images = new ArrayDeque<>(0);
                    // Only first images whose DICOM object is not loaded yet are queued ahead of
                    // the rest. With nothing to queue, the high-priority loading is marked
                    // completed at once, so waitForHighPriorityLoadingCompleted does not wait for
                    // images that were never queued.
                    for (ImageSet imgSet : imageSetList)
                    {
                        Image img = imgSet.getFirstImage();
                        if (img != null && img.getDICOMObject() == null) // shall we add the high priority images?
                        {
                            images.add(img);
                        }
                    }
                    if (!images.isEmpty())
                    {
                        request.addHighPriorityImages(images);
                    }
                    else
                    {
                        setHighPriorityLoadingCompleted(true);
                    }
                }
        }

        aStopWatch.stop();
        itsLogger.info(aStopWatch.formatTime("total time " + itsRefCountedStudy.getStudyInstanceUID()));
        return true;
    }

    /**
     * This function finds MG and related image objects and puts them into separate image sets.
     * 
     * @param unviewedMGImages
     *            receives the not viewed MG images
     * @param loadForProcessingImages
     *            - if it is <code>true</code> add all For Processing MG images in image set
     * @return the list of built image sets
     * @throws StudyManager.NoForPresentationMGImagesException
     */
    private List<ImageSet> buildMGSpecificImageSets(List<Image> unviewedMGImages, boolean loadForProcessingImages)
        throws StudyManager.NoForPresentationMGImagesException
    {
        List<Image> unviewedImages = new ArrayList<>(8);
        // The result lists, in this order: standard views in preset order, standard tomo sets,
        // other MG sets, other tomo sets, non-MG series, the For Processing set, and last the
        // series outside the MG workflow.
        List<ImageSet> imageSetList = new ArrayList<>();

        // structures containing Standard MG images and BTO image sets
        Hashtable<String, SortableArrayList<Image>> aStandardMGImages = new Hashtable<>();
        Hashtable<String, SortableArrayList<ImageSet>> aStandardBTOImageSets = new Hashtable<>();
        // structures containing the remaining MG images and BTO image sets
        Hashtable<String, SortableArrayList<Image>> remainingMGImages = new Hashtable<>();
        Hashtable<String, SortableArrayList<ImageSet>> remainingBTOImageSets = new Hashtable<>();
        // structure containing all other image objects
        List<ImageSet> remainingImageSets = new ArrayList<>(5);
        // keys of secondary capture images without standard MG description
        List<String> nonStandardMGSecCaptures = new ArrayList<>(5);
        // For Processing images
        List<Image> forProcessingImages = new ArrayList<>(8);

        // The MG grouping reads the DICOM objects of the images (the Source Image Sequence below),
        // so it blocks until the demo file request has completed. This returns at once when no
        // loading was started, or when shutdownFileLoaders or terminateLatestRequest has cleared
        // the started flag.
        waitForDemoFileLoadingCompleted();
        itsLogger.info("waitForDemoFileLoadingCompleted " + itsRefCountedStudy.getStudyInstanceUID());
        // Iterate over all series and sort out all MG images
        boolean aFoundNonMGSeries = false;
        for (int anIndex = 0; anIndex < itsRefCountedStudy.getSeriesCount(); anIndex++)
        {
            Series aSeries = itsRefCountedStudy.getSeries(anIndex);

            if (StudyManager.isSecondaryCaptureKeyImageSeries(aSeries))
            {
                continue;
            }

            if (aSeries.getImageCount() > 0)
            {
                Image anImage = aSeries.getImage(0);
                // Only the first image decides. If it is not MG, the whole series becomes one set
                // among the non-MG sets, and its other images are not checked.
                if (MammoUtils.isNonMGImage(anImage))
                {
                    aFoundNonMGSeries = true;

                    ImageSet aWholeSeriesImageSet = new ImageSet(aSeries);
                    if (aWholeSeriesImageSet.size() > 0)
                    {
                        remainingImageSets.add(aWholeSeriesImageSet);
                    }
                    continue;
                }
            }

            // Series with a modality outside the MG workflow are skipped here and added as
            // whole-series sets after all other sets. The flag also prevents the "only For
            // Processing" exception at the end.
            if (!MammoUtils.isMGWorkflowSupported(aSeries.getModality()))
            {
                aFoundNonMGSeries = true;
                continue;
            }

            for (int j = 0; j < aSeries.getImageCount(); j++)
            {
                Image anImage = aSeries.getImage(j); // get next image from series

                boolean imageAddedToImageSet = false;
                // For Processing images never enter the view groups or the unviewed list here.
                // With loadForProcessingImages false they are dropped entirely, which can leave
                // the study with nothing to display.
                if (MammoUtils.isForProcessingInstance(anImage))
                {
                    // For Processing images are collected separately; they are later checked against the
                    // Source Image Sequence of the other images
                    if (loadForProcessingImages)
                    {
                        if (itsLogger.isDebugEnabled())
                        {
                            itsLogger.debug("add FOR PROCESSING images to separate image set");
                        }
                        forProcessingImages.add(anImage);
                    }
                    continue;
                }

                unviewedImages.add(anImage);
                // build series descriptor
                String aSeriesDescription = getMGDescription(anImage, 0);
                // secondary capture images without MG description are grouped by series instance UID
                if (aSeriesDescription.isEmpty() && anImage.isSecondaryCaptureImage()) {
                    // Secondary capture images with no laterality, view or modifier code would all
                    // share the empty key, so they are grouped by their series instance UID
                    // instead. The UID is recorded so that it is never shown as a description.
                    aSeriesDescription = aSeries.getSeriesInstanceUID();
                    if (!nonStandardMGSecCaptures.contains(aSeriesDescription)) {
                        nonStandardMGSecCaptures.add(aSeriesDescription);
                    }
                }

                String aViewCode = anImage.getViewCode();
                String aLaterality = anImage.getLaterality(0);
                String aViewModifierCode = anImage.getViewModifierCode();

                // Standard MG image series
                if ("L".equals(aLaterality) || "R".equals(aLaterality))
                {
                    // Only left or right CC and MLO views with modifier ID or no modifier count as
                    // standard. Their descriptions are the keys of aSeriesOrdering: laterality R,
                    // view CC and no modifier give "R CC". Every other image falls through to the
                    // remaining maps below.
                    if (("CC".equals(aViewCode) || "MLO".equals(aViewCode))
                        && ("ID".equals(aViewModifierCode) || (aViewModifierCode == null)))
                    {
                        // multiframe BTO images get one image set each
                        if (anImage.isBTOImage() && anImage.getNumberOfFrames() != 1)
                        {
                            // The key drops the parenthesised suffix that getMGDescription appends
                            // to multiframe tomosynthesis images. "R CC (DBT)" and "R CC (DBT Sb)"
                            // therefore both file under "R CC" and are ordered with the standard
                            // views. The description must contain " (" at this point.
                            int index = aSeriesDescription.indexOf(" (");
                            String aSeriesDescriptionKey = aSeriesDescription.substring(0, index);
                            if (aStandardBTOImageSets.get(aSeriesDescriptionKey) == null)
                            {
                                aStandardBTOImageSets.put(aSeriesDescriptionKey, new SortableArrayList<ImageSet>());
                            }
                            List<ImageSet> anImageSetList = aStandardBTOImageSets.get(aSeriesDescriptionKey);
                            ImageSet anImageSet = new ImageSet(itsRefCountedStudy);
                            anImageSetList.add(anImageSet);
                            anImageSet.add(anImage);
                            anImageSet.setImageSetDescription(aSeriesDescription);
                        }
                        else
                        {
                            String aSeriesDescriptionKey = aSeriesDescription;
                            SortableArrayList<Image> anImageList = aStandardMGImages.get(aSeriesDescriptionKey);
                            if (anImageList == null)
                            {
                                anImageList = new SortableArrayList<>(2);
                                aStandardMGImages.put(aSeriesDescriptionKey, anImageList);
                            }
                            anImageList.add(anImage);
                        }
                        imageAddedToImageSet = true;
                    }
                }
                else if (!"B".equals(aLaterality))
                {
                    // Bilateral ("B") images are not standard but are expected. Any other
                    // laterality, including null, is logged, and the image still goes to the
                    // remaining maps.
                    itsLogger.warn("buildMGSpecificImageSets: invalid laterality: " + aLaterality
                        + " for image " + anImage.getServerIndependentSOPInstanceUID());
                }

                if (!imageAddedToImageSet)
                {
                    // multiframe BTO images get one image set each
                    if (anImage.isBTOImage() && anImage.getNumberOfFrames() != 1)
                    {
                        int index = aSeriesDescription.indexOf(" (");
                        String aSeriesDescriptionKey = index < 0 ? aSeriesDescription : aSeriesDescription.substring(0, index);
                        if (remainingBTOImageSets.get(aSeriesDescriptionKey) == null)
                        {
                            remainingBTOImageSets.put(aSeriesDescriptionKey, new SortableArrayList<ImageSet>());
                        }
                        List<ImageSet> anImageSetList = remainingBTOImageSets.get(aSeriesDescriptionKey);
                        ImageSet anImageSet = new ImageSet(itsRefCountedStudy);
                        anImageSetList.add(anImageSet);
                        anImageSet.add(anImage);
                        anImageSet.setImageSetDescription(aSeriesDescription);
                    }
                    else
                    {
                        SortableArrayList<Image> anImageList = remainingMGImages.get(aSeriesDescription);
                        if (anImageList == null)
                        {
                            anImageList = new SortableArrayList<>(2);
                            remainingMGImages.put(aSeriesDescription, anImageList);
                        }
                        anImageList.add(anImage);
                    }
                }
            }
        }

        // Add Standard MG image series here in preset order
        String[] aSeriesOrdering = { "R CC ID", "L CC ID", "R MLO ID", "L MLO ID", "R CC", "L CC", "R MLO", "L MLO" };
        // Standard views are added in this fixed order regardless of series order. A study with L
        // MLO and R CC images shows R CC first.
        for (String aKey : aSeriesOrdering)
        {
            SortableArrayList<Image> anImageList = aStandardMGImages.remove(aKey);
            if (anImageList != null)
            {
                if (anImageList.size() > 1)
                {
                    anImageList.sort(DefaultComparators.getMGImageComparator());
                }
                ImageSet anImageSet = new ImageSet(itsRefCountedStudy);
                for (Image image : anImageList)
                {
                    anImageSet.add(image);
                }
                anImageSet.setImageSetDescription(aKey);
                imageSetList.add(anImageSet);
            }
        }
        // add the standard BTO image sets, one per view in each round
        while (aStandardBTOImageSets.size() > 0)
        {
            // Each pass of the outer loop takes one set per view, in the preset order, which
            // interleaves the views. Two R CC tomo sets and one L CC set come out as R CC, L CC, R
            // CC. A key is removed once its list is empty, and the loop ends when no key is left.
            for (String aKey : aSeriesOrdering)
            {
                // sort the sets of this view and take the first one
                SortableArrayList<ImageSet> anImageSetList = aStandardBTOImageSets.get(aKey);
                if (anImageSetList != null)
                {
                    if (anImageSetList.size() > 1)
                    {
                        anImageSetList.sort(DefaultComparators.getMGImageSetComparator());
                    }
                    imageSetList.add(anImageSetList.remove(0));
                    if (anImageSetList.isEmpty())
                    {
                        aStandardBTOImageSets.remove(aKey);
                    }
                }
            }
        }

        // Add all other non-BTO MG images, one image set per description
        if (remainingMGImages.size() > 0)
        {
            // Hashtable iteration order is not defined, so these sets do not follow the series
            // order among themselves.
            Set<String> keySet = remainingMGImages.keySet();
            for (String key : keySet)
            {
                SortableArrayList<Image> imageList = remainingMGImages.get(key);
                if (imageList.size() > 0)
                {
                    imageList.sort(DefaultComparators.getMGImageComparator());
                    ImageSet anImageSet = new ImageSet(itsRefCountedStudy);
                    for (Image image : imageList)
                    {
                        anImageSet.add(image);
                    }
                    // Keys that are series instance UIDs, used for secondary captures without an
                    // MG description, are not shown as the set description.
                    if (!nonStandardMGSecCaptures.contains(key))
                    {
                        anImageSet.setImageSetDescription(key);
                    }
                    imageSetList.add(anImageSet);
                }
            }
            remainingMGImages.clear();
        }

        while (remainingBTOImageSets.size() > 0)
        {
            // This is the same round-robin as for the standard tomo sets, with keys in Hashtable
            // order. Empty keys are collected and removed after the pass, because removing from
            // the Hashtable while iterating its key set would make the iterator throw
            // ConcurrentModificationException.
            Set<String> keySet = remainingBTOImageSets.keySet();
            List<String> toRemove = new ArrayList<>();
            for (String key : keySet)
            {
                // sort the sets of this key and take the first one
                SortableArrayList<ImageSet> anImageSetList = remainingBTOImageSets.get(key);
                if (anImageSetList.size() > 0)
                {
                    anImageSetList.sort(DefaultComparators.getMGImageSetComparator());
                }
                imageSetList.add(anImageSetList.remove(0));

                if (anImageSetList.isEmpty())
                {
                    toRemove.add(key);
                }
            }
            for (String key : toRemove)
            {
                remainingBTOImageSets.remove(key);
            }
        }

        // add the non-MG image sets collected above, skipping empty ones
        for (int i = 0; i < remainingImageSets.size(); i++)
        {
            ImageSet aRemainingImageSetToAdd = remainingImageSets.get(i);
            if (aRemainingImageSetToAdd.size() > 0)
            {
                imageSetList.add(aRemainingImageSetToAdd);
            }
        }

        // process series with "for processing" images.
        ImageSet forProcessingImageSet = new ImageSet(itsRefCountedStudy);
        // All collected For Processing images go into one set, placed after the non-MG series
        // sets. If none were collected, no set is added.
        forProcessingImageSet.add(forProcessingImages);
        if (forProcessingImageSet.size() > 0)
        {
            forProcessingImageSet.setImageSetDescription("FOR PROCESSING IMAGES");
            imageSetList.add(forProcessingImageSet);
        }

        // add the series whose modality is not supported by the MG workflow
        if (aFoundNonMGSeries)
        {
            for (int anIndex = 0; anIndex < itsRefCountedStudy.getSeriesCount(); anIndex++)
            {
                Series aSeries = itsRefCountedStudy.getSeries(anIndex);
                if (!MammoUtils.isMGWorkflowSupported(aSeries.getModality())
                    && !(aSeries.getImageCount() > 0 && MammoUtils.isNonMGImage(aSeries.getImage(0))))
                {
                    ImageSet aWholeSeriesImageSet = new ImageSet(aSeries);
                    if (aWholeSeriesImageSet.size() > 0)
                    {
                        imageSetList.add(aWholeSeriesImageSet);
                    }

                }
            }
        }
        // Update list of all un-viewed images, keeping the series order
        for (int anIndex = 0; anIndex < itsRefCountedStudy.getSeriesCount(); anIndex++)
        {
            Series aSeries = itsRefCountedStudy.getSeries(anIndex);
            for (int j = 0; j < aSeries.getImageCount(); j++)
            {
                Image anImage = aSeries.getImage(j); // get next image from series
                if (unviewedImages.contains(anImage))
                {
                    unviewedMGImages.add(anImage);
                }
            }
        }

        // add "FOR PROCESSING" images not referenced by a Source Image Sequence of the unviewed images
        DICOMDataObjectProxy[] aDOSourceImageSequence = null;
        // A For Processing image is added to the unviewed list only when no image in that list
        // names its SOP Instance UID in its Source Image Sequence. UIDs are compared ignoring
        // case. Images appended here are also scanned when the later For Processing images are
        // checked.
        for (Image forProcessingImage : forProcessingImages)
        {
            try
            {
                String sopInstanceUid = forProcessingImage.getDICOMObject().getString("SOPInstanceUID");

                if (sopInstanceUid != null)
                {
                    boolean needToView = true;
                    for (Image anImage : unviewedMGImages)
                    {
                        // Each sequence array is freed before the next image's sequence is
                        // fetched. The finally block frees the last one, also when a
                        // DICOMProxyException ends the scan, which is why the variable lives
                        // outside the loop.
                        if (aDOSourceImageSequence != null)
                        {
                            DICOMUtils.freeInstances(aDOSourceImageSequence);
                            aDOSourceImageSequence = null;
                        }

                        aDOSourceImageSequence = anImage.getDICOMObject().getSequence("SourceImageSequence");
                        if (aDOSourceImageSequence != null)
                        {
                            for (DICOMDataObjectProxy anSourceImageSeqItem : aDOSourceImageSequence)
                            {
                                String referencedSopInstanceUid =
                                    anSourceImageSeqItem.getString("ReferencedSOPInstanceUID");
                                if (sopInstanceUid.equalsIgnoreCase(referencedSopInstanceUid))
                                {
                                    needToView = false;
                                    break;
                                }
                            }
                            if (!needToView)
                            {
                                break;
                            }
                        }
                    }
                    if (needToView)
                    {
                        unviewedMGImages.add(forProcessingImage);
                    }
                }
            }
            catch(DICOMProxyException aDPE)
            {
                itsLogger.error("Unable to find referenced image for FOR PROCESSING image", aDPE);
            }
            finally
            {
                if (aDOSourceImageSequence != null)
                {
                    DICOMUtils.freeInstances(aDOSourceImageSequence);
                    aDOSourceImageSequence = null;
                }
            }
        }

        // nothing to display: the study contains only For Processing images
        if (!aFoundNonMGSeries && forProcessingImages.isEmpty() && unviewedMGImages.isEmpty() && imageSetList.isEmpty())
        {
            // This is reached only when nothing was collected at all. The cache is set to TRUE
            // before throwing, so isMGWithOnlyForProcessingImages answers without scanning again.
            synchronized(lockMGObj)
            {
                isMGOnlyForProcessing = Boolean.TRUE;
            }
            throw new StudyManager.NoForPresentationMGImagesException(
                "This MG study contains only 'For Processing' images.\n Please enable 'Load For Processing images' preference for MG modality to be able to load these images.");
        }
        // Every other outcome marks the study as not only For Processing.
        synchronized(lockMGObj)
        {
            isMGOnlyForProcessing = Boolean.FALSE;
        }
        return imageSetList;
    }

    /**
     * Method <CODE>getMGDescription</CODE> Helper for buildMGSpecificImageSets()
     * method.
     * 
     * @param theImage
     *            The mg image instance.
     * @param theImageFrameNumber
     *            a <code>int</code> value
     * @return a <code>String</code> value
     */
    private String getMGDescription(Image theImage, int theImageFrameNumber)
    {
        // A null image gives the empty description. So does an image with no laterality, view or
        // modifier that is not a multiframe tomo image. Parts are joined with single spaces: L,
        // MLO and ID give "L MLO ID".
        if (theImage == null)
        {
            return "";
        }
        StringBuilder aBuilder = new StringBuilder(16);
        // Get the laterality.
        String aLaterality = theImage.getLaterality(theImageFrameNumber);
        if (aLaterality != null)
        {
            aBuilder.append(aLaterality);
        }

        // Get the view code.
        String aViewCode = theImage.getViewCode();
        if (aViewCode != null)
        {
            if (aBuilder.length() > 0)
            {
                aBuilder.append(" ");
            }
            aBuilder.append(aViewCode);
        }

        // Get the view modifier code
        String aViewModifierCode = theImage.getViewModifierCode();
        if (aViewModifierCode != null)
        {
            if (aBuilder.length() > 0)
            {
                aBuilder.append(" ");
            }
            aBuilder.append(aViewModifierCode);
        }

        // add "(DBT)", "(DBT Sb)" or "(Insight)" to the description if it is a multiframe breast tomosynthesis image
        if (theImage.isBreastTomoImage() && theImage.getNumberOfFrames() > 1)
        {
            // Multiframe breast tomo images get a parenthesised suffix. A slab gives "R CC (DBT
            // Sb)", the isMammomatInsight3D case gives "R CC (Insight)" without "DBT", and any
            // other gives "R CC (DBT)". buildMGSpecificImageSets cuts descriptions at " (" to find
            // the view key.
            String suffix = null;
            boolean isDBTRequired = true;
            if (aBuilder.length() > 0)
            {
                aBuilder.append(" ");
            }
            if (theImage.isSlab())
            {
                suffix = " Sb";
            }
            else if (theImage.isMammomatInsight3D())
            {
                suffix = "(Insight";
                isDBTRequired = false;
            }
            if (isDBTRequired)
            {
                aBuilder.append("(DBT");
            }
            if (suffix != null)
                aBuilder.append(suffix);
            aBuilder.append(")");
        }
        return aBuilder.toString();
    }

    /**
     * terminates the latest request in order to interrupt loading task of image files.
     */
    public void terminateLatestRequest()
    {
        synchronized(itsDemoFileLoadingLock)
        {
            // Clearing the started flag releases threads in waitForDemoFileLoadingCompleted. It
            // also lets a later requestImageHeaderLoading start a new request.
            itsDemoFileLoadingStarted = false;
            itsDemoFileLoadingLock.notifyAll();
        }
        if (itsLatestRequest != null)
        {
            itsLatestRequest.requestTermination();
        }
    }
}
