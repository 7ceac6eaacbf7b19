/*
 * DICOMInstance subclass for radiotherapy structure sets that adds no state of its own.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class RadiotherapyStructureSet extends DICOMInstance {
	private static final long serialVersionUID = -6272740312458054555L;

	public RadiotherapyStructureSet(Attributes theAttributes) {
		super(theAttributes);
	}

	public RadiotherapyStructureSet(Series theOwner) {
		super(theOwner);
	}

	public RadiotherapyStructureSet() {
		super();
	}

	/**
	 * Declared final, so no subclass can change how attributes are applied; the call is
	 * synchronized on this object.
	 */
	public final synchronized void setAttributes(Attributes theAttributes) {
		super.setAttributes(theAttributes);
	}

}
