/*
 * Saves breast landmarks through the first image window of a breast-landmarks series window, then
 * asks the study window manager to close the current landmarks dialog. A wrong source or a wrong
 * first-window type is logged as a warning and stops the command. The command is always enabled.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.BreastLandmarksImageWindow;
import com.torvodor.viewer.container.BreastLandmarksSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import org.apache.log4j.Logger;

public class SaveBreastLandmarks extends SeriesWindowCommandAdapter {

    private static final Logger itsLogger = Logger.getLogger(SaveBreastLandmarks.class);

    @Override
    public void execute(Object theSource) {
        if (!(theSource instanceof BreastLandmarksSeriesWindow)) {
            itsLogger.warn("The source of the request is invalid");
            return;
        }

        BreastLandmarksSeriesWindow aSeriesWindow = (BreastLandmarksSeriesWindow)theSource;
        ImageWindow anImageWindow = aSeriesWindow.getFirstImageWindow();
        if (!(anImageWindow instanceof BreastLandmarksImageWindow)) {
            itsLogger.warn("Incorrect image window");
            return;
        }

        BreastLandmarksImageWindow aBreastLandmarksImageWindow = (BreastLandmarksImageWindow)anImageWindow;
        aBreastLandmarksImageWindow.saveBreastLandmarks();

        // close the landmarks dialog once the landmarks are saved
        StudyWindowManager aStudyWindowManager = aSeriesWindow.getOwner().getOwner().getOwner();
        // The manager is reached three owner levels up, and the object two levels up is passed as
        // the dialog's owner. Closing runs only after the save call, so either early return above
        // leaves the dialog open.
        aStudyWindowManager.closeCurrentBreastLandmarksDialog(aSeriesWindow.getOwner().getOwner());

    }

    @Override
    public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet) {

        // Returns true for any study and image set, even null ones, since none of the arguments is
        // read.
        return true;
    }
    
}
