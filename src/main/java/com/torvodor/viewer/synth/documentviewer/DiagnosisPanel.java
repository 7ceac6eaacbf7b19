package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.synth.documentviewer.model.DiagnosisTableModel;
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

/**
 * This class is responsible for displaying the diagnosis
 * details for a patient.
 */
public class DiagnosisPanel extends ExpandPanel
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * This table will display all the diagnosis
	 * details for the patient.
	 */
	private DiagnosisTable itsTable;
	
	/**
	 * Constructor.
	 * @param thePatient Patient for whom diagnosis details need to be diplayed
	 */
	public DiagnosisPanel(Patient thePatient)
	{
		super("Diagnosis",
				true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56),
				new Color(56, 56, 56), new Color(56, 56, 56), 0.1f, 0.3f,Color.white);
		initGUI(thePatient);
	}

	/**
	 * This method will initialize the GUI
	 * @param thePatient Patient for whom diagnosis details need to be diplayed
	 */
	private void initGUI(Patient thePatient)
	{
		// A single grid cell makes either the table or the empty label fill the content pane.
		getContentPane().setLayout(new GridLayout(1,1));
		getContentPane().add(getComponentPanel(thePatient));
	}
	

	/**
	 * This method returns the panel where table will be added
	 * else if there are no diagnosis details to be displayed, a label 
	 * saying "No diagnosis found for this patient" will be displayed.
	 * @param thePatient Patient for whom diagnosis details need to be diplayed
	 * @return the panel holding the table or the empty label
	 */
	private Component getComponentPanel(Patient thePatient)
	{
		DiagnosisTable aDiagnosisTable = getDiagnosisTable(thePatient);
		
		if (aDiagnosisTable != null) //If there are diagnosis details to be displayed in the table
		{
			JPanel aDiagnosisyPanel = new JPanel();
			aDiagnosisyPanel.setLayout(new BorderLayout());
			// The table is not placed in a JScrollPane, which would normally show the header, so
			// the header is added at the top by hand.
			aDiagnosisyPanel.add(aDiagnosisTable.getTableHeader(), BorderLayout.NORTH);
			aDiagnosisyPanel.add(aDiagnosisTable, BorderLayout.CENTER);
			return aDiagnosisyPanel;
		}
		else
		{
			JPanel aEmptyPanel = new JPanel();
			GridBagLayout thisLayout = new GridBagLayout();
			// One row and one column with a 7 px minimum and non-zero weights let the only cell
			// take the free space. The label is anchored west with a 30 px left inset.
			thisLayout.rowWeights = new double[] {0.1};
			thisLayout.rowHeights = new int[] {7};
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {7};
			aEmptyPanel.setLayout(thisLayout);
			
			//There are no diagnosis details to display. Show a label stating that there are no diagnosis found for this patient.
			JLabel aEmptyLabel = new JLabel("No diagnosis found for this patient");
			aEmptyPanel.add(aEmptyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 5, 5), 0, 0));
			
			return aEmptyPanel;
		}
	}

	/**
	 * This method will return the table with diagnosis details.
	 * If the patient does not have any diagnosis, this function
	 * will return null.
	 * @param thePatient Patient for whom diagnosis details need to be diplayed
	 * @return diagnosis table
	 */
	private DiagnosisTable getDiagnosisTable(Patient thePatient)
	{
		// The table is built once and cached; later calls return it unchanged. When the patient
		// has no rows, itsTable stays null and a new model is built on each call.
		if (itsTable == null)
		{
			DiagnosisTableModel itsTableModel = new DiagnosisTableModel(thePatient);
			
			int aRowCount = itsTableModel.getRowCount();
			
			if (aRowCount > 0) //If there are diagnosis details to be displayed in table
			{
				itsTable = new DiagnosisTable(itsTableModel);
				
				// Preferred widths of 500 and 80 give column 0 about six times the width of column
				// 1.
				itsTable.getColumnModel().getColumn(0).setPreferredWidth(500);
				itsTable.getColumnModel().getColumn(1).setPreferredWidth(80);
			}
		}
		
		return itsTable;
	}
	
	/**
	 * Returns null when the patient had no diagnosis rows.
	 */
	public JDataTable getDiagnosisTable(){
		return itsTable;
	}
	

	/**
	 * This method overrides the title label in order to customize title header that is seen 
	 * on the diagnosis panel.
	 * @return customzied title label specific to this panel
	 */
	@Override
	public ShadedLabel getTitleLabel() {
		// The title label is restyled every time this is called; the 20 px preferred height fixes
		// the header height.
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100,20));
		titleLabel.setForeground(new Color(240, 240, 240));
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
		titleLabel.setAlignmentY(0.5f);
		return titleLabel;
	}
}
