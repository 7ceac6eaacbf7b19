/*
 * DICOMInstance subclass for real-world value mappings that adds no state of its own.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RealWorldValueMapping extends DICOMInstance {
	private static final long serialVersionUID = -2765788590721929542L;

	public RealWorldValueMapping(Attributes theAttributes) {
		super(theAttributes);
	}

	public RealWorldValueMapping(Series theOwner) {
		super(theOwner);
	}

	public RealWorldValueMapping() {
		super();
	}

	/**
	 * Unlike the structure-set class, this override is not final, so subclasses may replace it.
	 */
	public synchronized void setAttributes(Attributes theAttributes) {
		super.setAttributes(theAttributes);
	}

}
