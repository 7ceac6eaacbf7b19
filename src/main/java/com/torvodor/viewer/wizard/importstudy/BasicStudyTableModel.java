/*
 * Turns a list of OSCStudySummary objects into a seven-column study grid covering date, MRN,
 * accession, body part, procedure, modality and image count. The constructor passes the studies
 * and column headers to StudyInfoTableModel, and assignData builds one row per study with no
 * transfer status column.
 */
package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

import java.util.ArrayList;

/**
 * BasicStudyTableModel
 *
 *
 */
public class BasicStudyTableModel extends StudyInfoTableModel {

	private static final long serialVersionUID = 1772601125060502625L;

	/**
	 * These indexes must match the order of columnNames.
	 */
	public static final int STUDYDATE_COL_INDEX = 0;
	public static final int MRN_COL_INDEX = 1;
	public static final int ACCESSION_COL_INDEX = 2;
	public static final int BODYPART_COL_INDEX = 3;
	public static final int PROCEDURE_COL_INDEX = 4;
	public static final int MODALITY_COL_INDEX = 5;
	public static final int IMAGES_COL_INDEX = 6;

	private static final String[] columnNames = new String[] {
		"Study Date", "MRN", "Accession",
		"Body Part", "Procedure", "Modality",
		"Images" };

    public BasicStudyTableModel(ArrayList<OSCStudySummary> studies) {
		super(studies, columnNames);
	}

    /**
     * Set the initial data in the table
     * @return the elements of the table
     */
	@Override
	protected Object[][] assignData() {

		// A null or empty list gives a 0x0 array.
		if (studies != null && !studies.isEmpty()) {
			int numStudies = studies.size();
			Object[][] tableData = new Object[numStudies][columnNames.length];

			for (int studyIndex = 0; studyIndex < numStudies; studyIndex++) {
				OSCStudySummary currentStudy = studies.get(studyIndex);
				tableData[studyIndex][STUDYDATE_COL_INDEX] = assignEmptyStringToNull(currentStudy.getStudyDateAndTime().toString());
				tableData[studyIndex][MRN_COL_INDEX] = assignEmptyStringToNull(currentStudy.getPatientID());
				tableData[studyIndex][ACCESSION_COL_INDEX] = assignEmptyStringToNull(currentStudy.getAccessionNumber());
				tableData[studyIndex][BODYPART_COL_INDEX] = assignEmptyStringToNull(currentStudy.getTeachingTag_BodyPart());
				tableData[studyIndex][PROCEDURE_COL_INDEX] = assignEmptyStringToNull(currentStudy.getStudyDescription());
				tableData[studyIndex][MODALITY_COL_INDEX] = assignEmptyStringToNull(currentStudy.getSeriesModalitiesString());
				// The image count is stored as a String, so 12 becomes "12", and it skips
				// assignEmptyStringToNull.
				tableData[studyIndex][IMAGES_COL_INDEX] = "" + currentStudy.getImageCount();
			}
			return tableData;
		} else {
			return new Object[0][0];
		}
	}

}
