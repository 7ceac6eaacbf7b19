package com.torvodor.renderer.presentation;

/**
 * Class that encapsulates data for circle annotation.
 */
public class CircleGraphicObject extends GraphicObject
{
    /**
     * The fill state is the only data this subclass adds. It defaults to false and appears in
     * toString.
     */
    private boolean itsGraphicFilled;

    /**
     * @return graphic annotation units.
     */
    @Override
    public MeasurementUnits getGraphicAnnotationUnits()
    {
        return super.getGraphicAnnotationUnits();
    }

    /**
     * @return graphic data
     */
    @Override
    public float[] getGraphicData()
    {
        return super.getGraphicData();
    }

    /**
     * @return filled flag.
     */
    public boolean isGraphicFilled()
    {
        return itsGraphicFilled;
    }
    
    /**
     * @param theGraphicAnnotationUnits
     */
    @Override
    public void setGraphicAnnotationUnits(MeasurementUnits theGraphicAnnotationUnits)
    {
        super.setGraphicAnnotationUnits(theGraphicAnnotationUnits);
    }

    /**
     * @param theGraphicData the graphic data to set
     */
    @Override
    public void setGraphicData(float[] theGraphicData)
    {
        super.setGraphicData(theGraphicData);
    }

    /**
     * @param theGraphicFilled The graphic fill state to set.
     */
    public void setGraphicFilled(boolean theGraphicFilled)
    {
        itsGraphicFilled = theGraphicFilled;
    }

    /**
     * @return string representation.
     */
    @Override
    public String toString()
    {
        return super.toString() + " [ itsGraphicFilled " + itsGraphicFilled + "]";
    }

    /**
     * @return graphictype
     */
    @Override
    public String getGraphicType()
    {
        // Type tag for circle data laid out as [centerx, centery, x1, y1], as
        // CircleAnnotationObject writes and reads it.
        return "CIRCLE";
    }

}
