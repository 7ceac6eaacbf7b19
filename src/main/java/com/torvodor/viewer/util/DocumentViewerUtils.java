package com.torvodor.viewer.util;

import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.NonImageModel;

import java.util.List;

/**
 * Utility methods for retrieving documents shown in the viewer.
 */
public class DocumentViewerUtils{
	
	/**
	 * Retrieves the patient reports from the server.
	 * @param theStudyInstanceUid  Study instance UID 
	 * @param thePatientID Patient ID
	 * @param thePtIdIssuer Patient ID issuer
	 * @param theAccession Accession number
	 * @return List of report objects
	 */
	public static List<NonImageModel> getReportsFromServer(String theStudyInstanceUid, String thePatientID, String thePtIdIssuer, String theAccession)
	{
		// The factory takes the study instance UID last, so the arguments are reordered here.
		// Swapping these strings still compiles but queries the wrong fields.
		return ReportInstanceFactory.getPatientReports(thePatientID, thePtIdIssuer, theAccession, theStudyInstanceUid);
		
	}
}
