/*
 * Adds to a save image request a new series UID and number for each source series UID, a viewer
 * container and QC operation details.
 */
package com.torvodor.viewer.model;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.zennerel.pacs.qc.core.util.QCOperationDetails;

public interface SaveMaskImageRequest extends SaveImageRequest {
	public String getNewSeriesInstanceUID(String theSeriesInstanceUID);

	public ImageViewerContainer getImageViewerContainerForMaskImage();

	public int getNewSeriesNumber(String theSeriesInstanceUID);
	
	public QCOperationDetails getQCOperationDetails();
}
