/*
 * Command that opens a separate, not in-place 3D window copying the source window's render type,
 * MPR flag and base orientation, using DisplaySingle3dWindow as the template-driven opener.
 * getMenuItem records the window the menu item acts on, and the no-argument isAvailable checks
 * that window. Both availability checks exclude SeriesMprFusionWindow sources.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.series.DisplaySingle3dWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;

import javax.swing.JMenuItem;

/**
 * Opens a floating MPR or VR window.
 *
 */
public class CloneWindow extends ThreeDWindowCommandAdapter {

	/**
	 * The 3D Window being cloned
	 */
    private AbstractSeries3DWindow itsSeries3DWindow;
   
    /**
     * A one-element array reused across calls. Each getMenuItem call puts a new item with a new
     * listener in it.
     */
    private JMenuItem[] m_menuItem = new JMenuItem[1];
    
    @Override
	public JMenuItem[] getMenuItem(Object source) {
		itsSeries3DWindow = findSeries3DWindow(source);
		m_menuItem[0] = new JMenuItem("CloneWindow");
		m_menuItem[0].addActionListener(createActionListenerWithSource(itsSeries3DWindow));    	
		return m_menuItem;
	}

    
    /**
     * Fusion windows do not support the clone operation.
     */
    @Override
    public boolean isAvailable(Object source) {
        return !(source instanceof SeriesMprFusionWindow);
    }//end isAvailable() method
    
    @Override
    public boolean isAvailable() {
        // Before getMenuItem has run, the field is null. instanceof is then false, so this returns
        // true.
        return !(itsSeries3DWindow instanceof SeriesMprFusionWindow);
    }//end isAvailable() method
    
    

    @Override
    public void execute(Object theSource) {

        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

        boolean aIsMPR = false;
        // Any window that is not a SeriesMPRWindow is passed on with the MPR flag false.
        if (aSeries3DWindow instanceof SeriesMPRWindow) {
            aIsMPR = true;
        }
        int aRenderType = aSeries3DWindow.getRenderParams().getRenderType();

        DisplaySingle3dWindow aDisplayFloating3dWindow = new DisplaySingle3dWindow();
        aDisplayFloating3dWindow.setInPlace(false);
        aDisplayFloating3dWindow.setTemplateWindow(aSeries3DWindow);
        aDisplayFloating3dWindow.setRenderType(aRenderType);
        aDisplayFloating3dWindow.setIsMPR(aIsMPR);
        aDisplayFloating3dWindow.setBaseOrientation(aSeries3DWindow.getBaseOrientation());

        // The source window is passed as the command source, as well as being set as the template.
        aDisplayFloating3dWindow.execute(aSeries3DWindow);

    }//end execute() method

}//end CloneWindow class
