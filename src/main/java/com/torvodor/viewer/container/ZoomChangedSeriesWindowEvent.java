/*
 * Zoom change event recording whether it came from a command and whether a fixed zoom is
 * requested.
 */
package com.torvodor.viewer.container;

public class ZoomChangedSeriesWindowEvent extends SeriesWindowEvent {

	private static final long serialVersionUID = 1L;


	private boolean useFixedZoom = false;

	
	private boolean eventTriggeredFromCommand =false;
	
	public ZoomChangedSeriesWindowEvent(AbstractSeriesWindow theSource, boolean isCommand, boolean mammoZoom) {
		super(theSource);
		
		this.eventTriggeredFromCommand = isCommand;
		// mammoZoom is exposed through getFixedZoom.
		this.useFixedZoom = mammoZoom;
	}	
	
	
	public ZoomChangedSeriesWindowEvent(AbstractSeriesWindow theSource,boolean isCommand) {
		this(theSource, isCommand, false);
	}
	
	@Override
	public boolean deliverToSource() {
		// Always true, so the event manager also delivers this event to the window that fired it.
		return true;
	}
	
	@Override
	protected SeriesWindowEventType getEventType() {
		return SeriesWindowEventType.ZoomChangedEvent;
	}
	
	public boolean getFixedZoom() {
		return useFixedZoom;
	}
	
	public boolean isEventTriggeredFromCommand() {
		return eventTriggeredFromCommand;
	}
	

}
