package com.torvodor.viewer.command;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** 
*
* this class invoke all the method which needs to populate the viewer commands, dynamically at runtime
*/
public class PopulateViewerCommands
{

private static Logger itsLogger = Logger.getLogger(PopulateViewerCommands.class);
/**
 * Helpers run in list order and share one map, so a later helper replaces an earlier helper's
 * entry that has the same key.
 */
private static ArrayList<Class> itsViewerCommandClassList = new ArrayList<Class>();

/**
* This static block will add all the helper object list which needs to called to generate the viewer command
* 
*/
 static
 {
  // Each class needs a no-argument constructor and must declare generateViewerCommands itself,
  // because getDeclaredMethod does not find inherited methods.
  itsViewerCommandClassList.add(PopulateRouteStudyViewerCommands.class);
  itsViewerCommandClassList.add(PopulateWorkflowDimensionViewerCommands.class);
  itsViewerCommandClassList.add(PopulateSelectViewerXMLIntegrationViewerCommmands.class);
  itsViewerCommandClassList.add(PopulateMarkForCloseXMLIntegrationViewerCommands.class);
 }

/**
 * This method will instanciate the viewer helper class, retrive the helper method, invoke the method to populate the viewer command.
 *
 *This returns the combined list of viewer commands, of all helpers who will implement this and populated into aViewerCommands Map
 *But individual helper implementor, will generate their own list according to) their name.
 * 
 * @return HashMap<String, HashMap<String, String>>
 */
public static HashMap<String, HashMap<String, String>> getDynamicViewerCommands()
{
  HashMap<String, HashMap<String, String>> aViewerCommands = new HashMap<String, HashMap<String, String>>();
  
  for (Class className : itsViewerCommandClassList) {
    // Invoke each class defined above & calling their generateViewerCommands
    populateViewerCommands(aViewerCommands, className);
  }
  
  return aViewerCommands;
}

/**
* Instantiates the given helper class and reflectively invokes its generateViewerCommands
* method, adding its commands to aViewerCommands. Failures are logged.
*/
private static void populateViewerCommands(HashMap<String, HashMap<String, String>> aViewerCommands, Class className)
{
  // A failing helper is logged and skipped. The remaining helpers still run, and whatever the
  // failing one added stays.
  try
  {
    Class[] aParameterValues = new Class[1];
    aParameterValues[0] = HashMap.class;

    //This section need improvement, because if the instance of the used class is only needed to invoke this one method.
    Object currentVCClassObject = className.newInstance();
    // The lookup matches the exact HashMap parameter type. Exceptions thrown by the helper arrive
    // wrapped in InvocationTargetException.
    Method currentVCClassMethod  =  className.getDeclaredMethod("generateViewerCommands", aParameterValues );

    currentVCClassMethod.invoke(currentVCClassObject, aViewerCommands);

  }
  catch (Exception theException)
  {
    //TODO -- what do we do if this one this is not working? Maybe alert user ? and probably log it
    itsLogger.error("Exception while populating viewer commands for " + className, theException);
  }


}

  
}
