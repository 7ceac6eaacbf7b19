/*
 * Series subclass restricted to RWV: the no-argument constructor sets that modality, setModality
 * rejects any other value, and the series reports no images.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RWVSeries extends Series {
	private static final long serialVersionUID = 3848900659806286138L;

	public RWVSeries() {
		super();
		setModality("RWV");
	}

	public RWVSeries(Attributes theAttributes) {
		super(theAttributes);
	}

	public RWVSeries(Study theOwner) {
		super(theOwner);
	}
	
	@Override
	public synchronized void setModality(String theModality) {
		// Calling with null raises NullPointerException here, since equals is invoked on the
		// argument.
		if(theModality.equals("RWV"))
			super.setModality(theModality);
		else
			throw new RuntimeException("Invalid modality for RWVSeries: " + theModality + " != \"RWV\"");
	}
	
	@Override
	public boolean isImageContainingType() { return false; }

}
