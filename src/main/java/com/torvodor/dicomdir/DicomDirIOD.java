package com.torvodor.dicomdir;

/**
 * Composite Information Object Definition (IOD) for DICOMDIR files.
 * 
 */
public class DicomDirIOD {

	/**
	 * The directory record sequence information.
	 */
	private DirectoryRecordSequence itsDirectoryRecordSequence = null;

	/**
	 * Set the DirectoryRecordSequence.
	 * @param theDirectoryRecordSequence holds the directory record sequence information.
	 */
	public void setDirectoryRecordSequence(DirectoryRecordSequence theDirectoryRecordSequence) {
		// Stored as given, including null. The getter returns null until this has been called.
		itsDirectoryRecordSequence = theDirectoryRecordSequence;
	}
	
	/**
	 * Get the DirectoryRecordSequence.
	 * @return Returns the DirectoryRecordSequence
	 */
	public DirectoryRecordSequence getDirectoryRecordSequence(){
		return itsDirectoryRecordSequence;
	}
}
