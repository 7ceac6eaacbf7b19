package com.torvodor.viewer.synth.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row of the study assignment list: the name of a user the study can be assigned to.
 */
public class StudyAssignmentCellDisplayPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel itsTextLbl = new JLabel();

	public StudyAssignmentCellDisplayPanel() {
		super(new BorderLayout());
		itsTextLbl.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(itsTextLbl, BorderLayout.CENTER);
	}

	public JLabel getTextLbl() {
		return itsTextLbl;
	}
}
