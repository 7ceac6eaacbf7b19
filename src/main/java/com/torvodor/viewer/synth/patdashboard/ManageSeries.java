package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.Invert;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.Sharpen;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.util.imagetransfer.ImageTransferQueueStatus;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * This class will take care of managing importing innate or new series and
 * updating thumbnail view, so that the user can see the generated series
 * in the Study Browser.
 */
public class ManageSeries
{

    /**
     * finishedImporting makes at most this many availability checks after its first wait. Each
     * check that finds the study still importing, or finds the series absent, sleeps one more
     * wait. With the default 120 s that is at most 120 + 4 × 120 = 600 s of sleeping before it
     * gives up.
     */
    static private final int MAX_RETRY_COUNT = 4;
    /**
     * Logger.
     */
    private static Logger itsLogger = Logger.getLogger(ManageSeries.class);
    /**
     * Servlet URL to remove the particular series/sop from the server.
     */
    private static final String DELETE_STUDY_SERIES_SERVLET_URL = "servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet";
    /**
     * List of Queue IDs of the series.
     */
    private ArrayList<String> itsQIDList;
    /**
     * ImageTransferManager.
     */
    private ImageTransferManager itsImageTransferManager;
    /**
     * StudyManager.
     */
    private StudyManager itsStudyManager;
    /**
     * Study Instance UID.
     */
    private String itsStudyInstanceUID;
    /**
     * Instance UID of the series being imported.
     */
    private String itsSeriesInstanceUID;
    /**
     * Image set whose series can be deleted from the server.
     */
    private ReadOnlyImageSet itsImageSet;
    /**
     * ImageCount.
     */
    private int itsImageCount;
    /**
     * buffered image.
     */
    private BufferedImage itsImage;
    /**
     * Series description given by the user.
     */
    private String itsDescription;
    
    private StatusMonitorThread monitorThread;
    
    private PrimaryStudyChangedEventHandler itsPrimaryStudyChangeEventHandler;
    
    /**
     * Constructor.
     * @param theQIdList list of queue ids.
     * @param theManager image transfer manager
     * @param theSeriesInstanceUID new series instance uid
     * @param theStudyInstanceUID the existing study instance uid
     * @param theStudyManager study manager
     * @param theImageCount image count.
     * @param theImage image
     * @param theDescription description.
     */
    public ManageSeries(ArrayList<String> theQIdList, ImageTransferManager theManager,
                        String theSeriesInstanceUID,
                        String theStudyInstanceUID, StudyManager theStudyManager, int theImageCount,
						BufferedImage theImage,String theDescription) {
        itsQIDList = theQIdList;
        itsStudyInstanceUID = theStudyInstanceUID;
		itsImageTransferManager = theManager;
		itsStudyManager = theStudyManager;
		itsSeriesInstanceUID = theSeriesInstanceUID;
		itsImageCount = theImageCount;
		itsImage = theImage;
		itsDescription = theDescription;
    }
    
    /**
     * Used only for deletion. The queue list, transfer manager, UIDs and description stay null, so
     * this object is not set up for startMonitoring.
     */
    public ManageSeries(ReadOnlyImageSet theReadOnlyImageSet, StudyManager theStudyManager) {
    	itsImageSet = theReadOnlyImageSet;
    	itsStudyManager = theStudyManager;
    }
    
    public void startMonitoring() {
     // Add the Thumbnail to the Study Browser
        itsStudyManager.getThumbnailManager().addPreviewThumbnail(itsDescription, itsImageCount, itsImage,itsStudyInstanceUID);
        // Instantiate the Status Monitor Thread to monitor the new series.
        monitorThread = new StatusMonitorThread(this);
        monitorThread.start();
        //While importing a new series if user changes the primary study, we are listening to this action and ending the import status
        //thread and deleting itself as a listener
        itsPrimaryStudyChangeEventHandler = new PrimaryStudyChangedEventHandler();
        // The handler reads monitorThread, so the thread is assigned and started before the
        // handler is registered.
        itsStudyManager.addPrimaryStudyChangeListener(itsPrimaryStudyChangeEventHandler);
    }

    /**
     * StatusMonitorThread.
     * This thread monitors the import of the particular series and when the import has finished 
     * it will call the parent method to finish the importing of the series.
     * Inner class. 
     */
    static class StatusMonitorThread extends Thread
    {
        /**
         * Reference to the parent object to callback.
         */
        private ManageSeries itsParent;
        /**
         * List to get the status for the processing.
         */
        private ArrayList<String> itsQueueStatus;

        /**
         * Constructor
         * @param theParent parent
         */
        public StatusMonitorThread(ManageSeries theParent)
        {
            super("StatusMonitorThread");
            itsParent = theParent;
            itsQueueStatus = new ArrayList<String>();
        }

        /**
         * run method. Will query the queue status every 1000 ms.
         */
        public void run()
        {
            try
            {
                while(true)
                {
                    // The sleep comes first, so an empty queue list still waits 1 s before
                    // finishedImporting. An interrupt here throws InterruptedException, which the
                    // catch below logs, and the loop ends without importing.
                    Thread.sleep(1000);
                    //to get the QueueID which is set in ManageSeries 
                    ArrayList<String> aQueueIdlist = itsParent.getQIDList();
                    //when the QID set in ManageSeries is zero, then it will quit the thread loop and set the series in viewer
                    if(aQueueIdlist.size() == 0) {
                        itsParent.finishedImporting();
                        break;
                    }
                    // get the image transfer manager instance
                    ImageTransferManager imageTransferManager = itsParent.getImageTransferManager();
                    //when the QueueId is not 0, it will continue and get the
                    // status of each and every queueid and parse the result
                    for (int index = 0; index < aQueueIdlist.size(); index++) {
                        // A status of "OK" or "ER" (failed), ignoring case, counts as done; finishedImporting
                        // then finds whether the series arrived. Any other status leaves the id to be
                        // polled again on the next pass. An exception from the lookup ends the thread
                        // through the catch below.
                        ImageTransferQueueStatus aQueueEntryStatus = imageTransferManager.getQueueEntryStatus(aQueueIdlist.get(index), itsParent.getStudyInstanceUID());
                        if(aQueueEntryStatus.getStatus().equalsIgnoreCase("OK") || aQueueEntryStatus.getStatus().equalsIgnoreCase("ER")) {
                            itsQueueStatus.add(aQueueIdlist.get(index));
                        }
                    }
                    //if the series is successfully got completed or has failed, then it will eventually get
                    // removed from the Array.
                    ListIterator<String> aQueueStatus = itsQueueStatus.listIterator();
                    while (aQueueStatus.hasNext()) {
                        String queueId = aQueueStatus.next();
                        //when there is a series to be removed from the ManageSeries object, the
                        // element gets removed from the Array.
                        aQueueIdlist.remove(queueId);

                    }
                }
            } catch(Exception theException) {
                itsLogger.error(theException.getMessage());
                theException.printStackTrace();
            }
        }
    }

    /**
     * after successfully got the series from network, it will add the study to the
     * viewer.
     */
    public void finishedImporting()
    {
        StudyInfo studyInfoNew = null;
        try
        {
        	// Returns before any waiting or query, and leaves the study and thumbnails as they
        	// are.
        	if(StringUtils.isNullOrEmpty(itsStudyInstanceUID)) {
        		itsLogger.warn("StudyInstanceUID value is null or empty. Unable to proceed the import the series.");
        		return;
        	}
        	StudyLocator studyLocator = itsStudyManager.getStudyLocator(itsStudyInstanceUID);
			AvailabilityStatusClient availabilityStatusClient = new AvailabilityStatusClient(studyLocator.getServerURL());
			HashSet<String> availabilityStatusSUIDs = new HashSet<String>();
			availabilityStatusSUIDs.add(itsStudyInstanceUID);
			int aWaitSeconds = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.importer.nSecsStudyTimeout", 120);
			// Seconds to milliseconds. The default of 120 gives 120000 ms.
			int waitInms = aWaitSeconds * 1000;
			// This runs on the monitor thread, so these long sleeps do not block the UI. An
			// interrupt from PrimaryStudyChangedEventHandler lands here or in the later sleeps. It
			// is caught below and only logged, so the import is abandoned without the failure
			// dialog.
			Thread.sleep(waitInms); //Initial sleep of X seconds before we even check our first availability status.
            for(int index = 1; index <= MAX_RETRY_COUNT; index++) {
            	//Check availability of the study
				ArrayList<AvailabilityStatusClient.AvailabilityStatusContainer> statusList = availabilityStatusClient.getAvailabilityStatuses(availabilityStatusSUIDs);
				// A null or empty status list uses up one attempt without sleeping, so several
				// such answers in a row exhaust the retries almost at once.
				if(statusList != null && statusList.size() > 0) {
					AvailabilityStatusClient.AvailabilityStatusContainer asc = statusList.get(0);
					String status = asc.getTorvodorState();
					itsLogger.info(status);
					//If "IMPORTING", we need to loop again to wait for result because series in progress of import.
					if("IMPORTING".equalsIgnoreCase(status)) {
						itsLogger.info("Waiting for "+ waitInms);
						Thread.sleep(waitInms); //Sleep for X seconds
						continue;
					} else { //We have an import or failure state. Let's query the study and check for the series.
	                	// Any state other than IMPORTING, including failure, leads to a full study
	                	// query to see whether the series arrived.
	                	ServerStudyInfoQuery aQuery = new ServerStudyInfoQuery(studyLocator.getServerURL(),
	                			studyLocator.getAuthorizationString(),
	                			itsStudyInstanceUID,
	                			TorvodorApplicationDirectoryLocator.getImageCachePathFile(),
	                			false,
	                			true);	                    
	                    // execute the server information query.
	                    studyInfoNew = aQuery.execute();
	                    Series series = studyInfoNew.getStudy().getSeries(itsSeriesInstanceUID);
	                    if(series != null) { //Series has been found, so exit this loop and we're good.
	                        break;
	                    }
	                    itsLogger.info("Waiting for "+ waitInms);
	                    // The query result is freed and nulled when the series is missing. If the
	                    // retries run out, the failure branch below is taken, and finally does not
	                    // free it a second time.
	                    studyInfoNew.freeInstance();
	                    studyInfoNew = null;
	                    Thread.sleep(waitInms); //Sleep for X seconds
					}
				}
            }
            // Non-null here only when the loop broke after finding the series.
            if(studyInfoNew != null) {
                Study study = itsStudyManager.getStudy(itsStudyInstanceUID);
                StudyIPS studyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
                //merge the new study to the existing study.
                study.merge(studyInfoNew.getStudy());
                List<ImageSet> imageSetsRaw = itsStudyManager.getImageSetsRaw(itsStudyInstanceUID);
                Series series = study.getSeries(itsSeriesInstanceUID);
                studyIPS.addSeriesIPS(getDefaultSeriesIPS(series, studyIPS));
                imageSetsRaw.add(new ImageSet(series));
                itsStudyManager.getThumbnailManager().updateThumbnails(itsStudyInstanceUID);
            } else {
            	// Shown through the event thread because this method runs on the monitor thread.
            	SynthDialog.showMessageDialogInEventThread("Failed to send files to server", "MPR Creation", 1);
            	itsStudyManager.getThumbnailManager().updateThumbnails(itsStudyInstanceUID);
            	itsLogger.error("Failed to send files to server.");
            }
        } catch(Exception theException) {
            theException.printStackTrace();
            itsLogger.error(theException.getMessage());
        } finally {
        	// Freed on success as well, after the merge, and when an exception was thrown after
        	// the query.
        	if(studyInfoNew != null) {
        		studyInfoNew.freeInstance();
        	}
        }
    }
    /**
     * To get default SeriesIPS object for the newly added Series.
     * @param series
     *            the newly added series
     * @param studyIPS
     *            the study IPS the series belongs to
     * @return Default SeriesIPS object is returned
     */
    private SeriesIPS getDefaultSeriesIPS(Series series, StudyIPS studyIPS) {
        SeriesIPS seriesIPS = new SeriesIPS(studyIPS, series.getSeriesInstanceUID());
        int imageCount = series.getImageCount();
        Hashtable<String,ImageFrameIPS> ht_imageIPS = new Hashtable<String,ImageFrameIPS>();
        // One instance of each of these is shared by every frame's presentation state. Only the
        // annotation set is created per frame.
        WindowLevel wlObj = new WindowLevel();
        ZoomPan zoomPanObj = new ZoomPan();
        Sharpen sharpenObj = new Sharpen();
        Orientation orientationObj = new Orientation();
        Invert invertObj = new Invert();
        for (int j = 0; j < imageCount; j++) {
            Image imageObject = series.getImage(j);
            // Null images are skipped. An image with zero frames adds no entries.
            if (imageObject != null) {
                int totalFrames = imageObject.getNumberOfFrames();
                for (int k = 0; k < totalFrames; k++){
                    ImageFrameIPS imageFrameIPS = new ImageFrameIPS(seriesIPS, imageObject.getServerIndependentSOPInstanceUID(), k);
                    GrayscalePresentationState psObject = new GrayscalePresentationState();
                    psObject.setWindowLevel(wlObj);
                    psObject.setSharpen(sharpenObj);
                    psObject.setOrientation(orientationObj);
                    psObject.setInvert(invertObj);
                    psObject.setZoomPan(zoomPanObj);
                    psObject.setSharedAnnotationSet(new SharedAnnotationSet());
                    imageFrameIPS.setPSObject(psObject);
                    // The key is the SOP UID with the frame index appended directly. UID "1.2.3"
                    // with frame 0 gives "1.2.30".
                    ht_imageIPS.put(imageObject.getServerIndependentSOPInstanceUID() + k,imageFrameIPS);
                }
            }
        }
        seriesIPS.setImageIPS(ht_imageIPS);
        return seriesIPS;
    }
    	
   /**
    * Method to get the imagetransfermanagers instance
    * @return imagetransfer instance is returned
    */
    public ImageTransferManager getImageTransferManager()
	{
		return itsImageTransferManager;
	}
	
   /**
    * to get the list of IDs whose processing is going on
    * @return list of queueid values in arraylist
    */
	public ArrayList<String> getQIDList() {
		return itsQIDList;
	}

	/**
	 * returns Study Instance UID.
	 * @return study instance uid
	 */
	public String getStudyInstanceUID() {
		return itsStudyInstanceUID;
	}
	
	/**
	 * Deletes the series of the first image in the image set from the server.
	 */
	public void deleteSeriesFromServer( ) {
		// Only the first element's image is used, and its whole series is deleted because no SOP
		// UID is passed.
		Image anImage = itsImageSet.getImageSetElement(0).getImage();
		deleteSeriesFromServer(anImage.getOwner().getOwner().getStudyInstanceUID(),
							   anImage.getOwner().getSeriesInstanceUID(),
							   null);
	}

	/**
	 * Remove series from the server.
	 * We use the servlet for this.
	 * 
	 * Should be used carefully as this can delete anything on the server!
	 * 
	 * @param theStudyInstanceUid UID of study
	 * @param theSeriesInstanceUid series to delete.
	 * @param theSopInstanceUid sop to delete.
	 * @return true if success
	 */
	public boolean deleteSeriesFromServer(String theStudyInstanceUid,	String theSeriesInstanceUid, String theSopInstanceUid) {
		String baseUrl = itsStudyManager.getBaseUrl();
		// if failure then instead of bailing out we'll log an error and continue
		boolean aSuccess = true;
		try{
			String servletUrl = this.getDeleteStudySeriesServeletURL(baseUrl,
												  theStudyInstanceUid,
												  theSeriesInstanceUid,
												  theSopInstanceUid);
			BufferedReader aReader = null;
			InputStream aStream = null;
			try{
				URL aURL = new URL(servletUrl);
				HttpURLConnection aConnection = (HttpURLConnection)aURL.openConnection();
				aConnection.setUseCaches(false);
				aConnection.setDoOutput(false);
				aConnection.setDoInput(true);
				// The request has no body, so all parameters travel in the query string built
				// below.
				aConnection.setRequestMethod("POST");//POST ala HTML form method.
				
				// getInputStream sends the request. An HTTP error status makes it throw, which
				// marks the delete as failed. Response lines are only logged.
				aStream = aConnection.getInputStream();
				aReader = new BufferedReader(new InputStreamReader(aStream));
				String line = null;
				while((line = aReader.readLine()) != null){
					itsLogger.info(line);	
				}
			} catch(Exception theException) {
				aSuccess = false;
				itsLogger.error("Failed to delete key image series " +  " :" + theException.getMessage());
			} finally {
				if(aReader != null) {
					try{
						aReader.close();
					}catch(Exception theExceptionToIgnore){
						aSuccess = false;
						itsLogger.error("Failed to delete key image series " +  " :" + theExceptionToIgnore.getMessage());
					}
				}
				if(aStream != null) {
					try{
						aStream.close();
					} catch(Exception theExceptionToIgnore) {
						aSuccess = false;
						itsLogger.error("Failed to delete key image series " +  " :" + theExceptionToIgnore.getMessage());
					}
				}
			}
		} catch (Exception theException) {
			aSuccess = false;
			itsLogger.error("Failed to delete key image series " +  " :" + theException.getMessage());
		}	
		return aSuccess;
	}

	/**
	 * Construct the full servlet-name portion of the URL using the given params.
	 * @param theBaseUrl url of the server.
	 * @param theStudyInstanceUID study uid.
	 * @param theSeriesInstanceUID series uid.
	 * @param theSOPInstanceUID sop.
	 * @return full string for the servlet site.
	 * @throws Exception
	 */
    private String getDeleteStudySeriesServeletURL(String theBaseUrl, String theStudyInstanceUID, String theSeriesInstanceUID,
                                             String theSOPInstanceUID) throws Exception{
                                             	// The SOP UID may be null and is then left out. Any
                                             	// other null parameter throws, which the caller
                                             	// turns into a false result.
                                             	if(theBaseUrl == null || theStudyInstanceUID == null || theSeriesInstanceUID == null)
                                             		throw new Exception("Invalid parameter for constructing delete study series servlet");
												StringBuilder stringBuffer = new StringBuilder();
												stringBuffer.append(theBaseUrl);
												//Determine if a "/" is needed to divide base URL and Servlet Name.
												if (!theBaseUrl.endsWith("/")) {
													stringBuffer.append("/");
												}
												stringBuffer.append(DELETE_STUDY_SERIES_SERVLET_URL);
												stringBuffer.append("?");
												stringBuffer.append("studyInstanceUID=");
												// Each UID is URL-encoded as UTF-8. UIDs made of
												// digits and dots pass through unchanged.
												stringBuffer.append(URLEncoder.encode(theStudyInstanceUID, "UTF-8"));
												stringBuffer.append("&seriesInstanceUID=");
												stringBuffer.append(URLEncoder.encode(theSeriesInstanceUID, "UTF-8"));
												if(theSOPInstanceUID != null){
													stringBuffer.append("&sopInstanceUID=");
													stringBuffer.append(URLEncoder.encode(theSOPInstanceUID,"UTF-8"));
												}
												System.out.println(stringBuffer);
												return stringBuffer.toString();
											}

	public static void main(String[] args) {
		StudyLocator studyLocator = new StudyLocator("http://imageserver.example", "dicom", "<password>");
		try{
		ServerStudyInfoQuery aQuery = new ServerStudyInfoQuery(studyLocator.getServerURL(),
                                                               studyLocator.getAuthorizationString(),
                                                               "1.2.840.113837.3538385028.20030205105255.4",
                                                               new File("C:\\Documents and Settings\\user01\\Local Settings\\Application Data\\AMICAS\\cache"),
                                                               false,
                                                               true);
        // execute the server information query.
        StudyInfo studyInfoNew = aQuery.execute();
        System.out.println(studyInfoNew.getStudy().getSeriesCount());
		} catch(FileNotFoundException theException) {
			theException.printStackTrace();
		} catch(Exception theException) {
			theException.printStackTrace();
		}
	}
	
	/**
	 * Non-static so it can reach monitorThread and itsStudyManager of this object.
	 */
	private class PrimaryStudyChangedEventHandler implements StudyManager.PrimaryStudyChangedListener {

		@Override
		public void primaryStudyChanged(Study newPrimaryStudy) {
			// Acts only while the monitor thread is alive. The interrupt ends either its polling
			// sleep or the waits in finishedImporting, and the handler unregisters itself only in
			// that case.
			if(monitorThread != null && monitorThread.isAlive()) {
				try {
				monitorThread.interrupt();
				if(itsPrimaryStudyChangeEventHandler != null) {
					itsStudyManager.removePrimaryStudyChangeListener(itsPrimaryStudyChangeEventHandler);
				}
				}catch(Exception exception) {
					itsLogger.error("Primary study got changed before new series import completed. So interrupt the thread and error while interrrupt the thread"+exception.getMessage());
				}
			}
		}
    	
    }
}
