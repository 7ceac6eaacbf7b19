/*
 * Graphic object whose overrides only pass each call to GraphicObject unchanged, so the units, the
 * point data and the text form come from the superclass; only the graphic type is its own.
 */
package com.torvodor.renderer.presentation;

public class MultilineGraphicObject extends GraphicObject
{
	 /**
     * Constructor.
     *
     */
    public MultilineGraphicObject()
    {
    	super();
    }

    @Override
    public GraphicObject.MeasurementUnits getGraphicAnnotationUnits()
    {
    	return super.getGraphicAnnotationUnits();
    }
    
    @Override
    public float[] getGraphicData()
    {
    	return super.getGraphicData();
    }
    
    @Override
    public void setGraphicAnnotationUnits(GraphicObject.MeasurementUnits theGraphicAnnotationUnits)
    {
    	super.setGraphicAnnotationUnits(theGraphicAnnotationUnits);
    }
    
    @Override
    public void setGraphicData(float[] theGraphicData)
    {
    	super.setGraphicData(theGraphicData);
    }
    
    @Override
    public String toString()
    {
    	return super.toString();
    }

	/**
	 * The graphic type here is null rather than a name, so code reading it must handle null.
	 */
	@Override
	public String getGraphicType() {
		return null;
	}
}
