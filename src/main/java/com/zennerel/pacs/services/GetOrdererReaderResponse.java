package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getOrdererReaderResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getOrdererReaderResponse", propOrder = { "_return" })
public class GetOrdererReaderResponse {

	// Written as the "return" element, named apart from the Java keyword. Null leaves the element
	// out.
	@XmlElement(name = "return")
	protected OrdererReader _return;

	/**
	 * Gets the value of the return property.
	 */
	public OrdererReader getReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 */
	public void setReturn(OrdererReader value) {
		this._return = value;
	}

}
