package com.torvodor.viewer.util;

import java.util.EventListener;

/**
 * Defines the contract for listeners interested in notifications about the
 * state of memory of the running system.
 */
public interface MemoryEventNotificationListener extends EventListener
{
	/**
	 * Invoked when the system is low on memory. Implementations are responsible for providing
	 * mitigation strategies for dealing with low-memory conditions.
	 */
	void handleLowSystemMemoryWarning ();
}
