/*
 * Builds the local caching settings form, a checkbox plus five numeric fields, each loaded from a
 * local preference with a built-in default, and writes them back in saveSettings. Both methods use
 * the same keys and defaults. As a result, a value that was never stored reads back as the default
 * shown in its field. Most settings are written only when the field's text differs from the stored
 * value. The constructor builds the fields before saveSettings can be called on them.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.client.utilities.IntegerRangeDocument;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class WorkflowPanel extends JPanel {

	private static final long serialVersionUID = -7416477184171330542L;

	private static final Logger mLogger = Logger.getLogger(WorkflowPanel.class);

	private JCheckBox mAutoCachingEnabled;
	private RoundedTextField mMaxCacheSize;
	private RoundedTextField mMaxTimeCached;
	private RoundedTextField mTimeBetweenCleanup;
	private RoundedTextField mConcurrentFileDownloads;
	private RoundedTextField mConcurrentFileDecomps;
	
	public WorkflowPanel() {
		initGUI();
	}

	private void initGUI() {
		// Every value below is read from local preferences, with the second argument used when
		// nothing is stored.
		PreferenceManager prefMgr = PreferenceManager.getInstance();

	    GridBagConstraints c;

	    setLayout(new GridBagLayout());
	    c = new GridBagConstraints();
	    // One constraints object is reused for every child: 10 pixels below each, full horizontal
	    // stretch, with gridy advanced before each later add.
	    c.insets = new Insets(0,0,10,0);
	    c.weightx = 1;
	    c.fill = GridBagConstraints.HORIZONTAL;

	    // Local Caching

	    JPanel autocachePanel = new JPanel(new GridLayout(0, 1, 5, 5));
	    mAutoCachingEnabled = new JCheckBox("Auto-Caching Enabled", true);
	    mAutoCachingEnabled.setName("checkBox_AutoCachingEnabled");
	    // Auto-caching counts as enabled when the preference has never been stored.
	    mAutoCachingEnabled.setSelected(prefMgr.getLocalPreferenceAsBoolean("wl.autocaching.enabled", true));
	    autocachePanel.add(mAutoCachingEnabled);
	    add(autocachePanel,c);
	    c.gridy++;
	    add(new JSeparator(SwingConstants.HORIZONTAL), c);

	    // Two columns with rows as needed: each setting fills four cells in the order label,
	    // field, empty cell, hint, so its hint sits directly under its field.
	    JPanel workflowPanel = new JPanel(new GridLayout(0, 2, 5, 5));

        workflowPanel.add(new JLabel("Maximum Cache Disk Usage in MB:"));
	    // The field is backed by an IntegerRangeDocument built with bounds 0 and 1000000, and
	    // starts with the stored quota or 32768.
	    mMaxCacheSize = new RoundedTextField(new IntegerRangeDocument(0,1000000), prefMgr.getLocalPreference("wl.autocaching.diskquota",Long.toString(32768)),6);
	    mMaxCacheSize.setName("roundedtextField_MaxDiskUsage");
	    workflowPanel.add(mMaxCacheSize);
	    workflowPanel.add(new JLabel());
	    workflowPanel.add(new JLabel("(Set to 0 for unlimited disk usage)"));

        workflowPanel.add(new JLabel("Maximum Minutes Study Stays in Cache:"));
	    mMaxTimeCached = new RoundedTextField(new IntegerRangeDocument(0,10000000), prefMgr.getLocalPreference("wl.autocaching.maximum.age",Long.toString(0)),6);
	    mMaxTimeCached.setName("roundedtextField_MaxTimeCache");
	    workflowPanel.add(mMaxTimeCached);
	    workflowPanel.add(new JLabel());
	    workflowPanel.add(new JLabel("(Set to 0 for unlimited time)"));

        workflowPanel.add(new JLabel("Seconds Between Cache Cleanup Runs:"));
	    mTimeBetweenCleanup = new RoundedTextField(new IntegerRangeDocument(0,100000), prefMgr.getLocalPreference("wl.autocaching.cleanup.frequency",Long.toString(1800)),6);
	    mTimeBetweenCleanup.setName("roundedtextField_TimeBetweenCleanup");
	    workflowPanel.add(mTimeBetweenCleanup);
	    workflowPanel.add(new JLabel());
	    workflowPanel.add(new JLabel("(Set to 0 to disable periodic cleanup)"));

        workflowPanel.add(new JLabel("Number of Concurrent File Downloads:"));
	    // Bounds 1 and 32 match the hint text, and the default is 4 threads; the decompression
	    // field below uses the same values.
	    mConcurrentFileDownloads = new RoundedTextField(new IntegerRangeDocument(1,32), prefMgr.getLocalPreference("wl.autocaching.download.threads",Integer.toString(4)),2);
	    mConcurrentFileDownloads.setName("roundedtextField_ConcurrentFileDownloads");
	    workflowPanel.add(mConcurrentFileDownloads);
	    workflowPanel.add(new JLabel());
	    workflowPanel.add(new JLabel("(Set to between 1 to 32)"));

        workflowPanel.add(new JLabel("Number of Concurrent File Decompressions:"));
	    mConcurrentFileDecomps = new RoundedTextField(new IntegerRangeDocument(1,32), prefMgr.getLocalPreference("wl.autocaching.decompression.threads",Integer.toString(4)),2);
	    mConcurrentFileDecomps.setName("roundedtextField_ConcurrentFileDecomps");
	    workflowPanel.add(mConcurrentFileDecomps);
	    workflowPanel.add(new JLabel());
	    workflowPanel.add(new JLabel("(Set to between 1 to 32)"));

	    c.gridy++;
	    add(workflowPanel, c);
	}

    /**
     * Compares each field with the currently stored value, using the same defaults as initGUI. Any
     * exception is caught and only its message is logged, so preferences written before the
     * failure stay written.
     */
    public void saveSettings() {
    	try {
    		PreferenceManager prefMgr = PreferenceManager.getInstance();

			// The checkbox state is stored as the string form of the boolean.
			if(prefMgr.getLocalPreferenceAsBoolean("wl.autocaching.enabled",true) != mAutoCachingEnabled.isSelected()) {
        	   prefMgr.setLocalPreference("wl.autocaching.enabled",Boolean.toString(mAutoCachingEnabled.isSelected()));
           }

			if (!prefMgr.getLocalPreference("wl.autocaching.diskquota",Long.toString(32768)).equals(mMaxCacheSize.getText())) {					
        	}
        	prefMgr.setLocalPreference("wl.autocaching.diskquota",mMaxCacheSize.getText());
			// The age, cleanup, download and decompression settings are written only when their
			// text differs from the stored value or its default.
			if (!prefMgr.getLocalPreference("wl.autocaching.maximum.age",Long.toString(0)).equals(mMaxTimeCached.getText())) {
	        	prefMgr.setLocalPreference("wl.autocaching.maximum.age",mMaxTimeCached.getText());
        	}
			if (!prefMgr.getLocalPreference("wl.autocaching.cleanup.frequency",Long.toString(1800)).equals(mTimeBetweenCleanup.getText())) {
	        	prefMgr.setLocalPreference("wl.autocaching.cleanup.frequency",mTimeBetweenCleanup.getText());
        	}
			if (!prefMgr.getLocalPreference("wl.autocaching.download.threads",Integer.toString(4)).equals(mConcurrentFileDownloads.getText())) {
	        	prefMgr.setLocalPreference("wl.autocaching.download.threads",mConcurrentFileDownloads.getText());
        	}
			if (!prefMgr.getLocalPreference("wl.autocaching.decompression.threads",Integer.toString(4)).equals(mConcurrentFileDecomps.getText())) {
	        	prefMgr.setLocalPreference("wl.autocaching.decompression.threads",mConcurrentFileDecomps.getText());
			}

    	} catch (Exception e) {
			mLogger.error("Error saving caching prefs: " + e.getMessage());
    	}
    }

}
