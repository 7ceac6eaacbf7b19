/*
 * Turns a mouse press in a 3D or MPR window into a spherical region-analysis volume annotation
 * centred on the clicked point, and computes its volume measurements through a model object.
 * Before anything is placed, the series is checked for SUV parameters; if they are missing and the
 * SUV parameters tool is available, that tool runs instead and no annotation is created. The press
 * stores the window, the patient-space centre and the annotation in fields. The linked-view
 * helpers read those fields, so they only work after a press has set them. The release removes an
 * annotation that lacks enough measurement and clears the field.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.SUVParametersTool;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.render3d.RegionAnalysisVolumeModel;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.util.PETUtils;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

public class RegionAnalysisVolumeMeasurement extends ThreeDWindowCommandAdapter {
	private static final Cursor itsCursor = 
    	CursorManager.getCustomCursor("cursors/RegionAnalysisVolumeCursor.png", 10, 10);
	private static final Logger  itsLogger = Logger.getLogger(RegionAnalysisVolumeMeasurement.class);
    private RegionAnalysisVolumeAnnotation itsRegionAnalysisAnnotation=null;
    private AbstractSeries3DWindow itsSeries3DWindow;
	/**
	 * Passed unchanged to every annotation this tool creates, in the source window and in each
	 * linked window.
	 */
	private boolean itsIsVolumeMeasurement = true;
	/**
	 * The same radius sizes the bound points and both models, so all linked annotations get the
	 * same sphere.
	 */
	private double itsDefaultCircleRadius=7.816; //circle radius in patient coordinates
	private Point3d itsCenterPoint;  // this is the first point clicked by the user in patient coordinates
	

	public RegionAnalysisVolumeMeasurement() {
		this(EnumPreferenceTypes.RegionAnalysisToolType.VOLUMEMEASUREMENT.name());
	}
	public RegionAnalysisVolumeMeasurement(String theMode) {
		// Any mode other than the VOLUMEMEASUREMENT name, compared case-insensitively, gives
		// false; a null mode also gives false, since equalsIgnoreCase returns false for null.
		itsIsVolumeMeasurement = EnumPreferenceTypes.RegionAnalysisToolType.VOLUMEMEASUREMENT.name().equalsIgnoreCase(theMode);;
	}
	
	/**
	 * Package-private; returns the preference key under which this mouse mode is saved.
	 */
	String getMouseModeNameOverride() {
		//declare this function so that we can set the right mousemode variable in the preferences
		return "mouseMode3DRegionAnalysisVolume";
	}
	@Override
    public Cursor getCursor() {
        return itsCursor;
    }    
	@Override
    public void mousePressed(MouseEvent mouseEvent, Object theSourceWindow) {
        super.mousePressed(mouseEvent, theSourceWindow);
        itsSeries3DWindow = findSeries3DWindow(theSourceWindow);
        CommandAdapter theCommand=new SUVParametersTool();
        // The SUV tool runs only if it is available and the window cannot take SUV measurements;
        // the press then ends without an annotation, and the release finds the field null.
        if(theCommand.isAvailable(itsSeries3DWindow) && !PETUtils.windowSupportsSUVMeasurements(itsSeries3DWindow)){
        	itsLogger.info("RegionAnalysis could not be deployed because the series did not have the required SUV parameters");
        	theCommand.execute(itsSeries3DWindow);
        	return;
        }
        try{
        	Point pointSC = mouseEvent.getPoint();

        	//convert point in screen cords to point in patient coordinates
        	VECTOR3D centerPoint3d=itsSeries3DWindow.get3DPoint(pointSC);
        	// A null point means the click missed the volume; only itsSeries3DWindow has changed
        	// by this point.
        	if(centerPoint3d==null){
        		itsLogger.info("RegionAnalysis Volume could not be created because the user clicked outside of the 3D image");
        		return;
        	}
        	//turn annotations on for this window
        	this.toggleAnnotationOn(itsSeries3DWindow);
        	itsCenterPoint = new Point3d(centerPoint3d.getX(), centerPoint3d.getY(), centerPoint3d.getZ());
        	// itsCenterPoint must be set before any linked-view call, because
        	// addAnnotationToWindow reads it through getCenterPoint.
        	itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, itsCenterPoint, false));
        	//create a set of default bound points pointsInPatientCoordinates[0] and points[1]
        	//offset along each axis: sqrt of half the squared radius
        	int offsetAlongAxis=(int)Math.sqrt( (itsDefaultCircleRadius * itsDefaultCircleRadius)/2);
        	
        	//label point in Screen Coordinates
        	Point labelPointInSC=new Point(pointSC.x + offsetAlongAxis   , pointSC.y + offsetAlongAxis  );

            // Index 0 and index 1 are the two bound points passed on as the annotation's extent.
            VECTOR3D[] vectorArray = RegionAnalysisUtils.getBoundPointVectors(itsSeries3DWindow, itsCenterPoint, itsDefaultCircleRadius);
        	RegionAnalysisVolumeModel regionAnalysisModel =new RegionAnalysisVolumeModel(itsCenterPoint,itsDefaultCircleRadius, itsSeries3DWindow.getImageSet(), itsSeries3DWindow.getStudyManager(), itsSeries3DWindow);
            itsRegionAnalysisAnnotation = itsSeries3DWindow.addRegionAnalysisVolumeAnnotation(labelPointInSC, vectorArray[0], vectorArray[1], itsIsVolumeMeasurement, regionAnalysisModel);
            //for fusion volume set up overlay annotation model
            RegionAnalysisVolumeModel regionAnalysisOverlayModel=null;
            // A fusion window gets a second model built on the overlay image set, with the same
            // centre and radius, so both series are measured.
            if(itsSeries3DWindow instanceof SeriesMprFusionWindow) {
            	regionAnalysisOverlayModel =new RegionAnalysisVolumeModel(itsCenterPoint,itsDefaultCircleRadius, ((SeriesMprFusionWindow)itsSeries3DWindow).getImageSetOverlay(), itsSeries3DWindow.getStudyManager(), itsSeries3DWindow);
            	itsRegionAnalysisAnnotation.setOverlayModel(regionAnalysisOverlayModel);
            }
            // Linked annotations share these same model objects rather than getting their own.
            addRegionAnalysisAnnotationToLinkedViews( labelPointInSC,  regionAnalysisModel, regionAnalysisOverlayModel  );
            // The volume calculation uses this local value, not itsDefaultCircleRadius; both are
            // currently 7.816.
            double itsSphereRadius=7.816;
            //calculate center point in patient space
            Point3d centerPoint3DInPatientSpace=regionAnalysisModel.calculateCenterPointInPatientSpace();
            //calculate volume measurements
            regionAnalysisModel.calculateVolumeMeasurements(centerPoint3DInPatientSpace, itsSphereRadius);
      } catch (Exception x) {
        	// Any failure is only logged, so an annotation added before the failure stays in place
        	// until the release checks it.
        	itsLogger.error("Error in mousepressed", x);
        } 
	}
	@Override
	public void mouseReleased(MouseEvent mouseEvent, Object source) {
		super.mouseReleased(mouseEvent, source);
        // The field is cleared even when the annotation is kept, so the next press always starts a
        // new annotation; only the source window is asked to remove it.
        if (itsRegionAnalysisAnnotation != null && !itsRegionAnalysisAnnotation.hasEnoughMeasurement())
            itsSeries3DWindow.removeAnnotation(itsRegionAnalysisAnnotation);            
        itsRegionAnalysisAnnotation = null;

	}
	/**
	 * There are two cases: a window inside a Series3DWindowManager reaches its grouped MPR
	 * viewports by orientation, and a window inside any other SeriesWindowManager reaches sibling
	 * MPR windows that show the same series.
	 */
	private void addRegionAnalysisAnnotationToLinkedViews(Point labelPointInSC, RegionAnalysisVolumeModel regionAnalysisModel, RegionAnalysisVolumeModel regionAnalysisOverlayModel) {
		//add the volume annotation to all MPR viewports if window is grouped.
		if (itsSeries3DWindow.getOwner() instanceof Series3DWindowManager) {
			//if window is grouped
			if (itsSeries3DWindow.isGroupedViewPort() && itsSeries3DWindow instanceof SeriesMPRWindow) {
				// Each orientation check skips the source window's own orientation, so a grouped
				// axial press adds annotations only to the sagittal and coronal viewports.
				if (itsSeries3DWindow.getBaseOrientation() != RenderControl.AXIAL_ORIENTATION) {
					AbstractSeries3DWindow axialWindow = ((Series3DWindowManager)itsSeries3DWindow.getOwner()).
							getSeriesWindow(RenderControl.AXIAL_ORIENTATION);
					addAnnotationToWindow( axialWindow, labelPointInSC, regionAnalysisModel, regionAnalysisOverlayModel);
				}
				if (itsSeries3DWindow.getBaseOrientation() != RenderControl.SAGITTAL_ORIENTATION) {
					AbstractSeries3DWindow sagitalWindow = ((Series3DWindowManager)itsSeries3DWindow.getOwner()).
							getSeriesWindow(RenderControl.SAGITTAL_ORIENTATION);
					addAnnotationToWindow( sagitalWindow, labelPointInSC, regionAnalysisModel, regionAnalysisOverlayModel);
				}
				if (itsSeries3DWindow.getBaseOrientation() != RenderControl.CORONAL_ORIENTATION) {
					AbstractSeries3DWindow coronalWindow = ((Series3DWindowManager)itsSeries3DWindow.getOwner()).
							getSeriesWindow(RenderControl.CORONAL_ORIENTATION);
					addAnnotationToWindow( coronalWindow, labelPointInSC, regionAnalysisModel, regionAnalysisOverlayModel);
				}
			}
		} else if (itsSeries3DWindow.getOwner() instanceof SeriesWindowManager) {
			//add annotation to all other MPR windows showing the same series
			String seriesInstanceUID = itsSeries3DWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID();
			// The series UID comes from the owner of the source window's first image and is the
			// key used to match siblings.
			if (itsSeries3DWindow instanceof SeriesMPRWindow || itsSeries3DWindow instanceof Series3DWindow) {
				DragAndDropWindow[] aWindows = itsSeries3DWindow.getOwner().getWindows();
				if (aWindows != null) {
					for (int aWindowIndex = 0; aWindowIndex < aWindows.length; aWindowIndex++) {
						// The source window itself and every non-MPR window are skipped, so no
						// window gets a second annotation from this loop.
						if (aWindows[aWindowIndex] instanceof SeriesMPRWindow && aWindows[aWindowIndex] != itsSeries3DWindow &&
								this.mprWindowContainsSeries(((SeriesMPRWindow)aWindows[aWindowIndex]), seriesInstanceUID)) {
							addAnnotationToWindow((SeriesMPRWindow)aWindows[aWindowIndex], labelPointInSC, regionAnalysisModel, regionAnalysisOverlayModel);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A fusion window matches if either its base or its overlay series has the UID; a plain MPR
	 * window is checked against its single image set, and the UID comparison ignores case.
	 */
	private boolean mprWindowContainsSeries(SeriesMPRWindow seriesMPRWindow, String seriesInstanceUID) {
		if (seriesMPRWindow instanceof SeriesMprFusionWindow) {
			if (((SeriesMprFusionWindow)seriesMPRWindow).getImageSetBase().getFirstImage().getOwner().getSeriesInstanceUID().equalsIgnoreCase(seriesInstanceUID))
				return true;
			if (((SeriesMprFusionWindow)seriesMPRWindow).getImageSetOverlay().getFirstImage().getOwner().getSeriesInstanceUID().equalsIgnoreCase(seriesInstanceUID))
				return true;
		} else {
			if (seriesMPRWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID().equalsIgnoreCase(seriesInstanceUID))
				return true;
		}
		return false;
	}
	private RegionAnalysisVolumeAnnotation addAnnotationToWindow(AbstractSeries3DWindow abstractSeries3DWindow, 
			Point firstPoint, RegionAnalysisVolumeModel regionAnalysisModel, RegionAnalysisVolumeModel regionAnalysisOverlayModel ) {
		RegionAnalysisVolumeAnnotation regionAnalysisVolumeAnnotation=null;
		try {
			// Bound points are recomputed for this window from the stored centre, because each
			// orientation may yield different vectors.
			VECTOR3D[] vectorArray = RegionAnalysisUtils.getBoundPointVectors(abstractSeries3DWindow, this.getCenterPoint(), itsDefaultCircleRadius);
			regionAnalysisVolumeAnnotation = abstractSeries3DWindow.addRegionAnalysisVolumeAnnotation(firstPoint, vectorArray[0], vectorArray[1], itsIsVolumeMeasurement, regionAnalysisModel);
			// Unlike mousePressed, the overlay model is set here unconditionally, so for a
			// non-fusion source it is set to null.
			regionAnalysisVolumeAnnotation.setOverlayModel(regionAnalysisOverlayModel);
		} catch (Exception x) { 
			// On failure the error is logged and null is returned; the caller ignores the return
			// value.
			itsLogger.error("Unable to add RegionAnalysisAnnotation", x);
		}
		return regionAnalysisVolumeAnnotation;
	}
	/**
	 * Returns the centre from the last press, or null if no press has reached that step yet.
	 */
	private Point3d getCenterPoint() {
		return itsCenterPoint;
	}

}
