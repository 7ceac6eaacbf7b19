/*
 * Lets the user change window width and centre on 3D, MPR and fused MPR viewers, either by picking
 * a named preset or by dragging the mouse. getMenuItem builds radio-button preset menus per
 * modality, and each item runs a new WindowLevel command whose execute looks up the preset's width
 * and centre. A drag runs in three steps: mousePressed builds WindowLevelAdjuster instances from
 * the current render range, mouseDragged turns each mouse position into a width and centre, and
 * mouseReleased asks for a final render and clears the state. Drags do nothing unless a press came
 * first. Every change goes through update, which converts width and centre to a render range,
 * pushes it to the render control, reapplies any colour map and copies the change to MPR viewports
 * showing the same series.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.renderer.presentation.ColourMap;
import com.torvodor.renderer.presentation.ColourMapManager;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.util.WindowLevelAdjuster;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.RENDER_RANGE_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * User windows level interaction.
 */
public class WindowLevel extends Common3DCommand {
    /**
     * Positions in an unreordered preset list where "System Generated" (0) and "Auto" (1) are
     * expected; isWindowLevelMenuReordered checks them and getAcceleratorKey uses them to assign
     * keys.
     */
    private static final int DEFAULT_SYSTEM_GENERATED_WL_POSITION = 0;
    private static final int DEFAULT_AUTO_WL_POSITION = 1;
    /** Log4j logger. */
    private static final Logger itsLogger = Logger.getLogger(WindowLevel.class);

	/** cursors */
	private static final Cursor itsLevelCursor = CursorManager.getCustomCursor("cursors/WindowLevelCursor.png", 15, 15);  
	private static final Cursor itsRangeCursor = CursorManager.getCustomCursor("cursors/WindowLevelCursor.png", 15, 15);

	/**
	 * Null for a plain drag command; execute uses it as the preset to look up, and update records
	 * it on the window after every change, even when it is null.
	 */
	private String itsPresetName;
	/**
	 * Created in mousePressed, read in mouseDragged and set back to null in mouseReleased; the
	 * overlay adjuster is only built for fusion windows, so on other windows it stays null and
	 * overlay drags do nothing.
	 */
	private WindowLevelAdjuster itsBaseAdjuster = null;
	private WindowLevelAdjuster itsOverlayAdjuster = null;

	/**
	 * Selects which image set the command acts on; on a window that is not a fusion window,
	 * WL_BOTH touches only the base.
	 */
	protected enum WL_Operation {
		WL_BASE,
		WL_OVERLAY,
		WL_BOTH;
	}

	protected WL_Operation itsWLOperation = WL_Operation.WL_BOTH;

	/**
	 * Drag positions whose y difference setRendererRangeParams uses to rescale colour-volume
	 * ranges; both are null outside a drag.
	 */
	private Point itsEndPoint;
	private Point itsStartPoint;
	/**
	 * Static and shared by all instances: it is null until getMenuItem first runs and is replaced
	 * on each call. It holds every visible preset name, including "Auto", even though "Auto" is
	 * not added to the menu.
	 */
	private static ArrayList<String> windowLevelMenuItems_3D;

    /**
     * Construct a generic window level command. This will window level both the
     * base and overlay.
     */
    public WindowLevel() {
    	this(WL_Operation.WL_BOTH, null);
    }


    /**
     * Construct a window level command for the specified window level preset.
     *
     * @param thePresetName Window Level preset.
     */
    public WindowLevel(String thePresetName) {
    	this(WL_Operation.WL_BOTH, thePresetName);
    }

    
    /**
     * Construct a window level command for either the base or overlay.
     *
     * @param theWLOperation indicator base/overlay.
     * @param thePresetName Window Level preset.
     */
    protected WindowLevel(WL_Operation theWLOperation, String thePresetName) {
    	itsWLOperation = theWLOperation;
    	itsPresetName = thePresetName;
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.ICommand#getCursor()
     */
    public Cursor getCursor() {
    	return(itsLevelCursor);
    }


    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.ICommand#getCursor(java.lang.Object)
     */
    public Cursor getCursor(Object theSource) {

 	   return getLevelCursor();

    }

    /**
     * Gets the window centre level mouse cursor
     * 
     * @return the cursor
     */
    protected Cursor getLevelCursor() {
    	return itsLevelCursor;
    }
    
    /**
     * Gets the window range mouse cursor.
     * 
     * @return the cursor
     */
    protected Cursor getRangeCursor() {
    	return itsRangeCursor;
    }

    /**
     * Returns null for a Series3DWindow with render type 128 or 256 unless it is also an MPR
     * window; otherwise returns a single "Window Level" menu with the presets for each image set's
     * modality.
     */
    public JMenuItem[] getMenuItem(Object theSourceWindow) {
    	JMenuItem[] aMenuItems = null;
    	final AbstractSeries3DWindow aFindSeries3DWindow = findSeries3DWindow(theSourceWindow);
        int aRenderType = -1;
    	if(aFindSeries3DWindow instanceof Series3DWindow)
    		aRenderType = ((Series3DWindow)aFindSeries3DWindow).getRenderType();

    	if ((aFindSeries3DWindow instanceof SeriesMPRWindow) || (aRenderType != 128 && aRenderType != 256)) {
	    	aMenuItems = new JMenuItem[1];
	    	aMenuItems[0] = new JMenu("Window Level");
	    	JMenuItem[] aPresetParents = null;
	    	// Fusion windows get one submenu per image set, named by its description; the loop
	    	// below fills the first from the base modality and the second from the overlay
	    	// modality.
	    	if (aFindSeries3DWindow instanceof SeriesMprFusionWindow) {
				SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow)aFindSeries3DWindow;

				JMenu[] aSeriesMenus = new JMenu[] {
						new JMenu(aFusionWindow.getImageSetBase().getImageSetDescription()),
						new JMenu(aFusionWindow.getImageSetOverlay().getImageSetDescription())
				};
	            aMenuItems[0].add(aSeriesMenus[0]);
				aMenuItems[0].add(aSeriesMenus[1]);	            
				aPresetParents = aSeriesMenus;
	    	} else {
	    		aPresetParents = aMenuItems;
	    	}
	        windowLevelMenuItems_3D = new ArrayList<String>();

	    	for (JMenuItem aPresetParent :aPresetParents) {
	    		String aModality = null;
	        	WL_Operation anOperation = WL_Operation.WL_BOTH;
	    		// The first parent always stands for the base image set, so items act on WL_BASE
	    		// even in a single-series window; only the second parent of a fusion window uses
	    		// the overlay.
	    		if (aPresetParent == aPresetParents[0]) {
	    			aModality = aFindSeries3DWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getModality();
	            	anOperation = WL_Operation.WL_BASE;
	    		} else {
	    			aModality = ((SeriesMprFusionWindow)aFindSeries3DWindow).getImageSetOverlay().getImageSetElement(0).getImage().getOwner().getModality();
	            	anOperation = WL_Operation.WL_OVERLAY;
	    		}
		    	ArrayList<WindowLevelPresetData> aWLPrefForModality = WindowLevelPresetManager.getwindowLevelPresetManager().getWindowLevelPreferencesForModality(aModality);
		    	ButtonGroup aButtonGroup = new ButtonGroup();
		    	
		    	if (aWLPrefForModality != null) {
					Iterator<WindowLevelPresetData> aWLPresetData = aWLPrefForModality.iterator();
					boolean isWindowLevelMenuReordered = isWindowLevelMenuReordered(aWLPrefForModality);
					// Counts hidden presets as well, so a hidden preset still takes up an
					// accelerator slot.
					int anIndex = 0;

					while(aWLPresetData.hasNext()) {
						String aPresetName;
						WindowLevelPresetData aData = aWLPresetData.next();
						if (aData.isVisible()) {
							aPresetName = aData.getPresetName();
							JRadioButtonMenuItem aMenuItem = new JRadioButtonMenuItem(aPresetName);
						    aMenuItem.setActionCommand(aPresetName);
						    aMenuItem.setName(aPresetName);
						    // Each item owns its own command instance, bound to the source window,
						    // so choosing it calls execute with the preset and the operation of
						    // that parent menu.
						    aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new WindowLevel(anOperation, aData.getPresetName()), theSourceWindow));
							aButtonGroup.add(aMenuItem);
							windowLevelMenuItems_3D.add(aPresetName);
							// "Auto" is still added to the button group and the name list and
							// still gets an accelerator; it just never appears in the menu.
							if(!aData.getPresetName().equalsIgnoreCase("Auto")){
								aPresetParent.add(aMenuItem);
							}
							int anAccelerator = getAcceleratorKey(isWindowLevelMenuReordered, anIndex);
							aMenuItem.setAccelerator(getKeyStroke(anAccelerator));
						}
						anIndex++;
					}
		    	}
	    	}
    	}
    	return aMenuItems;
    }
    
    public static ArrayList<String> get3DWindowLevelMenuItems(){
    	return windowLevelMenuItems_3D;
    }
    
	/**
	 * Example for an unreordered list: index 0 maps to 0, index 1 ("Auto") to 9, indexes 2 to 9 to
	 * index minus one (2 to 1, 9 to 8), and index 10 and above keep their value. The first ten
	 * presets therefore share the keys 0 to 9 with no repeats. In a reordered list the index is
	 * used as is.
	 */
	private int getAcceleratorKey(boolean isWindowLevelMenuReordered, int anIndex) {
		int anAccelerator = 0;
		if(!isWindowLevelMenuReordered){
			if(anIndex == DEFAULT_SYSTEM_GENERATED_WL_POSITION){
				anAccelerator = anIndex;
			} 
			else if (anIndex == DEFAULT_AUTO_WL_POSITION){
				anAccelerator = 9;
			}
			else if(anIndex > 9){
				anAccelerator = anIndex;
			}
			else{				
				anAccelerator =  anIndex;
				anAccelerator--;
			}
		}
		else{
			anAccelerator = anIndex;
		}
		return anAccelerator;
	}
    
	/**
	 * 
	 * This method indicated whether the window level menu is re-ordered  
	 * after user have applied the new preset.  This info is used in 
	 * assigning proper window level accelerators to appropriate window level
	 * menu items.
	 */
	private boolean isWindowLevelMenuReordered(ArrayList<WindowLevelPresetData> theWLPrefForModality) {
		// Defaults to true, so a list with fewer than two entries counts as reordered. It becomes
		// false only when entry 0 is "System Generated" and entry 1 is "Auto", compared without
		// regard to case.
		boolean isReorder = true;
		if(theWLPrefForModality.size() > DEFAULT_AUTO_WL_POSITION){
			WindowLevelPresetData aSystemGeneratedPresetData = theWLPrefForModality.get(DEFAULT_SYSTEM_GENERATED_WL_POSITION);
			WindowLevelPresetData anAutoPresetData = theWLPrefForModality.get(DEFAULT_AUTO_WL_POSITION);
			if("System Generated".equalsIgnoreCase(aSystemGeneratedPresetData.getPresetName()) && 
					"Auto".equalsIgnoreCase(anAutoPresetData.getPresetName())){
				isReorder = false;
			}
		}
		return isReorder;
	}
    
	/**
	 * '0' + anIndex matches the key codes VK_0 to VK_9. Values 0 to 9 give a plain digit, 10 to 19
	 * give Shift plus digit (12 gives Shift+2), and 20 or more give null, which leaves the item
	 * with no accelerator.
	 */
	private KeyStroke getKeyStroke(int anIndex){
		KeyStroke anKeyStroke = null;
		if(anIndex <= 9){
			anKeyStroke = KeyStroke.getKeyStroke('0' + anIndex, 0);
		}else if(anIndex > 9 && anIndex < 20){
			anKeyStroke = KeyStroke.getKeyStroke('0' + (anIndex-10), InputEvent.SHIFT_DOWN_MASK);
		}
		return anKeyStroke;
	}


	/************************************************** Required Handlers **************************************************/

    public void execute(Object theSource) {
        final AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

        if(aSeries3DWindow == null) return;

        // WL_BOTH applies the preset to the base, and also to the overlay when the window is a
        // fusion window.
        if (itsWLOperation == WL_Operation.WL_BOTH) {
        	execute(aSeries3DWindow, false);
        	if (aSeries3DWindow instanceof SeriesMprFusionWindow) {
        		execute(aSeries3DWindow, true);
        	}
        } else {
        	execute(aSeries3DWindow, itsWLOperation == WL_Operation.WL_OVERLAY);
        }
    }
    
    private void execute(AbstractSeries3DWindow theSeries3DWindow, boolean theOverlay) {
        final ReadOnlyImageSet anImageSet = theOverlay ? ((SeriesMprFusionWindow)theSeries3DWindow).getImageSetOverlay() : theSeries3DWindow.getImageSet();
        // Returns width at index 0 and centre at index 1 for this image set, or null; on null only
        // a warning is logged and nothing changes.
        final double[] aWindowWidthAndCenter = WindowLevelPresetManager.getWindowLevel(itsPresetName, anImageSet);

        if(aWindowWidthAndCenter != null)
        	update(theSeries3DWindow, aWindowWidthAndCenter[0], aWindowWidthAndCenter[1], theOverlay, true);
        else
            itsLogger.warn("Could not find window width/center for preset " + itsPresetName + ".");

    }

    public void mousePressed(MouseEvent theEvent, Object theSource) {
        super.mousePressed(theEvent, theSource);
        
        // If the superclass handling consumed the press, no adjusters are built, so the drags that
        // follow change nothing.
        if (theEvent.isConsumed()) return;
        
    	itsStartPoint = theEvent.getPoint();
        final AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        if(aSeries3DWindow != null){
	        RenderControl aBaseRenderControl = aSeries3DWindow.getRenderControl();
	        RenderContext aBaseRenderContext = aSeries3DWindow.getRenderContext();
	        if(aBaseRenderControl != null && aBaseRenderContext != null){
            	RENDER_PARAMS aBaseRenderParams = aBaseRenderControl.getHdrcRenderParamsCached();
            	if(aBaseRenderParams != null){
					// Current width and centre come from the min and max of the cached render
					// range; the four min/max limits are passed to the adjuster in the order the
					// context returns them.
					long[] aCurrentWidthAndCenter = aBaseRenderContext.getWindowLevelValues(aBaseRenderParams.getRenderRangeMin(), aBaseRenderParams.getRenderRangeMax());
					int [] aMinMaxWidthAndCenter = aBaseRenderContext.getMinMaxWindowLevel();
	                itsBaseAdjuster = new WindowLevelAdjuster(theEvent.getX(), theEvent.getY(), aSeries3DWindow.getWidth(), aSeries3DWindow.getHeight(),
	                		aCurrentWidthAndCenter[0], aCurrentWidthAndCenter[1], aMinMaxWidthAndCenter[0], aMinMaxWidthAndCenter[1], aMinMaxWidthAndCenter[2], aMinMaxWidthAndCenter[3], false, 
	                		WindowLevelUtils.windowUsesRange(aSeries3DWindow, false), WindowLevelUtils.windowContainsPETImage(aSeries3DWindow, false));
            	}
	        }
            if(aSeries3DWindow instanceof SeriesMprFusionWindow) {
	        	RenderControlFusion anOverlayRenderControl = (RenderControlFusion)aSeries3DWindow.getRenderControl();
		        RenderContext anOverlayRenderContext = ((SeriesMprFusionWindow)aSeries3DWindow).getRenderContextOverlay();
		        if(anOverlayRenderControl != null && anOverlayRenderContext != null) {
	            	// Index 1 selects the overlay's parameters, the same index update uses when it
	            	// writes overlay changes.
	            	RENDER_PARAMS anOverlayRenderParams = anOverlayRenderControl.getRenderParamsSpecificCached(1);
	            	if(anOverlayRenderParams != null) {
						long[] aCurrentWidthAndCenter = anOverlayRenderContext.getWindowLevelValues(anOverlayRenderParams.getRenderRangeMin(), anOverlayRenderParams.getRenderRangeMax());
						int [] aMinMaxWidthAndCenter = anOverlayRenderContext.getMinMaxWindowLevel();
						itsOverlayAdjuster = new WindowLevelAdjuster(theEvent.getX(), theEvent.getY(), aSeries3DWindow.getWidth(), aSeries3DWindow.getHeight(),
								aCurrentWidthAndCenter[0], aCurrentWidthAndCenter[1], aMinMaxWidthAndCenter[0], aMinMaxWidthAndCenter[1], aMinMaxWidthAndCenter[2], aMinMaxWidthAndCenter[3], false, 
								WindowLevelUtils.windowUsesRange(aSeries3DWindow, true), WindowLevelUtils.windowContainsPETImage(aSeries3DWindow, true));
	            	}
		        }
            }
        	
        } else {
            itsLogger.error("Invalid source object found. Unable to perfrom window level operation.");
        }

    }
 

    public void mouseReleased(MouseEvent theEvent, Object theSource) {
        super.mouseReleased(theEvent, theSource);
        
        // The final render happens only for an unconsumed release, but the drag state below is
        // cleared either way, so every new drag needs a new press.
        if (!theEvent.isConsumed()) {
	        final AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
	        if(series3DWindow != null) {
	        	series3DWindow.renderFinal();        	
	        }
        }
        
        itsBaseAdjuster = null;
        itsOverlayAdjuster = null;
        itsEndPoint = null;
        itsStartPoint = null;

    }
    
    public void mouseDragged(MouseEvent theEvent, Object theSource) {
        super.mouseDragged(theEvent, theSource);

        if (!theEvent.isConsumed()) {
	        final AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
	
	        if(aSeries3DWindow != null) {
	        	// Set before update runs, so setRendererRangeParams sees the distance moved since
	        	// the previous drag event.
	        	itsEndPoint = theEvent.getPoint();        	
	        	// Each branch passes the current mouse position to the adjuster built at press
	        	// time; an adjuster that is null, because the press found no render parameters,
	        	// skips its image set.
	        	if(itsWLOperation == WL_Operation.WL_BOTH || itsWLOperation == WL_Operation.WL_BASE){
		            if(itsBaseAdjuster != null){
		                double[] aWindowWidthAndCenter = itsBaseAdjuster.getAdjustedWindowLevel(theEvent.getX(), theEvent.getY());
			            update(aSeries3DWindow, aWindowWidthAndCenter[0], aWindowWidthAndCenter[1], false, true);
		            }
	        	}
	        	if(itsWLOperation == WL_Operation.WL_BOTH || itsWLOperation == WL_Operation.WL_OVERLAY) {
		            if(itsOverlayAdjuster != null) {
		                double[] aWindowWidthAndCenter = itsOverlayAdjuster.getAdjustedWindowLevel(theEvent.getX(), theEvent.getY());
			            update(aSeries3DWindow, aWindowWidthAndCenter[0], aWindowWidthAndCenter[1], true, true);
			        }
	        	}
	        }
        }
        // The start moves to the latest end after every event, so the y delta is measured per
        // event rather than from the press. A consumed event leaves the end point unchanged, so
        // the next delta still counts from the last processed position.
        itsStartPoint = itsEndPoint;
    }

    /**
     * Update the base and any related viewports with the given window width and center.
     * Related viewports are those showing the same series.
     * 
     * @param theSeries3DWindow the window to update
     * 
     * @param theWindowWidth the desired window width
     * 
     * @param theWindowCenter the desired window center
     * 
     * @param theOverlay if <code>true</code>, operate on overlay image set of theSeries3DWindow (theSeries3DWindow must be a SeriesMprFusionWindow)
     * 
     * @param theUpdateRelated if <code>true</code>, update related viewports
     */
    private void update(AbstractSeries3DWindow theSeries3DWindow, double theWindowWidth, double theWindowCenter, boolean theOverlay, boolean theUpdateRelated) {
		// A request for the overlay on a window that is not a fusion window does nothing.
		if (!theOverlay || theSeries3DWindow instanceof SeriesMprFusionWindow) {
	        final RenderContext aRenderContext = theOverlay ? ((SeriesMprFusionWindow)theSeries3DWindow).getRenderContextOverlay() : theSeries3DWindow.getRenderContext();
	        // The context converts width and centre to a render range min and max; the doubles are
	        // cast to int first, so fractional values are dropped.
	        final long[] aRenderRangeMinAndMax = aRenderContext.getMinMaxValues((int) theWindowWidth, (int) theWindowCenter);
	
	        RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
			aRenderParams.setMask(2048);
			aRenderParams.setRenderRangeMin((int)aRenderRangeMinAndMax[0]);
			aRenderParams.setRenderRangeMax((int)aRenderRangeMinAndMax[1]);
	        try {
	        	// Fusion windows take the range per image set (0 base, 1 overlay). Colour volumes
	        	// in a Series3DWindow also get their range points rescaled before the parameters
	        	// are sent.
	        	if(theSeries3DWindow instanceof SeriesMprFusionWindow) {
	        		RenderControlFusion aRenderControl = (RenderControlFusion)theSeries3DWindow.getRenderControl();
		        	aRenderControl.setRenderParamsSpecific(theOverlay ? 1 : 0, aRenderParams, true);
	        	} else {
	        		if(theSeries3DWindow instanceof Series3DWindow && ((Series3DWindow)theSeries3DWindow).isColorVolume()) {
	        			setRendererRangeParams(aRenderRangeMinAndMax, aRenderParams,
								theSeries3DWindow);
	        		}
	        		theSeries3DWindow.getRenderControl().setHdrcRenderParams(aRenderParams);
	        	}
	
	            theSeries3DWindow.setSelectedWindowLevelPreset(itsPresetName);
	        } catch (IOException theException) {
	            itsLogger.error("Error while setting  window level ", theException);
	        }
	
	        // The same parameter object is reused with a new mask, and the colour map rebuilds its
	        // render ranges over the new min/max. A failure here is logged as a warning and does
	        // not undo the range already applied.
	        String aColourMapName = theSeries3DWindow.getColourMapName(theOverlay ? 1 : 0);
	        if(aColourMapName != null){
	            ColourMap aColourMap = ColourMapManager.getInstance().getColorMap(aColourMapName);
	            
	            aRenderParams.setMask(4096);
	            aColourMap.createRenderRanges(aRenderParams, aRenderRangeMinAndMax);
	            
	            try {
	            	if(theSeries3DWindow instanceof SeriesMprFusionWindow) {
	            		((RenderControlFusion)theSeries3DWindow.getRenderControl()).setRenderParamsSpecific(theOverlay ? 1 : 0, aRenderParams, true);
	            	} else {
	            		theSeries3DWindow.getRenderControl().asHdrcRenderControl().setRenderParams(aRenderParams, true);
	            	}
	            } catch (IOException anException) {
	                itsLogger.warn("Could not apply window leveled colour map.", anException);
	            }
	        }
            
	        // Related viewports are updated only for MPR windows, and the recursive calls pass
	        // false, so the change spreads one level without looping back.
	        if (theSeries3DWindow instanceof SeriesMPRWindow && theUpdateRelated) {
	        	updateRelatedMprViewports(theSeries3DWindow, theWindowWidth, theWindowCenter, theOverlay);
	        }
		}
	}

    /**
     * Set the render parameters for renderer WL
     *
     * @param theRenderRangeMinAndMax
     * @param theRenderParams
     * @param theSeries3DWindow 
     */
	private void setRendererRangeParams(final long[] theRenderRangeMinAndMax,
			RENDER_PARAMS theRenderParams, AbstractSeries3DWindow theSeries3DWindow) {

		// Scans the enabled ranges (Status 0 with at least one point) for the lowest first x and
		// the highest last x. Starting min at the new max and max at the new min means any point
		// falls outside them and extends the span.
		RENDER_PARAMS aCurrentRenderParams = theSeries3DWindow.getRenderParams();
		theRenderParams.FlagsMask = 0;
		theRenderParams.Mask |= 0x1000;
		
		double aMinRange = theRenderRangeMinAndMax[1];
		double aMaxRange = theRenderRangeMinAndMax[0];
		for (int index = 0; index < aCurrentRenderParams.RenderRanges.length; index++) {
			RENDER_RANGE_PARAMS aRenderRangeParams = aCurrentRenderParams.RenderRanges[index];
			if(aRenderRangeParams.Status == 0 && aRenderRangeParams.iPnt > 0) {
				if (aRenderRangeParams.aPnt[0].x < aMinRange)
					aMinRange = aRenderRangeParams.aPnt[0].x;
				if (aRenderRangeParams.aPnt[aRenderRangeParams.iPnt - 1].x > aMaxRange)
					aMaxRange = aRenderRangeParams.aPnt[aRenderRangeParams.iPnt-1].x;
			}
		}
		// If no enabled range has points, the span is never widened, and the method returns with
		// only the flag and mask changes made above.
		if(aMinRange == theRenderRangeMinAndMax[1] && aMaxRange == theRenderRangeMinAndMax[0])
			return;
		
		// Outside a drag the delta is 0. AWT y grows downward, so dragging down gives a positive
		// delta.
		int aDeltaY = (itsEndPoint != null && itsStartPoint != null) ? itsEndPoint.y -itsStartPoint.y : 0;

		double aInterCenter = 0.0006;

		// Worked example: new range [100,300] with one range whose points run from x=50 to x=250
		// gives a span of 50..250 and a midpoint of 150.
		double aMidRange = (aMinRange + aMaxRange) * 0.5;

		// Scale is 1 + deltaY × 0.0006, kept between 0.05 and 50. With deltaY=10, scale is 1.006
		// and the shift is +10, so x=50 becomes (−100 × 1.006) + 150 + 10 = 59.4, stored as 59,
		// and x=250 becomes 260.
		double aScale = 1 - (-aDeltaY * aInterCenter);
		if(aScale < 0.05)
			aScale = 0.05;
		if(aScale > 50)
			aScale = 50;

		double aTranslate = aDeltaY*1;
		
		RENDER_RANGE_PARAMS[] aRenderRangeParams = new RENDER_RANGE_PARAMS[aCurrentRenderParams.RenderRanges.length];
		
		//Moving it to midpoint then applying the scale and then moving it back
		for (int indexX = 0; indexX < aCurrentRenderParams.RenderRanges.length; indexX++) {
			// Points are written back into the range objects read from getRenderParams, and those
			// same objects go into the new array. Ranges that are not enabled are copied
			// unchanged.
			RENDER_RANGE_PARAMS aRenderRangeParam = aCurrentRenderParams.RenderRanges[indexX];
			if(aRenderRangeParam.Status == 0) {
				for (int indexY = 0; indexY < aRenderRangeParam.iPnt; indexY++) {
					aRenderRangeParam.aPnt[indexY].x = (int) (((aRenderRangeParam.aPnt[indexY].x - aMidRange) * aScale) + aMidRange + aTranslate);
				}
			}
			aRenderRangeParams[indexX] = aRenderRangeParam;
		}
		
		theRenderParams.setRenderRanges(aRenderRangeParams);
	}


	/**
     * Update viewports related to the base MPR viewport during the drag of
     * window levelling. Only applicable to MPR.
     * 
     * @param theSeries3dWindow is a MPR SeriesMPRWindow
     * @param theWindowCenter The new window center value.
     * @param theWindowWidth The new window width.
     * @param theOverlay If true, match on the overlay image set of theSeries3dWindow
     */
	private void updateRelatedMprViewports(
			AbstractSeries3DWindow theSeries3dWindow, double theWindowWidth,
			double theWindowCenter, boolean theOverlay) {
		// Matching is done by the series instance UID of the image set's first image; when that
		// image or its owner is missing, no other viewport is updated.
		final ReadOnlyImageSet anImageSet = theOverlay ? ((SeriesMprFusionWindow)theSeries3dWindow).getImageSetOverlay() : theSeries3dWindow.getImageSet();
		final String anImageSetSeriesUid =  anImageSet.getFirstImage() != null && anImageSet.getFirstImage().getOwner() != null ?
				anImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null;
		if (anImageSetSeriesUid != null) {
			final InPlace3dWindowManager aWindowManager = 
				theSeries3dWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
			// The source window matches its own series and is updated again with the same values.
			for (SeriesMPRWindow aMprWindow : aWindowManager.getSeriesMPRWindows()) {
				if (aMprWindow.getImageSet() != null && aMprWindow.getImageSet().getFirstImage() != null &&
						anImageSetSeriesUid.equals(
								aMprWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID())) {
					// When a window's base matches, its overlay is not checked as well, so a
					// window whose base and overlay share the series gets only its base updated.
					update(aMprWindow, theWindowWidth, theWindowCenter, false, false);
				} else if (aMprWindow instanceof SeriesMprFusionWindow && ((SeriesMprFusionWindow)aMprWindow).getImageSetOverlay() != null &&
						((SeriesMprFusionWindow)aMprWindow).getImageSetOverlay().getFirstImage() != null &&
						anImageSetSeriesUid.equals(
								((SeriesMprFusionWindow)aMprWindow).getImageSetOverlay().getFirstImage().getOwner().getSeriesInstanceUID())) {
					update(aMprWindow, theWindowWidth, theWindowCenter, true, false);
				}
			}
		}
	}

}
