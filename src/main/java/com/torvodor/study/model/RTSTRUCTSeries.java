/*
 * Series subclass bound to RTSTRUCT: the no-argument constructor sets the modality, while the
 * other two constructors pass straight to Series without setting it here.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RTSTRUCTSeries extends Series {
	private static final long serialVersionUID = 3350147948253146208L;

	public RTSTRUCTSeries() {
		super();
		setModality("RTSTRUCT");
	}

	public RTSTRUCTSeries(Attributes theAttributes) {
		super(theAttributes);
	}

	public RTSTRUCTSeries(Study theOwner) {
		super(theOwner);
	}

	@Override
	public synchronized void setModality(String theModality) {
		// Any value but exactly "RTSTRUCT" throws a RuntimeException, so a lowercase "rtstruct" is
		// rejected too.
		if(theModality.equals("RTSTRUCT"))
			super.setModality(theModality);
		else
			throw new RuntimeException("Invalid modality for RTSTRUCTSeries: " + theModality + " != \"RTSTRUCT\"");
	}
	
	/**
	 * Marks this series type as holding no images.
	 */
	@Override
	public boolean isImageContainingType() { return false; }

}
