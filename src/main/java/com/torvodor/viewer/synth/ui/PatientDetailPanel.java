/*
 * Read-only grid of a patient's details. Each row has a bold-style label from the widget factory
 * and a plain value label. Rows are numbered in the order they are added, and the study count
 * always comes last.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

/**
 * Read-only view of a patient's demographics and the number of the patient's studies, one label
 * and value per row.
 */
public class PatientDetailPanel extends JPanel {

	private static final long serialVersionUID = -5203146367216596520L;

	public PatientDetailPanel(int theNumberOfStudies, ConsolidatedPatientInfo thePatientInfo) {
		super(new GridBagLayout());
		int aRow = 0;
		// With no patient info, only the study count is shown, in row 0.
		if (thePatientInfo != null) {
			// The name passes through the blind reader utility before it is formatted for display.
			addRow(aRow++, "Patient Name:", ClientDisplayUtils.formatDICOMPersonName(
					BlindReaderUIUtilities.applyBlindReader(thePatientInfo.getPatientName(), 0x00100010)));
			addRow(aRow++, "Patient ID:", thePatientInfo.getPatientID());
			addRow(aRow++, "Issuer of Patient ID:", thePatientInfo.getPtidIssuer());
			addRow(aRow++, "Date of Birth:", thePatientInfo.getDateOfBirth());
			addRow(aRow++, "Sex:", thePatientInfo.getSex());
		}
		addRow(aRow, "Number of Studies:", String.valueOf(theNumberOfStudies));
	}

	private void addRow(int theRow, String theLabel, String theValue) {
		add(WidgetFactory.getInstance().getJLabel(theLabel), new GridBagConstraints(0, theRow, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
		// A null value is shown as an empty label. Its weight of 1 gives the value column any
		// extra width.
		add(new JLabel(theValue == null ? "" : theValue), new GridBagConstraints(1, theRow, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 10), 0, 0));
	}
}
