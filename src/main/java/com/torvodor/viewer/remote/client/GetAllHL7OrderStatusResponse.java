/*
 * Response wrapper for getAllHL7OrderStatus, unmarshalling each "return" element into one
 * RadiantStatus.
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
 * List of RadiantStatus objects.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllHL7OrderStatusResponse", propOrder = { "_return" })
public class GetAllHL7OrderStatusResponse {

	@XmlElement(name = "return")
	protected List<RadiantStatus> _return;

	public List<RadiantStatus> getReturn() {
		// With no status elements in the reply, this yields a new empty list instead of null;
		// later calls return that same list.
		if (_return == null) {
			_return = new ArrayList<RadiantStatus>();
		}
		return this._return;
	}

}
