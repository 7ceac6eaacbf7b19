package com.torvodor.viewer.command;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** 
 * this class will populate workflowdimension viewer commands dynamically
 */
public class PopulateWorkflowDimensionViewerCommands implements ViewerCommandInterface
{
  private static final Logger itsLogger = Logger.getLogger(PopulateWorkflowDimensionViewerCommands.class);

  /**
   * This method populates the list of view commands for all the workflow statuses
   * along with the corresponding command classes
   * @throws Exception
   */
  public void generateViewerCommands(HashMap<String, HashMap<String, String>> aViewerCommands) throws Exception
  {
    //Just retrieve all the dimensions and generate the viewer commands
    Map<String, List<String>> aDimensionsInStringsMap = WorkflowStatusManager.getInstance().getStatusDimensionsMap();

    // A null map yields no commands. Each list inside the map must be non-null, or the exception
    // reaches the caller.
    if (aDimensionsInStringsMap != null)
    {
      // get a set of the entries
      Set<Map.Entry<String, List<String>>> aSetOfEntry = aDimensionsInStringsMap.entrySet();

      // get an iterator
      Iterator<String> aIterator = null;
      for (Map.Entry<String, List<String>> aEntrySet : aSetOfEntry)
      { // Display all the elements
        aIterator = aEntrySet.getValue().iterator();
        while (aIterator.hasNext()) 
        {
          String aCommandName = aIterator.next();

          //prepare the parameters to send with the commands
          // you split the status with ' _ '

          String aParameterValue = "";
          String aDispalyName    = "";

          if (!StringUtils.isNullOrEmpty(aCommandName))
          {
            // A limit of 2 splits at the first underscore only: "3_Read_Final" gives parameter "3"
            // and display name "Read_Final". A status with no underscore is skipped.
            String[] aCommandArray = aCommandName.split("_", 2);
            if (aCommandArray.length >= 2)
            { 
              aParameterValue = aCommandArray[0];
              aDispalyName    = aCommandArray[1];
            }
            else if(itsLogger.isDebugEnabled())
            {
              itsLogger.debug("Invaid number of elements where found while splitting the workflow status ' " + aCommandName +
                               "'We will skip adding this workflow status as a viewer command in Macro and Keyboard shortcuts.");
            }
          }
          // An empty part is also skipped: "_Read" has an empty parameter, and "3_" splits to "3"
          // and "".
          if (!StringUtils.isNullOrEmpty(aParameterValue) && !StringUtils.isNullOrEmpty(aDispalyName))
          {
            HashMap<String, String> currentViewerCommand = new HashMap<String, String>();
            currentViewerCommand.put(COMMAND_CLASS, "image.WorkflowStatusChange"+ " "+ aParameterValue);
            currentViewerCommand.put(COMMAND_NAME, "WorkFlow Status : " +aDispalyName );
            currentViewerCommand.put(COMMAND_DESCRIPTION, aCommandName + " Change Work Flow Status." );
            // The whole status string is the key, so the same status appearing in two dimensions
            // produces one entry.
            aViewerCommands.put( aCommandName, currentViewerCommand);
          }
        }
      }
    }
  }
}
