package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getModalitiesResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getModalitiesResponse", propOrder = { "_return" })
public class GetModalitiesResponse {

	// The XML element is "return"; the underscore is only there because return is a Java keyword.
	@XmlElement(name = "return")
	protected List<Modality> _return;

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
	public List<Modality> getReturn() {
		// Created on first use so this getter never returns null; an empty list writes no return
		// elements.
		if (_return == null) {
			_return = new ArrayList<Modality>();
		}
		return this._return;
	}

}
