/*
 * Handles each image that arrives for a mask save. It looks up the image's presentation state in
 * the study IPS and queues a background task. That task renders the frame as a masked image into a
 * new QC series and records the per-instance QC result. It then refreshes the QC editor progress
 * bar and frees the grabbed image, frame and renderer. Under the shared save monitor it counts the
 * finished frame and wakes the waiter once the count reaches the total. When the QC operation has
 * no pending instances left, the editor panel is told the operation completed.
 */
package com.torvodor.viewer.model;

import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.viewer.ViewPortAnnotationMaskException;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.service.QCParams;
import com.zennerel.pacs.qc.core.QCEventLogUtil;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCOperationDetails;
import com.zennerel.pacs.qc.core.util.QCOperationInstanceDetail;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

import org.apache.log4j.Logger;

/**
 * This class performs saving of mask image for this image viewer instance.
 */
public class SaveMaskImageRequestListener extends SaveImageRequestListener {

	private final static Logger itsLogger = Logger.getLogger(SaveMaskImageRequestListener.class);

	/**
	 * Typed reference to the request, used for the mask-only queries: new series UID and number,
	 * QC operation details, overlay and annotation flags, and the target viewer container.
	 */
	private final SaveMaskImageRequest saveMaskImageRequest;

	/**
	 * Constructor.
	 * 
	 * @param saveMaskImageRequest -  existing SaveMaskImageRequest
	 */
	public SaveMaskImageRequestListener(SaveMaskImageRequest saveMaskImageRequest) {
		super(saveMaskImageRequest);
		this.saveMaskImageRequest = saveMaskImageRequest;
	}

	/**
	 * This method is called by ImageRequestHandler when a requested image
	 * has been received.
	 */
	@Override
	public void updated(StudyEvent theEvent) {
		// Any failure here, including the null checks below, is only logged, so the caller never
		// sees an exception and no save task is queued for that event.
		try {
			// event type 1: image data received
			if (theEvent.getType() == 1) {
				// A DICOM instance that is not an Image becomes null and is rejected by the next
				// check.
				final Image anImage = (theEvent.getDICOMInstance() instanceof Image) ? (Image) theEvent
						.getDICOMInstance() : null;
				final ImageFrame anImageFrame = theEvent.getImageFrame();
				if (anImage == null) {
					throw new ViewPortAnnotationMaskException(" anImage is null");
				}
				if (anImageFrame == null) {
					throw new ViewPortAnnotationMaskException(" anImageFrame is null");
				}
				// With no study IPS the event is ignored and nothing is queued.
				if ((itsStudyIPS != null)) {
					// Both are grabbed here and freed by the queued task, either in its finally
					// block or in its cancelled branch.
					anImage.grabInstance();
					anImageFrame.grabInstance();
					final String sourceSeriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
					// The IPS is found in two steps: by series UID, then by SOP instance UID plus
					// frame number. A missing result at either step ends in the outer catch.
					final SeriesIPS aSeriesIPS = itsStudyIPS.getSeriesIps(sourceSeriesInstanceUID);
					if(aSeriesIPS==null) throw new Exception("aSeriesIPS == null for " +
							sourceSeriesInstanceUID);
					final String sourceSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
					final ImageFrameIPS anImageIPS = aSeriesIPS.getImageFrameIps(
							sourceSOPInstanceUID, anImageFrame.getFrameNumber());
					if(anImageIPS==null) throw new Exception("anImageIPS == null for " + sourceSOPInstanceUID);
					// The final locals are captured so that rendering and saving run through
					// submitTask rather than inside updated.
					final Runnable aRunnable = new Runnable(){
						public void run(){
							saveMaskImage(anImage, anImageFrame, anImageIPS, sourceSOPInstanceUID, sourceSeriesInstanceUID);
						}
					};
					submitTask(aRunnable);
				}
			}
		} catch (Exception anException) {
			itsLogger.error("Caught unhandled exception from ImageRequestHandler", anException);
		}
	}

	/**
	 * Do actual saving of current mask image.
	 * @param theImage -
	 * @param theImageFrame -
	 * @param theImageIPS -
	 * @param theSourceSOPInstanceUID -
	 * @param thesourceSeriesInstanceUID -
	 */
	private void saveMaskImage(Image theImage, ImageFrame theImageFrame,
			ImageFrameIPS theImageIPS, String theSourceSOPInstanceUID, String thesourceSeriesInstanceUID) {
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("Image loaded for QC MASK : " + theImage.getServerIndependentSOPInstanceUID());
		}
		
		//Since we are saving the image from QC Editor window, lets get the reference of underlying panel.
		//then we will get QCButtonPanel from editor window and updateProgressBar.
		QCEditorWindowPanel qcEditorPanel = 
			saveMaskImageRequest.getImageViewerContainerForMaskImage().getImageViewerContentPane().getQCEditorWindowPanel();
		
		// Without an editor panel none of the steps below run, including the frees and the frame
		// count.
		if(qcEditorPanel != null){

			ViewerFileRenderer aRenderer = null;
			final QCOperationDetails qcOperationDetails = saveMaskImageRequest.getQCOperationDetails();

			// Cancellation is checked as each frame is processed, so frames that arrive after a
			// cancel skip rendering.
			if(!qcEditorPanel.getQCOperationStatusMonitorManager().isCancelledCurrentQCOperation()){
				try {

					// The new series UID and number are looked up by source series. Each frame
					// gets its own fresh SOP instance UID.
					final String newQCSeriesInstanceUID = saveMaskImageRequest.getNewSeriesInstanceUID(thesourceSeriesInstanceUID);
					final String newSopInstanceUID = MUIDFactoryProxy.getUID();
					final int newSeriesNumber = saveMaskImageRequest.getNewSeriesNumber(thesourceSeriesInstanceUID);

					PresentationState aPSObject = theImageIPS.getPresentationState();
					// If the window level of a grayscale presentation state is not initialized yet,
					// initialize the presentation state before rendering
					if ((aPSObject instanceof GrayscalePresentationState) && !aPSObject.getWindowLevel().isInitialized()) {
						initializeIPS(theImage, theImageFrame, aPSObject);
					}
					// The renderer takes all its overlay, annotation and US region visibility
					// flags from the request before saving.
					aRenderer = new ViewerFileRenderer(theImage, theImageFrame, 
							aPSObject, saveMaskImageRequest.isIncludeDICOMOverlay());
					aRenderer.setAnnotationVisible(saveMaskImageRequest.isIncludeAnnotiations());
					aRenderer.setDICOM6000OverlayVisible(saveMaskImageRequest.isIncludeDICOM6000Overlay());
					aRenderer.setUSRegionsVisible(saveMaskImageRequest.isIncludeUSRegionMeasurement());
					aRenderer.setDoDICOMOverlayFlag(saveMaskImageRequest.isIncludeDICOMOverlay());

					// If viewport annotations were saved with the request, use those
					if (saveMaskImageRequest instanceof QCSeriesWindowManager.SaveMaskImageRequestImpl){
						aRenderer.setViewPortAnnotations(((QCSeriesWindowManager.SaveMaskImageRequestImpl)saveMaskImageRequest).getViewportAnnotations());
					}

					// A save that throws is treated like one that returns null or an empty job ID.
					String aInstanceJobQID = null;
					try{
						aInstanceJobQID = aRenderer.saveMaskedImage(newSeriesNumber, newQCSeriesInstanceUID, saveMaskImageRequest, newSopInstanceUID);
					} catch(Exception exp){
						aInstanceJobQID = null;
					}

					// A null or empty job ID gives FAILED. Any non-empty ID gives IN_PROGRESS,
					// since the save job has been queued but not finished.
					final QCOperationConstants.QCOperationStatus currentInstanceQCOpeartionStatus = 
						StringUtils.isNullOrEmpty(aInstanceJobQID) ? 
								QCOperationConstants.QCOperationStatus.FAILED : 
									QCOperationConstants.QCOperationStatus.IN_PROGRESS;

					QCOperationInstanceDetail qcOperationInstanceDetail = new QCOperationInstanceDetail(newSopInstanceUID,
							theSourceSOPInstanceUID, newQCSeriesInstanceUID, thesourceSeriesInstanceUID, aInstanceJobQID, 
							currentInstanceQCOpeartionStatus);

					// Only failed instances are logged as mask events here, with the study, the
					// instance detail as XML and the user comments.
					if(currentInstanceQCOpeartionStatus == QCOperationConstants.QCOperationStatus.FAILED){
						//Log Failure of Mask Image ..
						QCEventLogUtil.logMaskFailedEvent(QCParams.getInstance().getSessionId()
								, qcOperationDetails.getStudy(),
								qcOperationInstanceDetail.toXML(),
								qcOperationDetails.getUserComments(), 
								"Image"
								);
					}

					// Tracking is updated before the progress bar so the bar already includes this
					// instance.
					qcOperationDetails.updateTrackInstance(qcOperationInstanceDetail); //Update the tracking..

					QCButtonPanel qcButtonPanel = qcEditorPanel.getQCButtonPanel();
					qcButtonPanel.updateProgressBar(qcOperationDetails);


				} catch (Exception anException) {
					// Errors in setup or tracking are logged at info level. The finally block
					// still frees the objects and counts the frame.
					itsLogger.info(anException.getMessage(), anException);
				} finally {
					if (aRenderer != null) {
						aRenderer.freeInstance();
					}
					if (theImage != null) {
						theImage.freeInstance();
					}
					if (theImageFrame != null) {
						theImageFrame.freeInstance();
					}
					// The increment and completion check share itsSaveImageMonitor with the
					// waiting thread. For example, with 3 frames, the third increment makes the
					// count equal 3, sets itsAllImagesSaved and notifies.
					synchronized (itsSaveImageMonitor) {
						itsSavedImageFrameCount++;
						if (itsSavedImageFrameCount == itsTotalImageFrameCount) {
							itsAllImagesSaved = true;
							itsSaveImageMonitor.notify();
						}
					}

					saveMaskImageRequest.updateSaveProgress(itsSavedImageFrameCount, itsTotalImageFrameCount);

					// Completion of the QC operation depends on its pending count, not on the
					// frame counter. The panel is fetched again and null-checked before it is
					// notified.
					if(qcOperationDetails.getPendingCount()==0){
						final QCEditorWindowPanel qcEditorWindowPanel = 
							saveMaskImageRequest.getImageViewerContainerForMaskImage().getImageViewerContentPane().getQCEditorWindowPanel();
						if(qcEditorWindowPanel!=null){
							qcEditorWindowPanel.doOnQCOperationCompleted(saveMaskImageRequest.getQCOperationDetails());
						}
					}
				}
			} else {
				//current QC operation is marked as cancelled. need to update QCButtonPanel status..
				qcOperationDetails.setQCOperationStatus(QCOperationConstants.QCOperationStatus.CANCELLED);
				// The whole operation is marked CANCELLED and the bar refreshed, then the grabbed
				// image and frame are freed.
				QCButtonPanel qcButtonPanel = qcEditorPanel.getQCButtonPanel();
				qcButtonPanel.updateProgressBar(qcOperationDetails);
				theImage.freeInstance();
				theImageFrame.freeInstance();
			}

		} //null check ends here.
	}
}
