package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getModalityResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getModalityResponse", propOrder = { "_return" })
public class GetModalityResponse {

	// Written as the "return" element; null leaves it out of the message.
	@XmlElement(name = "return")
	protected Modality _return;

	/**
	 * Gets the value of the return property.
	 */
	public Modality getReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 */
	public void setReturn(Modality value) {
		this._return = value;
	}

}
