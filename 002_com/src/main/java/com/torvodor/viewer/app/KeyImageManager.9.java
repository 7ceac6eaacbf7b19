package com.torvodor.viewer.app;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.presentation.KOManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.util.imagetransfer.ImageTransferQueueStatus;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {
    
    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);
    
    /** Event describing a change of the key images of a study. */
    
    public static class KeyImageChangeEvent {

    	private String studyInstanceUid;
    	private EventType eventType;

    	public enum EventType {
    		ADD,
    		REMOVE,
    		UPDATE,
    		MOVE
    	}

    	public KeyImageChangeEvent(String studyInstanceUid, EventType eventType) {
    		this.studyInstanceUid = studyInstanceUid;
    		this.eventType = eventType;
    	}

    	public EventType getEventType() {
    		return eventType;
    	}

    	public String getStudyInstanceUid() {
    		return studyInstanceUid;
    	}
    }
    
    // StudyManager in which the key images manager is managing key image for.
    
    private final StudyManager itsStudyManager;
    
    // Series instance UID that all secondary capture key images are stored in.
    
    private String itsSecondaryCaptureKeyImageSeriesInstanceUid = null;
    
    private boolean itsShowAddKeyImageDescriptionDlg = true;
    
    // Entries in the manager.
    
    private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);
    
    /** 
     * Access to a study synopsis with non-image metadata about the current patient and study.
     */
    
    private StudySynopsis itsStudySynopsis;
    
    /**
     * Interface to the key object manager.
     */
    
    private KOManager itsKOManager;
    
    private boolean hasAllKOLoaded = true;
    
    /**
     * Shared between one save call and its load handlers; itsMonitor is the lock and wait object
     * for the counters.
     */
    private static class KeyImageGenerateJob {

    	public int itsImagesToGenerate = 0, itsImagesGenerated = 0;
    	public final Object itsMonitor = new Object();

    };
    
    /**
     * Gets the zoom and pan for the image that is synchronized with the given window.
     * @param theImage image to retrieve relative zoom and pan.
     * @param theImageSize size of the image the zoom and pan is relative to.
     * @param theWindow reference window that zoom & pan is set relative to.
     * @param theWindowSize the size of the rectangle being zoomed (or image size)
     * @return the zoom and relative pan for the image with respect to the given image window.
     */
    
    private ZoomPanUtilities.ZoomPanData temp_getSynchronizedZoomPan(

    		Image theImage, 
    		Dimension theImageSize,	
    		ImageWindow theWindow, 
    		Dimension theWindowSize) {

    	ZoomPanUtilities.ZoomPanData result = null;

    	try {

    		ZoomPanUtilities.ZoomPanData centerAndFillResult;

    		//This is the result to return if intelligent zoom/pan fails
    		centerAndFillResult = 
    			ZoomPanUtilities.getZoomPanCenterAndFill(

    					theImageSize, 
    					new Rectangle(theWindowSize));

    		if (MammoUtils.isModalityMG(

    				theImage.getOwner().getOwner().getSeriesModalities())) {

    			if (theImage.isTissueRegionDetectionSucceded()) {

    				result = ZoomPanUtilities.getSynchronizedZoomPanIntelligent(

    						centerAndFillResult, 
    						theWindow);

    			}

    			// A zero or negative zoom counts as failure of the intelligent zoom. The
    			// center-and-fill result is then reused and its pan replaced with the fixed offset
    			// for that zoom.
    			if ((result == null) || (result.getZoom() <= 0.0)) {

    				result = centerAndFillResult;
    				Point pan = new Point();

    				IntelligentZoomHandler.findFixedZoomPanoffset(

    						(float) result.getZoom(), theWindow, pan);

    				result.setPanX(pan.x);
    				result.setPanY(pan.y);
    			}
    		}

    		// Non-mammography images always get center-and-fill.
    		if (result == null) {
    			result = centerAndFillResult;
    		}

    	} catch (Throwable theThrowable) {

    		itsLogger.warn("Unknown Exception in getSynchronizedZoomPan.", theThrowable);
    	}

    	// null only when something above threw.
    	return result;
    }

    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(String theDirectoryName)
    {
    	// Does not wait for the images to be written.
    	return generateKeyImageJPEGs(false, theDirectoryName);
    }
    
    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(String theDirectoryName, int theUserOption)
    {
    	return generateKeyImageJPEGs(false, theDirectoryName, theUserOption);
    }

    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(boolean isWaitingNeeded, String theDirectoryName)
    {
    	return saveKeyImages(isWaitingNeeded, theDirectoryName, "jpg");
    }
    
    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(boolean isWaitingNeeded, String theDirectoryName, int theUserOption)
    {
    	return saveKeyImages(isWaitingNeeded, theDirectoryName, "jpg", theUserOption);
    }

    /**
     * <p>
     * Saves the key images to disk in the given directory.
     * The files are saved with the file extension passed in parameter. 
     * </p>
     */
    public ArrayList<File> saveKeyImages(boolean isWaitingNeeded, String theDirectoryName, String theExtension) {
        // The time-stamp and skip options are not used here.
        return saveKeyImages( isWaitingNeeded, theDirectoryName, theExtension, 0);
    }
    
    
    /**
     * Saves every key image frame as <directory>/KeyImageNN.<ext>. theUserOption decides what
     * happens to a same-named file that existed before the call: 1 skips that image, 2 writes it
     * under a time-stamped name beside the old one, and any other value (0 from the shorter
     * overload) overwrites it. The returned list holds only the paths queued for writing.
     */
    public ArrayList<File> saveKeyImages(
    	final boolean isWaitingNeeded, 
    	final String theDirectoryName, 
    	final String theExtension, 
    	int theUserOption) {

    	ArrayList<File> aFileList = new ArrayList<File>();
		// Read once before the loop, so files written by this call never count as existing. The
		// match is an exact, case-sensitive comparison of name plus extension.
		List<String> anExistingFileList = getListOfFiles(theDirectoryName);
		boolean isWriteImage = false;
		String anExactFileName = null;
		/// Sanity checks.
		
		if (itsStudyManager == null) {
		    throw new NullPointerException("Cannot save key images without a study manager.");
		}
		
		// This helper object coordinates the generation and return of files.
		
		KeyImageGenerateJob aKeyImageGenerateJob = new KeyImageGenerateJob();
		aKeyImageGenerateJob.itsImagesToGenerate = getImageFrameCount();
		
		for (int aKeyImageIndex = 0; aKeyImageIndex < aKeyImageGenerateJob.itsImagesToGenerate; aKeyImageIndex++) {
		    
		    if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("key image #" + aKeyImageIndex + " = " + getKeyImageSetElement(aKeyImageIndex).getImage().getSOPInstanceUID());
		    }
		    
		    // Declare file names.
		    
		    File anImageSaveLocation = new File(theDirectoryName);
		    
		    // Create directory if it does not already exist.
		    
		    if (!anImageSaveLocation.exists()
			    && !anImageSaveLocation.mkdirs()
			    && !anImageSaveLocation.exists()) {
		    		// Reached only when the directory is still missing after mkdirs. The second
		    		// exists() covers it appearing between the first check and a failed mkdirs.
		    		// Saving goes on either way.
		    		itsLogger.warn( "Unable to create temp Key Image directory \"" + theDirectoryName);
		    }
		    
		    // Names are 1-based and at least two digits wide: index 0 gives KeyImage01, index 11
		    // gives KeyImage12, index 99 gives KeyImage100. They follow position in the set, not
		    // the image.
		    anExactFileName = String.format("%sKeyImage%02d%s", "", aKeyImageIndex + 1, "");
		    
		    StringBuilder aKeyImageFileName = new StringBuilder();
		    aKeyImageFileName.append(theDirectoryName).append(File.separator).append(anExactFileName);
		    
		    String extension = "." + theExtension;
		    
		    // Month, day, year, hour (0 to 23), minute and second are written unpadded, so the
		    // suffix changes length. The name is only unique to the second.
		    if (theUserOption == 2 && anExistingFileList.contains(anExactFileName + extension)) {
		    	Date date = new Date();
		    	SimpleDateFormat dateFormatter = new SimpleDateFormat("Mdy_Hms");
		    	String dateAndTime = dateFormatter.format(date);
		    	aKeyImageFileName = new StringBuilder();
		    	aKeyImageFileName.append(theDirectoryName).append(File.separator).append(anExactFileName).append("_").append(dateAndTime);
		    }
		    
		    if (theUserOption == 1) {
		    	// Reset on every pass only for option 1; for all other options it stays false and
		    	// every image is written.
		    	isWriteImage = anExistingFileList.contains(anExactFileName + extension);
		    }
		    
		    if (!isWriteImage) {
		    	
		    	File aKeyImageFile = new File(aKeyImageFileName + extension);
		    	
		    	if (aKeyImageFile != null) {
		    	
			    	
		    		// Load the original image.
		    		
		    		ImageLoadedHandler anImageLoadedHandler = new ImageLoadedForSaveHandler(aKeyImageGenerateJob,
		    				aKeyImageFile, 
		    				getKeyImageSetElement(aKeyImageIndex).getPresentationState(),
		    				getKeyImageSetElement(aKeyImageIndex).getOrginalROI());
		    		
		    		itsStudyManager.loadImage(getKeyImageSetElement(aKeyImageIndex).getImage(), getKeyImageSetElement(aKeyImageIndex).getImageFrameNumber(), anImageLoadedHandler);
			    
			    	// Listed as soon as the load is requested, so unless the caller waits, a
			    	// returned file may not be written yet.
			    	aFileList.add(aKeyImageFile);
			    	
		    	}
				    
		    }
		}
		
		if (isWaitingNeeded) {
			
			// Wait until all images are generated.
			
			synchronized (aKeyImageGenerateJob.itsMonitor) {
			    
			    // The counter is checked while holding the monitor shared with each
			    // ImageLoadedForSaveHandler, so no wait starts after the last image is already
			    // done.
			    if (aKeyImageGenerateJob.itsImagesGenerated < aKeyImageGenerateJob.itsImagesToGenerate) {
				
				try {
				    aKeyImageGenerateJob.itsMonitor.wait();
				} catch (InterruptedException theException) {
				    // On interruption the list is returned without waiting further.
				    itsLogger.error("Interrupted while waiting for images to be generated.", theException);
				}
			    }
			}
		}
		
		return aFileList;
    }
    
    /**
     * Returns a list of secondary capture key image elements related to the original key image
     * with study dependent (local database dependent) <code>theOriginalSopInstanceUID</code>.
     * @param theOriginalSopInstanceUids
     * @return null if no UIDs are given, otherwise the list of matching elements.
     */
    public List<KeyImageSetElement> getRelatedSecondaryCaptureKeyImageFrameCollectionElements(String[] theOriginalSopInstanceUids) {
	
	List<KeyImageSetElement> anImageList = null;
	
	// null for a null or empty array. Otherwise the list is in input order, and UIDs without a
	// match are dropped, so positions need not line up with the input.
	if (theOriginalSopInstanceUids != null && theOriginalSopInstanceUids.length > 0) {
	    
	    anImageList = new ArrayList<KeyImageSetElement>(theOriginalSopInstanceUids.length);
	    
	    for (String anOriginalSopInstanceUid : theOriginalSopInstanceUids) {
		
		KeyImageSetElement anImage = getSecondaryCaptureKeyImage(anOriginalSopInstanceUid);
		
		if (anImage != null) {
		    anImageList.add(anImage);
		}
	    }
	}
	
	return anImageList;
    }

    /**
     * Gets the secondary capture key image that matches the original SOP instance uid if it exists.
     * @param theOrginalSopInstanceUid
     * @return null if the secondary key image is not in the set.
     */
    
    private KeyImageSetElement getSecondaryCaptureKeyImage(String theOrginalSopInstanceUid) {
	
	KeyImageSetElement anImage = null;
	
	// The whole list is scanned, so when several entries match, the last one is returned. UIDs are
	// compared ignoring case.
	for (KeyImageSetElement keyImageImpl : itsEntries) {    
	    if( keyImageImpl != null && keyImageImpl.isSecondaryCapture()){  
		Image image = keyImageImpl.getImage();
		if( image != null
			&& image.getServerIndependentSOPInstanceUID().equalsIgnoreCase(theOrginalSopInstanceUid)) {
		    anImage = keyImageImpl;
		}
	    }
	}
	
	return anImage;
    }
    
    /**
     * Gets the Series Instance UID key images are stored in.
     * @return a newly generated UID if there is no key image associated with the study.
     */
    
    public String getSecondaryCaptureKeyImageSeriesInstanceUid() {
	// Cached after the first call. Otherwise it is taken from the first element of the study's
	// first secondary capture key image set; this needs itsStudySynopsis set.
	if (itsSecondaryCaptureKeyImageSeriesInstanceUid == null) {
	    ImageSet[] keyImageSets = itsStudyManager.getSecondaryCaptureKeyImageSets(itsStudySynopsis.getStudyInstanceUid());
	    if ((keyImageSets != null) && (keyImageSets.length > 0) && (keyImageSets[0].getImageFrameCount() > 0)) {
		ImageSetElement imageSetElement = keyImageSets[0].getImageSetElement(0);
		if ((imageSetElement != null) && (imageSetElement.getImage() != null)) {
		    itsSecondaryCaptureKeyImageSeriesInstanceUid = imageSetElement.getImage().getOwner().getSeriesInstanceUID();
		}
	    }
	}
	// A generated UID is cached too, so later calls keep returning it until key images exist.
	if (itsSecondaryCaptureKeyImageSeriesInstanceUid == null) {
		// Get a new one 
	    itsSecondaryCaptureKeyImageSeriesInstanceUid = MUIDFactoryProxy.getUID();
	}
	return itsSecondaryCaptureKeyImageSeriesInstanceUid;
    }
    
    /**
     * Gets the Series Instance UID key images are stored in.
     *  or <code>null</code> if there is no key images.
     */
    
    private String getSecondaryCaptureKeyImageSeriesInstanceUid(String theStudyInstanceUid) {
	
	// Not cached. Its fallback asks the study's key image manager, which generates a UID when none
	// exists, so null is returned only when there is no such manager.
	String aSeriesInstanceUid = null;
	ImageSet[] aKeyImageSets = itsStudyManager.getSecondaryCaptureKeyImageSets(theStudyInstanceUid);
	if ((aKeyImageSets != null) && (aKeyImageSets.length > 0) && (aKeyImageSets[0].getImageFrameCount() > 0)) {
	    ImageSetElement anImageSetElement = aKeyImageSets[0].getImageSetElement(0);
	    if ((anImageSetElement != null) && (anImageSetElement.getImage() != null)) {
		aSeriesInstanceUid = anImageSetElement.getImage().getOwner().getSeriesInstanceUID();
	    }
	}
	
	if (aSeriesInstanceUid == null) {

		// If no series could be determined from the image set, get it from the key image
		// manager instead.
		
    	KeyImageManager aKeyImageManager = itsStudyManager.getKeyImageManager(theStudyInstanceUid);
    	
		if (aKeyImageManager != null) {
			itsLogger.debug("No Series Instance UID available from the image set...Fetching the Series Instance UID from the key image manager.");
			aSeriesInstanceUid = aKeyImageManager.getSecondaryCaptureKeyImageSeriesInstanceUid();
		}
	}
	
	return aSeriesInstanceUid;
    }
    
    /**
     * Returns a list of secondary capture key images related to the original key image
     * with study dependent (local database dependent) <code>theOriginalSopInstanceUID</code>.
     * @param theOriginalSopInstanceUids
     * @return null if no UIDs are given, otherwise the list of matching images.
     */
    public List<Image> getRelatedSecondaryCaptureKeyImages(String[] theOriginalSopInstanceUids) {
	
	List<Image> anImageList = null;
	List<KeyImageSetElement> aRelatedSecondaryCaptureKeyImageFrameCollectionElements = getRelatedSecondaryCaptureKeyImageFrameCollectionElements(theOriginalSopInstanceUids);
	if (aRelatedSecondaryCaptureKeyImageFrameCollectionElements != null) {
	    anImageList = new ArrayList<Image>(aRelatedSecondaryCaptureKeyImageFrameCollectionElements.size());
	    for (KeyImageSetElement aKeyImageSetElement : aRelatedSecondaryCaptureKeyImageFrameCollectionElements) {
		anImageList.add(aKeyImageSetElement.getImage());
	    }
	}
	return anImageList;
    }
    
    /**
     * Returns the index of the key image with the given UUID.
     * @param theUuid which corresponds to the UUID of the key image to select
     * @return the index of the last matching key image, or -1 if the UUID is not found
     */
    
    private int getKeyImageIndex(String theUuid) {
    	// Returns the index of the last matching entry.
    	int index = -1;
		if (itsEntries != null) { 
			for( Iterator<KeyImageSetElement> it = itsEntries.iterator(); it.hasNext();) {
			    KeyImageSetElement keyImageImpl = it.next();
			    if( StringUtils.equals(keyImageImpl.getUuid(),theUuid)  ) {
			    	index = itsEntries.indexOf(keyImageImpl);
			    }
		    }
		}
		
		return index;
    }
    
    /**
     * Examines pending secondary capture key images to see if they've completed importing.
     * @param imageTransferManager
     * @param pendingScKeyImages
     */
    
    private void processPendingSecondaryCaptureKeyImages(
	    ImageTransferManager imageTransferManager,
	    List<SecondaryCaptureKeyImagePresentationInfo> pendingScKeyImages) {
	
	// Process pending images.
	
	Set<String> updatedStudies = new HashSet<String>();
	Map<String, Series> updatedScSeriesPerStudy = new HashMap<String, Series>();	
	
	for (SecondaryCaptureKeyImagePresentationInfo pendingScKeyImage : pendingScKeyImages) {
	    
	    // Check for SENDING task state to FAILED in case the queue has errored out.
	    
	    if (pendingScKeyImage.getState() == SecondaryCaptureKeyImagePresentationInfo.State.SENDING) {
		
		String queueId = pendingScKeyImage.getQueueID();
		
		if (queueId == null) {
		    
		    itsLogger.warn("Pending SC KI had a null queue id for image " + pendingScKeyImage.getImageSOPInstanceUID());
		    // Without a queue id the transfer can never be checked, so the image is failed at
		    // once.
		    pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.FAILED);
		    updatedStudies.add(pendingScKeyImage.getImageStudyInstanceUID());
		} else {
    		
    		try {
                ImageTransferQueueStatus aQueueEntryStatus = imageTransferManager.getQueueEntryStatus(queueId, pendingScKeyImage.getImageStudyInstanceUID());
                if (aQueueEntryStatus != null) {
                    // Any other status, a null status or a failed status query leaves the image in
                    // SENDING for the next pass.
                    if ("OK".equalsIgnoreCase(aQueueEntryStatus.getStatus())) {
                	// Change state to "Importing".
                	pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING);
                	// The IMPORTING check below runs in the same pass, so an image accepted here
                	// can be completed right away.
                	updatedStudies.add(pendingScKeyImage.getImageStudyInstanceUID());
                    } else if ("ER".equalsIgnoreCase(aQueueEntryStatus.getStatus())) {
                	itsLogger.warn("Pending SC KI encountered an error submitting job with queue id " + queueId + " for image " + pendingScKeyImage.getImageSOPInstanceUID());
                	pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.FAILED);
                	updatedStudies.add(pendingScKeyImage.getImageStudyInstanceUID());
                    }
                }
    		} catch (Exception ex) {
                    itsLogger.warn("Could not obtain queue status for job with queue id " + queueId + " for image " + pendingScKeyImage.getImageSOPInstanceUID());
    		}
    
		}
	    }
	    
	    // Check "Importing" state as it may be import complete.
	    
	    if (pendingScKeyImage.getState() == SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING) {
		
		// Check if the study has updated via the transfer manager.
		
		String aStudyUid = pendingScKeyImage.getImageStudyInstanceUID();
		
		// Check if we've already checked this study.
		
		Series aScSeries = updatedScSeriesPerStudy.get(aStudyUid);

		// A series is cached per study only when found, so a study whose key image series is still
		// missing is queried again for each of its pending images in this run.
		if (aScSeries == null) {
		    StudyInfo studyInfo = itsStudyManager.getStudyInfo(aStudyUid);
		    
		    // Fetch remote study xml not yet fetched atmost once per run.
		    
		    if (studyInfo != null) {
			try {
			    
			    StudyLocator studyLocator = itsStudyManager.getStudyLocator(aStudyUid);
			    
			    if (studyLocator != null) {
				ServerStudyInfoQuery query = new ServerStudyInfoQuery(
					studyLocator.getServerURL(),
					studyLocator.getAuthorizationString(), aStudyUid,
					TorvodorApplicationDirectoryLocator.getImageCachePathFile(), true,
					true);
				StudyInfo studyInfoNew = query.execute();
				studyInfo.merge(studyInfoNew);
				// Released once merged into studyInfo; it is not used afterward.
				studyInfoNew.freeInstance();
			    }
			}
			catch (Exception ex) {
			    itsLogger.error("Couldn't retrieve new study xml for " + aStudyUid + ".", ex);
			    
			}
		    }

		    if ((studyInfo != null)
			    && (studyInfo.getStudy() != null)) {
			aScSeries = studyInfo.getStudy().getSeries(getSecondaryCaptureKeyImageSeriesInstanceUid(aStudyUid));
		    }
		    
		    if (aScSeries != null) {
			updatedScSeriesPerStudy.put(aStudyUid, aScSeries);
		    }
	
		}
		
    		// Check if the SOP instance uid is present within the key image series.
    		
    		Image scImage = aScSeries == null ? null : aScSeries.getImage(pendingScKeyImage.getImageSOPInstanceUID());
    		
    		if (scImage == null) {
    		    itsLogger.info("Secondary capture image " + pendingScKeyImage.getImageSOPInstanceUID() + " has not yet completed its import.");
    		} else {
    		    
    		    itsLogger.info("Secondary capture image " + pendingScKeyImage.getImageSOPInstanceUID() + " has completed importing, completing...");

    		    pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.COMPLETE);
    		    updatedStudies.add(aStudyUid);
    		    
    		    // Un-pend the image and pull it from the placeholder status,
    		    // to the normal key image.
    		    
    		    KeyImageSetElement scKeyImage = KeyImageManager.this.createSecondaryCaptureKeyImage(pendingScKeyImage, scImage);
                // Replacing in place keeps the key image's position in the set. The placeholder is
                // released only when it was found; otherwise the new element is appended at the
                // end.
                int anIndex = itsEntries.indexOf(pendingScKeyImage);  
                if( anIndex >= 0 ){
                	itsEntries.set(anIndex, scKeyImage);
                	pendingScKeyImage.freeInstance();
                }
                else{
                	itsEntries.add(scKeyImage);
                	itsLogger.warn("Could not find placeholder for KO of SC image with UID=" + pendingScKeyImage.getImageSOPInstanceUID());
                }
    		}
	    
	    }
	}
	
	// Notify about key image changes.
	
	for (String aStudy : updatedStudies) {
	    // One UPDATE per study, however many of its images changed in this pass.
	    notifyKeyImageChangeListeners(aStudy, KeyImageChangeEvent.EventType.UPDATE);
	}
    }
    
    /**
     * This method is not supported by the KeyImageManager.
     */
    
    @Override
    public int getIndexOfFrameClosestToPoint(String theFrameOfReferenceUID, ImagePositionRelativeToPatient thePoint) {
	return -1;
    }

    /**
     * This method is not supported by the KeyImageManager.
     */
    
    @Override
    public ArrayList<ReadOnlyImageSet>[] splitAtPositionalSequenceBreaks(int theMinimumSetSize) {
	return null;
    }
    
    /**
     * This method is not supported by the KeyImageManager.
     */
    
    @Override
    public int getImageSubsetNumber() {
	return 0;
    }
    
    public synchronized void saveKODicomObjectsToStudy() {
    	saveKeyObjects(false);
    }
    
    public boolean hasAllKeyImagesLoaded() {
    	if (itsKOManager != null) {
    		// With no key object manager every key image counts as loaded.
    		return !itsKOManager.hasKOMissingRelatedImages() && hasAllKOLoaded;
    	}
    	return true;
    }
    
    public boolean isPRSeriesRelatedToKO(String theSeriesInstanceUID) {
    	// false when there is no key object manager.
    	return itsKOManager != null && itsKOManager.isPRSeriesRelatedToKeyImage(theSeriesInstanceUID);
    }
    
    public boolean isShowAddKeyImageDescriptionDlg() {
    	return itsShowAddKeyImageDescriptionDlg;
    }
    
}
