/*
 * Closes the breast landmarks dialog that belongs to a breast landmarks series window. The source
 * passed in is checked directly rather than resolved. Both it and its first image window must be
 * the breast landmarks types; otherwise a warning is logged and nothing happens. The study window
 * manager is reached three owners up, and it closes the dialog for the owner two levels up.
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

public class CloseBreastLandmarksWindow extends SeriesWindowCommandAdapter {

    //############### PRIVATE MEMBERS #############################################################
    private static final Logger itsLogger = Logger.getLogger(SaveBreastLandmarks.class);
    //############### METHODS #####################################################################

    public void execute(Object theSource) {
        // Only a BreastLandmarksSeriesWindow is accepted as the source itself, with no lookup
        // through findSeriesWindow.
        if (!(theSource instanceof BreastLandmarksSeriesWindow)) {
            itsLogger.warn("The source of the request is invalid");
            return;
        }

        BreastLandmarksSeriesWindow seriesWindow = (BreastLandmarksSeriesWindow) theSource;
        ImageWindow imageWindow = seriesWindow.getFirstImageWindow();
        // A series window whose first image window is not a BreastLandmarksImageWindow is rejected
        // as well.
        if (!(imageWindow instanceof BreastLandmarksImageWindow)) {
            itsLogger.warn("Incorrect image window");
            return;
        }

        StudyWindowManager studyWindowManager = seriesWindow.getOwner().getOwner().getOwner();
        studyWindowManager.closeCurrentBreastLandmarksDialog(seriesWindow.getOwner().getOwner());
    }

    /**
     * Always enabled, whatever study or image set is given.
     */
    public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet) {
        return true;
    }
}
