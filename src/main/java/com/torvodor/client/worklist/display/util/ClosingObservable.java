package com.torvodor.client.worklist.display.util;

/**
 * <P>
 * An observable component which invokes closing observers upon closing.
 * </P>
 */
public interface ClosingObservable
{	
	/**
	 * Registers a closing observer.
	 * 
	 * @param theClosingObserver the closing observer to register.
	 */
	void registerClosingObserver(ClosingObserver theClosingObserver);
	
	/**
	 * Unregisters a closing observer.
	 * 
	 * @param theClosingObserver the closing observer to unregister.
	 */
	void unregisterClosingObserver(ClosingObserver theClosingObserver);
	
	/**
	 * Indicates if this object is either closing or closed.
	 * 
	 * @return <code>true</code> if this object is either closing or closed.
	 */
	boolean isClosed();
}
