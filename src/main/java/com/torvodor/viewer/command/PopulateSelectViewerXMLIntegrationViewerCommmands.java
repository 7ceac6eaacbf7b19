package com.torvodor.viewer.command;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.integration.xml.IntegratedApplicationDefinition;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** 
 * this class will populate select viewer 3rd party XML Integration viewer commands dynamically
 */
public class PopulateSelectViewerXMLIntegrationViewerCommmands implements ViewerCommandInterface
{
  private static final Logger itsLogger = Logger.getLogger(PopulateSelectViewerXMLIntegrationViewerCommmands.class);

  /**
   * This method populates the list of view commands associated with the third party integrations,
   * along with the corresponding command classes
   * 
   * @throws Exception
   */
  public void generateViewerCommands(HashMap<String, HashMap<String, String>> aViewerCommands) throws Exception
  {
    // Check to see whether XML Integration is enabled
    boolean aUserHasAccessToXMLIntegration =
      PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");

    // Without the privilege the map is left exactly as passed in.
    if (!aUserHasAccessToXMLIntegration)
    {
      itsLogger
      .warn("Select Viewer XML Integration Commands will not be added as user doesn't have required privileges.");
    }
    else
    {
      // Retrieve configured third party application definitions
      StudyLocator aStudyLocator = ViewerApplication.getImageViewerContainer().getStudyLocator();
      // The configuration is looked up for the user of the current study locator.
      ThirdPartyIntegrationManager aThirdPartyIntegrationManager = StudyContextPublisher.getInstance()
      .getThirdPartyConfiguration(aStudyLocator, aStudyLocator.getUsername());

      if (aThirdPartyIntegrationManager != null)
      {
        // Loop through the definitions and add each commmand
        Iterator<String> i = aThirdPartyIntegrationManager.getApplicationDefinitions().keySet().iterator();
        while (i.hasNext())
        {
          // The command and its key use the definition's application name, not the map key it is
          // stored under.
          String anAppName = aThirdPartyIntegrationManager
              .getApplicationDefinitions().get(i.next()).getApplicationName();
          HashMap<String, String> currentViewerCommand = new HashMap<String, String>();
          currentViewerCommand.put(COMMAND_CLASS, "worklist.SelectViewerXMLIntegration " + anAppName);
          currentViewerCommand.put(COMMAND_NAME, "Add " + anAppName + " to the active XML integrations");
          currentViewerCommand.put(COMMAND_DESCRIPTION, "Adds this XML integration to the current set of action XML integrations");
          // Definitions with the same application name end up as a single entry; the last one put
          // wins. Exceptions from this method reach the caller.
          aViewerCommands.put(SELECT_XML_PREFIX + anAppName, currentViewerCommand);
        }
      }
      else
      {
        itsLogger.warn("Unable to generate Viewer Commands for selecting viewer XML integrations because ThirdPartyIntegrationManager is null.");
      }
    }
  }
}
