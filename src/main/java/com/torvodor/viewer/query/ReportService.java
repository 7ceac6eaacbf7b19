/*
 * Loads the prior studies and their reports for one primary study, and keeps them in a date-sorted
 * list that it shares with UI listeners. loadPriorStudiesFromServer starts a thread that
 * subscribes a ReportPriorsStudyMessageHandler and sends an asynchronous prior search. Server
 * results arrive in the inner observer, which merges them into itsPriorStudyList and notifies each
 * PriorStudyAddedListener. Reports for a study are fetched either directly by loadReports or in
 * the background by a single downloader thread. That thread is fed through requestCaching and
 * reports progress to ReportDownloadStatusNotifier instances. This object's monitor guards the
 * prior list, each listener list has its own lock, and dispose ends the subscription and the
 * downloader.
 */
package com.torvodor.viewer.query;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.ReportViewerServiceClient;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.ReportStudyInfo;
import com.torvodor.viewer.synth.documentviewer.ReportViewerUtils;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;
import com.zennerel.dicom.util.DicomSRUtils;
import com.zennerel.notifications.ReportPriorsStudyQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class ReportService {

  private static final Logger itsLogger = Logger.getLogger(ReportService.class);
	private StudyLocator itsStudyLocator;
	private String itsPrimaryStudyInstanceUid;

	/**
	 * Once priors arrive, this study is also stored inside itsPriorStudyList, and it is matched
	 * there by equals rather than by UID.
	 */
	public ReportStudyInfo itsPrimaryReportStudyInfo;
  
  private ReportPriorsStudyMessageHandler itsReportPriorsStudyMessageHandler;
  /* class to communicate with ReportViewerService */
  private ReportViewerServiceClient itsViewerServiceClient ;
  
  /**
   * The constructor starts it, so each ReportService owns one running downloader thread until
   * dispose calls requestStop.
   */
  private ReportDownloaderThread itsReportdownloader = new ReportDownloaderThread();
	
  /**
   * Guards both the observer reference and its listener list; dispose sets both to null inside
   * this lock.
   */
  private final Object priorObserverLock = new Object();
  
  private PriorsStudyObserverImpl itsPriorsStudyObserver = new PriorsStudyObserverImpl();
  
  /**
   * The observer replaces this list as a whole rather than editing it in place. getNext,
   * getPrevious and getPriorReportStudyInfo read it under this object's monitor, and after the
   * first result it also contains the primary study.
   */
  public List<ReportStudyInfo> itsPriorStudyList = new ArrayList<ReportStudyInfo>();
  
  /**
   * Serves as its own lock; notification works on a copy, so notifiers may add or remove
   * themselves during a callback.
   */
  private final List<ReportDownloadStatusNotifier> itsStatusNotifier = new ArrayList<ReportDownloadStatusNotifier>();

  /**
   * Filled lazily by getStatusDisplayName and shared by all instances; once created it is not
   * rebuilt.
   */
  private static Map<Integer, String> itsStatusMap;

  /**
   * Set to the loading text when a prior result carries response code 2; otherwise left unchanged.
   */
  public String responseMessage = "";
  
  private static final String LOADING_COMPARISON_STUDIES = "Loading Comparison Studies...";

  /**
   * Shared by all instances, so the preference it reads is fixed when the class is first
   * initialized.
   */
  private static ReportStudyInfoComparator reportStudyInfoComparator = new ReportStudyInfoComparator();
  
  
  
  /**
   * The downloader starts here, before any caller can queue studies, and the web service client is
   * chosen by the locator's server URL.
   */
  public ReportService(StudyLocator theStudyLocator, StudySynopsis theStudySynopsis) {
  	
  	itsStudyLocator = theStudyLocator;
  	itsPrimaryStudyInstanceUid = theStudySynopsis.getStudyInstanceUid();
    itsPrimaryReportStudyInfo = new ReportStudyInfo(theStudySynopsis); 
  	itsViewerServiceClient = WebServiceClientCache.getInstance().getReportViewerServiceClient(itsStudyLocator.getServerURL());
  	itsReportdownloader.start();
  	
  }
  
  /**
   * Returns at once; the search runs on a new thread, and any failure is logged there rather than
   * thrown to the caller.
   */
  public void loadPriorStudiesFromServer() throws Exception
  {
    Runnable aRunnable = new Runnable()
    {
      public void run()
      {
        try 
        {
          buildSearchRequestAndFetchPriorReportsAsync();
        }
        catch (Exception theException)
        {
          itsLogger.error("Exception while adding remaining reports list to the report dialog." , theException);
        }
        
      }
    };
    
    Thread aThread = new Thread(aRunnable);
    aThread.start();
  }
  
  /**
   * A listener already present (by equals) is not added again, so it receives each notification
   * once.
   */
  public void addPriorStudiesAddedListener(PriorStudyAddedListener priorStudyAddedListener)
  {
    synchronized (priorObserverLock)
    {
      if (!this.itsPriorsStudyObserver.itsPriorStudyAddedListener.contains(priorStudyAddedListener))
      {
        this.itsPriorsStudyObserver.itsPriorStudyAddedListener.add(priorStudyAddedListener);
      }
    }
  }
  
  public void removePriorStudiesAddedListener(PriorStudyAddedListener priorStudyAddedListener)
  {
    synchronized (priorObserverLock)
    {
      this.itsPriorsStudyObserver.itsPriorStudyAddedListener.remove(priorStudyAddedListener);
    }
  }
  
  private void removeAllPriorStudiesAddedListener()
  {
    synchronized(priorObserverLock)
    {
      this.itsPriorsStudyObserver.itsPriorStudyAddedListener.clear();
    }
  }
  
  public boolean isLocalStudy()
  {
    return (itsStudyLocator != null && itsStudyLocator.isFileURL());
  }
  
  /**
   * Fetches the study's reports and keeps only those that match its patient, accession and issuer,
   * then sorts them and stores them on theReportStudyInfo. Storing them makes the downloader skip
   * that study later. Always returns a list, which is empty when nothing matches.
   */
  private List<NonImageModel> loadReportsFromServer(ReportStudyInfo theReportStudyInfo, boolean isLocalStudy)
  {
    String theStudyInstanceUid = theReportStudyInfo.getStudyInstanceUid();
    List<NonImageModel> aReportsList = null; 
    
    //handle local study
    if (isLocalStudy && theReportStudyInfo.getStudyInstanceUid() != null) {
      theStudyInstanceUid = theStudyInstanceUid + "_LocalStudy";
    }
    
    List<NonImageModel> aReportsFromServer = null; 
    aReportsFromServer = ReportInstanceFactory.getStudyReports(theReportStudyInfo.getPatientId(),
        theReportStudyInfo.getPtIdIssuer(),
        theReportStudyInfo.getAccessionNumber(),
        theStudyInstanceUid,
        itsStudyLocator.isFileURL());
    
    aReportsList = new ArrayList<NonImageModel>();
    
    if (aReportsFromServer != null && !aReportsFromServer.isEmpty())
    {
      String acc, patientID;
      Iterator<NonImageModel> aGetReportInstanceIterator = aReportsFromServer.iterator();
      NonImageModel aReport;
      while (aGetReportInstanceIterator.hasNext())
      {
        aReport = aGetReportInstanceIterator.next();
        
        if(aReport ==  null)
        {
          continue;
        }
          
        acc = aReport.getAccessionNumber();
        patientID = aReport.getPatientID();
        
        // A report is dropped when its accession is present and differs (ignoring case), or when
        // its patient ID is missing or differs. A report with no accession number is kept if its
        // patient matches.
        if (acc != null && !acc.equalsIgnoreCase (theReportStudyInfo.getAccessionNumber())
            || (patientID == null)
            || (!patientID.equalsIgnoreCase(theReportStudyInfo.getPatientId())) )
        {
          continue;
        }

        String seriesModalitiesString = theReportStudyInfo.getStudySynopsis().getModality();

        if (seriesModalitiesString != null)
        {
          /* Set the base study modalities */
          aReport.setBaseStudyModalities(seriesModalitiesString);
        }
        
        // Issuers are compared only when both are present. A report whose issuer is null is kept,
        // issuers "ABC" and "abc" keep it, and "ABC" against "XYZ" drops it.
        if ((aReport.getPtIDIssuer() == null) || theReportStudyInfo.getPtIdIssuer() == null)
        {
          aReportsList.add(aReport);
        }
        else if (aReport.getPtIDIssuer().equalsIgnoreCase(theReportStudyInfo.getPtIdIssuer()))
        {
          aReportsList.add(aReport);
        }
         
      }
    }
    ReportViewerUtils.getSortedReports(aReportsList);
    theReportStudyInfo.setReports(aReportsList);
    return aReportsList;
  }
  
  /**
   * This method initiates fetching the prior reports via calling the WebServiceClient which will
   * create a subscriber Request class and subscribe listeners.
   */
  private void buildSearchRequestAndFetchPriorReportsAsync()
  {
    try
    { 
      /* Unsubscribe any subscription if there might be*/
      if (itsReportPriorsStudyMessageHandler != null)
      {
        itsReportPriorsStudyMessageHandler.unsubscribe();
        // The old server operation is stopped only when one was started (operation ID not 0) and
        // is still running. Unsubscribing first keeps the old handler from delivering further
        // results.
        if((itsReportPriorsStudyMessageHandler.getOperationId() != 0) && (itsReportPriorsStudyMessageHandler.isComplete() == false))
        {
          itsReportPriorsStudyMessageHandler.stopOperationOnServer();
        }
      }
      
      URLInfo serverURLInfo = new URLInfo(ViewerApplication.getServerRootURL());
      String serverURL = serverURLInfo.toString();
      // Ensures the handler gets a base URL ending in "/", so ".../viewer" becomes ".../viewer/".
      if(!serverURL.endsWith("/"))
      {
        serverURL = serverURL + "/";
      }
      // Building the prior search request
      PriorBuildingRequest request = PriorSearcher.createReportsPriorBuildingRequest(itsPrimaryReportStudyInfo.getStudySynopsis());
      ReportPriorsStudyObserver observer ;
      synchronized (priorObserverLock)
      {
        observer = itsPriorsStudyObserver;
      }
      itsReportPriorsStudyMessageHandler = new ReportPriorsStudyMessageHandler (observer, serverURL);
      // Must come before the next two lines, because subscribe is what sets the subscription ID
      // that the request carries so results reach this handler.
      itsReportPriorsStudyMessageHandler.subscribe();
      
      request.setNotificationClientID (itsReportPriorsStudyMessageHandler.getClientNotificationId());
      request.setSubscriptionID(itsReportPriorsStudyMessageHandler.getSubcribeId()); 
      long operationId = itsViewerServiceClient.getReportPriorStudyAsync(request);
      // Stored so that a later search or dispose can stop this operation on the server.
      itsReportPriorsStudyMessageHandler.setOperationId(operationId);
      
    }
    catch(Exception exception)
    {
      itsLogger.error("Error occured while subscribe for prior reports request " , exception);
    }
  }
  
	public ReportStudyInfo getPrimaryReportStudyInfo() {
		return itsPrimaryReportStudyInfo;
	}
  
	public String getPrimaryStudyInstanceUid() {
		return itsPrimaryStudyInstanceUid;
	}
  

	
	/**
	 * Receives the asynchronous prior search callbacks and holds the PriorStudyAddedListener list;
	 * that list is read and changed only under priorObserverLock.
	 */
	private class PriorsStudyObserverImpl implements ReportPriorsStudyObserver
	{
	  /** List of listeners interested in receiving notifications of new StudySynopsis added to the list */
	  private List<PriorStudyAddedListener> itsPriorStudyAddedListener = new ArrayList<PriorStudyAddedListener>();
	  
    @Override
    public void processResult(ReportPriorsStudyQueryResult result, String messageFromServer) 
    {
      if (itsLogger.isDebugEnabled())
      {
        itsLogger.debug("ReportInstance:processResult: " + result);
        
      }
      
      if(result == null)
      {
        return;
      }
      
      itsLogger.debug("Found prior Studies for the Study : '" + itsPrimaryStudyInstanceUid + "'. Initiating caching each prior");
        
      if ((result != null) && (result.getResponseCode() == 2))
      {
        responseMessage = LOADING_COMPARISON_STUDIES;
      }
      Set<StudySynopsis> priorsStudySynopsisList = result.getPriorsStudySynopsisList();
      // Uses the same monitor as the synchronized getters, so those never see a half-built list.
      synchronized (ReportService.this)
      {
        // New priors (those not listed yet) are appended to the current list together with the
        // primary study, then the whole list is re-sorted by study date.
        ArrayList<ReportStudyInfo> list = new ArrayList<ReportStudyInfo>(itsPriorStudyList);
        // The primary is removed here and appended again after merging, so it appears exactly once
        // and is sorted into place by date with the priors.
        list.remove(itsPrimaryReportStudyInfo);
        Set<String> aKeys = new HashSet<String>();
        for (ReportStudyInfo aListed : list) {
          aKeys.add(aListed.key());
        }
        for (StudySynopsis study: priorsStudySynopsisList){
          ReportStudyInfo aPrior = new ReportStudyInfo(study);
          // Duplicates are detected by key(): with listed keys {A, B} and a result holding B and
          // C, only C is added.
          if (aKeys.add(aPrior.key())) {
            list.add(aPrior);
          }
        }
        list.add(itsPrimaryReportStudyInfo); // Add the primary study
        Collections.sort(list, reportStudyInfoComparator);
        itsPriorStudyList = list;
      }
      // Runs outside the monitor; listeners receive the field's current list, which is replaced
      // rather than edited in place afterwards.
      notifyPriorStudyAddedListener(itsPriorStudyList);
    }

    /**
     * Notify all the listeners register to receive the notification.
     * 
     * @param thePriorStudyList
     *            current synchronized prior study list
     */
    private void notifyPriorStudyAddedListener(List<ReportStudyInfo> thePriorStudyList)
    {
      List<PriorStudyAddedListener> copyOfPriorStudyAddedListener;
      synchronized (priorObserverLock)
      {
        // Copying under the lock lets a listener add or remove listeners during its callback, and
        // a failing listener is logged without stopping the others.
        copyOfPriorStudyAddedListener = new ArrayList<PriorStudyAddedListener>(this.itsPriorStudyAddedListener.size());
        copyOfPriorStudyAddedListener.addAll(this.itsPriorStudyAddedListener);
      }

      for (PriorStudyAddedListener priorStudyAddedListener : copyOfPriorStudyAddedListener)
      {
        try
        {
          priorStudyAddedListener.addPriorStudies(thePriorStudyList);
        }
        catch(Exception exception)
        {
          itsLogger.error("Exception occured while adding prior studies", exception);
        }
      }
    }

    @Override
    public void processErrorMessage(String message)
    {
      // Follows the same copy-and-notify pattern as for results, and the error is logged after
      // every listener has been told.
      List<PriorStudyAddedListener> copyOfPriorStudyAddedListener;
      synchronized (priorObserverLock)
      {
        copyOfPriorStudyAddedListener = new ArrayList<PriorStudyAddedListener>(this.itsPriorStudyAddedListener.size());
        copyOfPriorStudyAddedListener.addAll(this.itsPriorStudyAddedListener);
      }

      for (PriorStudyAddedListener priorStudyAddedListener : copyOfPriorStudyAddedListener)
      {
        try
        {
          priorStudyAddedListener.processErrorMessage(message);  
        }
        catch(Exception exception)
        {
          itsLogger.error("Exception occurred while processing prior studies error message", exception);
        }
      }
      itsLogger.error("ReportInstance: processErrorMessage: " + message);
    }
	  
	}
  
  /**
   * Orders studies newest first by study date and time. Where undated studies go is set by the
   * "showPriorsWithoutTimestampToBottom" preference, which defaults to true.
   */
  private static class ReportStudyInfoComparator implements Comparator<ReportStudyInfo>
  {
    private boolean isShowStudyWithoutTimeStampBottom;
    
    public ReportStudyInfoComparator()
    {
      PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
      isShowStudyWithoutTimeStampBottom = aPreferenceManager.getPreferenceAsBoolean(
                                          "showPriorsWithoutTimestampToBottom", true);
    }

    public int compare(ReportStudyInfo theCompareStudy1, ReportStudyInfo theCompareStudy2)
    {
      int aComparisonStudyStatus;
      Date aCompareStudySummary1 = theCompareStudy1.getStudyDateTime();
      Date aCompareStudySummary2 = theCompareStudy2.getStudyDateTime();

      if (aCompareStudySummary1 != null  && aCompareStudySummary2 != null)
      {
        // Comparing the second date against the first gives descending order, so a later study
        // sorts before an earlier one.
        aComparisonStudyStatus = aCompareStudySummary2.compareTo(aCompareStudySummary1); 
      }
      else if (aCompareStudySummary1 == null && aCompareStudySummary2 == null)
      {
        aComparisonStudyStatus = 0;
      } 
      else if ((aCompareStudySummary1 == null))
      {
        if (this.isShowStudyWithoutTimeStampBottom)
        {
          aComparisonStudyStatus = 1;
        }
        else
        {
          aComparisonStudyStatus = -1;
        }
      } 
      else
      {
        if (this.isShowStudyWithoutTimeStampBottom)
        {
          aComparisonStudyStatus = -1;
        }
        else
        {
          aComparisonStudyStatus = 1;
        }
      }
      
      return aComparisonStudyStatus;
    }
    
  }
	
  
 
  /**
   * Unsubscribes before stopping the server operation. It then clears the prior list and both
   * listener lists, and drops the references it holds.
   */
  public void dispose()
  {
    /* release the subscription and stop any pending server operation */
    if ( itsReportPriorsStudyMessageHandler != null)
    {
      itsReportPriorsStudyMessageHandler.unsubscribe();
      if (itsReportPriorsStudyMessageHandler.isComplete() == false)
      {
        itsReportPriorsStudyMessageHandler.stopOperationOnServer();
      }
      itsReportPriorsStudyMessageHandler = null; 
    }
    
    itsPrimaryReportStudyInfo = null;
    itsPrimaryStudyInstanceUid = null;

    itsPriorStudyList.clear();
    itsPriorStudyList = null;
    
    removeAllReportDownloadStatusNotifier();
    removeAllPriorStudiesAddedListener();

    // Both the observer and its listener list are set to null under the same lock that the
    // listener methods use.
    synchronized (priorObserverLock)
    {
      itsPriorsStudyObserver.itsPriorStudyAddedListener = null;
      itsPriorsStudyObserver = null; 
    }

    // Drops queued studies that have not started downloading and wakes the downloader waiting
    // for one, so that it ends.
    itsReportdownloader.requestStop();
    itsReportdownloader = null;
    responseMessage = null;
    itsStudyLocator = null;
    itsViewerServiceClient = null;
  }
  
  /**
   * Returns null past the last study. Otherwise element 0 is the next study, and element 1 is a
   * Boolean that is true when that study is the last in the list.
   */
  public synchronized Object[] getNext(ReportStudyInfo theReportStudyInfo)
  {
    return next(theReportStudyInfo, 1);
  }

  /**
   * Element 1 is true when the returned study is the first in the list.
   */
  public synchronized Object[] getPrevious(ReportStudyInfo theReportStudyInfo)
  {
    return next(theReportStudyInfo, -1);
  }
  
  /**
   * Returns the primary study (unless it is the given study) followed by the prior studies,
   * excluding the study with the given instance UID.
   * @param theStudyInstanceUID
   */
  public synchronized List<ReportStudyInfo> getPriorReportStudyInfo(String theStudyInstanceUID)
  {
    ArrayList<ReportStudyInfo> reportStudyInfoList = new ArrayList<ReportStudyInfo>();
    boolean isPrimaryStudyAdded = false;

    // After the first result, the primary also sits inside itsPriorStudyList. When it is added up
    // front, the loop skips it by equals so it is not listed twice; when it has the excluded UID,
    // the loop's UID check drops it instead.
    if (!itsPrimaryReportStudyInfo.getStudyInstanceUid().equals(theStudyInstanceUID))
    {
      reportStudyInfoList.add(itsPrimaryReportStudyInfo);
      isPrimaryStudyAdded = true;
    }
    
    for (ReportStudyInfo reportStudyInfo : itsPriorStudyList)
    {
      if(((isPrimaryStudyAdded == true) && (itsPrimaryReportStudyInfo.equals(reportStudyInfo))) ||
         (reportStudyInfo.getStudyInstanceUid().equals(theStudyInstanceUID)))
      {
        continue;
      }
      
      reportStudyInfoList.add(reportStudyInfo);
    }
    
    return reportStudyInfoList;
  }
  
  /**
   * Works on a copy of the list, with anIndex set to +1 or -1. For the list [A, B, C], next(B, 1)
   * gives [C, true], next(B, -1) gives [A, true], and next(C, 1) gives null.
   */
  private Object[] next(ReportStudyInfo theReportStudyInfo, int anIndex)
  {
    Object[] reportStudyInfo = new Object[2];
    ArrayList<ReportStudyInfo> list = new ArrayList<ReportStudyInfo>(itsPriorStudyList);
    int indexOf = list.indexOf(theReportStudyInfo);
    int nextStudyIndex = indexOf + anIndex;
    if (nextStudyIndex >= list.size())
    {
      return null;
    }
    
    reportStudyInfo[0] = list.get(nextStudyIndex);
    reportStudyInfo[1] = (anIndex == 1) ?
                ((list.size() - 1) == nextStudyIndex) : (indexOf == 1);
    return reportStudyInfo;
  }
  
  /**
   * Returns null only when the fetch throws, and the error is logged.
   */
  public List<NonImageModel> loadReports(ReportStudyInfo theReportStudyInfo, boolean isLocal)
  {
    try
    {
      return loadReportsFromServer(theReportStudyInfo, isLocal);
    }
    catch (Exception exception)
    {
      itsLogger.error("Error loading reports from server", exception);
    }
    
    return null;
  }
  
  /**
   * Downloads reports for queued studies one at a time on a single thread, reporting STARTED and
   * then DOWNLOADED or FAILED for each.
   */
  class ReportDownloaderThread extends Thread
  {
    /**
     * Holds at most 5 studies; addToQueue blocks its caller while the queue is full.
     */
    private final BlockingQueue<ReportStudyInfo> downloadQueue = new ArrayBlockingQueue<ReportStudyInfo>(5);
    /**
     * Declared volatile so that the stop flag set on the disposing thread is seen by this loop.
     */
    private volatile boolean isStopRequested;
    
    public ReportDownloaderThread()
    {
      this.setName("ReportDownloaderThread");
    }

    public void run()
    {
      // service thread until stopped
      while (!isStopRequested)
      {
        ReportStudyInfo studyInfo = null;
        try
        {
          // extract from queue
          studyInfo = downloadQueue.take();
          notifyDownloadStatus(studyInfo, ReportDownloadStatusNotifier.DownloadStatus.STARTED);
          // cache
          synchronized(studyInfo)
          {
            // Locks on the study and skips the fetch when reports are already set (for example by
            // loadReports), so a study is not fetched twice. DOWNLOADED is still reported in that
            // case.
            if (studyInfo.getReports() == null)
            {
              List<NonImageModel> reportList = ReportInstanceFactory.getPatientReports(studyInfo.getPatientId(),
                  studyInfo.getPtIdIssuer(),
                  studyInfo.getAccessionNumber(),
                  studyInfo.getStudyInstanceUid());
              ReportViewerUtils.getSortedReports(reportList);
              studyInfo.setReports(reportList);
            }
          }
          // notify listeners
          notifyDownloadStatus(studyInfo, ReportDownloadStatusNotifier.DownloadStatus.DOWNLOADED);
        }
        catch (Exception exception)
        {
          // Also reached when requestStop interrupts the blocking take, with studyInfo still null.
          // dispose clears the notifiers before stopping, so no notifier is called then.
          notifyDownloadStatus(studyInfo, ReportDownloadStatusNotifier.DownloadStatus.FAILED);
        }
      }
    }
    
    public void addToQueue(ReportStudyInfo theReportStudyInfo)
    {
      try
      {
        // If the caller is interrupted while waiting for space, the study is not queued and
        // nothing is reported.
        downloadQueue.put(theReportStudyInfo);
      }
      catch (InterruptedException exception)
      {
        // intentionally left empty
      }
    }
    
    /**
     * Clearing drops the studies still waiting, and the interrupt wakes a blocked take, after
     * which the loop sees the flag and exits.
     */
    private void requestStop()
    {
      isStopRequested = true;
      downloadQueue.clear();
      interrupt();
    }
  }
  
  public boolean addReportDownloadStatusNotifier(ReportDownloadStatusNotifier theNotifier)
  {
    synchronized(itsStatusNotifier)
    {
      return itsStatusNotifier.add(theNotifier);
    }
  }
  
  public boolean removeReportDownloadStatusNotifier(ReportDownloadStatusNotifier notifier)
  {
    synchronized(itsStatusNotifier)
    {
      return itsStatusNotifier.remove(notifier);
    }
  }
  
  public void removeAllReportDownloadStatusNotifier()
  {
    synchronized(itsStatusNotifier)
    {
      itsStatusNotifier.clear();
    }
  }

  /**
   * Notifiers run on the calling thread, which for downloads is the downloader thread; a failing
   * notifier is logged and the rest still run.
   */
  public void notifyDownloadStatus(ReportStudyInfo theReportStudyInfo, ReportDownloadStatusNotifier.DownloadStatus theDownloadstatus)
  {
    List<ReportDownloadStatusNotifier> notifierListCopy;
    synchronized(itsStatusNotifier)
    {
      notifierListCopy = new ArrayList<ReportDownloadStatusNotifier>(itsStatusNotifier);
    }
    
    for(ReportDownloadStatusNotifier notifier: notifierListCopy)
    {
      try
      {
        notifier.reportDownloadStatusChanged(theReportStudyInfo, theDownloadstatus);
      }
      catch(Exception exception)
      {
        itsLogger.error("Exception occured while notifying download status", exception);
      }
    }
  }

  /**
   * May block while five studies are already waiting.
   */
  public void requestCaching(ReportStudyInfo theReportStudyInfo)
  {
    itsReportdownloader.addToQueue(theReportStudyInfo);
  }

  public static interface ReportDownloadStatusNotifier
  {
    
    public enum DownloadStatus
    {
      STARTED, DOWNLOADED, FAILED;
    }

    void reportDownloadStatusChanged(ReportStudyInfo theReportStudyInfo, DownloadStatus theDownloadStatus);
  }
  
  /**
   * Built on the first call and cached for the class. When the viewer is launched from CD no
   * statuses are fetched, so every lookup returns null; statuses without a code are skipped. The
   * method is synchronized so that concurrent first calls build the map once.
   */
  private static synchronized String getStatusDisplayName(int statusID) 
  {
    if (itsStatusMap == null) 
    {
      itsStatusMap = new HashMap<Integer, String>();

      //retrieve statuses from services
      if ( !ViewerApplication.isViewerLaunchedFromCD() ) {
        List<WorkflowStatusD> allWorkflowStatuses =
          WorkflowStatusManager.getInstance().getAllWorkflowStatus(0);
        for (WorkflowStatusD workflowStatusD : allWorkflowStatuses) {
          if (workflowStatusD.getStatusCode() != null) {
            itsStatusMap.put(workflowStatusD.getStatusCode(), workflowStatusD.getDisplayName());
          } 
        }
      }
    }
    
    return itsStatusMap.get(statusID);
  }  
  
  /**
   * A numeric code such as "5" is looked up as a workflow status display name, falling back to the
   * partial SR status when it is unknown or empty. Any other code is translated by DicomSRUtils.
   */
  public static String getStatusFromCode(String theStatusCode)
  {
    String aReportStatus = null;
    /* The status code may be numeric (a workflow status id) or a DICOM status string. */
    boolean isValidInteger = DicomSRUtils.isValidInteger(theStatusCode); 
    if ( isValidInteger == true )
    {
      int statusCode = Integer.parseInt(theStatusCode);
      aReportStatus = getStatusDisplayName(statusCode);
      
      if(StringUtils.isNullOrEmpty(aReportStatus))
      {
        aReportStatus = SRModel.ReportStatus.PARTIAL.getValue();
      }
    }
    else
    {
      aReportStatus = DicomSRUtils.getDisplayNamefromStatusCode(theStatusCode);
    }
    return aReportStatus;
    
  }

	/**
	 * Receives the full sorted list, including the primary study, after each merge, as well as
	 * server error messages.
	 */
	public static interface PriorStudyAddedListener
	{
	    public void addPriorStudies(List<ReportStudyInfo> thePriorStudySynopsisList);
	    
	    public void processErrorMessage(String theMessage);
	}
	 
}
