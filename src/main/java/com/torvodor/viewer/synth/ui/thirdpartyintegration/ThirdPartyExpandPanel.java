package com.torvodor.viewer.synth.ui.thirdpartyintegration;

import com.torvodor.viewer.integration.xml.ViewerResponseEvent;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Expand Panel for the third party applications.
 *
 */
public class ThirdPartyExpandPanel extends ExpandPanel {

	private static final long serialVersionUID = 1L;
	private JPanel itsApplicationPanel;
	private ThirdPartyTable itsTable;
	/**
	 * Built once in the constructor and shared by the table and getData.
	 */
	private final ThirdPartyTableModel itsTableModel;

	/**
	 * Constructor
	 * 
	 * @param theThirdPartyApplication
	 * @param theViewerResponseEventList
	 * @param modifiedSettings
	 * @param templateSettings
	 */
	public ThirdPartyExpandPanel(ThirdPartyApplication theThirdPartyApplication,
			List<ViewerResponseEvent> theViewerResponseEventList,
			HashMap<String, PreferenceDto> modifiedSettings,
			HashMap<String, PreferenceDto> templateSettings) {
		// The title shown on the expand panel is the application name.
		super(theThirdPartyApplication.getApplicationName(), true, true, Color.WHITE,
				Color.BLACK, new Color(44, 44, 44), new Color(44, 44, 44),
				new Color(48, 48, 48), 0.1f, 0.3f, Color.white);

		// Create the table model
		itsTableModel = new ThirdPartyTableModel(theThirdPartyApplication,
				theViewerResponseEventList);

		// Initialize GUI
		initGUI(theThirdPartyApplication.getApplicationName(), itsTable, modifiedSettings,
				templateSettings);

		this.setOpaque(false);
	}

	/**
	 * Initialize the GUI
	 * 
	 * @param theApplicationName
	 * @param theTable
	 * @param modifiedSettings
	 * @param templateSettings
	 */
	private void initGUI(String theApplicationName, JTable theTable,
			HashMap<String, PreferenceDto> modifiedSettings,
			HashMap<String, PreferenceDto> templateSettings) {
		// itsTable is still unassigned when the constructor calls this, so theTable is null here.
		// The table is created in getThirdPartyTable.
		this.getContentPane().setLayout(new BorderLayout());
		JPanel aPanel = getApplicationPane(theApplicationName, theTable, modifiedSettings,
				templateSettings);
		this.getContentPane().add(aPanel, BorderLayout.CENTER);
	}

	/**
	 * Create a specialized panel for the given application
	 * 
	 * @param theApplicationName
	 * @param theTable
	 * @param modifiedSettings
	 * @param templateSettings
	 */
	private JPanel getApplicationPane(String theApplicationName, JTable theTable,
			HashMap<String, PreferenceDto> modifiedSettings,
			HashMap<String, PreferenceDto> templateSettings) {
		// Create the panel
		if (itsApplicationPanel == null) {
			// Created once and reused. A second call adds its components to the same panel again.
			itsApplicationPanel = new JPanel(new BorderLayout());
			itsApplicationPanel.setOpaque(false);
		}

		// Add the application data
		ThirdPartyTable aThirdPartyTable = getThirdPartyTable(theApplicationName, theTable,
				modifiedSettings, templateSettings);
		// A null table means the model has no rows, so a placeholder label is shown instead of a
		// header and table.
		if (aThirdPartyTable != null) {
			itsApplicationPanel.add(aThirdPartyTable.getTableHeader(), BorderLayout.NORTH);
			itsApplicationPanel.add(aThirdPartyTable, BorderLayout.CENTER);
		} else {
			// Create a JPanel
			JPanel aEmptyPanel = new JPanel();
			GridBagLayout thisLayout = new GridBagLayout();
			thisLayout.rowWeights = new double[] { 0.1 };
			thisLayout.rowHeights = new int[] { 7 };
			thisLayout.columnWeights = new double[] { 0.1 };
			thisLayout.columnWidths = new int[] { 7 };
			aEmptyPanel.setLayout(thisLayout);

			// Add a label which states that there are no applications
			JLabel aEmptyLabel = new JLabel("No ThirdParty Application found...");
			aEmptyPanel.add(aEmptyLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 30, 5, 5), 0, 0));
			// Added with no constraint, which BorderLayout places in CENTER.
			itsApplicationPanel.add(aEmptyPanel);
		}

		return itsApplicationPanel;
	}

	/**
	 * Get the data in the ViewerResponseEventData List Format
	 */
	public List<ViewerResponseEventData> getData() {
		return itsTableModel.getData();
	}

	/**
	 * Function to get the table for the ThirdParty Application, creating it
	 * when the model has rows
	 */
	private ThirdPartyTable getThirdPartyTable(String theApplicationName, JTable theTable,
			HashMap<String, PreferenceDto> modifiedSettings,
			HashMap<String, PreferenceDto> templateSettings) {
		// Get or create table
		if (itsTable == null) {
			// The table is created only when the model has at least one row. With zero rows it
			// stays null and is re-checked on the next call.
			int aRowCount = itsTableModel.getRowCount();
			if (aRowCount > 0) {
				itsTable = new ThirdPartyTable(itsTableModel, modifiedSettings,
						templateSettings);
			}
		}
		return itsTable;
	}

	/**
	 * @return the third party table
	 */
	public JDataTable getThirdPartyTable() {
		// Returns null when the model had no rows at construction.
		return itsTable;
	}

	/**
	 * @see com.torvodor.viewer.synth.ui.widget.ExpandPanel#getTitleLabel()
	 */
	@Override
	public ShadedLabel getTitleLabel() {
		// Restyles the label from the superclass on every call: size 100x20, light grey text, bold
		// 13-point default font.
		ShadedLabel aTitleLabel = super.getTitleLabel();
		aTitleLabel.setPreferredSize(new Dimension(100, 20));
		aTitleLabel.setForeground(new Color(240, 240, 240));
		aTitleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
		aTitleLabel.setAlignmentY(.5f);
		return aTitleLabel;
	}

}
