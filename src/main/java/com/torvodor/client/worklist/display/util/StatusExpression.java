/*
 * Collects StatusDimension objects in the order they are added; getvDimensions returns the live
 * list, so changes made through it affect this expression.
 */
package com.torvodor.client.worklist.display.util;

import java.util.Vector;

public class StatusExpression
{
	private Vector<StatusDimension> vDimensions;
	public StatusExpression()
	{
		vDimensions = new Vector<StatusDimension> ();
	}
	
	public Vector<StatusDimension>  getvDimensions()
	{
		return vDimensions;
	}
	
	
	public void addDimension(StatusDimension sd)
	{
		if (vDimensions == null)
			vDimensions = new Vector<StatusDimension> ();
		vDimensions.add(sd);
	}
	
	
	
}
