package com.torvodor.viewer.command;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.remote.client.StudyRouteServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.RouteDestination;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * this class will populate route study viewer commands dynamically
 */
public class PopulateRouteStudyViewerCommands implements ViewerCommandInterface
{
  private static final Logger itsLogger = Logger.getLogger(PopulateRouteStudyViewerCommands.class);

  /**
   * This method populates the list of view commands for all the targets returned by the study route service along with the corresponding command classes
   * 
   * @throws Exception
   */
  public void generateViewerCommands(HashMap<String, HashMap<String, String>> aViewerCommands) throws Exception
  {
    // Any exception here, including one from the service call, is logged and not rethrown. Entries
    // added before the failure stay in the map.
    try
    {
      // Check to see whether user has access to routing
      boolean itsUserHasAccessToRouting = PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
      if (!itsUserHasAccessToRouting)
      {
        itsLogger.warn("RouteStudy & SendKeyImages Commands will not be added as user doesn't have required privileges.");
      }
      else
      {
         // Get the server URL
         final String itsServerUrl = ViewerApplication.getServerRootURL();

         // When offline, no service call is made and no route or send commands are added.
         if (PreferenceManager.getInstance().isOnline())
         {
          // Retrieve the Study Route Web Service Client from the cache
          StudyRouteServiceClient itStudyRouteServiceClient = WebServiceClientCache.getInstance().getStudyRouteServiceClient(itsServerUrl);

          // Retrieve the list of targets from the server
          HashMap<String,RouteDestination> aTargetList = itStudyRouteServiceClient.getTargetList();

          if (aTargetList != null && !aTargetList.isEmpty())
          {
           String cellValue;
           String cellToolTip;

           for(Map.Entry<String, RouteDestination> aTarget : aTargetList.entrySet())
           {
             // Append the tool tip to the cell value if the value & tool tip are not equal
             cellValue = aTarget.getValue().getCellValue();
             cellToolTip = aTarget.getValue().getCellToolTip();
             // Case is ignored. Value "PACS1" with tool tip "pacs1" gives "PACS1"; with tool tip
             // "Main archive" it gives "PACS1 (Main archive)".
             String destination = cellValue.equalsIgnoreCase(cellToolTip) ? cellValue : cellValue + " (" + cellToolTip + ")";

             // Populate the route study command for the targets
             HashMap<String, String> currentViewerCommand = new HashMap<String, String>();
             // The target key is passed after a space as the command argument, while the map key
             // below uses the display text instead.
             currentViewerCommand.put(COMMAND_CLASS, "study.RouteStudy " + aTarget.getKey());
             currentViewerCommand.put(COMMAND_NAME, "Route Study to " + destination);
             currentViewerCommand.put(COMMAND_DESCRIPTION, "Routes the study to the destination");
             // Keys are built from the display text, so two targets with the same text overwrite
             // each other's entries.
             aViewerCommands.put(ROUTE_STUDY_PREFIX + destination, currentViewerCommand);

             // Populate the SendKeyImages command for the targets
             HashMap<String, String> aSendKeyImageViewerCommand = new HashMap<String, String>();
             aSendKeyImageViewerCommand.put(COMMAND_CLASS, "app.DICOMSendKeyImages " + aTarget.getKey());
             aSendKeyImageViewerCommand.put(COMMAND_NAME, "Send KeyImages to " + destination);
             aSendKeyImageViewerCommand.put(COMMAND_DESCRIPTION, "Send the Key Images to the destination");
             aViewerCommands.put(SEND_KEYIMAGES_PREFIX + destination, aSendKeyImageViewerCommand);
           }
          }
          else
          {
           itsLogger.warn("There is no destination to send a study.");
          }
         }
         else
         {
           itsLogger.warn("Server is not available for creating RouteStudy/SendKeyImages viewer commands dynamically.");
         }
       }
     }
     catch (Exception theException)
     {
       itsLogger.error("Exception while generating Route Study Viewer Commands" + theException.getMessage());
     }
   }
}
