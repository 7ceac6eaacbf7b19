/*
 * Holds the status-transition rules of one workflow group, keyed by full property key, and splits
 * the comma-separated next statuses stored under "<group>.<status>".
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class WorkFlowRule {

	private final Map<String, String> workFlowRulesMap = new HashMap<String, String>();
	private String workFlowGroup; // workFlow name

	public WorkFlowRule(String workFlow) {
		this.workFlowGroup = workFlow;
	}

	public void addWorkFlowRule(String key, String value) {
		synchronized (workFlowRulesMap) {
			workFlowRulesMap.put(key, value);
		}
	}

	public String[] getNextStatuses(String currentStatus) {
		synchronized (workFlowRulesMap) {
			String statuses = workFlowRulesMap.get(workFlowGroup + "."
					+ currentStatus);
			// A missing or empty entry gives null, not an empty array, and the split parts are not
			// trimmed, so callers trim each code.
			if (StringUtils.isNullOrEmpty(statuses)) {
				return null;
			}
			return statuses.split(",");
		}
	}

	public String getWorkFlowGroup() {
		return workFlowGroup;
	}
}
