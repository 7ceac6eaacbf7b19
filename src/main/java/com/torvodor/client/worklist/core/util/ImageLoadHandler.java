/*
 * Loads DICOM images for the viewer and its thumbnails, and reacts when a study's header loading
 * finishes. The constructor builds two ImageLoaderWrapper instances and an MFRequestsManager.
 * Single-frame images go to one of the two loaders, and the other loader is passed along as the
 * coordination list. Images with more than one frame go to the MF requests manager. When a study's
 * demo-file and non-image loading requests have both reported completion, CAD references are
 * looked up and the thumbnail overlay indicators are refreshed on the Swing event thread.
 * dispose() stops the loaders and the MF manager and removes the transfer listener that init()
 * registered.
 */
package com.torvodor.client.worklist.core.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.DemoFileDICOMInstanceLoadingRequest;
import com.torvodor.study.loader.NonImageDICOMInstanceLoadingRequest;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.EventListener;
import com.torvodor.util.StopWatch;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.model.ImageLoaderWrapper;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.util.StudyLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This handler is responsible for loading Image Sets.
 */
public class ImageLoadHandler implements DICOMInstanceLoadingRequest.LoadingCompletedListener,
																 EventListener<ImageTransferEventObject> {

	/**
	 * Constructor.
	 *
	 * @param theStudyManager - study manager object
	 */
	public ImageLoadHandler(StudyManager theStudyManager) {
		// The study manager must be stored before init() runs, because init() hands it to the new
		// MFRequestsManager.
		itsStudyManager = theStudyManager;

		itsThumbnailManager = theStudyManager.getThumbnailManager();
		init();

		// Read once at construction and fixed after that; only loadThumbnailImage consults it, to
		// pick a route for multi-frame thumbnails.
		isStandalone = PreferenceManager.getInstance().getServerConfiguration().isStandaloneMode();
	}

	/**
	 * Returned by loadImageSets; getErrorMessage turns each value into user-facing text.
	 */
	public enum LoadingErrorTypes {
		NO_ERROR,
		NO_FOR_PRESENTATION_FOR_MG,
		NO_STUDY_MODEL_CREATED,
		NO_IMAGE_LOAD_HANDLER
	}

	/**
	 * Built once when the class loads and wrapped as unmodifiable, so it cannot change at runtime.
	 */
	private static Map<LoadingErrorTypes, String> errorMessageMap = createLoadingErrorMap();

	private static Map<LoadingErrorTypes, String> createLoadingErrorMap() {
		Map<LoadingErrorTypes, String> map = new HashMap<>();
		// All four enum constants are mapped, so getErrorMessage gives a non-null string for any
		// non-null code; NO_ERROR yields an empty string.
		map.put(LoadingErrorTypes.NO_ERROR, "");
		map.put(LoadingErrorTypes.NO_FOR_PRESENTATION_FOR_MG, "The MG study contains only 'for processing' images");
		map.put(LoadingErrorTypes.NO_STUDY_MODEL_CREATED, "Internal error");
		map.put(LoadingErrorTypes.NO_IMAGE_LOAD_HANDLER, "Internal error");

		return Collections.unmodifiableMap(map);
	}

	/**
	 * Creates and starts the image loaders and the MF requests manager.
	 */
	private void init() {

		// Times how long it takes to create the loaders; the lap time is logged at info level
		// below.
		StopWatch aStopWatch = new StopWatch("PROFILE: ImageLoadHandler: init() ");
		aStopWatch.start();
		//loads the requested single frame images
		itsLogger.debug("init: creating new image loader");
		itsImageLoader = new ImageLoaderWrapper();
		itsImageLoader.start();

		//used for thumbnail images
		itsLogger.debug("init: creating new background imageLoader");
		itsBackgroundImageLoader = new ImageLoaderWrapper(true);
		itsBackgroundImageLoader.start();

		// Multi-frame requests are routed through this manager instead of through either loader
		// wrapper.
		itsMFRequestsManager = new MFRequestsManager(itsStudyManager);

		itsLogger.info(aStopWatch.formatLapTime("total time imageLoader creations"));
		// The MF loader threads get the same priority as the thread that builds this handler.
		itsMFRequestsManager.setMFLoadersPriority(Thread.currentThread().getPriority());

		// The static ImageTransferManager keeps a reference to this handler until dispose()
		// removes it.
		ImageTransferManager.addListener(this);
	}

	public static String getErrorMessage(LoadingErrorTypes errorCode) {
		// Returns null for a null code, because HashMap.get(null) finds no entry here.
		return errorMessageMap.get(errorCode);
	}

	/**
	 * @see DICOMInstanceLoadingRequest.LoadingCompletedListener
	 */
	@Override public void instanceLoadingCompleted(DICOMInstanceLoadingRequest theRequest) {

		// Demo-file and non-image completions set separate flags on the study model. Whichever one
		// arrives second finds both flags true and triggers the overlay refresh. For example,
		// demo-file completes first: its flag is set, the non-image flag is still false, and
		// nothing is refreshed. Then non-image completes: both flags are true, so the thumbnails
		// are updated. Requests of any other type set no flag.
		Study aStudy = null;
		StudyManagerStudyDataModel aStudyModel = null;

		if (theRequest instanceof DemoFileDICOMInstanceLoadingRequest) {
			aStudy = ((DemoFileDICOMInstanceLoadingRequest) theRequest).getStudy();
			aStudyModel = itsStudyManager.getStudyDataModel(aStudy.getStudyInstanceUID());
			if (aStudyModel != null) {
				aStudyModel.setDemoFileLoadingCompleted(true);
				itsLogger.debug("DemoFileDICOMInstanceLoadingRequest Completed");
			}
		}
		else if (theRequest instanceof NonImageDICOMInstanceLoadingRequest) {
			aStudy = ((NonImageDICOMInstanceLoadingRequest) theRequest).getStudy();
			aStudyModel = itsStudyManager.getStudyDataModel(aStudy.getStudyInstanceUID());
			if (aStudyModel != null) {
				aStudyModel.setNonImageFileLoadingCompleted(true);
				itsLogger.debug("NonImageDICOMInstanceLoadingRequest Completed");
			}
		}

		if (aStudy != null && aStudyModel != null && aStudyModel.isNonImageFileLoadingCompleted() &&
		    aStudyModel.isDemoFileLoadingCompleted()) {

			// The refresh is skipped when the study has no image sets yet (null or empty).
			ImageSet[] imageSets = itsStudyManager.getImageSets(aStudy.getStudyInstanceUID());
			if (imageSets != null && imageSets.length > 0) {
				updateCADOverlayOnThumbnails(aStudy, imageSets);
			}
		}

		// Runs on every path, including request types that set no flag and studies with no data
		// model.
		theRequest.freeInstance();
	}

	/**
	 * Loads image set for a study with specifed Study Instance UID.
	 *
	 * @param theStudyInstanceUID - study with such Study Instance UID the image sets should be loaded
	 * @param theStudyManager - study manager object passed to the study data model
	 *
	 * @return the loading error type, NO_ERROR on success
	 */
	public LoadingErrorTypes loadImageSets(String theStudyInstanceUID, StudyManager theStudyManager) {

		itsLogger.info("loadImageSets: called for " + theStudyInstanceUID);

		// Loads the study first if it is not already available, so this call can be slow.
		StudyManagerStudyDataModel aStudyDataModel = itsStudyManager.loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("loadImageSets: " + theStudyInstanceUID + " " + aStudyDataModel);
		}
		if (aStudyDataModel == null) {
			itsLogger.error("StudyManagerStudyDataModel for study " + theStudyInstanceUID + " is not available");
			return LoadingErrorTypes.NO_STUDY_MODEL_CREATED;
		}

		// The study manager passed as a parameter goes to the data model; the lookup above used
		// the stored one.
		try {
			aStudyDataModel.loadImageSets(theStudyManager);
		}
		catch (StudyManager.NoForPresentationMGImagesException ex) {
			itsLogger.warn("The MG study " + aStudyDataModel.getStudyInstanceUID() + " contains only 'for processing' images");
			return LoadingErrorTypes.NO_FOR_PRESENTATION_FOR_MG;
		}

		return LoadingErrorTypes.NO_ERROR;
	}

	/**
	 * Requests loading of the study's image headers; completion is reported to this handler.
	 *
	 * @param theStudyInstanceUID - study the images of which must be loaded
	 */
	public void requestDemoFileDICOMInstanceLoading(String theStudyInstanceUID) {

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("requestDemoFileDICOMInstanceLoading: ENTER " + theStudyInstanceUID);
		}

		StudyManagerStudyDataModel aStudyDataModel =
				itsStudyManager.loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);

		if (aStudyDataModel == null) {
			itsLogger.error("aStudyDataModel for study " + theStudyInstanceUID + " is not available");
			return;
		}

		// Passing this handler as the listener is what routes completion back to
		// instanceLoadingCompleted and highPriorityLoadingCompleted.
		aStudyDataModel.requestImageHeaderLoading(this);

		itsLogger.debug("Requested loading all demo files");
	}

	/**
	 * Requests loading of the study's non-image headers; completion is reported to this handler.
	 *
	 * @param theStudyInstanceUID - study the non-image objects of which must be loaded
	 */
	public void requestLoadingNonImageDICOMInstance(String theStudyInstanceUID) {

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("requestLoadingNonImageDICOMInstance: ENTER " + theStudyInstanceUID);
		}

		StudyManagerStudyDataModel aStudyDataModel =
				itsStudyManager.loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);

		if (aStudyDataModel == null) {
			itsLogger.error("StudyManagerStudyDataModel for study " + theStudyInstanceUID + " is not available");
			return;
		}

		// Completion of this request later sets the non-image flag in instanceLoadingCompleted.
		aStudyDataModel.requestNonImageHeaderLoading(this);

		itsLogger.debug("Requested loading of non-image object files");
	}

	/**
	 * @see DICOMInstanceLoadingRequest.LoadingCompletedListener
	 */
	@Override public void highPriorityLoadingCompleted(DICOMInstanceLoadingRequest theRequest) {

		Study aStudy = null;
		StudyManagerStudyDataModel aStudyModel = null;

		// Only demo-file requests set the high-priority flag; other request types are ignored
		// here.
		if (theRequest instanceof DemoFileDICOMInstanceLoadingRequest) {
			aStudy = ((DemoFileDICOMInstanceLoadingRequest) theRequest).getStudy();
			aStudyModel = itsStudyManager.getStudyDataModel(aStudy.getStudyInstanceUID());
			if (aStudyModel != null) {
				aStudyModel.setHighPriorityLoadingCompleted(true);
				itsLogger.debug("highPriorityLoadingCompleted notification");
			}
		}
	}

	/**
	 * Synchronized so that two concurrent calls do not dispose the MF manager twice.
	 */
	public synchronized void dispose() {

		ImageTransferManager.removeListener(this);

		if (itsBackgroundImageLoader != null) {
			itsBackgroundImageLoader.disposeAsync();
		}

		if (itsImageLoader != null) {
			itsImageLoader.disposeAsync();
		}

		if (itsMFRequestsManager != null) {
			itsMFRequestsManager.dispose();
			// Nulling the field makes a later unregisterStudyInfo skip the MF manager.
			itsMFRequestsManager = null;
		}
	}

	/**
	 * @param image              - image to load
	 * @param frameNumber        - frame number in MF images
	 * @param studyEventListener - listener to call after image loaded
	 * @param isRequestFrameIndexChange - if the image was requested because of a frame index change
	 */
	public void loadImage(
			Image image, int frameNumber, final ImageRequestListener studyEventListener, boolean isRequestFrameIndexChange) {

		// The owner of the image's owner supplies the study UID, which is used to find the study's
		// locator.
		final String aStudyInstanceUID = image.getOwner().getOwner().getStudyInstanceUID();
		StudyLocator studyLocator = itsStudyManager.getStudyLocator(aStudyInstanceUID);

		// An image with 12 frames takes the MF path; an image with 1 frame goes to the foreground
		// loader below.
		if (image.getNumberOfFrames() > 1) {
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("loadImage " + image.getServerIndependentSOPInstanceUID() + "-" + frameNumber +
						 			" using MF image loaders");
			}

			final SingleFrameImageLoadingRequest.RequestSourceType source =
					isRequestFrameIndexChange ? SingleFrameImageLoadingRequest.RequestSourceType.VIEWER_FRAME_INDEX_CHANGE
											  : SingleFrameImageLoadingRequest.RequestSourceType.VIEWER;

			loadMFImage(image, frameNumber, studyEventListener, source);
			return;
		}

		// Each loader is given the other loader in its coordination list: here it is the
		// background loader, and in loadThumbnailImage it is the foreground one.
		final List<ImageLoaderWrapper> aCoordinationList = new ArrayList<>(1);
		aCoordinationList.add(itsBackgroundImageLoader);

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("loadImage " + image.getServerIndependentSOPInstanceUID() + "-" + frameNumber);
		}

		// The lossless setting is read again on each request, so a change applies to the next
		// image that loads.
		itsImageLoader.loadImage(studyLocator, image, frameNumber, studyEventListener, aCoordinationList, getLossless(), 1);
		// After a single-frame request the MF loaders are marked active; loadMFImage does the
		// reverse and marks the foreground loader active.
		itsMFRequestsManager.setMFImageLoadersAsActive();
	}

	/**
	 * Loads thumbnail images using background image loader
	 *
	 * @param image              - image to load
	 * @param frameNumber        - frame number in MF images
	 * @param studyEventListener - listener to call after image loaded
	 */
	public void loadThumbnailImage(Image image, int frameNumber, final ImageRequestListener studyEventListener) {

		if (image.getNumberOfFrames() > 1) {
			// In standalone mode a thumbnail frame is read directly by the background loader;
			// otherwise it goes through the MF manager tagged as a THUMBNAIL source.
			if (isStandalone) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("loadFrame " + image.getServerIndependentSOPInstanceUID() + "-F" + frameNumber);
				}

				final String aStudyInstanceUID = image.getOwner().getOwner().getStudyInstanceUID();
				StudyLocator studyLocator = itsStudyManager.getStudyLocator(aStudyInstanceUID);
				itsBackgroundImageLoader.loadFrame(studyLocator, image, frameNumber, studyEventListener);
			} else {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("loadMFImage(): " + image.getServerIndependentSOPInstanceUID() + "-F" + frameNumber +
							" using MF image loaders");
				}

				loadMFImage(image, frameNumber, studyEventListener, SingleFrameImageLoadingRequest.RequestSourceType.THUMBNAIL);
			}
		}
		else {
			final String aStudyInstanceUID = image.getOwner().getOwner().getStudyInstanceUID();
			StudyLocator studyLocator = itsStudyManager.getStudyLocator(aStudyInstanceUID);

			final List<ImageLoaderWrapper> aCoordinationList = new ArrayList<>(1);
			aCoordinationList.add(itsImageLoader);

			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("loadImage " + image.getServerIndependentSOPInstanceUID() + "-F" + frameNumber);
			}

			itsBackgroundImageLoader.loadImage(
					studyLocator, image, frameNumber, studyEventListener, aCoordinationList, getLossless(), 1);
		}
	}

	/**
	 * Shared by the viewer path and the thumbnail path; the source type tells the MF manager which
	 * of them made the request.
	 */
	private void loadMFImage(
		Image image, int frameNumber, ImageRequestListener studyEventListener,
		SingleFrameImageLoadingRequest.RequestSourceType sourceType) {
		final String aStudyInstanceUID = image.getOwner().getOwner().getStudyInstanceUID();
		StudyLocator studyLocator = itsStudyManager.getStudyLocator(aStudyInstanceUID);

		final String aServerSopInstanceUID = image.getServerIndependentSOPInstanceUID();
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("loadMFImage image " + aServerSopInstanceUID + " frame " + frameNumber);
		}

		itsMFRequestsManager.loadImage(
			studyLocator, image, frameNumber, studyEventListener,
			getLossless(), 1, sourceType);
		itsImageLoader.setLoaderAsActive();
	}

	public void registerStudyInfo(final StudyInfo theStudyInfo) {
		// Forwards to all three loaders so each one knows the study before it gets requests for
		// it.
		if (itsImageLoader != null) {
			itsImageLoader.registerStudyInfo(theStudyInfo);
		}

		if (itsBackgroundImageLoader != null) {
			itsBackgroundImageLoader.registerStudyInfo(theStudyInfo);
		}

		// Unlike the two loader calls above, this one has no null check.
		itsMFRequestsManager.registerStudyInfo(theStudyInfo);
	}

	public void unregisterStudyInfo(final StudyInfo theStudyInfo) {
		if (itsImageLoader != null) {
			itsImageLoader.unregisterStudyInfo(theStudyInfo);
		}

		if (itsBackgroundImageLoader != null) {
			itsBackgroundImageLoader.unregisterStudyInfo(theStudyInfo);
		}

		// Guarded because dispose() sets this field to null.
		if (itsMFRequestsManager != null) {
			itsMFRequestsManager.unregisterStudyInfo(theStudyInfo);
		}
	}

	@Override public void handleEvent(ImageTransferEventObject theEvent) {
	}

	private static boolean getLossless() {
		// Delegates to a static setting on StudyManager, so the value is shared across all
		// handlers.
		return StudyManager.getLossless();
	}

	private void updateCADOverlayOnThumbnails(final Study theStudy, final ImageSet[] theImageSets) {
		// CAD references are found on the calling thread; only the thumbnail overlay update moves
		// to the Swing thread.
		CADMarkingsUtility.findAllCADSRReferences(theStudy.getOwner());

		Runnable aRunnable = new Runnable() {
			@Override public void run() {
				itsThumbnailManager.updateOverlayIndicators(theStudy, theImageSets);
			}
		};

		// Already on the event thread, the update runs at once; otherwise it is queued and runs
		// later, after this method returns.
		if (SwingUtilities.isEventDispatchThread()) {
			aRunnable.run();
		}
		else {
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	// Accessor methods
	public ImageLoaderWrapper getImageLoaderWrapper() {
		return itsImageLoader;
	}

	public ImageLoaderWrapper getBackgroundImageLoaderWrapper() {
		return itsBackgroundImageLoader;
	}

	public MFRequestsManager getMFRequestsManager() {
		return itsMFRequestsManager;
	}

	public void waitForImageLoaderInActive() throws InterruptedException {
		// Blocks the caller until the foreground loader becomes inactive.
		itsImageLoader.waitForInactive();
	}

	public void setBackGroundLoaderAsActive() {
		if (itsBackgroundImageLoader != null) {
			// Does nothing if the background loader was never created.
			itsBackgroundImageLoader.setLoaderAsActive();
		}
	}

	//
	// Data members
	//
	private StudyManager itsStudyManager;

	/**
	 * Serves thumbnails, and serves as the coordination partner for the foreground loader.
	 */
	private ImageLoaderWrapper itsBackgroundImageLoader;
	/**
	 * Serves the viewer's single-frame requests.
	 */
	private ImageLoaderWrapper itsImageLoader;

	private MFRequestsManager itsMFRequestsManager;

	private ThumbnailManager itsThumbnailManager;

	private static final Logger itsLogger = Logger.getLogger(ImageLoadHandler.class);

	/**
	 * Set from the server configuration in the constructor.
	 */
	private final boolean isStandalone;
}
