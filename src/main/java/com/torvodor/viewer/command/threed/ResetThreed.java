package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Resets MPR and 3D viewports to the initial parameters for their orientation, either one viewport
 * or a whole 3D window group.
 */
public class ResetThreed extends ThreeDWindowCommandAdapter {
    private static Logger itsLogger = Logger.getLogger(ResetThreed.class);

    /**
     * Reset axial, sagittal,coronal and 3d window to its initial state.
     */
    @Override
	public void execute(Object theSource) {
        // A null source only logs. A Series3DWindowManager resets the whole group; any other
        // source is resolved to a single window.
        if (theSource != null) {
            if (theSource instanceof Series3DWindowManager) {
                resetGroupViewPort(theSource);
            }
            else {
                resetSingleViewPort(theSource);
            }
        }
        else {
            itsLogger.warn("Invalid source.");
        }
	}
	
    /**
     * reset view port to its orientation specific initial state
     * @param theSource
     */
	private void resetSingleViewPort(Object theSource) {
		AbstractSeries3DWindow aSeries3DWindow = this.findSeries3DWindow(theSource);
        if(aSeries3DWindow !=null){
            RenderContext aRenderingContext = aSeries3DWindow.getRenderContext();
            if (aRenderingContext!= null) {
                // Every window that is not a Series3DWindow goes down the MPR path; resetWindow
                // logs an error for types it does not handle.
                if(aSeries3DWindow instanceof Series3DWindow){
                    reset3DViewPort(aSeries3DWindow, aRenderingContext);
                }else{
                    resetMPRViewPort(aSeries3DWindow, aRenderingContext);
                }
            }
        }else{
        	itsLogger.warn("Series 3D window not available.");
        }
	}
    
	/**
	 * Reset Axial,Coronal,Sagittal view port to its initial orientation specific parameters. update crossreference line.
	 * @param aSeries3DWindow
	 * @param aRenderingContext
	 */
	private void resetMPRViewPort( AbstractSeries3DWindow aSeries3DWindow,final RenderContext aRenderingContext) {
		try {
			SeriesWindowManager aSeriesWindowManager = aSeries3DWindow.getOwner();
			// The reset comes first so the cross reference lines are drawn from the new positions.
			resetWindow(aSeries3DWindow, aRenderingContext, false);
			if (aSeriesWindowManager instanceof Series3DWindowManager) {
				Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)aSeriesWindowManager;
				aSeries3DWindowManager.updateAllCrossReferenceLine();								
			}
		} catch (IOException anException) {
			itsLogger.warn("Error while resetting the view port.", anException);
		}
	}
	
	
	/**
	 * Reset 3D Volume view port to its initial orientation specific parameters.
	 * @param aSeries3DWindow
	 * @param aRenderingContext
	 */
	
	private void reset3DViewPort(final AbstractSeries3DWindow aSeries3DWindow,final RenderContext aRenderingContext) {
		 try {
			// Passing true keeps the 3D viewport's current render type.
			resetWindow(aSeries3DWindow, aRenderingContext,true);
			updateAllCrossReferenceLine(aSeries3DWindow);
		 } catch (IOException anException) {
        	itsLogger.warn( "Error during resetting inital parameters."+ anException);
		 }
	}

	/**
	 * This method does following : - 1- Disassociate 3D from MPR 2- set all the
	 * orientation to initial state 3- Checked back if 3D was link to MPR . If
	 * yes - re-associate
	 * @param theSource
	 */
	private void resetGroupViewPort(Object theSource) {
		final Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) theSource;
	    Series3DWindow a3DViewport = aSeries3DWindowManager.get3DViewport();
		if (a3DViewport != null) {
			// Both links are dropped before any viewport is reset. Afterwards only the matching
			// MPR link is restored.
			if(aSeries3DWindowManager.is3DLinkedToMPR()){
				aSeries3DWindowManager.stopGroupingWith3D();
			}
			if(aSeries3DWindowManager.isLinkedTo3D()){
				a3DViewport.stopLinking3DView();
			}
			// All four viewports are reset against the 3D viewport's render context.
			final RenderContext aRenderContext = a3DViewport.getRenderContext();
			if (aRenderContext != null) {
				try {
					resetWindow(aSeries3DWindowManager.getAxialViewport(), aRenderContext, false);
					resetWindow(aSeries3DWindowManager.getSagittalViewport(), aRenderContext, false);
					resetWindow(aSeries3DWindowManager.getCoronalViewport(), aRenderContext, false);
					// Passing false takes the 3D render type from the initial parameters rather
					// than the cached ones.
					resetWindow(a3DViewport, aRenderContext, false);
					aSeries3DWindowManager.updateAllCrossReferenceLine();
				} catch (IOException anException) {
					itsLogger.warn( "Error during resetting inital parameters."+ anException);
				}
			}
			// unless the 3D render type is 128 or 256, restore the 3D
            // viewport's link to its matching MPR viewport
            if ( aSeries3DWindowManager.get3DViewport().getRenderParams().getRenderType() != 128 
                 && aSeries3DWindowManager.get3DViewport().getRenderParams().getRenderType() != 256) {
                // Runs even when the render context was null and nothing was reset.
                final AbstractSeries3DWindow aMatchingMPRViewport = aSeries3DWindowManager.getMatchingMPRViewport();
                try {
                	aMatchingMPRViewport.linkToThreeD(true);
                } catch (IOException anException) {
                	itsLogger.warn("error during re-establishing the link." + anException);
                }
            }
		}
	}
	
	
	/**
	 * Sets the given view port to the initial state of its current orientation.
	 * @param theWindow
	 * @param theRenderContext
	 * @param isSingleViewport: this value is true indicating ResetThreed is applied to a single viewport.
	 * @throws IOException
	 */
	private void resetWindow(final AbstractSeries3DWindow theWindow,
			final RenderContext theRenderContext,final boolean  isSingleViewport) throws IOException {
		if (theWindow instanceof SeriesMPRWindow) {
			RenderControl aRenderControl = theWindow.getRenderControl();
			if (aRenderControl != null) {
				aRenderControl.setCenterAndFillMode(true);
				RENDER_PARAMS anInitialRP = Render3dUtils
						.getInitialMprRenderParams(aRenderControl,
								theRenderContext);
				
				// Set up the initial window/level for PET images,
                // then clear the lowest mask bit before applying the parameters
                theRenderContext.setInitialWindowLevelForPET(anInitialRP);
                // Clears bit 0 after the PET window/level is applied; for example, mask 0x4001
                // becomes 0x4000.
                anInitialRP.Mask &= ~1;
                
				theWindow.getRenderControl().setHdrcRenderParams(anInitialRP);
				// The base orientation is read back from the control after the new parameters are
				// applied.
				theWindow.setBaseOrientation(aRenderControl.getBaseOrientation());
				
				if (theWindow instanceof SeriesMprFusionWindow) {                    
                    final RenderContext aRenderContextOverlay = ((SeriesMprFusionWindow)theWindow).getRenderContextOverlay();
                    // The overlay gets its own parameters: mask 2048, the system-generated min/max
                    // cast to int as render range, then the PET window/level. They are applied as
                    // index 1 of the fusion control.
                    final long[] aRenderRangeMinAndMax = aRenderContextOverlay.getSystemGeneratedMinMax();
                    final RENDER_PARAMS anInitialOverlayRP = new RENDER_PARAMS();
                    anInitialOverlayRP.setMask( 2048);
                    anInitialOverlayRP.setRenderRangeMin( (int)aRenderRangeMinAndMax[0]);
                    anInitialOverlayRP.setRenderRangeMax( (int)aRenderRangeMinAndMax[1]);
                    
                    // Set up the initial window/level as specially setup for PET images
                    aRenderContextOverlay.setInitialWindowLevelForPET(anInitialOverlayRP);
                    
                    ((RenderControlFusion)aRenderControl).setRenderParamsSpecific( 1, anInitialOverlayRP, true);
                    
                }

			}
			final AbstractSeries3DWindow aWindowToSetColourMap = theWindow;
			// Colour maps are removed later on the Swing event thread, even when the render
			// control was null.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					aWindowToSetColourMap.removeColourMaps();
				}
			});
		} else if (theWindow instanceof Series3DWindow) {
			((Series3DWindow) theWindow).getAnimator().stop();
			RenderControl a3DRenderControl = theWindow.getRenderControl();
			if (a3DRenderControl != null) {
				// Centre-and-fill mode is turned off for BTO image sets.
				a3DRenderControl.setCenterAndFillMode(!StudyUtils
						.isBTOImageSet(theRenderContext.getImageSet()));
				
                if(isSingleViewport){
                	// A single-viewport reset keeps the currently cached render type instead of
                	// the initial one.
                	int aRenderType = theWindow.getRenderControl()
						.getHdrcRenderParamsCached().getRenderType();//saves existing renderType                	
                	RENDER_PARAMS anInitialized3DRenderParams = Render3dUtils
						.getInitial3dRenderParams(a3DRenderControl,theRenderContext.getImageSet().getFirstImage() != null &&
                		theRenderContext.getImageSet().getFirstImage().getOwner() != null ?theRenderContext.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID():null);
                	   
                	   // Set up the initial window/level as specially setup for PET images
                       theRenderContext.setInitialWindowLevelForPET(anInitialized3DRenderParams );
                       
                       set3DInitialParameters((Series3DWindow) theWindow,aRenderType, anInitialized3DRenderParams );
                       theWindow.setBaseOrientation(a3DRenderControl.getBaseOrientation());
                		
                }else{
                       RENDER_PARAMS anInitialized3DRenderParams = Render3dUtils
     						.getInitial3dRenderParams(a3DRenderControl,theRenderContext.getImageSet().getFirstImage() != null &&
                    		theRenderContext.getImageSet().getFirstImage().getOwner() != null ?theRenderContext.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID():null);
                       
                	   // Set up the initial window/level as specially setup for PET images
                       theRenderContext.setInitialWindowLevelForPET(anInitialized3DRenderParams );
                       
                       // Get render type from intial 3D Render Params.
                	   int aRenderType = anInitialized3DRenderParams.getRenderType();
                      set3DInitialParameters((Series3DWindow) theWindow,aRenderType, anInitialized3DRenderParams );
                      theWindow.setBaseOrientation(a3DRenderControl.getBaseOrientation());
                }
			}
		} else {
			itsLogger.error("Invalid window type " + theWindow );
		}
	}
	
	/**
	 * Set initial render parameters to the given 3D Window with initial render parameters.
	 * @param theSeries3DWindow
	 * @param theRenderType
	 * @param theInitial3DRenderParams
	 * @throws IOException
	 */
	private void set3DInitialParameters(final Series3DWindow theSeries3DWindow,
			final int theRenderType, final RENDER_PARAMS theInitial3DRenderParams)throws IOException {
		
		if (theSeries3DWindow != null) {
			RenderControl aRenderControl = theSeries3DWindow.getRenderControl();
			// The passed parameters object is modified in place.
			RENDER_PARAMS aRenderParams = theInitial3DRenderParams;
			// 0x4001 sets bits 0 and 14 of the mask.
			aRenderParams.Mask |= 0x4001;// This resets flag value from Axial or sagittal to 3D Defaults.
			aRenderParams.RenderType = theRenderType;// this sets the render type
			
			// Thicker than the maximum means MIP: view mode 1, flag 64, slab 4000. Otherwise
			// volume mode: view mode 0, flag 32, current thickness kept.
			if ( theSeries3DWindow.getSlabThickness() > theSeries3DWindow.getMaximumSlabthickness()) {
				theSeries3DWindow.setSlabMode(false);// This resets SlabMode to 3D Default (MIP render mode)
				aRenderControl.asHdrcRenderControl().setViewMode(1);					
				aRenderParams.FlagsMask = 64;
				aRenderParams.Flags =  64 ;
				
				aRenderParams.SlabThickness = 4000.0f;// fix Slab Thickness to default: 4000.0f
						
			} else {
				theSeries3DWindow.setSlabMode(true);// This resets SlabMode to 3D Default ( Volume render mode)
				aRenderParams.SlabThickness = theSeries3DWindow.getSlabThickness();
				aRenderParams.FlagsMask =  32;
				aRenderParams.Flags =  32 ;
				aRenderControl.asHdrcRenderControl().setViewMode(0);
			}
			if (aRenderControl != null) {
				aRenderControl.setHdrcRenderParams(aRenderParams);
				// Renders once with the new parameters applied.
				aRenderControl.asHdrcRenderControl().renderFinal(false);
			}
			theSeries3DWindow.setSlicePositionIndicatorTemporarilyHidden(false);
		}

	}
    
	/**
	 * update all Cross Reference Line.
	 * @param theSeries3DWindow
	 * @throws IOException
	 */
	private void updateAllCrossReferenceLine(AbstractSeries3DWindow theSeries3DWindow)throws IOException
	{
		SeriesWindowManager owner = theSeries3DWindow.getOwner();
		if(  owner !=null  && owner instanceof Series3DWindowManager)
		{ 
			((Series3DWindowManager)owner).updateAllCrossReferenceLine();
		}
	}
	
	@Override
	public JMenuItem[] getMenuItem( Object theSource )
	{
		assert( theSource != null );
		// These assertions run only when assertions are enabled.
		assert( findSeries3DWindow( theSource ).getRenderControl() != null);
		
		final RenderControl aRenderControl = findSeries3DWindow( theSource).getRenderControl();
	    final JMenuItem [] itsMenuItem = new JMenuItem[1] ;
		itsMenuItem[0] = new JMenuItem("Reset");
        // The menu action's source is the render control, so execute takes the single-viewport
        // path for it.
        itsMenuItem[0].addActionListener(createActionListenerWithSource(aRenderControl));
		return itsMenuItem;
	}
}
