package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * This class is the Command attached to a menu item for toggling the full MIP volume
 * in the 3dWindows.
 */
public class OpenFullVolumeMIP extends ThreeDWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger(OpenFullVolumeMIP.class);

    /** Execution method
     *  The parameter theSource is used to find the 3d window the action applies to.
     */
    @Override
    public void execute(Object theSource)
    {
        AbstractSeries3DWindow aWindow = findSeries3DWindow(theSource);
        // Acts only on a Series3DWindow. A null result from findSeries3DWindow or any other window
        // type leaves execute doing nothing.
        if (aWindow instanceof Series3DWindow)
        {
            //toggle mode
            boolean fullVolumeMode = false;
            if(aWindow instanceof Series3DWindow)
            {
                Series3DWindow aSeries3DWindow = (Series3DWindow) aWindow;
                // Writes back the negation of the current state, so each invocation flips
                // full-volume MIP on or off.
                fullVolumeMode = !aSeries3DWindow.getFullVolumeMIPState();
                aSeries3DWindow.setFullVolumeMIPState(fullVolumeMode);
            }
        }
    }

    /** Retrieve the menu item which should be included in the menu.
    *  The array element stays null if no 3d window is found.
    *  @param theSource the source used to find the 3d window
    */
    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {

        AbstractSeries3DWindow aWindow = findSeries3DWindow(theSource);
        // The array always has length one. Its element stays null unless the source resolves to a
        // Series3DWindow, so callers must handle a null entry.
        JMenuItem[] m_menuItem = new JCheckBoxMenuItem[1];

        if (aWindow instanceof Series3DWindow)
        {
            m_menuItem[0] = new JCheckBoxMenuItem("Show Full MIP Volume");
            m_menuItem[0].setEnabled(true);
            // The listener carries the found window as its source, so execute resolves the same
            // window later.
            m_menuItem[0].addActionListener(createActionListenerWithSource(aWindow));

            if(aWindow instanceof Series3DWindow)
            {
                Series3DWindow aSeries3DWindow = (Series3DWindow) aWindow;
                // The tick mirrors the window's current state, so it shows what the next click
                // will turn off.
                m_menuItem[0].setSelected(aSeries3DWindow.getFullVolumeMIPState());
            }
            else
            {
               itsLogger.warn("getMenuItem: unknown initial state");
            }
            
        }

        return m_menuItem;
    }   
    
}
