/*
 * Carries the Specialty list answering getAllHL7ReadingPool, one entry per "return" element.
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
 * List of Specialty objects.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllHL7ReadingPoolResponse", propOrder = { "_return" })
public class GetAllHL7ReadingPoolResponse {

	@XmlElement(name = "return")
	protected List<Specialty> _return;

	public List<Specialty> getReturn() {
		// Created on demand so the result is never null; the same stored list is handed back on
		// every call and can be modified.
		if (_return == null) {
			_return = new ArrayList<Specialty>();
		}
		return this._return;
	}

}
