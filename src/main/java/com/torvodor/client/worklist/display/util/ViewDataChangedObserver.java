package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.data.WorklistEntry;

/**
 * Interface that allows an object to observe {@link ViewDataChangedObservable}
 * objects in order to have a method called when new data is available for display.
 *
 */
public interface ViewDataChangedObserver 
{
	/**
	 * Called when new {@link WorklistEntry} objects are available for display.
	 * @param theViewDataChangedObservable the Observable object that caused
	 *                this notification to occur
	 * @param theViewData the {@link WorklistEntry} objects
	 */
	public void notifyViewDataChanged(ViewDataChangedObservable theViewDataChangedObservable, WorklistEntry[] theViewData);
}
