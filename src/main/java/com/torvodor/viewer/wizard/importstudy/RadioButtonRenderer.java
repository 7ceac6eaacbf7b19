package com.torvodor.viewer.wizard.importstudy;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell that holds a {@link JRadioButton} as that button, with the row's colours.
 */
public class RadioButtonRenderer implements TableCellRenderer {

	public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean isSelected,
			boolean hasFocus, int theRow, int theColumn) {
		if (!(theValue instanceof JRadioButton)) {
			return new JRadioButton();
		}
		JRadioButton aButton = (JRadioButton) theValue;
		aButton.setHorizontalAlignment(JRadioButton.CENTER);
		aButton.setBackground(isSelected ? theTable.getSelectionBackground() : theTable.getBackground());
		return aButton;
	}
}
