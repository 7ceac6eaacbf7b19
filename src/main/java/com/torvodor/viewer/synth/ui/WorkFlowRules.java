/*
 * Lazily created singleton whose constructor starts a background thread. That thread looks up the
 * logged-in user's access-control group and maps it to a workflow group from the workflow-rules
 * properties. It then builds a WorkFlowRule from that group's keys and loads the status id to
 * display name pairs. getStatusName and getNextStatuses lock runLock, which the thread holds for
 * the whole load, so a lookup made during loading waits for it. A lookup made before the thread
 * takes the lock, or after a failed load, sees no data and returns "None" or an empty map.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WorkFlowRules {

	private static final String WORKFLOW_GROUPS = "WorkflowsGroups";
	private static final String WORKFLOW_GROUPS_PROPERTYNAME = "Merge.PACS.ERPanel.Groups";
	private static final String NONE = "None";
	private static WorkFlowRules workFlowRules = null;
	/**
	 * Status id to display name, filled by constructRules and read only under runLock.
	 */
	private Map<String, String> workflowStatusCodeNameMap = new HashMap<String, String>();
	/**
	 * Rules for the user's workflow group; stays null if no group matched, in which case
	 * getNextStatuses returns an empty map.
	 */
	private WorkFlowRule workFlowRule = null;
	private static Logger itsLogger = Logger.getLogger(WorkFlowRules.class);
	/**
	 * Held by the loading thread across the whole load and by both lookups, so a lookup during
	 * loading waits for it.
	 */
	private Object runLock = new Object();// to add thread safe

	private WorkFlowRules() {
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				synchronized (runLock) {
					try {
						String groupName = getGroupName(ViewerApplication
								.getUserName());
						// A null or empty group leaves both the rule and the name map unloaded.
						if (!StringUtils.isNullOrEmpty(groupName)) {
							String workFlowGroup = getWorkFlowGroup(groupName);
							// The rule is built before the names are loaded; an exception in
							// either is only logged and skips what follows.
							constructWorkFlowRule(workFlowGroup);
							constructRules();
						} else {
							itsLogger
							.info("Unable to find groupName for the logged in user");
						}
						
					} catch (Exception exception) {
						itsLogger.error("Error occured while"
								+ " constructing workflowRules",
								exception);
					}
				}
			
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();

		
	}

	private synchronized void constructRules() {
		// Each status id maps to its display name; a later entry with the same id overwrites an
		// earlier one.
		List<WorkflowStatusD> allWorkflowStatuses = WorkflowStatusManager.getInstance().getAllWorkflowStatus(6);
		for (WorkflowStatusD workflowStatusD : allWorkflowStatuses) {
			workflowStatusCodeNameMap.put(workflowStatusD.getStatusId(), workflowStatusD.getDisplayName());
		}
	}

	/**
	 * The unsynchronized null check is repeated inside initInstance under the class lock, so
	 * concurrent first calls still build a single instance and start one loading thread.
	 */
	public static WorkFlowRules getInstance() {
		if (workFlowRules == null) {
			initInstance();
		}
		return workFlowRules;
	}

	private static void initInstance() {
		synchronized (WorkFlowRules.class) {
			if (workFlowRules == null) {
				workFlowRules = new WorkFlowRules();
			}
		}
	}

	/**
	 * Takes the access-control client for the server root URL from the client cache and asks it
	 * for the user's group.
	 */
	public String getGroupName(String userName) {
		AccessControlServiceClient accessControlServiceClient = WebServiceClientCache
				.getInstance().getAccessControlServiceClient(
						ViewerApplication.getServerRootURL());
		return accessControlServiceClient.getGroupName(userName);
	}

	/**
	 * Reads the comma-separated group list from "WorkflowsGroups", defaulting to "RAD,ER". For
	 * each group, it checks the user group names in "<group>.Merge.PACS.ERPanel.Groups" and
	 * compares them ignoring case. The first match wins. For example, with
	 * "ER.Merge.PACS.ERPanel.Groups=Doctors,Nurses", the group name "nurses" returns "ER". The
	 * group is returned trimmed, and null means no match.
	 */
	public String getWorkFlowGroup(String groupName) {

		String workFlowGroups = PreferenceManager.getInstance()
				.getServerConfiguration().getWorkflowRulesProperties()
				.getProperty(WORKFLOW_GROUPS, "RAD,ER");

		if (!StringUtils.isNullOrEmpty(workFlowGroups)) {
			String[] workFlowGroupsArray = workFlowGroups.split(",");
			if (workFlowGroupsArray.length > 0) {
				for (String workFlowGroup : workFlowGroupsArray) {
					String workFlowGroupsNames = PreferenceManager
							.getInstance()
							.getServerConfiguration()
							.getWorkFlowRulesProperty(
									workFlowGroup.trim() + "."
											+ WORKFLOW_GROUPS_PROPERTYNAME, "");
					if (!StringUtils.isNullOrEmpty(workFlowGroupsNames)) {
						String[] workFlowGroupsNamesArray = workFlowGroupsNames
								.split(",");
						for (String workFlowGroupsName : workFlowGroupsNamesArray) {
							if (groupName
									.equalsIgnoreCase(workFlowGroupsName.trim())) {
								return workFlowGroup.trim();
							}
						}
					} else {
						itsLogger
								.info(workFlowGroup
										+ "."
										+ WORKFLOW_GROUPS_PROPERTYNAME
										+ "is empty");
					}
				}
			}

		} else {
			itsLogger.info("WorkflowGroups are not configured");
		}
		return null;

	}

	private void constructWorkFlowRule(String workFlowGroup) {
		if (!StringUtils.isNullOrEmpty(workFlowGroup)) {
			workFlowRule = new WorkFlowRule(workFlowGroup);
			Properties workflowRulesProperties = PreferenceManager.getInstance()
					.getServerConfiguration().getWorkflowRulesProperties();
			Enumeration<?> propertyValues = workflowRulesProperties.keys();
			while (propertyValues.hasMoreElements()) {
				String key = (String) propertyValues.nextElement();
				// Copies every property whose key starts with the group name, ignoring case,
				// except the group-membership key, keeping the key's own case. For group "ER",
				// "ER.None=A,B" is copied but "ER.Merge.PACS.ERPanel.Groups" is not.
				if (!key.equalsIgnoreCase(workFlowGroup + "."
						+ WORKFLOW_GROUPS_PROPERTYNAME)
						&& key.toUpperCase().startsWith(
								workFlowGroup.toString().toUpperCase())) {
					workFlowRule.addWorkFlowRule(key,
							workflowRulesProperties.getProperty(key));
				}

			}
		}

	}
	

	public String getStatusName(String statusCode) {
		synchronized (runLock) {
			// An empty code, or a code whose name is missing or empty, gives "None".
			if (StringUtils.isNullOrEmpty(statusCode)) {
				return NONE;
			}
			if (workflowStatusCodeNameMap != null) {
				String statusName = workflowStatusCodeNameMap.get(statusCode);
				if (StringUtils.isNullOrEmpty(statusName)) {
					return NONE;
				}
				return statusName;
			}
			return "";

		}
	}

	public Map<String, String> getNextStatuses(String currentStatus) {
		Map<String, String> statusNames = new LinkedHashMap<String, String>();
		synchronized (runLock) {
			// An empty current status is looked up as "None", so the "<group>.None" rule supplies
			// the starting statuses.
			if (StringUtils.isNullOrEmpty(currentStatus)) {
				currentStatus = NONE;
			}

			if (workFlowRule != null) {
				String[] nextStatuses = workFlowRule
						.getNextStatuses(currentStatus);
				if (nextStatuses != null && nextStatuses.length > 0) {
					// Each code is trimmed only for the name lookup; codes without a name are
					// dropped, and kept entries use the untrimmed code in rule order. With
					// "ER.None=A, B" and names for both, the keys are "A" and " B".
					for (String statusCode : nextStatuses) {
						String statusName = workflowStatusCodeNameMap
								.get(statusCode.trim());
						if (!StringUtils.isNullOrEmpty(statusName)) {
							statusNames.put(statusCode, statusName);
						}
					}
				}
			}
		}
		return statusNames;
	}

}
