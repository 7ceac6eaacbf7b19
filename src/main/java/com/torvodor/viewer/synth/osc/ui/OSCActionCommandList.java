package com.torvodor.viewer.synth.osc.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Class is used to hold the list of OSC actions for each study summary. 
 * 
 */
public class OSCActionCommandList extends ArrayList<OSCActionCommand> {

    private static final long serialVersionUID = 1L;

    /**
     * Contructor for this class.
     */
    public OSCActionCommandList() {
        super(10);
    }
   
    /**
     * Checks wether the given point is lies under any of the action command UI controls
     * in the list or not. If given point is under any of the command's action UI control,
     * then this function will return true, otherwise false.
     * 
     * @param : theCelRectLoc - Table cell location
     * @param : theCurrentPoint - Location of the current user interaction point.
     * @return : boolean - True, if given point is under any action UI 
     * Other wise - false
     */
    public boolean isUnderMouseCursor(Point theCelRectLoc, Point theCurrentPoint) {
        // The hit area starts as an empty rectangle at the cell location and grows with each
        // visible command. Hidden commands are skipped.
        Rectangle aRect = new Rectangle(theCelRectLoc);
        OSCActionCommand anActionCommand;
        int aSize = size();
        for (int anIndex = 0; anIndex < aSize; anIndex++) {
            anActionCommand = get(anIndex);
            if (anActionCommand.isVisible()) {
                if (anActionCommand.isEnabled()) {
                    Rectangle aBounds = anActionCommand.getUIBounds();
                    // For example, a cell at (100,50) with a 25x25 enabled first button gives
                    // (100,50,26,25), so a click at (110,60) is a hit.
                    aRect.height += aBounds.height;
                    aRect.width += (aBounds.width + 1);
                    if (aRect.contains(theCurrentPoint)) {
                        return true;
                    }
                } else {
                    Rectangle aBounds = anActionCommand.getUIBounds();
                    // A disabled button never counts as a hit. It only moves the origin past
                    // itself and enlarges the area.
                    aRect.x += aRect.width;
                    aRect.y = theCelRectLoc.y;
                    aRect.height += aBounds.height;
                    aRect.width += aBounds.width;
                }
            }
        }
        return false;
    }
}
