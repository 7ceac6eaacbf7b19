/*
 * Image position event carrying a patient position point and whether the event came from a
 * command.
 */
package com.torvodor.viewer.container;

import javax.vecmath.Point3d;

public class ThreedPositionUpdateSeriesWindowEvent extends SeriesWindowEvent {


	private static final long serialVersionUID = 1L;

	private Point3d patientPostionPoint;

	private boolean eventTriggeredFromCommand =false;
	
	public ThreedPositionUpdateSeriesWindowEvent(AbstractSeriesWindow theSource, boolean isCommand, Point3d patientPostionPoint, boolean mammoZoom) {
		super(theSource);
		this.eventTriggeredFromCommand = isCommand;
		this.patientPostionPoint = patientPostionPoint;
	}	

	public ThreedPositionUpdateSeriesWindowEvent(AbstractSeriesWindow theSource, Point3d patientPostionPoint, boolean isCommand) {
		// Same as the main constructor with mammoZoom false; here the point comes before the
		// command flag, the reverse of the other constructor's order.
		this(theSource, isCommand, patientPostionPoint, false);
	}
	
	
	@Override
	protected SeriesWindowEventType getEventType() {
		// Reported under the ImagePositionEvent category.
		return SeriesWindowEventType.ImagePositionEvent;
	}

	public Point3d getPosition() {
		return patientPostionPoint;
	}

	public boolean isEventTriggeredFromCommand() {
		return eventTriggeredFromCommand;
	}


}
