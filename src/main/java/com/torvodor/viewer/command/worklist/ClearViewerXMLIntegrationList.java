package com.torvodor.viewer.command.worklist;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Cursor;

import org.apache.log4j.Logger;

/**
 * A command to clear the stored list of 3rd Party XML based integrations.
 */

public class ClearViewerXMLIntegrationList extends CommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(ClearViewerXMLIntegrationList.class);
    private boolean itsUserHasAccessToXMLIntegrations = false;

    /**
     * Instantiates a new clear viewer xml integration list.
     */
    public ClearViewerXMLIntegrationList() 
    {
        // The privilege is read once at construction, so this instance does not see later
        // privilege changes.
        itsUserHasAccessToXMLIntegrations = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
    }

    /**
     * Gets the cursor.
     * 
     * @param theSource 
     *            the source
     * @return The command's default cursor.
     */
    @Override
    public Cursor getCursor(Object theSource)
    {
        return getCursor();
    }

    /**
     * Checks for toggle state.
     * 
     * @return false, this command has no toggle state
     */
    @Override
    public boolean hasToggleState() 
    { 
        return false; 
    }

    @Override
    public void execute(Object theSource)
    {
        // Without the privilege, the command only logs a warning and changes nothing.
        if( !itsUserHasAccessToXMLIntegrations )
        {
            itsLogger.warn("SelectViewerXMLIntegration:  Attempt to invoke Clear Viewer XML Integrations without required user privileges.");
        }
        else
        {
    
            StudyLocator aStudyLocator = ViewerApplication.getImageViewerContainer().getStudyLocator();
            StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
            // The configuration is looked up for the current study locator and its user name; the
            // same lookup is used when apps are added in SelectViewerXMLIntegration.
            ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.getThirdPartyConfiguration( aStudyLocator, aStudyLocator.getUsername() );
            aThirdPartyIntegrationManager.clearSelectedThirdPartyAppList();
        }
    }
}
