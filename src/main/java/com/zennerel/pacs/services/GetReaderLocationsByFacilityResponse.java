package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getReaderLocationsByFacilityResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getReaderLocationsByFacilityResponse", propOrder = { "_return" })
public class GetReaderLocationsByFacilityResponse {

	// Each item is written as its own "return" element; the underscore only avoids the Java
	// keyword.
	@XmlElement(name = "return")
	protected List<ReaderLocation> _return;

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
	public List<ReaderLocation> getReturn() {
		// Created on first access so callers never get null. An empty list produces no return
		// elements.
		if (_return == null) {
			_return = new ArrayList<ReaderLocation>();
		}
		return this._return;
	}

}
