/*
 * An event raised from a 2D series window, set apart from other series window events only by the
 * PSChangedEvent type it reports.
 */
package com.torvodor.viewer.container;

import org.apache.log4j.Logger;

public class PSChangedSeriesWindowEvent extends SeriesWindowEvent
{
    private static Logger m_logger = Logger.getLogger(PSChangedSeriesWindowEvent.class);
	
	public PSChangedSeriesWindowEvent( AbstractSeries2DWindow theSource )
	{
		super( theSource );
	}

	/**
	 * 
	 * @see com.torvodor.viewer.container.SeriesWindowEvent#getEventType()
	 * 
	 * @return	Returns the event type
	 */	
	@Override
	protected SeriesWindowEventType	getEventType()
	{
		// The type is fixed for the class, so every instance reports the same value.
		return SeriesWindowEventType.PSChangedEvent;
	}
}
