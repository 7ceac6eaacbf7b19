/*
 * Builds a collapsible "Questionnaire" panel for one study. The constructor passes styling to
 * ExpandPanel. initGUI then asks getQuestionnaireTable to load a QuestionnaireTableModel from the
 * server context, patient ID, issuer, accession and study UID. If the model has rows, the table
 * and its header go into a BorderLayout panel; otherwise a label saying no questionnaire was found
 * is shown. The table is cached in itsTable, and the public getQuestionnaireTable() returns it, or
 * null when there were no rows.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.documentviewer.model.QuestionnaireTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class QuestionnairePanel extends ExpandPanel{
	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null unless a loaded model had at least one row.
	 */
	private QuestionnaireTable itsTable;
	
	public QuestionnairePanel(ServerContext theServerContext,String thePatientID,String thePtIdIssuer,String theAccession,String theStudyInstanceUID,int theViewerOption) {
    	super("Questionnaire", true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56),
    			new Color(56, 56, 56), new Color(56, 56, 56), 0.1f, 0.3f,Color.white);
    	initGUI(theServerContext,thePatientID, thePtIdIssuer, theAccession, theStudyInstanceUID,theViewerOption);
	}
	
	private void initGUI(ServerContext theServerContext,String thePatientID,String thePtIdIssuer,String theAccession,String theStudyInstanceUID,int theViewerOption) {
		getContentPane().setLayout(new GridLayout(1,1));
		getContentPane().add(getComponentPanel(theServerContext,thePatientID,thePtIdIssuer,theAccession,theStudyInstanceUID,theViewerOption));
	}
	
	private Component getComponentPanel(ServerContext theServerContext,String thePatientID,String thePtIdIssuer,String theAccession,String theStudyInstanceUID,int theViewerOption) {
		QuestionnaireTable aQuestionnaireTable = getQuestionnaireTable(theServerContext,thePatientID,thePtIdIssuer,theAccession,theStudyInstanceUID,theViewerOption);
		if(aQuestionnaireTable!=null) {
			JPanel aQuestionnairePanel = new JPanel();
			aQuestionnairePanel.setLayout(new BorderLayout());
			// The table is not in a JScrollPane, so its header is not added automatically; it is
			// placed at NORTH by hand.
			aQuestionnairePanel.add(aQuestionnaireTable.getTableHeader(),BorderLayout.NORTH);
			aQuestionnairePanel.add(aQuestionnaireTable,BorderLayout.CENTER);
			return aQuestionnairePanel;
		}
		else {
			JPanel aEmptyPanel = new JPanel();
			GridBagLayout thisLayout = new GridBagLayout();
			// A single grid cell with weight 0.1 and a 7-pixel minimum size; the label is anchored
			// WEST with a 30-pixel left inset.
			thisLayout.rowWeights = new double[] {0.1};
			thisLayout.rowHeights = new int[] {7};
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {7};
			aEmptyPanel.setLayout(thisLayout);
			
			JLabel aEmptyLabel = new JLabel("No Questionnaire found for this study");
			aEmptyPanel.add(aEmptyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 5, 5), 0, 0));
			return aEmptyPanel;
		}
	}

	private QuestionnaireTable getQuestionnaireTable(ServerContext theServerContext,String thePatientID,String thePtIdIssuer,String theAccession,String theStudyInstanceUID,int theViewerOption) {
		// A table is built only when none is cached. With zero rows, itsTable stays null, so a
		// later call would create and query a new model again.
		if(itsTable==null) {
			QuestionnaireTableModel itsTableModel = new QuestionnaireTableModel(theServerContext,thePatientID,thePtIdIssuer,theAccession,theStudyInstanceUID);
			int aRowCount = itsTableModel.getRowCount();
			if(aRowCount > 0)  {
				itsTable = new QuestionnaireTable(itsTableModel);
				// Viewer option 2 collapses the panel, but only when the questionnaire has rows;
				// the empty-label case keeps the superclass's state.
				if(theViewerOption == 2) {
					setExpanded(false);
				}
			}
		}
		return itsTable;
	}
	
	/**
	 * Returns the cached table without loading anything, so it is null before initGUI runs or when
	 * no rows were found.
	 */
	public JDataTable getQuestionnaireTable() {
		return itsTable;
	}

	@Override
	public ShadedLabel getTitleLabel() {
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100, 20));
		titleLabel.setForeground(new Color(240,240,240));
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
		titleLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		return titleLabel;
	}				
	
}
