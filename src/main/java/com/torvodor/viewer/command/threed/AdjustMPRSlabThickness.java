/*
 * Changes the slab thickness of a 3D window by a fixed step each time the command runs, and
 * supplies a menu item labelled with that step. execute resolves the target window and then takes
 * one of two paths. For a grouped viewport it reads the thickness from the owning manager's 3D
 * viewport, applies the step to the manager's active slab control and to the 3D viewport, then
 * redraws the cross-reference lines. For a single viewport it updates that window directly. In
 * both paths the step is applied only when the result stays between zero and the window's maximum
 * slab thickness, so a step that would overshoot is dropped rather than clamped.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class AdjustMPRSlabThickness extends ThreeDWindowCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(AdjustMPRSlabThickness.class);

    /**
     * Signed step added to the thickness on each execute; a negative value thins the slab and
     * makes the menu label read "Decrease".
     */
    private int itsDeltaChange = 1;

    /**
     * Single-element array kept across calls so getMenuItem builds the item and its listener once
     * and then hands back the same array.
     */
    JMenuItem[] itsMenuItem = new JMenuItem[1];

    /**
     * Overwritten on every grouped execute with the slab control of the manager that owns the
     * target window.
     */
    private SlabControl itsActiveSlabController;

    /**
     * The first argument becomes the step used by execute and shown in the menu label.
     */
    public AdjustMPRSlabThickness(int deltaChange, int shiftDeltaChange) {
        itsDeltaChange = deltaChange;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        super.keyPressed(e);
        // Consuming the event after the superclass has handled it stops later listeners from
        // acting on the same key press.
        e.consume();
    }

    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow aSeries3DWindow = this.findSeries3DWindow(theSource);
        if (aSeries3DWindow != null) {
            // Grouped viewport: the thickness is driven through the 3D viewport
            if (aSeries3DWindow.getIsGroupedViewPort()) {
                SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
                if ((anOwner instanceof Series3DWindowManager)) {
                    try {
                        Series3DWindowManager aSeries3DWindowManager = ((Series3DWindowManager) anOwner);
                        itsActiveSlabController = aSeries3DWindowManager.getSlabControl();
                        if (itsActiveSlabController != null) {
                            AbstractSeries3DWindow anActiveSlabControl = itsActiveSlabController.getActiveSlabControl();
                            Series3DWindow a3DViewport = aSeries3DWindowManager.get3DViewport();
                            // The base value comes from the manager's 3D viewport, while the upper
                            // limit is read from the window the command was run on.
                            float aSlabThickness = a3DViewport.getSlabThickness();
                            int aDelta = itsDeltaChange;
                            // Example: thickness 10.0 with step -3 and maximum 50 gives 7.0, which
                            // passes; thickness 2.0 with step -3 gives -1.0, so nothing is changed
                            // or redrawn.
                            if (aSlabThickness + aDelta <= aSeries3DWindow.getMaximumSlabthickness()
                                    && aSlabThickness + aDelta >= 0.0f) {
                                if (aSeries3DWindowManager != null && a3DViewport != null) {
                                    // Full-volume MIP state is cleared first so the viewport has
                                    // left that state before slab mode is set below.
                                    if (a3DViewport.getFullVolumeMIPState()) {
                                        a3DViewport.setFullVolumeMIPState(false);
                                    }
                                    try {
                                        if (anActiveSlabControl != null) {
                                            anActiveSlabControl.setSlabThickness(aSlabThickness + aDelta);
                                            anActiveSlabControl.setSlabMode(true);
                                        }
                                        else {
                                            // Without an active slab control the base is re-read
                                            // from the viewport's current thickness, so the step
                                            // is added to that value rather than to the one
                                            // checked against the limits above.
                                            aSlabThickness = a3DViewport.getCurrentSlabThickness();
                                        }
                                        // Slab mode, then view mode 0, then the current and stored
                                        // thickness are set, so the viewport and its render
                                        // control both carry the new value.
                                        a3DViewport.setSlabMode(true);
                                        hdrcRenderControl aRenderControl =
                                                a3DViewport.getRenderControl().asHdrcRenderControl();
                                        aRenderControl.setViewMode(0);
                                        a3DViewport.setCurrentSlabThickness(aSlabThickness + aDelta);
                                        a3DViewport.setSlabThickness(aSlabThickness + aDelta);
                                    } catch (IOException anException) {
                                        itsLogger.warn("Error while updating the Slab thickness.");
                                    }
                                }
                                // redraw
                                try {
                                    // Runs whenever the limit check passed, even if the update
                                    // above logged an error, so the cross-reference lines and the
                                    // manager are always redrawn.
                                    aSeries3DWindowManager.updateAllCrossReferenceLine();
                                    aSeries3DWindowManager.repaint();
                                } catch (IOException anException) {
                                    itsLogger.warn("cannot update Slab line. ", anException);
                                }
                            }
                        }
                    } catch (IOException anException) {
                        // Any IOException from reading the slab control, viewport or thickness
                        // ends up here; it is logged at info level and no redraw happens.
                        itsLogger.info("Error while setting the slab thickness", anException);
                    }
                }
            }

            // Single viewport
            else {
                try {
                    // A single viewport uses its own current thickness as the base and its own
                    // maximum as the upper limit.
                    float aSlabThickness = aSeries3DWindow.getCurrentSlabThickness();
                    int delta = itsDeltaChange;
                    if (aSlabThickness + delta <= aSeries3DWindow.getMaximumSlabthickness()
                            && aSlabThickness + delta >= 0.0f) {
                        // setSlabMode receives the old thickness; the new value is applied
                        // afterwards through setCurrentSlabThickness and setSlabThickness.
                        aSeries3DWindow.setSlabMode(aSlabThickness, true);
                        hdrcRenderControl aRenderControl = aSeries3DWindow.getRenderControl().asHdrcRenderControl();
                        aRenderControl.setViewMode(0);
                        aSeries3DWindow.setCurrentSlabThickness(aSlabThickness + delta);
                        aSeries3DWindow.setSlabThickness(aSlabThickness + delta);
                    }
                } catch (IOException anException) {
                    itsLogger.warn("Error while setting slab thickness." + anException);
                }
            }
        } else {
            // Reached when the source does not resolve to a 3D window; nothing is changed.
            itsLogger.warn("Invalid window type.");
        }
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        // Built only on the first call, so the listener stays bound to that first source. Example:
        // step 2 gives "Increase slab thickness 2", and step -2 gives "Decrease slab thickness 2".
        if (itsMenuItem[0] == null) {
            if (itsDeltaChange > 0) itsMenuItem[0] = new JMenuItem("Increase slab thickness " + itsDeltaChange);
            else itsMenuItem[0] = new JMenuItem("Decrease slab thickness " + (-itsDeltaChange));
            itsMenuItem[0].addActionListener(createActionListenerWithSource(source));
        }
        return itsMenuItem;
    }

}
