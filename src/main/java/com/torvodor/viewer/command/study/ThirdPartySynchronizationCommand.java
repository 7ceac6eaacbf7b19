/*
 * Supplies a toolbar button and an execute action that publish the current study context, both
 * tied to the image viewer container reached from the source object. Each entry point finds that
 * container the same way. A StudyWindowManager hands it over directly, a StudyWindow is looked up
 * through findStudyWindow, and any other source leaves it null, so nothing is built or published.
 * Buttons come from the shared ThirdPartySyncButtonManager, while execute builds a fresh
 * ThirdPartySyncButton just to publish once. Availability depends on user privileges; support and
 * enablement depend on the study not being loaded from a file URL.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.util.StudyLocator;

public class ThirdPartySynchronizationCommand extends StudyWindowCommandAdapter
{
    @Override
    public ToolButton getCommandWidget(Object theRealSource)
    {
        // Without either privilege no button is built, so callers get null, just as they do for a
        // source with no container.
        if(!isAvailable())
            return null;
        ImageViewerContainer anImageViewerContainer = null;
        if(theRealSource instanceof StudyWindowManager)
        {
            anImageViewerContainer = ((StudyWindowManager)theRealSource).getImageViewerContainer();
        }
        else if(theRealSource instanceof StudyWindow)
        {
            final StudyWindow aFindStudyWindow = findStudyWindow(theRealSource);
            if(aFindStudyWindow != null)
            {
                anImageViewerContainer = aFindStudyWindow.getImageViewerContainer();
            }
        }
        if(anImageViewerContainer != null)
        {
            // The button is obtained from the singleton manager for this container rather than
            // constructed here, unlike in execute.
            final ThirdPartySyncButtonManager aThirdPartySynchronizationButtonInstance = ThirdPartySyncButtonManager.getInstance();
            return aThirdPartySynchronizationButtonInstance.getThirdPartySyncButton(anImageViewerContainer);
        }
        return null;
    }

    /**
     * Resolves the container exactly as the one-argument overload does; only the requested icon
     * size is passed on to the manager in addition.
     */
    public ToolButton getCommandWidget(Object theRealSource, int theIconSize)
    {
        if(!isAvailable())
            return null;
        ImageViewerContainer anImageViewerContainer = null;
        if(theRealSource instanceof StudyWindowManager)
        {
            anImageViewerContainer = ((StudyWindowManager)theRealSource).getImageViewerContainer();
        }
        else if(theRealSource instanceof StudyWindow)
        {
            final StudyWindow aFindStudyWindow = findStudyWindow(theRealSource);
            if(aFindStudyWindow != null)
            {
                anImageViewerContainer = aFindStudyWindow.getImageViewerContainer();
            }
        }
        if(anImageViewerContainer != null)
        {
            final ThirdPartySyncButtonManager aThirdPartySynchronizationButtonInstance = ThirdPartySyncButtonManager.getInstance();
            return aThirdPartySynchronizationButtonInstance.getThirdPartySyncButton(anImageViewerContainer, theIconSize);
        }
        return null;
    }

    @Override
    public void execute(Object theSource)
    {
        // Unlike the widget methods, execute does not check isAvailable before publishing.
        ImageViewerContainer anImageViewerContainer = null;
        if(theSource instanceof StudyWindowManager)
        {
            anImageViewerContainer = ((StudyWindowManager)theSource).getImageViewerContainer();
        }
        else if(theSource instanceof StudyWindow)
        {
            final StudyWindow aFindStudyWindow = findStudyWindow(theSource);
            if(aFindStudyWindow != null)
            {
                anImageViewerContainer = aFindStudyWindow.getImageViewerContainer();
            }
        }
        if(anImageViewerContainer != null)
        {
            // The new button instance serves only to publish the study manager's context; it is
            // neither shown nor kept.
            ThirdPartySyncButton aThirdPartySyncButton = new ThirdPartySyncButton(anImageViewerContainer);
            aThirdPartySyncButton.publishStudyContext(anImageViewerContainer.getStudyManager());
        }
    }

    @Override
    public boolean isAvailable()
    {
        // Either privilege is enough; both lookups go through the PreferenceManager singleton.
        return PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration")
                || PreferenceManager.getInstance().hasPrivilege("vw.canusevoicelink");
    }

    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex)
    {
        // Studies whose locator points at a file URL are not supported; any other locator is.
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }

    @Override
    public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet)
    {
        final StudyLocator studyLocator
                                         = theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID());
        // For non-file locators the command is enabled only if the publisher reports viewer XML
        // configured for that locator and its user name; file URLs are always disabled.
        if(!studyLocator.isFileURL())
            return StudyContextPublisher.getInstance().isViewerXMLConfigured(studyLocator, studyLocator.getUsername());
        return false;
    }
}
