package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.zennerel.dicom.manager.ReportInstanceFactory;

import java.awt.Dimension;

import org.apache.log4j.Logger;

public class ReportViewerToolTipWorker extends ToolTipWorker
{
	// Logging
	private static final Logger itsLogger = Logger.getLogger(ReportViewerToolTipWorker.class);


	/**
	 * The default constructor.
	 * 
	 * @param studyInstanceUid The study instance UID associated with this tool tip.
	 * @param patientId The patient ID associated with this tool tip.
	 * @param ipid The IPID associated with this tool tip.
	 * @param accessionNumber The accession number associated with this tool tip.
	 */
	public ReportViewerToolTipWorker(final String studyInstanceUid, final String patientId, final String ipid, final String accessionNumber)
	{
        super("Retrieving latest report findings...", studyInstanceUid, patientId, ipid, accessionNumber);
	}

	
	/**
	 * This method is called from the SwingWorker background thread to get the report viewer tool tip text.
	 */
	@Override
	protected String populateToolTipText()
	{
        String toolTipText;
		
		try
		{
			// Runs on the SwingWorker background thread. Any failure is turned into a fixed
			// message here, so done() in the base class receives text rather than an exception.
			toolTipText = ReportInstanceFactory.getLatestReportFindings(studyInstanceUid);
		}
		catch (Exception anException)
		{
            toolTipText = "Error retrieving latest report findings.";
            itsLogger.error("Error occured while getting the report viewer tool tip " + studyInstanceUid, anException);			
		}
		
		return toolTipText;
	}
	

	/**
	 * This method returns the latest report tool tip text in HTML format.
	 * 
	 * @return The tool tip text in HTML format.
	 */
    @Override
	public String getFormattedToolTip()
	{
		if (getToolTipText() != null)
		{
			StringBuilder aBuffer = new StringBuilder();
			
			// Only text longer than 200 characters is put in a fixed-width paragraph so it wraps.
			// The width is half the largest monitor, so a 1920-pixel-wide monitor gives
			// width="960px".
			if (getToolTipText().length() > 200)
			{
				Dimension theMonitorSize = MonitorConfigurationInfo.getLargestMonitorSize();
				String paragraphWidth = String.valueOf(50 * theMonitorSize.width / 100);				
				aBuffer.append("<html><p width=\"" + paragraphWidth + "px\">");
			}
			else
			{
				aBuffer.append("<html>");
			}

			aBuffer.append("<font color=yellow>" + getToolTipText() + "</font>");
			
			if (getToolTipText().length() > 200)
			{
				aBuffer.append("</p></html>");
			}
			else
			{
				aBuffer.append("<html>");				
			}

			return aBuffer.toString();
		}
		
		// Until there is text, the formatted tool tip is an empty string.
		return "";
	}
}
