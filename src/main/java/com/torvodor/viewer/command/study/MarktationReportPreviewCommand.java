/*
 * Opens a report preview window for the study in the study window found from the source, built
 * from that window's image viewer container and study.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.documentviewer.MarktationReportPreview;

public class MarktationReportPreviewCommand extends StudyWindowCommandAdapter {
    public MarktationReportPreviewCommand() {}
    
    @Override
    public void execute(final Object theSource) {
        final StudyWindow aStudyWindow = findStudyWindow(theSource);
        
        final Study aStudy = aStudyWindow.getStudy();
        
        final ImageViewerContainer imageViewerContainer = aStudyWindow.getImageViewerContainer();
        
        // A new preview is built and shown on every run, and nothing here keeps a reference to it.
        MarktationReportPreview mr = new MarktationReportPreview(imageViewerContainer,aStudy);
        mr.setVisible(true);
    }
    
    public boolean isEnabled(final StudyManager theStudyManager, final Study theStudy, final ReadOnlyImageSet theImageSet) {
        // The result is true for every study manager, study and image set, since the arguments are
        // ignored.
        return true;
    }
    
}
