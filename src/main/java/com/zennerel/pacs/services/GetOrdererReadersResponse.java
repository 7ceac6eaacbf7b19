package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getOrdererReadersResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getOrdererReadersResponse", propOrder = { "_return" })
public class GetOrdererReadersResponse {

	// Each item becomes one repeated "return" element; the underscore only avoids the Java
	// keyword.
	@XmlElement(name = "return")
	protected List<OrdererReaderDto> _return;

	/**
	 * Gets the value of the return property.
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the return property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getReturn().add(newItem);
	 * </pre>
	 */
	public List<OrdererReaderDto> getReturn() {
		// Created on first call so callers never see null and can add straight to it. An empty
		// list writes nothing.
		if (_return == null) {
			_return = new ArrayList<OrdererReaderDto>();
		}
		return this._return;
	}

}
