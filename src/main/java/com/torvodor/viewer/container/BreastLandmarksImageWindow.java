package com.torvodor.viewer.container;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.marktation.BreastLandmarks;
import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * ImageWindow subclass used by the BreastLandmarksSeriesWindow.
 * When the underlying Image is replaced, this class ensures that a nipple
 * location and chest line are placed in the PresentationState for that Image
 * if it has none, creating defaults when the marktation provides none.
 * </p>
 * 
 */
public class BreastLandmarksImageWindow extends ImageWindow {

	private static final long serialVersionUID = 1L;
	
	private static final Logger itsLogger = Logger.getLogger(BreastLandmarksImageWindow.class);
	
	private StudyIPS itsStudyIps;
	private ReadOnlyImageSet itsImageSet;
	private BreastLocalizationMarktation itsMarktation;
	private NippleLocation itsNippleLocation;
	private ChestLine itsChestLine;

	/**
	 * Constructor
	 * 
	 * @param theSeriesWindow owner
	 * @param theParentAndselectionListener parent
	 * @param theImageSet all images contained in series.
	 * @param theImage Initial image for the window.
	 * @param theFrameIndex frame index of the image.
	 * @param theMarktation markation with which to associate any BreastLandmarks objects 
	 *                      created by this class.
	 */
	public BreastLandmarksImageWindow(AbstractSeriesWindow theSeriesWindow, 
			ImageWindowManager theParentAndselectionListener, 
			ReadOnlyImageSet theImageSet,
			Image theImage, int theFrameIndex, 
			BreastLocalizationMarktation theMarktation) {
		super(theSeriesWindow, theParentAndselectionListener, theImage, theFrameIndex, 0);
		itsImageSet = theImageSet;
		itsMarktation = theMarktation;
		
		// create the landmark objects from the marktation
		itsNippleLocation = itsMarktation.createNippleLocation();
		itsChestLine = itsMarktation.createChestLine();
		
	}
	
	@Override
	protected void setImage(Image image, int frameNumber) {
		// The superclass runs first, so getPresentationState reflects the new image.
		super.setImage(image, frameNumber);
		PresentationState ps = getPresentationState();
		if (ps != null) {
			// If there are no BreastLandmarks objects in the PresentationState, add them now.
			Vector<NippleLocation> nippleVector = ps.getNippleLocations();
			// Landmarks are added only when the state has none, so existing ones are kept. A
			// default computed from one image is reused for later images.
			if (nippleVector == null || nippleVector.isEmpty()) {
				// fall back to a default location if the marktation provided none
				if (itsNippleLocation == null) {
					itsNippleLocation = getDefaultNippleLocation(image);							
				} 
				if (itsNippleLocation != null) {
					ps.addNippleLocation(itsNippleLocation, true);
				}
			}
			Vector<ChestLine> chestLineVector = ps.getChestLines();
			if (chestLineVector == null || chestLineVector.isEmpty()) {
				// fall back to a default line if the marktation provided none
				if (itsChestLine == null) {
					// Non-MLO views get null, so this is retried on every later setImage.
					itsChestLine = getDefaultChestLine(image);	
				}				
				if (itsChestLine != null) {
					ps.addChestLine(itsChestLine, true);
				}
			}
		}
	}
	
	
	@Override
	protected PresentationState getPresentationStateFromStudyIps() {
		PresentationState presentationState = null;
		// The StudyIPS is built once and reused; dispose frees it.
		if (itsImageSet != null && itsStudyIps == null) {
			Study study = itsImageSet.getStudy();
			StudyManager studyManager = this.getOwner().getOwner().getOwner().getOwner().getStudyManager();
			itsStudyIps = new StudyIPS(studyManager.getStudyIPS(study.getStudyInstanceUID()), StudyIPS.NO_PRESENTATION_ATTRIBUTES, false /* instantiateChildNodes */);
		}
		String seriesInstanceUid = this.getImageModel().getOwner().getSeriesInstanceUID();
		String sopInstanceUid = this.getImageModel().getServerIndependentSOPInstanceUID();
		int frameNumber = this.getImageFrameNumber();
		SeriesIPS seriesIps = itsStudyIps.getSeriesIps(seriesInstanceUid);
		ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps(sopInstanceUid, frameNumber);
		presentationState = imageFrameIps.getPresentationState();
		return presentationState;
	}

	
	@Override
	public void dispose() {
		// The image is cleared before the StudyIPS and models are released, and super.dispose runs
		// last.
		setImage(null, 0);
		if (itsStudyIps != null) {
			itsStudyIps.freeInstance();
			itsStudyIps = null;
		}
		setImageModel(null, 0, null, null);
		itsImageSet = null;
		itsMarktation = null;
		itsNippleLocation = null;
		itsChestLine = null;
		super.dispose();
	}
	
	/**
	 * Stores the current nipple location and chest line as BreastLandmarks
	 * on the marktation.
	 */
	public void saveBreastLandmarks() {
		BreastLandmarks breastLandmarks = new BreastLandmarks();
		if (itsNippleLocation != null) {
			breastLandmarks.setNippleLocation(itsNippleLocation.getCenterPoint());
			itsLogger.info("Set nipple location " + itsNippleLocation.getCenterPoint());
		}
		if (itsChestLine != null) {
			// Non-positive coordinates are raised to 1. For example, a start of (0,-5) is saved as
			// (1,1).
			Point firstPoint = itsChestLine.getStartPoint();
			Point endPoint = itsChestLine.getEndPoint();
			// Raise non-positive coordinates to 1
			if (firstPoint.x <= 0) {
				firstPoint.x = 1;
			}
			if (endPoint.x <= 0) {
				endPoint.x = 1;
			}
			if (firstPoint.y <= 0) {
				firstPoint.y = 1;
			}
			if (endPoint.y <= 0) {
				endPoint.y = 1;
			}
			breastLandmarks.setChestWallPoints(firstPoint, endPoint);
			itsLogger.info("Set chest wall points " + firstPoint + ", " + endPoint);
		}
			
		// Always stored, even with neither landmark set.
		itsMarktation.setBreastLandmark(breastLandmarks);
	}
	
	private NippleLocation getDefaultNippleLocation(Image theImage) {
		
		int x = 0;
		int y = 0;
		
		Rectangle boundingBox = theImage.getBodyPartRegionBounds();
		
		if (boundingBox != null && !boundingBox.isEmpty()) {
			// Centre of the body-part bounds, moved 10 right and down. Bounds (100,200,400,600)
			// give (310,510), and a 1000x2000 image without bounds gives (510,1010).
			y = boundingBox.y + boundingBox.height/2 + 10;
			x = boundingBox.x + boundingBox.width/2 + 10;			
		} else {
			int [] aDimension = {0,0};
			theImage.getDimensions(aDimension);
			y = aDimension[1]/2 + 10;
			x = aDimension[0]/2 + 10;
		}

		Point point = new Point(x, y);
		
		return new NippleLocation(point);
	}
	
	private ChestLine getDefaultChestLine(Image theImage) {
		
		// chest lines are only placed on MLO views
		if (!"MLO".equals(theImage.getViewCode())) {
			return null;
		}
		
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		
		Rectangle boundingBox = theImage.getBodyPartRegionBounds();
		
		if (boundingBox != null && !boundingBox.isEmpty()) {
			// A vertical line through the centre, 1 inside the top and bottom edges. Bounds
			// (100,200,400,600) give (300,201) to (300,799), and a 1000x2000 image gives (500,1)
			// to (500,1999).
			y1 = boundingBox.y + 1;
			x1 = boundingBox.x + boundingBox.width/2;
			y2 = boundingBox.y + boundingBox.height - 1;
			x2 = boundingBox.x + boundingBox.width/2;
		} else {
			int [] aDimension = {0,0};
			theImage.getDimensions(aDimension);
			y1 = 1 ;
			x1 = aDimension[0]/2 ;
			y2 = aDimension[1] - 1;
			x2 = aDimension[0]/2 ;
		}

		Point point1 = new Point(x1, y1);
		Point point2 = new Point(x2, y2);

		return new ChestLine(point1, point2);
	}
	
}
