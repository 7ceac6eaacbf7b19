package com.zennerel.pacs.qc.editor.ui;

/**
 * Called when the selection in one of the QC tables changes.
 */
public interface QCTableSelectionListener {

	/**
	 * Called when a selection on QC table is changed
	 * 
	 * @param theQCTableSelectionEvent
	 */
	public void selectionChanged(QCTableSelectionEvent theQCTableSelectionEvent);
}
