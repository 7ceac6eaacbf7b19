/*
 * Switches a 3D window to the anterior orientation from a menu item. If the window's owner is a 3D
 * window manager linked to 3D, execute instead sets the manager's coronal, sagittal and axial
 * viewports through their render controls and relinks the coronal viewport to 3D. Otherwise it
 * sets the window's base orientation to ANTERIOR, calls the inherited orientation helper with
 * ANTERIOR and retains the window's center and fill mode.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.hdrcRenderControl;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class AnteriorOrientation extends Orientation {

    private static Logger itsLogger = Logger.getLogger(AnteriorOrientation.class);

    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        assert theSource != null;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        JMenuItem[] aMenuItem = new JMenuItem[1];
        aMenuItem[0] = new JMenuItem("Anterior");
        // The listener is bound to the resolved window rather than the raw source, so execute
        // receives the window itself.
        aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
        return aMenuItem;
    }

    @Override
    public void execute(Object theSource) {
        if (theSource != null) {
            AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
            if (aSeries3DWindow != null) {
                SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
                try {
                    assert aSeries3DWindow.getRenderControl() != null;

                    // Records whether the linked path ran; the single-window path runs only when
                    // it did not.
                    boolean aIsSetOrientation = false;
                    if ((anOwner instanceof Series3DWindowManager)) {
                        Series3DWindowManager owner = (Series3DWindowManager) anOwner;
                        if (owner.isLinkedTo3D()) {
                            aIsSetOrientation = true;
                            assert owner.getCoronalViewport() != null;
                            assert owner.getCoronalViewport().getRenderControl() != null;
                            hdrcRenderControl anHdrcCoronalRenderControl =
                                    owner.getCoronalViewport().getRenderControl().asHdrcRenderControl();
                            anHdrcCoronalRenderControl.setCoronal();
                            assert owner.getSagittalViewport() != null;
                            assert owner.getSagittalViewport().getRenderControl() != null;

                            hdrcRenderControl anHdrcSagittalRenderControl =
                                    owner.getSagittalViewport().getRenderControl().asHdrcRenderControl();
                            // The sagittal viewport gets setAntiSagittal, while the coronal and
                            // axial viewports get setCoronal and setAxial.
                            anHdrcSagittalRenderControl.setAntiSagittal();
                            assert owner.getAxialViewport() != null;
                            assert owner.getAxialViewport().getRenderControl() != null;

                            hdrcRenderControl anHdrcAxialRenderControl =
                                    owner.getAxialViewport().getRenderControl().asHdrcRenderControl();
                            anHdrcAxialRenderControl.setAxial();
                            assert owner.getCoronalViewport() != null;
                            AbstractSeries3DWindow aCoronalViewport = owner.getCoronalViewport();
                            try {
                                // A failure to relink is logged on its own, so the orientation
                                // changes made above stay in place.
                                aCoronalViewport.linkToThreeD(true);
                            } catch (IOException anException) {
                                itsLogger.warn("Error while linking the viewport with 3D", anException);
                            }
                        }
                    }
                    // Taken when the owner is not a 3D window manager or is not linked to 3D.
                    if (!aIsSetOrientation) {
                        aSeries3DWindow.setBaseOrientation(RenderControl.Orientation3D.ANTERIOR);
                        setOrientationFromRelatedViewport(aSeries3DWindow, RenderControl.Orientation3D.ANTERIOR);
                        retainCenterAndFillMode(aSeries3DWindow);
                    }
                } catch (IOException anException) {
                    // An IOException from either path is logged and the remaining steps of that
                    // path are skipped.
                    itsLogger.warn("Error in setting the orientation.", anException);
                }
            }
        }
    }
}
