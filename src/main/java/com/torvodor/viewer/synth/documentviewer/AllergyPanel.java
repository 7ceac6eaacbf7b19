package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.synth.documentviewer.model.AllergyTableModel;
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
 * AllergyPanel - This is the class that lists Allergies available for the patient.
 * 
 */
public class AllergyPanel extends ExpandPanel {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The its table. */
	private AllergyTable itsTable;
	
	/**
	 * The AllergyPanel class's constructor.
	 * 
	 * @param thePatient the patient
	 */
	public AllergyPanel(final Patient thePatient) {
		super("Allergies", true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56),
				new Color(56, 56, 56), new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
		initGUI(thePatient);
	}
	
	/**
	 * InitGUI() this method is responsible for GUI initialization.
	 * 
	 * @param thePatient the patient
	 */
	private void initGUI(final Patient thePatient) {
		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().add(getComponentPanel(thePatient));
	}
	
	/**
	 * Gets the component panel.
	 * 
	 * @param thePatient the patient
	 * 
	 * @return the component panel
	 */
	private Component getComponentPanel(final Patient thePatient) {
		// A null table means the patient has no allergy rows. A panel with a message is shown
		// instead.
		AllergyTable anAllergyTable =  getAllergyTable(thePatient);
	
		if(anAllergyTable != null){
			final JPanel anAllergyPanel= new JPanel();
			anAllergyPanel.setLayout(new BorderLayout());												
			// The table is not inside a JScrollPane, so its header is not shown automatically and
			// has to be added explicitly above it.
			anAllergyPanel.add(anAllergyTable.getTableHeader(),BorderLayout.NORTH);
			anAllergyPanel.add(anAllergyTable,BorderLayout.CENTER);
			return anAllergyPanel;
		}
		else{
			JPanel aEmptyPanel=new JPanel();
			GridBagLayout thisLayout = new GridBagLayout();

		    // A single cell with a 7 pixel minimum holds the message label, which is anchored to
		    // the left with a 30 pixel inset.
		    thisLayout.rowWeights = new double[] {0.1};
		    thisLayout.rowHeights = new int[] {7};
		    thisLayout.columnWeights = new double[] {0.1};
		    thisLayout.columnWidths = new int[] {7};
		    aEmptyPanel.setLayout(thisLayout);
		    JLabel aEmptyLabel=new JLabel("No allergies found for this patient") ;
			aEmptyPanel.add(aEmptyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 5, 5), 0, 0));
		    return aEmptyPanel;
		}
	}

	/**
	 * Gets the allergy table.
	 * 
	 * @param thePatient the patient
	 * 
	 * @return the allergy table
	 */
	private AllergyTable getAllergyTable(final Patient thePatient) {
		// When the model has no rows, itsTable stays null. Every later call then builds a new
		// model and returns null again.
		if (itsTable == null) {
			final AllergyTableModel itsTableModel = new AllergyTableModel(thePatient);
			int aRowCount = itsTableModel.getRowCount();
			if(aRowCount > 0){
				itsTable = new AllergyTable(itsTableModel);
				// The model must have at least five columns, or getColumn(4) throws. Five columns
				// of 150 pixels each give a preferred width of 750 pixels.
				itsTable.getColumnModel().getColumn(0).setPreferredWidth(150);
				itsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
				itsTable.getColumnModel().getColumn(2).setPreferredWidth(150);
				itsTable.getColumnModel().getColumn(3).setPreferredWidth(150);
				itsTable.getColumnModel().getColumn(4).setPreferredWidth(150);
			}
		}
		return itsTable;
	}
	
	/**
	 * Gets the its table.
	 * 
	 * @return the its table
	 */
	public JDataTable getAllergyTable(){
		return itsTable;
	}
	
	/**
	 * Gets the title label.
	 * 
	 * @return the title label
	 */
	@Override
	public ShadedLabel getTitleLabel(){
		// The title label from the superclass is restyled on every call, the same way as in
		// AddendumsPanel.
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100, 20));
		titleLabel.setForeground(new Color(240,240,240));
		Font itemFont=WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13);
		titleLabel.setFont(itemFont);
		titleLabel.setAlignmentY(0.5f);
		
		return titleLabel;
	}
}
