package com.torvodor.viewer.command.image;

import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.imageprocessor.QuadrantViewHandler;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.imageop.PanImageOperation;
import com.torvodor.viewer.imageop.ZoomImageOperation;
import com.torvodor.viewer.synth.ui.ManualZoomDialog;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * The base zoom command implementing different mouse and keyboard gestures.
 * <br>
 * The Zoom class takes the zoom mode from the values supplied while 
 * creating the object of this class.
 * The incremental constructors set m_zoomMode to ZOOM_INCREMENTAL. 
 * The mode-only constructor accepts FIT_TO_SCREEN, SYNCHORINZED_QUADRANT_ZOOM
 * and INTELLIGENT_ZOOM.
 * 
 * Each Zoom Type has its own implementation.
 * There are Presentation modes for 'FIT_TO_SCREEN' and 'FIXED' Zoom.
 * There are different presentation modes for Quadrant view, Intelligent view and
 * Synchorinzed Quadrant View.
 */
public class Zoom extends ImageWindowCommandAdapter {
    /** Identifies when scale for this image is incremented/decremented. */
    public static final String ZOOM_INCREMENTAL = "ZoomIncremental";    
    /** Identifies when scale is reset to fit the entire image into the
     *  dimensions of the window. */
    public static final String ZOOM_FIT_TO_SCREEN = "FIT_TO_SCREEN";
    /** Identifies when scaling is to a fixed factor. */
    public static final String ZOOM_FIXED_AMOUNT = "FIXED";
    public static final String ZOOM_MANUAL_AMOUNT = "MANUAL";
    public static final String INTELLIGENT_ZOOM =  "INTELLIGENT_ZOOM";
    public static final String QUADRANT_ZOOM = "QUADRANT_ZOOM";
    public static final String SYNCHORINZED_INTELLIGENT_ZOOM = "SYNCHORINZED_INTELLIGENT_ZOOM";
    public static final String SYNCHORINZED_QUADRANT_ZOOM = "SYNCHORINZED_QUADRANT_ZOOM";
    
    
    /** Lower cap for the mouse dragging zoom multiplier to avoid going negative. */
    private static double m_minZoomDelta = 0.1;
    /**
     * Indicates the mode of zoom (ZOOM_INCREMENTAL, ZOOM_FIXED_AMOUNT,
     * ZOOM_FIT_TO_SCREEN ZOOM, ZOOM_MANUAL_AMOUNT).
     */
    private String m_zoomMode;
    /**
     * Indicates by how much we want to zoom, in percent
     */
    private int m_zoomAmount;
	/** For mouse drag, the starting y-location of the mouse pointer. */
    private int m_startY = 0;
    /** operation used for left button drag */
    private ZoomImageOperation m_zoomImageOperation = null; 


	/**
	 * Default (unparameterized) constructor. This gives you progressive (+/-
	 * 1.0%) zooming by default, but you can override that by using a different
	 * constructor.
	 */
	public Zoom() {
		// The default is a 1 percent incremental step.
		this(1);
	}

    /**
	 * Incremental zoom constructor.
	 *
	 * @param incrementalAmount the amount in percentage by which to increment/decrement the scale
	 */
    public Zoom(int incrementalAmount) {
        m_zoomMode = ZOOM_INCREMENTAL;
        m_zoomAmount = incrementalAmount;
    }

    /**
	 * Parameterized constructor. Only the FIT_TO_SCREEN, SYNCHORINZED_QUADRANT_ZOOM
	 * and INTELLIGENT_ZOOM modes are accepted; any other mode is ignored.
	 *
	 * @param zoomMode the zoom mode to use
	 */
    public Zoom(String zoomMode) {
        // For any other mode, m_zoomMode keeps its default of null.
        if ( (zoomMode.equals(ZOOM_FIT_TO_SCREEN)) 
        		|| (zoomMode.equals(SYNCHORINZED_QUADRANT_ZOOM)) 
        		|| (zoomMode.equals(INTELLIGENT_ZOOM))) {
            m_zoomMode = zoomMode;
        }
    }

	/**
	 * Parameterized constructor taking both the zoom mode and the zoom amount.
	 *
	 * @param zoomMode the zoom mode to use
	 * @param zoomAmount the amount in percentage used by the zoom mode
	 */
    public Zoom(String zoomMode, int zoomAmount) {
        // No mode check is made here, so any string, including MANUAL and QUADRANT_ZOOM, is
        // accepted.
        m_zoomMode = zoomMode;
        m_zoomAmount = zoomAmount;
    }

   /**
    * Depending on the parameters used in setting up this zoom command, apply
    * the matching kind of zooming.
    *
    * @param source object on which command is to take action.
    */
   @Override
   public void execute(Object source) {
        ImageWindow selectedImageWindow = findImageWindow(source);
        // The mode is recorded on the series window before dispatch, even when the mode later
        // applies no zoom.
        setWindowZoomMode(selectedImageWindow);
        
        if (m_zoomMode.equals(ZOOM_INCREMENTAL)) {
              // The default amount of 1 gives a delta of about 0.01; an amount of 10 gives about
              // 0.1. The 0.01f float literal adds slight imprecision.
              double zoomDelta = 0.01f * m_zoomAmount;
              applyDeltaToExistingZoom(selectedImageWindow, zoomDelta);
        }

        else if (m_zoomMode.equals(ZOOM_FIT_TO_SCREEN)) {
              Point panOffset = new Point();
              float zoomFactor = selectedImageWindow.getFitToScreenZoomFactor(panOffset);
              // pan to center since scale to fit will mess with the pan position.
              PanImageOperation panCommand =
              new PanImageOperation(selectedImageWindow, false, PresentationState.PresentationMode.SCALE_TO_FIT);
              panCommand.setPan(panOffset);
              // The pan has to run before the zoom, because the pan offset was computed for the
              // fit-to-screen factor.
              panCommand.execute(selectedImageWindow);
              // now apply the scale to fit.
              ZoomImageOperation zoomCommand =
                  new ZoomImageOperation(selectedImageWindow, true, PresentationState.PresentationMode.SCALE_TO_FIT);
              zoomCommand.setZoom(zoomFactor);
              zoomCommand.execute(selectedImageWindow);
        }

        else if ((m_zoomMode.equals(ZOOM_FIXED_AMOUNT)) || (m_zoomMode.equals(ZOOM_MANUAL_AMOUNT))) {
            // make fixed amount
            double aDeltaChange;
            PresentationState anImageFrameIPS = selectedImageWindow.getPresentationState();
            if (anImageFrameIPS != null)
            {
            	if (m_zoomMode.equals(ZOOM_MANUAL_AMOUNT))
            	{
            		// In MANUAL mode the dialog result overwrites m_zoomAmount and stays on this
            		// instance. When the result is INVALID_ZOOM_PERCENTAGE, the check below skips
            		// the zoom.
            		m_zoomAmount = ManualZoomDialog.showDialog(UICommonUtil.getJFrame(selectedImageWindow), selectedImageWindow);
            	}
            	
            	// A FIXED amount equal to INVALID_ZOOM_PERCENTAGE is skipped in the same way.
            	if (m_zoomAmount != ManualZoomDialog.INVALID_ZOOM_PERCENTAGE)
            	{            		
                    double aCurrentZoom = (anImageFrameIPS.getZoomFactor() * 100);
                    // The delta is a difference of zoom factors. For example, a current factor of
                    // 0.5 (50%) and m_zoomAmount 150 give (150 - 50) / 100 = 1.0.
                    aDeltaChange = (m_zoomAmount - aCurrentZoom) / 100;
                    applyDeltaToExistingZoom(selectedImageWindow, aDeltaChange);
            	}
            }
        }
        else if (m_zoomMode.equals(SYNCHORINZED_INTELLIGENT_ZOOM)) {
            // To change all the thumbnails to Intelligent Zoom
        	int anIndex = 0;
        	DragAndDropWindow [] aSeriesWindows = null;
        	Series2DWindow series2DWindow = null;
        	ImageWindow firstImageWindow = null;
        	float zoomFactor  = 0;
        	
        	aSeriesWindows = getSeriesWindows(selectedImageWindow);
    		if (aSeriesWindows != null) {
    			// One zoom factor, taken from the selected window, is applied to the first image
    			// of every visible series window.
    			zoomFactor = selectedImageWindow.getIntelligentZoomFactor();					
    			for(anIndex = 0; anIndex < aSeriesWindows.length; anIndex++) {
    				// The cast assumes every entry is a Series2DWindow; any other window type
    				// throws ClassCastException.
    				series2DWindow = (Series2DWindow) aSeriesWindows[anIndex];
    	            if( (series2DWindow != null) && (series2DWindow.isShowing()) ) {	            	
    	                firstImageWindow = series2DWindow.getFirstImageWindow();
    	                if ((firstImageWindow != null) && (firstImageWindow.isValidForIZandQV())) {
    	                	applyZoom(firstImageWindow, zoomFactor);
    	                }    	        				
    			    }

    		    }
    			
    		}
        }        
        else if (m_zoomMode.equals(SYNCHORINZED_QUADRANT_ZOOM)) {             
        	
        	int anIndex = 0;
        	DragAndDropWindow [] seriesWindows = null;
        	Series2DWindow series2DWindow = null;
        	ImageWindow firstImageWindow = null;
        	int currentQuadrant = 0;
        	seriesWindows = getSeriesWindows(selectedImageWindow);
    		if (seriesWindows != null) {
    			// The quadrant is read once before the loop, so every visible window advances to
    			// the same quadrant.
    			currentQuadrant = selectedImageWindow.getCurrentSyncQuadrant();					
    			for(anIndex = 0; anIndex < seriesWindows.length; anIndex++) {
    				series2DWindow = (Series2DWindow) seriesWindows[anIndex];
    	            if((series2DWindow != null) && (series2DWindow.isShowing())) {	            	
    	                firstImageWindow = series2DWindow.getFirstImageWindow();
    	                if ((firstImageWindow != null) && (firstImageWindow.isValidForIZandQV())) {
    	                	// The quadrants and their count come from the selected window, not
    	                	// from each target window, and are recomputed on every iteration.
    	                	selectedImageWindow.findQuadrants();
    	                	int aQuadrantCount = selectedImageWindow.getSyncQuadrantCount();
    	                    if(aQuadrantCount > 1) {
    	                    	// Quadrant numbers are 1-based, while the stored counter is 0
    	                    	// after a reset. With 4 quadrants, repeated commands show 1, 2, 3,
    	                    	// 4, then the intelligent view, and then 1 again. A count of 1 or
    	                    	// less leaves the windows unchanged.
    	                    	applyQuadrantZooom(firstImageWindow,currentQuadrant+1,aQuadrantCount,true);
    	                    }
    	                }    	        				
    			    }
    		    }    			
    		}
        }
        else if (m_zoomMode.equals(QUADRANT_ZOOM)) {             
            if (selectedImageWindow.isValidForIZandQV()) {
                int currentQuadrant = selectedImageWindow.getCurrentQuadrant();                
                applyQuadrantZooom(selectedImageWindow,currentQuadrant+1,selectedImageWindow.getQuadrantCount(),false);                
            }
        }
        else if (m_zoomMode.equals(INTELLIGENT_ZOOM)) {            
            if (selectedImageWindow.isValidForIZandQV()) {                
                float zoomFactor =  IntelligentZoomHandler.getBodyPartFullViewZoomFactor(selectedImageWindow);
                applyZoom(selectedImageWindow,zoomFactor);
            }
        }
        
        // Every mode except the two quadrant modes resets both counters, so the next quadrant
        // command starts at quadrant 1.
        if( (!m_zoomMode.equals(QUADRANT_ZOOM)) &&
        (!m_zoomMode.equals(SYNCHORINZED_QUADRANT_ZOOM))) {
        	selectedImageWindow.setCurrentQuadrant(0);
        	selectedImageWindow.setCurrentSyncQuadrant(0);
        }

   }
   
   
   /**
   * To apply the Quadrant Zoom
   * 
   * @param theImageWindow - Image Window which has to be zoomed.
   * @param theQuadrant - The current Quadrant No.
   * @param theMaxQuadrantCount - Total Number of Slots to be displayed
   * @param isSyncQuadrantMode - is it in Synchronized Quadrant mode
   */
  private void applyQuadrantZooom(ImageWindow theImageWindow,int theQuadrant,
  		int theMaxQuadrantCount,boolean isSyncQuadrantMode)
  {
  	if(theImageWindow != null)
  	{
  		Point aPanOffset = new Point();
  		Rectangle aQuadrantRegion = null;
  		PresentationState anImageFrameIPS = theImageWindow.getPresentationState();		                        		
  		// Past the last quadrant the window falls back to its intelligent zoom and the counter is
  		// stored as 0, which restarts the cycle.
  		if(theQuadrant <= theMaxQuadrantCount) {		                  
	        aQuadrantRegion = QuadrantViewHandler.findQuadrantOffset(theImageWindow,theQuadrant,aPanOffset,theMaxQuadrantCount); 
	        // Quadrant view always uses a zoom factor of 1.0 and moves only the pan offset to the
	        // quadrant.
	        anImageFrameIPS.setZoomPan(1.0,aPanOffset.x,aPanOffset.y,PresentationState.PresentationMode.QUADRANT);                                                
	        theImageWindow.updateThumbnailQuadrantRegion(aQuadrantRegion);
  		} else {                        	                        	                        
  			applyZoom(theImageWindow,theImageWindow.getIntelligentZoomFactor());
  			theQuadrant = 0;
  		}
  		
  		// Only one of the two counters is ever nonzero, which keeps single and synchronized
  		// cycling separate.
  		if(!isSyncQuadrantMode) {		                         
        	theImageWindow.setCurrentQuadrant(theQuadrant);
        	theImageWindow.setCurrentSyncQuadrant(0);
      } else {
      	theImageWindow.setCurrentQuadrant(0);
      	theImageWindow.setCurrentSyncQuadrant(theQuadrant);
      }
  	}
  }
   
   /**
    * 
    * <br>
    * <b>Description</b><br>
    * Used to Obtain the selected windows
    * @param theImageWindow
    * @return DragAndDropWindow[] aSeriesWindows
    */
   private DragAndDropWindow[] getSeriesWindows(ImageWindow theImageWindow)
   {
		DragAndDropWindow [] aSeriesWindows = null;
		ImageWindowManager anImageWindowManager = null;
		AbstractSeriesWindow anAbstractSeriesWindow = null;
		SeriesWindowManager aSeriesWindowManager = null;
		
   		if (theImageWindow != null)
   		{
   			anImageWindowManager = theImageWindow.getOwner();
   			if (anImageWindowManager != null)
   			{
   				anAbstractSeriesWindow = anImageWindowManager.getOwner();
   				if (anAbstractSeriesWindow != null)
   				{
   					aSeriesWindowManager = anAbstractSeriesWindow.getOwner();
   					if (aSeriesWindowManager != null)
   					{
   						aSeriesWindows = aSeriesWindowManager.getWindows();
   					}
   				}
   			}
   		}
		// The result is null when any owner in the chain is missing; callers then skip the
		// synchronized update.
		return aSeriesWindows;
   	}		
   
    /**
    * 
    * <br>
    * <b>Description</b><br>
    * Sets the Zoom Factor for the Image Window
    * @param theImageWindow
    * @param theZoomFactor
    */
   private void applyZoom(ImageWindow theImageWindow,float theZoomFactor) {
      if (theImageWindow != null) {
          PresentationState anImageFrameIPS = null;
          Point aPanOffset = new Point();
          Rectangle aIntelligentZoomRegion=null;
          
          anImageFrameIPS = theImageWindow.getPresentationState();
	        if (anImageFrameIPS != null) {
	            // A factor of zero or less, including the default 0, falls back to fit-to-screen
	            // with its own pan offset.
	            if(theZoomFactor > 0) { // use fixed intelligent zoom factor
	                aIntelligentZoomRegion = IntelligentZoomHandler.findIntelligentZoomPanoffset(theZoomFactor,theImageWindow,aPanOffset);		            
	                // The synchronized mode is chosen only when the enum constant's string form
	                // equals m_zoomMode. Otherwise the plain intelligent mode is used.
	                PresentationState.PresentationMode mode = (PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM.toString().equals(m_zoomMode)) ? 
	                		PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM : 
	                			PresentationState.PresentationMode.INTELLIGENT;
	                anImageFrameIPS.setZoomPan(theZoomFactor,aPanOffset.x,aPanOffset.y,mode);		                
	                theImageWindow.updateThumbnailQuadrantRegion(aIntelligentZoomRegion);		                
	            } else {		                 		               
	            	theZoomFactor = theImageWindow.getFitToScreenZoomFactor(aPanOffset);
	                anImageFrameIPS.setZoomPan(theZoomFactor,aPanOffset.x,aPanOffset.y,PresentationState.PresentationMode.SCALE_TO_FIT);
	            }
	            // Both counters are cleared here as well, so a quadrant command after any
	            // intelligent or fit view starts at quadrant 1.
	            theImageWindow.setCurrentQuadrant(0);
	            theImageWindow.setCurrentSyncQuadrant(0);
	        }	
      }
   }
   
    private void setWindowZoomMode(ImageWindow theImageWindow)
    {
    	// Only a Series2DWindow records the mode. A null series window fails instanceof and is
    	// skipped.
    	AbstractSeriesWindow aSeriesWindow = theImageWindow.getSeriesWindow();
        if(aSeriesWindow instanceof Series2DWindow) {
        	((Series2DWindow)aSeriesWindow).setCurrentZoomMode(m_zoomMode);
        }
    }
    
   /**
    * Returns the custom zoom cursor.
    *
    * @return a new zoom pointer cursor
    */
   @Override
   public Cursor getCursor() {
      // The hotspot at (15, 15) sets the click point within the cursor image.
      Cursor theCursor = CursorManager.getCustomCursor("cursors/ZoomCursor.png",15,15);
      return theCursor;
   }

    /**
     * Starts a drag zoom operation at the pressed location.
     * @param e the mouse event
     * @param source the ImageWindow the event was issued from
     */
    @Override
    public void mousePressed(MouseEvent e, Object source) {
        super.mousePressed(e, source);
        assert source instanceof ImageWindow; // all our commands are
        // expected to be used
        // against ImageWindows.

        m_zoomImageOperation = new ZoomImageOperation((ImageWindow)source, e.getX(), e.getY());    
        // This is the reference point for the first drag step. mouseDragged moves it forward after
        // each step.
        m_startY = e.getY();
    }

    @Override
    public void mouseReleased(MouseEvent e, Object source) {
        super.mouseReleased(e, source);
        // Clearing the operation makes any later drag events return early until the next press.
        m_startY = 0;
        m_zoomImageOperation = null;    
    }


    /**
     * Adjust zoom according to vertical mouse dragging distance from starting position on press.
     *
     * @param e         The MouseEvent that triggered this
     */
    @Override
    public void mouseDragged(MouseEvent e, Object source) {
        assert source instanceof ImageWindow; // all our commands are
        // expected to be used
        // against ImageWindows.
        ImageWindow imageWindow = (ImageWindow) source;

        super.mouseDragged(e, source);

        if (null == m_zoomImageOperation) {
             // this can happen if mouse starts drag outside of image.
            return;
        }

        // reference up and down as negative and positive Y changes to: zoom out:in
        int deltaY =  m_startY - e.getY();
        // A drag of 20 pixels upward with m_zoomAmount 1 gives 1.0 + 0.005 * 20 * 1 = 1.1. A drag
        // of 200 pixels downward gives 0.0, which is raised to m_minZoomDelta (0.1) so the
        // multiplier stays positive. Math.abs means a negative m_zoomAmount cannot reverse the
        // drag direction.
        if (deltaY != 0) {
            // transform drag distance to a small zoomDelta value that is
            // relative to the current z value but not too small or big...
            double zoomDelta = 1.0 + 0.005f * deltaY * Math.abs(m_zoomAmount);
            // dont want it too small, or reversed
            if (zoomDelta < m_minZoomDelta) {
                zoomDelta = m_minZoomDelta;
            }
            
            m_zoomImageOperation.updateZoom(zoomDelta);

            // Any real drag marks the series window as manually zoomed.
            if(imageWindow.getSeriesWindow() instanceof Series2DWindow) {
                ((Series2DWindow)(imageWindow.getSeriesWindow())).setCurrentZoomMode(ZOOM_MANUAL_AMOUNT);
            }                             
        }
        // The start point moves to the current position after every drag event, so each deltaY
        // covers only the latest step. The multipliers passed to updateZoom therefore compound:
        // two steps of 1.1 give about 1.21 overall.
        m_startY = e.getY();
        e.consume();
    }

    /**
	 * Changes the parameters to how much will be added/subtracted to the
	 * current zoom based on mouse wheel click delta.
	 * 
	 * @param e
	 *            the MouseWheelEvent to be acted upon
	 * @param source
	 *            the ImageWindow the event was issued from, which is already
	 *            bound to this command instance.
	 */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e, Object source) {
        assert source instanceof ImageWindow; // all our commands are
        // expected to be used
        // against ImageWindows.
        ImageWindow imageWindow = (ImageWindow) source;

        // mouse scrolling is incremental zooming!
        m_zoomMode = ZOOM_INCREMENTAL;
        // A wheel event permanently switches this instance to ZOOM_INCREMENTAL. A later execute()
        // on the same instance zooms incrementally, whatever mode it was built with.
        setWindowZoomMode(imageWindow);

        // must make sure default is not done (usually scrollPane.)
        super.mouseWheelMoved(e, source);

        // only do zooming on unit scrolling
        if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // Block or page scroll events are consumed by the super call but cause no zoom.
            return;
        }

        // apply incremental zoom based on wheelRotation, using preconfigured m_zoomAmount
        double zoomDelta = 0.01f * e.getWheelRotation() * Math.abs(m_zoomAmount);
        // With m_zoomAmount 1, one wheel notch of -1 gives a delta of -0.01. Only the wheel
        // rotation sets the sign.
        applyDeltaToExistingZoom(imageWindow, zoomDelta);
    }

    /**
	 * Convenience accelerator for key gestures that apply this zoom command.
	 * 
	 * @param e
	 *            the KeyEvent whose accelerator we care about
	 */
    @Override
    public void keyPressed(KeyEvent e) {
        ImageWindow imagewindow = findImageWindow(e.getSource());
        if (imagewindow == null) {
            return; // not something we care about if not an image window.
        }

        // now check if this is supported or not...
        if (!isSupported(imagewindow.getStudyManager(), imagewindow.getOwner().getOwner().getImageSet().getStudy(), imagewindow.getOwner().getOwner().getImageSet(), -1)) {
            // Unsupported studies ignore the key entirely, before modifiers or mode are touched.
            return;
        }
        
        // we get this as a keygesture not keycode for consistency.
        setModifiers(e.getModifiers());
        
        
    	// The command would be default Zoom to Screen, but since it is Mammo thumbnail has to be displayed in Synchronized mode.
    	String aConfiguredZoomMode = m_zoomMode;
    	if (MammoUtils.isModalityMG(imagewindow.getImageModel().getOwner().getOwner().getSeriesModalities())) {
    		// For MG studies the fit-to-screen mode is replaced for this key press only; the
    		// configured mode is restored after execute().
    		if(m_zoomMode.equals(ZOOM_FIT_TO_SCREEN)) {
    			m_zoomMode = SYNCHORINZED_INTELLIGENT_ZOOM;
    		}       
    	}                
        try {
            execute(imagewindow);
        } finally {
            m_zoomMode = aConfiguredZoomMode;
        }
    }

    /**
	 * Given the current presentation state, and the delta change to what the
	 * zoom factor should be, adjust it by this number so that it becomes
	 * relative to its current value.
	 */
	private void applyDeltaToExistingZoom(ImageWindow imageWindow, double zoomDelta)
	{
	    if (imageWindow == null)
	    {
	        return;
	    }
	    boolean isMammo = false;
	    Image anImage = imageWindow.getImageModel();
	    if (anImage != null)
	    {
	        Series aSeries = anImage.getOwner();
	        if (aSeries != null)
	        {
	            String aModality = aSeries.getModality();
	            // A null modality counts as not MG, because the constant is on the left of equals.
	            if ("MG".equals(aModality))
	                isMammo = true;
	        }
	    }
	    
	    // turn off redraw events since we want to handle the event internally !
	    PresentationState anImageFrameIPS = imageWindow.getPresentationState();
	    // Notification is switched off only for MG images, so the zoom and the recentering pan
	    // below reach listeners as one change.
	    if (anImageFrameIPS != null && isMammo) 
	    {
	       anImageFrameIPS.setEventNotificationRequired(false);
	    }

	    // Other modalities get only this zoom, with no recentering pan.
	    new ZoomImageOperation(imageWindow, zoomDelta, !isMammo , PresentationState.PresentationMode.MAGNIFY).execute(imageWindow, isMammo);

	    // turn on redraw events since it is safe now !
	    if (anImageFrameIPS != null && isMammo)
	    {
	            // Here apply once again the pan to recenter image at the center
	            double aCurrentZoom  = (anImageFrameIPS.getZoomFactor() * 100);
	            Point aPanOffset = new Point();
	            // The pan is recomputed from the factor the zoom has just produced, so this must
	            // run after the zoom operation.
	            IntelligentZoomHandler.findFixedZoomPanoffset(((float)aCurrentZoom/100),imageWindow,aPanOffset);
	            PanImageOperation aPanOperation = new PanImageOperation(imageWindow, true, 
	                    PresentationState.PresentationMode.MAGNIFY);
	            aPanOperation.setPan(aPanOffset);
	            aPanOperation.execute(imageWindow);
	            
	        anImageFrameIPS.setEventNotificationRequired(true);
	    }
	}

}
