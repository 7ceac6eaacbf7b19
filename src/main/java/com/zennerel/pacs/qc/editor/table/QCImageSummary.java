/*
 * Holds the data for one instance row of the QC table: the DICOM instance, a selection flag and
 * its thumbnail icon. The thumbnail starts as the shared 64x64 loading placeholder.
 * setThumbnailIcon replaces it with the real thumbnail and stores a 64x64 scaled icon, with a
 * frame-count string for multi-frame images. dispose frees the instance and any thumbnail other
 * than the placeholder.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.Thumbnail;

import javax.swing.ImageIcon;

public class QCImageSummary {

	private boolean itsDataSelection;
	private DICOMInstance itsDICOMInstance;

	private QCTableThumbnail itsThumbnailImage = new QCTableThumbnail();
	/**
	 * Shown until setThumbnailIcon supplies a real thumbnail. dispose frees the current thumbnail
	 * unless it is this shared one.
	 */
	protected static final Thumbnail LOADING_THUMBNAIL = new Thumbnail(64, 64,
			Thumbnail.ThumbnailStatus.LOADING, false);
	/**
	 * Stays null until setThumbnailIcon is called, so getThumbnailIcon returns null before then.
	 */
	private ImageIcon itsImageIcon;

	public QCImageSummary(DICOMInstance theInstance) {
		itsDICOMInstance = theInstance;
		itsDataSelection = false;
		itsThumbnailImage.setThumbnail(LOADING_THUMBNAIL);
	}

	public boolean getDataSelection() {
		return itsDataSelection;
	}

	public void setDataSelection(boolean theSelection) {
		itsDataSelection = theSelection;
	}

	public Image getImage() {
		// Returns null for instances that are not images.
		return ((itsDICOMInstance instanceof Image) ? (Image) itsDICOMInstance
				: null);
	}

	public DICOMInstance getDicomInstance() {
		return itsDICOMInstance;
	}

	public void setThumbnailIcon(Thumbnail theImageIcon) {
		// The frame-count string is set on the thumbnail wrapper before the new thumbnail, and the
		// scaled icon is built after both are in place.
		itsThumbnailImage.setRenderingString(getRenderingString());
		itsThumbnailImage.setThumbnail(theImageIcon);
		itsImageIcon = new ImageIcon(itsThumbnailImage.getScaledInstance(
				64, 64, true));
	}

	private String getRenderingString() {
		if (itsDICOMInstance instanceof Image) {
			// Example: a 12-frame image gives "12" followed by two spaces; a single-frame image or
			// a non-image instance gives an empty string.
			return ((Image) itsDICOMInstance).getNumberOfFrames() > 1 ? ((Image) itsDICOMInstance)
					.getNumberOfFrames() + "  " : "";
		}
		return "";
	}

	public ImageIcon getThumbnailIcon() {
		return itsImageIcon;
	}

	public String getServerIndependentSOPInstanceUID() {
		return itsDICOMInstance.getServerIndependentSOPInstanceUID();
	}

	public void dispose() {
		itsDICOMInstance.freeInstance();
		// Identity check: the shared placeholder is never freed, since every row shares that one
		// object.
		if (itsThumbnailImage.getThumbnail() != LOADING_THUMBNAIL) {
			itsThumbnailImage.getThumbnail().freeInstance();
		}
	}
}
