/*
 * Builds and takes apart dotted numeric identifiers for studies, series and images, where a series
 * UID extends a study UID by one segment and an image UID extends a series UID by one more. The
 * factories join numbers with dots and check the parent's shape by counting dots. The parse
 * methods locate dots with indexOf and return -1 when the input or the dots they need are missing.
 * Validity is judged by dot count alone, so segment contents are checked only when a parse method
 * converts them.
 */
package com.torvodor.util;

import java.io.File;
import java.util.Vector;

public class TorvodorStudyUID {

	static final int STUDYUID_DELIMITER_COUNT = 3;
	static final int SERIESUID_DELIMETER_COUNT = 4;
	static final int IMAGEUID_DELIMETER_COUNT = 5;
	
	
	/**
	*	TorvodorStudyUID format:  [MachineID].[ID].[StationID].[StudyID]
	*	TorvodorSeriesUID format: [TorvodorStudyUID].[SeriesID]
	*	TorvodorImageUID format:  [TorvodorSeriesUID].[ImageID]
	*/
	
	
	public TorvodorStudyUID() {
	}


	public static String TorvodorStudyUIDFactory (int MachineID, long ID, int StationID, long StudyID ){
		
		StringBuffer buff = new StringBuffer();
		
		buff.append(Integer.toString(MachineID));
		buff.append(".");
		buff.append(Long.toString(ID));
		buff.append(".");
		buff.append(Integer.toString(StationID));
		buff.append(".");
		buff.append(Long.toString(StudyID));
		
		return buff.toString();
	}	
	
	
	
	public static String TorvodorSeriesUIDFactory (String sTorvodorStudyUID, long TorvodorSeriesID ){
					
			
		if (!TorvodorStudyUID.isValidTorvodorStudyUID(sTorvodorStudyUID)){
			throw new RuntimeException("TorvodorStudyUID: Invalid TorvodorStudyUID '"+sTorvodorStudyUID+"' passed to TorvodorSeriesUIDFactory method");
		}
		
		StringBuffer buff = new StringBuffer(sTorvodorStudyUID);
		buff.append(".");
		buff.append(Long.toString(TorvodorSeriesID));
		
		return buff.toString();
	}	
	
	
	/**
	 * Same pattern one level down: the series UID must have exactly four dots, so "1.20.3.400.9"
	 * with 2 gives "1.20.3.400.9.2".
	 */
	public static String TorvodorImageUIDFactory (String sTorvodorSeriesUID, long TorvodorImageID ){
		
		
		if (!TorvodorStudyUID.isValidTorvodorSeriesUID(sTorvodorSeriesUID)){
			throw new RuntimeException("TorvodorStudyUID: Invalid TorvodorSeriesUID '"+sTorvodorSeriesUID+"' passed to TorvodorImageUIDFactory method");
		}
		
		StringBuffer buff = new StringBuffer(sTorvodorSeriesUID);
		buff.append(".");
		buff.append(Long.toString(TorvodorImageID));
		
		return buff.toString();
	}
	
	
	
	
	public static int parseMachineIDfromTorvodorStudyUID (String sTorvodorStudyUID){

		
		
		int nIndex = 0;
		
		int nReturnValue = -1;

		if (sTorvodorStudyUID!=null) {
			nIndex = sTorvodorStudyUID.indexOf(".");
			if (nIndex != -1){			
				nReturnValue = Integer.parseInt(sTorvodorStudyUID.substring(0, nIndex));			
			}	
		}
		
		return nReturnValue;
	}	
	

	/**
	 * Returns the segment between the first and second dots, 20 in the example. It is parsed as an
	 * int even though the factory takes a long, so a value outside int range throws
	 * NumberFormatException.
	 */
	public static int parseIDfromTorvodorStudyUID (String sTorvodorStudyUID){

		
		int nIndex1 = 0;
		int nIndex2 = 0;
		int nReturnValue = -1;

		if (sTorvodorStudyUID!=null) {	
			nIndex1 = sTorvodorStudyUID.indexOf(".");
			if (nIndex1 != -1){			
				nIndex2 = sTorvodorStudyUID.indexOf(".", nIndex1+1);
				if (nIndex2 != -1){
					nReturnValue = Integer.parseInt(sTorvodorStudyUID.substring(nIndex1+1, nIndex2));			
				}
			}
		}
		return nReturnValue;
	}
		
	
	public static int parseStationIDfromTorvodorStudyUID (String sTorvodorStudyUID){

		
		int nIndex0 = 0;
		int nIndex1 = 0;
		int nIndex2 = 0;
		int nReturnValue = -1;

		if (sTorvodorStudyUID!=null) {	
			nIndex0 = sTorvodorStudyUID.indexOf(".");
			if (nIndex0 != -1){			
				nIndex1 = sTorvodorStudyUID.indexOf(".", nIndex0+1 );
				if (nIndex1 != -1){			
					nIndex2 = sTorvodorStudyUID.indexOf(".", nIndex1+1 );
					if (nIndex2 != -1){			
							nReturnValue = Integer.parseInt(sTorvodorStudyUID.substring(nIndex1+1, nIndex2));			
					}
				}
			}
		}
		return nReturnValue;
	}	
		

	/**
	 * Takes whatever follows the last dot and needs at least two dots, so given a series UID it
	 * returns the series segment rather than the fourth one.
	 */
	public static int parseStudyIDfromTorvodorStudyUID (String sTorvodorStudyUID){

		
		int nIndex1 = 0;
		int nIndex2 = 0;
		
		int nReturnValue = -1;

		if (sTorvodorStudyUID!=null) {
			nIndex1 = sTorvodorStudyUID.indexOf(".");
			nIndex2 = sTorvodorStudyUID.lastIndexOf(".");
			if (nIndex1 != -1 && nIndex2 != -1 && nIndex1!=nIndex2){			
				nReturnValue = Integer.parseInt(sTorvodorStudyUID.substring(nIndex2+1));			
			}	
		}
		
		return nReturnValue;
	}	
	
	/**
	 * Same last-segment rule, parsed as a long: "1.20.3.400.9" gives 9.
	 */
	public static long parseSeriesIDfromTorvodorSeriesUID (String sTorvodorSeriesUID){

		
		int nIndex1 = 0;
		int nIndex2 = 0;
		
		long nReturnValue = -1;

		if (sTorvodorSeriesUID!=null) {
			nIndex1 = sTorvodorSeriesUID.indexOf(".");
			nIndex2 = sTorvodorSeriesUID.lastIndexOf(".");
			if (nIndex1 != -1 && nIndex2 != -1 && nIndex1!=nIndex2){			
				nReturnValue = Long.parseLong(sTorvodorSeriesUID.substring(nIndex2+1));			
			}	
		}
		
		return nReturnValue;
	}	

	
	/**
	 * Counts dots only, so "1..3.4" also passes, and null input throws NullPointerException.
	 */
	public static boolean isValidTorvodorStudyUID (String sTorvodorStudyUID){
		
		int index=0;
		int counter=0;
		boolean validUID=false;
		
		index= sTorvodorStudyUID.indexOf(".");
			
		while (index !=-1) {
			
			counter++;
			index = sTorvodorStudyUID.indexOf(".",index+1 );		
		}
		
		if (counter==STUDYUID_DELIMITER_COUNT){
			validUID = true;
		} else {
			validUID = false;
		}
		
		return validUID;
	}


	public static boolean isValidTorvodorSeriesUID (String sTorvodorSeriesUID){
		
		int index=0;
		int counter=0;
		boolean validUID=false;
		
		index= sTorvodorSeriesUID.indexOf(".");
			
		while (index !=-1) {
			
			counter++;
			index = sTorvodorSeriesUID.indexOf(".",index+1 );		
		}
		
		if (counter==SERIESUID_DELIMETER_COUNT){
			validUID = true;
		} else {
			validUID = false;
		}
		
		return validUID;
	}

	
	
	public static boolean isValidTorvodorImageUID (String sTorvodorImageUID){
		
		int index=0;
		int counter=0;
		boolean validUID=false;
		
		index= sTorvodorImageUID.indexOf(".");
			
		while (index !=-1) {
			
			counter++;
			index = sTorvodorImageUID.indexOf(".",index+1 );		
		}
		
		if (counter==IMAGEUID_DELIMETER_COUNT){
			validUID = true;
		} else {
			validUID = false;
		}
		
		return validUID;
	}
	
	
	public static long[] allIndexes(File file){
		long[] aReturn = null;
		Vector tmp = new Vector();;
		String sUID = file.getPath();
		return aReturn;
	}


	
	public static long[] allIndexes(String sUID){
		

	    Vector tmp = new Vector();;
		 String sTmp;
		 int nIndex = sUID.indexOf(".");
		 String suid = sUID;
		 long[] returnArray = null;
		 
		while (nIndex != -1){
			sTmp = suid.substring(0,nIndex);
			tmp.addElement(Long.valueOf(sTmp));
			suid= suid.substring(nIndex+1);
			nIndex = suid.indexOf(".");
		}
		
		tmp.addElement(Long.valueOf(suid));
		returnArray = new long[tmp.size()];
		for (int ii=0;ii<tmp.size();ii++)
		{
		 	returnArray[ii] = (Long)tmp.elementAt(ii);
		}
	
		return returnArray;
	}

}
