/*
 * Holds one group of status conditions tied to a dimension id, plus an include flag, through plain
 * getters and setters with no logic of its own.
 */
package com.torvodor.client.worklist.core.data;

import java.util.ArrayList;
import java.util.List;

public class ANDCondition {

	/**
	 * Starts as an empty list, so adding works without calling the setter first.
	 */
	private List<StatusCondition> statusConditions = new ArrayList<StatusCondition>();
	private String dimensionId;
	/**
	 * Defaults to false until setInclude is called.
	 */
	private boolean include;
	
	public List<StatusCondition> getStatusConditions()
	{
		return statusConditions;
	}
	
	public void setStatusConditions( List<StatusCondition> statusConditions)
	{
		// Stores the caller's list itself, so later adds go into that list; passing null makes
		// addStatusCondition throw NullPointerException.
		this.statusConditions = statusConditions;
	}
	
	public void addStatusCondition( StatusCondition statusCondition)
	{
		statusConditions.add( statusCondition);
	}
	
	public String getDimensionId()
	{
		return dimensionId;
	}
	
	public void setDimensionId( String dimensionId)
	{
		this.dimensionId = dimensionId;
	}
	
	public boolean isInclude()
	{
		return include;
	}
	
	public void setInclude( boolean include)
	{
		this.include = include;
	}	
}
