package com.torvodor.viewer.synth.ui.management.worklist.definition;

/** This is custom execption which will handle the warnings while creating the worklist by the admin */

public class WorklistException extends RuntimeException {
	
	private static final long serialVersionUID = 2310717355402596783L;
	
	public WorklistException() {
		
	}
	/**
	 * validateData throws this on a duplicate worklist name after showing its message dialog.
	 */
	public WorklistException (String theException) {
		
		super (theException);
	}
	public WorklistException(Throwable theException) {
		
		super (theException);
	}
}
