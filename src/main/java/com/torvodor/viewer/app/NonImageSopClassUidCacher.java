package com.torvodor.viewer.app;

import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.NonImageDICOMInstanceLoadingRequest;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMInstanceClassifier;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * This class implements loading of all instance files for a particular list of sop class UIDs. This is implemented by using 
 * the NonImageDICOMInstanceLoadingRequest.
 */

public class NonImageSopClassUidCacher extends StudySopClassUidCacher {

	private static final Logger itsLogger = Logger.getLogger(NonImageSopClassUidCacher.class);
	
	/**
	 * This method validates the list of sop class UIDs and returns true if all the sop class UIDs 
	 * belong to non-image type.
	 */
	@Override
	protected boolean validateSopClassUids(List<String> theSopClassUidList) {
		// A null or empty list is rejected. A single image SOP Class UID rejects the whole list,
		// and only the first one found is logged.
		if (theSopClassUidList != null && !theSopClassUidList.isEmpty()) {
			for (String aSopClassUid : theSopClassUidList) {
				if (!DICOMInstanceClassifier.isNonImageInstance(aSopClassUid)) {
					itsLogger.warn("Invalid SOP Class UID. Image SOP Class UID " + aSopClassUid + " requested for non-image caching.");
					return false;
				}
			}
			return true;
		}
		return false;
	}
		
	/**
	 * Queue request to load the instance files for sopclassuids that exist in the request list for caching
	 */
	@Override
	protected void cacheInstances() {
		// This only queues the load. Completion is reported later through
		// instanceLoadingCompleted, which sets the non-image loading flag on the data model.
		itsStudyDataModel.requestNonImageHeaderLoading(this);
	}

	/**
	 * This method overrides the wait method in the superclass(StudySopClassUidCacher) to wait for the non-image file to be loaded. 
	 */
	@Override
	protected void waitForInstanceFileLoadingCompleted() {
		// Without a data model there is nothing to wait on, so this returns at once.
		if (itsStudyDataModel == null) {
			return;
		}
		itsLogger.debug("Waiting for the non-image file loading to complete");
		itsStudyDataModel.waitForNonImageFileLoadingCompleted();	
	}
		
	/**
	 * This method implements behavior when instance loading completes. This method overrides the superclass to retrieve
	 * the study from the request object and verify that this study matches the study of the study data model.
	 */
	@Override
	public void instanceLoadingCompleted(DICOMInstanceLoadingRequest theRequest) {
		
		if (theRequest == null) {
			itsLogger.warn("Request is null in the Instance Loading Completed call back");
			return;
		}
		
		if (!(theRequest instanceof NonImageDICOMInstanceLoadingRequest)) {
			itsLogger.warn("Request is not an instance of NonImageDICOMInstanceLoadingRequest");
			return;			
		}
		
		// The cast is guarded by the instanceof check above. A request without a study ends here
		// without setting the flag.
		Study aStudy = ((NonImageDICOMInstanceLoadingRequest)theRequest).getStudy();		
		if (aStudy == null) {
			itsLogger.warn("Study is null in the loading request");
			return;
		}
		
		// Objects.equals counts two null UIDs as a match. The model's study itself must be
		// non-null here. A completion for any other study leaves the flag unset.
		if (!Objects.equals(aStudy.getStudyInstanceUID(), itsStudyDataModel.getStudy().getStudyInstanceUID())) {
			itsLogger.warn("Study mismatch in the requested study and the study download");
			return;
		}
		
		itsLogger.debug("Setting the non-image file loading completed flag to true");		
		itsStudyDataModel.setNonImageFileLoadingCompleted(true);
		
		// The request is released only on this path, after the flag is set.
		theRequest.freeInstance();
	}
	
}
