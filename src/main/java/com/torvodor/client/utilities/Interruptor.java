package com.torvodor.client.utilities;

/** just this part of the interface can be checked
 * WITHOUT async, thread-safe starts, stops, interrupts
 */
 
public interface Interruptor {
	/**
	 * BufferedURL.getURL polls this between chunks and returns null once it is true.
	 */
	boolean isInterrupted();
}
