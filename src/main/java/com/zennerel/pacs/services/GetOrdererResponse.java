package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getOrdererResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getOrdererResponse", propOrder = { "_return" })
public class GetOrdererResponse {

	// Written as the "return" element; null means the response carries no element.
	@XmlElement(name = "return")
	protected Orderer _return;

	/**
	 * Gets the value of the return property.
	 */
	public Orderer getReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 */
	public void setReturn(Orderer value) {
		this._return = value;
	}

}
