/*
 * Toggles DICOM overlay visibility. A Series3DWindowManager source flips its manager-wide flag;
 * any other source flips the flag of the 3D window found from it. The menu entry is a checkbox
 * that shows that window's current state and runs this command on the window.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class DICOMOverlayToggle extends ThreeDWindowCommandAdapter
{

    @Override
    public JMenuItem[] getMenuItem( Object source )
    {
        // When no 3D window is found, the checkbox is returned unchecked and without an action
        // listener.
        JMenuItem[] menuItems = new JMenuItem[1];
        menuItems[0] = new JCheckBoxMenuItem( "Show DICOM Overlay" );
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow( source );
        if ( series3DWindow != null )
        {
            menuItems[0].setSelected( series3DWindow.isDICOMOverlayVisible() );
            menuItems[0].addActionListener( createActionListenerWithSource( series3DWindow ) );
        }
        return menuItems;
    }

    @Override
    public void execute(Object theSource) {
        // The instanceof test already fails for null, so a null source goes to the window lookup.
        if ( theSource != null && theSource instanceof Series3DWindowManager )
        {
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)theSource;
            aSeries3DWindowManager.setDicomOverLayVisibility(!aSeries3DWindowManager.isDicomOverLayVisibile());
        }
        else
        {
            AbstractSeries3DWindow series3DWindow = findSeries3DWindow( theSource );
            if ( series3DWindow != null )
            {
                series3DWindow.setDICOMOverlayVisible( !series3DWindow.isDICOMOverlayVisible() );
            }
        }
    }
    @Override
    public boolean hasToggleState() {
        return true;
    }
}
