package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDAnimator;
import com.torvodor.viewer.util.StudyUtils;

/**
 * Stops <code>ThreeDAnimator</code> if it is STARTED, or starts the
 * <code>ThreeDAnimator</code>, sets it to do an axial rotation and enable the
 * Full Volume mode if it is not currently started.
 * 
 */
public class SpinningMipToggle extends Common3DCommand
{

    /**
     * Constructs this instance and its super class.
     */
    public SpinningMipToggle()
    {
        super();
    }

    @Override
    public void execute(Object theSource)
    {
        AbstractSeries3DWindow aSeriesWindow = findSeries3DWindow(theSource);
        if (aSeriesWindow instanceof Series3DWindow)
        {
            Series3DWindow aSeries3DWindow = (Series3DWindow) aSeriesWindow;
            // The same command toggles: a running animator is only stopped, and nothing else about
            // the view is reset.
            if (aSeries3DWindow.getAnimator().isRunning())
            {
                aSeries3DWindow.getAnimator().stop();
            }
            else
            {
                RenderControl aRenderControl = aSeries3DWindow
                        .getRenderControl();
                // Without a render control nothing happens and the animator stays stopped.
                if (aRenderControl != null)
                {
                    RenderContext renderContext = aRenderControl
                            .getRenderContext();
                    // Stays false when there is no render context, so the view is then reset to
                    // anterior.
                    boolean isBTOImage = false;
                    if (renderContext != null)
                    {
                        isBTOImage = StudyUtils.isBTOImageSet(renderContext
                                .getImageSet());
                    }
                    aSeries3DWindow.setFullVolumeMIPState(true);

                    if (!isBTOImage)
                    {
                        //Reset to the anterior orientation, centered and filled, unless it is a BTO image set.
                        aRenderControl.setBaseOrientation(RenderControl.Orientation3D.ANTERIOR, true);
                        aRenderControl.setCenterAndFillMode(true, RenderControl.Orientation3D.ANTERIOR);
                    }

                    // Runs after full volume MIP and any orientation reset, and before the
                    // animator starts.
                    aRenderControl.asHdrcRenderControl().updateImageSize(true);

                    // The axial rotation is set before start so that the first step already uses
                    // it.
                    aSeries3DWindow.getAnimator().setDeltaTransform(
                            ThreeDAnimator.AXIAL_ROTATION);
                    aSeries3DWindow.getAnimator().start();
                }
            }
        }
    }
}
