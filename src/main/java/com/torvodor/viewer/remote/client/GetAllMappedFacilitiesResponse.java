/*
 * Response wrapper for getAllMappedFacilities, binding each "return" element to one Facility bean.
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
 * A list of the mapped {@link Facility} objects.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllMappedFacilitiesResponse", propOrder = { "_return" })
public class GetAllMappedFacilitiesResponse {

	@XmlElement(name = "return")
	protected List<Facility> _return;

	public List<Facility> getReturn() {
		// An empty or missing reply still yields a list here, created once and then reused, so
		// callers can iterate without a null check.
		if (_return == null) {
			_return = new ArrayList<Facility>();
		}
		return this._return;
	}

}
