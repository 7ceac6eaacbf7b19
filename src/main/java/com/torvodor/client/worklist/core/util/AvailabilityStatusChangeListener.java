package com.torvodor.client.worklist.core.util;

/**
 * Interface implemented by clients to handle AvailabilityStatusChange events.
 */
public interface AvailabilityStatusChangeListener
{
	/**
	 * The event's map cannot be changed through it, so listeners must not try.
	 */
	public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event);
}
