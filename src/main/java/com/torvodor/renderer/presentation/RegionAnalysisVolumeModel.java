/*
 * Measures a spherical region across the slices of an image series, producing pixel min, max, mean
 * and standard deviation plus a sphere volume reduced by end-slice caps.
 * calculateVolumeMeasurements intersects the sphere with each image plane and stores each hit
 * circle by image number. On the first run it requests every image, and one
 * ImageFrameUpdatedHandler per image builds a ViewerFileRenderer as frames arrive, posting
 * aggregateMeasurements to the Swing event thread after the last one. aggregateMeasurements pairs
 * renderers with circles, pushes the results to the setters, refreshes the 2D annotation and
 * reruns any request queued while busy. itsLoadedImageMonitor guards the renderer map and load
 * counter shared with loader callbacks.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.fovia.hdrcsrv.VECTOR3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

public class RegionAnalysisVolumeModel extends com.torvodor.viewer.render3d.RegionAnalysisModel
{
	private static final Logger itsLogger = Logger.getLogger(RegionAnalysisVolumeModel.class);

	/**
	 * Sphere centre in patient coordinates, used for every plane distance; replaced by
	 * calculateCenterPointInPatientSpace or by a non-null centre passed to
	 * calculateVolumeMeasurements.
	 */
	private Point3d itsCenterPointPatientSpace = new Point3d();
	
	/**
	 * Holds the latest centre and radius requested while a calculation is running; each new
	 * request overwrites the previous one, so only the most recent is rerun.
	 */
	private class RegionAnalysisInputs
	{
		public Point3d center;
		public double radius;
	}
	
	/**
	 * Null when no request is waiting; aggregateMeasurements starts a follow-up run when it is
	 * set.
	 */
	private RegionAnalysisInputs itsRegionAnalysisInputs;
	/**
	 * True from the start of a calculation until aggregateMeasurements finishes it; calls arriving
	 * meanwhile are queued instead of run.
	 */
	private boolean itsIsProcessing;
	
	/** this object is used for a monitor on loadedImages calls **/
	private final Object itsLoadedImageMonitor = new Object();
	
	/**
	 * Incremented once per delivered image under itsLoadedImageMonitor and compared with
	 * itsSelectedImageToProcess to spot the last delivery.
	 */
	private int itsSelectedImagesProcessed;
	private int itsSelectedImageToProcess;
	
	private ImageWindow itsImageWindow;
	/**
	 * Once true, calculateVolumeMeasurements aggregates at once instead of requesting loads; set
	 * after the last delivery or on any load error.
	 */
	private boolean itsImagesLoaded = false;
	
	/** this is a map of viewerfileRenderer per Image */
	private Map<Integer, ViewerFileRenderer> itsViewerFileRendererMap;
	/**
	 * Rebuilt on every calculation and holds only images whose plane the sphere crosses, keyed
	 * like the renderer map so the two can be paired.
	 */
	private Map<Integer, IntersectionInfo>itsIntersectionInfoMap;	
	private RegionAnalysisAnnotation itsTwoDAnnotation;
	
	/**
	 * The base class gets null for its last two arguments; centre and radius go into inherited
	 * fields, and both maps start empty.
	 */
	public RegionAnalysisVolumeModel(Point3d theCenterPoint, double theRadius)
	{
		super(theCenterPoint, theRadius,null,null);
		itsCenterPoint = theCenterPoint;
		itsRadius = theRadius;
		
		itsIsProcessing = false;
		itsRegionAnalysisInputs = null;
		itsViewerFileRendererMap = new HashMap<Integer, ViewerFileRenderer>();
		itsIntersectionInfoMap = new HashMap<Integer, IntersectionInfo>();
	}
	
	/**
	 * Wraps the renderer map in a one-element list because cleanUpViewerFileRendererMap takes a
	 * list, so renderers built by load callbacks are handed over on collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		List<Map<Integer, ViewerFileRenderer>> viewerFileRendererMapList = new ArrayList<Map<Integer,ViewerFileRenderer>>();
		viewerFileRendererMapList.add(itsViewerFileRendererMap);
		cleanUpViewerFileRendererMap(viewerFileRendererMapList);
		super.finalize();
	}

	public Point3d getCenterPointPatientSpace()
	{
		return itsCenterPointPatientSpace;
	}

	/**
	 * Adds the 3D window's volume offset to the inherited centre, e.g. centre (10,20,30) with
	 * offset (-5,0,2) gives (5,20,32); if fetching the offset throws, the error is logged and the
	 * freshly constructed VECTOR3D is added instead.
	 */
	public Point3d calculateCenterPointInPatientSpace()
	{
		VECTOR3D volumeOffset = new VECTOR3D();
		
		try
		{
			volumeOffset = itsSeries3DWindow.getVolumeoffSet();
		}
		catch (Exception e)
		{
			itsLogger.error("Problem getting center point in patient space", e);
		}
		Point3d centerPoint3DPatientSpace = new Point3d(itsCenterPoint.x+volumeOffset.getX(), itsCenterPoint.y+volumeOffset.getY(), itsCenterPoint.z+volumeOffset.getZ());

		if (centerPoint3DPatientSpace != null)
		{
			itsCenterPointPatientSpace  = centerPoint3DPatientSpace;			
		}
		
		return itsCenterPointPatientSpace;
	}	
	
	public void setTwoDRegionAnalysisAnnotation(RegionAnalysisAnnotation theAnnotation)
	{
		itsTwoDAnnotation = theAnnotation;
	}
	
	/**
	 * Does nothing until setTwoDRegionAnalysisAnnotation has supplied an annotation.
	 */
	private void notifyViewsUpdateLabel(ImageWindow imageWindow)
	{
		if (itsTwoDAnnotation != null)
		{
			itsTwoDAnnotation.updateLabel(imageWindow);
			itsTwoDAnnotation.notifyListener("Update");
		}
	}	
	
	/**
	 * Reruns calculateVolumeMeasurements off the event thread for inputs queued during an earlier
	 * run.
	 */
	private class RegionAnalysisVolumeUpdater extends SwingWorker<Object, Void>
	{
		private final Point3d center;
		private final double radius;
		private final ImageWindow imageWindow;

		public RegionAnalysisVolumeUpdater(Point3d center, double radius, ImageWindow imageWindow)
		{
			this.center = center;
			this.radius = radius;
			this.imageWindow = imageWindow;
		}

		@Override
		protected Object doInBackground() throws Exception
		{
			calculateVolumeMeasurements(center, radius, imageWindow);
			return null;
		}
	

	}
	
	public synchronized void calculateVolumeMeasurements(Point3d sphereCenterPoint3dPatientSpace, double radius, ImageWindow imageWindow)
	{
		// Window and image set are stored before the busy check, so even a queued call updates
		// what the follow-up run and aggregateMeasurements use.
		itsImageSet = imageWindow.getSeriesWindow().getImageSet();		
		itsImageWindow = imageWindow;
				
		// Synchronization lets only one thread run this method at a time, but a run stays busy
		// until aggregateMeasurements ends, so a call in that window just records its inputs.
		if (itsIsProcessing)
		{			
			itsRegionAnalysisInputs = new RegionAnalysisInputs();
			itsRegionAnalysisInputs.center = sphereCenterPoint3dPatientSpace;
			itsRegionAnalysisInputs.radius = radius;
			return;
		}
		else
		{
			itsRegionAnalysisInputs = null;
			itsIsProcessing = true;
		}
		
		if (sphereCenterPoint3dPatientSpace != null)
		{
			itsCenterPointPatientSpace  = sphereCenterPoint3dPatientSpace;			
		}
		itsRadius = radius;
		// Cleared here and set again by checkSphereClipped if an end slice is crossed.
		this.setIsClipped(false);
		
		itsIntersectionInfoMap = new HashMap<Integer, IntersectionInfo>();
		for (Image anImage: itsImageSet.getImageList())
		{
			PlaneEquation plane = getPlaneEquation(anImage);
			// Signed distance from the sphere centre to this image's plane.
			double distanceToPlane = RegionAnalysisUtils.getDistanceFromPointToPlane(itsCenterPointPatientSpace, plane.getNormalVector3d(), plane.getDistance());
			
			// Planes farther than the radius, or exactly tangent, get no entry and so add no
			// pixels.
			if (Math.abs(distanceToPlane) < itsRadius)
			{
				// intersecting the image plane
				double radiusOfCircle = Math.sqrt(itsRadius*itsRadius - (distanceToPlane*distanceToPlane));
				// Moves the centre by the plane distance along the unit normal to place the circle
				// centre in patient space.
				Point3d centerOfIntersection = new Point3d(itsCenterPointPatientSpace.x + distanceToPlane*plane.getNormalizedNormalVector3d().x, itsCenterPointPatientSpace.y + distanceToPlane*plane.getNormalizedNormalVector3d().y, itsCenterPointPatientSpace.z + distanceToPlane*plane.getNormalizedNormalVector3d().z);
				IntersectionInfo intersectionInfo = new IntersectionInfo();
				intersectionInfo.circleRadius = radiusOfCircle;
				// aggregateMeasurements later reads x and y of this point as the ellipse centre
				// for the pixel lookup.
				intersectionInfo.centerPoint = getCenterPoint(anImage, centerOfIntersection);
				intersectionInfo.image = anImage;
				// The image number must parse as an int or parseInt throws; a repeated number
				// replaces the earlier entry.
				itsIntersectionInfoMap.put(Integer.parseInt(anImage.getImageNumber()), intersectionInfo);
			}
		}

		// First run: only load requests go out here, and aggregation happens later from the
		// handler callbacks.
		if (!itsImagesLoaded)
		{
			// number of images the loader has to deliver
			itsSelectedImageToProcess = itsImageSet.getImageList().size();

			// images not loaded yet? then send load message
			for(Image anImage : itsImageSet.getImageList())
			{
				int frameNumber = 0;
				String sopInstanceUID = anImage.getServerIndependentSOPInstanceUID(); 
				String seriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
				String studyInstanceUID = anImage.getOwner().getOwner().getStudyInstanceUID();
				
				ImageFrameIPS imageFrameIPS = imageWindow.getStudyManager().getStudyIPS(studyInstanceUID).getSeriesIps(seriesInstanceUID).getImageFrameIps(sopInstanceUID, 0);
				// Each image gets its own handler seeded with the presentation state of frame 0
				// from the study IPS lookup.
				ImageFrameUpdatedHandler anImageFrameUpdateHandler = new ImageFrameUpdatedHandler(imageFrameIPS.getPresentationState(), imageFrameIPS);
				imageWindow.getStudyManager().loadImage(anImage, frameNumber, anImageFrameUpdateHandler);				
			}
		}
		else
		{
			// Aggregation always runs on the event thread: directly when already there, otherwise
			// posted.
			if (SwingUtilities.isEventDispatchThread())
			{
				aggregateMeasurements();
			}
			else
			{
				SwingUtilities.invokeLater(this::aggregateMeasurements);
			}
		}
	}
	
	/**
	 * Sums cap volumes for the first image and for the last element of the set's iterator, which
	 * is walked to its end only to find that image.
	 */
	private double checkSphereClipped(Point3d sphereCenterPoint3dPatientSpace, double radius)
	{
		double capVolume = 0;
		capVolume += checkSphereClipped(sphereCenterPoint3dPatientSpace, radius, itsImageSet.getFirstImage());

		// get last image in image set
		Iterator<ImageSetElement> anImageSetElementList = itsImageSet.iterator();
		Image anImage = null;
		while(anImageSetElementList.hasNext())
		{
			anImage = anImageSetElementList.next().getImage();
		}
		capVolume += checkSphereClipped(sphereCenterPoint3dPatientSpace, radius, anImage);
		return capVolume;
	}
	
	private double checkSphereClipped(Point3d sphereCenterPoint3dPatientSpace, double radius, Image image)
	{
		// Widening by half the slice spacing counts the sphere as clipped when it reaches past the
		// slab of an end slice, e.g. radius 10 and spacing 4 clip when the distance is under 12.
		double halfDistanceBetweenSlices = getDistanceBetweenSlices()/2;
		double capVolume = 0;
		
		PlaneEquation plane = getPlaneEquation(image);
		double distanceToPlane = RegionAnalysisUtils.getDistanceFromPointToPlane(sphereCenterPoint3dPatientSpace, plane.getNormalVector3d(), plane.getDistance());
		
		if (Math.abs(distanceToPlane) < (radius+halfDistanceBetweenSlices))
		{
			// intersecting the image plane
			this.setIsClipped(true);
			// Any crossing sets the clipped flag; the cap size comes from the absolute plane
			// distance and the radius.
			capVolume = RegionAnalysisUtils.calculateSphericalCapVolume(Math.abs(distanceToPlane), radius);
		}
		return capVolume;
	}
	
	/**
	 * Compares the origin's distances to the planes of the first two images, e.g. -12.5 and -10
	 * give 2.5; get(1) throws if the list holds fewer than two images.
	 */
	public double getDistanceBetweenSlices()
	{
		Image image1 = itsImageSet.getImageList().get(0); 			
		Image image2 = itsImageSet.getImageList().get(1); 			
		
		Point3d basePoint = new Point3d(0,0,0);
		PlaneEquation plane1 = getPlaneEquation(image1);
		PlaneEquation plane2 = getPlaneEquation(image2);
		
		double distanceToPlane1 = RegionAnalysisUtils.getDistanceFromPointToPlane(basePoint, plane1.getNormalVector3d(), plane1.getDistance());
		double distanceToPlane2 = RegionAnalysisUtils.getDistanceFromPointToPlane(basePoint, plane2.getNormalVector3d(), plane2.getDistance());
		double distanceBetweenSlices = Math.abs(distanceToPlane1 - distanceToPlane2);
		return distanceBetweenSlices;
	}
	
	///////////////////////////////////////////////////////////////////////////
    /**
     * this is the handler to update the newly load series with the presentationstate
     */
    private class ImageFrameUpdatedHandler implements ImageRequestListener
    {
        /**
         * Presentation state for the next renderer; updated on each delivered frame by the rules
         * in updated.
         */
        private PresentationState itsPresentationState;        
        private ImageFrameIPS itsImageFrameIPS;
        
        //-----------------------------------------------------------------
        public ImageFrameUpdatedHandler(PresentationState thePresentationState, 
                ImageFrameIPS theImageFrameIPS)
        {
            itsPresentationState = thePresentationState;   
            itsImageFrameIPS = theImageFrameIPS;
        }
        
        /**
         * Any load error marks loading as done and schedules aggregation, so the statistics then
         * cover only the renderers built so far.
         */
        @Override
        public void loadError(String sopInstanceUID, int frameNumber)
        {  
        	itsLogger.error("loadError!! " + sopInstanceUID + "  :" + frameNumber); 
        	synchronized(itsLoadedImageMonitor) 
        	{
        		itsLogger.info("REGIONANALYSIS - done loading images " + itsSelectedImagesProcessed);
        		itsImagesLoaded = true;
        		SwingUtilities.invokeLater(() -> aggregateMeasurements());
        	}
		}
        
        //-----------------------------------------------------------------
        @Override
        public void updated(StudyEvent theEvent)
        {
            try
            {
                
            	// Events of any type other than 1 are ignored and not counted.
            	if(theEvent.getType() != 1)
            	{
            		return;
            	}
            	
                // A non-Image instance is treated as missing and the event is dropped without
                // counting.
                Image anImage = (theEvent.getDICOMInstance() instanceof Image ? 
                        (Image)theEvent.getDICOMInstance() : null);
                
                ImageFrame anImageFrame = theEvent.getImageFrame();
                if (anImage == null || anImageFrame == null)
                {
                    itsLogger.error("Image is null");
                    return;
                }

                // use the frame 0 as a default since we're not in multiframe mode
                int imageFrameNumber = 0;
                // these settings come from the itsImageFrameIPS
                SeriesIPS itsSeriesIPS = itsImageFrameIPS.getParent();
                // The frame-0 IPS for the delivered image is looked up through the parent series
                // of the seeded IPS.
                ImageFrameIPS imageFrameIPS = itsSeriesIPS.getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), imageFrameNumber);

                // Prefers the state already held, falling back to the looked-up one.
                PresentationState presentationState = null;
                if(itsPresentationState != null)
                {
                	presentationState = itsPresentationState;
                }
                else if(imageFrameIPS != null)
                {
                	presentationState = imageFrameIPS.getPresentationState();
                }
                
                // A valid state is kept as is; a colour/grayscale type mismatch with the seeded
                // IPS adopts the new state; otherwise the seeded state is cloned without overlay
                // and given the chosen state's shared annotations, or none.
                if(presentationState != null && presentationState.isValidPSObject()) 
                {
                	// on initial load, itsPresentationState has the configured preference for default annotations and overlays
                	itsPresentationState = presentationState;
                }
                else if(presentationState != null && 
                		(
                			(presentationState instanceof ColorPresentationState && !(itsImageFrameIPS.getPresentationState() instanceof ColorPresentationState)) ||
                			(presentationState instanceof GrayscalePresentationState && !(itsImageFrameIPS.getPresentationState() instanceof GrayscalePresentationState))
                		)
                	)
                {
                	// modality of the image frame has changed
                	itsPresentationState = presentationState;
                }
                else
                {
                	// preserve annotations and overlays from the configured preference selection made in the initial load case
                	// as the viewer modifies these objects interactively
                	itsPresentationState = itsImageFrameIPS.getPresentationState().clone(); 
                	itsPresentationState.setDICOMOverlay(null);                	
            		itsPresentationState.setSharedAnnotationSet(presentationState != null ? presentationState.getSharedAnnotationSet() : null);
                }
                                              
                itsLogger.debug("processing image #" + anImage.getServerIndependentSOPInstanceUID() + ": frameNumber: " + anImageFrame.getFrameNumber());
                
                int[] dimensions = new int[2];
                anImage.getDimensions(dimensions);

                // Renderer map, renderer set and counter change together under the monitor so the
                // snapshot in aggregateMeasurements sees a consistent map.
                synchronized(itsLoadedImageMonitor) 
                {	                		
                	ViewerFileRenderer aFileRenderer =  new ViewerFileRenderer(anImage, anImageFrame, itsPresentationState, itsPresentationState.isUseDICOMOverlay());
            		// A repeated image number replaces the earlier renderer in the map.
            		itsViewerFileRendererMap.put(Integer.parseInt(anImage.getImageNumber()), aFileRenderer);
            		itsViewerFileRendererSet.add(aFileRenderer);
                    itsSelectedImagesProcessed++;
                    
                    // Reaching the target count marks loading done and posts a single aggregation.
                    if (itsSelectedImagesProcessed >= itsSelectedImageToProcess)
    				{
    					// clear the flag and continue processing 
        				itsImagesLoaded = true;        				
        				SwingUtilities.invokeLater(() -> aggregateMeasurements());
    				}
    				else
    				{
    					// still waiting for images to be loaded
    					itsLogger.info("REGIONANALYSIS - still more images to load " + itsSelectedImagesProcessed);
    				}
                }	                	
            }
            catch(Exception anException)
            {
                // A failing frame is logged and skipped, leaving the counter unchanged.
                itsLogger.error("Caught unhandled exception from ImageRequestHandler", anException);
            }                		
        }
    }	
	
	private synchronized void aggregateMeasurements()
	{
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		long aSum = 0;
		double aSum2 = 0;
		int aPixelCount = 0;
		double aMean = 0;
		double aStd = 0;
		Map<Integer, ViewerFileRenderer> aRendererMap;
		synchronized(itsLoadedImageMonitor)
		{
			// Iterates over a copy taken under the monitor, so loader callbacks can keep adding
			// renderers meanwhile.
			aRendererMap = new HashMap<Integer, ViewerFileRenderer>(itsViewerFileRendererMap);
		}
		
		for (Map.Entry<Integer, ViewerFileRenderer> entry : aRendererMap.entrySet())
		{
			Integer imageNumber = entry.getKey();
			ViewerFileRenderer viewerFileRenderer = entry.getValue();
			
			//get pixel values in the ellipse for this image
			try
			{
				// Renderers for images the sphere does not cross have no entry and are skipped.
				IntersectionInfo intersectionInfo = itsIntersectionInfoMap.get(imageNumber);
				if (intersectionInfo != null)
				{
					// Both ellipse radii are the circle radius truncated to int, e.g. 8.9 becomes
					// 8.
					int[] pixelValues = viewerFileRenderer.getPixelValuesInEllipse(intersectionInfo.centerPoint.x, intersectionInfo.centerPoint.y, (int) intersectionInfo.circleRadius, (int) intersectionInfo.circleRadius);
					for (int aPixelValue: pixelValues)
					{
						if(aPixelValue < min)
						{
							min = aPixelValue;
						}
						if(aPixelValue > max)
						{
							max = aPixelValue;
						}
						aSum += aPixelValue;
						// The cast makes the square a double product, so large pixel values cannot
						// overflow int.
						aSum2 += (double) aPixelValue*aPixelValue;
						aPixelCount++;
					}
				}
			}
			catch (Exception e)
			{
				// A failure skips the rest of that image only; the other images still count.
				itsLogger.error("Aggregate measurements - problem grabbing the pixel values from the intersected planes");
			}			
		}
		
		// With no pixels, mean and deviation stay 0 and min and max keep their MAX_VALUE and
		// MIN_VALUE starting values.
		if (aPixelCount > 0)
		{
			aMean = (double) aSum/aPixelCount;
			// Variance as mean of squares minus squared mean, clamped at zero against rounding,
			// e.g. pixels 2 and 4: 10 - 9 = 1, deviation 1.
			aStd = Math.max(0.0, aSum2/aPixelCount - aMean*aMean);
			aStd = Math.sqrt(aStd);
		}
		double itsVolumeOfClippedSphere = checkSphereClipped(itsCenterPointPatientSpace, itsRadius);

		// Full sphere volume, e.g. radius 3 gives 36π ≈ 113.1, before the end caps are subtracted.
		double volume = (4.0*Math.PI/3.0)*itsRadius*itsRadius*itsRadius;
		volume = volume - itsVolumeOfClippedSphere; // remove the volume of the spherical cap from the overall sphere volume
		this.setVolume(volume);
		this.setMin(min);		this.setMax(max);		this.setMean(aMean);		this.setStdDev(aStd);		
		notifyViewsUpdateLabel(itsImageWindow);
		
		// Clears the busy flag, then starts a background rerun if a request was queued meanwhile.
		if (itsIsProcessing)
		{
			itsIsProcessing = false;
			if (itsRegionAnalysisInputs != null)
			{
				RegionAnalysisVolumeUpdater task = new RegionAnalysisVolumeUpdater(itsRegionAnalysisInputs.center, itsRegionAnalysisInputs.radius, itsImageWindow);
				task.execute();
			}
		}
	}
	
	/**
	 * Builds the plane n·x + D = 0 from frame 0's position and orientation, where n is the cross
	 * product of the row and column directions and D = -n·position; e.g. directions
	 * (1,0,0),(0,1,0) and position (0,0,5) give n = (0,0,1), D = -5.
	 */
	public PlaneEquation getPlaneEquation(Image image)
	{
		double distance = 0;
		PlaneEquation plane = new PlaneEquation();
		double[] position = ParseUtilities.parse1DArray(image.getImagePositionPt(0));
		double[][] dircos = ParseUtilities.parse2DArray(image.getImageOrientPt(0));
		double[] normal = VectorMath.crossProduct(dircos[0], dircos[1]);
		
		plane.setNormalVector3d(new Vector3d(normal));

		// A zero-length normal from parallel direction vectors makes these components NaN.
		double temp = Math.sqrt(normal[0]*normal[0]+normal[1]*normal[1]+normal[2]*normal[2]);
		plane.setNormalizedNormalVector3d(new Vector3d(normal[0]/temp, normal[1]/temp, normal[2]/temp));
		
		for (int i=0;i<3;i++)
		{
			distance = distance - normal[i]*position[i];
		}
		plane.setDistance(distance);
		return plane;
	}	
}
