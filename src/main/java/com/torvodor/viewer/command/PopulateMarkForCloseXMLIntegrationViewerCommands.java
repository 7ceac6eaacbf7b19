/*
 * Adds one viewer command per configured application name to the given map, but only when the user
 * holds the XML integration privilege. The names come from a comma-separated server property with
 * a single-name default. Each command map carries its class, name and description under fixed
 * keys.
 */
package com.torvodor.viewer.command;

import com.torvodor.preferences.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

//this class adds commands to the viewer interface for marking the XML Integration applications for StudyClose event
public class PopulateMarkForCloseXMLIntegrationViewerCommands implements ViewerCommandInterface {
	private static final Logger logger = Logger.getLogger(PopulateMarkForCloseXMLIntegrationViewerCommands.class);

	@Override
	public void generateViewerCommands(HashMap<String, HashMap<String, String>> aViewerCommands) throws Exception {
		//check privilege
		boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
		if(!aUserHasAccessToXMLIntegration){
			logger.warn("Select Viewer XML Integration Commands will not be added as user doesn't have required privileges.");
			return;
		}
		//Get the value for the preference
		List<String> appToBeMarkedForClose = new ArrayList<String>();
		String prefValue = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.Viewer.XMLDropMacro.PairedWithStudyClose", "iConnectAccess");
		// Names are not trimmed, so "A, B" yields "A" and " B"; an empty property yields one empty
		// name.
		String[] values = prefValue.split(",");
		if (values != null && values.length > 0)
		{
			for (String value: values)
			{
				appToBeMarkedForClose.add(value); 
			}
		}
		
		for(String appName: appToBeMarkedForClose){
			//for appName
			HashMap<String, String> currentViewerCommand = new HashMap<String, String>();
			currentViewerCommand.put("commandClass",    "study.EnableCloseEventForXMLApplication " + appName);
			currentViewerCommand.put("commandName",     "MarkForClose " + appName); 
			currentViewerCommand.put("commandDescription", "Mark this XML integration for StudyClose macro xml drop; " + "macro " + "Close_" + appName + " should exist"); 
			// The key includes the name, so a duplicate name overwrites the same entry.
			aViewerCommands.put("MarkForClose_XML_Integration_" + appName, currentViewerCommand);
		}

	}

}
