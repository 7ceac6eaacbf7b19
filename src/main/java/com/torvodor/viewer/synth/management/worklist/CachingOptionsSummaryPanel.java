/*
 * Shows a worklist's caching options as three caption/value rows: status qualifiers, MG priors
 * cache limit and reserved/assigned priors cache limit. setWorklist clears the panel and rebuilds
 * it on every call; the status text comes from the WorklistManagementService passed to the
 * constructor, and both limits are turned into text by getLimitText. Without a worklist or without
 * caching options, only a "No caching" label appears.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;
import com.zennerel.worklist.definition.CachingOptions;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Displays summary information for caching options.
 * 
 */
public class CachingOptionsSummaryPanel extends JPanel {

	private final WorklistManagementService service;
	
	/**************************************
	 * Constructors
	 **************************************/

	public CachingOptionsSummaryPanel(WorklistManagementService service) {
		this.service = service;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(new Color(168, 191, 175)), "Caching Options", 
                TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, 
                new Font("Dialog", Font.BOLD, 12)));
	}
	
	public void setWorklist(WorklistDefinition wl) {
		removeAll();
		if (wl != null && wl.getCachingOptions() != null) {
			CachingOptions options = wl.getCachingOptions();
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 10);
			c.ipady = 4;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridy = 0;
			c.gridx = 0;
			
			// The service turns the precache statuses into readable text; a null or empty result
			// is shown as "-".
			String statusVals = service.getStatusFilterDescription(options.getPrecacheStatuses());
			if (StringUtils.isNullOrEmpty(statusVals)) {
				statusVals = "-";
			}
			createLabel(c, "Cache Qualifiers", statusVals);
			createLabel(c, "MG Priors Cache Limit", getLimitText(
					options.getMaxMGPriorsCached()));
			createLabel(c, "Reserved/Assigned Priors Cache Limit", getLimitText(
					options.getMaxAssignedPriorsCached()));
		} else {
			// Added without constraints, so GridBagLayout places it with its default constraints.
			add(new JLabel("No caching"));
		}
		revalidate();
		repaint();
	}
	
	// 0 means no caching, a negative limit means no limit.
	private String getLimitText(int limit) {
		// For example, 0 gives "No caching", -3 gives "All" and 25 gives "25".
		if (limit == 0)
			return "No caching";
		if (limit < 0)
			return "All";
		return String.valueOf(limit);
	}
	
	/**
	 * Puts the caption in column 0 and the value, already set at creation, in column 1 of row
	 * c.gridy, then moves c to column 0 of the next row; setWorklist ignores the returned label.
	 */
	private TextAreaLabel createLabel(GridBagConstraints c, String label, String value) {

		c.gridx = 0;
		JLabel jlabel = new JLabel(label);
		add(jlabel, c);

		c.gridx = 1;
		TextAreaLabel valueLabel = new TextAreaLabel(value);
		valueLabel.setColumns(20);
		add(valueLabel, c);

		c.gridx = 0;
		c.gridy++;

		return valueLabel;
	}
}
