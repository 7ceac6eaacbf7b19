package com.torvodor.viewer.container;

import com.torvodor.study.model.SUVParameters;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.FloatDocument;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

/**
 * Implements a UI to collect objects that are used to calculate SUV.
 */
public class SUVParameterPanel extends JPanel
{
	/**
	 * Static formatters are shared by every panel. "#.##" keeps at most two decimals and drops
	 * trailing zeros, so 70.50 shows as "70.5" and 70.0 as "70".
	 */
	private static final long serialVersionUID = 1L;
	private static Logger itsLogger = Logger.getLogger(SUVParameterPanel.class);

	private final static DecimalFormat itsDecimalFormatter2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
	private final static DecimalFormat itsDecimalFormatter4 = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));

	private SUVParameters itsInputSUVParams;
	/** The units that the dose is currently displayed in. This is either MBq or mCi. */
	private boolean itsDoseDisplayUnitsAreMilliCuries;
	private HashMap<String, Component> itsWidgetMap = new HashMap<String, Component>();
	/**
	 * A single listener serves both dose radio buttons and works out the direction of conversion
	 * from the stored display-unit flag.
	 */
	private DoseUnitsListener itsDoseUnitsListener = new DoseUnitsListener();

	/**
	 * Construct a new instance and populates the widgets with the values passed in.
	 */
	public SUVParameterPanel(SUVParameters theSUVParams, String theTitle)
	{
		// Make a local copy of the inputs and our params.
		itsInputSUVParams = new SUVParameters(theSUVParams);
		// Make a local copy of our state.
		itsDoseDisplayUnitsAreMilliCuries = false;

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));

		// Create the Sections in this panel.
		createTitle(theTitle, 10);
		// Widgets must exist before populateWidgets and updateWidgetAvailabilities, because both
		// look them up by name in itsWidgetMap.
		createWidgets();

		// Fill the widgets with the input values, and update the widget availabilities.
		populateWidgets(itsInputSUVParams);
		updateWidgetAvailabilities();
	}

	// GUI Screen Layout Methods.
	private void createWidgets()
	{
		// Row 0 holds the title, so the data rows start at 1.
		int row = 1;
		addComboBoxRow("Gender", "Gender :", "", SUVParameters.GENDER_OPTIONS, row++, 0);
		addTextFieldRow("Weight", "Weight :", "kg", new FloatDocument(), row++, 0);
		// Height is shown in cm.
		addTextFieldRow("Height", "Height :", "cm", new FloatDocument(), row++, 25);
		addTextFieldRow("SUVUnits", "SUV units :", "", null, row++, 0);
		addDoseRow(row++, 0);
		addComboBoxRow("DecayCorr", "Decay Correction :", "", SUVParameters.DECAY_CORRECTION_OPTIONS, row++, 0);

		addTextFieldRow("StartTime", "Rad. Start Time :", "hhmmss.frac", new PlainDocument(), row++, 0);
		addTextFieldRow("SeriesTime", "Series Time :", "hhmmss.frac", new PlainDocument(), row++, 0);
		addTextFieldRow("HalfLife", "Half Life :", "seconds", new FloatDocument(), row++, 0);
	}

	/**
	 * Creates a panel to hold the Title.
	 */
	private void createTitle(String theText, int theSpaceAfter)
	{
		// A non-editable, transparent text field is used as the title. setCaretPosition(0) keeps
		// the start of a long title in view.
		JTextField aTextField = new JTextField(null, theText, 1);
		aTextField.setName("Title");
		aTextField.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 16));
		aTextField.setHorizontalAlignment(SwingConstants.CENTER);
		aTextField.setEditable(false);
		aTextField.setOpaque(false);
		aTextField.setCaretPosition(0);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		// The title spans all three columns: label, widget and units.
		c.gridwidth = 3;
		c.weightx = 1.0;
		c.insets = new Insets(0, 0, theSpaceAfter, 0);
		add(aTextField, c);
	}

	/**
	 * Adds a row that includes a label, a widget, and a 3rd label that shows what units the value in the widget is in.
	 */
	private void addComboBoxRow(String theName, String theLabelText, String theUnits, List<String> theOptions, int theRowIndex,
			int theSpaceAfter)
	{
		JLabel aLabel = WidgetFactory.getInstance().getJLabel(theLabelText, SwingConstants.RIGHT);
		GridBagConstraints c = getDefaultConstraints(0, theRowIndex, theSpaceAfter);
		add(aLabel, c);

		JComboBox aComboBox = new JComboBox(theOptions.toArray());
		aComboBox.setName(theName);
		aComboBox.setOpaque(true);
		aComboBox.setBorder(BorderFactory.createLineBorder(new Color(192, 192, 192)));
		aComboBox.setRenderer(new ComboBoxCellRenderer(aComboBox));

		// The combo box is put into a panel with a lowered bevel border.
		// The borderlayout manager will fill the panel with the combo box.
		JPanel aPanel = new JPanel();
		aPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		aPanel.setLayout(new BorderLayout());
		aPanel.add(aComboBox, BorderLayout.CENTER);

		c = getDefaultConstraints(1, theRowIndex, theSpaceAfter);
		add(aPanel, c);

		aLabel = WidgetFactory.getInstance().getJLabel(theUnits, SwingConstants.LEFT);
		c = getDefaultConstraints(2, theRowIndex, theSpaceAfter);
		add(aLabel, c);

		addComponentToMap(theName, aComboBox);
	}

	/**
	 * Adds a row that creates a name, a widget, and a 3rd label that shows what units the value in the widget is in.
	 */
	private void addTextFieldRow(String theName, String theLabelText, String theUnits, PlainDocument theDoc, int theRowIndex,
			int theSpaceAfter)
	{
		JLabel aLabel = WidgetFactory.getInstance().getJLabel(theLabelText, SwingConstants.RIGHT);
		GridBagConstraints c = getDefaultConstraints(0, theRowIndex, theSpaceAfter);
		add(aLabel, c);

		JTextField aTextField = new JTextField(theDoc, "", 8);
		aTextField.setName(theName);
		aTextField.setBorder(BorderFactory.createLoweredBevelBorder());
		aTextField.setOpaque(true);

		c = getDefaultConstraints(1, theRowIndex, theSpaceAfter);
		add(aTextField, c);

		aLabel = WidgetFactory.getInstance().getJLabel(theUnits, SwingConstants.LEFT);
		c = getDefaultConstraints(2, theRowIndex, theSpaceAfter);
		add(aLabel, c);

		addComponentToMap(theName, aTextField);
	}

	/**
	 * Adds a row for the dose.
	 */
	private void addDoseRow(int theRowIndex, int theSpaceAfter)
	{
		JLabel aLabel = WidgetFactory.getInstance().getJLabel("Total Dose :", SwingConstants.RIGHT);
		GridBagConstraints c = getDefaultConstraints(0, theRowIndex, theSpaceAfter);
		add(aLabel, c);

		JTextField aTextField = new JTextField(new FloatDocument(), "", 8);
		aTextField.setName("Dose");
		aTextField.setBorder(BorderFactory.createLoweredBevelBorder());
		aTextField.setOpaque(true);

		c = getDefaultConstraints(1, theRowIndex, theSpaceAfter);
		add(aTextField, c);

		JRadioButton aBqButton = new JRadioButton("MBq");
		JRadioButton aCiButton = new JRadioButton("mCi");
		aBqButton.addActionListener(itsDoseUnitsListener);
		aCiButton.addActionListener(itsDoseUnitsListener);
		ButtonGroup aButtonGroup = new ButtonGroup();
		aButtonGroup.add(aBqButton);
		aButtonGroup.add(aCiButton);

		JPanel aPanel = new JPanel(new BorderLayout(10, 0));
		aPanel.add(aBqButton, BorderLayout.WEST);
		aPanel.add(aCiButton, BorderLayout.CENTER);
		c = getDefaultConstraints(2, theRowIndex, theSpaceAfter);
		add(aPanel, c);

		addComponentToMap("Dose", aTextField);
		addComponentToMap("MBq", aBqButton);
		addComponentToMap("mCi", aCiButton);
	}

	private void updateWidgetAvailabilities()
	{
		getComponent("SUVUnits").setEnabled(false);

		getComponent("Dose").setEnabled(false);

		getComponent("DecayCorr").setEnabled(false);

		// These times need to be in a DICOM time format.
		getComponent("StartTime").setEnabled(false);
		getComponent("SeriesTime").setEnabled(false);

		getComponent("HalfLife").setEnabled(false);
	}

	// Helper Methods.
	private GridBagConstraints getDefaultConstraints(int theCol, int theRow, int theSpaceAfter)
	{
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = theCol;
		c.gridy = theRow;
		c.weightx = 1.0;
		// The extra bottom inset from theSpaceAfter separates a row from the next one. Height uses
		// it to open a gap of 25.
		c.insets = new Insets(8, 0, 8 + theSpaceAfter, 8);
		return c;
	}

	/**
	 * Returns null for a name that was never registered. Callers cast and use the result directly,
	 * so names must match those given to the add*Row methods exactly.
	 */
	private Component getComponent(String theName)
	{
		return itsWidgetMap.get(theName);
	}

	/**
	 * Returns the component previously stored under the name, or null. A repeated name replaces
	 * the earlier widget in the map, though not on the panel.
	 */
	private Component addComponentToMap(String theName, Component theComponent)
	{
		return itsWidgetMap.put(theName, theComponent);
	}

	/**
	 * Fill the Widgets with the input values given.
	 */
	private void populateWidgets(SUVParameters theSUVParams)
	{
		String aGender = theSUVParams.getGender();
		((JComboBox) getComponent("Gender")).setSelectedItem(aGender);

		String aWeight = theSUVParams.getWeight();
		// A non-empty stored value must parse as a double. Otherwise NumberFormatException is
		// thrown out of the constructor.
		if (!StringUtils.isNullOrEmpty(aWeight))
		{
			double aWeightAsDouble = Double.parseDouble(aWeight);
			aWeight = itsDecimalFormatter2.format(aWeightAsDouble);
		}
		((JTextField) getComponent("Weight")).setText(aWeight);

		String aHeight = theSUVParams.getHeight();
		if (!StringUtils.isNullOrEmpty(aHeight))
		{
			// Height is stored in metres and shown in centimetres, so 1.75 becomes "175".
			double aHeightAsDouble = Double.parseDouble(aHeight) * 100.0;
			aHeight = itsDecimalFormatter2.format(aHeightAsDouble);
		}
		((JTextField) getComponent("Height")).setText(aHeight);

		String anSUVUnits = theSUVParams.getSUVUnits();
		((JTextField) getComponent("SUVUnits")).setText(anSUVUnits);

		String aDose = theSUVParams.getTotalDose();
		// Stored dose is in Bq, so 370000000 is shown as "370".
		if (!StringUtils.isNullOrEmpty(aDose))
		{
			double aDoseAsDouble = Double.parseDouble(aDose) / 1E6; // Always in MBq.
			aDose = itsDecimalFormatter2.format(aDoseAsDouble);
		}
		((JTextField) getComponent("Dose")).setText(aDose);

		// Initially, always show the dose in MBq.
		JRadioButton aBqRadioButton = (JRadioButton) getComponent("MBq");
		aBqRadioButton.setSelected(true);

		String aDecayCorrection = theSUVParams.getDecayCorrection();
		((JComboBox) getComponent("DecayCorr")).setSelectedItem(aDecayCorrection);

		String aStartTime = theSUVParams.getRadStartTime();
		((JTextField) getComponent("StartTime")).setText(aStartTime);

		String aSeriesTime = theSUVParams.getSeriesTime();
		((JTextField) getComponent("SeriesTime")).setText(aSeriesTime);

		String aHalfLife = theSUVParams.getHalfLife();
		if (!StringUtils.isNullOrEmpty(aHalfLife))
		{
			double aHalfLifeAsDouble = Double.parseDouble(aHalfLife);
			aHalfLife = itsDecimalFormatter2.format(aHalfLifeAsDouble);
		}
		((JTextField) getComponent("HalfLife")).setText(aHalfLife);
	}

	/**
	 * Get the input parameters as they were originally passed in.
	 */
	public SUVParameters getInputParams()
	{
		return new SUVParameters(itsInputSUVParams);
	}

	/**
	 * Get the parameters as they have been entered in the UI.
	 */
	public SUVParameters getParametersFromUI(StringBuilder theErrors)
	{
		SUVParameters params = new SUVParameters();

		JComboBox aGenderComboBox = (JComboBox) getComponent("Gender");
		params.setGender((String) aGenderComboBox.getSelectedItem());

		JTextField aWeightTextField = (JTextField) getComponent("Weight");
		params.setWeight(aWeightTextField.getText());

		// Height is shown in cm and stored in m.
		JTextField aHeightTextField = (JTextField) getComponent("Height");
		String aHeightCm = aHeightTextField.getText();
		if (StringUtils.isNullOrEmpty(aHeightCm))
		{
			params.setHeight("");
		}
		else
		{
			// Two decimals in metres keep centimetre precision, so 175.4 cm is stored as "1.75".
			double aHeightM = Double.parseDouble(aHeightCm) / 100.0;
			params.setHeight(itsDecimalFormatter2.format(aHeightM));
		}

		JTextField aSUVUnitsTextField = (JTextField) getComponent("SUVUnits");
		params.setSUVUnits(aSUVUnitsTextField.getText());

		JTextField aDoseTextField = (JTextField) getComponent("Dose");
		String aDoseText = aDoseTextField.getText();
		if (StringUtils.isNullOrEmpty(aDoseText))
		{
			params.setTotalDose("");
		}
		else
		{
			double aDoseMBq = Double.parseDouble(aDoseText);
			// The flag reflects the units currently shown in the field, not the units of the
			// stored value. 1 mCi is 37 MBq, so 10 mCi becomes 370 MBq and is stored as
			// "370000000".
			if (itsDoseDisplayUnitsAreMilliCuries)
			{
				aDoseMBq = aDoseMBq * 37.0;
			}
			// The dose is stored in Bq.
			params.setTotalDose(itsDecimalFormatter2.format(aDoseMBq * 1E6));
		}

		JComboBox aDecayCorrComboBox = (JComboBox) getComponent("DecayCorr");
		params.setDecayCorrection((String) aDecayCorrComboBox.getSelectedItem());

		// Verify start time
		JTextField aStartTimeTextField = (JTextField) getComponent("StartTime");
		String aStartTime = aStartTimeTextField.getText();
		if (StringUtils.isNullOrEmpty(aStartTime))
		{
			params.setRadStartTime("");
		}
		else
		{
			// An empty field is stored as "". An unparsable one is reported and replaced by the
			// value originally passed in, so a bad edit never reaches the result. theErrors may be
			// null, in which case the error is dropped silently.
			Date aDate = DICOMTimeFormat.parse(aStartTime, true);
			if (aDate == null)
			{
				// The Date could not be parsed, so return the original string handed in.
				// Something has to go into that parameter.
				if (theErrors != null)
					theErrors.append("Bad Start Time. The required format is hhmmss.ffffff  \n");

				params.setRadStartTime(itsInputSUVParams.getRadStartTime());
			}
			else
			{
				params.setRadStartTime(aStartTime);
			}
		}

		JTextField aSeriesTimeTextField = (JTextField) getComponent("SeriesTime");
		String aSeriesTime = aSeriesTimeTextField.getText();
		if (StringUtils.isNullOrEmpty(aSeriesTime))
		{
			params.setSeriesTime("");
		}
		else
		{
			// Same rule as the start time: empty gives "", and unparsable input reverts to the
			// input value.
			Date aDate = DICOMTimeFormat.parse(aSeriesTime, true);
			if (aDate == null)
			{
				// The Date could not be parsed, so return the original string handed in.
				// Something has to go into that parameter.
				if (theErrors != null)
					theErrors.append("Bad Series Time. The required format is hhmmss.ffffff  \n");

				params.setSeriesTime(itsInputSUVParams.getSeriesTime());
			}
			else
			{
				params.setSeriesTime(aSeriesTime);
			}
		}

		JTextField aHalfLifeTextField = (JTextField) getComponent("HalfLife");
		// Weight and half life are passed through as typed, with no reformatting or unit change.
		params.setHalfLife(aHalfLifeTextField.getText());

		return params;
	}

	/**
	 * Listens to when either MBq or mCi radio buttons are selected, and then convert the dose to the new units and
	 * display the new value and new units.
	 */
	private class DoseUnitsListener implements ActionListener
	{
		public void actionPerformed(ActionEvent theEvent)
		{
			JRadioButton aMBqButton = (JRadioButton) getComponent("MBq");
			JRadioButton amCiButton = (JRadioButton) getComponent("mCi");
			JTextField aDoseTextField = (JTextField) getComponent("Dose");

			// Change the units and display the correct value.
			String aDoseText = aDoseTextField.getText();
			if (!StringUtils.isNullOrEmpty(aDoseText))
			{
				try
				{
					// Converting only when the flag disagrees with the new selection stops a click
					// on the already selected button from converting the value twice.
					if (itsDoseDisplayUnitsAreMilliCuries && aMBqButton.isSelected())
					{
						double aDosemCi = Double.parseDouble(aDoseText);
						double aDoseMBq = aDosemCi * 37.0;
						aDoseTextField.setText(itsDecimalFormatter2.format(aDoseMBq));
					}
					else if (!itsDoseDisplayUnitsAreMilliCuries && amCiButton.isSelected())
					{
						double aDoseMBq = Double.parseDouble(aDoseText);
						// Dividing by 37 produces small numbers. 1 MBq is about 0.027 mCi and
						// would round to 0.03 with two decimals, hence four. Switching back
						// multiplies the rounded value, so a round trip may not restore the exact
						// original.
						double aDosemCi = aDoseMBq / 37.0;
						// Need more decimal places to display this value.
						aDoseTextField.setText(itsDecimalFormatter4.format(aDosemCi));
					}
				}
				catch (Exception ex)
				{
					// Give up and just blank it all.
					aDoseTextField.setText("");
					// On a parse failure the field is blanked, and the flag below is still
					// updated, so the empty field is treated as being in the newly selected units.
					itsLogger.error("Error converting dose units", ex);
				}
			}

			// Now update the display units to correspond to how it was just displayed.
			itsDoseDisplayUnitsAreMilliCuries = amCiButton.isSelected();
		}
	} // End DoseUnitsListener

	// ---------------Stuff for the combo box--------------------------------------
	private static class ComboBoxCellRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;
		private static final Color itsDisabledBackgroundColor = new Color(224, 224, 224);
		private static final Color itsEnabledBackgroundColor = new Color(255, 255, 255);
		private static final Color itsSelectededBackgroundColor = new Color(192, 192, 192);

		private JComboBox itsOwner;

		public ComboBoxCellRenderer(JComboBox theOwner)
		{
			super();
			itsOwner = theOwner;
		}

		@SuppressWarnings("unchecked")
		public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel cellComp = (JLabel) super.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);

			// Forcing black text keeps the items readable in every state, including when the combo
			// box is disabled.
			cellComp.setForeground(Color.black);

			if (isSelected)
			{
				cellComp.setBackground(itsSelectededBackgroundColor);
			}
			else
			{
				// The background follows the owning combo box's enabled state, so a disabled combo
				// box shows grey items.
				cellComp.setBackground(itsOwner.isEnabled() ? itsEnabledBackgroundColor : itsDisabledBackgroundColor);
			}

			return cellComp;
		}
	}
}
