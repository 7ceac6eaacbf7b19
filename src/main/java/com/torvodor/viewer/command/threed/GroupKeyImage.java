/*
 * Saves a group key image of a 3D window by handing the window to ThreeDGroupKeyImageCreator. The
 * command is available only to users with the key-image viewing privilege. It is supported only
 * when the study's locator is not a file URL, and that check gates both the menu item's enabled
 * state and each execution. execute accepts either a Series3DWindowManager, using its 3D viewport,
 * or any source that findSeries3DWindow can resolve.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.fovia.hdrc.hdrcRenderControl;

import java.io.FileNotFoundException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Creates a group key image from a 3D window.
 *
 */
public class GroupKeyImage extends ThreeDWindowCommandAdapter {

    private static Logger m_logger = Logger.getLogger(GroupKeyImage.class);

    public void execute(Object theSource) {

        // A window manager source is resolved to its 3D viewport instead of through
        // findSeries3DWindow. A null viewport skips the command without logging.
        if ( theSource instanceof Series3DWindowManager ) {
            AbstractSeries3DWindow aWindow = ((Series3DWindowManager)theSource).get3DViewport();
            if ( aWindow != null )
                if ( isSupported(aWindow.getStudyManager(), aWindow.getImageSet().getStudy(), aWindow.getImageSet(), -1) )
                    saveGroupKeyImage(aWindow);
                else
                    itsLogger.warn("GroupKeyImage: Unsupported operation.");
        }

        else {
            AbstractSeries3DWindow aWindow = findSeries3DWindow(theSource);
            if ( aWindow != null )
                if ( isSupported(aWindow.getStudyManager(), aWindow.getImageSet().getStudy(), aWindow.getImageSet(), -1) )
                    saveGroupKeyImage(aWindow);
                else
                    itsLogger.warn("GroupKeyImage: Unsupported operation.");
        }
    }
    
    /**
     * Any exception raised while building or running the creator is logged and swallowed, so a
     * failed save does not propagate to the menu action.
     */
    private void saveGroupKeyImage(AbstractSeries3DWindow aWindow) {
        if ( aWindow != null) {
            try {
                ThreeDGroupKeyImageCreator aThreeDGroupKeyImageCreator = new ThreeDGroupKeyImageCreator(aWindow);
                if (aThreeDGroupKeyImageCreator != null)
                    aThreeDGroupKeyImageCreator.execute();
            } catch (FileNotFoundException anException) { 
                m_logger.error("Unable to create the group key image ",anException);
            } catch (Exception anException) { 
                m_logger.error("Unable to create the group key image ",anException);
                }
        }
    }
    public JMenuItem [] getMenuItem(Object source) { 
    	
        AbstractSeries3DWindow aWindow = findSeries3DWindow(source);
        hdrcRenderControl renderControl = aWindow.getRenderControl().asHdrcRenderControl();
        JMenuItem [] m_menuItem = new JMenuItem[1];
        m_menuItem[0] = new JMenuItem("Group Key Image");
        try {
            // If isSupported throws, the exception is only logged and the item keeps its default
            // enabled state.
            m_menuItem[0].setEnabled( isSupported(aWindow.getStudyManager(), aWindow.getImageSet().getStudy(), aWindow.getImageSet(), -1) );
        } 
        catch (Throwable theException) {
            itsLogger.info("Exception occured while checking isSupported() property", theException);
        }
        // The window's hdrc render control, not the window itself, is registered as the action
        // source.
        m_menuItem[0].addActionListener(createActionListenerWithSource(renderControl));
        
        return m_menuItem; 
    }
    
    public boolean isAvailable() {
		// Availability depends only on the user's vw.canviewkimage privilege, not on any window.
		return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
	}
    /**
     * Support is decided by the study's locator, looked up by study instance UID: a file URL
     * locator makes the command unsupported.
     */
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {

        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }

}
