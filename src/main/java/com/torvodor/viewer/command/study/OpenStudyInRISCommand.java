/*
 * Builds an "Open Study In RIS" menu for prior studies and, when one is chosen, publishes a
 * PriorStudyOpen study context so an integrated application can open it. getMenuItem shows the
 * menu only when canShowMenu finds the primary study is not a file URL, viewer XML is configured
 * for its locator and user, and a configured application lists PriorStudyOpen among its events.
 * createMenu then fills the menu through ComparisonStudyMenu. execute acts on the constructor's
 * study and loads offline studies from the archive instead of publishing.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.integration.xml.IntegratedApplicationDefinition;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.workflow.XMLIntegratedAppsManager;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class OpenStudyInRISCommand extends StudyWindowCommandAdapter
{

    private static Logger itsLogger = Logger.getLogger(OpenStudyInRISCommand.class);

    /**
     * Null when the no-argument constructor is used, and execute then does nothing.
     */
    private StudySynopsis itsStudy;

    /**
     * Created in getMenuItem and read by createMenu, so it must be assigned before createMenu
     * runs.
     */
    private JMenu itsOpenStudyInRISMenu;

    public OpenStudyInRISCommand(StudySynopsis theStudy) {
        itsStudy = theStudy;
    }

    public OpenStudyInRISCommand() {
    }

    /**
     * Execute method
     */
    @Override
    public void execute(Object theSource) {
        try {
            // Needs both the study and the source; if either is missing the call does nothing.
            if ((itsStudy != null) && (theSource != null)) {
                StudyWindow aFindStudyWindow = findStudyWindow(theSource);
                StudyManager aStudyManager = aFindStudyWindow.getStudyManager();
                String studyInstanceUID = itsStudy.getStudyInstanceUid();

                if (AvailabilityStatusManager.isOfflineStudy(studyInstanceUID))
                {
                    // load offline study by making web service call
                    StudyUtils.loadArchiveStudy(aStudyManager, studyInstanceUID);
                }
                else
                {
                    Study aStudy = aStudyManager.getStudy(studyInstanceUID);

                    StudyLocator aStudyLocator = aStudyManager.getStudyLocator(studyInstanceUID);
                    // Publishes the PriorStudyOpen event with the study and its locator; any
                    // failure is caught below and only logged at info level.
                    XMLIntegratedAppsManager.publishStudyContext(StudyContextPublisher.EventType.PriorStudyOpen,
                            aStudy, null, aStudyLocator, true);
                }
            }
        } catch (Exception anException) {
            itsLogger.info("Error while dropping the study xml for the prior study." + anException.getMessage());
        }
    }

    /**
     * This will create the top level menu item
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        // The array always has one slot, which stays null when the menu is not allowed; an
        // exception makes the method return null instead of the array.
        JMenuItem[] aMenuItem = new JMenuItem[1];
        try {
            if (canShowMenu(theSource))
            {
                itsOpenStudyInRISMenu = new JMenu("Open Study In RIS");
                aMenuItem[0] = itsOpenStudyInRISMenu;
                createMenu(theSource);
            }
            return aMenuItem;
        } catch (Exception anException) {
            itsLogger.warn("getMenuItem: exception while building Open Study in RIS menu: " + anException.getMessage());
            return null;
        }
    }

    // The menu is shown only for non-file studies when viewer XML is configured
    // and some application generates the PriorStudyOpen event.
    private boolean canShowMenu(Object theSource) {
        boolean isOpenPriorStudyInRISEventEnabled = false;

        StudyContextPublisher anInstance = StudyContextPublisher.getInstance();

        StudyManager aStudyManager = findStudyWindow(theSource).getStudyManager();
        // The check depends on the window's primary study, not on any prior study listed in the
        // menu.
        StudyLocator aStudyLocator = aStudyManager.getStudyLocator(aStudyManager.getPrimaryStudy().getStudyInstanceUID());
        if (!aStudyLocator.isFileURL()) {
            // Computed before the application scan and combined with its result at the end.
            boolean isViewerXMLConfigured = anInstance.isViewerXMLConfigured(aStudyLocator, aStudyLocator.getUsername());
            Map<String, IntegratedApplicationDefinition> anApps = StudyContextPublisher.getInstance().getApplications();
            if (anApps != null) {
                for (Iterator<Map.Entry<String, IntegratedApplicationDefinition>> iterator = anApps.entrySet()
                        .iterator(); iterator.hasNext();) {
                    Map.Entry<String, IntegratedApplicationDefinition> aConfigApp = iterator.next();
                    IntegratedApplicationDefinition anApplication = aConfigApp.getValue();

                    String aGenerateOnEventsString = anApplication.getGenerateOnEventsString();

                    if (aGenerateOnEventsString != null) {
                        // Each comma-separated entry must equal the event name exactly; for
                        // example "StudyOpen,PriorStudyOpen" enables the menu. The break leaves
                        // only the inner loop, and once set the flag is never reset.
                        String[] anEventArray = StringUtils.split(aGenerateOnEventsString, ",");
                        for (String anEvent : anEventArray) {
                            if (anEvent.equals(StudyContextPublisher.EventType.PriorStudyOpen.toString())) {
                                isOpenPriorStudyInRISEventEnabled = true;
                                break;
                            }
                        }
                    }
                }
            }
            return (isViewerXMLConfigured && isOpenPriorStudyInRISEventEnabled);
        } else {
            return false;
        }
    }

    /**
     * create the hierarchical menu
     */
    private void createMenu(Object theSource) {

        StudyWindow studyWindow = findStudyWindow(theSource);
        StudyManager studyMgr = studyWindow.getStudyManager();
        ComparisonStudyMenu aMenu = new ComparisonStudyMenu();

        // Adds the items into the menu that getMenuItem just created.
        aMenu.populateMenuItems(theSource, studyWindow, studyMgr, itsOpenStudyInRISMenu, true);
    }
}
