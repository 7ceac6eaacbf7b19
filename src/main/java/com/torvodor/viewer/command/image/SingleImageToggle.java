/*
 * Switches the container that owns the clicked image window between a single-image 1x1 layout and
 * its other layout, and does nothing when that window has no image model loaded.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.DragAndDropContainer;

import org.apache.log4j.Logger;

public class SingleImageToggle extends ImageWindowCommandAdapter {
    private static Logger m_logger = Logger.getLogger(SingleImageToggle.class);
    private CommandAdapter m_doubleClickCommand;
    
    public SingleImageToggle() {
    }
    
    /**
     * Toggles the owning container between 1x1 layout and its previous layout.
     */
    @Override
    public void execute(Object source) {
       DragAndDropContainer imageContainer = findImageWindow(source).getOwner();
       if (findImageWindow(source).getImageModel() != null){
         // The mode flag passed is the inverse of the container's current mode, so repeated
         // executions alternate between the two layouts.
         imageContainer.set1x1LayoutMode(findImageWindow(source),!imageContainer.isIn1x1LayoutMode());
       }
    }
}
