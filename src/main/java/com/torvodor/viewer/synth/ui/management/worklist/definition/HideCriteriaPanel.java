/*
 * Edits a worklist block's hide-by-status rule. The rule is a dual list of statuses plus two
 * exclusive radio buttons that choose whether exams with the chosen statuses are hidden, or exams
 * with any other status. The constructor loads the block into the controls before laying them out,
 * and saveBlockData writes the controls back to a block.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.viewer.synth.ui.widget.list.dual.DualSelectionBox;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HideCriteriaPanel extends JPanel {

	private final DualSelectionBox criteriaSelectionBox = new DualSelectionBox(
			"Available Statuses", "Selected Statuses", true);
	private final JRadioButton includeCriteriaBtn = new JRadioButton(
			"Hide exams having the selected statuses");
	private final JRadioButton excludeCriteriaBtn;

	public HideCriteriaPanel(WorklistBlockDefinition block,
			WorklistDictionary dict) {

		includeCriteriaBtn.setName("jRadioButton_HideOnMatch");

		excludeCriteriaBtn = new JRadioButton(
				"Hide exams having other than the selected statuses");
		excludeCriteriaBtn.setName("jRadioButton_HideOnNotMatch");

		// The group keeps the two buttons exclusive, and readBlockData always selects exactly one
		// of them.
		ButtonGroup group = new ButtonGroup();
		group.add(includeCriteriaBtn);
		group.add(excludeCriteriaBtn);

		readBlockData(block, dict);
		initUI();
	}

	private void initUI() {
		setLayout(new BorderLayout());

		add(includeCriteriaBtn, BorderLayout.PAGE_START);
		add(excludeCriteriaBtn, BorderLayout.LINE_START);
		add(criteriaSelectionBox, BorderLayout.PAGE_END);

		SwingUtils.alignHorizontalAllComponents(this, 0f);
	}

	private void readBlockData(WorklistBlockDefinition block,
			WorklistDictionary dict) {
		ArrayList<MappedValue> available = new ArrayList<MappedValue>();

		for (StatusDef stat : dict.getStatuses()) {
			// Only statuses in dimension 0 that are marked for display in the UI are offered.
			if (stat.getDimId() != 0 || !stat.isDisplayInUI())
				continue;

			available.add(new MappedValue(stat.getName(), stat.getId()));
		}
		criteriaSelectionBox.setAvailableItems(available);

		String[] stats = block.getHideStatuses();

		if (stats != null && stats.length > 0) {
			ArrayList<MappedValue> selected = new ArrayList<MappedValue>();

			for (String stat : stats) {
				// Stored statuses carry only their id, with no label set here.
				selected.add(new MappedValue(null, stat));
			}

			criteriaSelectionBox.setSelectedItems(selected);
		}

		// The exclude flag picks the "other than the selected statuses" button.
		if (block.isHideStatusesExclude()) {
			excludeCriteriaBtn.setSelected(true);
		} else {
			includeCriteriaBtn.setSelected(true);
		}
	}

	public void saveBlockData(WorklistBlockDefinition dest) {
		ArrayList<String> selected = new ArrayList<String>();

		for (MappedValue item : criteriaSelectionBox.getSelectedItems()) {
			selected.add((String) item.getId());
		}

		// With nothing chosen, the statuses are cleared to null and the exclude flag is reset to
		// false whatever radio button is on.
		if (selected.size() == 0) {
			dest.setHideStatuses(null);
			dest.setHideStatusesExclude(false);
		} else {
			dest.setHideStatuses(selected.toArray(new String[selected.size()]));
			dest.setHideStatusesExclude(excludeCriteriaBtn.isSelected());
		}
	}
}
