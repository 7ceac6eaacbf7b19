package com.torvodor.renderer.presentation;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Base for presentation-state attributes that broadcast each change to a list of listeners.
 */
public abstract class IPSAttribute
{
	private static Logger itsLogger = Logger.getLogger(IPSAttribute.class  );
	
	/**
	 * Listeners to this attribute
	 */
	private ArrayList<IPSAttributeChangeListener> itsIPSAttributeListeners = new ArrayList<IPSAttributeChangeListener>(5);
	private  boolean isInitialized = false;
	private Object itsInitializeLock = new Object();
	
	
	/**
	 * Construct the IPSAttribute.
	 */
	protected IPSAttribute()
	{
	}

	/**
	 * Constructor for clone support
	  * @param attribute the object to clone.
	 */
	protected IPSAttribute(final IPSAttribute attribute)
	{
			synchronized (attribute)
			{
				// The clone shares the same list object rather than a copy, so a listener added to
				// either attribute is notified by both.
				itsIPSAttributeListeners = attribute.itsIPSAttributeListeners;
			}
	}

	/**
	 * Add a new listener to the object.
	 * 
	 * @param theListener the listener to add
	 */
	public void addIPSAttributeChangeListener(IPSAttributeChangeListener theListener)
	{
			synchronized (itsIPSAttributeListeners)
			{
				// Duplicates are refused so that a listener is called only once per change.
				if (itsIPSAttributeListeners.contains(theListener) == true)
				{
					itsLogger.warn("addIPSAttributeChangeListener: already contains listener: " + theListener);
				}
				else
				{
					itsIPSAttributeListeners.add(theListener);
				}
			}
	}

	/**
	 * Remove the specified listener.
	 * 
	 * @param theListener the listener to remove
	 * @return true if the listener was found and removed; otherwise false
	 */
	public boolean removeIPSAttributeChangeListener(IPSAttributeChangeListener theListener)
	{
			boolean wasRemoved = false;

			synchronized (itsIPSAttributeListeners)
			{
				wasRemoved = itsIPSAttributeListeners.remove(theListener);
	
				if (wasRemoved == false)
				{
					itsLogger.warn("removeIPSAttributeChangeListener: listener not found: " + theListener);
				}
			}
	
			return wasRemoved;
	}

	/**
	 * Notify listeners when updates are made.
	 */
	protected void notifyListeners()
	{
		// The flag is set before listeners run, so a listener already sees isInitialized() as true
		// on the first notification.
		if(isInitialized == false) {
			synchronized(itsInitializeLock) {
				isInitialized = true;				
			}
		}
		viewingAttributeUpdateEvent();		
	}

	@SuppressWarnings("unchecked")
	private void viewingAttributeUpdateEvent()
	{
		ArrayList<IPSAttributeChangeListener> copyOfListeners = null;
	
		if (itsIPSAttributeListeners != null)
		{
			synchronized (itsIPSAttributeListeners)
			{
				/*
				 *  copy our listener list so we don't get a concurrent modification
				 *  exception while we are broadcasting the change
				 *  -- listeners may modify the list on the fly --
				 */
				copyOfListeners = new ArrayList<IPSAttributeChangeListener>();
				// Listeners run on this snapshot outside the lock. A listener that adds or removes
				// listeners affects only later notifications.
				copyOfListeners.addAll(itsIPSAttributeListeners);
			}
		}
	
		if (copyOfListeners == null)
		{
			itsLogger.warn("notifyListener: Listener not found ");
			return;
		}
	
		for (Iterator<IPSAttributeChangeListener>iter = copyOfListeners.iterator(); iter.hasNext();)
		{
			IPSAttributeChangeListener listener = iter.next();
			// Null entries are skipped instead of failing the whole broadcast.
			if(listener != null) {
				listener.ipsAttributeChanged(this);
			}
		}
	}

	/**
	 * Subclasses are asked to implement a way to retrieve
	 * the event tag of this attribute.
	 * 
	 * @return the event tag of the attribute
	 */
	public abstract String getEventTag();

	public  boolean isInitialized() {
		return isInitialized;
	}

	public  synchronized void setInitialized(boolean isInitialized) {
		synchronized(itsInitializeLock) {
			this.isInitialized = isInitialized;
		}
	} 

	@Override
	@SuppressWarnings("deprecation")
	public void finalize() throws Throwable
	{
		// This only logs; remaining listeners are neither removed nor notified here.
		if(itsIPSAttributeListeners.size() > 0) {
			itsLogger.debug("finalize: all listeners should have been disposed; number of remaining listeners: "
				+ itsIPSAttributeListeners.size());
		}
		super.finalize();
	}
}
