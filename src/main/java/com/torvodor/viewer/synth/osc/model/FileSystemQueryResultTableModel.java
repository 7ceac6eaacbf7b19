package com.torvodor.viewer.synth.osc.model;

/**
 * This class represents the model for the Search table when the
 * user is searching for local saved study. 
 *
 */
public class FileSystemQueryResultTableModel
	extends StudyQueryResultTableModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor
	 * 
	 * @param theCommandVisibilityList list of column types to be shown by default
	 */
	public FileSystemQueryResultTableModel(boolean[] theCommandVisibilityList) {
		super(theCommandVisibilityList, null, null, null);
		
		// In file system search do not display column 15
		setAvailable(15, false);
	}

	/**
	 * Add a study summary to this table model
	 * @param theStudySummary the study summary to be added
	 */
	public void addStudySummary(LocalStudySummary theStudySummary) {
		// An argument whose static type is LocalStudySummary binds to this overload and skips the
		// type check below.
		super.addStudySummary(theStudySummary);
	}

	public void addStudySummary(OSCStudySummary theStudySummary) {
		// A null or non-local summary fails instanceof and is rejected, so the table only ever
		// holds LocalStudySummary rows.
		if (theStudySummary instanceof LocalStudySummary) {
			super.addStudySummary(theStudySummary);
		} else {
		    throw new IllegalArgumentException("Unexpected type of  StudySummary found. ");
		}
	}
	
}
