/*
 * Event carrying a cursor point in image coordinates, the image window it came from and a manual
 * link offset, all fixed at construction.
 */
package com.torvodor.viewer.container;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class ThreeDCursorChangedSeriesWindowEvent extends SeriesWindowEvent {
	private final ImageWindow itsImageWindow;
	private final Point2d itsCursorPointInImageCoordinates;
	private final Point3d itsManualLinkOffset;

	public ThreeDCursorChangedSeriesWindowEvent(
			ImageWindow theWindow, 
			Point2d theCursorPoint, 
			Point3d theManualLinkOffset) {
		// The source is the image window's owner's owner, cast to Series2DWindow; any other owner
		// type throws ClassCastException here.
		super((Series2DWindow)theWindow.getOwner().getOwner());
		itsImageWindow = theWindow;
		itsCursorPointInImageCoordinates = theCursorPoint;
		itsManualLinkOffset = theManualLinkOffset;
	}

	@Override
	protected SeriesWindowEventType getEventType() {
		// Returns null, so this event has no SeriesWindowEventType value.
		return null;
	}
	
	public final Point2d getCursorPointInImageCoordinates() {
		return itsCursorPointInImageCoordinates;
	}
	
	public final ImageWindow getImageWindow() {
		return itsImageWindow;
	}
	
	public final Point3d getManualLinkOffset() {
		return itsManualLinkOffset;
	}
	
	public String toString() {
		// Appends the three fields in brackets after the base class text.
		final StringBuilder aBuilder = new StringBuilder(super.toString());
		
		aBuilder.append("[");

		aBuilder.append("itsImageWindow = ");
		aBuilder.append(itsImageWindow);
		
		aBuilder.append("; itsCursorPointInImageCoordinates = ");
		aBuilder.append(itsCursorPointInImageCoordinates);
		
		aBuilder.append("; itsManualLinkOffset = ");
		aBuilder.append(itsManualLinkOffset);
		
		aBuilder.append("]");
		
		return aBuilder.toString();
	}
}
