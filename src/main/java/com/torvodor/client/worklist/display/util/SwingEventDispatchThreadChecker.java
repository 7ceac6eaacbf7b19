package com.torvodor.client.worklist.display.util;

import javax.swing.SwingUtilities;

/**
 * Checks at a method's entry point as to whether or not the current Thread
 * is the Swing Event Dispatch Thread. Prints a "WARNING" message with a stack
 * trace if the current Thread is NOT the Swing Event Dispatch Thread.
 * It will NOT throw any Exceptions.
 *
 */
public class SwingEventDispatchThreadChecker 
{
	public static final boolean itsEnabled = true;
	
	/**
	 * Returns false and prints a stack trace when called off the event dispatch thread. It never
	 * throws, so callers must act on the result themselves.
	 */
	public static final boolean check()
	{
		if (!SwingUtilities.isEventDispatchThread()) 
		{
			final Exception anException = new Exception("WARNING: Current thread NOT Swing Event Dispatcher. Stack Trace (Exception not thrown):");
			anException.fillInStackTrace();
			anException.printStackTrace();
			return false;
		}
		return true;
	}
}
