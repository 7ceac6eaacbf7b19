/*
 * Edits the patient-age string filter as two optional bounds, "older than" and "younger than",
 * each a whole number plus a Year or Month unit. The constructor reads any stored PatientAge
 * string and loads it into the two rows. initUI stacks those rows under an explanatory label and
 * passes the box to the inherited addContentPanel. updateFilterSet does the reverse: it writes a
 * string such as "> 5Y and < 18Y", or clears the filter when neither row holds a usable value.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.IntegerDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.zennerel.worklist.filter.FilterSet;

import java.awt.Component;
import java.awt.Dimension;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Filter panel for specifying filters based on a patient's age. This uses a
 * String filter to store the value rather than a number filter because users
 * are allowed to specify the age units.
 */
public class PatientAgeFilterPanel extends AbstractStringFilterPanel {

	private static final long serialVersionUID = -3609463284439064719L;

	private final JCheckBox olderThanCheckbox = new JCheckBox("Older Than");
	private final RoundedTextField olderThanTextField;
	private final JComboBox<String> olderThanCombobox;

	private final JCheckBox youngerThanCheckbox;
	private final RoundedTextField youngerThanTextField;
	private final JComboBox<String> youngerThanCombobox;

	public PatientAgeFilterPanel(FilterSet filterSet) {

		olderThanCheckbox.setName("jCheckBox_OlderThan");
		olderThanTextField = new RoundedTextField(new IntegerDocument(false), "", 5);
		olderThanTextField.setName("roundedtextField_OlderThan");
		// The item order matters: index 0 must be "Year" and index 1 "Month", because
		// setAgeComponents selects by index.
		olderThanCombobox = new JComboBox<String>(new String[] { "Year", "Month" });
		olderThanCombobox.setName("jComboBox_OlderThan");
		
		youngerThanCheckbox = new JCheckBox("Younger Than");
		youngerThanCheckbox.setName("jCheckBox_YoungerThan");
		youngerThanTextField = new RoundedTextField(new IntegerDocument(false), "", 5);
		youngerThanTextField.setName("roundedtextField_YoungerThan");
		youngerThanCombobox = new JComboBox<String>(new String[] { "Year", "Month" });
		youngerThanCombobox.setName("jComboBox_YoungerThan");
		
		final String filter = filterSet == null ? null : filterSet.getStringFilter(FilterSet.StringTag.PatientAge);
		if (filter != null) {
			// Matches a run of digits followed by one unit letter in either case, e.g. "5Y" or
			// "18m".
			Pattern pattern = Pattern.compile("([\\d]+[yYmM])");

			// Both bounds share one matcher, so the second find() continues after the first token.
			// For "> 5Y and < 18Y", the older row gets "5Y" and the younger row gets "18Y". For "<
			// 18Y" alone, the older branch is skipped and the younger row gets "18Y".
			Matcher matcher = pattern.matcher(filter);

			// When both signs are present, the tokens are assigned in text order, so the
			// older-than bound must come first, which is the order updateFilterSet writes.
			if (filter.contains(">")) {
				olderThanCheckbox.setSelected(true);
				if (matcher.find()) {
					String matString = matcher.group();

					setAgeComponents(matString, olderThanCombobox, olderThanTextField);
				}
			}

			if (filter.contains("<")) {
				youngerThanCheckbox.setSelected(true);
				if (matcher.find()) {
					String matString = matcher.group();
					setAgeComponents(matString, youngerThanCombobox, youngerThanTextField);
				}
			}
		}

		initUI();
	}

	private void initUI() {

		Box box = Box.createVerticalBox();
		box.setAlignmentX(Component.LEFT_ALIGNMENT);

		box.add(new JLabel("<html>Only the cases with the patient age are within<br />"
				+ "the age range when the case is scheduled will<br />" + "display on the RTWL.</html>"));

		Box aPanel = Box.createHorizontalBox();
		aPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		olderThanCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		aPanel.add(olderThanCheckbox);
		aPanel.add(Box.createRigidArea(new Dimension(35, 0)));
		olderThanTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
		aPanel.add(olderThanTextField);
		olderThanCombobox.setAlignmentX(Component.LEFT_ALIGNMENT);
		aPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		aPanel.add(olderThanCombobox);		
		aPanel.add(Box.createHorizontalGlue());

		box.add(aPanel);

		aPanel = Box.createHorizontalBox();
		aPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		youngerThanCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		aPanel.add(youngerThanCheckbox);
		aPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		youngerThanTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
		aPanel.add(youngerThanTextField);
		youngerThanCombobox.setAlignmentX(Component.LEFT_ALIGNMENT);
		aPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		aPanel.add(youngerThanCombobox);
		aPanel.add(Box.createHorizontalGlue());

		box.add(Box.createRigidArea(new Dimension(0, 10)));
		box.add(aPanel);		
		addContentPanel(box);
	}

	/**
	 * Sets the unit combo box and the number field from an age such as "5Y" or
	 * "3m".
	 * 
	 * @param matString age with a year or month unit
	 * @param ageCombobox unit combo box to update
	 * @param ageTextField number field to update
	 */
	public void setAgeComponents(String matString, JComboBox<String> ageCombobox, JTextField ageTextField) {
		// Any Y or y selects "Year"; every other token, including one with M or m, selects
		// "Month".
		if ((matString.contains("Y") || matString.contains("y"))) {
			ageCombobox.setSelectedIndex(0);
		} else {
			ageCombobox.setSelectedIndex(1);
		}

		// Splitting on the unit letter leaves the digits in element 0, e.g. "12m" gives ["12"].
		// Tokens from the constructor's pattern always start with a digit.
		String[] ageSplit = matString.split("[yYmM]");
		ageTextField.setText(ageSplit[0]);
	}

	@Override
	public void updateFilterSet(final FilterSet filterSet) {

		StringBuilder strB = new StringBuilder();

		// A row counts only if its box is checked and its text is non-empty; a checked row with an
		// empty field is dropped.
		if (olderThanCheckbox.isSelected() && !StringUtils.isNullOrEmpty(olderThanTextField.getText())) {
			
			String selectedAgeSpecifier = olderThanCombobox.getItemAt(olderThanCombobox.getSelectedIndex());
			// The unit letter comes from the combo label and is always written in upper case,
			// although the parser also accepts lower case.
			char ageSpecifier = selectedAgeSpecifier.contains("Year") ? 'Y' : 'M';  

			strB.append(">").append(" ").append(olderThanTextField.getText()).append(ageSpecifier);
		}

		if (youngerThanCheckbox.isSelected() && !StringUtils.isNullOrEmpty(youngerThanTextField.getText())) {
			// " and " is added only when the older-than part has already been written.
			if (strB.length() > 0) {
				strB.append(" and ");
			}
			String selectedAgeSpecifier = youngerThanCombobox.getItemAt(youngerThanCombobox.getSelectedIndex());
			char ageSpecifier = selectedAgeSpecifier.contains("Year") ? 'Y' : 'M';
			strB.append("<").append(" ").append(youngerThanTextField.getText()).append(ageSpecifier);
		}

		// An empty builder stores null, which removes the PatientAge filter. For example, "older
		// than 5 Year" alone stores "> 5Y".
		filterSet.setFilter(FilterSet.StringTag.PatientAge, strB.length() == 0 ? null : strB.toString());
	}

}
