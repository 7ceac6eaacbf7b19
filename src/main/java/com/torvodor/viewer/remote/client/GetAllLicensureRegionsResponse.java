/*
 * Wraps the licensure region names returned by getAllLicensureRegions, each region a plain string
 * in its own "return" element.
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
 * List of licensure regions.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllLicensureRegionsResponse", propOrder = { "_return" })
public class GetAllLicensureRegionsResponse {

	@XmlElement(name = "return")
	protected List<String> _return;

	public List<String> getReturn() {
		// Guarantees a non-null list; what the caller adds lands in this object's field because no
		// copy is made.
		if (_return == null) {
			_return = new ArrayList<String>();
		}
		return this._return;
	}

}
