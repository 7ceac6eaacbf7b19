package com.torvodor.renderer.presentation;

/**
 * The ArrowGraphicObject.java class is used to model an arrow graphic object.
 * It extends GraphicObject and delegates its graphic data and units to the
 * parent class; its graphic type is an empty string.
  */
public class ArrowGraphicObject extends GraphicObject {

	@Override
	public MeasurementUnits getGraphicAnnotationUnits() {
		// This override and the ones below only pass through to GraphicObject and add no behaviour
		// of their own.
		return super.getGraphicAnnotationUnits();
	}

	@Override
	public float[] getGraphicData() {
		return super.getGraphicData();
	}

	@Override
	public void setGraphicAnnotationUnits(
			MeasurementUnits theGraphicAnnotationUnits) {
		super.setGraphicAnnotationUnits(theGraphicAnnotationUnits);
	}

	@Override
	public void setGraphicData(float[] theGraphicData) {
		super.setGraphicData(theGraphicData);
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * This is the only override that does not defer to the parent.
	 */
	@Override
	public String getGraphicType() {
		return "";
	}
}
