package com.torvodor.viewer.synth.documentviewer.model;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the addendums of a document: date, author and text of each. The document viewer gives
 * it no addendums, so it has no rows and the addendum panel shows none.
 */
public class AddendumTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = { "Date", "Author", "Addendum" };

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int theColumn) {
		return COLUMN_NAMES[theColumn];
	}

	@Override
	public Object getValueAt(int theRow, int theColumn) {
		throw new IndexOutOfBoundsException("No addendum at row " + theRow);
	}
}
