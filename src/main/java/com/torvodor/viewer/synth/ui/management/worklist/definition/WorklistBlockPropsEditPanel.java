/*
 * Edits the scalar settings of one worklist block definition in a form. The constructor creates
 * the widgets, raises a too-small maximum exam count on the block, copies the block's values into
 * the widgets and then lays them out. saveBlockData writes the widget values back into a block.
 * The getters let a caller read the name and the exam count before saving. The upper exam limit is
 * read once from the server configuration and kept for the panel's lifetime.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockDefinition.ViewType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class is responsible for displaying all of the worklist block's scalar properties.
 */
public class WorklistBlockPropsEditPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final RoundedTextField displayNameField;
	private final RoundedTextField nameField = new RoundedTextField(20);
	private final RoundedTextField descriptionField;
	private final JRadioButton patientView;
	private final JRadioButton worklistView;
	private final JCheckBox showPriorsCheck;
	private final JCheckBox hideBlockCheck;
	private final RoundedTextField maxExamsField;
	private final int maxExamsLimit;

	public WorklistBlockPropsEditPanel(WorklistBlockDefinition block)
	{
		nameField.setName("roundedtextField_Name");
		displayNameField = new RoundedTextField(20);
		displayNameField.setName("roundedtextField_DisplayName");
		descriptionField = new RoundedTextField(40);
		descriptionField.setName("roundedtextField_Description");
		patientView = new JRadioButton(ViewType.PatientList.name());
		patientView.setName("jRadioButton_PatientView");
		worklistView = new JRadioButton(ViewType.Worklist.name());
		worklistView.setName("jRadioButton_WorklistView");
		// Grouping makes the two view buttons mutually exclusive, so readBlockData only has to
		// select one of them.
		ButtonGroup group = new ButtonGroup();
		group.add(patientView);
		group.add(worklistView);
		showPriorsCheck = new JCheckBox();
		showPriorsCheck.setName("jCheckBox_ShowPriors");
		hideBlockCheck = new JCheckBox();
		hideBlockCheck.setName("jCheckBox_HideBlock");

		ServerConfiguration cfg = PreferenceManager.getInstance().getServerConfiguration();
		// The limit is read once with 10000 passed as the fallback argument; it is used both by
		// the adjustment below and by the label built in initUI.
		maxExamsLimit = cfg.getWorklistServerProperty("Worklist.Server.MaxExams", 10000);
		// A stored count below 5, such as 0 on a new block, is replaced by the limit on the passed
		// block itself, before readBlockData runs, so the field shows the replaced value.
		if (block.getMaxExams() < 5) block.setMaxExams(maxExamsLimit);
		maxExamsField = new RoundedTextField(5);
		maxExamsField.setName("roundedtextField_MaximumExams");

		// readBlockData needs every widget created above; initUI then places them.
		readBlockData(block);
		initUI();
	}

	private void initUI()
	{
		setLayout(new BorderLayout());
		JPanel ap = new JPanel(new GridBagLayout());
		ap.add(new JLabel("Block Name"), getGridConstants(true, 0, 0));
		ap.add(nameField, getGridConstants(false, 1, 0));
		ap.add(new JLabel("Display Name"), getGridConstants(true, 0, 1));
		ap.add(displayNameField, getGridConstants(false, 1, 1));
		ap.add(new JLabel("Description"), getGridConstants(true, 0, 2));
		ap.add(descriptionField, getGridConstants(false, 1, 2));
		ap.add(new JLabel("Default View"), getGridConstants(true, 0, 3));
		final JPanel viewPanel = new JPanel();
		viewPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		viewPanel.add(patientView);
		viewPanel.add(worklistView);
		ap.add(viewPanel, getGridConstants(false, 1, 3));	
		// Rows jump from 3 to 5, but GridBagLayout gives the empty row 4 no height, so no gap
		// appears.
		ap.add(new JLabel("Automatically Show Priors"), getGridConstants(true, 0, 5));
		ap.add(showPriorsCheck, getGridConstants(false, 1, 5));
		ap.add(new JLabel("Hide Block"), getGridConstants(true, 0, 6));
		ap.add(hideBlockCheck, getGridConstants(false, 1, 6));
		ap.add(new JLabel("Maximum Number of Exams (5-"+maxExamsLimit+")"), getGridConstants(true, 0, 7));
		ap.add(maxExamsField, getGridConstants(false, 1, 7));
		add(ap, BorderLayout.PAGE_START);
		SwingUtils.alignHorizontalAllComponents(this, 0.0f);
	}

	private void readBlockData(WorklistBlockDefinition block)
	{
		displayNameField.setText(block.getDisplayName());
		nameField.setText(block.getName());
		descriptionField.setText(block.getDescription());
		// Any other view value, including null, selects the worklist button.
		if (block.getDefaultView() == ViewType.PatientList)
			patientView.setSelected(true);
		else
			worklistView.setSelected(true);
		showPriorsCheck.setSelected(block.isShowPriors());
		hideBlockCheck.setSelected(block.isHideBlock());
		maxExamsField.setText(String.valueOf(block.getMaxExams()));
	}

	public void saveBlockData(WorklistBlockDefinition block)
	{
		block.setName(nameField.getText());

		// Set 'Display Name' to same as 'Block Name' if 'Display Name' is not set.
		if (displayNameField.getText().length() == 0 )
		{
			block.setDisplayName(block.getName());
		}
		else 
		{
		block.setDisplayName(displayNameField.getText());
		}

		block.setDescription(descriptionField.getText());
		block.setDefaultView(patientView.isSelected() ? ViewType.PatientList : ViewType.Worklist);
		block.setShowPriors(showPriorsCheck.isSelected());
		block.setHideBlock(hideBlockCheck.isSelected());
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and by then
		// every earlier setter has already changed the block.
		block.setMaxExams(Integer.parseInt(maxExamsField.getText()));
	}

	/**
	 * Builds the constraints for the cell at column x, row y. Callers pass true for label cells,
	 * which then stretch horizontally and gain 95 pixels of internal width; field cells keep their
	 * preferred size. Every cell shares the same insets, weight and leading-edge anchor.
	 */
	private GridBagConstraints getGridConstants(boolean fill, int x, int y)
	{
		GridBagConstraints c = new GridBagConstraints();
		if (fill)
		{
			c.fill = GridBagConstraints.HORIZONTAL;
			c.ipadx = 95;
		}
		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(5, 8, 5, 10);
		c.weightx = 1;
		c.anchor = GridBagConstraints.LINE_START;
		return c;
	}

	public String getWorklistBlockName() {
		return nameField.getText();
	}

	/**
	 * Parses the current text and throws NumberFormatException for text such as "" or "abc";
	 * getMaxExamsText returns the same text unparsed.
	 */
	public int getMaxExams() {
		return Integer.parseInt(maxExamsField.getText());
	}

	public String getMaxExamsText() {
		return maxExamsField.getText();
	}

	public int getMaxExamsLimit() {
		return maxExamsLimit;
	}
}
