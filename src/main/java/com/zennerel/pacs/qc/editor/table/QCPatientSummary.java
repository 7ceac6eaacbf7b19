package com.zennerel.pacs.qc.editor.table;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.Thumbnail;

import javax.swing.ImageIcon;

/**
 * *This class helps to load the table views with QC study related information and is in memory only
 * while displaying the table.
 * 
 */
public class QCPatientSummary {

	private Patient itsPatient;

	private Boolean itsDataSelection = false;

	private ImageIcon itsSeriesThumbnailIcon;

	private QCTableThumbnail itsThumbnail;

	/**
	 * Constructor
	 * 
	 * @param thePatient
	 *            Patient
	 * @param theLoadThumbnailFlag
	 *            Load Thumbnail flag
	 */
	public QCPatientSummary(Patient thePatient, boolean theLoadThumbnailFlag) {
		itsPatient = thePatient;
	}

	/**
	 * Gets selected data
	 * 
	 * @return Data selection flag
	 */
	public Boolean getDataSelection() {
		return itsDataSelection;
	}

	/**
	 * Sets selected data
	 * 
	 * @param theDataSelection
	 *            Data selection flag
	 */
	public void setDataSelection(Boolean theDataSelection) {
		itsDataSelection = theDataSelection;
	}

	/**
	 * Get the Study
	 * 
	 * @return study Study
	 */
	public Study getStudy() {
		if (itsPatient.getOwner() != null) {
			return itsPatient.getOwner().getStudy();
		}
		return null;
	}

	/**
	 * Get the QC Editor Study
	 * 
	 * @return QCEditorStudy Study
	 */
	public QCEditorStudy getQCEditorStudy() {
		// A new QCEditorStudy wrapper is made on every call, so two calls never return the same
		// instance. Null when the patient has no owner.
		QCEditorStudy qcStudy = null;
		if (itsPatient.getOwner() != null) {
			qcStudy = new QCEditorStudy(itsPatient.getOwner().getStudy());
		}
		return qcStudy;
	}

	/**
	 * Gets the patient.
	 * 
	 * @return
	 */
	public Patient getPatient() {
		return itsPatient;
	}

	/**
	 * *Returns the Study Instance Uid
	 * 
	 * @return Study InsUID
	 */
	public String getStudyInstanceUID() {
		// Requires the patient to have an owner, since getStudy returns null without one.
		return getStudy().getStudyInstanceUID();
	}

	/**
	 * Get the Series thumbnails
	 * 
	 * @return Thumbnail of Series
	 */
	public ImageIcon getThumbnailIcon() {
		return itsSeriesThumbnailIcon;
	}

	public void setSeriesThumbnail(Thumbnail theThumbnail) {
		// A fresh QCTableThumbnail each time, with an empty rendering string so no overlay text is
		// drawn. The icon is scaled to 64x64.
		itsThumbnail = new QCTableThumbnail();
		itsThumbnail.setRenderingString("");
		itsThumbnail.setThumbnail(theThumbnail);
		itsSeriesThumbnailIcon = new ImageIcon(itsThumbnail.getScaledInstance(64, 64, true));
	}

}
