/*
 * DICOMInstance subclass for RT treatment records that adds no state of its own: all three
 * constructors delegate to the superclass.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RTTreatmentRecord extends DICOMInstance {
	private static final long serialVersionUID = -3193831800667830687L;

	public RTTreatmentRecord(Attributes theAttributes) {
		super(theAttributes);
	}

	public RTTreatmentRecord(Series theOwner) {
		super(theOwner);
	}
	
	public RTTreatmentRecord() {
		super();
	}
	
	/**
	 * Only forwards to the superclass, holding this object's monitor while it does.
	 */
	public synchronized void setAttributes(Attributes theAttributes) {
		super.setAttributes(theAttributes);
	}

}
