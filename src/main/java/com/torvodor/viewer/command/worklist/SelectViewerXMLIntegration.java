/*
 * Adds one named external application to the current user's selected list of third-party XML
 * integrations. The privilege is read once, in the constructor, so an instance keeps that answer
 * for its whole life. On execute, without the privilege only a warning is logged. With it, the
 * user's ThirdPartyIntegrationManager is resolved through StudyContextPublisher, keyed by the
 * study locator and its username, and the name is added.
 */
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
 * A command to add an external application to the list of 3rd Party XML based integrations.
 */

public class SelectViewerXMLIntegration extends CommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(SelectViewerXMLIntegration.class);
    /**
     * The name handed to addSelectedThirdPartyApp; it is set only in the constructor and is not
     * checked for null or empty.
     */
    String itsAppName;
    private boolean itsUserHasAccessToXMLIntegrations = false;
    public SelectViewerXMLIntegration( String theAppName ) 
    {
        itsUserHasAccessToXMLIntegrations = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");

        itsAppName = theAppName;
    }
    /**
     * Get the cursor that is used when this command is hovered over.
     * @return The command's default cursor.
     */
    @Override
    public Cursor getCursor(Object theSource) 
    { 
        return getCursor();
    }

    @Override
    public boolean hasToggleState() { return false; }

    @Override
    public void execute(Object theSource)
    {
        // Without the privilege nothing is changed; the attempt only leaves a warning in the log.
        if( !itsUserHasAccessToXMLIntegrations )
        {
            itsLogger.warn("SelectViewerXMLIntegration:  Attempt to invoke Select Viewer XML Integration without required user privileges.");
        }
        else
        {
    
            StudyLocator aStudyLocator = ViewerApplication.getImageViewerContainer().getStudyLocator();
            StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
            ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.getThirdPartyConfiguration( aStudyLocator, aStudyLocator.getUsername() );
            aThirdPartyIntegrationManager.addSelectedThirdPartyApp( itsAppName );
        }
    }
}
