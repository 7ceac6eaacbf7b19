package com.torvodor.viewer.synth.ui.common;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Sets each column's preferred width to the widest of its header and its cells, plus a spacing.
 * With dynamic adjustment on, it listens to the table's model and adjusts again on each change.
 */
public class TableColumnAdjuster implements TableModelListener {

	private final JTable itsTable;

	private final int itsSpacing;

	private boolean itsOnlyAdjustLarger = true;

	private boolean itsDynamicAdjustment;

	public TableColumnAdjuster(JTable theTable, int theSpacing) {
		itsTable = theTable;
		itsSpacing = theSpacing;
	}

	/** Adjusts the width of every column. */
	public void adjustColumns() {
		TableColumnModel aColumnModel = itsTable.getColumnModel();
		for (int aColumn = 0; aColumn < aColumnModel.getColumnCount(); aColumn++) {
			adjustColumn(aColumn);
		}
	}

	private void adjustColumn(int theColumn) {
		TableColumn aTableColumn = itsTable.getColumnModel().getColumn(theColumn);
		if (!aTableColumn.getResizable()) {
			return;
		}
		int aWidth = 0;
		TableCellRenderer aHeaderRenderer = aTableColumn.getHeaderRenderer();
		if (aHeaderRenderer == null && itsTable.getTableHeader() != null) {
			aHeaderRenderer = itsTable.getTableHeader().getDefaultRenderer();
		}
		if (aHeaderRenderer != null) {
			aWidth = aHeaderRenderer.getTableCellRendererComponent(itsTable, aTableColumn.getHeaderValue(), false,
					false, -1, theColumn).getPreferredSize().width;
		}
		for (int aRow = 0; aRow < itsTable.getRowCount(); aRow++) {
			Component aCell = itsTable.prepareRenderer(itsTable.getCellRenderer(aRow, theColumn), aRow, theColumn);
			aWidth = Math.max(aWidth, aCell.getPreferredSize().width + itsTable.getIntercellSpacing().width);
		}
		aWidth += itsSpacing;
		if (itsOnlyAdjustLarger) {
			aWidth = Math.max(aWidth, aTableColumn.getPreferredWidth());
		}
		if (itsTable.getTableHeader() != null) {
			itsTable.getTableHeader().setResizingColumn(aTableColumn);
		}
		aTableColumn.setWidth(aWidth);
		aTableColumn.setPreferredWidth(aWidth);
	}

	/** With true, a column is never made narrower than it already is. */
	public void setOnlyAdjustLarger(boolean theOnlyAdjustLarger) {
		itsOnlyAdjustLarger = theOnlyAdjustLarger;
	}

	/** With true, the columns are adjusted again whenever the table's data changes. */
	public void setDynamicAdjustment(boolean theDynamicAdjustment) {
		if (theDynamicAdjustment != itsDynamicAdjustment) {
			if (theDynamicAdjustment) {
				itsTable.getModel().addTableModelListener(this);
			} else {
				itsTable.getModel().removeTableModelListener(this);
			}
			itsDynamicAdjustment = theDynamicAdjustment;
		}
	}

	public void tableChanged(final TableModelEvent theEvent) {
		// Later, so that the table has taken in the change before its cells are measured.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int aColumn = theEvent.getColumn() == TableModelEvent.ALL_COLUMNS ? -1
						: itsTable.convertColumnIndexToView(theEvent.getColumn());
				if (aColumn < 0) {
					adjustColumns();
				} else {
					adjustColumn(aColumn);
				}
			}
		});
	}
}
