/*
 * Converts a DICOM date-time string to a Date, and returns null for null or empty input instead of
 * parsing it.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.util.DICOMDateTimeFormat;

import java.util.Date;

public class PDUtils {

	
	public static synchronized Date getDate(String theDICOMDateTime) {
		Date aDate = null;
		
		if( theDICOMDateTime!= null && theDICOMDateTime.length()>0 ) {
			aDate = DICOMDateTimeFormat.parse(theDICOMDateTime);
		}
		
		return aDate;
	}
}
