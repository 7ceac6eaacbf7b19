package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.AddendumTableModel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JScrollPane;

/**
 * AddendumsPanel - This is the class that lists the addendums available for the document.
 */
public class AddendumsPanel extends ExpandPanel {
	
	private static final long serialVersionUID = 1L;
	
	/** The its scroll pane. */
	private JScrollPane itsScrollPane;
	
	/** The its table. */
	private AddendumTable itsTable;

	/** The is valid addendum. */
	private boolean isValidAddendum = false;
	
	/**
	 * Instantiates a new addendums panel.
	 * 
	 * @param thePatientID the the patient id
	 * @param theAccession the the accession
	 * @param theStudyInstanceUID the the study instance uid
	 */
	public AddendumsPanel(final String thePatientID, final String theAccession, final String theStudyInstanceUID) {
		super("Addendums", true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56),
				new Color(56, 56, 56), new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
		initGUI(thePatientID, theAccession, theStudyInstanceUID);
	}

	/**
	 * InitGUI() this method is responsible for GUI initialization.
	 * 
	 * @param thePatientID the the patient id
	 * @param theAccession the the accession
	 * @param theStudyInstanceUID the the study instance uid
	 */
	private void initGUI(final String thePatientID, final String theAccession, final String theStudyInstanceUID) {
		getContentPane().setLayout(new GridLayout(1, 1));
		// Fixes the preferred size of the content area at 600 by 150 pixels, whatever the number
		// of rows.
		getContentPane().setPreferredSize(new Dimension(600, 150));
		getContentPane().add(getScrollPane(thePatientID, theAccession, theStudyInstanceUID));
	}
	
	
	/**
	 * Gets the scroll pane.
	 * 
	 * @param thePatientID the the patient id
	 * @param theAccession the the accession
	 * @param theStudyInstanceUID the the study instance uid
	 * @return the scroll pane
	 */
	private Component getScrollPane(final String thePatientID, final String theAccession, final String theStudyInstanceUID) {
		// The scroll pane is created once and reused. Each call only replaces its viewport view.
		if (itsScrollPane == null) {
			itsScrollPane = new JScrollPane();
		}
		itsScrollPane.setViewportView(getAddendumTable(thePatientID, theAccession, theStudyInstanceUID));
		return itsScrollPane;
	}

	/**
	 * Gets the addendum table.
	 * 
	 * @param thePatientID the the patient id
	 * @param theAccession the the accession
	 * @param theStudyInstanceUID the the study instance uid
	 * @return the addendum table
	 */
	private AddendumTable getAddendumTable(final String thePatientID, final String theAccession, final String theStudyInstanceUID) {
		// The table and model are built on the first call only. Later calls return the same table,
		// whatever IDs they pass.
		if (itsTable == null) {
			final AddendumTableModel aTableModel = new AddendumTableModel();
			itsTable = new AddendumTable(aTableModel);
			// The panel starts collapsed.
			setExpanded(false);
			// the addendum is valid only when the model has rows
			if (aTableModel.getRowCount() > 0)
				isValidAddendum = true;
			
		}
		return itsTable;
	}
	
	/**
	 * Checks if is addendum.
	 * 
	 * @return true, if is addendum
	 */
	public boolean isAddendum() {
		// This reflects the row count when the table was first built. Rows added to the model
		// later do not change it.
		return isValidAddendum;
	}
	
	/**
	 * Gets the title label.
	 * 
	 * @return the title label
	 */
	@Override
	public ShadedLabel getTitleLabel(){
		// The label from the superclass is restyled on every call: 100 by 20 pixels, light grey,
		// bold 13 point, vertically centered.
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100, 20));
		titleLabel.setForeground(new Color(240,240,240));
		Font itemFont=WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13);
		titleLabel.setFont(itemFont);
		titleLabel.setAlignmentY(0.5f);
		
		return titleLabel;
	}
	
}
