package com.zennerel.pacs.qc.editor.ui;

/**
 * Called after a QC table has been sorted.
 */
public interface QCTableSortListener {

	/**
	 * Called when a QC table is sorted
	 * 
	 * @param theSortEvent
	 */
	public void sorterPerformed(QCTableSortEvent theSortEvent);
}
