/*
 * Event carrying availability status containers keyed by strings, exposed to listeners only
 * through a read-only view so a handler cannot alter the map it receives.
 */
package com.torvodor.client.worklist.core.util;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient.AvailabilityStatusContainer;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class AvailabilityStatusChangeEvent extends EventObject
{
	private static final long serialVersionUID = -7709148128456827541L;
	private final Map<String, AvailabilityStatusContainer> unmodifiableStatusMap;

	public AvailabilityStatusChangeEvent(Object source, HashMap<String, AvailabilityStatusContainer> statusMap) 
	{
		super(source);
		// The view wraps the given HashMap rather than copying it, so later changes to that map
		// still show through.
		this.unmodifiableStatusMap = Collections.unmodifiableMap(statusMap);
	}
	
	public Map<String, AvailabilityStatusContainer> getUnmodifiableStatusMap()
	{
		return unmodifiableStatusMap;
	}
}
