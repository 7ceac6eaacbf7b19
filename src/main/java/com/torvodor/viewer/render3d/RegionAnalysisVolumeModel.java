package com.torvodor.viewer.render3d;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.fovia.hdrcsrv.VECTOR3D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * Class provides the connection between the 2D and 3D windows and their 
 * annotations.  
 */
public class RegionAnalysisVolumeModel extends RegionAnalysisModel {

    private static final Logger itsLogger = Logger.getLogger(RegionAnalysisVolumeModel.class);

    private Point3d itsCenterPointPatientSpace = new Point3d();

  //This map would be: slice number (integer), center point and radius of the circle of intersection
    // in the given slice.  
    private Map<Integer, IntersectionInfo> itsIntersectionInfoMap;
    
    private ArrayList<RegionAnalysisVolumeAnnotation> itsAnnotationList;
    
    private RegionAnalysisAnnotation itsTwoDAnnotation;
    
    // Guards calculateVolumeMeasurements against being re-entered while a calculation is in progress;
    // cleared at the end of aggregateMeasurements.
    private boolean itsIsProcessing = false;


    /**
     * All underlying 3D model parameters should be in patient space, as this is the reference space used
     * by the 2D views.
     * @param theCenterPoint
     * @param theRadius
     * @param imageSet
     * @param studyManager
     * @param series3DWindow
     */
    public RegionAnalysisVolumeModel(Point3d theCenterPoint, double theRadius, ReadOnlyImageSet imageSet,
            StudyManager studyManager, AbstractSeries3DWindow series3DWindow) {
        // Set up the basic model
        super(theCenterPoint, theRadius, series3DWindow, imageSet);
        itsCenterPoint = theCenterPoint;
        itsRadius = theRadius;
        itsAnnotationList = new ArrayList<RegionAnalysisVolumeAnnotation>();
        itsSeries3DWindow = series3DWindow;
   
        // The hash map, key: slice number, value: is the location of the center and radius of the circle of intersection
        itsIntersectionInfoMap = new HashMap<Integer, IntersectionInfo>();

        // Flag the model when it belongs to a fusion window.
        if(itsSeries3DWindow instanceof SeriesMprFusionWindow) {
            // Non-fusion windows leave itsIsFusion as the base class set it.
            itsIsFusion = true;  
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    /**
     * NOT to be confused with the centering of the volumetric dataset, this point corresponds to the
     *  center point in patient space of the volume.  
     * @return
     */
    public Point3d getCenterPointPatientSpace() {
        // Returns the stored instance itself. It starts at the origin and is replaced by each
        // calculation given a non-null center.
        return itsCenterPointPatientSpace;
    }

    /**
     * This methods sets the center point of the Region Analysis Volume model - it does NOT scroll along the series 
     * stack, but instead is responsible for the 'bounding box' for the selection to be made.  
     * @param centerPoint
     * @param baseAnnotation
     */
    public void setCenterPoint(Point3d centerPoint, RegionAnalysisVolumeAnnotation baseAnnotation) {

        // Stored in volume space; the patient-space center is derived from it before the
        // measurements are redone.
        itsCenterPoint = centerPoint;

        // moved the center point, so recalculate the measurements
        calculateVolumeMeasurements(calculateCenterPointInPatientSpace(), itsRadius);

        // update the views from the annotation
        notifyViews(baseAnnotation);
    }

    /**
     * Even though we set the center point with the center point in volume space (e.g. 0, 0, 0 is at the approximate 
     * middle of the volume, this can be skewed by the acquisition parameters for the slices) - we also have to notify
     * the 2D coordinate mapper to make sure we are being redrawn in the correct locations.  Because intersections
     * with the 2D plane must depend only on the patient's reference frame, not our volume space reference frame we have 
     * to check to where the center point is in the patient reference frame by adding the volume image offset.  
     * @return
     */
    public Point3d calculateCenterPointInPatientSpace() {

        VECTOR3D volumeOffset = new VECTOR3D();
        try {
            volumeOffset = itsSeries3DWindow.getVolumeoffSet();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Patient space is volume space shifted by the volume offset: center (10, 0, -5) with
        // offset (100, 200, 300) gives (110, 200, 295). If the offset cannot be read, the newly
        // constructed VECTOR3D is used.
        Point3d centerPoint3DPatientSpace = new Point3d((itsCenterPoint.x + volumeOffset.getX()), 
                                                        (itsCenterPoint.y + volumeOffset.getY()),
                                                        (itsCenterPoint.z + volumeOffset.getZ()));

        return centerPoint3DPatientSpace;
    }

    public void addRegionAnalysisAnnotation(RegionAnalysisVolumeAnnotation theAnnotation) {
        itsAnnotationList.add(theAnnotation);
    }
    
    public void setTwoDRegionAnalysisAnnotation(RegionAnalysisAnnotation annotation) {
        itsTwoDAnnotation = annotation;
    }
    
    /**
     * Sets the current displayed value label on each of the currently visible annotations
     */
    private void notifyViewsUpdateLabel() {
        if(itsTwoDAnnotation != null) {
        }
        for(RegionAnalysisVolumeAnnotation annotation : itsAnnotationList) {
            annotation.updateLabel();
            annotation.getSeries3DWindow().repaint();
        }
    }
    
    /**
     * The newViewerFileRendererMap is to contain the file names of all slices that contain 
     * the sphere that are visible.  
     * @param sphereCenterPoint3dPatientSpace - current center point of the new sphere
     * @param radius
     * @return always 0
     */
    public double calculateVolumeMeasurements(Point3d sphereCenterPoint3dPatientSpace, double radius) {
        //this provides a level of protection against multiple calls to this method due to asynchronous access.
        //I want to make sure that this section is not reentrant.
        if(itsIsProcessing) {
            // A call arriving while one is under way returns at once and changes nothing; the
            // value is 0 either way.
            return 0;
        }
        itsIsProcessing = true;
        try {
        
        //FIXME  Patient or volume space here?  We should be dealing with patient space.
        if(sphereCenterPoint3dPatientSpace != null)
            itsCenterPointPatientSpace = sphereCenterPoint3dPatientSpace;
        
        itsRadius = radius;
        
        // Reset here; checkSphereClipped sets it again while the measurements are aggregated.
        setIsClipped(false);
        
        // A fresh map and list on every call, so slices the sphere no longer reaches drop out and
        // measurements from earlier calls are not kept.
        itsIntersectionInfoMap = new HashMap<Integer, IntersectionInfo>();
        itsMeasurementsList = new ArrayList<Measurements>();
        
        // We need to figure out the circles of intersection if any.  If no intersection, then dump this slices out
        // of the list.  
        fillIntersectionMap(itsCenterPointPatientSpace);
        
        // The renderer map list is built only when absent or empty; later calls reuse it even
        // after the center or radius moves.
        if(itsNewViewerFileRendererMapList == null || itsNewViewerFileRendererMapList.size() == 0) {
            createViewerFileRendererMap();
        } 
                
        aggregateMeasurements();
        } finally {
            itsIsProcessing = false;
        }
        
        return 0;
    }
    
    
    /**
     * Just fills in the itsIntersectionsMap entries to identify which slices intersect the sphere
     * @param sphereCenterPoint3dPatientSpace
     */
    private void fillIntersectionMap(Point3d sphereCenterPoint3dPatientSpace) {
        
        for (Image anImage : itsImageSet.getImageList()) {
            PlaneEquation plane = getPlaneEquation(anImage);
            double distanceToPlane = RegionAnalysisUtils.getDistanceFromPointToPlane(sphereCenterPoint3dPatientSpace, 
                                              plane.getNormalVector3d(), plane.getDistance());
            // Only planes strictly closer than the radius count, so a tangent plane is skipped.
            // The circle radius follows from Pythagoras: a sphere of radius 10 cut 6 from its
            // center gives a circle of radius 8.
            if (Math.abs(distanceToPlane) < itsRadius) {
                // If there IS an intersection (i.e. distance between the plane and the center point is less 
                // than the radius of the sphere), add the image number to the intersection map
                double radiusOfCircle = Math.sqrt((itsRadius * itsRadius) - (distanceToPlane * distanceToPlane));                      
                // Need to get the center point of the circle of intersection
                Point3d centerOfIntersection = new Point3d(sphereCenterPoint3dPatientSpace.x + 
                                                           (distanceToPlane * plane.getNormalizedNormalVector3d().x),
                                                            sphereCenterPoint3dPatientSpace.y + 
                                                            (distanceToPlane * plane.getNormalizedNormalVector3d().y),
                                                            sphereCenterPoint3dPatientSpace.z +
                                                            (distanceToPlane * plane.getNormalizedNormalVector3d().z));
                
                IntersectionInfo intersectionInfo = new IntersectionInfo();
                intersectionInfo.circleRadius = radiusOfCircle;
                intersectionInfo.centerPoint = getCenterPoint(anImage , centerOfIntersection);
                // Keyed by the image number parsed as an integer, matching the keys of the
                // renderer maps read in aggregateMeasurements. Two images with the same number
                // keep only the later one's circle.
                itsIntersectionInfoMap.put(Integer.parseInt(anImage.getImageNumber()), intersectionInfo);
                
            }
        }
    }

  
    
    /**
     * Checks the caps of the sphere to see if the user has clipped the sphere
     * @param sphereCenterPoint3dPatientSpace
     * @param radius
     * @return sum of the cap volumes clipped by the first and last slices
     */
    protected double checkSphereClipped(Point3d sphereCenterPoint3dPatientSpace, double radius) {

        double capVolume = 0;
        // The first and last slices are the outer planes that can cut a cap off the sphere.
        capVolume += checkSphereClipped(sphereCenterPoint3dPatientSpace, radius, itsImageSet.getFirstImage());
        // Since we don't have a getLastImage method, have to iterate through the list
        Iterator<ImageSetElement> anImageSetElementList = itsImageSet.iterator();
        Image anImage = null;
        // Walks to the end so anImage holds the last element's image; an empty set leaves it null.
        while (anImageSetElementList.hasNext()) {       
            anImage = anImageSetElementList.next().getImage();
        }    
        capVolume += checkSphereClipped(sphereCenterPoint3dPatientSpace, radius, anImage);
        return capVolume;
    }
    
    
    /**
     * Returns the CAP VOLUME of the sphere clipped by the plane of the given image
     * @param sphereCenterPoint3dPatientSpace
     * @param radius
     * @param image1
     * @return cap volume, or 0 when the sphere is not clipped by this plane
     */
    protected double checkSphereClipped(Point3d sphereCenterPoint3dPatientSpace, double radius,  Image image1) {
        
        // A slice stands for a slab reaching half the spacing on each side, so an outer plane
        // counts as clipping when it is closer than radius plus half spacing. With radius 10 and
        // spacing 4, that is any distance under 12 either way.
        double halfDistanceBetweenSlices = getDistanceBetweenSlices()  / 2;
        double capVolume = 0;
            
        PlaneEquation plane = getPlaneEquation(image1);
        
        // FIXME: this will (should) be different if fusion.  
        double distanceToPlane = RegionAnalysisUtils.getDistanceFromPointToPlane(sphereCenterPoint3dPatientSpace, 
                plane.getNormalVector3d(), plane.getDistance());
        // check the distance from the outermost plane to the center of the sphere
        if (Math.abs(distanceToPlane) < (radius + halfDistanceBetweenSlices)){
            // If there IS an intersection of the sphere with the plane (i.e. distance between the plane and the 
            // center point is less than the (radius of the sphere + half of the distance between the slices, then
            // flag the annotation.
            setIsClipped(true);
            
            // The cap uses the unsigned distance, so either side of the plane gives the same
            // volume. The clipped flag set above stays set until the next
            // calculateVolumeMeasurements resets it.
            capVolume = RegionAnalysisUtils.calculateSphericalCapVolume(Math.abs(distanceToPlane), radius);
            
        }

        return capVolume;
    }
    
    
    public double getDistanceBetweenSlices() {
        // Spacing comes from the first two images only, so the set must hold at least two. It is
        // the difference of each plane's distance from the origin, e.g. 12 and 15 give 3, which
        // holds for parallel planes.
        Image image1 = itsImageSet.getImageList().get(0);
        Image image2 = itsImageSet.getImageList().get(1);
        
        Point3d basePoint = new Point3d(0.0, 0.0, 0.0);
        
        
        PlaneEquation plane1 = getPlaneEquation(image1);
        PlaneEquation plane2 = getPlaneEquation(image2);
        
        double distanceToPlane1 = RegionAnalysisUtils.getDistanceFromPointToPlane(basePoint, 
        		plane1.getNormalVector3d(), plane1.getDistance());
        
        double distanceToPlane2 = RegionAnalysisUtils.getDistanceFromPointToPlane(basePoint, 
        		plane2.getNormalVector3d(), plane2.getDistance());
        
        double distanceBetweenSlices = Math.abs(distanceToPlane1 - distanceToPlane2);
        
        return distanceBetweenSlices;
    }
    
    
    
    
    
    
    
    
    private void aggregateMeasurements() {
        boolean baseFlag = true;
        
        // Accumulate statistics over the pixels inside each circle of intersection.
        for (Map<Integer, ViewerFileRenderer> viewerFileRenderMap : itsNewViewerFileRendererMapList) {
            // Start at the extremes so the first pixel sets both; when no pixel is found they are
            // stored unchanged and the measurement is marked invalid.
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            long aSum = 0;
            double aSum2 = 0.0;
            int aPixelCount = 0;
            
            double aMean = 0;
            double aStd = 0;
            
            for (Map.Entry<Integer, ViewerFileRenderer> entry : viewerFileRenderMap.entrySet()) {
                Integer imageNumber = entry.getKey();
                ViewerFileRenderer viewerFileRenderer = entry.getValue();
                try {
                    IntersectionInfo intersectionInfo = itsIntersectionInfoMap.get(imageNumber);
                    if(intersectionInfo != null) {
                        // The circle radius is truncated to int for both ellipse axes, so 7.9
                        // becomes 7 and a radius under 1 becomes 0.
                        int[] pixelValues = viewerFileRenderer.getPixelValuesInEllipse( intersectionInfo.centerPoint.x, 
                                intersectionInfo.centerPoint.y, (int)intersectionInfo.circleRadius, (int)intersectionInfo.circleRadius);
                        
                        for(int aPixelValue : pixelValues) {
                            if(aPixelValue < min) {
                                min = aPixelValue;
                            }
                            if(aPixelValue > max) {
                                max = aPixelValue;
                            }
                            aSum += aPixelValue;
                            // The square is taken in double so a large pixel value cannot overflow
                            // int; the running sum is a long for the same reason.
                            aSum2 += (double) aPixelValue * aPixelValue;
                            aPixelCount++;
                        }
                    }
                    
                } catch (Exception e) {
                    // A failing slice is logged and skipped; it adds no pixels and the other
                    // slices still count.
                    itsLogger.error("Aggregate measurements - problem grabbing the pixel values from the intersected planes");
                }
               
            }
        	// Running totals, min and max are reset for each renderer map, so each map's
        	// measurement covers only its own pixels. With no pixels, mean and deviation
        	// stay 0.
        	if (aPixelCount > 0) {
        		aMean = aSum / (double) aPixelCount;
        		// Variance is the mean of squares minus the square of the mean, floored at 0
        		// because rounding can push it just below zero. For pixels 2 and 4: mean 3, mean
        		// of squares 10, variance 1, so the standard deviation is 1.
        		aStd = Math.max(0, (aSum2 / (double) aPixelCount) - (aMean * aMean));
        		aStd = Math.sqrt(aStd);
        	}
            double itsVolumeOfClippedSphere = checkSphereClipped(itsCenterPointPatientSpace, itsRadius);
            // Full sphere volume minus the caps cut off by the first and last slices; radius 10
            // gives about 4188.79 before the subtraction.
            double volume = ((4.0/3.0) * Math.PI * itsRadius * itsRadius * itsRadius);
            volume -= itsVolumeOfClippedSphere;

            setVolume(volume);

            Measurements measurement = new Measurements();
            measurement.itsMin = min;
            measurement.itsMax = max;
            measurement.itsMean = aMean;
            measurement.itsStdDev = aStd;
            // Only the first measurement added in a calculation is marked as the base one.
            measurement.itsIsBase = baseFlag;
            
            if(aPixelCount > 0) {
            	measurement.itsIsValid = true;
            } else {
            	measurement.itsIsValid = false;
            }
            
           addMeasurements(measurement);
            baseFlag = false;
            
        }
        // Cleared before the views are told, so a recalculation started from a label update or
        // repaint is not turned away.
        itsIsProcessing = false;
        
        // update the measurements in the label
        notifyViewsUpdateLabel();
    }
    
    
    /**
     * Calculate the following:
     *        -Plane equation for the slice
     * @return
     */
    public PlaneEquation getPlaneEquation(Image image1) {
        
        double distance = 0;
        PlaneEquation plane = new PlaneEquation();
           
        // i, j, and k values for the seed image
        double[] position1 = ParseUtilities.parse1DArray(image1.getImagePositionPt(0));
        
        // row and column direction cosines of the image
        double[][] dircos = ParseUtilities.parse2DArray(image1.getImageOrientPt(0));
        
        // The normal is the cross product of the DICOM row and column direction cosines.
        double[] normal = VectorMath.crossProduct(dircos[0], dircos[1]);
        plane.setNormalVector3d(new Vector3d(normal));
        
        // Normalize
        double temp = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
        // A zero-length normal, as from parallel cosines, gives NaN components. The plane distance
        // below uses the unnormalized normal, which equals this one when the cosines are
        // orthonormal.
        plane.setNormalizedNormalVector3d(new Vector3d(normal[0] / temp, normal[1] / temp, normal[2] / temp));

        // D = -(normal · position) puts the image position on the plane normal·X + D = 0; normal
        // (0,0,1) and position (0,0,50) give D = -50.
        for (int i = 0; i < 3; i++) {
            distance -= normal[i] * position1[i];
        }
        
        plane.setDistance(distance);
        return plane;
    }
    
    
    /**
     * Removes all of the annotations from the model, and from the display - cleans up.
     */
    public void deleteAnnotations() {

        if(itsAnnotationList.size() == 0) {
            return;
        }
        // The loop runs over a copy, so the model's list is already empty while each window
        // removes its annotation, and changes to the list during removal do not disturb the loop.
        ArrayList<RegionAnalysisVolumeAnnotation> tempArrayList = new ArrayList<RegionAnalysisVolumeAnnotation>(itsAnnotationList);
        itsAnnotationList.clear();
        
        for(RegionAnalysisVolumeAnnotation annotation : tempArrayList) {
            annotation.getSeries3DWindow().removeAnnotation(annotation);  
        }        
    }

	
	
}
