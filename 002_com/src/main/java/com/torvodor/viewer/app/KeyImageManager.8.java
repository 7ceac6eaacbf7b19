package com.torvodor.viewer.app;

import com.torvodor.decompression.Renderable;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationState.PresentationMode;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SimpleDICOMOverlay;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.TorvodorEventServiceClient;
import com.torvodor.viewer.remote.client.KeyImageSetServiceClient;
import com.torvodor.viewer.remote.client.RemoteKeyImageSet;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.ViewerEventInfo;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.util.ZoomPanUtilities;
import com.torvodor.viewer.util.ZoomPanUtilities.ZoomPanData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet {
	private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);

	private final StudyManager itsStudyManager;
	private StudySynopsis itsStudySynopsis;

	/**
	 * Counts key images against the total so generateKeyImages can block on itsMonitor until every
	 * index has been produced, or given a null entry.
	 */
	private static class KeyImageGenerateJob {
		public int itsImagesToGenerate = 0;
		public int itsImagesGenerated = 0;
		public final Object itsMonitor = new Object();
	}

	/**
	 * Events are sent only for studies served remotely. A logging failure is written as a warning
	 * and not passed on.
	 */
	private void logKeyImageSetEvent(String theSOPInstanceUID) {
		String aPrimaryStudyInstanceUID = itsStudySynopsis.getStudyInstanceUid();
		StudyLocator aStudyLocator = itsStudyManager.getStudyLocator(aPrimaryStudyInstanceUID);

		if (aStudyLocator != null && !aStudyLocator.isFileURL()) {
			TorvodorEventServiceClient anTorvodorEventServiceClient = WebServiceClientCache.getInstance()
					.getTorvodorEventServiceClient(aStudyLocator.getServerURL());
			ViewerEventInfo aViewerEventInfo = new ViewerEventInfo();

			aViewerEventInfo.setStudyInstanceUid(aPrimaryStudyInstanceUID);
			aViewerEventInfo.setAccession(itsStudySynopsis.getAccessionNumber());
			aViewerEventInfo.setPatientName(itsStudySynopsis.getPatientName());
			aViewerEventInfo.setPatientMRN(itsStudySynopsis.getPatientId());
			aViewerEventInfo.setPtIDIssuer(itsStudySynopsis.getPtIdIssuer());
			aViewerEventInfo.setModality(itsStudySynopsis.getModality());
			aViewerEventInfo.setSopInstanceUid(theSOPInstanceUID);

			try {
				anTorvodorEventServiceClient.logKeyImageSetEvent(aViewerEventInfo);
			} catch (Exception anEventLoggingException) {
				itsLogger.warn("Failure logging set key image event", anEventLoggingException);
			}
		}
	}

	/**
	 * @return false if no recorded key image set for this study
	 */
	private boolean loadFromServer(String theStudyUID) {
		boolean gotFromServer = false;
		KeyImageSetServiceClient aKeyImageClient = getKeyImageSetServiceClient(theStudyUID);
		if (null != aKeyImageClient) {
			long wsStartTime = System.nanoTime();
			RemoteKeyImageSet aKeyImageSet = aKeyImageClient.getDefaultKeyImageSet(theStudyUID);
			itsLogger.debug("WS Profile:Time taken to get the KeyImageSet "
					+ (System.nanoTime() - wsStartTime) * 1E-6 + "ms");
			// With no set on the server this returns false and nothing is cached.
			if (null != aKeyImageSet) {
				readRemoteKeyImageSet(aKeyImageSet);
				gotFromServer = true;
				// we need to know if any of the image studies contained
				// V5 key images:
				if (aKeyImageSet.isConvertedFromV5()) {
					// The V5 flag is keyed by the set's own study UID, which may differ from the
					// requested one.
					itsStudyManager.setContainsV5KeyImages(aKeyImageSet.getStudyInstanceUid(), true);
				}
				// cache the key image set in the study summary
				StudySummary aStudySummary = itsStudyManager.getStudySummary(theStudyUID);
				if (aStudySummary != null) {
					aStudySummary.setKeyImageSet(aKeyImageSet);
				}
			}
		}

		return gotFromServer;
	}

	private KeyImageSetServiceClient getKeyImageSetServiceClient(String studyUID) {
		KeyImageSetServiceClient kiClient = null;

		StudyLocator studyLocator = itsStudyManager.getStudyLocator(studyUID);
		// No client for a missing locator or a file URL, so loadFromServer then returns false.
		if (studyLocator != null && !studyLocator.isFileURL()) {
			String serverURL = studyLocator.getServerURL();
			kiClient = WebServiceClientCache.getInstance().getKeyImageSetServiceClient(serverURL);
		} else {
			if (itsLogger.isInfoEnabled()) {
				itsLogger.info("getKeyImageSetServiceClient: studyLocator is NULL");
			}
		}

		return kiClient;
	}

	public Map<Integer, BufferedImage> generateKeyImages(SeriesKeyImageWindow keyImageWindow,
			boolean includeCollages) {
		Map<Integer, BufferedImage> anImageMap = new HashMap<Integer, BufferedImage>(getImageFrameCount());

		ImageWindow firstWindow = keyImageWindow.getFirstImageWindow();
		final Dimension firstWindowSize = new Dimension(firstWindow.getWidth(), firstWindow.getHeight());
		DICOMOverlay dicomOverlay = null;
		if (keyImageWindow.isDICOMOverlayVisible()) {
			dicomOverlay = firstWindow.getPresentationState().getDICOMOverlay(null);
		}
		final boolean areAnnotationsVisible = keyImageWindow.isAnnotationsVisible();

		final KeyImageGenerateJob aKeyImageGenerateJob = new KeyImageGenerateJob();
		aKeyImageGenerateJob.itsImagesToGenerate = getImageFrameCount();

		int firstKeyImageIndex = keyImageWindow.getCurrentImageFrameIndex();
		int keyImageViewports = keyImageWindow.getLayoutModel().getRows()
				* keyImageWindow.getLayoutModel().getCols();

		// first run through the SECONDARY CAPTURE (SC) key images, which
		// already hold their own buffered image
		for (int aKeyImageIndex = 0; aKeyImageIndex < aKeyImageGenerateJob.itsImagesToGenerate; aKeyImageIndex++) {
			// This pass runs before any image load is started, so no handler can touch the job
			// yet.
			KeyImageSetElement anElement = getKeyImageSetElement(aKeyImageIndex);
			if (anElement instanceof SecondaryCaptureKeyImagePresentationInfo) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Placeholder Key image #" + aKeyImageIndex + " = "
							+ getKeyImageSetElement(aKeyImageIndex).getImage().getSOPInstanceUID());
				}
				SecondaryCaptureKeyImagePresentationInfo anScElement = (SecondaryCaptureKeyImagePresentationInfo) anElement;
				// A skipped collage still gets a null entry and is still counted, so the wait can
				// reach the total.
				if (!includeCollages && anScElement.isCollage()) {
					anImageMap.put(aKeyImageIndex, null);
				} else {
					// scale the captured image to fit the first window, centered
					// on a black background
					BufferedImage aSrcBufferedImage = anScElement.getBufferedImage();
					BufferedImage aDstBufferedImage = new BufferedImage(firstWindowSize.width,
							firstWindowSize.height, aSrcBufferedImage.getType());

					int aSrcWidth = aSrcBufferedImage.getWidth();
					int aSrcHeight = aSrcBufferedImage.getHeight();
					int aDstWidth = aDstBufferedImage.getWidth();
					int aDstHeight = aDstBufferedImage.getHeight();

					float aScaleX = (float) aDstBufferedImage.getWidth()
							/ (float) aSrcBufferedImage.getWidth();
					float aScaleY = (float) aDstBufferedImage.getHeight()
							/ (float) aSrcBufferedImage.getHeight();
					// The smaller ratio keeps the whole capture visible. For example, a 1000x500
					// capture in a 400x400 window: scales 0.4 and 0.8 give 0.4, so it draws
					// 400x200 at offset (0,100).
					float aScale = Math.min(aScaleX, aScaleY);

					int aScaledSrcWidth = (int) (aSrcWidth * aScale);
					int aScaledSrcHeight = (int) (aSrcHeight * aScale);

					Graphics2D graphics = aDstBufferedImage.createGraphics();
					graphics.setPaint(Color.black);
					graphics.fillRect(0, 0, aDstWidth, aDstHeight);
					graphics.drawImage(aSrcBufferedImage, (aDstWidth - aScaledSrcWidth) / 2,
							(aDstHeight - aScaledSrcHeight) / 2, aScaledSrcWidth, aScaledSrcHeight, null);
					graphics.dispose();

					anImageMap.put(aKeyImageIndex, aDstBufferedImage);
				}
				aKeyImageGenerateJob.itsImagesGenerated++;
			}
		}

		// for the remaining key images, use the presentation state of the
		// visible viewport that shows the image, or else derive one for the
		// size of the first window, and load the image asynchronously
		for (int aKeyImageIndex = 0; aKeyImageIndex < aKeyImageGenerateJob.itsImagesToGenerate; aKeyImageIndex++) {
			KeyImageSetElement anElement = getKeyImageSetElement(aKeyImageIndex);
			if (!(anElement instanceof SecondaryCaptureKeyImagePresentationInfo)) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Permanent Key image #" + aKeyImageIndex + " = "
							+ getKeyImageSetElement(aKeyImageIndex).getImage().getSOPInstanceUID());
				}
				Image anImage = anElement.getImage();
				int aFrameNumber = anElement.getImageFrameNumber();

				PresentationState presentationState = null;
				// Only indices shown in the current layout have a viewport. For example, with
				// first index 4 and a 2x2 layout, indices 4..7 map to windows 0..3.
				if (aKeyImageIndex >= firstKeyImageIndex
						&& aKeyImageIndex < firstKeyImageIndex + keyImageViewports) {

					DragAndDropWindow dragAndDropWindow = keyImageWindow.getImageWindowManager().getWindows()[aKeyImageIndex
							- firstKeyImageIndex];

					if (dragAndDropWindow instanceof ImageWindow) {
						presentationState = ((ImageWindow) dragAndDropWindow).getPresentationState();
						if (presentationState != null) {
							// work on a copy so that the viewport's own
							// presentation state is left untouched
							presentationState = presentationState.clone();
						}
					}
				}

				if (presentationState == null) {
					presentationState = temp_createPresentationStateForWindowSize(anElement, firstWindow,
							firstWindowSize);
				}

				// Counted as generated even without an image; otherwise the final wait would never
				// reach the total.
				if (presentationState == null) {
					itsLogger.warn("Could not create presentation state for window.");
					anImageMap.put(aKeyImageIndex, null);
					synchronized (aKeyImageGenerateJob.itsMonitor) {
						aKeyImageGenerateJob.itsImagesGenerated++;
					}
				} else {
					ImageLoadedHandler anImageLoadedHandler;
					// The overlay is turned off explicitly, so a cloned viewport state cannot
					// carry its overlay into the output.
					if (dicomOverlay == null) {
						presentationState.setUseDICOMOverlay(false);
					} else {
						// use a separate overlay rather than the one shown in
						// the viewer
						SimpleDICOMOverlay aSimpleDicomOverlay = dicomOverlay.getSimpleDCICOMOverlays(true,
								anImage.getOwner().getModality(), "KEYIMAGE");
						// Fonts are sized against the screen height, not the window size.
						aSimpleDicomOverlay.adjustOverlayFontViewport(Toolkit.getDefaultToolkit()
								.getScreenSize().height);
						presentationState.setDICOMOverlay(aSimpleDicomOverlay);
						presentationState.setUseDICOMOverlay(true);
					}
					// This handler shares the job, the map and the index with the load. The map
					// entry for this index is left to it.
					anImageLoadedHandler = new ImageLoadedForReturnHandler(includeCollages,
							aKeyImageGenerateJob, anImageMap, aKeyImageIndex, presentationState,
							firstWindowSize, areAnnotationsVisible);
					itsStudyManager.loadImage(anImage, aFrameNumber, anImageLoadedHandler);
				}
			}
		}

		// wait for the operation to complete...
		synchronized (aKeyImageGenerateJob.itsMonitor) {
			// The SECONDARY CAPTURE and failed entries are counted here on this thread; the rest
			// are counted by the handlers through this job. The check shares itsMonitor with the
			// counting in this method. If interrupted, the map is returned with only the entries
			// filled so far.
			if (aKeyImageGenerateJob.itsImagesGenerated < aKeyImageGenerateJob.itsImagesToGenerate) {
				try {
					aKeyImageGenerateJob.itsMonitor.wait();
				} catch (InterruptedException e) {
					itsLogger.error("Interrupted while waiting for images to be generated.", e);
				}
			}
		}

		return anImageMap;
	}

	private PresentationState temp_createPresentationStateForWindowSize(KeyImageSetElement element,
			ImageWindow firstWindow, Dimension windowSize) {
		// get object information from element:
		PresentationState originalPs = element.getPresentationState();
		// A clone, so the element's own state is not changed. When the element has no state this
		// returns null, and the caller records a null image.
		PresentationState ps = (originalPs == null) ? null : originalPs.clone();
		Image image = element.getImage();
		int imageFrameNumber = element.getImageFrameNumber();
		ImageFrame imageFrame = (image == null) ? null : image.getImageFrame(imageFrameNumber);
		Renderable renderable = (imageFrame == null) ? null : imageFrame.getRenderable();
		Series series = (image == null) ? null : image.getOwner();
		Study study = (series == null) ? null : series.getOwner();

		// When any part is missing, the clone is returned with its zoom and pan left as they were.
		if (originalPs == null || image == null || imageFrame == null || renderable == null || study == null) {
			itsLogger.warn("Could not extract needed information.");
		} else {
			// extract the image size and original presentation mode:
			Dimension imageSize = ZoomPanUtilities.getImageSize(renderable.getColumns(),
					renderable.getRows(), originalPs.getRotation());
			PresentationMode originalPresentationMode = originalPs.getPresentationMode();
			double originalZoomFactor = originalPs.getZoomFactor();

			ZoomPanData zoomPanData = null;
			PresentationMode presentationMode = originalPresentationMode;
			// if there is no zoom/pan info, or it is just SCALE_TO_FIT, then
			// the zoom/pan
			// data should be based on the modality.
			if (presentationMode == PresentationMode.SCALE_TO_FIT || originalZoomFactor <= 0.0) {
				// for MG, the default is intelligent, unless it is a non-MG
				// image.
				if (MammoUtils.isModalityMG(study.getSeriesModalities()) && !MammoUtils.isNonMGImage(image)) {
					zoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(imageSize, new Rectangle(
							windowSize));
					presentationMode = PresentationMode.INTELLIGENT;
				}
				// for all other cases, default is SCALE_TO_FIT
				else {
					zoomPanData = temp_getFitToScreenZoomFactor(imageSize, windowSize);
					presentationMode = PresentationMode.SCALE_TO_FIT;
				}
			} else if (originalPresentationMode == PresentationMode.INTELLIGENT) {
				zoomPanData = temp_getBestCenterAndFill(image, imageSize, firstWindow, windowSize);
			} else if (originalPresentationMode == PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM) {
				zoomPanData = temp_getSynchronizedZoomPan(image, imageSize, firstWindow, windowSize);
			} else {
				// try to use last zoom, but clamp if out of range, otherwise use
				// SCALE_TO_FIT
				Rectangle originalWindowSize = element.getOrginalROI();
				int originalPanX = originalPs.getPanX();
				int originalPanY = originalPs.getPanY();
				double originalZoom = originalPs.getZoomFactor();
				if (originalWindowSize != null) {
					float xRatio = ((float) windowSize.width / (float) originalWindowSize.width);
					float yRatio = ((float) windowSize.height / (float) originalWindowSize.height);
					double newPanX = originalPanX * xRatio;
					double newPanY = originalPanY * yRatio;
					float newZoomX = xRatio * (float) originalZoom;
					float newZoomY = yRatio * (float) originalZoom;
					// For example, going from an 800x600 region at zoom 2 to 400x400 gives ratios
					// 0.5 and 0.667, so the new zoom is 1.0.
					float newZoom = Math.min(newZoomX, newZoomY);

					if (newZoom < 0.1) // minimum
					{
						newZoom = 0.1F;
					}

					// With no pan, the old center (400,300) becomes (200,150) at zoom 1, which
					// gives a new pan of (0,50) in the 400x400 window.
					double oldCenterX = originalWindowSize.width / 2.0 - originalPanX;
					double oldCenterY = originalWindowSize.height / 2.0 - originalPanY;

					// now, when you re-multiply through by the new
					// ratio, you must keep the center invariant
					double newCenterX = oldCenterX * newZoom / originalZoom;
					double newCenterY = oldCenterY * newZoom / originalZoom;

					// now find the new pan:
					newPanX = -(newCenterX - windowSize.width / 2.0);
					newPanY = -(newCenterY - windowSize.height / 2.0);

					boolean isValid = PresentationStateUtils.isValidZoomPan(windowSize, (int) newPanX,
							(int) newPanY, newZoom, ps.getDisplaySize());
					if (isValid) {
						zoomPanData = new ZoomPanData(newZoom, (int) newPanX, (int) newPanY, null);
						presentationMode = PresentationMode.MAGNIFY;
					} else {
						zoomPanData = temp_getFitToScreenZoomFactor(imageSize, windowSize);
						presentationMode = PresentationMode.SCALE_TO_FIT;
					}
				} else {
					zoomPanData = temp_getFitToScreenZoomFactor(imageSize, windowSize);
					presentationMode = PresentationMode.SCALE_TO_FIT;
				}
			}
			// set the updated zoom/pan data into the presentation state:
			if (zoomPanData != null) {
				ps.setZoomPan(zoomPanData.getZoom(), zoomPanData.getPanX(), zoomPanData.getPanY(),
						presentationMode);
			} else {
				itsLogger.warn("Could not create zoom/pan data.");
			}
		}

		return ps;
	}

	private ZoomPanUtilities.ZoomPanData temp_getFitToScreenZoomFactor(Dimension imageSize,
			Dimension windowSize) {
		// Fits the whole image and centers it. For example, a 512x512 image in a 400x300 window:
		// ratios 0.781 and 0.586 give zoom 0.586 and a 300x300 image, so panX becomes 49 and panY
		// becomes 0.
		ZoomPanUtilities.ZoomPanData zoomPan = new ZoomPanUtilities.ZoomPanData(1.0, 0, 0, null);

		double widthRatio = (double) windowSize.width / (double) imageSize.width;
		double heightRatio = (double) windowSize.height / (double) imageSize.height;
		double ratio = Math.min(widthRatio, heightRatio);
		zoomPan.setZoom(ratio);
		zoomPan.setPanX(-(int) ((imageSize.width * ratio - windowSize.width) / 2.0 + 0.5));
		zoomPan.setPanY(-(int) ((imageSize.height * ratio - windowSize.height) / 2.0 + 0.5));

		return zoomPan;
	}

	private ZoomPanUtilities.ZoomPanData temp_getBestCenterAndFill(Image image, Dimension imageSize,
			ImageWindow firstWindow, Dimension windowSize) {
		ZoomPanData zoomPan = null;
		try {
			ZoomPanUtilities.ZoomPanData centerAndFillZoomPan = ZoomPanUtilities.getZoomPanCenterAndFill(
					imageSize, new Rectangle(windowSize));
			// Intelligent zoom is used only for MG studies whose tissue detection succeeded.
			// Otherwise MG uses center-and-fill with a fixed pan offset.
			if (MammoUtils.isModalityMG(image.getOwner().getOwner().getSeriesModalities())) {
				if (image.isTissueRegionDetectionSucceded()) {
					zoomPan = ZoomPanUtilities.getZoomPanIntelligent(centerAndFillZoomPan, firstWindow);
				}

				// A zoom of zero or below from the intelligent path is also replaced by the fixed
				// offset.
				if (zoomPan == null || zoomPan.getZoom() <= 0) {
					zoomPan = centerAndFillZoomPan;
					Point pan = new Point();
					IntelligentZoomHandler.findFixedZoomPanoffset((float) zoomPan.getZoom(), firstWindow,
							pan);
					zoomPan.setPanX(pan.x);
					zoomPan.setPanY(pan.y);
				}
			}

			if (zoomPan == null) {
				zoomPan = centerAndFillZoomPan;
			}
		} catch (Throwable t) {
			itsLogger.warn("Unknown Exception in getBestCenterAndFill.", t);
		}

		return zoomPan;
	}
}
