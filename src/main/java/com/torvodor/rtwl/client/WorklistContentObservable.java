/*
 * Declares what a worklist source offers observers: setting up its count and content, attaching
 * and detaching content or count observers, its instance name, and counts per sort block.
 */
package com.torvodor.rtwl.client;

import java.util.HashMap;

public interface WorklistContentObservable 
{
	public void initializeCount();
	public void initalizeContent();
	public void attachContentObserver(WorklistInstance.ContentObserver theObserver, boolean includeNewWorklistNabFlag);
	public void attachCountObserver(WorklistInstance.CountObserver theObserver);
	public void detachObserver(WorklistInstance.ContentObserver theObserver);
	public void detachObserver(WorklistInstance.CountObserver theObserver);
	public String getInstanceName();
	public HashMap<String, Integer> getStatusCounts(int theSortBlockID);
}
