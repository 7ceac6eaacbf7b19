/*
 * Edits a worklist's optional status change action. A "Change Status" checkbox turns the action on
 * or off, and a StatusSelectionPanel holds the allowed statuses and the dimensions to clear. The
 * checkbox shows or hides that panel, and saveData writes either a new action built from the panel
 * or null.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.zennerel.worklist.definition.StatusChangeAction;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StatusChangeActionEditPanel extends JPanel {

	/**
	 * Shows the selection panel only while the box is checked, then revalidates both panels so the
	 * outer layout gives back or takes the space.
	 */
	private class StatusCheckBoxChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			selectionPanel.setVisible(changeStatusCheckBox.isSelected());
			selectionPanel.revalidate();
			selectionPanel.repaint();

			StatusChangeActionEditPanel.this.revalidate();
			StatusChangeActionEditPanel.this.repaint();
		}

	}

	private final StatusSelectionPanel selectionPanel;
	private final JCheckBox changeStatusCheckBox;

	public StatusChangeActionEditPanel(WorklistManagementService service,
			WorklistDefinition worklist) {

		WorklistDictionary dict = service.getDictionary();
		selectionPanel = new StatusSelectionPanel(service, dict.getDimensions(),
				false);

		if (worklist.getStatusChangeAction() != null) {
			StatusChangeAction sca = worklist.getStatusChangeAction();

			// Existing statuses are loaded into the selection panel before it is shown.
			selectionPanel.setSelectedStatuses(sca.getAllowedStatuses(),
					sca.getUnsetDimensions());
		}

		setLayout(new BorderLayout(0, 5));
		add(new JSeparator(), BorderLayout.BEFORE_FIRST_LINE);

		changeStatusCheckBox = new JCheckBox("Change Status");
		changeStatusCheckBox.addChangeListener(new StatusCheckBoxChangeListener());
		add(changeStatusCheckBox, BorderLayout.BEFORE_LINE_BEGINS);
		add(selectionPanel, BorderLayout.PAGE_END);

		// Checking the box fires the listener, which makes the panel visible. Without an action
		// the box stays unchecked, the listener never runs, and the panel must be hidden here
		// directly.
		if (worklist.getStatusChangeAction() != null) {
			changeStatusCheckBox.setSelected(true);
		} else {
			// hidden until the checkbox is selected
			selectionPanel.setVisible(false);
		}
	}

	public void saveData(WorklistDefinition worklist) {
		// When the box is unchecked, null is stored and anything chosen in the panel is discarded.
		if (changeStatusCheckBox.isSelected()) {
			StatusChangeAction sca = new StatusChangeAction();

			sca.setAllowedStatuses(selectionPanel.getSelectedStatuses());
			sca.setUnsetDimensions(selectionPanel.getSelectedClearDimensions());

			worklist.setStatusChangeAction(sca);
		} else {
			worklist.setStatusChangeAction(null);
		}
	}
}
