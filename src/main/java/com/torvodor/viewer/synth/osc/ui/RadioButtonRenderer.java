package com.torvodor.viewer.synth.osc.ui;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a Boolean cell as a centred radio button, chosen for Boolean.TRUE, in the row's colours;
 * for a column in which one row at a time is chosen.
 */
public class RadioButtonRenderer extends JRadioButton implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public RadioButtonRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean isSelected,
			boolean hasFocus, int theRow, int theColumn) {
		setForeground(isSelected ? theTable.getSelectionForeground() : theTable.getForeground());
		setBackground(isSelected ? theTable.getSelectionBackground() : theTable.getBackground());
		setSelected(Boolean.TRUE.equals(theValue));
		return this;
	}
}
