/*
 * Response wrapper for getAllStatusDimensionsForStudies, producing one WorkflowStatusUpdateBean
 * per "return" element for the study ids sent in the request.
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
 * A list of {@link WorkflowStatusUpdateBean} objects.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllStatusDimensionsForStudiesResponse", propOrder = { "_return" })
public class GetAllStatusDimensionsForStudiesResponse {

	@XmlElement(name = "return")
	protected List<WorkflowStatusUpdateBean> _return;

	public List<WorkflowStatusUpdateBean> getReturn() {
		// Creates the list when first asked, so a reply with no entries yields an empty list
		// instead of null; the list returned is the field itself, so additions stay in this
		// object.
		if (_return == null) {
			_return = new ArrayList<WorkflowStatusUpdateBean>();
		}
		return this._return;
	}

}
