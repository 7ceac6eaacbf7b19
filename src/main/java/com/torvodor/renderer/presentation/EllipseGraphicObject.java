package com.torvodor.renderer.presentation;

/**
 * The Ellipse Graphic Object.
 * 
 */
public class EllipseGraphicObject extends GraphicObject
{
	/** The filled attribute type */
	private boolean itsGraphicFilled;

	/**
	 * Returns the Graphic Annotation Units attribute type.
	 * @return the Graphic Annotation Units attribute type
	 */
	@Override
	public GraphicObject.MeasurementUnits getGraphicAnnotationUnits()
	{
	  // This and the other overrides only delegate to GraphicObject and add no ellipse-specific
	  // behaviour.
	  return super.getGraphicAnnotationUnits();
	}

	/**
	 * Returns the Graphic Data attribute type.
	 * @return the Graphic Data attribute type 
	 */
	@Override
	public float[] getGraphicData()
	{
	  return super.getGraphicData();
	}

	/**
	 * Returns the Graphic Filled attribute type.
	 * @return the Graphic Filled attribute type: bool
	 */
	public boolean isGraphicFilled()
	{
	  return itsGraphicFilled;
	}

	/**
	 * Sets the Graphic annotation units.
	 * @param theGraphicAnnotationUnits the Graphic annotation units. 
	 */
	@Override
	public void setGraphicAnnotationUnits(GraphicObject.MeasurementUnits theGraphicAnnotationUnits)
	{
	  super.setGraphicAnnotationUnits(theGraphicAnnotationUnits);
	}

	/**
	 * Sets the Graphic data.
	 * @param theGraphicData the Graphic data.
	 */
	@Override
	public void setGraphicData(float[] theGraphicData)
	{
	  super.setGraphicData(theGraphicData);
	}

	/**
	 * Sets the Graphic filled.
	 * @param theGraphicFilled the Graphic filled.
	 */
	public void setGraphicFilled(boolean theGraphicFilled)
	{
	  itsGraphicFilled = theGraphicFilled;
	}

	/**
	 * Returns a string representation of this ellipse graphic object.
	 * @return a string representation of this ellipse graphic object.
	 */
	@Override
	public String toString()
	{
	  StringBuilder aString = new StringBuilder();
	  aString.append( super.toString() );
	  // The filled flag is appended after the superclass text.
	  aString.append( "[ itsGraphicFilled : " ).append( itsGraphicFilled );
	  aString.append( " ]" );
	  return aString.toString();
	}

	/**
	 * @see com.torvodor.renderer.presentation.GraphicObject#getGraphicType()
	 */
	@Override
	public String getGraphicType()
	{
	    // This fixed type string identifies the object as an ellipse, independent of its filled
	    // flag or data.
	    return "ELLIPSE";
	}
}
