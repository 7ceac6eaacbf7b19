/*
 * Builds a one-entry "Superior" menu and, when executed, reorients the 3D views for the window
 * found from the source. If the window's owner is a Series3DWindowManager linked to 3D, it sets
 * the coronal viewport to coronal, gives the sagittal viewport a fixed rotation, sets the axial
 * viewport to anti-axial and relinks the axial viewport to the 3D view. Otherwise it sets the
 * window's own base orientation to superior and passes that on through
 * setOrientationFromRelatedViewport. IOExceptions are logged and not rethrown.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class SuperiorOrientation extends Orientation
{

    private static Logger itsLogger = Logger.getLogger(SuperiorOrientation.class);

    /**
     * Returns a one-element array whose listener is built around the window resolved here, not
     * around the raw source.
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // Checked only when assertions are enabled; otherwise a null source goes straight to
        // findSeries3DWindow.
        assert theSource != null;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        JMenuItem[] aMenuItem = new JMenuItem[1];
        aMenuItem[0] = new JMenuItem("Superior");
        aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
        return aMenuItem;
    }

    @Override
    public void execute(Object theSource)
    {
        // A null source, or a source with no 3D window, makes the call do nothing.
        if (theSource != null)
        {
            AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
            if (aSeries3DWindow != null)
            {
                SeriesWindowManager anOwner = aSeries3DWindow.getOwner();

                try
                {
                    assert aSeries3DWindow.getRenderControl() != null;
                    RenderControl aRenderControl = aSeries3DWindow.getRenderControl();

                    // Stays false unless the linked multi-viewport branch runs, so it picks the
                    // single-window fallback below.
                    boolean aIsSetOrientation = false;
                    if (anOwner instanceof Series3DWindowManager)
                    {
                        Series3DWindowManager owner = (Series3DWindowManager) anOwner;
                        if (owner.isLinkedTo3D())
                        {
                            aIsSetOrientation = true;
                            assert owner.getCoronalViewport() != null;
                            assert owner.getCoronalViewport().getRenderControl() != null;
                            // The three viewports are reoriented first, and only then is the axial
                            // viewport relinked to the 3D view.
                            owner.getCoronalViewport().getRenderControl().asHdrcRenderControl()
                                    .setCoronal();

                            assert owner.getSagittalViewport() != null;
                            setAntiRightTransformation(owner.getSagittalViewport());

                            assert owner.getAxialViewport() != null;
                            assert owner.getAxialViewport().getRenderControl() != null;
                            owner.getAxialViewport().getRenderControl().asHdrcRenderControl()
                                    .setAntiAxial();

                            assert owner.getAxialViewport() != null;
                            AbstractSeries3DWindow anAxialViewport = owner.getAxialViewport();
                            // Has its own catch, so a failed link is logged but the three
                            // orientation changes already made stay in effect.
                            try
                            {
                                anAxialViewport.linkToThreeD(true);
                            }
                            catch (IOException theException)
                            {
                                itsLogger.error("Error while linking the viewport with 3D"
                                        + theException.getMessage(), theException);
                            }
                        }
                    }
                    if (!aIsSetOrientation)
                    {
                        // Fallback path, used when the owner is not a 3D window manager or is not
                        // linked to 3D.
                        aRenderControl.setBaseOrientation(RenderControl.Orientation3D.SUPERIOR, true);
                        setOrientationFromRelatedViewport(aSeries3DWindow,
                                RenderControl.Orientation3D.SUPERIOR);
                    }
                }
                catch (IOException theException)
                {
                    itsLogger.error("Error in setting the orientation."
                            + theException.getMessage(), theException);
                }
            }
        }
    }

    /**
     * Writes a rotation into the RENDER_PARAMS object returned by getRenderParams, pushes it to
     * the render control and renders. Row one selects the third axis, row two the negated first
     * axis, and row three the second axis. The translation column is zero.
     */
    private void setAntiRightTransformation(AbstractSeries3DWindow theWindow)
    {
        assert theWindow != null;
        assert theWindow.getRenderParams() != null;
        RENDER_PARAMS aThreeDRenderParams = theWindow.getRenderParams();
        aThreeDRenderParams.Mask = 0x3e; //00111110 B;
        aThreeDRenderParams.Transform.m11 = 0;
        aThreeDRenderParams.Transform.m12 = 0;
        aThreeDRenderParams.Transform.m13 = 1;
        aThreeDRenderParams.Transform.m14 = 0;

        aThreeDRenderParams.Transform.m21 = -1;
        aThreeDRenderParams.Transform.m22 = 0;
        aThreeDRenderParams.Transform.m23 = 0;
        aThreeDRenderParams.Transform.m24 = 0;

        aThreeDRenderParams.Transform.m31 = 0;
        aThreeDRenderParams.Transform.m32 = 1;
        aThreeDRenderParams.Transform.m33 = 0;
        aThreeDRenderParams.Transform.m34 = 0;

        try
        {
            assert theWindow.getRenderControl() != null;
            // If this throws, renderFinal is skipped and the error is only logged.
            theWindow.getRenderControl().setHdrcRenderParams(aThreeDRenderParams);
            theWindow.renderFinal();
        }
        catch (IOException theException)
        {
            itsLogger.error("Error while setting the render parameters. "
                    + theException.getMessage(), theException);
        }
    }

}
