package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for classes which set the rendering orientation.
 * Has support for putting Axial, coronal and sagittal windows into the same orientation.
 */
public class Orientation extends ThreeDWindowCommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(Orientation.class);

    /**
     * Put the specified 3d window into the same orientation as a compatible window in another viewport, if possible.
     *
     * @param theSeries3DWindow the window to set the orientation of
     * @param theOrient         preferred orientation
     */
    protected void setOrientationFromRelatedViewport(AbstractSeries3DWindow theSeries3DWindow, RenderControl.Orientation3D theOrient)
    {
        // Without a window or render control there is nothing to reorient, and no error is logged.
        if ((theSeries3DWindow == null) || theSeries3DWindow.getRenderControl() == null)
        {
            return;
        }

        // Any exception below is logged and swallowed, and the window keeps whatever state it
        // reached.
        try
        {
            //If the slab thickness is greater than the maximum, reset to the maximum.
            if(theSeries3DWindow.getCurrentSlabThickness() > theSeries3DWindow.getMaximumSlabthickness())
            {
                theSeries3DWindow.setCurrentSlabThickness((float) theSeries3DWindow.getMaximumSlabthickness());
            }

            // Walks three owner levels up to reach the manager. A null owner on the way throws and
            // ends up in the catch.
            InPlace3dWindowManager aWindowManager = theSeries3DWindow.getOwner().getOwner().getOwner()
                    .getInPlace3dWindowManager();

            // get a list of all the related viewports (i.e. ones rendering the same display set)
            // for the given orientation
            List<SeriesMPRWindow> aRelatedMprWindows = aWindowManager.getRelatedSeriesMPRWindows(theSeries3DWindow.getImageSet(),
                    new RenderControl.Orientation3D[] { theOrient });
            // No related viewports means the window keeps its current orientation.
            if (aRelatedMprWindows == null)
            {
                return;
            }
            // Drops the window from its own candidate list so it cannot copy parameters from
            // itself.
            if(aRelatedMprWindows.contains(theSeries3DWindow)) //Should always be true it seems, but..
            {
                aRelatedMprWindows.remove(theSeries3DWindow);
            }

            // Stays null when the image set has no first image. The helper calls equals on this
            // value for each candidate, so a null here with a non-empty list throws into the
            // catch.
            String anOurSeriesUid = null;
            if(theSeries3DWindow.getImageSet().getFirstImage() != null)
            {
                if(theSeries3DWindow.getImageSet().getFirstImage() != null)
                anOurSeriesUid = theSeries3DWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID();
            }

            RENDER_PARAMS aNewRenderParams = getRenderParamsFromRelatedViewport(aRelatedMprWindows, anOurSeriesUid);
            if (aNewRenderParams != null)
            {
                // Transfer the orientation to the new viewport or at least the first of the related viewports.
                theSeries3DWindow.getRenderControl().setHdrcRenderParams(aNewRenderParams);
            }
            else if(theSeries3DWindow instanceof SeriesMprFusionWindow)
            {
                // we're from a fusion view and so are our comraids! clone the overlay transform, too!
                RenderControlFusion aRenderControl = (RenderControlFusion) theSeries3DWindow.getRenderControl();;
                if(aRenderControl != null)
                {
                    // Reset so a missing overlay image yields a null UID rather than reusing the
                    // base series UID.
                    anOurSeriesUid = null;
                    if(((SeriesMprFusionWindow)theSeries3DWindow).getImageSetOverlay().getFirstImage() != null &&
                       ((SeriesMprFusionWindow)theSeries3DWindow).getImageSetOverlay().getFirstImage().getOwner() != null)
                    {
                        anOurSeriesUid = ((SeriesMprFusionWindow)theSeries3DWindow).getImageSetOverlay().getFirstImage().getOwner().getSeriesInstanceUID();
                    }

                    // Reached only when no related window matched the base series. The search is
                    // repeated with the overlay series, and any match goes to slot 1.
                    aNewRenderParams = getRenderParamsFromRelatedViewport(aRelatedMprWindows, anOurSeriesUid);
                    if (aNewRenderParams != null)
                    {
                        // Transfer the orientation to the overlay slot of this viewport.
                        aRenderControl.setRenderParamsSpecific(1,aNewRenderParams,true);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            itsLogger.error("setOrientationFromRelatedViewport threw an exception", ex);
        }
    }

    /**
     * get the transform from all related viewports
     *
     * @param theRelatedMprWindows windows to iterate over
     * @param theOurSeriesUid      our viewport's series uid, for matching up the slots
     * @return render params
     */
    private RENDER_PARAMS getRenderParamsFromRelatedViewport(List<SeriesMPRWindow> theRelatedMprWindows, String theOurSeriesUid)
    {
        RENDER_PARAMS aNewRenderParams = null;
        // The first window whose series matches wins, so the list order decides which transform is
        // copied.
        for (AbstractSeries3DWindow aWindow : theRelatedMprWindows)
        {
            RENDER_PARAMS aParams = null;
            if(aWindow instanceof SeriesMprFusionWindow)
            {
                // we're from a fusion view, so respect the rendercontext slot, and use it to match
                // up the caches (slot 0 is the base, slot 1 the overlay)
                RenderControlFusion aRenderControl = (RenderControlFusion) aWindow.getRenderControl();
                if(aRenderControl != null)
                {
                    String anTheirSeriesUid = null;
                    if(((SeriesMprFusionWindow)aWindow).getImageSetBase().getFirstImage() != null &&
                       ((SeriesMprFusionWindow)aWindow).getImageSetBase().getFirstImage().getOwner() != null)
                    {
                        anTheirSeriesUid = ((SeriesMprFusionWindow)aWindow).getImageSetBase().getFirstImage().getOwner().getSeriesInstanceUID();
                    }
                    
                    // The base slot is tried before the overlay slot. When a fusion window shows
                    // our series in both, slot 0 is used.
                    if(theOurSeriesUid.equals(anTheirSeriesUid))
                    {
                        aParams = aRenderControl.getRenderParamsSpecificCached(0);
                    }
                    else
                    {
                        anTheirSeriesUid = null;
                        if(((SeriesMprFusionWindow)aWindow).getImageSetOverlay().getFirstImage() != null &&
                           ((SeriesMprFusionWindow)aWindow).getImageSetOverlay().getFirstImage().getOwner() != null)
                        {
                            anTheirSeriesUid = ((SeriesMprFusionWindow)aWindow).getImageSetOverlay().getFirstImage().getOwner().getSeriesInstanceUID();
                        }

                        if(theOurSeriesUid.equals(anTheirSeriesUid))
                        {
                            aParams = aRenderControl.getRenderParamsSpecificCached(1);
                        }
                    }
                }
            }
            else
            {
                // we're from a single, non-fusion view, no key index:
                RenderControl aRenderControl = aWindow.getRenderControl();

                // Make sure we match up the same image series:
                String anTheirSeriesUid = null;
                if(aWindow.getImageSet().getFirstImage() != null && aWindow.getImageSet().getFirstImage().getOwner() != null)
                {
                    anTheirSeriesUid = aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID();
                }
                
                if (theOurSeriesUid.equals(anTheirSeriesUid) && (aRenderControl != null))
                {
                    aParams = aRenderControl.getHdrcRenderParamsCached();
                }
            }

            if (aParams != null)
            {
                aNewRenderParams = new RENDER_PARAMS();
                aNewRenderParams.setMask(62);
                // Only the transform is taken from the cached params; the rest keeps the defaults.
                aNewRenderParams.Transform = aParams.getTransform();
                break;
            }
        }

        // Null when the list is empty or no window shows the same series.
        return aNewRenderParams;
    }

    /**
     * If the render control for the specified window is in fill mode, restore actual zoom
     * value in render context so that fill mode is retained with new orientation from MPR view.
     *
     * @param theSeries3DWindow MPR view which has new orientation
     * @throws java.io.IOException
     */
    protected void retainCenterAndFillMode(AbstractSeries3DWindow theSeries3DWindow) throws IOException
    {
        // The window must not be null, since it is dereferenced without a check.
        RenderControl aRenderControl = theSeries3DWindow.getRenderControl();

        if ((aRenderControl != null) && aRenderControl.getCenterAndFillMode())
        {
            hdrcRenderControl aHdrcRenderControl = aRenderControl.asHdrcRenderControl();
            if (aHdrcRenderControl != null)
            {
                //The zoom is not set for BTO image sets.
                if((aRenderControl.getRenderContext() != null) && !StudyUtils.isBTOImageSet(aRenderControl.getRenderContext().getImageSet()))
                {
                    // Reuses the cached parameters with only the zoom recomputed for fill mode,
                    // then pushes them back before rendering.
                    RENDER_PARAMS aRenderParams = aHdrcRenderControl.getRenderParamsCached();
                    aRenderParams.setMask(64);
                    aRenderParams.setZoom(Render3dUtils.getCenterAndFillZoomValue(aRenderControl));
                    aHdrcRenderControl.setRenderParams(aRenderParams);

                    // Test for fusion
                    if (theSeries3DWindow instanceof SeriesMprFusionWindow)
                    {
                        aHdrcRenderControl.getQueue().renderFinal();
                    }
                    else
                    {
                        aHdrcRenderControl.renderFinal();
                    }
                }
            }
        }
    }
}
