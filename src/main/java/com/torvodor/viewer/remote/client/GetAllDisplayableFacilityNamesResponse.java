/*
 * Wraps the displayable facility names returned by getAllDisplayableFacilityNames, each name a
 * separate "return" element holding plain text.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * A list of the displayable facility names.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllDisplayableFacilityNamesResponse", propOrder = { "_return" })
public class GetAllDisplayableFacilityNamesResponse {

	@XmlElement(name = "return")
	protected List<String> _return;

	public List<String> getReturn() {
		// An absent list becomes an empty one here, and the returned reference is the stored
		// field, so changes persist in this object.
		if (_return == null) {
			_return = new ArrayList<String>();
		}
		return this._return;
	}

}
