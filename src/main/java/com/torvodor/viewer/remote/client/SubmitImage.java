/*
 * Binds the submitImage element, whose single child, arg0, carries one DicomPrintJobImage. The
 * class adds no checks of its own.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitImage", propOrder = { "arg0" })
public class SubmitImage {

	// The element is named arg0 in the XML because the field name is used as is. A null value
	// leaves it out.
	protected DicomPrintJobImage arg0;

	public DicomPrintJobImage getArg0() {
		return arg0;
	}

	public void setArg0(DicomPrintJobImage value) {
		this.arg0 = value;
	}
}
