package com.torvodor.viewer.command.threed;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.ThreeDViewerToolbar;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SimpleImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Component;

/**
 * This class process a signal to turn on the original 2D dataset
 * that is currently associated with the 3D dataset loaded into the viewer.
 */
public class ResetToOriginal2DDataSet
	extends ThreeDWindowCommandAdapter
{
	/**
	 * Hides the 3D view and puts a new 2D series window in its place, built on the raw image set
	 * where it can be found and carrying over the saved 2D state, the slice position indicator and
	 * the current window/level.
	 */
	@Override
    public void execute(Object theSource)
    {
		//get the 3D viewport
		AbstractSeries3DWindow anAbstractSeries3DWindow = findSeries3DWindow(theSource);
		
		//remove all the colour maps
		if (anAbstractSeries3DWindow != null)
		{
			// Colour maps are removed even for grouped viewports, which keep their 3D window
			// below.
			anAbstractSeries3DWindow.removeColourMaps();
		}
		

		// Grouped viewports are never swapped for a 2D window; only the colour maps are removed
		// for them.
		if (anAbstractSeries3DWindow != null && !anAbstractSeries3DWindow.isGroupedViewPort())
		{
			SeriesWindowManager anOwner = null;
			Series2DWindow aSeries2DWindow = null;
			Series2DWindow.Series2DWindowBlob aParent2DPresentationState = null;
			
			anOwner = anAbstractSeries3DWindow.getOwner();
			//the parent 2D presentation state holds saved states such
			//as layouts per segments, tabs, filtering, etc.
			aParent2DPresentationState = anAbstractSeries3DWindow.getParentSeries2DWindowBlob();
			//this is important otherwise the new Series2DWindow object will
			//try to preserve the 2D presentation state of the parent 2D window
			//which may not be related to the parent 3D window at all, thus we
			//only want to do this in the case when the parent 3D window indicates
			//that the parent window blob is for it.
			anAbstractSeries3DWindow.retainParentSeries2DWindowBlob(null);
			// This stays the 3D window's own set when the series is split, when it is not a
			// SimpleImageSet, or when the raw set cannot be found.
			ReadOnlyImageSet anImageSet = anAbstractSeries3DWindow.getImageSet();
			
			// Recreate a 2D image set if appropriate so that all slices are reloaded (including invisible ones)
			StudyManager aStudyManager = anAbstractSeries3DWindow.getStudyManager();
			if (!Utils.isSeriesSplit(aStudyManager) && anImageSet instanceof SimpleImageSet)
			{
				SimpleImageSet aSimpleImageSet = (SimpleImageSet)anImageSet;
				ReadOnlyImageSet aRawImageSet = Utils.getRawImageSet(aStudyManager, aSimpleImageSet);
				if (aRawImageSet != null)
				{
					anImageSet = aRawImageSet;
				}
				else
				{
					itsLogger.warn("Failed to find the original image set");
				}
			}
			
			
			//create a new 2d viewport
			aSeries2DWindow = new Series2DWindow(anOwner, anImageSet);
			//ensure we are ready to switch back to where user had left it in 2D mode
			if (aParent2DPresentationState != null)
			{
			    aSeries2DWindow.deserialize(aParent2DPresentationState);
			}
			aSeries2DWindow.setSlicePositionIndicatorLocation(anAbstractSeries3DWindow.getSlicePositionIndicatorLocation(), false);
			aSeries2DWindow.setSlicePositionIndicatorVisible(anAbstractSeries3DWindow.isSlicePositionIndicatorVisible());
			//Merge only for cs, not for vr
			if (anAbstractSeries3DWindow.isInColorVolumeRendering() == false || !StringUtils.isNullOrEmpty(anAbstractSeries3DWindow.getColourMapName(0)))
			{
				ImageWindow anImageWindow = aSeries2DWindow.getFirstImageWindow();
				if (anImageWindow != null)
				{
					//Also apply current wl to the associated 2D pane
				    RENDER_PARAMS aRenderParams = anAbstractSeries3DWindow.getRenderControl().getHdrcRenderParamsCached();
				    RenderContext aRenderContext = anAbstractSeries3DWindow.getRenderContext();
				    // Derived from the cached render range min/max; elements 0 and 1 are passed in
				    // that order to setWindowLevel.
				    long[] aWindowLevel = aRenderContext.getWindowLevelValues(aRenderParams.RenderRangeMin, aRenderParams.RenderRangeMax);
	                WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(anImageWindow, false);
	                //Use specific values otherwise it's based on the average once executed
	                aWindowLevelImageOperation.setWindowLevel(aWindowLevel[0], aWindowLevel[1], true, WindowLevelImageOperation.WindowLevelType.MANUAL);
	                if (anImageWindow.getPresentationState() != null)
	                {
	                	//presentation state are loaded, so just execute
					    aWindowLevelImageOperation.execute(anImageWindow);
					    // The window/level is now manual, so no preset name applies.
					    aSeries2DWindow.setSelectedWindowLevelPresetName(null);
	                }
	                else
	                {
	                	//This is delayed because the Series2DWindow will apply the 
					   //presentation state to the image window after calling resetRenderParams()
		                anImageWindow.setPendingWindowLevelOp(aWindowLevelImageOperation);
	                }
				}
			}
			//Get rid of the 3D toolbar
            Component[] aComponents = anOwner.getOwner().getComponents();
            // Only the first ThreeDViewerToolbar found is hidden; it is not removed from the
            // container.
            for (Component aComponent : aComponents)
            {
                if (aComponent instanceof ThreeDViewerToolbar)
                {
                    aComponent.setVisible(false);
                    break;
                }
            }

			//now swap out the 3d window with the new 2d window
			anOwner.replaceComponent(anAbstractSeries3DWindow, aSeries2DWindow);
			// The owner is revalidated after the swap so the layout picks up the new 2D window.
			anOwner.revalidate();
			anAbstractSeries3DWindow = null;
		}
	}
}
