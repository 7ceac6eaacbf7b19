/*
 * Turns a list of OSCStudySummary objects into the seven-column patient study grid and lets
 * callers find rows by their transfer status. The constructor hands the studies and column headers
 * to StudyInfoTableModel, and assignData builds one row per study with the status column set to
 * Pending. getStudyIndicesWithTransferStatus reads that status column back through getValueAt.
 */
package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

import java.util.ArrayList;
import java.util.List;

/**
 * BasicPatientStudyTableModel
 *
 *
 */
public class BasicPatientStudyTableModel extends StudyInfoTableModel {

	private static final long serialVersionUID = -8339360494882635777L;

	/**
	 * These indexes must match the order of columnNames, so reordering one means reordering the
	 * other.
	 */
	public static final int PATIENTNAME_COL_INDEX = 0;
	public static final int PTIDISSUER_COL_INDEX = 1;
	public static final int PATIENTID_COL_INDEX = 2;
	public static final int ACCESSION_COL_INDEX = 3;
	public static final int DATE_TIME_COL_INDEX = 4;
	public static final int PROCEDURE_COL_INDEX = 5;
	public static final int TRANSFER_STATUS_COL_INDEX = 6;

	/**
	 * Only Pending is written in this class.
	 */
	public static final String TRANSFER_STATUS_PENDING = "Pending";
	public static final String TRANSFER_STATUS_SUCCESSFUL = "Successful";
	public static final String TRANSFER_STATUS_FAILED = "Failed";

	private static final String[] columnNames = new String[] {
		"Patient Name", "IPID", "MRN", "Accession",
		"Study Date", "Procedure", "Status" };

    public BasicPatientStudyTableModel(ArrayList<OSCStudySummary> studies) {
		super(studies, columnNames);
	}

    /**
     * Set the initial data in the table
     * @return the elements of the table
     */
	@Override
	protected Object[][] assignData() {

		// A null or empty list gives a 0x0 array instead of any rows.
		if (studies != null && !studies.isEmpty()) {
			int numStudies = studies.size();
			Object[][] tableData = new Object[numStudies][columnNames.length];

			for (int studyIndex = 0; studyIndex < numStudies; studyIndex++) {
				OSCStudySummary currentStudy = studies.get(studyIndex);

				// The patient name is taken directly rather than through assignEmptyStringToNull
				// like the other columns.
				tableData[studyIndex][PATIENTNAME_COL_INDEX] = currentStudy.getDICOMPatientName().getSingleByte().toString(true);
				tableData[studyIndex][PTIDISSUER_COL_INDEX] = assignEmptyStringToNull(currentStudy.getPtIDIssuer());
				tableData[studyIndex][PATIENTID_COL_INDEX] = assignEmptyStringToNull(currentStudy.getPatientID());
				tableData[studyIndex][ACCESSION_COL_INDEX] = assignEmptyStringToNull(currentStudy.getAccessionNumber());
				tableData[studyIndex][DATE_TIME_COL_INDEX] = assignEmptyStringToNull(currentStudy.getStudyDateAndTime().toString());
				tableData[studyIndex][PROCEDURE_COL_INDEX] = assignEmptyStringToNull(currentStudy.getStudyDescription());
				// Every row starts as Pending, whatever the study holds.
				tableData[studyIndex][TRANSFER_STATUS_COL_INDEX] = TRANSFER_STATUS_PENDING;
			}
			return tableData;
		} else {
			return new Object[0][0];
		}
	}

	/**
	 * Get the indices of studies which match (or don't match, based on parameter) the given transfer status.
	 */
	public synchronized List<Integer> getStudyIndicesWithTransferStatus(String transferStatus, boolean match) {
		// The capacity is the row count, the largest list that can result.
		int numRows = this.getRowCount();
		List<Integer> rowIndices = new ArrayList<Integer>(numRows);

		for (int i=0; i < numRows; i++)
		{
			// The status cell is cast to String and equals is called on it, so each status cell
			// must hold a non-null String.
			String currentValue = (String) getValueAt(i, TRANSFER_STATUS_COL_INDEX);
			// For statuses Pending, Failed and Successful with "Successful", match=true gives [2]
			// and match=false gives [0, 1].
			if (match) {
				if (currentValue.equals(transferStatus)) {
					rowIndices.add(i);
				}
			} else {
				if (!currentValue.equals(transferStatus)) {
					rowIndices.add(i);
				}
			}
		}

		return rowIndices;
	}
}
