package com.torvodor.client.worklist.display.util;

/**
 * <P>
 * A closing observer.
 * </P>
 */
public interface ClosingObserver
{	
	/**
	 * Notifies this closing observer.
	 * 
	 * @param theSubject the closing subject.
	 */
	void notifyClosing(ClosingObservable theSubject);
}
