/*
 * On a double click, flips the owning container of the source's 3D window between 1x1 layout for
 * that window and its previous layout, then re-renders the window. When the owner is a
 * Series3DWindowManager, it also refreshes its cross reference and MPR slab lines. Failures are
 * logged.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.DragAndDropContainer;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class implements  double click .
 * When double click is being pressed the current window will become 1X1.
 * 
 * 
 */

public class DoubleClickAction extends ThreeDWindowCommandAdapter {
    private static Logger itsLogger = Logger.getLogger(DoubleClickAction.class);
    /** 
    *  Call back method that is called when the Double click action is received
    *  
    **/
    @Override
    public void execute(Object theSource) {
        
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow( theSource );
        if ( series3DWindow != null )  {
            DragAndDropContainer seriesContainer = series3DWindow.getOwner();
            if ( seriesContainer != null ) {
                // The negated current mode means a double click in 1x1 layout leaves it, and a
                // double click elsewhere enters it with this window.
                seriesContainer.set1x1LayoutMode( series3DWindow, !seriesContainer.isIn1x1LayoutMode() );
                series3DWindow.updateRenderWindow();
                SeriesWindowManager anOwner = series3DWindow.getOwner();
                // Only Series3DWindowManager has the line update methods, so other owners skip
                // them.
                if(anOwner instanceof Series3DWindowManager)
                {
                    // If the cross reference update throws, the slab line update is skipped.
                    try
                    {
                        ((Series3DWindowManager)anOwner).updateAllCrossReferenceLine();
                        ((Series3DWindowManager)anOwner).updateAllMPRSlabeLine();
                    }
                    catch (IOException theException )
                    {
                        itsLogger.error("Error while updating the cross reference and MPR sllab lins ",theException);
                    }
                }
            }
            else
            {
                itsLogger.error("Unable to update the layouts.Invalid containers found.");
            }
        }
        else
        {
            itsLogger.error("Unable to update the layouts.Invalid containers found.");
        }

    }
}
