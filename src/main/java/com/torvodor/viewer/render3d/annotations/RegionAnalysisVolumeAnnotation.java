/*
 * Models a spherical volume region of interest whose size comes from two 3D bounds points. Each
 * edit or move of those points recomputes the radius and passes the radius and the center point to
 * the primary RegionAnalysisVolumeModel, and to the overlay model when one is set; those models
 * compute the measurements. Geometry changes set itsUpdateMeasurements, and updateLabel clears it
 * after asking both models to recalculate. updateLabel then builds the label text from the model
 * labels and the volume. The constructor registers the annotation with its primary model, and the
 * models receive it again with every center update.
 */
package com.torvodor.viewer.render3d.annotations;

import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RegionAnalysisVolumeModel;
import com.torvodor.viewer.util.PETUtils;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Point;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

/**
 * The Class RegionAnalysisVolumeAnnotation.
 */
public  class RegionAnalysisVolumeAnnotation extends RegionAnalysisAnnotation
{
  private static Logger         itsLogger                         = Logger.getLogger(RegionAnalysisVolumeAnnotation.class);
  /**
   * Prints at most two fractional digits with no grouping; for example 1234.567 prints as
   * "1234.57".
   */
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##");
  /**
   * Rounds to a whole number; for example 2000.4 prints as "2000".
   */
  private static final DecimalFormat DECIMAL_FORMAT_NO_DECIMAL = new DecimalFormat("###");
  private RegionAnalysisVolumeModel itsRegionAnalysisVolumeModel = null;
  /**
   * Optional second model; it stays null unless setOverlayModel is called, and every use is
   * guarded by a null check.
   */
  private RegionAnalysisVolumeModel itsRegionAnalysisVolumeOverlayModel = null;

  /**
   * getLabelString compares the model radius with this value; within 0.01 of it, the volume is
   * printed without decimals.
   */
  private static final double itsDefaultSphereRadius = 7.816d;
  /**
   * Constructor.
   *
   * @param theSeries3DWindow the Series3d window.
   * @param theFirstBoundsPointIn3D the first point which represent the annotation in 3D space.
   * @param theSecondBoundsPointIn3D the Second point which represent the annotation in 3D space.
   * @param theLabelPoint the label point.
   * @param thePlanEquation the plan equation.
   * @param isVolume whether the annotation is a volume annotation.
   * @param regionAnalysisVolumeModel the volume model this annotation is added to.
   */
  public RegionAnalysisVolumeAnnotation(AbstractSeries3DWindow theSeries3DWindow,
                                 VECTOR3D theFirstBoundsPointIn3D,
                                 VECTOR3D theSecondBoundsPointIn3D,
                                 Point theLabelPoint,
                                 PLANEEQF thePlanEquation, 
                                 boolean isVolume,
                                 RegionAnalysisVolumeModel regionAnalysisVolumeModel)
  {
    // The super call receives the isVolume flag as given; the subclass keeps its own typed
    // reference to the same model.
    super(theSeries3DWindow, theFirstBoundsPointIn3D, theSecondBoundsPointIn3D, theLabelPoint, thePlanEquation, isVolume, regionAnalysisVolumeModel);
    itsRegionAnalysisVolumeModel = regionAnalysisVolumeModel;
    // Add this annotation to the model.
    itsRegionAnalysisVolumeModel.addRegionAnalysisAnnotation(this);
    itsSeries3DWindow.repaint();
  }

  /**
   * Sets the overlay model.
   *
   * @param model the new overlay model
   */
  public void setOverlayModel(RegionAnalysisVolumeModel model) {
	// The radius and center are not pushed here; the overlay receives them only on the next edit,
	// move or calculateRadius call.
	itsRegionAnalysisVolumeOverlayModel = model;
  }

  /**
   * The guard treats each axis on its own: a delta under 0.1 in magnitude always passes, and a
   * larger one passes only if the moved first coordinate stays at or below the second. For
   * example, with first.x 10, second.x 12 and deltaX 3, the new 13 exceeds 12, so the whole edit
   * on all three axes is dropped.
   */
  @Override
  public void setEditFirstBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ)
  {
	// Do not allow the first point to move past the second point
	// on any axis with a significant delta.
	if ((Math.abs(theDeltaX) < 0.1 || itsSecondBoundsPointIn3D.x >= itsFirstBoundsPointIn3D.x+theDeltaX) &&
		(Math.abs(theDeltaY) < 0.1 || itsSecondBoundsPointIn3D.y >= itsFirstBoundsPointIn3D.y+theDeltaY) &&
		(Math.abs(theDeltaZ) < 0.1 || itsSecondBoundsPointIn3D.z >= itsFirstBoundsPointIn3D.z+theDeltaZ))	{
      itsFirstBoundsPointIn3D.x = itsFirstBoundsPointIn3D.x + theDeltaX;
      itsFirstBoundsPointIn3D.y = itsFirstBoundsPointIn3D.y + theDeltaY;
      itsFirstBoundsPointIn3D.z = itsFirstBoundsPointIn3D.z + theDeltaZ;
      itsUpdateMeasurements = true;
      itsSeries3DWindow.repaint();
	  // The radius is recomputed before the center is sent, so the models get both from the same
	  // new bounds.
	  calculateRadius();
      itsRegionAnalysisVolumeModel.setCenterPoint(getCenterPoint(), this);
      if (itsRegionAnalysisVolumeOverlayModel != null)
        itsRegionAnalysisVolumeOverlayModel.setCenterPoint(getCenterPoint(), this);

    }
  }

  /**
   * Unlike the first point, the second point moves without any ordering check.
   */
  @Override
  public void setEditSecondBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ)
  {
    itsSecondBoundsPointIn3D.x = itsSecondBoundsPointIn3D.x + theDeltaX;
    itsSecondBoundsPointIn3D.y = itsSecondBoundsPointIn3D.y + theDeltaY;
    itsSecondBoundsPointIn3D.z = itsSecondBoundsPointIn3D.z + theDeltaZ;
    
    itsSeries3DWindow.repaint();
    itsUpdateMeasurements = true;
    calculateRadius();
    itsRegionAnalysisVolumeModel.setCenterPoint(getCenterPoint(),this);
    if (itsRegionAnalysisVolumeOverlayModel != null)
      itsRegionAnalysisVolumeOverlayModel.setCenterPoint(getCenterPoint(),this);
  }

  /**
   * Update label.
   */
  public void updateLabel() {
    try
    {
      //It is volume annotation ONLY in patient space.

      // The volume measurements are recalculated only when the 3D volume ROI has changed.
      if(itsUpdateMeasurements == true){
        itsUpdateMeasurements = false;
        itsRegionAnalysisVolumeModel.calculateVolumeMeasurements(itsRegionAnalysisVolumeModel.getCenterPointPatientSpace(), itsRegionAnalysisVolumeModel.getRadius());
        // The overlay is computed with the primary model's center and radius, not with values of
        // its own.
        if (itsRegionAnalysisVolumeOverlayModel != null)
          itsRegionAnalysisVolumeOverlayModel.calculateVolumeMeasurements(itsRegionAnalysisVolumeModel.getCenterPointPatientSpace(), itsRegionAnalysisVolumeModel.getRadius());
      }
      itsLabel = getLabelString();
    }
    catch (Exception anException)
    {
      // Failures are logged and itsLabel keeps its previous value.
      itsLogger.warn("Falied to update the label associated with the measurement " + this.toString(), anException);
    }//end catch.
  }

  @Override
  protected String getLabelString()
  { String aLabel = "";
    StringBuilder value = new StringBuilder();
    try {
		// In MIP views the model statistics are left out and only the volume line is shown.
		if (!isMIP()) {
			value.append(itsRegionAnalysisVolumeModel.getLabelString());
			if (itsRegionAnalysisVolumeOverlayModel != null) {
				// With an overlay present, the primary label is replaced by what PETUtils derives
				// from it, and then the overlay's label is appended.
				String base = PETUtils.getBaseAreaModelSuvProperties(value.toString());
				value = new StringBuilder(base);
				value.append(itsRegionAnalysisVolumeOverlayModel.getLabelString());
			}
		}
      double radius = itsRegionAnalysisVolumeModel.getRadius();
      double volume = itsRegionAnalysisVolumeModel.getVolume();
      // For example, a volume of 2000.456 shows as "Vol: 2000 mm³" when the radius is 7.82
      // (difference 0.004), and as "Vol: 2000.46 mm³" when the radius is 8.
      if(Math.abs(radius - itsDefaultSphereRadius) < 0.01){
        value.append("Vol: ").append(DECIMAL_FORMAT_NO_DECIMAL.format(volume)).append(
            " mm\u00B3");
      }
      else{
    	value.append("Vol: ").append(DECIMAL_FORMAT.format(volume)).append(
            " mm\u00B3");
      }
      
      if(itsRegionAnalysisVolumeModel.getIsClipped()){
        value.append(" CLIPPED");
      }
      // aLabel is assigned only here, so any exception above makes the method return an empty
      // string.
      aLabel = value.toString();
    }//end try.
    catch (Exception x) {
      itsLogger.error("Error getting label string ", x);
    }//end catch.
    return aLabel;
  }

	/**
	 * Both bounds points move by the same 3D offset, so their distance, and with it the radius,
	 * stays the same and calculateRadius is not called. The 2D label offset is cut to an int, so
	 * 2.7 moves the label by 2 pixels.
	 */
	@Override
	public void move(double theDelayX, double theDelayY, double theDelayZ, double theDeltaX, double theDeltaY) {
		itsFirstBoundsPointIn3D.x = itsFirstBoundsPointIn3D.x + theDelayX;
		itsFirstBoundsPointIn3D.y = itsFirstBoundsPointIn3D.y + theDelayY;
		itsFirstBoundsPointIn3D.z = itsFirstBoundsPointIn3D.z + theDelayZ;
		
		itsSecondBoundsPointIn3D.x = itsSecondBoundsPointIn3D.x + theDelayX;
		itsSecondBoundsPointIn3D.y = itsSecondBoundsPointIn3D.y + theDelayY;
		itsSecondBoundsPointIn3D.z = itsSecondBoundsPointIn3D.z + theDelayZ;
		itsLabelCoor.x = itsLabelCoor.x + (int)theDeltaX;
		itsLabelCoor.y = itsLabelCoor.y + (int)theDeltaY;
		itsSeries3DWindow.repaint();
        // Listeners on the window are told the new center before the models are updated.
        itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, getCenterPoint(),false));
        itsUpdateMeasurements = true;
        itsRegionAnalysisVolumeModel.setCenterPoint(getCenterPoint(), this);
        if (itsRegionAnalysisVolumeOverlayModel != null)
          itsRegionAnalysisVolumeOverlayModel.setCenterPoint(getCenterPoint(), this);

      }
  
  /**
   * Returns the primary model only, never the overlay.
   */
  public RegionAnalysisVolumeModel getRegionAnalysisModel() {
	  return itsRegionAnalysisVolumeModel;
  }


  /**
   * The radius is half the distance between the bounds points divided by √2. For example, (0,0,0)
   * and (4,4,2) are 6 apart, the half is 3, and the radius is √(9/2) ≈ 2.121. The same value goes
   * to the overlay model when there is one.
   */
  public double calculateRadius() {
    // Find the hypotenuse.
    double deltaX = itsFirstBoundsPointIn3D.getX() - itsSecondBoundsPointIn3D.getX();
    double deltaY = itsFirstBoundsPointIn3D.getY() - itsSecondBoundsPointIn3D.getY();
    double deltaZ = itsFirstBoundsPointIn3D.getZ() - itsSecondBoundsPointIn3D.getZ();
    // Half the distance between the two bounds points.
    double hypotenuse = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ))/2;
    double radius = Math.sqrt((hypotenuse * hypotenuse) / 2);
    itsRegionAnalysisVolumeModel.setRadius(radius);
    if (itsRegionAnalysisVolumeOverlayModel != null)
      itsRegionAnalysisVolumeOverlayModel.setRadius(radius);
    return radius;
  }
}
