/*
 * Receives table validation results, such as the split dialog's button toggling.
 */
package com.zennerel.pacs.qc.editor.ui;

public interface TableValidationListener {
	
	/**
	 * @param theEvent
	 */
	public void tableValidated(TableValidationEvent theEvent);

}
