/*
 * Offers a menu item that opens the MPR movie recorder dialog for a 3D window. getMenuItem
 * disables the item while the window already has a movie controller, and otherwise enables it
 * according to isSupported. execute repeats both checks before calling
 * MPRMovieRecorderDialog.showDialog. The dialog therefore opens only when no controller exists and
 * the study is not loaded from a file URL.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import javax.swing.JMenuItem;

/**
 * Handles command from menu item for the MPR Movie recording.
 * 
 */
public class MPRMovieRecorderMenu extends ThreeDWindowCommandAdapter {
    /**
     * 
     * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#getMenuItem(Object)
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        AbstractSeries3DWindow aWindow = findSeries3DWindow(theSource);
        JMenuItem[] itsMenuItem = new JMenuItem[1];

        itsMenuItem[0] = new JMenuItem("Record MPR Movie");
        // An existing movie controller disables the item, so a second recorder cannot be opened
        // from it.
        if (!(aWindow.getMovieController() == null)) {
            itsMenuItem[0].setEnabled(false);
        } else {
            try {
                itsMenuItem[0].setEnabled(isSupported(aWindow.getStudyManager(), aWindow.getImageSet().getStudy(),
                        aWindow.getImageSet(), -1));
            } catch (Throwable theException) {
                itsLogger.warn("Exception occured while checking isSupported() property", theException);
            }
        }
        itsMenuItem[0].addActionListener(createActionListenerWithSource(aWindow));

        return itsMenuItem;
    }

    /**
     * Determines if this command is supported, i.e. the study is not loaded
     * from a file URL.
     */
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet,
            int theElementIndex) {
        // Only the study locator, looked up by study instance UID, decides the result; the image
        // set and element index are ignored.
        return (!theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL());
    }

    /**
     * 
     * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#execute(Object)
     */
    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow aWindow = findSeries3DWindow(theSource);

        if (null == aWindow.getMovieController()) { // no movie recorder dialog is open
            if (isSupported(aWindow.getStudyManager(), aWindow.getImageSet().getStudy(),
                    aWindow.getImageSet(), -1)) {
                MPRMovieRecorderDialog.showDialog(aWindow);
            } else {
                // An unsupported study only produces a log warning; nothing is shown to the user.
                itsLogger.warn("MovieRecorderMenu: Unsupported operation.");
            }

        }
    }

}
