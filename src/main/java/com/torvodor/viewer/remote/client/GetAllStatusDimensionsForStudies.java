package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Get the status dimensions for the given studies. A list of study Ids is required. A
 * list of {@link WorkflowStatusUpdateBean} objects is returned.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllStatusDimensionsForStudies", propOrder = { "arg0" })
public class GetAllStatusDimensionsForStudies {

	protected List<String> arg0;

	// There is no setter. Fill the request by adding study Ids to this list, which is created
	// empty on first call.
	public List<String> getArg0() {
		if (arg0 == null) {
			arg0 = new ArrayList<String>();
		}
		return this.arg0;
	}

}
