/*
 * Carries the outcome of a DICOMDIR write or burn back to its caller: a result code, a system
 * error and message, the temporary burn and viewer cache paths, image and frame counts, medium
 * flags and space figures. Referenced file paths and study UIDs are collected one at a time into
 * lists that are created on the first add, so their getters return null until something has been
 * added. Total space is not stored but computed from free plus used.
 */
package com.torvodor.dicomdir;

import java.util.ArrayList;

public class DicomDirResult {

	private int itsDLResultCode = 0;

	private int itsSystemError = 0;

	private String itsMessage = null;

	private String itsBurnTempPath = null;

	private String itsCDViewerCachePath = null;

	private int itsFramesCount;

	private int itsImagesCount;

	private boolean itsLocationBurner = false;

	private int itsFreeSpace;

	private int itsUsedSpace;

	private boolean itsMediumNotPresent = false;

	private boolean itsLocationDVEBurner;

	/**
	 * Keeps paths in the order they were added, including duplicates and nulls.
	 */
	private ArrayList<String> itsReferencedFiles;

	/**
	 * Holds each study UID at most once and never holds null.
	 */
	private ArrayList<String> itsStudyInstanceUIDs;

	public DicomDirResult() {
		itsFreeSpace = 0;
		itsUsedSpace = 0;
		itsLocationDVEBurner = false;
		itsReferencedFiles = null;
	}

	public void setDLResultCode(int theResultCode) {
	      itsDLResultCode = theResultCode;	
	}
	
	public int getDLResultCode() {
		return itsDLResultCode;
	}

	public void setSystemError(int theSystemError) {
		itsSystemError = theSystemError;
	}

	public int getSystemError() {
		return itsSystemError;
	}

	public void setMessage(String theMessage) {
		itsMessage = theMessage;
	}

	public String getMessage() {
		return itsMessage;
	}

	public void setBurnTempPath(String theCDBurnTempPath) {
		itsBurnTempPath = theCDBurnTempPath;
	}

	public String getBurnTempPath() {
		return itsBurnTempPath;
	}

	public void setCDViewerCachePath(String theCDViewerCachePath) {
		itsCDViewerCachePath = theCDViewerCachePath;
	}

	public String getCDViewerCachePath() {
		return itsCDViewerCachePath;
	}

	public void setImagesCount(int theImagesCount) {
		itsImagesCount = theImagesCount;
	}

	public int getImagesCount() {
		return itsImagesCount;
	}

	public void setFramesCount(int theFramesCount) {
		itsFramesCount = theFramesCount;
	}

	public int getFramesCount() {
		return itsFramesCount;
	}
	
	public boolean isLocationBurner() {
		return itsLocationBurner;
	}
	
	
	public void setLocationBurner(boolean theLocationBurner) {
		itsLocationBurner = theLocationBurner;
	}
	

	public int getFreeSpace() {
		return itsFreeSpace;
	}

	public void setFreeSpace(int theFreeSpace) {
		itsFreeSpace = theFreeSpace;
	}

	public int getUsedSpace() {
		return itsUsedSpace;
	}

	public void setUsedSpace(int theUsedSpace) {
		itsUsedSpace = theUsedSpace;
	}

	/**
	 * Example: free 300 and used 700 give 1000. The sum is int arithmetic, so totals beyond
	 * Integer.MAX_VALUE wrap to a negative number.
	 */
	public int getTotalSpace() {

		return itsFreeSpace + itsUsedSpace;
	}

	public boolean isMediumNotPresent() {
		return itsMediumNotPresent;
	}

	public void setMediumNotPresent(boolean theMediumNotPresent) {
		itsMediumNotPresent = theMediumNotPresent;
	}

	public void setLocationDVDBurner(boolean theLocationDVDBurner) {
		itsLocationDVEBurner = theLocationDVDBurner;
	}

	public boolean isLocationDVDBurner() {
		return itsLocationDVEBurner;
	}

	public void addReferencedFile(String theFilePath) {

		if (itsReferencedFiles == null) {

			itsReferencedFiles = new ArrayList<String>();
		}

		if (itsReferencedFiles != null) {

			itsReferencedFiles.add(theFilePath);
		}
	}

	public ArrayList<String> getReferencedFiles() {

		return itsReferencedFiles;
	}

	/**
	 * The list is created even when the UID is null, so after such a call the getter returns an
	 * empty list instead of null. The contains check compares with equals, so adding "1.2", "1.2"
	 * and then null leaves the list as ["1.2"].
	 */
	public void addStudyInstanceUID(String theStudyInstanceUID) {

		if (itsStudyInstanceUIDs == null) {

			itsStudyInstanceUIDs = new ArrayList<String>();
		}

		if ((theStudyInstanceUID != null) && (itsStudyInstanceUIDs != null)
				&& (!itsStudyInstanceUIDs.contains(theStudyInstanceUID))) {

			itsStudyInstanceUIDs.add(theStudyInstanceUID);
		}
	}

	public ArrayList<String> getStudyInstanceUIDs() {

		return itsStudyInstanceUIDs;
	}

	/**
	 * Covers only the result code, system error, message and burn path. The path is not followed
	 * by a newline, unlike the lines before it.
	 */
	@Override
	public String toString() {

		StringBuffer aBuffer = new StringBuffer(256);

		aBuffer.append("DICOM Lib Result Code      = ");
		aBuffer.append(itsDLResultCode);
		aBuffer.append("\n");
		aBuffer.append("System Error\t\t\t   = ");
		aBuffer.append(itsSystemError);
		aBuffer.append("\n");
		aBuffer.append("Result Message             = ");
		aBuffer.append(itsMessage);
		aBuffer.append("\n");
		aBuffer.append("CD/DVD Burning Temporary Path  = ");
		aBuffer.append(itsBurnTempPath);

		return aBuffer.toString();
	}
}
