/*
 * Builds the panel shown while a study import runs. It stacks a titled "Transfer Progress" box
 * above a "Study Information" table. The box holds a bar and caption for the current study, a bar
 * and caption for the overall run, and a status label. The constructor builds both parts, which
 * the caller then drives through the plain setters. startImportingStudyPanel must run before
 * endImportingStudyPanel, because the spinner that the end call disposes is only created in the
 * start call.
 */
package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.CustomTableScrollPanel;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.wizard.ImportLocalStudyWizard;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

/**
 * Panel which shows that an export of a study is currently in progress.
 * <P>
 */
public class ExportingStudyPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
    private static final String IMPORTING_TEXT = "Importing Study to Merge PACS";

	private JLabel currentStudyProgressDescription;
	private JProgressBar currentStudyProgress;

	private JLabel overallProgressDescription;
	private JProgressBar overallProgress;
	
	private JLabel overallStatusDescription;
	
	private JPanel progressBarPanel;
	
	private CustomTableScrollPanel studyTablePanel;
	private BasicPatientStudyTableModel studyTableModel;

	private SpinningProgressIndicator itsSpinningProgressIndicator;
	
	/**
	 * Constructor
	 */
	public ExportingStudyPanel(ArrayList<OSCStudySummary> studies) {
		
		// Uses FlowLayout's default horizontal gap; setPreferredSize reads that gap to size the
		// children.
		setLayout(new FlowLayout(FlowLayout.LEFT));	
		
		add(initProgressBarPanel());
		add(initStudyTablePanel(studies));
	}
	
	/**
	 * The null check makes a repeat call return the same panel, so the constructor's single call
	 * builds it only once.
	 */
	private JPanel initProgressBarPanel() {
		if (progressBarPanel == null) {
			progressBarPanel = new JPanel();

			// Style 1 is Font.BOLD, so the title is 12-point bold Dialog.
			progressBarPanel.setBorder(BorderFactory.createTitledBorder(
				null, "Transfer Progress",
				TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
				new java.awt.Font("Dialog", 1, 12)));
			progressBarPanel.setLayout(new GridBagLayout());
			
			GridBagConstraints constraints = new GridBagConstraints();
			// REMAINDER makes each added component end its row, so the five widgets stack in one
			// column.
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			
			// The 20-pixel top inset separates the first bar from the title, and each caption sits
			// flush under its bar with a zero top inset.
			constraints.insets = new Insets(20, 10, 0, 0);
			currentStudyProgress = new JProgressBar();
			currentStudyProgress.setStringPainted(true);
			progressBarPanel.add(currentStudyProgress, constraints);
			
			constraints.insets = new Insets(0, 10, 0, 0);
			currentStudyProgressDescription = new JLabel();
			currentStudyProgressDescription.setFont(new java.awt.Font("MS Sans Serif", 1, 11));
			progressBarPanel.add(currentStudyProgressDescription, constraints);
			
			constraints.insets = new Insets(10, 10, 0, 0);
			overallProgress = new JProgressBar();
			overallProgress.setStringPainted(true);
			progressBarPanel.add(overallProgress, constraints);
			
			constraints.insets = new Insets(0, 10, 0, 0);
			overallProgressDescription = new JLabel();
			overallProgressDescription.setFont(new java.awt.Font("MS Sans Serif", 1, 11));
			progressBarPanel.add(overallProgressDescription, constraints);

			constraints.insets = new Insets(20, 10, 0, 0);
			overallStatusDescription = new JLabel();
			overallStatusDescription.setFont(new java.awt.Font("MS Sans Serif", 1, 11));
			progressBarPanel.add(overallStatusDescription, constraints);
			
			constraints.insets = new Insets(0, 10, 0, 0);
			// The empty trailing panel takes all extra height through weighty 1.0, which keeps the
			// rows above pinned to the top-left.
			constraints.gridheight = GridBagConstraints.REMAINDER;
			constraints.weighty = 1.0;
			progressBarPanel.add(new JPanel(), constraints);	
		}
		
		return progressBarPanel;
	}
	
	/**
	 * The hidden columns are looked up by header text, so "Accession" and "IPID" must match the
	 * model's column names.
	 */
	private JPanel initStudyTablePanel(ArrayList<OSCStudySummary> studies) {
		if (studyTablePanel == null) {
            studyTableModel = new BasicPatientStudyTableModel(studies);
			studyTablePanel = new CustomTableScrollPanel("Study Information", true, studyTableModel);
	   		if (!ImportLocalStudyWizard.displayAccessionInformation()) {
					ImportLocalStudyWizard.hideTableColumn(studyTablePanel.getTable(), "Accession");
			}
			if (!ImportLocalStudyWizard.displayIPIDInformation()) {
				ImportLocalStudyWizard.hideTableColumn(studyTablePanel.getTable(), "IPID");		
			}
		}
		
		return studyTablePanel;
	}
	
	/**
	 * @see java.awt.Component#setPreferredSize(java.awt.Dimension)
	 */
	@Override
	public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
        // Ten horizontal gaps are taken off the width. With the default gap of 5 and a width of
        // 700, panelWidth is 650, each bar is 325 by 10, the progress box is 650 by 200 and the
        // table is 650 by 300.
        int panelWidth = preferredSize.width - (((FlowLayout)getLayout()).getHgap() * 10);
        
        // This dereferences components made in the constructor, so it relies on the constructor
        // having finished.
        currentStudyProgress.setPreferredSize(new Dimension(panelWidth / 2, 10));
        overallProgress.setPreferredSize(new Dimension(panelWidth / 2, 10));
        progressBarPanel.setPreferredSize(new Dimension(panelWidth, 200));
        
        studyTablePanel.setPreferredSize(new Dimension(panelWidth, 300));
        
        // validate re-lays out the children so the new sizes take effect at once.
        validate();
	}
	
	public void startImportingStudyPanel() {
		//display something that notifies the user that we are still proceeding forward
		itsSpinningProgressIndicator = new SpinningProgressIndicator(this, IMPORTING_TEXT);
	}
	
    public void endImportingStudyPanel() {
		//remove the spinning progress indicator
    	itsSpinningProgressIndicator.dispose();
    }
	
	protected CustomTableScrollPanel getStudyTablePanel() {
		return studyTablePanel;
	}

	protected BasicPatientStudyTableModel getStudyTableModel() {
		return studyTableModel;
	}
	
	public void setCurrentStudyProgressText(String text) {
		
		currentStudyProgressDescription.setText(text);	
	}
	
	public void setCurrentStudyProgressValue(int value) {
		
		currentStudyProgress.setValue(value);
	}
	
	public void setOverallProgressText(String text) {
		
		overallProgressDescription.setText(text);	
	}
	
	public void setOverallProgressValue(int value) {
		
		overallProgress.setValue(value);
	}
	
	public void setOverallStatusText(String text) {
		
		overallStatusDescription.setText(text);	
	}
	
	public void setOverallStatusVisible(boolean visible) {
		
		overallStatusDescription.setVisible(visible);	
	}
	
}
