/*
 * Shows a NamedObjectTableModel in a sortable table whose column renderers and widths come from
 * the model, and removes column 0 from the view when the model hides it. setModel rejects any
 * other non-null model type. Once a selection settles on a row, it writes true into model column 0
 * of that row, so selecting a row also marks it. The one exception is a click on an editable
 * column 0, which is left to the cell editor.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.viewer.synth.management.model.NamedObjectTableModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Table for displaying named objects.
 *
 */
public class NamedObjectTable extends SortableDataTable {

	private static final long serialVersionUID = -29847502958756888L;

	/**
	 * The same model as getModel(), typed so that column settings can be read; it is assigned by
	 * setModel.
	 */
	private NamedObjectTableModel itsDataModel;

	/**
	 * Create a new NamedObjectTable that displays the contents of the given
	 * TableModel.
	 * 
	 * @param theDataModel the model to display.  Must be a NamedObjectTableModel instance.
	 */
	public NamedObjectTable(NamedObjectTableModel theDataModel) {
		super(theDataModel, true);
		setOpaque(false);
		// Calling setModel again makes sure itsDataModel is set before configureColumns reads it.
		setModel(theDataModel);
		configureColumns();
		setShowGrid(false);
		setFillsViewportHeight(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setPreferredScrollableViewportSize(new Dimension(500, 200));
		setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));

	}

	/**
	 * @see javax.swing.JTable#setModel(javax.swing.table.TableModel)
	 */
	@Override
	public void setModel(TableModel theDataModel) {
		super.setModel(theDataModel);
		// A null model is accepted and leaves itsDataModel unchanged.
		if (theDataModel instanceof NamedObjectTableModel) {
			itsDataModel = (NamedObjectTableModel) theDataModel;
		} else if (theDataModel != null) {
			throw new IllegalArgumentException("Invalid TableModel type.");
		}
	}

	/**
	 * Setup the column headings and sizes for the table
	 */
	private void configureColumns() {
		for (int i = 0; i < itsDataModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			column.setHeaderRenderer(new TableHeaderRenderer(itsDataModel.getColumnAlignment(i)));
			column.setCellRenderer(itsDataModel.getCellRenderer(i));
			int aMinWidth = itsDataModel.getMinWidth(i);
			// A value of -1 from the model keeps the column's default.
			if (aMinWidth != -1) {
				column.setMinWidth(aMinWidth);
			}
			int aMaxWidth = itsDataModel.getMaxWidth(i);
			if (aMaxWidth != -1) {
				column.setMaxWidth(aMaxWidth);
			}
			int aWidth = itsDataModel.getWidth(i);
			if (aWidth != -1) {
				// Model widths are scaled by 100, so widths 1 and 3 give preferred widths of 100
				// and 300 and act as relative weights.
				column.setPreferredWidth(aWidth * 100);
			}
		}
		if (!itsDataModel.isSelectorColumnVisible()) {
			// The column is only removed from the view; model column 0 remains the selector that
			// valueChanged writes to.
			removeColumn(getColumnModel().getColumn(0));

		}
	}

	/**
	 * @see javax.swing.JTable#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent theEvent) {
		super.valueChanged(theEvent);
		if (theEvent.getValueIsAdjusting()) {
			return;
		}
		if (this.getModel() instanceof NamedObjectTableModel) {
			int aViewRow = getSelectedRow();
			if (aViewRow >= 0) {
				int aModelRow = convertRowIndexToModel(aViewRow);
				// With no selected column, convertColumnIndexToModel returns -1, so the row is
				// still marked.
				if (convertColumnIndexToModel(getSelectedColumn()) != 0) {
					getModel().setValueAt(Boolean.valueOf(true), aModelRow, 0);
				}
				if (convertColumnIndexToModel(getSelectedColumn()) == 0) {
					// An editable column 0 is left to its cell editor, so a click there can toggle
					// the mark instead of forcing it to true.
					if (!isCellEditable(aViewRow, getSelectedColumn())) {
						getModel().setValueAt(Boolean.valueOf(true), aModelRow, 0);
					}
				}
			}
		}
	}
}
