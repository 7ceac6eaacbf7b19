/*
 * Asks the user to confirm, then saves presentation state for a QC study container. The container
 * comes from the constructor or, on the first execute, from the source's app window, and is then
 * kept for later runs. Before prompting, execute checks whether the user may edit and save
 * annotations for the study behind the first study window's modifiable series window. If not, it
 * shows a warning and returns; if so, it saves through updateGlobalStudyIPS only when the user
 * picks the first option.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.QCStudyWindowManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.util.AnnotationUtils;

import javax.swing.JOptionPane;

public class SavePresentationChanges extends AppWindowCommandAdapter
{
    /**
     * Once set, reused by every later execute even if the source changes.
     */
    private StudyWindowManager itsStudyContainer;

    /**
     * Refreshed on each execute and used as the parent of both dialogs.
     */
    private ImageViewerContentPane itsImageViewerContentPane;

    /**
     * Constructor that takes a study container. The source of the menu item may be another
     * window, so the study container is stored.
     * 
     * @param container
     *            the study container
     */
    public SavePresentationChanges(StudyWindowManager container)
    {
        itsStudyContainer = container;
    }

    public SavePresentationChanges()
    {
        this(null);
    }

    @Override
    public void execute(Object theSource)
    {
        itsImageViewerContentPane = findAppWindow(theSource);
        if (itsStudyContainer == null)
        {
            itsStudyContainer = itsImageViewerContentPane.getStudyWindowManager();
        }

        // The study container must be a QCStudyWindowManager, and its first study window must have
        // a QCSeriesWindowManager, or these casts throw.
        QCStudyWindowManager aStudyWindowManager = (QCStudyWindowManager) itsStudyContainer;
        // Only the first study window's series manager is consulted to find the study.
        QCSeriesWindowManager qcSeriesWindowMngr = (QCSeriesWindowManager) aStudyWindowManager
                .getWindows()[0].getSeriesWindowManager();
        // Check if user has rights to save annotations.
        Study study = qcSeriesWindowMngr.getModifiableSeriesWindow().getImageSet().getStudy();
        if (!AnnotationUtils.userCanEditAndSaveAnnotations(aStudyWindowManager.getStudyManager(),
                study.getStudyInstanceUID()))
        {
            String aPromptWindowTitle = "Save Presentation";
            String aPromptDialogue = "Presentation state will not be saved!";

            // A single "OK" button; the dialog's result is not used.
            String[] anOptions = new String[] { "OK" };
            JOptionPane.showOptionDialog(itsImageViewerContentPane, aPromptDialogue
                    , aPromptWindowTitle, JOptionPane.YES_NO_OPTION
                    , JOptionPane.WARNING_MESSAGE, null, anOptions, anOptions[0]);

            return;
        }

        String aPromptWindowTitle = "Confirm to save Presentation";
        String aPromptDialogue = "Do you want to save the Presentation changes?";
        final String[] anOptions = new String[] { "Save Presentations", "Cancel" };
        int aResult = JOptionPane.showOptionDialog(itsImageViewerContentPane, aPromptDialogue
                , aPromptWindowTitle, JOptionPane.YES_NO_OPTION
                ,JOptionPane.QUESTION_MESSAGE, null, anOptions, anOptions[0]);
        // showOptionDialog returns the index of the chosen option, so "Save Presentations" (index
        // 0) equals YES_OPTION. "Cancel" (1) or closing the dialog (CLOSED_OPTION, -1) saves
        // nothing.
        if (aResult == JOptionPane.YES_OPTION)
        {
            aStudyWindowManager.updateGlobalStudyIPS();
        }

    }

}
