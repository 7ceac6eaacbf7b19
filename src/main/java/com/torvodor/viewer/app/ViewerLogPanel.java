package com.torvodor.viewer.app;

import com.torvodor.client.utilities.LogPanel;

import org.apache.log4j.Logger;

/**
 * A panel for displaying log content.
 */
public class ViewerLogPanel extends LogPanel {
	/**
	 * Fixed serialization id for this panel class.
	 */
	private static final long serialVersionUID = -3051700853408178110L;
	private static final Logger itsLogger = Logger.getLogger(ViewerLogPanel.class);
	
	/* (non-Javadoc)
	 * @see com.torvodor.client.utilities.LogPanel#getLogger()
	 */
	public Logger getLogger() {
		// Messages for this panel go under this class's logger name.
		return itsLogger;
	}
	
	/* (non-Javadoc)
	 * @see com.torvodor.client.utilities.LogPanel#getPanelTitle()
	 */
	public String getPanelTitle() {
		return "Torvodor Viewer Log";
	}    
}
