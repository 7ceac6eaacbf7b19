/*
 * Saves the presentation steps of every study shown in an app window. getCommandWidget records the
 * content pane from its source and returns no widget, and execute depends on that stored pane. If
 * execute runs first, the null pane makes the call throw, the catch logs it, and nothing is saved.
 * For each non-null study window with a study, execute looks up that study's presentation list
 * through the study manager and saves it.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolButton;

import org.apache.log4j.Logger;

/**
 * Command for saving viewer annotations.
 */
public class SaveViewerAnnotations extends AppWindowCommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(SaveViewerAnnotations.class);
    /**
     * Set only by getCommandWidget, never by execute.
     */
    private ImageViewerContentPane itsImageViewerContentPane;

    /**
     * Constructor.
     */
    public SaveViewerAnnotations()
    {

    }

    @Override
    public ToolButton getCommandWidget(Object theRealSource)
    {
        itsImageViewerContentPane = findAppWindow(theRealSource);
        // No widget is provided; this call only captures the content pane.
        return null;
    }
    
    /*
     * (non-Javadoc) @see com.torvodor.viewer.command.Command#isAvailable()
     */
    @Override
    public boolean isAvailable()
    {
        // Availability depends on the save-annotations privilege.
        return (PreferenceManager.getInstance().hasPrivilege("vw.saveannotations"));
    }

    @Override
    public void execute(Object theSource)
    {
        savePresentation();
    }

    /**
     *Method call to save the presentation
     */
    private void savePresentation()
    {
        try
        {
            StudyWindowManager aStudyWindowManager = itsImageViewerContentPane
                    .getStudyWindowManager();
            if (aStudyWindowManager != null)
            {
                StudyWindow[] aWindows = aStudyWindowManager.getWindows();
                // The warning below fires only when getWindows returns null; an empty array logs
                // nothing.
                if (aWindows != null)
                {
                    for (StudyWindow aStudyWindow : aWindows)
                    {
                        if (aStudyWindow != null)
                        {
                            Study aStudy = aStudyWindow.getStudy();
                            if (aStudy != null)
                            {
                                // The same study manager serves every study window.
                                StudyManager aStudyManager = aStudyWindowManager
                                        .getStudyManager();
                                if (aStudyManager != null)
                                {
                                    StudyPresentationSteps aStudyPresentationList =
                                        aStudyManager
                                            .getStudyPresentationList(aStudy.getStudyInstanceUID());
                                    // Any exception here, including one from a missing
                                    // presentation list, jumps to the catch and ends the loop, so
                                    // later studies are not saved.
                                    aStudyPresentationList.saveStudyPresentation();
                                }
                            }
                        }
                    }
                }
                else
                {
                    itsLogger.warn("No study window found for saving annotation.");
                }
            }
        }
        catch (Exception theException)
        {
            // One logged error covers a failure anywhere in the loop, and studies not yet reached
            // stay unsaved.
            itsLogger.error("Error while deleting study presentation.", theException);
        }

    }
}
