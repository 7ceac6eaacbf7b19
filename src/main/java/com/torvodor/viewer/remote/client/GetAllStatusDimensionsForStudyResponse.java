/*
 * Holds the single WorkflowStatusUpdateBean returned by getAllStatusDimensionsForStudy, bound to
 * one "return" element rather than a list.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * The status dimensions for a study.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllStatusDimensionsForStudyResponse", propOrder = { "_return" })
public class GetAllStatusDimensionsForStudyResponse {

	@XmlElement(name = "return")
	protected WorkflowStatusUpdateBean _return;

	// Unlike the list responses there is no lazy default, so this is null when the reply carried
	// no return element or setReturn was never called.
	public WorkflowStatusUpdateBean getReturn() {
		return _return;
	}

	public void setReturn(WorkflowStatusUpdateBean value) {
		this._return = value;
	}

}
