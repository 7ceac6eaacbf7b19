package com.torvodor.viewer.synth.osc.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a Boolean cell as a centred check box, ticked for Boolean.TRUE, in the row's colours.
 */
public class BooleanRenderer extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public BooleanRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean isSelected,
			boolean hasFocus, int theRow, int theColumn) {
		setForeground(isSelected ? theTable.getSelectionForeground() : theTable.getForeground());
		setBackground(isSelected ? theTable.getSelectionBackground() : theTable.getBackground());
		// Any value other than Boolean.TRUE, null included, shows an empty box.
		setSelected(Boolean.TRUE.equals(theValue));
		return this;
	}
}
