package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getProposedSitePreferencesResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProposedSitePreferencesResponse", propOrder = { "_return" })
public class GetProposedSitePreferencesResponse {

	// Each item becomes a "return" element; the underscore only avoids the Java keyword.
	@XmlElement(name = "return")
	protected List<PreferenceDto> _return;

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
	public List<PreferenceDto> getReturn() {
		// Created on first use so callers never get null. An empty list writes no return elements.
		if (_return == null) {
			_return = new ArrayList<PreferenceDto>();
		}
		return this._return;
	}

}
