/*
 * Structured-report subclass for raw data storage that adds no state; its constructors and its
 * final, synchronized setAttributes all defer to DICOMStructuredReport.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RawDataStorage extends DICOMStructuredReport {
	private static final long serialVersionUID = 3396606132296705457L;

	public RawDataStorage(Attributes theAttributes) {
		super(theAttributes);
	}

	public RawDataStorage(Series theOwner) {
		super(theOwner);
	}

	public RawDataStorage() {
		super();
	}
	
	public final synchronized void setAttributes(Attributes theAttributes) {
		super.setAttributes(theAttributes);
	}

}
