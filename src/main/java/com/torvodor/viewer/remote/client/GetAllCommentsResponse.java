/*
 * Carries the SharedComment list answering getAllComments, one "return" element per comment.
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
 * A list of comments.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllCommentsResponse", propOrder = { "_return" })
public class GetAllCommentsResponse {

	@XmlElement(name = "return")
	protected List<SharedComment> _return;

	public List<SharedComment> getReturn() {
		// Built on first access, so an empty response yields an empty list, and the list handed
		// back is the field itself, not a copy.
		if (_return == null) {
			_return = new ArrayList<SharedComment>();
		}
		return this._return;
	}

}
