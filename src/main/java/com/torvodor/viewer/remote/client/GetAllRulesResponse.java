/*
 * Holds the BpRule list returned by getAllRules, one rule per "return" element.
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
 * Business rules
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllRulesResponse", propOrder = { "_return" })
public class GetAllRulesResponse {

	@XmlElement(name = "return")
	protected List<BpRule> _return;

	public List<BpRule> getReturn() {
		// Built on first access so an empty reply gives an empty list; the same list is returned
		// each time.
		if (_return == null) {
			_return = new ArrayList<BpRule>();
		}
		return this._return;
	}

}
