package com.torvodor.viewer.wizard.importstudy;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;

/**
 * Edits a cell that holds a {@link JRadioButton} with that button itself: a click selects it, its
 * button group deselects the others, and the edit ends at once.
 */
public class RadioButtonEditor extends DefaultCellEditor implements ItemListener {

	private static final long serialVersionUID = 5419347116405185071L;

	private JRadioButton itsButton;

	public RadioButtonEditor(JCheckBox theCheckBox) {
		super(theCheckBox);
	}

	@Override
	public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean isSelected, int theRow,
			int theColumn) {
		if (itsButton != null) {
			itsButton.removeItemListener(this);
		}
		itsButton = (JRadioButton) theValue;
		itsButton.addItemListener(this);
		return itsButton;
	}

	@Override
	public Object getCellEditorValue() {
		if (itsButton != null) {
			itsButton.removeItemListener(this);
		}
		return itsButton;
	}

	public void itemStateChanged(ItemEvent theEvent) {
		fireEditingStopped();
	}
}
