/*
 * Ties one worklist entry to the closing observables of the widgets it owns, so callers can ask
 * whether any of them has closed and can attach or detach a closing observer on all of them at
 * once. The observable list is created on first add, and every method that reads it is
 * synchronized on this object.
 */
package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.data.WorklistEntry;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A WorklistEntry owns a set of widgets.
 * 
 * Essentially this class is a holder to create the connection between
 * widgets and a WorklistEntry.
 * 
 * @see ClosingObservable
 *
 */
public class WorklistEntryWidgetHierarchy 
{

	/**
	 * Stays null until the first non-null observable is added; until then the readers return null
	 * or false.
	 */
	private LinkedList itsClosingObservables = null;
	
	private volatile WorklistEntry itsWorklistEntry;
	
	public WorklistEntryWidgetHierarchy(WorklistEntry theEntry)
	{
		itsWorklistEntry = theEntry;
	}
	
	public WorklistEntry getWorklistEntry() {
		return itsWorklistEntry;
	}
	
	public synchronized void addClosingObservable(ClosingObservable theObservable)
	{
		// Null observables are ignored, so the list never holds null; duplicates are still added.
		if (theObservable == null)
			return;
		if (itsClosingObservables == null)
			itsClosingObservables = new LinkedList();
		itsClosingObservables.add(theObservable);
	}
	
	public synchronized LinkedList getClosingObservables()
	{
		// Hands back the held list object itself, or null if nothing was added.
		return (itsClosingObservables == null)?null:itsClosingObservables;
	}
	
    public synchronized boolean isClosed()
    {
    	if (itsClosingObservables == null)
    		return false;
		Iterator anIterator = itsClosingObservables.iterator();
		while (anIterator.hasNext())
		{
			ClosingObservable aClosingObservable = 
				(ClosingObservable)anIterator.next();
			// One closed observable is enough to report the whole hierarchy closed.
			if (aClosingObservable.isClosed() == true)
				return true;;
		}
		return false;
    }
    
	/**
	 * The observer reaches only observables added before this call; ones added later are not
	 * registered.
	 */
	public synchronized void registerClosingObserver(ClosingObserver theObserver)
    {
		if (itsClosingObservables != null)
		{
			Iterator anIterator = itsClosingObservables.iterator();
			while (anIterator.hasNext())
			{
				ClosingObservable aClosingObservable = 
					(ClosingObservable)anIterator.next();
				aClosingObservable.registerClosingObserver(theObserver);
			}
		}
    }
    
    public synchronized void unregisterClosingObserver(ClosingObserver theObserver)
    {
		if (itsClosingObservables != null)
		{
			Iterator anIterator = itsClosingObservables.iterator();
			while (anIterator.hasNext())
			{
				ClosingObservable aClosingObservable = 
					(ClosingObservable)anIterator.next();
				aClosingObservable.unregisterClosingObserver(theObserver);
			}
		}
    }

	/**
	 * Checks to see if the hierarchy contains the ClosingObservable 
	 * @param theObservable The ClosingObservable
	 * @return True if already contains ClosingObservable, otherwise false
	 */
	public synchronized boolean containsClosingObservable(ClosingObservable theObservable) 
	{
		if (itsClosingObservables != null)
			return itsClosingObservables.contains(theObservable);
		return false;
	}
}
