/*
 * Series window event of type ResetManualLinkEvent that carries a stack axis character from a
 * Series2DWindow source; the axis can be changed after construction.
 */
package com.torvodor.viewer.container;

public class SeriesWindowResetManualLinkEvent extends SeriesWindowEvent {

	private static final long serialVersionUID = 1L;

	private char itsStackAxis;
	
	public SeriesWindowResetManualLinkEvent(Series2DWindow theSource, char theStackAxis) {
		super(theSource);
		itsStackAxis = theStackAxis;
	}


	public char getStackAxis() {
		return this.itsStackAxis;
	}
	
	public void setStackAxis(char axis) {
		this.itsStackAxis = axis;
	}
	
	@Override
	protected SeriesWindowEventType getEventType() {
		return SeriesWindowEventType.ResetManualLinkEvent;
	}

}
