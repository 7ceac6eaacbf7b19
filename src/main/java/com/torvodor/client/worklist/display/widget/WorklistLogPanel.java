package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.utilities.LogPanel;

import org.apache.log4j.Logger;

/**
 * Implements log panel for swing application.
 * 
 * 
 * WorklistLogPanel
 */
public class WorklistLogPanel extends LogPanel
{
	/**
	 * Static, so every log panel instance returns the same logger.
	 */
	private static Logger itsLogger = Logger.getLogger(WorklistLogPanel.class);

	/**
	 * getLogger
	 * 
	 * @see com.torvodor.client.utilities.LogPanel#getLogger()
	 */
	@Override
	public Logger getLogger()
	{
		return itsLogger;
	}

	/**
	 * getPanelTitle
	 * 
	 * @see com.torvodor.client.utilities.LogPanel#getPanelTitle()
	 */
	@Override
	public String getPanelTitle()
	{
		// The fixed title shown for this log panel.
		return "Merge PACS RTWL Log";
	}
}
