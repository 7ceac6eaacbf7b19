package com.torvodor.viewer.render3d.annotations;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RegionAnalysisAreaModel;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Dimension;
import java.awt.Point;

import org.apache.log4j.Logger;

/**
 * The Class RegionAnalysisAreaAnnotation.
 */
public  class RegionAnalysisAreaAnnotation extends RegionAnalysisAnnotation
{
  private static Logger         itsLogger                         = Logger.getLogger(RegionAnalysisAreaAnnotation.class);
  private RegionAnalysisAreaModel itsRegionAnalysisAreaModel = null;
  /**
   * Constructor.
   *
   * @param theSeries3DWindow the Series3d window.
   * @param theFirstBoundsPointIn3D the first point which represent the annotation in 3D space.
   * @param theSecondBoundsPointIn3D the Second point which represent the annotation in 3D space.
   * @param theLabelPoint the label point.
   * @param thePlanEquation the plan equation.
   *
   * @param regionAnalysisAreaModel the area model holding the radius.
   */
  public RegionAnalysisAreaAnnotation(AbstractSeries3DWindow theSeries3DWindow,
                                 VECTOR3D theFirstBoundsPointIn3D,
                                 VECTOR3D theSecondBoundsPointIn3D,
                                 Point theLabelPoint,
                                 PLANEEQF thePlanEquation, 
                                 RegionAnalysisAreaModel regionAnalysisAreaModel)
  {
    // The fields are assigned here again after the superclass constructor. itsLabelCoor gets its
    // own copy of the label point, while itsLabelAnchor keeps the caller's Point.
    super(theSeries3DWindow, theFirstBoundsPointIn3D, theSecondBoundsPointIn3D, theLabelPoint, thePlanEquation, false, regionAnalysisAreaModel);
    itsSeries3DWindow = theSeries3DWindow;
    itsFirstBoundsPointIn3D = theFirstBoundsPointIn3D;
    itsLabelSize = new Dimension();
    itsSecondBoundsPointIn3D = theSecondBoundsPointIn3D;
    itsPlaneEquation = thePlanEquation;
    itsLabelCoor = new Point(theLabelPoint);
    itsLabelAnchor = theLabelPoint;
    itsHasEnoughMeasurement = true;
    itsUpdateLabel = true;
    itsUpdateMeasurements = true;
    itsRegionAnalysisAreaModel = regionAnalysisAreaModel;
  }

  @Override
	public void setEditFirstBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ) {
    // The deltas are added in place to the VECTOR3D passed to the constructor, so that caller-held
    // object moves as well.
    itsFirstBoundsPointIn3D.x = itsFirstBoundsPointIn3D.x + theDeltaX;
    itsFirstBoundsPointIn3D.y = itsFirstBoundsPointIn3D.y + theDeltaY;
    itsFirstBoundsPointIn3D.z = itsFirstBoundsPointIn3D.z + theDeltaZ;
	  // The radius is stored in the model here, before the label is rebuilt. getRadius reads only
	  // the model.
	  calculateRadius();
    itsSeries3DWindow.repaint();
    itsUpdateMeasurements = true;
  }

  @Override
	public void setEditSecondBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ) {
    itsSecondBoundsPointIn3D.x = itsSecondBoundsPointIn3D.x + theDeltaX;
    itsSecondBoundsPointIn3D.y = itsSecondBoundsPointIn3D.y + theDeltaY;
    itsSecondBoundsPointIn3D.z = itsSecondBoundsPointIn3D.z + theDeltaZ; 
	  calculateRadius();
    itsSeries3DWindow.repaint();
    itsUpdateMeasurements = true;
  }

  @Override
	protected void updateLabel(RenderControl renderControl) {
    try
    {
      // The flag is cleared before the label is built, so a failure is not retried until the next
      // edit sets it again.
      itsUpdateMeasurements = false;
      //It is area Annotation, We need to 2D coordinates since we are displaying the area value only.
      itsLabel = getLabelString(renderControl);
    }
    catch (Exception anException)
    {
      itsLogger.warn("Failed to update the label associated with the measurement " + this.toString(), anException);
    }//end catch.
  }

	@Override
	protected String getLabelString() {
	    // This overload always throws, because the ROI statistics in the label need a
	    // RenderControl.
	    throw new UnsupportedOperationException("Cannot determine Label without RenderControl.");

	}
	  /**
	   * Builds the label from the ROI statistics and the area.
	   */
	  private String getLabelString(RenderControl renderControl)
	  {
	    String aLabel = "";
	    StringBuilder value = new StringBuilder();
	   	try {

		    value.append(renderControl.getROIStatistics(its2DTopPoint, its2DBottomPoint, its2DLeftPoint, its2DRightPoint));
		    // For example, a model radius of 2 gives an area of about 12.57.
		    double area = Math.PI * getRadius() * getRadius();
		    value.append(RegionAnalysisUtils.formatArea(area));		    
		    aLabel = value.toString();
	      } 
		catch (Exception x) {
			itsLogger.error("GetLabelString failed ", x);
	    }
		// Any failure returns an empty string, never a partial label.
		return aLabel;
	  }
  /*
   * Get Radius of the spherical annotation. 
   */
  public double getRadius(){
    // This value is only current after calculateRadius has run.
    return itsRegionAnalysisAreaModel.getRadius();
  }
  
  /**
   * Calculate radius.
   */
  public double calculateRadius() {
    double deltaX = itsFirstBoundsPointIn3D.getX() - itsSecondBoundsPointIn3D.getX();
    double deltaY = itsFirstBoundsPointIn3D.getY() - itsSecondBoundsPointIn3D.getY();
    double deltaZ = itsFirstBoundsPointIn3D.getZ() - itsSecondBoundsPointIn3D.getZ();
    // Half the distance between the two bounds points.
    double hypotenuse = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ))/2;
    // For example, bounds points (0,0,0) and (4,4,0) are about 5.657 apart. Half of that is 2.828,
    // and dividing by sqrt(2) gives a radius of 2. That is half the side of a square whose
    // diagonal joins the two points.
    double radius = Math.sqrt((hypotenuse * hypotenuse) / 2);
    itsRegionAnalysisAreaModel.setRadius(radius);
	return radius;
  }
}
