/*
 * Carries which QC table type was sorted and the sort keys used, so they can be passed to a
 * QCTableSortListener. Both values can be replaced through setters, and the key list is stored by
 * reference as given.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.zennerel.pacs.qc.editor.table.QCEditorTable;

import java.util.List;

import javax.swing.RowSorter;

/**
 * Custom QCTableSortEvent for notification when row(s) in QCEditorTables are sorted 
 */
public class QCTableSortEvent {

	private QCEditorTable.QCTableType itsSortedType;
	/**
	 * The wildcard type matches what RowSorter.getSortKeys returns, so a sorter's keys can be
	 * passed in directly.
	 */
	private List<? extends RowSorter.SortKey> itsSortedKeys;
	
	public QCTableSortEvent(QCEditorTable.QCTableType theSortedType, List<? extends RowSorter.SortKey> theSortedKeys) {
		
		itsSortedType = theSortedType;
		itsSortedKeys = theSortedKeys;
	}

	public QCEditorTable.QCTableType getSortedType() {
		return itsSortedType;
	}

	public void setSortedType(QCEditorTable.QCTableType theSortedType) {
		itsSortedType = theSortedType;
	}

	public List<? extends RowSorter.SortKey> getSortedKeys() {
		return itsSortedKeys;
	}

	public void setSortedKeys(List<? extends RowSorter.SortKey> theSortedKeys) {
		itsSortedKeys = theSortedKeys;
	}
}
