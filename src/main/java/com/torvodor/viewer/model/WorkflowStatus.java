/*
 * Holds a workflow status as an ID and a display name in public fields, which can also be read
 * through getters. Each instance carries a comparator that orders statuses by display name,
 * ignoring case.
 */
package com.torvodor.viewer.model;

import java.io.Serializable;
import java.util.Comparator;

public class WorkflowStatus implements Serializable {

    private static final long serialVersionUID = 1293390711140587418L;
	public String aWorkFlowStatusID;
	public String aWorkFlowDisplayName;
	/**
	 * Every instance builds its own sorter. The sorter reads only the two statuses passed to
	 * compare, so any instance's sorter orders a list the same way.
	 */
	public StatusNameSorter statusNameSorter = new StatusNameSorter();
	/**
	 * Leaves both fields null, and the sorter places such a status before any status that has a
	 * name.
	 */
	public WorkflowStatus(){};
	public WorkflowStatus(String aWorkFlowStatusID, String aWorkFlowDisplayName){
		this.aWorkFlowStatusID = aWorkFlowStatusID;
		this.aWorkFlowDisplayName = aWorkFlowDisplayName;
	};
	
	public String getWorkFlowStatusID(){
		return aWorkFlowStatusID;
	}
	
	public String getWorkFlowDisplayName(){
		return aWorkFlowDisplayName;
	}
	   
	/**
	 * 
	 * This Comparator orders based on Work Flow Status Name.
	 * 
	 */
	public class StatusNameSorter implements Comparator<WorkflowStatus>, Serializable 
	{

	    StatusNameSorter() {
	    }

	    public int compare(WorkflowStatus value1, WorkflowStatus value2)
	    {
	        // A null display name is ordered before any non-null name; two null names compare equal.
	        if (value1.getWorkFlowDisplayName() == null || value2.getWorkFlowDisplayName() == null)
	            return value1.getWorkFlowDisplayName() == null
	                    ? (value2.getWorkFlowDisplayName() == null ? 0 : -1) : 1;

	        // Case is ignored, so "closed" against "Open" is negative because c comes before o.
	        return value1.getWorkFlowDisplayName().compareToIgnoreCase(
	        		value2.getWorkFlowDisplayName());            
	    }
	}
}
