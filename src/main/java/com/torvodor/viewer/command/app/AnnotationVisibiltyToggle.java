package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

import org.apache.log4j.Logger;

/**
 * Cycles the annotation display from the primary study window's state: hidden goes to visible
 * markers, markers go to full annotation, and full annotation goes to hidden markers. Every docked
 * and floating window is forced to follow.
 */
public class AnnotationVisibiltyToggle extends AppWindowCommandAdapter
{
    // **********************************************************************
    // Private Constants
    // **********************************************************************
    private static final Logger itsLogger = Logger.getLogger(AnnotationVisibiltyToggle.class);

    // **********************************************************************
    // Member variables
    // **********************************************************************
    private StudyWindowManager itsStudyContainer;

    /**
     * Constructor.
     * 
     * @param theContainer
     *            The StudyWindowManager associated with this command.
     */
    public AnnotationVisibiltyToggle(StudyWindowManager theContainer)
    {
        itsStudyContainer = theContainer;
    }

    /**
     * Constructor.
     */
    public AnnotationVisibiltyToggle()
    {
        this(null);
    }

    /**
     * Execute the command.
     * 
     * @param theSource
     *            An argument specific to this command. This may be a
     *            JComponent, a StudyWindowManager, a StudyWindow, etc.
     */
    public void execute(Object theSource)
    {
        ImageViewerContentPane anAppWindow = findAppWindow(theSource);
        // The manager is looked up from the app window only on the first run and then kept in the
        // field. Later runs reuse it whatever source they get.
        if (itsStudyContainer == null)
        {
            itsStudyContainer = anAppWindow.getStudyWindowManager();
        }

        if (itsStudyContainer == null)
        {
            // An error with invalid container
            itsLogger.error("No valid StudyWindowManager for AnnotationVisibiltyToggle command"); //$NON-NLS-1$
            return;
        }

        StudyWindow aPrimaryStudyWindow = itsStudyContainer.getPrimaryStudyWindow();
        if (aPrimaryStudyWindow == null)
        {
            itsLogger.error("No valid primary study window for AnnotationVisibiltyToggle command"); //$NON-NLS-1$
            return;
        }

        StudyWindow[] aStudyWindows = itsStudyContainer.getWindows();

        // Read once before anything changes, so the floating windows below branch on the primary's
        // original visibility.
        boolean areAnnotationsVisible = aPrimaryStudyWindow.isAnnotationsVisible();
        if (areAnnotationsVisible)
        {
            if (aPrimaryStudyWindow.isInMarkerMode())
            {
                // If annotation is visible, and is in Marker Mode,
                // make it to Full Annotation mode
                aPrimaryStudyWindow.toggleToFullAnnotation(true);
                // make others the same mode
                for (int i = 0; i < aStudyWindows.length; i++)
                {
                    // The primary window was already switched above; skipping it avoids toggling
                    // it twice.
                    if (aStudyWindows[i] != aPrimaryStudyWindow)
                    {
                        aStudyWindows[i].toggleToFullAnnotation(true);
                    }
                }
            }
            else
            {
                // If annotation visible, and is in Full Mode,
                // make it to Marker Annotation mode and invisible
                aPrimaryStudyWindow.toggleToMarker(true);
                // Marker mode is set before hiding, so the next run starts from the hidden-marker
                // state.
                aPrimaryStudyWindow.setAnnotationVisible(false);
                // make others the same mode
                for (int i = 0; i < aStudyWindows.length; i++)
                {
                    if (aStudyWindows[i] != aPrimaryStudyWindow)
                    {
                        aStudyWindows[i].toggleToMarker(true);
                        aStudyWindows[i].setAnnotationVisible(false);
                    }
                }
            }
        }
        else
        {
            // If annotation is not visible, make it Marker Mode first then visible
            aPrimaryStudyWindow.toggleToMarker(true);
            aPrimaryStudyWindow.setAnnotationVisible(true);
            // make others the same state
            for (int i = 0; i < aStudyWindows.length; i++)
            {
                if (aStudyWindows[i] != aPrimaryStudyWindow)
                {
                    aStudyWindows[i].toggleToMarker(true);
                    aStudyWindows[i].setAnnotationVisible(true);
                }
            }
        }

        // The floating window windows
        aStudyWindows = itsStudyContainer.getFloatableWindows();
        // Floating windows use the primary's original visibility but check their own marker mode.
        // A floating window can therefore end in a different mode from the docked ones.
        for (int i = 0; i < aStudyWindows.length; i++)
        {
            if (areAnnotationsVisible)
            {
                if (aStudyWindows[i].isInMarkerMode())
                {
                    // If annotation is visible, and is in Marker Mode,
                    // make it Full Annotation Mode
                    aStudyWindows[i].toggleToFullAnnotation(true);
                }
                else
                {
                    // If annotation visible, and is in Full Mode,
                    // make it to Marker Annotation mode and invisible
                    aStudyWindows[i].toggleToMarker(true);
                    aStudyWindows[i].setAnnotationVisible(false);
                }
            }
            else
            {
                // If annotation is not visible, make it Marker Mode first then visible
                aStudyWindows[i].toggleToMarker(true);
                aStudyWindows[i].setAnnotationVisible(true);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.ImageViewerCommand#hasToggleState()
     */
    @Override
    public boolean hasToggleState()
    {
        // False even though the command cycles: no toggled state is reported for a menu or button.
        return false;
    }

    /**
     * @return true if available, false otherwise
     */
    @Override
    public boolean isAvailable()
    {
        // The command is available only to users with the annotation-view privilege.
        boolean userCanViewAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.view.annotations"); //$NON-NLS-1$
        return userCanViewAnnotations;
    }
}
