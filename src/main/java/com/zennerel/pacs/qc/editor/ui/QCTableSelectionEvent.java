package com.zennerel.pacs.qc.editor.ui;

import com.zennerel.pacs.qc.editor.table.QCEditorTable;

/**
 * Custom QCTableSelectionEvent object for notification when row(s) in one of the QC object table is/are selected  
 */
public class QCTableSelectionEvent{
	
	/**
	 * Which QC table the selection came from. This decides what type the selected object has.
	 */
	private QCEditorTable.QCTableType itsSelectedType;
	private Object itsSelectedObject;
	
	/**
	 * Both fields can be replaced later through the setters, so one event object can be reused.
	 */
	public QCTableSelectionEvent(QCEditorTable.QCTableType theTableType, Object theSelectedObject) {
		
		itsSelectedType = theTableType;
		itsSelectedObject = theSelectedObject;
	}
	
	/**
	 * Returns the type of the table which we have selected
	 */
	public QCEditorTable.QCTableType getSelectedType() {
		return itsSelectedType;
	}
	
	/**
	 * Called when selected table type is changed on QC table
	 */
	public void setSelectedType(QCEditorTable.QCTableType theSelectedType) {
		itsSelectedType = theSelectedType;
	}

	/**
	 * Returns the selected object (either as Study/Series/Image) object based on which table notification is being sent   
	 */
	public Object getSelectedObject() {
		return itsSelectedObject;
	}

	/**
	 * Called when selected object is changed.
	 */
	public void setSelectedObject(Object theSelectedObject) {
		itsSelectedObject = theSelectedObject;
	}

}
