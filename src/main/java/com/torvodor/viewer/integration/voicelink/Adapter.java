/*
 * Declares the single operation that rewrites an accession number using its MRN.
 */
package com.torvodor.viewer.integration.voicelink;

public interface Adapter {
	
	public String adapt(String theAccessionNumber, String theMRN);

}
