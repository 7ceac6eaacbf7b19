package com.torvodor.viewer.container.threed;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.series.DisplaySingleMprFusionWindow;
import com.torvodor.viewer.command.threed.MPRMovieRecorderDialog;
import com.torvodor.viewer.command.threed.MPRSeriesCreationHandlerDialog;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.apache.log4j.Logger;

import sun.swing.SwingUtilities2;

@SuppressWarnings("serial")
public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements hdrcDrawListener, TorvodorDropTarget.DropActionHandler,
    RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener {
	
    protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);
    private boolean itsIsGroupedViewPort = false;
    private TitleButtonBar itsTitleButtonBar;
    private MouseModeSet itsMouseModeHandler;
    private RenderContext itsRenderContext;
    private RenderControl itsRenderControl;
    private ArrayList<CrossReferenceLine> itsCrossReferenceLines = new ArrayList<CrossReferenceLine>();
    private MPRMovieRecorderDialog itsMovieRecorderDialog;
    private MPRSeriesCreationHandlerDialog itsSeriesCreationDialog;
    private PreviewPanel itsPreviewPanel;
    protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;
    
    private RENDER_PARAMS itsRenderParamsCachedWhileCrashing;
	private Series2DWindow.Series2DWindowBlob itsParentSeries2DWindowBlob;
	
	public void setMovieController(MPRMovieRecorderDialog theMovieRecorderDialog) {
		itsMovieRecorderDialog = theMovieRecorderDialog;
	}
	
	public MPRMovieRecorderDialog getMovieController() {
		return itsMovieRecorderDialog;
	}    
	
	public void setSeriesCreationController(MPRSeriesCreationHandlerDialog theSeriesCreationDialog) {
		itsSeriesCreationDialog = theSeriesCreationDialog;
	}
	
	public MPRSeriesCreationHandlerDialog getSeriesCreationController() {
		return itsSeriesCreationDialog;
	}

    
    private String itsMessage = "Please wait... 3D volume is loading.";     
    private SpinningProgressIndicator itsSpinningProgressIndicator;
    private boolean isWarningIconRequired = false;
    private boolean isWindowLevelChanged;
    private boolean isReferenceLinesVisible = true;
    private int itsCropStartIndex;
    private int itsCropEndIndex;
    
    /**
     * Paints only a centered message, and only while no valid render context exists; with width
     * 400 and a 200 pixel string, x is 100.
     */
    class PreviewPanel extends JPanel {
    	private static final long serialVersionUID = -7408750638637295528L;
    	
    	@Override
    	public void paint(Graphics theG) {
    		if(itsRenderContext == null || !itsRenderContext.isValid()) {
    			theG.setFont(new Font("Arial", Font.BOLD, 16));      		
    			theG.setColor(Color.white);    		
    			int x = getWidth()/2 - SwingUtilities2.stringWidth(this, theG.getFontMetrics(), itsMessage)/ 2;
    			int y = getHeight()/2 ;    	
    			theG.drawString(itsMessage, x, y);    			
    		}
    	}
    }
    
    /**
     * invokeAndWait blocks until the spinner exists and the render control is uninitialized, and
     * Swing rejects this call on the event dispatch thread, so it must come from another thread.
     */
    @Override
    public void prepareRenderContextUpdated(RenderContext theRenderContext) {
	    Runnable runnable=new Runnable(){
	        public void run() {
	        	itsSpinningProgressIndicator = new SpinningProgressIndicator(AbstractSeries3DWindow.this, "Progressive Volume rendering in progress");	
	        	AbstractSeries3DWindow.this.unInitializeRenderControl();
	        }};
	    try {
            SwingUtilities.invokeAndWait(runnable); 
        } catch (InterruptedException anException) {
            itsLogger.warn("Error while Preparing the Render context." , anException);
        } catch (InvocationTargetException anException) {
            itsLogger.warn("Error while Preparing the Render context." , anException);
        }
    }
    
    @Override
    public void renderContextUpdated(RenderContext theRenderContext) {
    	doRenderContolSwap(theRenderContext);       
    }
        
    public void doRenderContolSwap(RenderContext theRenderContext) {

        assert theRenderContext.equals(itsRenderContext);
        assert itsRenderControl != null;
                
        // The replacement control copies the cached render parameters, base orientation and bounds
        // of the current one, so the view looks the same after the swap.
        RenderControl aNewRenderContol = createRenderControl(theRenderContext,itsRenderControl.getHdrcRenderParamsCached() , itsRenderControl.getBaseOrientation() , itsRenderControl.asHdrcRenderControl().getBounds(), itsIsGroupedViewPort, false);
        swapRendererControl(aNewRenderContol);
    }

    /**
     * The new control is added and laid out before the old one is disposed, and the field is
     * switched only after disposal, so dispose always receives the old control. The runnable runs
     * on the calling thread.
     */
    private void swapRendererControl(RenderControl theNewRenderContol) {
    	
        final RenderControl aNewRenderContol = theNewRenderContol;
    	Runnable aRunnable = new Runnable() {
    		public void run() {
    			AbstractSeries3DWindow.this.add(aNewRenderContol.asHdrcRenderControl(), BorderLayout.CENTER);    	        
    			AbstractSeries3DWindow.this.doLayout();
    	        AbstractSeries3DWindow.this.itsRenderControl.dispose(AbstractSeries3DWindow.this, false);
    	        AbstractSeries3DWindow.this.itsRenderControl = null;       	        
    	        AbstractSeries3DWindow.this.itsRenderControl = aNewRenderContol;
    		}    		
    	};
    	aRunnable.run();
	}

	/**
	 * This disposes the spinner created in prepareRenderContextUpdated, so that call must come
	 * first.
	 */
	@Override
    public void finishedRenderContextUpdated(RenderContext theRenderContext) {
        	        
	    Runnable runnable=new Runnable(){
	        public void run() {
  				if(AbstractSeries3DWindow.this.itsRenderControl != null) {    				
	   				AbstractSeries3DWindow.this.initializeRenderControl();
		   			AbstractSeries3DWindow.this.itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
		   			AbstractSeries3DWindow.this.itsRenderControl.asHdrcRenderControl().updateImageSize(true);
  				} 
	   			AbstractSeries3DWindow.this.itsSpinningProgressIndicator.dispose();
  			}
	    };   
	    try {
            SwingUtilities.invokeAndWait(runnable); 
        } catch (InterruptedException anException) {
            itsLogger.warn("Error while Updating the Render context." , anException);
        } catch (InvocationTargetException anException) {
            itsLogger.warn("Error while Updating the Render context." , anException);
        }  

    }


    
    /**
     * Windows owned by a Series3DWindowManager neither add nor remove the listener; the same flag
     * guards both, so registration stays paired.
     */
    private void setRenderContext(RenderContext theRenderContext) {
        
    	boolean isListenerRequired = true;
    	
    	if(getOwner() instanceof Series3DWindowManager) {
    		isListenerRequired = false;
    	}
    	    	
    	if(itsRenderContext != null) {
    		if (isListenerRequired) {
    			itsRenderContext.removeRenderContextListener(this);
    		}
     		itsRenderContext = null;
     		
    	}
    	
        itsRenderContext = theRenderContext;        
                
    	if(itsRenderContext != null && isListenerRequired ) {    		
    		itsRenderContext.addRenderContextListener(this);
    	}
    	
        // While the high resolution data is still loading, the background load listener reports into the title bar's progress bar
        if (itsRenderContext != null && !itsRenderContext.isHighResolutionDataLoaded()) {
        	final RenderContext.RenderingContextLoadListener aBackgroundLoadListener = itsRenderContext.getBackgroundLoadListener();
        	// The title bar progress bar is attached only for a Series3DWindow whose context still
        	// loads high resolution data through a Background3DLoadListener.
        	if(aBackgroundLoadListener instanceof Background3DLoadListener && this instanceof Series3DWindow){
    			((Background3DLoadListener)aBackgroundLoadListener).setProgressBar(itsTitleButtonBar.getProgressBar());
        	}
        }
    }

	/**
	 * The inset is a quarter of the icon size plus a fixed extra that depends on the icon size
	 * preference. A missing or unparsable value counts as LARGEST. With 32 pixel icons and
	 * LARGEST, the insets are 8 + 40 = 48, and the height is 32 + title bar height + 48.
	 */
	public int getDefaultToolbarHeight() {

		int aToolbarHeight = FontIconSizeUtils.getPhysicalIconSize();
		int anInsets = aToolbarHeight / 4; // Insets around the button (top, right, bottom, left)...

		EnumPreferenceTypes.IconSize anIconSize = EnumPreferenceTypes.IconSize.LARGEST;
		String prefValue = PreferenceManager.getInstance().getPreference("iconSize");
		if(prefValue != null) {
			try {
				anIconSize = EnumPreferenceTypes.IconSize.valueOf(prefValue);
			} catch (Exception e) {
				itsLogger.warn("Invalid format for preference: iconSize. Value: " + prefValue);
			}
		}

		if (anIconSize.equals(EnumPreferenceTypes.IconSize.SMALLEST)) {
			anInsets += 2;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.SMALL)) {
			anInsets += 25;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.LARGE)) {
			anInsets += 28;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.LARGEST)) {			
			anInsets += 40;
		} else {
			anInsets += 24;
		}

		return (int)(aToolbarHeight + itsTitleButtonBar.getPreferredSize().getHeight() + anInsets);     
	}

    /**
     * Returns a copy taken while holding the list's lock, so callers can iterate without locking;
     * the result is never null and may be empty.
     */
    public ArrayList<CrossReferenceLine> getCrossRenderenceLines() {
    	
    	ArrayList<CrossReferenceLine> anAnnotations = new ArrayList<CrossReferenceLine>();
    	
		if(itsCrossReferenceLines != null) {
			synchronized (itsCrossReferenceLines ) {
				anAnnotations.addAll(itsCrossReferenceLines);
			}
		}  
		
		return anAnnotations;
	}    

    /**
     * A warning is drawn when the image set's study differs from the owner's study, when the
     * preference (true by default) is on and the study is not the very same object as the primary
     * study, or when the owner asks for the foreign study indicator. Any exception yields false.
     */
    private boolean isWarningIndicatorRequired() {

    	boolean drawWarning = false;

    	try {
    		Study aSecondaryStudy = getImageSet().getStudy();    		
    		Study aPrimaryStudy = getOwner().getOwner().getStudy();  		

    		if(aSecondaryStudy != null && aPrimaryStudy != null) {

    			boolean alwaysDisplayWarningOnPriors = PreferenceManager.getInstance().getPreferenceAsBoolean("displayWarningOnAllPriors", true);

    			if( !aPrimaryStudy.equals(aSecondaryStudy) ||
    					(alwaysDisplayWarningOnPriors && aSecondaryStudy != this.getStudyManager().getPrimaryStudy()) ||
    					getOwner().getOwner().displayFloatableForeignStudyIndicator()) {

    				drawWarning = true;
    			}
    		}
    	} catch (Exception anException) {
			itsLogger.warn("Error while Getting the Warning Indicator." , anException);	
		}
    	return drawWarning;

    }
    
    public boolean isWarningIconRequired() {
    	return isWarningIconRequired || getOwner().getOwner().displayFloatableForeignStudyIndicator();
    }

    public void setWindowLevelChanged(boolean isWindowLevelChanged) {
    	this.isWindowLevelChanged = isWindowLevelChanged;
    }
    
    public boolean isWindowLevelChanged() {
    	return isWindowLevelChanged;
    }
    
	public boolean isReferenceLinesVisible() {
		return isReferenceLinesVisible;
	}
	
	public void setReferenceLinesVisibility(boolean theReferenceLinesVisible) {
		isReferenceLinesVisible = theReferenceLinesVisible;
	}
	
	/**
	 * True only while a background builder exists and the render control has not finished
	 * initializing; false when there is no control.
	 */
	public synchronized boolean is3DLoadingInProgress() {
		
		if(itsRenderControl != null) {
			return (itsBackgroundRenderContextBuilder != null && !itsRenderControl.isInitialized());
		} else {
			return false;
		}
		
	}
	
	
    /**
     * On TERMINATED the builder and context are released only when a builder exists; the control
     * rebuild and preview panel then run later on the event dispatch thread.
     */
    @Override
	public void threeDServerStateChanged(ThreeDServer.ThreeDServerState theOldState, ThreeDServer.ThreeDServerState theNewState, ThreeDServer theThreeDserver) {
		
		if(theNewState == ThreeDServer.ThreeDServerState.TERMINATED) {
			if (itsBackgroundRenderContextBuilder != null) {
				itsBackgroundRenderContextBuilder.dispose();
				itsBackgroundRenderContextBuilder = null;
				itsRenderControl.asHdrcRenderControl().setVisible(false);
				setRenderContext(null);
			}
			
			
			Runnable aRunnable = new Runnable() {
							
				public void run() {
					itsPreviewPanel = new PreviewPanel();
		    		
		    		if(itsRenderControl != null) {		    
							Rectangle aBounds = itsRenderControl.asHdrcRenderControl().getBounds();
							// The parameters are cloned before the control is disposed so they
							// survive it; the new control starts with no parameters and with the
							// context just cleared.
							itsRenderParamsCachedWhileCrashing = itsRenderControl.getHdrcRenderParamsCached().ourClone();
							unInitializeRenderControl();
							disposeRenderControl(itsRenderControl, false);
							setRenderContext(null);
				    		itsRenderControl = createRenderControl(itsRenderContext, null, itsRenderControl.getBaseOrientation(), aBounds, itsIsGroupedViewPort, false);
				    		initializeRenderControl();
				    		itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
				    		
		    		} 
		    		AbstractSeries3DWindow.this.add(itsPreviewPanel, BorderLayout.CENTER);
		    		AbstractSeries3DWindow.this.doLayout();
		    		// The panel reads the message at paint time, so setting it after the panel is
		    		// added still shows the restart text on the next repaint.
		    		itsMessage = "Attempting to restart the 3D engine....";
				}
			};
			SwingUtilities.invokeLater(aRunnable);
		}
		
		// Context building restarts only when the server reaches RUNNING from TERMINATED or
		// STARTING, and never for windows owned by a Series3DWindowManager.
		if(!(getOwner() instanceof Series3DWindowManager)) {
		
	    	if(theOldState == ThreeDServer.ThreeDServerState.TERMINATED && theNewState == ThreeDServer.ThreeDServerState.RUNNING) {    		
	    		startRenderContextBuilding(theThreeDserver);
	    	}
	    	
	    	if(theOldState == ThreeDServer.ThreeDServerState.STARTING && theNewState == ThreeDServer.ThreeDServerState.RUNNING) {
	    		startRenderContextBuilding(theThreeDserver);
	    	}
	
		}
	}

    public void setCropStartIndex(int theCropStartIndex) {
    	itsCropStartIndex = theCropStartIndex;
    }
    
    public void setCropEndIndex(int theCropEndIndex) {
    	itsCropEndIndex = theCropEndIndex;
    }
    
    public Integer getCropStartIndex() {
    	return itsCropStartIndex;
    }
    
    public Integer getCropEndIndex() {
    	return itsCropEndIndex;
    }

    public void setIsGroupedViewPort(boolean theIsGroupedViewPort) {
    	itsIsGroupedViewPort = theIsGroupedViewPort;
    }
    
    public boolean getIsGroupedViewPort() {
    	return itsIsGroupedViewPort;
    }
    private static class TitleButtonBarProgressBarUI extends BasicProgressBarUI{
        @Override
        protected Color getSelectionBackground() {
            return Color.white;
        }
        @Override
        protected Color getSelectionForeground() {
            return Color.white;
        }               
    }    
    
    private ThreeDAnnotation itsAnnotationToDelete;

	public ThreeDAnnotation getLastSelectedAnnotation() {
		return itsAnnotationToDelete;
	}
	
	public void updateLastSelectedAnnotation(ThreeDAnnotation theAnnotationToDelete) {
		itsAnnotationToDelete = theAnnotationToDelete; 
	}    
	
	/**
	 * The old handler is disposed before the new one is built; if construction throws, the failure
	 * is only logged and the handler stays null.
	 */
	public void refreshMouseModeCycleList() {

		try {   		
			if(itsMouseModeHandler != null) {
				itsMouseModeHandler.dispose();
				itsMouseModeHandler = null;
			}
			
			itsMouseModeHandler = new Series3DWindowMouseModeSet(AbstractSeries3DWindow.this, getViewPort());

		} catch (Exception anException) {
			itsLogger.warn("Error during getting the mouse handler. "+anException);
		}
	}

	public Series2DWindow.Series2DWindowBlob getParentSeries2DWindowBlob() {
		return itsParentSeries2DWindowBlob;
	}

	public void retainParentSeries2DWindowBlob(
			Series2DWindow.Series2DWindowBlob theSeries2DWindowBlob) {
		itsParentSeries2DWindowBlob = theSeries2DWindowBlob;
	}

	/**
	 * When the dropped set is this window's own set, the fusion command runs in place with no
	 * overlay.
	 */
	@Override
	public void fuseSeries(ReadOnlyImageSet sourceImageSet) {
		DisplaySingleMprFusionWindow aCommand = new DisplaySingleMprFusionWindow();
		aCommand.setInPlace(true);
		if(!sourceImageSet.equals(getImageSet())) {		
			aCommand.setOverlayImageSet(sourceImageSet);
		}        
		aCommand.execute(this);
	}
	
    /**
     * Reads the preset from the given window's image set, not this window's.
     */
    public double[] getSystemGenertedWindowLevel(AbstractSeries3DWindow theSeries3DWindow) {
    	ReadOnlyImageSet anImageSet = theSeries3DWindow.getImageSet();
    	double[] aWindowWidthAndCenter = WindowLevelPresetManager.getWindowLevel("System Generated", anImageSet);
    	return aWindowWidthAndCenter;
    }
    
	/**
	 * Moves the render orientation along its z axis by the given delta, shrinking the delta by one
	 * step at a time until the resulting transformation is valid.
	 *
	 * @param theDelta The delta to be applied to the render orientation.
	 * @return the delta that was actually applied (0 if no valid transformation was found or
	 * 		   the render parameters could not be set)
	 */
	private double applyDelta(RenderControl theRenderControl, MATRIX44D theTransformMatrix, double theDelta, boolean theOppositeDirection, int theIndex) {

		// Each invalid attempt moves the delta one unit toward zero and clamps at zero, so 3.5
		// tries 3.5, 2.5, 1.5, 0.5 and then stops at 0, while -0.5 goes straight to 0.
		double anAppliedDelta = theDelta;
		MATRIX44D aNewTransformMatrix = null;
		MATRIX44D anAdjustMatrix = null;
		RENDER_PARAMS aRenderParams = new RENDER_PARAMS();				
		while(anAppliedDelta != 0) {				
			anAdjustMatrix = new MATRIX44D(); 
			anAdjustMatrix.setIdentity();
			// The direction flag flips only the sign written into the matrix; the returned delta
			// keeps the caller's sign.
			anAdjustMatrix.m34 = theOppositeDirection ? -anAppliedDelta : anAppliedDelta;
			aNewTransformMatrix = theTransformMatrix.mul(anAdjustMatrix);				
			aRenderParams.setMask(14);
			aRenderParams.setTransform(aNewTransformMatrix);
			try {
				if(!theRenderControl.isValidTransformation(aRenderParams.Transform)) {				
					if(anAppliedDelta < 0) {
						anAppliedDelta += 1;
						anAppliedDelta = anAppliedDelta > 0 ? 0 : anAppliedDelta;	    							
					} else {
						anAppliedDelta -= 1;
						anAppliedDelta = anAppliedDelta < 0 ? 0 : anAppliedDelta;
					}
				} else {
					theRenderControl.setHdrcRenderParams(aRenderParams); 
					break;
				}
			} catch (IOException e) {
				itsLogger.warn("Error while performing page operation", e);
				anAppliedDelta = 0;
			}								
		}
		return anAppliedDelta;
	}


}
