/*
 * Copies selected studies into local study managers in the background so they can be burned.
 * Studies with availability status 101 are loaded at once; the others are first dearchived through
 * RetrieveManager and are loaded when a status event reports 101 for them. downloadStudies starts
 * a StudyDownloaderThread and hands it lists of studies through a SynchronousQueue; the
 * availability listener sends further lists as dearchiving finishes, and an empty list tells the
 * thread to fail. The thread loads each list on the Swing event thread, adds a new SelectableStudy
 * for each loaded study to listForBurning, and reports progress, failure or completion through the
 * DownloadNotifier.
 */
package com.torvodor.dicomdir;

import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;

import org.apache.log4j.Logger;

public class DicomDirStudyDownloader
{
    private static final Logger logger = Logger.getLogger(DicomDirStudyDownloader.class);

    // All these three maps needs cleanup as well.
    private Map<String, SelectableStudy> studiesPendingDownload = Collections.synchronizedMap(new HashMap<String, SelectableStudy>());
    /**
     * Maps each selected study UID to the manager of its group, so several UIDs can share one
     * manager. grabInstance is called once per entry, and terminateDownload balances that by
     * freeing once per value.
     */
    private Map<String, StudyManager> studyManagerMap = Collections.synchronizedMap(new HashMap<String, StudyManager>());
    /**
     * Holds one manager per group, including managers of groups with no selected study, which
     * never enter studyManagerMap.
     */
    private Set<StudyManager> studyMangersSet = Collections.synchronizedSet(new HashSet<StudyManager>());

    /**
     * Studies waiting for dearchiving, keyed by UID. A ConcurrentHashMap lets the listener remove
     * entries while it iterates the key set without a ConcurrentModificationException.
     */
    private Map<String, SelectableStudy> studiesPendingDearchive = new ConcurrentHashMap<String, SelectableStudy>();
    /**
     * Collects the loaded copies of the studies; it is passed to downloadCompleted and disposed by
     * terminateDownload.
     */
    private SelectableStudyGroupList listForBurning = new SelectableStudyGroupList();
    /**
     * Sum of the list sizes passed to downloadedList; it stays zero until the first list has been
     * loaded.
     */
    private int downloadedStudies = 0;
    private BlockingQueue<Vector<SelectableStudy>> studyBlockingQueue;
    /**
     * Read and written by the caller, the worker thread, the Swing thread and the listener, hence
     * volatile. Once it is true the worker stops loading and sends no completion.
     */
    private volatile boolean terminateDownload = false;
    private boolean cleanedUp = false;
    /**
     * The thread of the latest downloadStudies call; interrupted on termination to wake it from
     * take().
     */
    private StudyDownloaderThread downloader = null;
    private final Object terminationSync = new Object();

    /**
     * Terminate remaining study download and do the cleanup
     */
    public void terminateDownload()
    {
        // The check-and-set under the lock lets cleanup run at most once. The worker also sets the
        // termination flag directly after a failure, and a later call to this method still runs
        // the cleanup.
        synchronized (terminationSync)
        {
            if (cleanedUp)
            {
                // already terminated
                return;
            }
            cleanedUp = true;
            terminateDownload = true;
        }

        // we need to do cleanup

        Collection<StudyManager> aStudyManagerList = studyManagerMap.values();

        // Each group's own study and its listed studies are released. Collecting them in a HashSet
        // first means a study that appears in both places is freed and disposed only once.
        Collection<SelectableStudyGroup> aSelectableStudyGroups = listForBurning.values();
        for (SelectableStudyGroup aSelectableStudyGroup : aSelectableStudyGroups)
        {
            SelectableStudy aStudy = aSelectableStudyGroup.getSelectableStudy();
            SortableArrayList<SelectableStudy> aSelectableStudyList = aSelectableStudyGroup.getSelectableStudyList();

            HashSet<SelectableStudy> aSet = new HashSet<SelectableStudy>(aSelectableStudyList);
            aSet.add(aStudy);

            for (SelectableStudy aSelectableStudy : aSet)
            {
                DicomDirStudy aDicomDirStudy = aSelectableStudy.getDicomDirStudy();
                if (aDicomDirStudy != null)
                {
                    aDicomDirStudy.freeInstance();
                }

                aSelectableStudy.dispose();
            }
        }

        // studyManagerMap.values() repeats a manager once per study mapped to it, so each manager
        // gets one freeInstance per grabInstance made in downloadStudies. Example: a group with
        // three selected studies shares one manager, which is grabbed three times there and freed
        // three times here.
        for (StudyManager aStudyManager : aStudyManagerList)
        {
            aStudyManager.clearStudies();
            aStudyManager.freeInstance();
        }

        // Removing the managers already freed leaves only managers of groups with no selected
        // study, and the next loop frees each of those once.
        studyMangersSet.removeAll(studyManagerMap.values());
        studyManagerMap.clear();

        for (StudyManager aStudyManager : studyMangersSet)
        {
            aStudyManager.clearStudies();
            aStudyManager.freeInstance();
        }

        studyMangersSet.clear();

        // The listener exists only if some study needed dearchiving.
        if (itsAvailabilityStatusListener != null)
        {
            AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(itsAvailabilityStatusListener);
        }

        if (downloader != null)
        {
            // Wakes the worker if it is blocked in take(). Its catch block then finds
            // terminateDownload already true, so it reports no failure.
            downloader.interrupt();
        }
    }

    /**
     * No-op notifier used when downloadStudies receives null, so the worker can call it without
     * null checks.
     */
    private DownloadNotifier downloadNotifier = new DownloadNotifier()
    {
        public void downloadProgress(String downloadMessage, int progress)
        {
        }

        public void downloadFailed(Exception exception)
        {
        }

        public void downloadCompleted(SelectableStudyGroupList selectableStudyGroupList)
        {
        }
    };

    private InternalCallback internalCallback = new InternalCallback()
    {
        // Tells the worker whether to wait for another list. It returns false once nothing is
        // pending and at least one list has been loaded, or on termination. Before the first list
        // downloadedStudies is zero, so the worker keeps waiting even while both maps are still
        // empty.
        public boolean waitForEnqueue()
        {
            // No check for dearch count < 0 or download count < 0. Since we internally maintain +ve lists for them.
            if ((DicomDirStudyDownloader.this.studiesPendingDearchive.size() == 0
                    && DicomDirStudyDownloader.this.studiesPendingDownload.size() == 0 && DicomDirStudyDownloader.this.downloadedStudies != 0)
                    || DicomDirStudyDownloader.this.terminateDownload)
            {
                return false;
            }
            return true;
        }

        public void downloadedList(int studies)
        {
            // adjust counts
            DicomDirStudyDownloader.this.downloadedStudies = DicomDirStudyDownloader.this.downloadedStudies + studies;
            String downloadMessage = null;
            int progress = 0;

            // The total is what has been loaded plus what is still pending. Example: 3 loaded, 1
            // pending dearchive and 0 pending download give a total of 4, the message "Dearchiving
            // Studies" and progress 3 / 4 * 100 = 75.
            int totalStudies = DicomDirStudyDownloader.this.downloadedStudies + DicomDirStudyDownloader.this.studiesPendingDearchive.size()
                    + DicomDirStudyDownloader.this.studiesPendingDownload.size();

            if (DicomDirStudyDownloader.this.studiesPendingDearchive.size() == 0 && DicomDirStudyDownloader.this.studiesPendingDownload.size() > 0)
            {
                downloadMessage = "Downloading Studies";
            }
            else if (DicomDirStudyDownloader.this.studiesPendingDearchive.size() > 0 && DicomDirStudyDownloader.this.studiesPendingDownload.size() == 0)
            {
                downloadMessage = "Dearchiving Studies";
            }
            else if (DicomDirStudyDownloader.this.studiesPendingDearchive.size() > 0 && DicomDirStudyDownloader.this.studiesPendingDownload.size() >= 0)
            {
                // Reached only when both maps are non-empty, because the earlier branches take
                // every case where exactly one map is empty.
                downloadMessage = "Downloading & Dearchiving Studies";
            }
            else
            {
                // Both maps are empty, so progress is set to 100 instead of being computed.
                progress = 100;
                downloadMessage = "Done";
            }

            if (progress != 100)
            {
                // Computed in float and truncated by the int cast, so 2 loaded out of 3 gives 66.
                progress = (int) (DicomDirStudyDownloader.this.downloadedStudies * 1.0f / (totalStudies * 1.0f) * 100.0f);
            }

            DicomDirStudyDownloader.this.downloadNotifier.downloadProgress(downloadMessage, progress);

        }
    };

    /**
     * Downloads the studies in background thread.
     * 
     * @param selectableStudyGroupList
     * @param downloadNotifier
     * @throws Exception
     */
    public void downloadStudies(Collection<SelectableStudyGroup> selectableStudyGroupList, DownloadNotifier downloadNotifier) throws Exception
    {
        logger.info("downloaderThread : start " + Thread.currentThread().getId());

        if (downloadNotifier != null)
        {
            this.downloadNotifier = downloadNotifier;
        }

        // A SynchronousQueue has no capacity. Each put blocks until the worker takes the list, so
        // this method and the listener wait while the worker is still loading a previous list.
        this.studyBlockingQueue = new SynchronousQueue<Vector<SelectableStudy>>();
        downloader = new StudyDownloaderThread(this.studyBlockingQueue, internalCallback);
        // The thread starts before the maps are filled. Because downloadedStudies is zero,
        // waitForEnqueue stays true and the thread simply blocks in take().
        downloader.start();

        boolean needToDearchive = false;
        // Fetch everything that we can grab immediately.
        Vector<SelectableStudy> downloadList = new Vector<SelectableStudy>();
        List<String> dearchStudyList = new Vector<String>();

        for (SelectableStudyGroup aSelectableStudyGroup : selectableStudyGroupList)
        {
            // One manager per group, so all selected studies of a group are loaded into the same
            // manager.
            StudyManager aStudyManager = new StudyManager(false, false, false, null);
            aStudyManager.setExportStudy(true);

            studyMangersSet.add(aStudyManager);

            // All the selected studies in this group will go in this studyManager.
            for (SelectableStudy theSelectableStudy : aSelectableStudyGroup.getSelectableStudyList())
            {
                // get every online study and start downloading that

                if (theSelectableStudy.isSelected())
                {

                    // A study with status 101 is queued for loading now; any other status sends it
                    // to dearchiving first.
                    if (theSelectableStudy.getDicomDirStudy().getAvailabilityStatus() != 101)
                    {
                        studiesPendingDearchive.put(theSelectableStudy.getDicomDirStudy().getStudyInstanceUID(), theSelectableStudy);
                        dearchStudyList.add(theSelectableStudy.getDicomDirStudy().getStudyInstanceUID());
                        needToDearchive = true;
                    }
                    else
                    {
                        downloadList.add(theSelectableStudy);
                        studiesPendingDownload.put(theSelectableStudy.getDicomDirStudy().getStudyInstanceUID(), theSelectableStudy);
                    }

                    // One grab per selected study, matching the one free per studyManagerMap entry
                    // in terminateDownload.
                    aStudyManager.grabInstance();

                    studyManagerMap.put(theSelectableStudy.getDicomDirStudy().getStudyInstanceUID(), aStudyManager);
                }
            }
        }

        if (needToDearchive)
        {
            // Registering the listener before requestDearchive means status changes caused by the
            // request are not missed.
            itsAvailabilityStatusListener = new AvailabilityStatusChangeListenerHandler();
            AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(itsAvailabilityStatusListener);
            RetrieveManager.getInstance().requestDearchive(dearchStudyList);
        }

        if (downloadList.size() > 0)
        {
            // Blocks until the worker takes the list. If no study was ready, nothing is sent and
            // the worker waits for the listener.
            this.studyBlockingQueue.put(downloadList);
        }
    }

    /**
     * AvailabilityStatusChangeListenerHandler - internal class for handling AvailabilityStatusChangeEvent
     * 
     * 
     */
    public class AvailabilityStatusChangeListenerHandler implements AvailabilityStatusChangeListener
    {
        /**
         * Each event moves studies that reached status 101 from the dearchive map to the download
         * map and sends them to the worker. A status of -4 or -2 for any pending study deregisters
         * the listener and sends the empty list that makes the worker report failure.
         */
        public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event)
        {
            // When nothing is left to dearchive, or the download was terminated, the listener
            // removes itself and ignores the event.
            if (DicomDirStudyDownloader.this.studiesPendingDearchive.size() == 0 || DicomDirStudyDownloader.this.terminateDownload)
            {
                AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(this);
            }
            else
            {
                Vector<SelectableStudy> t = new Vector<SelectableStudy>(1);
                for (String studyIUID : DicomDirStudyDownloader.this.studiesPendingDearchive.keySet())
                {
                    // Studies that the event does not mention are skipped.
                    if (event.getUnmodifiableStatusMap().get(studyIUID) != null)
                    {
                        int tStatus = event.getUnmodifiableStatusMap().get(studyIUID)
                                .getAvailabilityStatus();
                        if (tStatus == 101)
                        {
                            SelectableStudy studyForDeQueue = DicomDirStudyDownloader.this.studiesPendingDearchive.get(studyIUID);

                            DicomDirStudyDownloader.this.studiesPendingDearchive.remove(studyIUID);

                            DicomDirStudyDownloader.this.studiesPendingDownload.put(studyIUID, studyForDeQueue);

                            t.add(studyForDeQueue);
                        }
                        else if (tStatus == -4 || tStatus == -2)
                        {
                            AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(this);

                            try
                            {
                                // empty list acts as poison pill for the downloader thread
                                DicomDirStudyDownloader.this.studyBlockingQueue.put(new Vector<SelectableStudy>());
                            }
                            catch (InterruptedException e)
                            {
                                // If the put is interrupted the empty list never arrives.
                                // Interrupting the worker instead ends it through its exception
                                // path.
                                DicomDirStudyDownloader.this.downloader.interrupt();
                            }
                            return;
                        }
                    }

                    // This check sits inside the loop, so each ready study is handed over as soon
                    // as it is found, and t is replaced after each successful put.
                    if (t.size() > 0)
                    {
                        try
                        {
                            DicomDirStudyDownloader.this.studyBlockingQueue.put(t);
                            t = new Vector<SelectableStudy>();
                        }
                        catch (InterruptedException e)
                        {
                            AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(this);
                            DicomDirStudyDownloader.this.downloader.interrupt();
                        }
                    }
                }
            }
        }
    }

    /**
     * Kept so that terminateDownload can deregister it; null when no study needed dearchiving.
     */
    private AvailabilityStatusChangeListenerHandler itsAvailabilityStatusListener;

    /**
     * The download notifier interface. would be used for intimating the caller the progress, completion and failure of the download
     */
    public interface DownloadNotifier
    {

        // This needs to open some window or display message to the user to intimate download success
        public void downloadProgress(String downloadMessage, int progress);

        // This needs to trigger some sort of error or command line popup intimating user about complete failure
        public void downloadFailed(Exception exception);

        // This would be used to trigger the burners
        public void downloadCompleted(SelectableStudyGroupList selectableStudyGroupList);
    }

    /**
     * Lets the worker ask whether to keep waiting and report the size of each loaded list.
     */
    protected interface InternalCallback
    {
        public boolean waitForEnqueue();

        public void downloadedList(int studies);
    }

    /**
     * One thread per downloadStudies call. It takes lists from the queue until waitForEnqueue
     * turns false, an empty list arrives, or an exception ends it.
     */
    class StudyDownloaderThread extends Thread
    {
        private final BlockingQueue<Vector<SelectableStudy>> downloadQueue;
        private InternalCallback callee;

        public StudyDownloaderThread(BlockingQueue<Vector<SelectableStudy>> queueToProcess, InternalCallback callee)
        {
            this.downloadQueue = queueToProcess;
            this.callee = callee;
            setName("DICOMDir_StudyDownloaderThread");
        }

        public void run()
        {
            if (this.downloadQueue == null)
            {
                logger.error("StudyDownloaderThread : Supplied study queue in null. Thread terminating");
                return;
            }

            while (callee.waitForEnqueue())
            {
                try
                {
                    if (logger.isDebugEnabled())
                        logger.debug("StudyDownloaderThread : waiting for studies to be posted for downloaded");

                    final Vector<SelectableStudy> studiesToDownload = this.downloadQueue.take();
                    // An empty list is the listener's failure signal, not an empty batch. Setting
                    // terminateDownload afterwards also suppresses downloadCompleted.
                    if (studiesToDownload.size() == 0)
                    {
                        logger.error("StudyDownloaderThread : Recieved poison pill in blocking queue. Shutting thread down");
                        downloadNotifier.downloadFailed(new Exception("Error downloading studies"));
                        terminateDownload = true;
                        break;
                    }
                    else
                    {
                        // Loading runs on the Swing event thread while this thread waits for it to
                        // finish, so the next take() happens only after the list has been
                        // processed.
                        SwingInvoker.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    for (SelectableStudy selectableStudy : studiesToDownload)
                                    {
                                        if (terminateDownload)
                                            break;

                                        // Skips studies that were deselected or are no longer
                                        // pending, so a study sent twice is loaded only once.
                                        if (selectableStudy.isSelected()
                                                && studiesPendingDownload.containsKey(selectableStudy.getDicomDirStudy().getStudyInstanceUID()))
                                        {
                                            StudyManager aStudyManager = studyManagerMap.get(selectableStudy.getDicomDirStudy().getStudyInstanceUID());

                                            // Only the first study loaded into a manager launches
                                            // an exam through WorkflowManager; later studies of
                                            // the same group go straight to getStudyLoadIfNeeded
                                            // on that manager.
                                            if (aStudyManager.getPrimaryStudy() == null)
                                            {
                                                LaunchableExam launchableExam = new LaunchableExam(selectableStudy.getDicomDirStudy()
                                                        .getStudyInstanceUID(), selectableStudy.getDicomDirStudy().getStudyLocator());

                                                WorkflowManager aWorkflowManager = new WorkflowManager(WorkflowMode.OPENEDSTUDYMANAGING,
                                                        aStudyManager);

                                                aWorkflowManager.launchExam(launchableExam);
                                            }

                                            Study t = aStudyManager.getStudyLoadIfNeeded(selectableStudy.getDicomDirStudy().getStudyInstanceUID());

                                            aStudyManager.requestDemoFileDICOMInstanceLoading(selectableStudy.getDicomDirStudy().getStudyInstanceUID());

                                            // The copy wraps the loaded Study, takes its locator
                                            // from the manager and keeps the pcs-match and
                                            // extended-node flags of the original.
                                            DicomDirStudy newPP = new DicomDirStudy(t, aStudyManager.getStudyLocator(t.getStudyInstanceUID()),
                                                    selectableStudy.getDicomDirStudy().isPcsMatch(), selectableStudy.getDicomDirStudy()
                                                            .isFromExtendedNode());

                                            SelectableStudy newPrior = null;
                                            newPrior = new SelectableStudy(selectableStudy.getPrimaryStudyInstanceUid(), newPP, aStudyManager, true,
                                                    selectableStudy.getStudyType(), selectableStudy.getIndex());

                                            DicomDirStudyDownloader.this.listForBurning.add(newPrior);

                                            // Removing the UID here is what lets waitForEnqueue
                                            // eventually turn false.
                                            studiesPendingDownload.remove(selectableStudy.getDicomDirStudy().getStudyInstanceUID());
                                        }
                                    }

                                    if (!terminateDownload)
                                    {
                                        // Counts the whole list size, including entries that were
                                        // skipped above.
                                        callee.downloadedList(studiesToDownload.size());
                                    }
                                }
                                catch (Exception e)
                                {
                                    // Interrupting this worker makes its next blocking call throw,
                                    // so the outer catch reports the failure.
                                    logger.error("Error downloading studies", e);

                                    // interrupt the downloader thread
                                    downloader.interrupt();
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // notify and Terminate, unless terminateDownload() interrupted the wait
                    this.downloadQueue.clear();
                    if (!terminateDownload)
                    {
                        terminateDownload = true;
                        downloadNotifier.downloadFailed(new Exception("Error downloading studies", e));
                    }
                    break;
                }
            }

            // Reached after waitForEnqueue turns false or the loop breaks. An empty list, a
            // failure and terminateDownload all leave the flag true, so completion is reported
            // only after a normal end.
            if (!terminateDownload)
            {
                logger.info("StudyDownloaderThread : Studies downloaded");
                downloadNotifier.downloadCompleted(listForBurning);
            }
        }
    }
}
