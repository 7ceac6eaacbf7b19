package com.torvodor.viewer.ui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Tool bar UI that keeps the floating location of the tool bar within the screen.
 */
public class ToolBarBasicUI extends BasicToolBarUI {

    @Override
	public void setFloatingLocation(int theX, int theY) {

    	// Locations outside the screen are reset to the origin
    	Dimension aScreenSize = Toolkit.getDefaultToolkit().getScreenSize();

    	// Accepts 0 <= x < width and 0 < y <= height. On a 1920x1080 screen, (100, 0) becomes (0,
    	// 0).
    	if(((aScreenSize.height >= theY) && (theY > 0))
    			&& (aScreenSize.width > theX) && (theX >= 0)) {
    		super.setFloatingLocation(theX, theY);
    	} else {
    		super.setFloatingLocation(0, 0);
    	}
	}

}
