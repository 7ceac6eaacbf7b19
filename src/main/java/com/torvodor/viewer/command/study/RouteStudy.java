/*
 * Command that routes the invoking study window's study to a destination chosen by a key given at
 * construction. On execute it checks the routing privilege captured at construction and requires
 * the preferences to report online. It then fetches the cached route service client for the server
 * root URL and looks the key up in the client's target list. The study UID is sent to a target
 * formed from that destination's type and AE title. Failures are logged rather than thrown.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.StudyRouteServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.RouteDestination;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class RouteStudy  extends StudyWindowCommandAdapter
{
	private static final Logger itsLogger
	= Logger.getLogger(RouteStudy.class);

	private String                itsTarget                         = null;
	private String                itsServerUrl;
	private String                itsStudyInstanceUID;
	private String                itsTargetValue;
	private StudyRouteServiceClient itStudyRouteServiceClient;
	/**
	 * Read once in the constructor, so a later privilege change is not seen by this instance.
	 */
	private boolean itsUserHasAccessToRouting = false;
	
	public RouteStudy(String theTargetValue)
	{
		itsUserHasAccessToRouting = PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
		itsTargetValue = theTargetValue;
	}

	@Override
	public void execute(Object source) 
	{
		if (!itsUserHasAccessToRouting)
		{
			itsLogger.warn("RouteStudy:  Attempt to invoke Route Study without required user privileges");
	    	return;
		}
		try
		{
			StudyWindow aStudyWindow = findStudyWindow(source);
			itsServerUrl = ViewerApplication.getServerRootURL();
			if(PreferenceManager.getInstance().isOnline()) 
			{
				itStudyRouteServiceClient = WebServiceClientCache.getInstance().getStudyRouteServiceClient(itsServerUrl);
				HashMap<String, RouteDestination> aTargetList = itStudyRouteServiceClient.getTargetList();
				// The target string is the destination type and AE title joined by a colon, both
				// read from the entry for itsTargetValue.
				itsTarget = aTargetList.get(itsTargetValue).getType() + ":" + aTargetList.get(itsTargetValue).getAeTitle();
				if( itsTarget != null) 
				{

					itsStudyInstanceUID = aStudyWindow.getStudy().getStudyInstanceUID();
					itStudyRouteServiceClient.route(itsTarget, itsStudyInstanceUID);
					itsLogger.info("Routing study to "+itsTarget + " is successful");
				} 
				else 
				{
					itsLogger.error("Destination is not available to send the study.");
				}
			} 
			else 
			{
				itsLogger.error("Server is not available to send the study.");
			}
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception while performing the Route Study action. "+theException.getMessage());
		}
		

	}
}
