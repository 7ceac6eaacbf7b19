/*
 * Binds the submitImageResponse element, which carries one DicomPrintJobStatus in a child element
 * named return.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitImageResponse", propOrder = { "_return" })
public class SubmitImageResponse {

	// return is a Java keyword, so the field is named _return and mapped to the element name
	// return. propOrder lists the field name, _return, not the element name.
	@XmlElement(name = "return")
	protected DicomPrintJobStatus _return;

	public DicomPrintJobStatus getReturn() {
		return _return;
	}

	public void setReturn(DicomPrintJobStatus value) {
		this._return = value;
	}
}
