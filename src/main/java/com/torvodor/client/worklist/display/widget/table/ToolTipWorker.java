package com.torvodor.client.worklist.display.widget.table;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import org.apache.log4j.Logger;

/**
 * This class is an abstract class the may be used to create a SwingWorker thread which will
 * populate a tool tip.  The tool tip is refreshed automatically once is generated in the 
 * done method of the SwingWorker.  Classes that extend this class must implement the 
 * populateToolTipText methods which will populate the string on the SwingWorker thread.  Also,
 * the getFormattedToolTip method must be implemented which will transform the final string 
 * into something that may be placed in the tool tip.
 */
public abstract class ToolTipWorker extends SwingWorker<String, Void>
{
	// The tool tip text.
	private String toolTipText;
	
	// The study instance UID associated with this tool tip.
	protected final String studyInstanceUid;

	// The patient ID associated with this tool tip.
	protected final String patientId;

	// The IPID associated with this tool tip.
	protected final String ipid;

	// The accession number associated with this tool tip.
	protected final String accessionNumber;

	// The worklist table cell component that is displaying this tool tip.
	private Component component;
	
	// Logging
	private static final Logger itsLogger = Logger.getLogger(ToolTipWorker.class);


	/**
	 * The default constructor.
	 * 
	 * @param initialToolTipText The initial text that will be displayed in the tool tip.
	 * @param studyInstanceUid The study instance UID associated with this tool tip.
	 * @param patientId The patient ID associated with this tool tip.
	 * @param ipid The IPID associated with this tool tip.
	 * @param accessionNumber The accession number associated with this tool tip.
	 */
	public ToolTipWorker(final String initialToolTipText, final String studyInstanceUid, final String patientId, final String ipid, final String accessionNumber)
	{
		// getToolTipText returns this placeholder until done() replaces it with the result.
		toolTipText = initialToolTipText;
		this.studyInstanceUid = studyInstanceUid;
		this.patientId = patientId;
		this.ipid = ipid;
		this.accessionNumber = accessionNumber;
	}


	/**
	 * This method may be implemented to populate the tool tip.  This method is
	 * meant to be a long running process.
	 * 
	 * @return The tool tip text string.
	 */
	protected abstract String populateToolTipText();


	/**
	 * This method transforms the final tool tip text into something which is
	 * human readable.  This will probably by HTML tags, but could be anything
	 * as this method is implemented by extending classes.
	 * 
	 * @return The tool tip text in a human readable format.
	 */
	public abstract String getFormattedToolTip();
	

	/**
	 * This method is called via SwingWorker to get the tool tip text.
	 */
	@Override
	public String doInBackground()
	{
		return populateToolTipText();
	}


	/**
	 * This method should be called when the tool tip text has been populated.  A call to 
	 * get the text from the tool tip manager will be made to ensure that the tool tip refreshes
	 * appropriately.
	 * 
	 * @param theComponent The table cell component for which this tool tip applies.
	 */
	public void execute(final Component theComponent)
	{
		// The component must be stored before the worker starts so done() can refresh the tool tip
		// over it. With the plain execute() it stays null and no refresh happens.
		this.component = theComponent;
		execute();
	}
	

	/**
	 * This method is called by SwingWorker when the doInBackground method has completed.  This method
	 * will set the tool tip text.  This tool tip will be refreshed automatically.
	 */
	@Override
	public void done()
	{
		try
		{
			// SwingWorker calls done() on the Event Dispatch Thread after doInBackground ends, so
			// get() returns without waiting. An exception from populateToolTipText, or a
			// cancellation, ends up in the catch.
			toolTipText = get();
		}
		catch (Exception anException)
		{
			toolTipText = "Unspecified error";			
            itsLogger.error("Error occured while getting tool tip " + studyInstanceUid, anException);			
		}

		// The text is stored first so the tool tip manager reads the new value when it is
		// prompted.
		refreshToolTip();
	}
	
	
	/**
	 * This get method returns the field toolTipText.
	 * 
	 * @return The field toolTipText.
	 */
	public String getToolTipText()
	{
		return toolTipText;
	}


	/**
	 * This method will force the tool tip text to be refreshed.  If the mouse is no longer
	 * over the table cell, this will have no effect.
	 */
	private void refreshToolTip()
	{
		try
		{
			if (component != null)
			{
				// The pointer position is converted to component coordinates, and the refresh
				// happens only if the mouse is still over the cell.
				Point locationOnScreen = MouseInfo.getPointerInfo().getLocation();				
				Point locationOnComponent = new Point(locationOnScreen);				
		        SwingUtilities.convertPointFromScreen(locationOnComponent, component);				
		        
				if (component.contains(locationOnComponent))
				{
					// A synthetic mouse-moved event makes the shared ToolTipManager query the
					// component again and show the updated text.
					ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(component, -1, System
							.currentTimeMillis(), 0, locationOnComponent.x, locationOnComponent.y, locationOnScreen.x, locationOnScreen.y, 0, false, 0));
				}
			}
		}
		catch (Exception anException)
		{
			// Failures, such as no pointer information being available, are only logged without
			// the stack trace, and the tool tip is not refreshed.
			itsLogger.error("Error occured while updating the tooltip " + studyInstanceUid);			
		}
	}
}
