/*
 * Lets the user pick which user groups are associated with a worklist. The constructor fetches
 * every group from the provider service on the worklist service's server, along with the
 * worklist's current association. It fills a dual selection box from both and fails as a whole if
 * either fetch fails. saveData sends the chosen group ids back through the worklist service.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.synth.ui.widget.list.dual.DualSelectionBox;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.WorklistGroups;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class WorklistGroupEditPanel extends JPanel
{
	private final static Logger logger = Logger.getLogger(WorklistGroupEditPanel.class);
	private final DualSelectionBox itsSelectionBox;
	private final WorklistManagementService itsService;
	private ProviderServiceClient itsProviderServiceClient = null;

	private List<GroupWS> itsGroupDtoList;
	/**
	 * This object is filled in the constructor and reused in saveData as the object sent back to
	 * the service.
	 */
	private WorklistGroups itsWorklistGroups;
	
	public WorklistGroupEditPanel(final WorklistManagementService service,int theWLID) throws Exception
	{
		setName("jPanel_WorklistGroupEditPanel");
		List<MappedValue> anAvailableList = new ArrayList<MappedValue>();
		List<MappedValue> anAssociatedList = new ArrayList<MappedValue>();
		itsService = service;
		String aServerUrl = service.getServerURL();
		itsSelectionBox = new DualSelectionBox("Available Groups", "Assigned Groups", true);

		try
		{
			// The client is looked up by the worklist service's server URL, so groups come from
			// the same server.
			itsProviderServiceClient = WebServiceClientCache.getInstance().getProviderServiceClient(aServerUrl);
			if (itsProviderServiceClient == null)
			throw new Exception("Error in gettting the client service - ProviderServiceClient");
			itsGroupDtoList = itsProviderServiceClient.getAllGroups();

			if (itsGroupDtoList == null) throw new Exception("Failed to retrieve Group List from server");
			
			itsWorklistGroups = itsService.getAssociatedGroups(theWLID);

			// Every group goes into the available list, and a group whose id is associated is also
			// added to the assigned list. For example, groups 1, 2 and 3 with association [2] give
			// available 1, 2, 3 and assigned 2.
			if (itsWorklistGroups.getGroups().size()>0)
			{
				for (GroupWS aGroupDto : itsGroupDtoList)
				{
					for ( Integer aGroupID : itsWorklistGroups.getGroups())
					{
						if(aGroupDto.getId() == aGroupID.intValue())
						{
							anAssociatedList.add(new MappedValue(aGroupDto.getName(), aGroupDto.getId()));
						}
					}
					anAvailableList.add(new MappedValue(aGroupDto.getName(), aGroupDto.getId()));
				}
			}
			else
			{
				for (GroupWS aGroupDto : itsGroupDtoList)
					anAvailableList.add(new MappedValue(aGroupDto.getName(), aGroupDto.getId()));
			}

			itsSelectionBox.setAvailableItems(anAvailableList);
			itsSelectionBox.setSelectedItems(anAssociatedList);

			setLayout(new FlowLayout());
			add(itsSelectionBox);
		}
		catch (Exception theException)
		{
			logger.error("Failed to Initialize Worklist Group Edit Panel", theException);
			// The error is logged and rethrown, so the caller's construction fails too.
			throw theException;
		}


	}
	public void saveData(final int worklistID)
	{
		List<MappedValue> aSelected = itsSelectionBox.getSelectedItems();

		List<Integer> aSelectedGroupIDs = new ArrayList<Integer>();

		// The list is non-null whenever the constructor completed.
		if (itsGroupDtoList != null)
		{
			// The passed id replaces the one the object was loaded with, so a worklist that
			// received its id when saved is associated under that id.
			itsWorklistGroups.setId(worklistID);
			for( MappedValue aSelectedUserGroup : aSelected)
			{
				aSelectedGroupIDs.add((Integer)aSelectedUserGroup.getId());
			}

			itsWorklistGroups.setGroups(aSelectedGroupIDs);
			itsService.associateGroups(itsWorklistGroups);
		}
	}
}
