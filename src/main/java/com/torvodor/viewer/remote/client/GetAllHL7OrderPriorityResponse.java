/*
 * Holds the WfPriorityD entries answering getAllHL7OrderPriority, one per "return" element.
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
 * List of WfPriorityD objects set up for HL7 order.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllHL7OrderPriorityResponse", propOrder = { "_return" })
public class GetAllHL7OrderPriorityResponse {

	@XmlElement(name = "return")
	protected List<WfPriorityD> _return;

	public List<WfPriorityD> getReturn() {
		// The list is created on first use, so callers never get null, and it is returned by
		// reference, not copied.
		if (_return == null) {
			_return = new ArrayList<WfPriorityD>();
		}
		return this._return;
	}

}
