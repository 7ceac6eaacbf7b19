/*
 * Runs the "Manual Slab Adjust" command: it asks ManualSlabDialog for a thickness and applies it
 * to the window. In a grouped layout it applies the thickness to both the SlabControl's active
 * viewport and the owner's 3D viewport. A negative dialog result, which is what Cancel returns,
 * changes nothing. In the grouped path the value is applied only when it does not exceed the 3D
 * viewport's maximum, and the cross reference lines are refreshed and repainted either way.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Handle the "Manual Slab Adjust" menu
 */

public class ManualSlabAdjust extends ThreeDWindowCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(ManualSlabAdjust.class);

    /**
     * Manual Slab Adjust menu item
     */
    JMenuItem[] itsMenuItem = new JMenuItem[1];

    /**
     * Controller for the SlabWindow
     */
    private SlabControl itsActiveSlabController;

    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow aSeries3DWindow =  this.findSeries3DWindow(theSource);
        if (aSeries3DWindow != null) {
              float aSlabThickness = ManualSlabDialog.showDialog(aSeries3DWindow);
              // Cancel yields -1 and fails this test, while 0 is accepted as a thickness.
              if(aSlabThickness >= 0) {
                  if (aSeries3DWindow.getIsGroupedViewPort()) {
                        SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
                        if (anOwner instanceof Series3DWindowManager) {
                            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
                            itsActiveSlabController = aSeries3DWindowManager.getSlabControl();
                            if (itsActiveSlabController != null) {
                                AbstractSeries3DWindow anActiveSlabControl = itsActiveSlabController.getActiveSlabControl();
                                Series3DWindow a3DViewport = aSeries3DWindowManager.get3DViewport();
                                if(aSeries3DWindowManager != null && a3DViewport != null) {
                                    // to cope with the full volume MIP in 3D mode
                                    if(a3DViewport.getFullVolumeMIPState()) {
                                        a3DViewport.setFullVolumeMIPState(false);
                                    }
                                    try {
                                        // With a maximum of 300, for example, 25 is applied to the
                                        // active control and the 3D viewport, while 350 is skipped
                                        // without a message and the lines are still refreshed
                                        // below.
                                        if (aSlabThickness <= a3DViewport.getMaximumSlabthickness()) {
                                            if(anActiveSlabControl != null) {
                                                anActiveSlabControl.setSlabThickness(aSlabThickness);
                                                anActiveSlabControl.setSlabMode(true);
                                            }
                                            a3DViewport.setSlabMode(true);
                                            a3DViewport.setCurrentSlabThickness(aSlabThickness);
                                            a3DViewport.setSlabThickness(aSlabThickness);
                                        }
                                    }
                                    catch (IOException anException){
                                        itsLogger.warn("Error while updating the Slab thickness.");
                                    }
                                }
                                try {
                                    // Runs whenever a slab control exists, whether or not the
                                    // thickness was applied above.
                                    aSeries3DWindowManager.updateAllCrossReferenceLine();
                                    aSeries3DWindowManager.repaint();
                                }
                                catch(IOException anException) {
                                    itsLogger.warn("cannot update Slab line. ", anException);

                                }
                            }
                        }
                    }
                  else {
                      try {
                          assert aSeries3DWindow != null;
                          // Non-grouped windows take the value in one step, setting slab mode,
                          // current thickness and slab thickness. No maximum check is made in this
                          // branch.
                          aSeries3DWindow.setSlabMode(aSlabThickness, true);
                          aSeries3DWindow.setCurrentSlabThickness(aSlabThickness);
                          aSeries3DWindow.setSlabThickness(aSlabThickness);
                      }
                      catch (IOException anException) {
                          itsLogger.warn("Error while setting slab thickness." + anException);
                      }
                  }
              }
              else {
                  itsLogger.warn("Invalid slab value");
              }
          }
          else {
              itsLogger.warn("Invalid window type." + theSource);
          }
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
         // Built once per command instance. The listener carries the raw source from the first
         // call, and execute resolves that source to a window on each run.
         if(itsMenuItem [0] == null) {
             itsMenuItem [0] = new JMenuItem("Manual Slab Adjust");
             itsMenuItem [0].addActionListener(createActionListenerWithSource(source));
         }
        return itsMenuItem;
     }

}
