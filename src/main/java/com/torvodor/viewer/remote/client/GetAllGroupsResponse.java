/*
 * Response wrapper for getAllGroups, mapping each "return" element to one GroupWS entry.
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
 * A list of the defined {@link GroupWS} objects.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllGroupsResponse", propOrder = { "_return" })
public class GetAllGroupsResponse {

	@XmlElement(name = "return")
	protected List<GroupWS> _return;

	public List<GroupWS> getReturn() {
		// Lazily created, so a reply with no groups gives an empty list rather than null; the
		// caller edits the stored list directly.
		if (_return == null) {
			_return = new ArrayList<GroupWS>();
		}
		return this._return;
	}

}
