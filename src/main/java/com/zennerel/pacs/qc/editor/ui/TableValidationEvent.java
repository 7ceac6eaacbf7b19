/*
 * Reports the outcome of a table validation: a pass/fail flag, plus an optional message and the
 * JOptionPane message type used to display it.
 */
package com.zennerel.pacs.qc.editor.ui;

import javax.swing.JOptionPane;

public class TableValidationEvent {

	private boolean itsTableValidateResult;
	
	private String itsMessage;
	
	/**
	 * Defaults to a warning unless the three-argument constructor supplies another type.
	 */
	private int itsMessageType = JOptionPane.WARNING_MESSAGE;
	
	/**
	 * constructor
	 */
	public TableValidationEvent() {
		//Initialize it success result for default state
		itsTableValidateResult = true;
	}
	
	/**
	 * constructor
	 * 
	 */
	public TableValidationEvent(boolean theTableValidateResult, String theErrorMessage) {
		
		// This constructor keeps the default warning message type.
		itsTableValidateResult = theTableValidateResult;
		itsMessage = theErrorMessage;
	}
	
	/**
	 * constructor
	 * 
	 * @param theTableValidateResult
	 * @param theErrorMessage
	 * @param theMessageType
	 */
	public TableValidationEvent(boolean theTableValidateResult, String theErrorMessage, int theMessageType) {
		
		itsTableValidateResult = theTableValidateResult;
		itsMessage = theErrorMessage;
		itsMessageType = theMessageType;
	}

	public boolean isTableValidateResult() {
		return itsTableValidateResult;
	}

	public String getMessage() {
		return itsMessage;
	}

	public int getMessageType() {
		return itsMessageType;
	}
}
