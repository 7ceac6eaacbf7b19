/*
 * Subclasses OverlayPlane and forwards every overridden getter and setter, including toString,
 * straight to the superclass without changing values. It therefore stores and reports the same
 * overlay size, data, origin, bit allocation and bit position as a plain OverlayPlane, while
 * giving ROI overlays a type of their own.
 */
package com.torvodor.renderer.presentation;

import java.awt.Point;

public class ROIOverlayPlane extends OverlayPlane {
	
	@Override
	public short getOverlayBitsAllocated() {
		return super.getOverlayBitsAllocated();
	}

	@Override
	public long getOverlayColumns() {
		return super.getOverlayColumns();	
	}

	@Override
	public int[] getOverlayData() {
		return super.getOverlayData();
	}

	@Override
	public Point getOverlayOrigin() {
		return super.getOverlayOrigin();
	}

	@Override
	public long getOverlayRows() {
		return super.getOverlayRows();
	}

	@Override
	public void setOverlayBitsAllocated(short theOverlayBitsAllocated) {
		super.setOverlayBitsAllocated(theOverlayBitsAllocated);
	}

	@Override
	public void setOverlayColumns(long theOverlayColumns) {
		super.setOverlayColumns(theOverlayColumns);	
	}

	@Override
	public void setOverlayData(int[] theOverlayData) {
		super.setOverlayData(theOverlayData);
	}

	/**
	 * Passes the row first and the column second, in the same order the superclass method receives
	 * them.
	 */
	@Override
	public void setOverlayOrigin(int theOverlayOriginRow,
			int theOverlayOriginColumn) {
		super.setOverlayOrigin(theOverlayOriginRow,
				theOverlayOriginColumn);
	}

	@Override
	public void setOverlayOrigin(Point theOverlayOrigin) {
		super.setOverlayOrigin(theOverlayOrigin);
	}

	@Override
	public void setOverlayRows(long theOverlayRows) {
		super.setOverlayRows(theOverlayRows);
	}	
	
	@Override
	public void setOverlayBitPosition(int theOverlayBitPosition)  {
		super.setOverlayBitPosition(theOverlayBitPosition);
	}
	
	@Override
	public int getOverlayBitPosition()  {
		return super.getOverlayBitPosition();
	}
	
    public String toString() {
        return super.toString();
    }
}
