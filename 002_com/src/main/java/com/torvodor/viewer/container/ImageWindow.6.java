package com.torvodor.viewer.container;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.render.LightweightRenderWindow;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.ZoomPanUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import org.apache.log4j.Logger;

public class ImageWindow extends DragAndDropWindow implements IPSOverlayInterface
{
	private static final Logger m_logger=Logger.getLogger(ImageWindow.class);
	private Study m_study;
	private Image m_image;
	private int m_imageFrameNumber;
	private ImageFrame m_imageFrame;
	private PresentationState m_psObject;
	private boolean m_psObjectDisposing = false;
	private AbstractSeriesWindow m_seriesWindow;
	private RenderWindow m_renderWindow;
	private ImageWindowOverlay m_imageWindowOverlay;
	protected float m_fCurrZoomX = -1.0F;
	protected float m_fCurrZoomY = -1.0F;
	private boolean m_bUpdateZoomValues = true;
	private MagnifyGlass itsMagnifyGlass;
	// Change sources that mark the presentation as unsaved
	private String[] itsPersistentChanges = {"Zoom Factor", "WindowLevel", "Invert", "Annotation", "Sharpen",
			"Orientation"};
	private RenderingPerformanceDataCollector.PerformanceCounter itsSetPsCounter;

	/**
	 * A null presentation state is only logged. Otherwise the state is applied and repainted
	 * first, then the overlays and the series window title are refreshed.
	 */
	private void presentationStateChanged(PresentationState thePSObject, String actionName) {
		// This method is invoked when there is a change in the presentation state for this
		// image window (such as a change of zoom or pan factor, or window width/level).
		
		if (thePSObject != null) {
			// Once a "predispose" action arrives, the flag stays set and every later change for
			// this window returns at the next check without reaching the renderer.
			if ("predispose".equals(actionName)) {
				m_psObjectDisposing = true;
			}
			if (m_psObjectDisposing) {
				return;
			}

			presentationStateChanged(thePSObject, true, actionName);

			if ("WindowLevel".equals(actionName)) {
				// Update the image overlays so that the actual width and level values are taken into account
				thePSObject.setEventNotificationRequired(false);
					if(m_imageWindowOverlay!=null)
						
						m_imageWindowOverlay.updatePSWithImageOverlays(m_psObject, this);
				thePSObject.setEventNotificationRequired(true, false);
			}
			
			if ("WindowLevel".equals(actionName) || "Zoom Factor".equals(actionName)) {
				// Window/level and zoom changes are reflected in the series window title.
				AbstractSeriesWindow seriesWindow = getOwner().getOwner();
				if (seriesWindow != null && (!seriesWindow.isImageLevelManipulation())) {
					seriesWindow.updateWindowTitle();
				}
			}
		} else {
			m_logger.warn( "Presentation State in Null for the action :"+actionName);
		}
	}
	
	public void resetWindowLevelAndZoomPan() {

		if (m_imageFrame == null || m_image == null || m_study == null || m_psObject == null) {
			return;
		}
		
		boolean anIsMG = MammoUtils.isModalityMG(m_study.getSeriesModalities());
		boolean useBreastTomoLogic = anIsMG && (StudyUtils.isDBTStudy(m_image) || BTOUtilities.hasNonStandardMammoOrientation(m_image, m_imageFrame.getFrameNumber()));
		
		Orientation anOrientation = m_psObject.getOrientation();
		// The wall-to-wall flip is cleared before the default orientation is chosen.
		anOrientation.setWallToWallFlipped(false);
		
		// Mammography resets to intelligent zoom; every other modality resets to scale-to-fit.
		PresentationState.PresentationMode defaultPresentationMode = anIsMG ? PresentationState.PresentationMode.INTELLIGENT : PresentationState.PresentationMode.SCALE_TO_FIT;
		m_psObject.setPresentationMode(defaultPresentationMode);
		// Notification stays off through all the orientation, zoom, pan and window/level setters
		// below and is restored only at the end. A new early return between here and there would
		// leave it off.
		m_psObject.setEventNotificationRequired(false);

		// Breast tomosynthesis images and mammograms with a non-standard orientation get a
		// computed default orientation. All others go back to no rotation and no flip.
		if (useBreastTomoLogic) {
			IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(m_image,m_imageFrame.getFrameNumber(), false, anOrientation);
		} else {
			m_psObject.setRotateAndFlip((short) 0, false);
		}
		
		if (anIsMG) {
			Renderable aRenderable = m_imageFrame.getRenderable();
			// This runs after the orientation reset, so the image size reflects the rotation just
			// applied.
			Dimension anImageSize = ZoomPanUtilities.getImageSize(aRenderable.getColumns(), aRenderable.getRows(), m_psObject.getRotation());
			ZoomPanUtilities.ZoomPanData aZoomPanDataCF = ZoomPanUtilities.getZoomPanCenterAndFill(anImageSize, getBounds());
	
			ZoomPanUtilities.ZoomPanData aZoomPanData = ZoomPanUtilities.getZoomPanIntelligent(aZoomPanDataCF, this);
			// If no intelligent zoom can be computed, zoom and pan are left as they were.
			if (aZoomPanData != null) {
				updateThumbnailQuadrantRegion(aZoomPanData.getCurrentQuadrantRegion());
				m_psObject.setZoomFactor(aZoomPanData.getZoom());
				m_psObject.setPanXY(aZoomPanData.getPanX(), aZoomPanData.getPanY());
			}
		} else {

			Point panOffset = new Point();
			// panOffset is filled in by the call and is read right after it.
			float zoom = getFitToScreenZoomFactor(panOffset);
			m_psObject.setZoomPan(zoom, panOffset.x, panOffset.y, m_psObject.getPresentationMode());
		}
		setSystemGeneratedDefaultWL();
		
		AbstractSeriesWindow seriesWindow = getSeriesWindow();
		if (seriesWindow != null && (!seriesWindow.isImageLevelManipulation())) {
			seriesWindow.updateWindowTitle();
		}
		// Re-set the event notification to be true (restoring the PresentationState synchronization)
		m_psObject.setEventNotificationRequired(true, true);
	}
	
	/**
	 * Applies the presentation state to the render window and optionally repaints it.
	 */
	private void presentationStateChanged(PresentationState psSate, boolean forceRepaint, String thePSChangedBy) {
		
		if (psSate == null) {
			return;
		} else {
			// This check runs only when assertions are enabled; with them off, any non-null state
			// is applied.
			assert (psSate.equals(m_psObject));
		}
		
		//Timing start point - used to measure the lag between changing the PS and actually applying 
		//the State to the renderer.
		startTimer(itsSetPsCounter);
		// Off the event thread this only logs a warning and still goes on.
		if(!SwingUtilities.isEventDispatchThread()) m_logger.warn("presentationStateChanged: not in Swing/AWT Event Thread");
		// Nothing is applied while there is no image frame. A lightweight window repaints this
		// component, while a heavyweight window repaints its own component.
		if(m_renderWindow!=null && m_renderWindow instanceof LightweightRenderWindow && m_imageFrame != null ) {
			LightweightRenderWindow demoPanel = (LightweightRenderWindow)m_renderWindow;
			demoPanel.setPresentationState(psSate,this);
			if(forceRepaint) repaint();
		}
		if(m_renderWindow!=null && m_renderWindow instanceof HeavyweightRenderWindow && m_imageFrame != null) {
			HeavyweightRenderWindow demoCanvas = (HeavyweightRenderWindow)m_renderWindow;
			demoCanvas.setPresentationState(psSate,this, thePSChangedBy);
			if(forceRepaint) demoCanvas.getComponent().repaint();
		}
		// The cached zoom is updated only when both cached values differ from the new factor and
		// updating is enabled.
		if ((m_fCurrZoomX != psSate.getZoomFactor())
			&& (m_fCurrZoomY != psSate.getZoomFactor())
			&& m_bUpdateZoomValues) {
			m_fCurrZoomX = (float) psSate.getZoomFactor();
			m_fCurrZoomY = (float) psSate.getZoomFactor();
		}
		
		stopTimer(itsSetPsCounter, "presentationStateChanged");
		
		// Only the sources in itsPersistentChanges mark the presentation as unsaved, so
		// "USRegions" never does. thePSChangedBy must not be null.
		for (String anChangeSource : itsPersistentChanges) {
			if (thePSChangedBy.equals(anChangeSource)) {
				setUnsavedPresentationExists(true);
				break;
			}
		}
	}

	@Override
	public String getImageNumberText() 
	{
		String imageNumLine = "";
		int windowNumber = getWindowNumber();
		AbstractSeriesWindow seriesWindow = getOwner().getOwner();
		if(seriesWindow!=null && seriesWindow instanceof Series2DWindow) {
			Series2DWindow series2DWindow = (Series2DWindow)seriesWindow;
			imageNumLine = series2DWindow.getImageCountTitleString(windowNumber);
		}
		return imageNumLine;		
	}
	
	@Override
	public String getCompressionText()
	{
		String txt = "";
			
		if (m_study != null && m_imageFrame != null)
		{
			String lossyText = "";
			boolean isMg = MammoUtils.isModalityMG(m_study.getSeriesModalities());
			Renderable aRenderable = m_imageFrame.getRenderable();
			boolean isLossless = StudyManager.getLossless();

			if (aRenderable.isLossyImageCompression())
			{
				int compRatio = aRenderable.getCompressionRatio();
				
				// The "LOSSY COMPRESSION " wording is added only for mammography or in lossless
				// mode. For example, a ratio of 10 gives " LOSSY COMPRESSION 10:1" there and "
				// 10:1" otherwise. A ratio of zero or below always gives the unspecified text.
				if((isMg) || (isLossless))
				{
					lossyText = "LOSSY COMPRESSION ";
				} 
				
				if (compRatio > 0)
				{
					txt = " " + lossyText + compRatio + ":1";
				}
				else
				{
					txt = " LOSSY COMPRESSION with ratio unspecified";
				}
			}
		}

		return txt;
	}
	
	@Override
	public String getLossyCompressionPrefix() {
		String aLossyCompressionPrefix = PreferenceManager.getInstance().getPreference("lossyCompressionPrefix", "BOLDHILITE_LOSSY COMPRESSION");
		// The lookup already supplies this default, so null is covered only as a precaution.
		if (aLossyCompressionPrefix == null) {
			aLossyCompressionPrefix = "BOLDHILITE_LOSSY COMPRESSION";			// Should never get here but protect against it
			m_logger.warn("aLossyCompressionPrefix == null. Resetting to default value " + aLossyCompressionPrefix);
		}
		return aLossyCompressionPrefix;
	}
	
	public String getAdditionalInfoText(PresentationState thePresentationState)
	{
		String aTextLine = "";

		AbstractSeriesWindow seriesWindow = getOwner().getOwner();
		if (seriesWindow != null && seriesWindow instanceof Series2DWindow && (thePresentationState != null)) {
			Series2DWindow series2DWindow = (Series2DWindow) seriesWindow;
			// m_study must not be null once image-level manipulation is on. Mammography never
			// shows window/level or zoom here.
			if (series2DWindow.isImageLevelManipulation() && !MammoUtils.isModalityMG(m_study.getSeriesModalities())) {
				
				boolean enableWindowLevel = true;
				// Window/level is hidden for a color state with color window/level disabled. It is
				// also hidden when a VOI LUT is selected and the user has not changed
				// window/level.
				if (thePresentationState instanceof ColorPresentationState && !thePresentationState.isEnableColorWindowLevel()) {
					enableWindowLevel = false;
				} else if (!thePresentationState.isUserChangedWindowLevel() &&
						thePresentationState.isVOILUTAvailable(getImageModel()) && 
						thePresentationState.getVOILUTSelection() > -1) {
					enableWindowLevel = false;
				}
				
				if (enableWindowLevel) {
					
					DecimalFormat df1 = new DecimalFormat("##");

					boolean useWindowRange = WindowLevelUtils.windowUsesRange(this);
					double center = thePresentationState.getWindowCenter();
					double width = thePresentationState.getWindowWidth();

					// For center 40 and width 400 the range form shows "[L=-160,U=240]" and the
					// other form shows "[W=400,L=40]". Values are formatted as whole numbers, and
					// a zoom factor of 1.5 shows as "150%".
					if (useWindowRange) {
						aTextLine += " [L=" + df1.format(center - (width / 2)) + ",U=" + df1.format(center + (width / 2)) + "]" + "; Zoom: " + Math.round(thePresentationState.getZoomFactor() * 100) + "%";
					} else {
						aTextLine += " [W=" + df1.format(width) + ",L=" + df1.format(center) + "]" + "; Zoom: " + Math.round(thePresentationState.getZoomFactor() * 100) + "%";
					}
				
				} else {
					aTextLine += " Zoom: " + Math.round(thePresentationState.getZoomFactor() * 100) + "%";
				}
			}
			
			if (series2DWindow.isCineRunning()) {
				aTextLine += " (" + series2DWindow.getCineController().getEffectiveFrameRate() + " fps)";
			} else if (series2DWindow.isAutoScroll()) {
				aTextLine += " (" + series2DWindow.getAutoScrollController().getEffectiveFrameRate() + " fps)";
			}
		}
		// The extra leading space is added only when the window/level, zoom or frame-rate text is
		// present. The sharpen and jailed-viewer parts are appended after it.
		if (aTextLine.length() > 0) {
			aTextLine = " " + aTextLine;
		}
		
		if (thePresentationState != null) {
			PresentationState.SharpenAmount sharpen = thePresentationState.getSharpen();
			if (sharpen != PresentationState.SharpenAmount.NONE) {
				aTextLine += " Sharpen: " + sharpen.getDisplayName();
			}
		}
		
		if (getStudyManager().isJailedImageViewerMode()) {
			aTextLine += " NON-DIAGNOSTIC VIEWING:  JAILED IMAGE VIEWER";
		}

		return aTextLine;
	}

	@Override
	public String getAdditionalInfoText() {
		return getAdditionalInfoText(m_psObject);
	}

	@Override
	public Color getCompressionTextColor()
	{
		Color txtColor = Color.RED;
		
		// m_imageFrame and m_study must not be null here. Yellow is used only for a known positive
		// ratio outside mammography and lossless mode. An unspecified ratio stays red.
		int compRatio = m_imageFrame.getRenderable().getCompressionRatio();
		boolean isMg = MammoUtils.isModalityMG(m_study.getSeriesModalities());

        boolean isLossless = StudyManager.getLossless();
		
		if (compRatio > 0 && !isMg && !isLossless)
		{
			txtColor = Color.YELLOW;
		}
		
		return txtColor;
	}

		
	/**
	 * returns (x,y) point represented in screen coordinates window
	 * */
	@Override
	public Point getPointInScreenCoordinates(Point point) {
		return PresentationStateUtils.getPointInScreenCoordinates(m_psObject, getBounds(), point);
	}

	@Override
	public boolean isAnnotationVisible() {
		boolean isAnnotationVisible = true;
		if (m_seriesWindow != null) {
			// Annotations are hidden whenever a magnifying glass is present.
			isAnnotationVisible = m_seriesWindow.isAnnotationsVisible() &&  itsMagnifyGlass==null;
		}
		return isAnnotationVisible;
	}
	
	/**
	 * Determines whether CAD Markings are Present for the Displayed
	 * Image for this Image Window
	 */
	public boolean isCADMarkerAvailble() {
		return CADMarkingsUtility.isCADMarkingsPresent(m_image);
	}
	
	public boolean isSpatialLocationsPreserved() {
		return m_image.isSpatialLocationsPreservedFlag();
	}
	
/**
 * 	Return true if the image has a non-empty OverlayType attribute; else false.
 */
	public boolean is6000OverlayAvailable() {
		if (m_image == null)
			return false;
		DICOMDataObjectProxy dDO = m_image.getDICOMObject();
		if (dDO == null)
			return false;
	
		try {
			String sVal = dDO.getString("OverlayType");
			if (sVal == null || sVal.length() <= 0)
				return false;
		} catch(DICOMProxyException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 	Return true if 'PACSGEAR' search is a case-insensitive match; else false.
	 */
	private boolean isManufacturerPACSGEAR() {
		if (m_image == null)
			return false;
		DICOMDataObjectProxy dDO = m_image.getDICOMObject();
		if (dDO == null)
			return false;
	
		try {
			String sVal = dDO.getString("Manufacturer");
			if (sVal == null || sVal.length() <= 0)
				return false;
	
			// The comparison ignores case but not surrounding whitespace, so " PACSGEAR" does not
			// match.
			if (sVal.compareToIgnoreCase("PACSGEAR") == 0)	// case-insensitive match found
				return true;
			else
				return false;
		} catch(DICOMProxyException e) {
			m_logger.warn( "Error in retrieving isManufacturerPACSGEAR attribute from DDO");
		}
		
		return false;
	}
	
	/**
	 * 	Return true or false for if the image is Film-based (the DetectorType is "FILM")
	 */
	private boolean isDetectorTypeFilm() {
		if (m_image == null)
			return false;
		DICOMDataObjectProxy dDO = m_image.getDICOMObject();
		if (dDO == null)
			return false;
		
		try {
			String sVal = dDO.getString("DetectorType");
			if (sVal == null || sVal.length() <= 0)
				return false;
	
			// The comparison ignores case but not surrounding whitespace.
			if (sVal.compareToIgnoreCase("FILM") == 0)	// case-insensitive match found
				return true;
			else
				return false;
		} catch(DICOMProxyException e) {
			m_logger.warn( "Error in retrieving DetectorType attribute from DDO");
		}
		
		return false;
	}
	
	public boolean isVOILUTAvailable() {
		// Without a presentation state, no VOI LUT is reported.
		if(m_psObject==null)return false;
		return  m_psObject.isVOILUTAvailable(m_image);
	}
	public AMBufferRenderer getRenderer() {
		if(m_renderWindow instanceof HeavyweightRenderWindow ) {
			HeavyweightRenderWindow canvasRenderer = (HeavyweightRenderWindow)m_renderWindow;
			return canvasRenderer.getCanvasRenderer();
		} else if(m_renderWindow instanceof LightweightRenderWindow ) {
			LightweightRenderWindow jPanelRenderer = (LightweightRenderWindow)m_renderWindow;
			return jPanelRenderer.getBufferRenderer();
		}
		return null;
	}
	
	public Component getRendererWindow() {
		if(m_renderWindow instanceof HeavyweightRenderWindow ) {
			HeavyweightRenderWindow canvasRenderer = (HeavyweightRenderWindow)m_renderWindow;
			return canvasRenderer;
		} else if(m_renderWindow instanceof LightweightRenderWindow ) {
			LightweightRenderWindow jPanelRenderer = (LightweightRenderWindow)m_renderWindow;
			return jPanelRenderer;
		}
		return null;
	}

	public void setAnnotationVisible(boolean isVisible) {
		presentationStateChanged(m_psObject,true, "Annotation");
	}
	
	
	public  boolean isInMarkerMode(){
	
		if(getPresentationState()!=null) {
			Annotation[] annotations = getPresentationState().getAnnotations(false);
			// Returns true as soon as one annotation has a marktation whose marker is both
			// available and visible.
			if(annotations!=null && annotations.length>0  ) {				
				for(Annotation ann:annotations) {
					if(ann.getMarktation()!=null && ann.isMarkerAvailable() &&
							ann.isMarkerVisible())
						return true;
				}
			}
		}

		return false;
	}
	
	public void toggleToFullAnnotation(boolean permanent){
		if(getPresentationState()!=null) {
			Annotation[] annotations = getPresentationState().getAnnotations(false);
			if(annotations!=null && annotations.length>0  ) {				
				for(Annotation ann:annotations) {
					// Only annotations with a marktation and an available marker are toggled; the
					// rest are left as they are.
					if(ann.getMarktation()!=null && ann.isMarkerAvailable())
						ann.toggleToFullAnnotation(permanent);					
				}
			}
		}
	}
	public void toggleToMarker(boolean force) { 
		if(getPresentationState()!=null) {
			Annotation[] annotations = getPresentationState().getAnnotations(false);
			if(annotations!=null && annotations.length>0  ) {				
				for(Annotation ann:annotations) 
					if(ann.getMarktation()!=null && ann.isMarkerAvailable())
						ann.toggleToMarker(force);
			}
		}
	}

	public void presentationStateChanged(String thePSChangedBy) {
		presentationStateChanged(m_psObject,true, thePSChangedBy);
	}

	@Override
	public boolean isCrossReferenceLinesVisible() {
		if (m_seriesWindow != null) {
			return m_seriesWindow.isCrossReferenceLinesVisible();
		}

		// With no series window, cross-reference lines default to visible.
		return true;
	}

	@Override
	public Point getPointInImageCoordinates(Point thePoint){
		return PresentationStateUtils.getPointInImageCoordinates(this, thePoint);
	}

	@Override
	public Rectangle getRenderedImageBounds()
	{
		return PresentationStateUtils.getRenderedImageBounds(this);
	}	

	@Override
	public short getRotation() {
		if (m_psObject != null) {
			return m_psObject.getRotation();
		}
		// Without a presentation state, the rotation reads as 0.
		return 0;
	}

	@Override
	public boolean arePointsWithinImageBounds(Point[] pointsToCheck, int deltaX,int deltaY) {
		if(m_psObject!=null&& m_psObject.getDisplayArea()!=null) {
			 return PresentationStateUtils.isPointsWithInBounds(pointsToCheck,deltaX, deltaY, 
				new Rectangle(m_psObject.getDisplayArea().getSize()));
		}					
		// Without a presentation state or display area, points count as out of bounds.
		return false;
	}
	

	@Override
	public Point2d getPointInScreenCoordinates(Point2d point2d) {
		return PresentationStateUtils.getPointInScreenCoordinates(this, point2d);
	}
	
	
	@Override
	public Point getPointInScreenCoordinates(Point3D thePoint) {
		int aFrameNumber = getImageFrameNumber();
		
		// m_image must not be null. Position, orientation and spacing are taken for the currently
		// shown frame.
		double[] imagePositionPts = ParseUtilities.parse1DArray(m_image.getImagePositionPt(aFrameNumber));
		double[][] imageOrientationPts = ParseUtilities.parse2DArray(m_image.getImageOrientPt(aFrameNumber));
		PixelSpacing pixelSpacing = m_image.getImagePixelSpacing(aFrameNumber);
		Point2d point2d= SpineLabelAnnotation.dicom3DtoImage(thePoint, imagePositionPts, imageOrientationPts, pixelSpacing);

		Point2d pointInScreenCoordinates = getPointInScreenCoordinates(point2d );
		
		// Coordinates are rounded to the nearest pixel, so 10.5 becomes 11 and -10.5 becomes -10.
		return new Point((int)Math.round(pointInScreenCoordinates.x),(int)Math.round(pointInScreenCoordinates.y));
	}

	@Override
	public int getImageFrameNumber() {
		// Before a frame is set, this falls back to the stored frame number.
		if(m_imageFrame!=null) return m_imageFrame.getFrameNumber(); else return m_imageFrameNumber;
	}

	public ColorMap getColorMapObject() {
		
		if(getSeriesWindow() instanceof Series2DWindow) {
			Series2DWindow seriesWindow = (Series2DWindow)getSeriesWindow();
			return seriesWindow.getColorMap();
		}
		return null;
	}
	
	/**
	 * 
	 * @return the colormap or null if one is not available
	 */
	@Override
	public short[] getColorMap() {
		if(getSeriesWindow() instanceof Series2DWindow) {
			Series2DWindow seriesWindow = (Series2DWindow)getSeriesWindow();
			if(seriesWindow.getColorMap()!=null)
				return seriesWindow.getColorMap().getColorMapValues();
		}
		return null;
	}
	
	@Override
	public Rectangle getRectangleInScreenCoordinates(Rectangle rectangle) {
		return PresentationStateUtils.getRectangleInScreenCoordinates(this, rectangle);
	}
	
	@Override
	public boolean isUSRegionsVisible() {
		if (m_seriesWindow != null) {
			return m_seriesWindow.isUSRegionsVisible();
		}

		// With no series window, ultrasound regions default to visible.
		return true;
	}
	
	public void setUSRegionsVisible(boolean theShowUSRegions) {
		if (m_psObject != null) {
			presentationStateChanged(m_psObject, true, "USRegions");
		}		
	}
	
	@Override
	public boolean isCADMarkingsVisible() {
		if (m_seriesWindow != null) {
			return m_seriesWindow.isCADMarkingsVisible();
		}

		// With no series window, CAD markings default to hidden.
		return false;
	}

}
