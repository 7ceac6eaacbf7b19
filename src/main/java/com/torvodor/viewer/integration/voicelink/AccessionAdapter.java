/*
 * Adds the letters-only prefix found before the MRN's first hyphen to the accession number, unless
 * the accession already begins with it. Empty or null input, or a prefix that is not all letters,
 * returns the accession unchanged.
 */
package com.torvodor.viewer.integration.voicelink;

public class AccessionAdapter implements Adapter{

	public AccessionAdapter(){
		
	}
	
	public String adapt(String theAccessionNumber, String theMRN){
		
		if(theMRN == null || theMRN.length() == 0 || theAccessionNumber == null || theAccessionNumber.length()==0)
			return theAccessionNumber;
		
		int aMRNPrefixIndex = theMRN.indexOf('-');
		
		if(aMRNPrefixIndex == -1)
			return theAccessionNumber;
		
		String aMRNPrefix = theMRN.substring(0,aMRNPrefixIndex);
		
		// For example, MRN "ABC-123" with accession "456" gives "ABC-456", while MRN "12-34" has
		// the prefix "12", which fails this test.
		if(!aMRNPrefix.matches("[a-zA-Z]+"))
			return theAccessionNumber;
		
		boolean anHasPrefixFlag = theAccessionNumber.startsWith(aMRNPrefix + "-");
		
		if(anHasPrefixFlag)
			return theAccessionNumber;
		
		return (aMRNPrefix + "-" + theAccessionNumber);
				
	}
	
}
