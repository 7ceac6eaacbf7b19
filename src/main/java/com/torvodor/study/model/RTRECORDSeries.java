/*
 * Series subclass fixed to the RTRECORD modality: the no-argument constructor sets it, the
 * overriding setter refuses any other value, and the series reports that it holds no images.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RTRECORDSeries extends Series {
	private static final long serialVersionUID = -3570722202171336103L;

	public RTRECORDSeries() {
		super();
		setModality("RTRECORD");
	}

	public RTRECORDSeries(Attributes theAttributes) {
		super(theAttributes);
	}

	public RTRECORDSeries(Study theOwner) {
		super(theOwner);
	}
	
	@Override
	public synchronized void setModality(String theModality) {
		// Case-sensitive match; a null argument fails here with NullPointerException instead of
		// the RuntimeException below.
		if(theModality.equals("RTRECORD"))
			super.setModality(theModality);
		else
			throw new RuntimeException("Invalid modality for RTRECORDSeries: " + theModality + " != \"RTRECORD\"");
	}
	
	@Override
	public boolean isImageContainingType() { return false; }

}
