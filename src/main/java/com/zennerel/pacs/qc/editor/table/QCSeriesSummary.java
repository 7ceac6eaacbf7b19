package com.zennerel.pacs.qc.editor.table;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailManager;

import javax.swing.ImageIcon;

/**
 * This class is used as an object for the series data model of the Study QC Table Model.
 * 
 */
public class QCSeriesSummary {

	private Series itsSeries;
	private Boolean itsDataSelection = false;
	/**
	 * One QCTableThumbnail per summary, reused by every setThumbnail call.
	 */
	private QCTableThumbnail itsImage = new QCTableThumbnail();
	private ImageIcon itsImageIcon;

	public void setThumbnail(Thumbnail theImage) {
		// The overlay text is the series image count plus two spaces, e.g. 12 images gives "12  ".
		itsImage.setRenderingString(getRenderingString());
		itsImage.setThumbnail(theImage);
		itsImageIcon = new ImageIcon(itsImage.getScaledInstance(64, 64, true));
	}

	private String getRenderingString() {
		return itsSeries.getImageCount() + "  ";
	}

	/**
	 * constructor
	 * 
	 * @param theSeries
	 *            Series
	 */
	public QCSeriesSummary(Series theSeries) {
		itsSeries = theSeries;
	}

	/**
	 * returns selected data
	 * 
	 * @return Selection flag
	 */
	public Boolean isDataSelected() {
		return itsDataSelection;
	}

	/**
	 * Sets dataSelection flag status
	 * 
	 * @param theDataSelection
	 *            Data selection flag
	 */
	public void setDataSelection(Boolean theDataSelection) {
		itsDataSelection = theDataSelection;
	}

	/**
	 * Returns series
	 * 
	 * @return Series
	 */
	public Series getSeries() {
		return itsSeries;
	}

	/**
	 * Returns thumbnail image
	 * 
	 * @return Thumbnail image
	 */
	public ImageIcon getThumbnailImage() {
		return itsImageIcon;
	}

	/**
	 * Returns series instance UID
	 * 
	 * @return SeriesInstanceUID
	 */
	public String getSeriesInstanceUID() {
		return itsSeries.getSeriesInstanceUID();
	}

	/**
	 * is this is a thumbnail of the Series
	 * 
	 * @param theSOPInsUID
	 *            SOP instance UID
	 * @return true if found
	 */
	protected boolean isThumbnailImage(String theSOPInsUID) {
		// True only when the UID, ignoring case, is the image ThumbnailManager picks for this
		// series' thumbnail. A null or empty UID, or no such image, gives false.
		if (!StringUtils.isNullOrEmpty(theSOPInsUID)) {
			Image thumbnailImage = ThumbnailManager.getOriginalImageForThumbnailCreation(getSeries());
			if (thumbnailImage != null) {
				return theSOPInsUID.equalsIgnoreCase(thumbnailImage.getServerIndependentSOPInstanceUID());
			}
		}
		return false;
	}

	/**
	 * Disposes this instance by freeing the series and the Thumbnail Object
	 */
	public void dispose() {
		// Frees both the series and the held thumbnail. Neither should be used afterwards.
		itsSeries.freeInstance();
		itsImage.getThumbnail().freeInstance();
	}

	/**
	 * gets the Data Selection
	 * 
	 * @return True if selected
	 */
	public Boolean getDataSelection() {
		return itsDataSelection;
	}
}
