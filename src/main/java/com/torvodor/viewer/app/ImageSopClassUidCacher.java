package com.torvodor.viewer.app;

import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.DemoFileDICOMInstanceLoadingRequest;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMInstanceClassifier;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Tool for caching SOP Class UIDs for images.
 *
 */
public class ImageSopClassUidCacher extends StudySopClassUidCacher {

	/**
	 * Utility for logging information and errors.
	 */
	private static final Logger itsLogger = Logger.getLogger(ImageSopClassUidCacher.class);

	/**
	 * Validates if the SOP Class UID is image or not.
	 * 
	 * @param theSopClassUidList List of SOP Class UIDs for validation.
	 * 
	 * @return <code>true</code> if all the SOP Class UIDs in the
	 * <code>theSopClassUidList</code> are valid image type SOP Class UIDs
	 * otherwise <code>false</code> if the list is <code>null</code> or empty
	 * or any SOP Class UID is a non-image SOP Class UID.
	 */
	protected boolean validateSopClassUids(final List<String> theSopClassUidList) {
		// Null or empty input is rejected rather than treated as valid.
		if ((theSopClassUidList == null) || theSopClassUidList.isEmpty()) {
			return false;
		}

		for (String aSopClassUid : theSopClassUidList) {
			// The check returns at the first non-image UID, so the whole list is rejected, not
			// filtered.
			if (DICOMInstanceClassifier.isNonImageInstance(aSopClassUid)) {
				itsLogger.warn("Invalid SOP Class UID. Non-image SOP Class UID " +
						aSopClassUid + " requested for image caching.");
				return false;
			}
		}

		return true;
	}

	/**
	 * Requests caching of the image instances headers to the study data model. 
	 */
	protected void cacheInstances() {
		itsStudyDataModel.requestImageHeaderLoading(this);
	}
	
	/**
	 * Waits for the demo file loading to complete.
	 */
	protected void waitForInstanceFileLoadingCompleted() {
		// With no data model there is nothing to wait on.
		if(itsStudyDataModel == null) {
			return;
		}
		itsLogger.debug("Waiting for the demo file loading to complete");
		itsStudyDataModel.waitForDemoFileLoadingCompleted();
	}
	
	/**
	 * Call back when the instance loading was completed at the study data model.
	 * 
	 * @param theRequest The loading request whose loading was completed.
	 * 					 This may be <code>null</code> in certain situations.
	 */
	public void instanceLoadingCompleted(final DICOMInstanceLoadingRequest theRequest) {
		if(theRequest == null) {
			itsLogger.warn("Request is null in the Instance Loading Completed call back");
			return;
		}
		// Only demo file requests carry a study to match; any other request type leaves the
		// completed flag unchanged.
		if(!(theRequest instanceof DemoFileDICOMInstanceLoadingRequest)) {
			itsLogger.warn("Request is not an instance of DemoFileDICOMInstanceLoadingRequest");
			return;
		}
		Study aStudy = ((DemoFileDICOMInstanceLoadingRequest)theRequest).getStudy();
		if(aStudy == null) {
			itsLogger.warn("Study is null in the loading request");
			return;
		}
		// Objects.equals treats two null UIDs as equal. A completion for a different study must
		// not set this model's completed flag.
		if(!Objects.equals(aStudy.getStudyInstanceUID(), itsStudyDataModel.getStudy().getStudyInstanceUID())) {
			itsLogger.warn("Study mismatch in the requested study and the study download");
			return;
		}
		itsLogger.debug("Setting the demo file loading completed flag to true");
		itsStudyDataModel.setDemoFileLoadingCompleted(true);
	}

	
}
