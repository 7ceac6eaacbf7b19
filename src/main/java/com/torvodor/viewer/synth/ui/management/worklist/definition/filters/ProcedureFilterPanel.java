package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.viewer.synth.ui.widget.list.dual.DualSelectionBox;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.util.MappedValue;
import com.zennerel.util.MappedValueNameComparator;
import com.zennerel.worklist.definition.ProcedureDef;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This Class is used for filtering the procedure. They may have more than one
 * modality, so when creating this component, We need to combine the procedure
 * code and procedure description, then put them into list box as String. This
 * class also need to add the listener for changing modality. Every time when
 * the modality changed, the corresponding procedure needs to be added to list
 * box.
 */
public class ProcedureFilterPanel extends MultiValueFilterPanel {

	private static final long serialVersionUID = 3654042181730336878L;

	/**
	 * Controller to handle events. this should only handle events, it should
	 * not updateFilterSet directly
	 */
	private class ProcedureFilterController implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(modalitiesCombo)) {
				int selectedIdx = modalitiesCombo.getSelectedIndex();
				String modality = modalitiesCombo.getItemAt(selectedIdx);
				// Looks up by modality name, so names must match the keys put in
				// procedureSelection.
				updateSelectionBoxPanel(procedureSelection.get(modality));
			}
		}

		/**
		 * Returns procedures for a provided modality.
		 *
		 * @param modality modality id
		 * @return procedures of that modality, named "name (code)"
		 */
		public List<MappedValue> getProceduresForModality(int modality) {
			List<MappedValue> procedureModels = new ArrayList<MappedValue>();

			for (ProcedureDef proc : dictionary.getProcedures()) {
				if (proc.getModalityID() == modality) {
					// Display text is "name (code)". The id is kept as returned by getId, without
					// conversion.
					procedureModels.add(new MappedValue(proc.getName() + " (" + proc.getCode() + ")", proc.getId()));
                }
            }

			return procedureModels;
		}

		public void initListBox(DualSelectionBox selectionBox, FilterSet filterSet) {

			MultiValueFilter procFilter = (filterSet == null) ? null : filterSet
					.getMultiValueFilter(FilterSet.MultiValueTag.Procedure);

			if (procFilter != null && procFilter.getValues() != null) {

				// Extract the value names for the MultiValueFilter
				String[] vals = procFilter.getValues();

				ArrayList<MappedValue> selected = new ArrayList<MappedValue>();

				for (String val : vals) {
				    // Stored ids are parsed as integers and must be numeric. Every modality box
				    // receives the full stored id list, not just its own procedures.
				    selected.add(new MappedValue(null, Integer.parseInt(val)));
                }

				selectionBox.setSelectedItems(selected);
            }
		}
	}

	private final ProcedureFilterController controller;

	private final WorklistDictionary dictionary;

	/**
	 * Key is one modality, value is a {@link DualSelectionBox}.
	 */
	private final Map<String, DualSelectionBox> procedureSelection;

	/**
	 * Displays available modalities. If a modality is selected, its procedure
	 * selection box is shown.
	 */
	private final JComboBox<String> modalitiesCombo;
	private final JCheckBox filterByCheckBox;

	/**
	 * The panel that contains the dual selection box. We will remove the
	 * current dual selection box and show the new dual selection box.
	 */
	private final JPanel selectionPanel = new JPanel();

	public ProcedureFilterPanel(final FilterSet filterSet, final WorklistDictionary dict) {

		// A null itemName means the base class builds no selection box. Include is enabled, so
		// saveFilterValues reads the include checkbox.
		super(filterSet, FilterSet.MultiValueTag.Procedure, null, true);

		this.dictionary = dict;
		this.controller = new ProcedureFilterController();
		this.procedureSelection = new HashMap<String, DualSelectionBox>();

		// Add all the modalities
		for (MappedValue aModality : dict.getModalities()) {

			// Create a new DualSelectionBox for this modality
			DualSelectionBox selBox = new DualSelectionBox("Available Procedures", "Selected Procedures", true);
			// Assumes modality ids are Integers. Any other type throws ClassCastException.
			selBox.setAvailableItems(controller.getProceduresForModality(((Integer)aModality.getId()).intValue()));
			controller.initListBox(selBox, filterSet);

			procedureSelection.put(aModality.getName(), selBox);
            }

        filterByCheckBox = new JCheckBox("Filter By Procedure/Study Description And Procedure Code");
        filterByCheckBox.setName("jCheckBox_IncludeProcedureCodeRestriction");

        String s = (filterSet == null) ? null : filterSet.getStringFilter(FilterSet.StringTag.FilterByDescriptionAndCode);
		// Only "Y", in any case, checks the box.
		filterByCheckBox.setSelected(s != null && s.equalsIgnoreCase("Y"));

        modalitiesCombo = new JComboBox<String>();
        modalitiesCombo.setName("jComboBox_Modalities");
		// Must run before initUI, which reads the first combo item. It also needs controller,
		// which is created earlier.
		initModalitiesComboBox(dict);

		initUI();
	}

	/**
	 * Removes the presently selection dual selection box, and show the new dual
	 * selection box.
	 *
	 * @param newDualListBox The new dual list box
	 */
	public void updateSelectionBoxPanel(final DualSelectionBox newDualListBox) {
		selectionPanel.removeAll();
		selectionPanel.add(newDualListBox);
		selectionPanel.repaint();
		// Lays out the panel again after its child is swapped.
		selectionPanel.validate();
	}

	private void initUI() {

		JPanel aProcedurePanel = new JPanel();
		aProcedurePanel.setLayout(new BorderLayout());

		// Create a visual wrapper for the modalities combo-box
		JPanel modalityPanel = new JPanel();
		modalityPanel.setLayout(new GridBagLayout());
		GridBagConstraints aGridBagConstraints = new GridBagConstraints();

		JLabel label = new JLabel(
				"Please choose modality first. All procedures under that modality will display on the choice boxes");
		aGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 0;
		aGridBagConstraints.gridwidth = 2;
		aGridBagConstraints.insets = new Insets(3, 10, 0, 0);
		modalityPanel.add(label, aGridBagConstraints);

		modalitiesCombo.setPreferredSize(new Dimension(120, 20));
		modalitiesCombo.setMaximumSize(new Dimension(120, 20));
		aGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 1;
		aGridBagConstraints.gridwidth = 1; // reset to default
		modalityPanel.add(modalitiesCombo, aGridBagConstraints);

		aProcedurePanel.add(modalityPanel, BorderLayout.PAGE_START);

		// Add the initial selection box
		selectionPanel.add(procedureSelection.get(modalitiesCombo.getItemAt(0)));
		aProcedurePanel.add(selectionPanel, BorderLayout.LINE_START);

		aProcedurePanel.add(filterByCheckBox, BorderLayout.PAGE_END);

		addContentPanel(aProcedurePanel);

		// Make sure all components are left-justified
		SwingUtils.alignHorizontalAllComponents(this, Component.LEFT_ALIGNMENT);
	}

	private void initModalitiesComboBox(final WorklistDictionary theDictionary) {

		DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<String>();
		
		MappedValue[] sortedMappedValue = theDictionary.getModalities();
		// The combo lists modalities sorted by name, independent of the map's order.
		Arrays.sort(sortedMappedValue, new MappedValueNameComparator());
	
		for (MappedValue modalitie : sortedMappedValue) {
			comboBoxModel.addElement(modalitie.getName());
		}

		modalitiesCombo.setModel(comboBoxModel);
		modalitiesCombo.addActionListener(controller);
	}

	/**
	 * @see FilterDefinitionComponent#updateFilterSet(FilterSet)
	 */
	@Override
	public void updateFilterSet(final FilterSet filterSet) {
		// Save this String is Y (true is Yes)
		filterSet.setFilter(FilterSet.StringTag.FilterByDescriptionAndCode, filterByCheckBox.isSelected() ? "Y" : null);

		// Extract the ids in different list box
		List<String> listFilterStr = new ArrayList<String>();
		// Collects the selections from all modality boxes, not just the visible one. HashMap
		// iteration makes the saved id order unspecified.
		for (Map.Entry<String, DualSelectionBox> selectionBox : procedureSelection.entrySet()) {
			for (MappedValue item : selectionBox.getValue().getSelectedItems()) {
				// The Object cast selects String.valueOf(Object), so a null id becomes "null"
				// instead of throwing.
				listFilterStr.add(String.valueOf(item.getId()));
			}
		}

		// This is for procedure filterset.
		saveFilterValues(listFilterStr.toArray(new String[listFilterStr.size()]), filterSet);
	}

}
