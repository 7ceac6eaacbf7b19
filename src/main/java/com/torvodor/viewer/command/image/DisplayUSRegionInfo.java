/*
 * Shows details of the active ultrasound region for the image window resolved from the command
 * source, and offers a menu item only when US regions are visible and a region is active.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.presentation.usregions.USRegionsUtility;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;

import javax.swing.JMenuItem;

public class DisplayUSRegionInfo extends ImageWindowCommandAdapter {

    public DisplayUSRegionInfo() {
    }

    public void execute(Object theSource) {
        ImageWindow imageWindow = findImageWindow(theSource);
        
        if (imageWindow != null) {
        	USRegionsUtility.displayUSRegionInfo(imageWindow);
        }
    }

    public JMenuItem[] getMenuItem(Object theSource) {
        ImageWindow imageWindow = findImageWindow(theSource);
        if (imageWindow != null && imageWindow.isUSRegionsVisible() == true &&
        	AnnotationEdit.getActiveUSRegion() != null) {
            // Once built, the item stays in the array and is returned on later calls whether or
            // not the conditions above still hold.
            if (itsMenuItem[0] == null) {
            	itsMenuItem[0] = new JMenuItem("Display US Region Info...");
            	itsMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
            	itsMenuItem[0].setEnabled(true);
            }
        }

        return itsMenuItem;
    }

    private JMenuItem[] itsMenuItem = new JMenuItem[1];
}
