/*
 * Carries the BodyPart list that answers a getAllBodyParts request, bound as repeated "return"
 * elements.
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
 * List of body parts
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllBodyPartsResponse", propOrder = { "_return" })
public class GetAllBodyPartsResponse {

	@XmlElement(name = "return")
	protected List<BodyPart> _return;

	public List<BodyPart> getReturn() {
		// Lazy creation means callers never get null, and items added go into the live list held
		// by this object.
		if (_return == null) {
			_return = new ArrayList<BodyPart>();
		}
		return this._return;
	}

}
