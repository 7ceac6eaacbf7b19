package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getProceduresForSpecialtyResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProceduresForSpecialtyResponse", propOrder = { "_return" })
public class GetProceduresForSpecialtyResponse {

	// One "return" element per item; the name is set here because return is a Java keyword.
	@XmlElement(name = "return")
	protected List<Procedure> _return;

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
	public List<Procedure> getReturn() {
		// Lazily created, so callers never get null. There is no setter; callers change this list
		// directly.
		if (_return == null) {
			_return = new ArrayList<Procedure>();
		}
		return this._return;
	}

}
