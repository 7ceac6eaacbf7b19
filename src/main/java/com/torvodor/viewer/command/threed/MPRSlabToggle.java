/*
 * Toggles slab rendering either for a 3D window or, in a grouped layout, for the active viewport
 * of the owner's SlabControl. It also keeps the matching MPR viewport's link to the 3D view in
 * step with the slab state. execute chooses the path: a Series3DWindow toggles itself through
 * toggle3DViewPortSlabThickness, while any other grouped window goes through toggleGroupSlab and
 * then refreshes the slab lines and repaints. Turning slab mode off resets the thickness; turning
 * it on copies the stored slab thickness into the current one. The check-box menu item is built
 * once and reused for every later request.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * MPRSlabToggle class is used to enable/disable the slab mode in 3D view.
 * This class is designed as command handler.
 */
public class MPRSlabToggle extends ThreeDWindowCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(MPRSlabToggle.class);
    /**
     * Hold a reference to the top level menu item
     */
    private JMenuItem[] itsTopLevelMenu = null;

    /**
     * Whether the full volume is shown when slab mode is turned off
     */
    private static  boolean SHOW_FULL_VOLUME = true;

    @Override
    public void keyPressed(KeyEvent e) {
        // The superclass handles the key first, and the event is then marked consumed so later
        // handlers that honour consumption skip it.
        super.keyPressed(e);
        e.consume();
    }

    /**
     * method for toggle slab mode in 3d window or group
     * If group, apply this to active 3d window.
     * @param source the window where the command will affect
     */
    @Override
    public void execute(Object source) {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);
        if (aSeries3DWindow != null) {
            SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
            // Any Series3DWindow toggles itself, grouped or not. A window of another type that is
            // not grouped falls through both branches, and nothing changes.
            if (aSeries3DWindow instanceof Series3DWindow) {
                toggle3DViewPortSlabThickness(aSeries3DWindow);
            } else {//the window in group
                if (aSeries3DWindow.getIsGroupedViewPort() && (anOwner instanceof Series3DWindowManager)) {
                    Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
                    SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
                    if (aSlabControl != null) {
                        // The active viewport may be null; toggleGroupSlab then changes nothing,
                        // but the lines below are still refreshed.
                        AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                        toggleGroupSlab(aSeries3DWindowManager, anActiveSlabControl);
                        try {
                            // Slab lines are rebuilt and the manager repainted after every grouped
                            // toggle, including one that changed nothing.
                            aSeries3DWindowManager.updateAllMPRSlabeLine();
                            aSeries3DWindowManager.repaint();
                        } catch (IOException anException) {
                            itsLogger.warn("Error while updating the cross reference lines." + anException.getMessage(), anException);
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggle the on/off slab mode in 3D window.
     *
     * @param aSeries3DWindow is the viewport to be operated.
     */
    private void toggle3DViewPortSlabThickness(AbstractSeries3DWindow aSeries3DWindow) {
        RENDER_PARAMS aRenderParams = aSeries3DWindow.getRenderParams();
        // The mode is flipped first, so the check below reads the new state: a window that was in
        // slab mode is now off and takes the reset branch.
        aSeries3DWindow.setSlabMode(aSeries3DWindow.getSlabThickness(), !aSeries3DWindow.getSlabMode());
        if (!aSeries3DWindow.getSlabMode()) {
           try {
               // Leaving slab mode unlinks the matching MPR viewport from the 3D view; the branch
               // that enters slab mode relinks it.
               if (aSeries3DWindow.getIsGroupedViewPort()) {
                   SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
                   if (anOwner instanceof Series3DWindowManager) {
                       AbstractSeries3DWindow aMatchingMPRViewport = ((Series3DWindowManager) anOwner).getMatchingMPRViewport();
                       aMatchingMPRViewport.linkToThreeD(false);
                   }
               }
               RenderControl aRenderControl = aSeries3DWindow.getRenderControl();
               aRenderControl.asHdrcRenderControl().setViewMode(1);
               // Mask and flags are both set to 64 when slab mode is left, and to 32 in the branch
               // that enters it.
               aRenderParams.FlagsMask = 64;
               aRenderParams.Flags = 64;
               int aRenderType = aRenderParams.getRenderType();
               // Render types 128 and 256 get their thickness set directly on the render
               // parameters. Every other type uses the window's own reset, and the cast to
               // Series3DWindow holds because execute only reaches this method for Series3DWindow
               // instances.
               if (aRenderType != 128 && aRenderType != 256) {
                   ((Series3DWindow) aSeries3DWindow).resetSlabThickness(SHOW_FULL_VOLUME);
               } else {
                   // SHOW_FULL_VOLUME is never reassigned in this class, so the 4000 thickness is
                   // the branch taken; the DICOM slice thickness is the alternative.
                   if (SHOW_FULL_VOLUME) {
                       aRenderParams.setSlabThickness(4000.0F);
                   } else {
                       aRenderParams.setSlabThickness((float) aSeries3DWindow.getDICOMSliceThickness());
                   }
                   // Pushes the edited parameters, including the flag change above, to the render
                   // control.
                   aRenderControl.setHdrcRenderParams(aRenderParams);
               }
           } catch (IOException anException) {
               itsLogger.warn("Error while resetting the maximum slab thickness", anException);
           }
       } else {
           try {
               RenderControl aRenderControl = aSeries3DWindow.getRenderControl();
               // The stored slab thickness becomes the current one before the view mode switches,
               // so the slab returns at its last thickness.
               aSeries3DWindow.setCurrentSlabThickness(aSeries3DWindow.getSlabThickness());
               aRenderControl.asHdrcRenderControl().setViewMode(0);
               aRenderParams.FlagsMask = 32;
               aRenderParams.Flags = 32;
               aRenderControl.setHdrcRenderParams(aRenderParams);
               if (aSeries3DWindow.getIsGroupedViewPort()) {
                   SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
                   if (anOwner instanceof Series3DWindowManager) {
                       AbstractSeries3DWindow aMatchingMPRViewport = ((Series3DWindowManager) anOwner).getMatchingMPRViewport();
                       aMatchingMPRViewport.linkToThreeD(true);
                   }
               }
           } catch (IOException anException) {
               itsLogger.warn("Error while setting the slab thickness", anException);
           }
       }
    }

    /**
     *
     * @param theSeries3DWindowManager a reference of Series3DWindowManager
     * @param theActiveSlabControl the viewport to be operated.
     */
    private void toggleGroupSlab(Series3DWindowManager theSeries3DWindowManager, AbstractSeries3DWindow theActiveSlabControl) {

        // Null when there is no active control. The instanceof test below is false for null, so
        // getRenderType is only called on a real control.
        RENDER_PARAMS aRenderParams = theActiveSlabControl != null ? theActiveSlabControl.getRenderParams() : null;
        // reseting the slab thickness.
        if (theActiveSlabControl instanceof Series3DWindow && theActiveSlabControl.getSlabMode()) {
            int aRenderType = aRenderParams.getRenderType();
            // For render types other than 128 and 256, an active Series3DWindow in slab mode first
            // has its own thickness reset. A failure here is logged at info level and the toggle
            // continues.
            if (aRenderType != 128 && aRenderType != 256) {
                try {
                    ((Series3DWindow) theActiveSlabControl).resetSlabThickness(SHOW_FULL_VOLUME);
                } catch (IOException anException) {
                    itsLogger.info("Error while reseting the Slab Thickness." + anException);
                }
            }
        }
        if (theActiveSlabControl != null) {
            // If slab mode is on, the MPR viewport is unlinked when linked, the 3D viewport goes
            // back to full thickness and slab mode is switched off. If it is off, the control's
            // thickness is copied to the 3D viewport, the MPR viewport is linked and slab mode is
            // switched on.
            if (theActiveSlabControl.getSlabMode()) {
                try {
                    Series3DWindow a3DViewport = theSeries3DWindowManager.get3DViewport();
                    // The link state is tested first, so the MPR viewport is unlinked only when it
                    // is currently linked; the other branch links only when it is unlinked.
                    if (a3DViewport.isLinkTo3D()) {
                        AbstractSeries3DWindow aMatchingMPRViewport = theSeries3DWindowManager.getMatchingMPRViewport();
                        aMatchingMPRViewport.linkToThreeD(false);
                    }
                    a3DViewport.resetSlabThickness(true);
                }
                catch (IOException anException) {
                    itsLogger.warn("Error while setting the slab thickness", anException);
                }
                // This is outside the try, so slab mode turns off even when resetting the 3D
                // viewport failed.
                theActiveSlabControl.setSlabMode(theActiveSlabControl.getSlabThickness(), false);
            }
            else {
                try {
                    Series3DWindow a3DViewport = theSeries3DWindowManager.get3DViewport();
                    // The 3D viewport adopts the active control's thickness; a control holding 10
                    // makes 10 the 3D viewport's current thickness.
                    a3DViewport.setCurrentSlabThickness(theActiveSlabControl.getSlabThickness());
                    if(!a3DViewport.isLinkTo3D()) {
                        AbstractSeries3DWindow aMatchingMPRViewport = theSeries3DWindowManager.getMatchingMPRViewport();
                        aMatchingMPRViewport.linkToThreeD(true);
                    }
                }
                catch (IOException anException) {
                    // The failure is logged without its cause, and slab mode is still turned on
                    // below.
                    itsLogger.warn("Error while setting the slab thickness");
                }
                // This turns the active control's own slab mode on.
                theActiveSlabControl.setSlabMode(theActiveSlabControl.getSlabThickness(), true);
            }
        }
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        // The menu is built only on the first call, so its listener stays bound to that call's
        // window. Its check mark also reflects slab mode only as it was then, and later sources
        // are not used.
        if (itsTopLevelMenu == null) {
            createMenu(findSeries3DWindow(source));
        }
        return itsTopLevelMenu;
    }


    private void createMenu(AbstractSeries3DWindow theSeries3DWindow) {

        if (itsTopLevelMenu == null) {
            // The array object is a JCheckBoxMenuItem[] held through a JMenuItem[] field, so
            // storing a plain JMenuItem in it would throw ArrayStoreException.
            itsTopLevelMenu = new JCheckBoxMenuItem[1];
            itsTopLevelMenu[0] = new JCheckBoxMenuItem("Toggle Slab Mode");
            if (itsTopLevelMenu[0] != null) {
                itsTopLevelMenu[0].addActionListener(createActionListenerWithSource(theSeries3DWindow));
                // With no window or no suitable owner, the item still gets its listener, but its
                // check state is not initialised and a warning is logged.
                SeriesWindowManager aOwner = theSeries3DWindow != null ? theSeries3DWindow.getOwner() : null;
                if (aOwner instanceof Series3DWindowManager) {
                    Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) aOwner;
                    SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
                    if (aSlabControl != null) {
                        AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                        if (anActiveSlabControl != null) {
                            itsTopLevelMenu[0].setEnabled(true);
                            // The check mark mirrors the active control's slab mode at creation
                            // time.
                            itsTopLevelMenu[0].setSelected(anActiveSlabControl.getSlabMode());
                        } else {
                            itsLogger.warn("No valid Active slab control present.");
                        }
                    } else {
                        itsLogger.warn("No valid slab control present.");
                    }
                } else {
                    itsLogger.warn("Owner not an instance of series3DWindowManager.");
                }
            }
        }
    }
}
