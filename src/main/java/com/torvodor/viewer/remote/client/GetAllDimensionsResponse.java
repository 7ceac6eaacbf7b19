/*
 * Response wrapper for getAllDimensions, whose repeated "return" elements unmarshal into
 * WorkflowStatusDimension entries.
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
 * A list of status dimensions.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllDimensionsResponse", propOrder = { "_return" })
public class GetAllDimensionsResponse {

	@XmlElement(name = "return")
	protected List<WorkflowStatusDimension> _return;

	public List<WorkflowStatusDimension> getReturn() {
		// Creates the list on first call so callers never see null; additions go straight into the
		// list that will be marshalled.
		if (_return == null) {
			_return = new ArrayList<WorkflowStatusDimension>();
		}
		return this._return;
	}

}
