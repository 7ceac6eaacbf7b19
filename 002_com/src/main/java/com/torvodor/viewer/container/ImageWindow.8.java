package com.torvodor.viewer.container;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.AMCanvasRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.CutLines;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Objects;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Owns:
 *  <ul>
 *  <li>an Image Renderer (taking as primary input an ImageFrame)</li>
 *  <li>AbstractSeriesWindow reference</li>
 *  </ul>
 */
public class ImageWindow extends DragAndDropWindow 
implements IPSOverlayInterface
{
	private static final Logger m_logger = 
		org.apache.log4j.Logger.getLogger(ImageWindow.class);
    //
    // Per-window information
    //
    private Study			m_study;
    private Series 			m_series;
    private Image 			m_image;
    private ImageFrame   	m_imageFrame;
    private PresentationState m_psObject;
 	  

    private AbstractSeriesWindow	        m_seriesWindow;
	/**
	 * Guarded by this object's monitor through the synchronized accessors.
	 */
	private WindowLevelImageOperation       itsPendingWindowLevelOp = null;
 	  
    private boolean itsUnsavedPresentationExistsFlag;
  	  
	/**
	 * Guarded by this object's monitor through the synchronized accessors.
	 */
	private boolean itsHasPendingSeriesLevelManipulationRequest = false;

	
	/**
	* Detects the breast tissue region of the image once; falls back to the full image bounds.
	*/
	private void detectBodyPartRegion(Image theImage, AMBufferRenderer theRenderer, ImageFrame theImageFrame)
	{
		try
		{
			// Locking on the image's own sync object makes windows sharing this image run
			// detection once. The others see the loaded flag and return.
			synchronized (theImage.getSkinLineDetectionSync())
			{
				if (theImage.isBodyPartRegionLoaded())
					return;

				String aRegionBounds = theRenderer.detectBodyPartEdgesUsingIReadMammo();
				if (aRegionBounds != null)
				{
					m_logger.info("Detected breast tissue region for image " + theImage.getServerIndependentSOPInstanceUID() + "-F" + theImageFrame.getFrameNumber());
					theImage.setBodyPartRegionBounds(aRegionBounds, theImageFrame.getFrameNumber());
				}
				else
				{
					// When detection finds nothing, the whole image becomes the region, for
					// example (0, 0, 3328, 4096) for 3328 columns and 4096 rows. With no
					// renderable, no bounds are set.
					Renderable aRenderable =  theImageFrame.getRenderable();
					if (aRenderable != null)
					{
						theImage.setBodyPartRegionBounds(0, 0, aRenderable.getColumns(), aRenderable.getRows(), theImageFrame.getFrameNumber());
					}
				}
			}

		}
		catch (RendererException anException)
		{
			// A renderer failure is logged and not rethrown, so the caller goes on without a
			// detected region.
			m_logger.error(anException.getMessage(), anException);
		}
	}
	
	private ZoomPanUtilities.ZoomPanData getSynchronizedZoomPan(Dimension theImageSize, Rectangle theImageWindow)
	{
		ZoomPanUtilities.ZoomPanData aZoomPanData = null;
		// Only mammography studies get synchronized or intelligent zoom. All others use plain
		// center-and-fill.
		if (MammoUtils.isModalityMG(m_study.getSeriesModalities()))
		{
			try
			{
				// Center-and-fill is computed first so it can serve as the fallback when
				// intelligent zoom is skipped or fails.
				ZoomPanUtilities.ZoomPanData aCFZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());
				if (getImageModel().isTissueRegionDetectionSucceded())
					aZoomPanData = ZoomPanUtilities.getSynchronizedZoomPanIntelligent(aCFZoomPanData, this);
				
				// A zoom of zero or less counts as a failed intelligent result.
				if (aZoomPanData == null || aZoomPanData.getZoom() <= 0)
				{
					//If aZoomPanData is null or invalid (i.e. for failure cases), use center and fill zoom
					aZoomPanData = aCFZoomPanData;
					Point aPanOffset = new Point();

					float aZoomFactor = (float)aZoomPanData.getZoom();

					// The fallback object is changed in place: its pan is replaced by the
					// fixed-zoom offset for this window.
					IntelligentZoomHandler.findFixedZoomPanoffset(aZoomFactor, this, aPanOffset);
					aZoomPanData.setPanX(aPanOffset.x);
					aZoomPanData.setPanY(aPanOffset.y);
				}
				return aZoomPanData;
			}
			catch (Throwable t)
			{
				// Any Throwable drops through to plain center-and-fill, computed again without the
				// pan adjustment.
				m_logger.warn("Unknown Exception in getSynchronizedZoomPan.", t);
			}
		}
		aZoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(theImageSize, getBounds());
			
		
		return aZoomPanData;
	}
	
    public boolean isColorImage()
    {
    	ImageFrame anImageFrameModel = getImageFrameModel();
    	if (anImageFrameModel != null)
    	{
    		Renderable aRenderable = anImageFrameModel.getRenderable();
    		if (aRenderable != null)
    		{
    			// Only RGB counts as color. A missing frame or renderable gives false.
    			if (aRenderable.getPhotometricInterpretation() == Renderable.PhotometricInterpretationType.RGB)
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }
  
    public void setCutLine(CutLines theCutLines) {
        // m_psObject must be set before cut lines are added, removed or queried. There is no null
        // check.
        m_psObject.addCutLines(theCutLines);
    }
  
    public void removeCutLines(String theCutLineUID) {
        m_psObject.removeCutLines(theCutLineUID);
    }
  
    public boolean hasCutLines(String theCutLineUID)  {
        return m_psObject.hasCutLines(theCutLineUID);
    }
  
    public void clipCursor(boolean isClip) {
        if (isClip)
    	{
    	    // getBounds is relative to the parent, so the origin is converted to screen
    	    // coordinates before clipping.
    	    Rectangle aClipBounds = getBounds();
    	    Point aStartPoint = new Point(0,0);
    	    SwingUtilities.convertPointToScreen(aStartPoint,this);
    	    aClipBounds.setLocation(aStartPoint);
    	    AMCanvasRenderer.clipCursor(aClipBounds);
    	}
        else
        {
            // Passing null releases the cursor clip.
            AMCanvasRenderer.clipCursor(null);
        }

    }
  
    private static boolean getApplyAutoWLInsteadOfClamp() {
        // Preference "enableWindowClamping", false when unset.
        return PreferenceManager.getInstance().getPreferenceAsBoolean("enableWindowClamping",false);
    }
  
    private static class IDPerformanceDataCollector {

        RenderingPerformanceDataCollector.PerformanceMeassure itsDecompressionMeassure;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderableLoadingMeassureNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderableHeaderLoadingMeassureNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderableMemAllocationNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsRenderablePixelReadingNative;
        RenderingPerformanceDataCollector.PerformanceMeassure itsImageLoadingMeassure;

        public IDPerformanceDataCollector() {
            init();
        }

        private void init() {
    	    itsDecompressionMeassure = new RenderingPerformanceDataCollector.PerformanceMeassure("Decompression",0.0);
      	    itsImageLoadingMeassure = new RenderingPerformanceDataCollector.PerformanceMeassure("ImageLoading",0.0);
      	    itsRenderableLoadingMeassureNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderableLoadingNative",0.0);
      	    itsRenderableHeaderLoadingMeassureNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderableHeaderLoading",0.0);
      	    itsRenderableMemAllocationNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderableMemmoryAllocation",0.0);
      	    itsRenderablePixelReadingNative = new RenderingPerformanceDataCollector.PerformanceMeassure("RenderablePixelReading",0.0);
        }

        /**
         * Replaces every measure with a fresh one, dropping all collected counts, averages and
         * extremes.
         */
        public void clearPerformanceLog() {
            init();
        }

        public String getInfoAsHTML(String theString) {
    	    StringBuffer aBuffer = new StringBuffer();
    	    String tableHeader = "<TABLE cellSpacing=0 cellPadding=0 width=\"100%\" border=1>";
    	    aBuffer.append(tableHeader);
    	    // The header cells Avg, Count, Max and Min must match the columns each toHTML_TR row
    	    // emits.
    	    aBuffer.append("<tr bgcolor=#696969><td>" + theString + "</td><td>Avg</td><td>Count</td><td>Max</td><td>Min</td></tr> ");
    	    aBuffer.append(itsDecompressionMeassure.toHTML_TR());
    	    aBuffer.append(itsImageLoadingMeassure.toHTML_TR());
    	    aBuffer.append(itsRenderableLoadingMeassureNative.toHTML_TR());
    	    aBuffer.append(itsRenderableHeaderLoadingMeassureNative.toHTML_TR());
    	    aBuffer.append(itsRenderableMemAllocationNative.toHTML_TR());
    	    aBuffer.append(itsRenderablePixelReadingNative.toHTML_TR());
            aBuffer.append("</table>");
    	    return aBuffer.toString();
        }
            
        private void updateDataCollector(Renderable theRenderable, long theImageLoadingTime) {

            long aDecompressionTime = theRenderable.getDecompressionTime();
            // Zero or negative decompression and loading times are not recorded, so they do not
            // pull the averages down.
            if (aDecompressionTime > 0)
    	        itsDecompressionMeassure.addInfo("Decompression",aDecompressionTime);
            if (theImageLoadingTime > 0)
                itsImageLoadingMeassure.addInfo("ImageLoading",theImageLoadingTime);
            // Native timings are scaled by 1E06 before recording, so 0.002 is stored as 2000.
            itsRenderableLoadingMeassureNative.addInfo("RenderableLoadingNative",theRenderable.getTotalTimeTakenToLoad() * 1E06);
            itsRenderableHeaderLoadingMeassureNative.addInfo("RenderableHeaderLoading",theRenderable.getTimeTakenToLoadHeader() * 1E06);
            itsRenderableMemAllocationNative.addInfo("RenderableMemmoryAllocation",theRenderable.getTimeTakenToAllocateMemmory() * 1E06);
            itsRenderablePixelReadingNative.addInfo("RenderablePixelReading",theRenderable.getTimeTakenToLoadPixelData() * 1E06);
        }
    }

    public interface SetImageModelCompletedHandler {
        //handler called after image and image frame are loaded and set inside image window/renderer/overlay stats panel etc
        void completed(Image theImage, ImageFrame theImageFrame);
    }

    public interface ImageLoadComplete {
  	  //handler called after image and image frame are loaded
         void imageLoaded(Image theImage, ImageFrame theImageFrame);
    }
    
    public boolean isWindowInSingleLayout() {
  	    // False when there is no owner or layout model.
  	    if ((getOwner() != null) && (getOwner().getLayoutModel() != null))
  		    return (getOwner().getLayoutModel().getNumCells()== 1);
  	    else
  		    return false;
    }
    
    public boolean isModalityMG() {
        if (m_series != null) {
    	    String aModality = m_series.getModality();
    	    // Uses the MG-workflow check, so any modality that workflow supports counts.
    	    return MammoUtils.isMGWorkflowSupported(aModality);
        }
        else {
    	    return false;
        }
    }

    @Override
    public boolean isCADMarkingsSummaryVisible() {
        if (m_seriesWindow != null) {
      	  return m_seriesWindow.isCADMarkingsSummaryVisible();
        }
        else {
      	  return false;
        }
    }
 
    public synchronized void setPendingWindowLevelOp(WindowLevelImageOperation theWindowLevelOp) {
        itsPendingWindowLevelOp = theWindowLevelOp;
    }
    
    /**
     * Reading and clearing under the same monitor means each pending operation is handed out at
     * most once. A later set before the read replaces the earlier operation.
     */
    private synchronized WindowLevelImageOperation getAndResetPendingWindowLevelOp() {
        WindowLevelImageOperation aTempWindowLevelOp = itsPendingWindowLevelOp;
        itsPendingWindowLevelOp = null;
        return aTempWindowLevelOp;
    }
     
    public synchronized void setPendingSeriesLevelManipulationRequest(boolean theValue) {
        itsHasPendingSeriesLevelManipulationRequest = theValue;
    }
    
    private synchronized boolean hasPendingSeriesLevelManipulationRequest() {
        return itsHasPendingSeriesLevelManipulationRequest;
    }

    
    /**
     * check for iMammo BTO image, BTO and MG images come in a same series,
     * all BTO images are rendered at 0 rotation.
     * Retain the rotated menu for MG and disable for BTO images.
     *
     */
    public Boolean hasMGModality(ImageWindow theImageWindow){
    	boolean aModalityMG = false;
    	Image anImage = null;
    	Orientation anOrientation = null;
    	PresentationState anImageFrameIPS = null;

    	if (theImageWindow != null) {
    		anImageFrameIPS = theImageWindow.getPresentationState();
    		if (anImageFrameIPS != null) {
    			anOrientation = anImageFrameIPS.getOrientation();
    		}
    		anImage = theImageWindow.getImageModel();
    		// The result is true only for MG-workflow series whose image is either unrotated or a
    		// breast tomo image. A null window gives false.
    		if ((anImage != null) && ((anOrientation != null && anOrientation.getRotation() == 0) || anImage.isBreastTomoImage())) {
    			Series aSeries = anImage.getOwner();
    			if (aSeries != null && MammoUtils.isMGWorkflowSupported(aSeries.getModality())) {
    				aModalityMG = true;
    			}
    		}
    	}

    	return(aModalityMG);
    }

    /**
     * Trying to find the rotated and mixed images at any given time in the layout
     * @param theImageWindow
     * @return
     */
    public Boolean hasMixedandRotatedImage(ImageWindow theImageWindow){
    	Image anImage = null;
    	Orientation anOrientation = null;
    	PresentationState anImageFrameIPS = null;
    	boolean hasBTOImages = false,hasNonBTOImages = false;
    	DragAndDropWindow[] aSeriesWindows = null;
    	boolean anIsAnyImageRotated = false;
    	int aVisibleWindowsCount = 0;

    	ImageWindowManager anImageWindowManager = theImageWindow.getOwner();

    	if(anImageWindowManager!=null){
    		AbstractSeriesWindow anAbstractSeriesWindow = anImageWindowManager.getOwner();

    		if(anAbstractSeriesWindow!=null){
    			SeriesWindowManager aSeriesWindowManager = anAbstractSeriesWindow.getOwner();

    			if(aSeriesWindowManager!=null){
    				aSeriesWindows = aSeriesWindowManager.getWindows();

    				if(aSeriesWindows!=null){
    					aVisibleWindowsCount = aSeriesWindows.length;
    				}
    			}
    		}
    	}

    	//Trying to find whether any of the rotated or mixed images are presented in the layout
    	if(aSeriesWindows!=null){
    		for(int anIndex =0; anIndex < aSeriesWindows.length;anIndex++) {
    			if(aSeriesWindows[anIndex] instanceof Series2DWindow){
    				Series2DWindow aSeries2DWindow = (Series2DWindow) aSeriesWindows[anIndex];
    				if(aSeries2DWindow!=null){
    					if(!aSeries2DWindow.isShowing()){ //Not visible in layout
							continue;
						}
						
    					// Only the first image window of each visible 2D series window is
    					// inspected. The window passed in is skipped.
    					ImageWindow aFirstImageWindow = aSeries2DWindow.getFirstImageWindow();
    					if(aFirstImageWindow != null && !Objects.equals(aFirstImageWindow, theImageWindow)) {
    						anImageFrameIPS = aFirstImageWindow.getPresentationState();
    						if (anImageFrameIPS != null) {
    							anOrientation = anImageFrameIPS.getOrientation();
    						}
    						anImage = aFirstImageWindow.getImageModel();
    						if(anImage != null){
    							if(anImage.isBreastTomoImage()) {
    								hasBTOImages = true;
    							}
    							else{
    								hasNonBTOImages = true;
    							}
    						}
    						// A rotation counts only once a non-BTO image has been seen in this
    						// window or an earlier one.
    						if(anOrientation!= null && anOrientation.getRotation()!=0 && hasNonBTOImages){
    							anIsAnyImageRotated = true;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	boolean hasMixedImages = hasBTOImages && hasNonBTOImages;
    	// TRUE is also returned when there is at most one series window. The count includes hidden
    	// windows and is 0 when the owner chain is incomplete.
    	if(anIsAnyImageRotated || hasMixedImages || aVisibleWindowsCount <= 1){
    		return Boolean.TRUE;
    	}
    	else{
    		return Boolean.FALSE;
    	}
    }
    
    /**
     *  Method to get the system generated window level for the image in the given image window
     * @param aImageWindow
     * @return
     */
    public int[] getSystemGenertedWindowLevel(ImageWindow aImageWindow)
    {
    	int[] aWLValues = new int[2];
    	// Reads the renderer of the given window, not of this one. With no renderer or on failure
    	// the result is {0, 0}.
    	AMBufferRenderer aBufferRenderer = aImageWindow.getRenderer();
    	try {
    		if(aBufferRenderer != null )
    		{
    			if (aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues))
    			{
    				return aWLValues;
    			}
    		}

    	}
    	catch (RendererException e) {

    		m_logger.error("Error while getting system generated window level ",e);
    	} catch (RendererFatalException e) {

    		m_logger.error("Error while getting system generated window level ",e);
    	}
    	return aWLValues;
    }
    
    /**
     *  Method to get the auto window level for the image in the given image window
     * @param aImageWindow
     * @return
     */
    public int[] getAutoWindowLevel(ImageWindow aImageWindow)
    {
    	int[] aWLValues = new int[2];
    	// Reads the renderer of the given window, not of this one. With no renderer or on failure
    	// the result is {0, 0}.
    	AMBufferRenderer aBufferRenderer = aImageWindow.getRenderer();
    	try {
    		if(aBufferRenderer != null )
    		{
    			if (aBufferRenderer.getAutoGeneratedWindowLevel(aWLValues))
    			{
    				return aWLValues;
    			}
    		}

    	}
    	catch (RendererException e) {
    		m_logger.error("Error while getting auto window level ",e);
    	} catch (RendererFatalException e) {
    		m_logger.error("Error while getting auto window level ",e);
    	}
    	return aWLValues;
    }
    
    /**
     *  Method to last manually done window level for the image in the given image window
     * @param aImageWindow
     * @return
     */
    public int[] getLastManualWindowLevel(ImageWindow aImageWindow)
    {
    	int[] aWLValues = new int[2];
    	PresentationState aPresentationState= aImageWindow.getPresentationState();
    	if (aPresentationState != null)
    	{
    		WindowLevel aLastManualWindowLevel = aPresentationState.getLastManualWindowLevel();
    		if (aLastManualWindowLevel != null)
    		{
    			// Index 0 holds the width and index 1 the center, truncated toward zero, so 400.7
    			// becomes 400. {0, 0} means no manual level.
    			aWLValues[0] = (int)aLastManualWindowLevel.getWindowWidth();
    			aWLValues[1] = (int)aLastManualWindowLevel.getWindowCenter();
    			return aWLValues;
    		}
    		else
    		{
    			return aWLValues;
    		}
    	}
    	return aWLValues;
    }

    public boolean isUnsavedPresentationExists() {
        return itsUnsavedPresentationExistsFlag;
    }

    public void setUnsavedPresentationExists(boolean theUnsavedPresentationExistsFlag) {
        this.itsUnsavedPresentationExistsFlag = theUnsavedPresentationExistsFlag;
    }
    
    public void updateLatestAnnotationViewingAttributes() {
        if( (m_image!=null) && (m_imageFrame!=null) && (m_psObject!=null) ) {
      	    // Copies this window's viewing attributes into the study-level presentation state for
      	    // the same image frame. The series and frame entries are expected to exist.
      	    StudyIPS aStudyIPS= this.getStudyManager().getStudyIPS(this.m_image.getOwner().getOwner().getStudyInstanceUID());
      	    if(aStudyIPS!=null) {
      	        PresentationState aGlobalPS= aStudyIPS.getSeriesIps(m_image.getOwner().getSeriesInstanceUID()).getImageFrameIps(this.m_image.getServerIndependentSOPInstanceUID(),m_imageFrame.getFrameNumber()).getPresentationState();
      	        int [] aSize = new int[2];
                this.m_image.getDimensions(aSize);
                Dimension imageSize = new Dimension(aSize[0],aSize[1]);
      	        m_psObject.transferViewingAttributesTo(aGlobalPS, imageSize, this.getSize());
      	    }
        }
    }
	
	@Override
	public ViewPortAnnotations getViewPortAnnotations(){
		ViewPortAnnotations annotations = null;
		// Null unless the series window is a Series2DWindow.
		if(getSeriesWindow() instanceof Series2DWindow){
			annotations = ((Series2DWindow)getSeriesWindow()).getViewPortAnnotations();
		}
		return annotations;
	}
	
	public String getAssociatedStudy()
	{
		if(m_study != null)
		{
			return m_study.getStudyInstanceUID();
		}
		return null;
	}
	
	/**
	 * Returns null when there is no VOI LUT sequence, when no item matches, or on a
	 * DICOMProxyException. Other exceptions, such as one from the renderer or from parsing
	 * WindowWidth or WindowCenter, propagate to the caller.
	 */
	public double[] getWindowLevelValuesForVOILUT(DICOMDataObjectProxy theDICOMObject, String thePresetName, int theIndex)throws Exception
	{
		DICOMDataObjectProxy [] aSequence = null;
		try
		{
			aSequence = theDICOMObject.getSequence("VOILUTSequence"); 
			if(aSequence == null)
			{	
				return null;
			}
			// An out-of-range index falls back to the first VOI LUT item rather than failing.
			if((theIndex < 0) || (theIndex >= aSequence.length))
			{
                theIndex = 0;
			}
			// values[0] is the window width and values[1] is the window center.
			double[] values = new double[2];
			for (int i = 0; i < aSequence.length; i ++)
			{
				// A non-null preset name takes precedence and theIndex is ignored. The match on
				// LUTExplanation is case-insensitive.
				if (thePresetName != null)
				{
					String aLUTExplanation = aSequence[i].getString("LUTExplanation"); 
					if (aLUTExplanation != null && aLUTExplanation.equalsIgnoreCase(thePresetName))
					{
						// Width and center come from the top-level object as multi-valued strings.
						// The value at position i is taken, so the chosen LUT item and the window
						// value share an index.
						String aWindowWidth =  theDICOMObject.getString("WindowWidth");
						String aWindowCenter = theDICOMObject.getString("WindowCenter");
						// If either value is missing, this returns the renderer's system-generated
						// window level. With no renderer it returns {0, 0}.
						if (aWindowWidth == null || aWindowCenter == null)
						{
							AMBufferRenderer aBufferRenderer = getRenderer();
							if (aBufferRenderer != null)
							{
								int[] aWLValues = new int[2];
								aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues);
								values[0] = aWLValues[0];
								values[1] = aWLValues[1];
							}
							
							return values;
						}
						
						WindowWidth windowWidth = new WindowWidth(aWindowWidth);
		                values[0] = windowWidth.getValue(i);
		                
		                WindowCenter  windowCenter = new WindowCenter(aWindowCenter);
		                values[1] = windowCenter.getValue(i);
	                    
						return values;
					}
				}
				else
				{
					if (theIndex == i)
					{
	                     String aWindowWidth =  theDICOMObject.getString("WindowWidth");
	                     String aWindowCenter = theDICOMObject.getString("WindowCenter");
	                     if (aWindowWidth == null || aWindowCenter == null)
							{
								AMBufferRenderer aBufferRenderer = getRenderer();
								if (aBufferRenderer != null)
								{
									int[] aWLValues = new int[2];
									aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues);
									values[0] = aWLValues[0];
									values[1] = aWLValues[1];
								}
								return values;
			                }
			                
			                WindowWidth windowWidth = new WindowWidth(aWindowWidth);
			                values[0] = windowWidth.getValue(i);
			                
			                WindowCenter  windowCenter = new WindowCenter(aWindowCenter);
			                values[1] = windowCenter.getValue(i);
	                     return values;
					}
				}
				
			}
		}	
		catch (DICOMProxyException anException)
		{
			m_logger.warn("Exception in getWindowLevelValuesForVOILUT", anException);
			return null;
		}
		finally
		{
			// The finally block frees the sequence items on every exit, including the early
			// returns inside the loop and the exception path.
			DICOMUtils.freeInstances(aSequence);
		}
		return null;
	}


    private void setWindowLevelValues(WindowLevel theWindowLevel, double theWindowWidth, double theWindowCenter, int theVOILUTSelection, boolean isUserChangedWindowLevel){
        // Keeps the given WindowLevel and this window's presentation state in step, with width
        // first and center second.
        theWindowLevel.setWindowLevel(theWindowWidth, theWindowCenter);
        this.m_psObject.setWindowLevel(theWindowWidth, theWindowCenter);
        theWindowLevel.setVOILUTSelection(theVOILUTSelection);
        this.m_psObject.setUserChangedWindowLevel(isUserChangedWindowLevel);
    }

    public void setImagePainted() {
        setImagePainted(true);
    }

    private static String id(Object o) {
        // Yields the simple class name and identity hash in hex, for example
        // "ImageWindow#1b6d3586". A null argument throws.
        return o.getClass().getSimpleName() + "#" + Integer.toHexString(System.identityHashCode(o));
    }
}
