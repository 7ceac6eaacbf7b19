package com.torvodor.viewer.app;

/**
 * Encapsulates a request to open a new study.
 */
public interface OpenStudyRequest {

	/**
	 * Called when opening theStudyUid in theContainer is requested; isPrimary marks the primary
	 * study.
	 */
	public void studyOpenRequestPlaced(ImageViewerContainer theContainer,
			                           String theStudyUid, Object theOptions,
			                           boolean isPrimary);
}
