/*
 * A graphic object whose type is always reported as "INTERPOLATED"; each other shown member passes
 * straight to GraphicObject, so units, graphic data and text form behave exactly as in the parent.
 */
package com.torvodor.renderer.presentation;

/**
 * This class represents the interpolated graphics defined in a presentation state.
 */
public class InterpolatedGraphicObject extends GraphicObject
{
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MeasurementUnits getGraphicAnnotationUnits()
	{
		return super.getGraphicAnnotationUnits();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float[] getGraphicData()
	{
		return super.getGraphicData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGraphicType()
	{
		// A fixed literal rather than stored state, so no setter can change the reported type.
		return "INTERPOLATED";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGraphicAnnotationUnits(MeasurementUnits theGraphicAnnotationUnits)
	{
		super.setGraphicAnnotationUnits(theGraphicAnnotationUnits);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGraphicData(float[] theGraphicData)
	{
		super.setGraphicData(theGraphicData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return super.toString();
	}
}
