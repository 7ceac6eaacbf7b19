package com.torvodor.dicomdir;

/**
 * This class is for DicomDir Exceptions.
 * 
 */
public class DicomDirException extends Exception {

	/**
	 * Default constructor.
	 */
	public DicomDirException() {
	}

	/**
	 * @param message
	 */
	public DicomDirException(String message) {
		// Passes the message to Exception. The cause stays null unless initCause is called.
		super(message);
	}

	/**
	 * @param cause
	 */
	public DicomDirException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public DicomDirException(String message, Throwable cause) {
		super(message, cause);
	}
}
