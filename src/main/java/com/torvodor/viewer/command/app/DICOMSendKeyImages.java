/*
 * Queues the key images of the study in the source's study window for sending to one named routing
 * target, and falls back to a route dialog when that target can't be resolved. execute first
 * requires the routing-tab privilege and an online server. It then fetches the target map from the
 * route service client cached for the server root URL and looks up the key given at construction.
 * getMenuItem offers the action only while online.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.StudyRouteServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.RouteDestination;
import com.torvodor.viewer.synth.ui.RouteStudyDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LoadExamUtils;

import java.util.HashMap;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class DICOMSendKeyImages extends StudyWindowCommandAdapter
{
	private static final Logger LOGGER = Logger.getLogger(DICOMSendKeyImages.class);
	/**
	 * With the no-argument constructor this stays null, so execute looks up the null key in the
	 * target map and opens the route dialog unless the map holds a null key.
	 */
	private String itsTargetValue;
	
	public DICOMSendKeyImages(String theTargetValue)
	{
		itsTargetValue = theTargetValue;
	}
	
	public DICOMSendKeyImages()
	{
	}
	
	@Override
	public void execute(Object theSource)
	{
		// Both guards only log and return, without showing any dialog.
		if (!PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab"))
		{
			LOGGER.warn("Attempt to invoke the DICOM Send Key Images without required user privilege");
			return;
		}
		if (!PreferenceManager.getInstance().isOnline())
		{
			LOGGER.error("Server is not available for sending key images.");
			return;
		}
		
		try
		{
			StudyWindow aStudyWindow = findStudyWindow(theSource);
			String aStudyInstanceUID = aStudyWindow.getStudy().getStudyInstanceUID();
			String aServerUrl = ViewerApplication.getServerRootURL();
			StudyRouteServiceClient aStudyRouteServiceClient = WebServiceClientCache.getInstance().getStudyRouteServiceClient(aServerUrl);
			HashMap<String, RouteDestination> aTargetList = aStudyRouteServiceClient.getTargetList();

			// A missing map, an empty map or an unknown target key all lead to manual routing: the
			// study synopsis, base URL and locator go to RouteStudyDialog instead of being queued.
			if (aTargetList == null || aTargetList.isEmpty() || (aTargetList.get(itsTargetValue) == null))
			{
				StudySynopsis aStudy = LoadExamUtils.makeStudySynopsis(aStudyWindow.getStudy());
				StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyInstanceUID);
				RouteStudyDialog.showDialog(aStudy, aStudyWindow.getStudyManager().getBaseUrl(),
						aStudyLocator, true);
			}
			else
			{
				// Joins the target's type and AE title with a colon, so type A with AE title B
				// gives "A:B".
				String aDestinationDevice = (aTargetList.get(itsTargetValue).getType()+ ":" +aTargetList.get(itsTargetValue).getAeTitle());
				
				// Sending is only queued here, so the log line below reports scheduling, not
				// delivery.
				StudyManager.queueForKeyImageSending(aStudyInstanceUID, aDestinationDevice);							
				
				LOGGER.info("Key images scheduled to be send to the server " +aDestinationDevice+" is successful");
			}
		}
		catch(Exception theException)
		{
			// Any exception from the lookup or the service calls is logged with its message only,
			// and the command ends without further action.
			LOGGER.error("Exception while performing the sending key images. " +theException.getMessage());
		}
	}
	
	@Override
	public JMenuItem[] getMenuItem(Object source)
	{
		// When offline the array still has length one, but its only element is null.
		JMenuItem menuItem[] = new JMenuItem[1];
		
		if (PreferenceManager.getInstance().isOnline())
		{
		 menuItem[0] = new JMenuItem("DICOM Send Key Images");
		 menuItem[0].addActionListener(createActionListenerWithSource(source));
		}
        return menuItem;
	}
}
