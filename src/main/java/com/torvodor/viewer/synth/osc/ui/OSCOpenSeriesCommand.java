/*
 * Backs a small button for one series of a study. The label shows the series image count, the
 * tooltip joins the series number and description, and resetButton applies fixed colours, border,
 * font and size. Executing the command gets the study's availability, with file URL locators taken
 * as available. It then picks one outcome: an error dialog, a launch, a pending-retrieve warning,
 * or the request-from-archive dialog. If the study is already open in the primary browser and the
 * secondary-viewer close call returns false, the command switches to that study's dashboard
 * instead of launching.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.StudyQueryServiceClient;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.SeriesSummary;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LaunchableExam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Class to reprsent the command associated with the opening of a series.
 */
public class OSCOpenSeriesCommand extends OSCActionCommand
{
	/**
	 * Serial version UID for this class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The series summary.
	 */
	private SeriesSummary itsSeriesSummary;
	
	/**
	 * Border used by the series buttons.
	 */
	private static final LineBorder BORDER = new LineBorder(new Color(142, 142, 142));
	
	/**
	 * Background color for the series buttons.
	 */
	private static final Color DEFAULT_BACKGROUND_COLOR = new Color(92, 92, 92);
	
	/**
	 * Foreground color for the series buttons.
	 */
	private static final Color DEFAULT_FOREGROUND_COLOR = new Color(235, 235, 235);
	
	/**
	 * Font for the series button.
	 */
	private static final Font DEFAULT_FONT = WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 11);
	
	/**
	 * The width of the images buttons.
	 */
	private static int DEFAULT_BUTTON_WIDTH = 30;
	
	/**
	 * The height of the images buttons.
	 */
	private static int DEFAULT_BUTTON_HEIGHT = 25;
	
	/**
	 * Creates a new instance of OSCOpenSeriesCommand.
	 * @param theStudySummary The study summary object to be used.
	 * @param theSummary The series summary object to be used.
	 */
	public OSCOpenSeriesCommand(OSCStudySummary theStudySummary, SeriesSummary theSummary)
    {
	    super(theStudySummary);
	    // The series summary is read only by getToolTipText, getText and getSeriesSummary;
	    // executeCommand works from the study summary passed to super.
	    itsSeriesSummary = theSummary;
    }

	/**
	 * @see com.torvodor.viewer.synth.osc.ui.OSCActionCommand#getIconTemplateFilename()
	 */
	public String getIconTemplateFilename()
	{
		// Returning null gives the button no icon template, and resetButton also clears the icon,
		// so the button shows text only.
		return null;
	}

	

	/**
	 * @see com.torvodor.viewer.synth.osc.ui.OSCActionCommand#getToolTipText()
	 */
	public String getToolTipText()
	{
		String aToolTipText = "";
		
		// Builds the tooltip from two optional parts and adds a colon only when both exist. Number
		// 3 with description AX T1 gives 3:AX T1, the description alone gives AX T1, and neither
		// gives an empty string.
		if ( !StringUtils.isNullOrEmpty(itsSeriesSummary.getSeriesNumber()) )
		{
			aToolTipText = aToolTipText + itsSeriesSummary.getSeriesNumber();
		}

		if ( !StringUtils.isNullOrEmpty(itsSeriesSummary.getSeriesDescription()) )
		{
			if ( !StringUtils.isNullOrEmpty(aToolTipText) )
			{
				aToolTipText = aToolTipText + ":";
			}
			aToolTipText = aToolTipText + itsSeriesSummary.getSeriesDescription();
		}
		return aToolTipText;
	}

	/**
	 * @see com.torvodor.viewer.synth.osc.ui.OSCActionCommand#getText()
	 */
	public String getText()
	{
		if ( itsSeriesSummary != null )
		{
			// A series with 12 images labels its button 12, a count of 0 or less shows +, and a
			// missing series summary gives null text.
			if ( itsSeriesSummary.getImageCount() > 0 )
			{
				return String.valueOf(itsSeriesSummary.getImageCount());
			}
			return "+";
		}
		return null;
	}

	
	/**
	 * @see com.torvodor.viewer.synth.osc.ui.OSCActionCommand#resetButton()
	 */
	public void resetButton()
	{
		JButton aButton = getButton();
		if ( aButton != null )
		{
			// The superclass reset runs first, so the text, colours, border, font, sizes and null
			// icon set below are the last values applied; nothing happens while no button exists.
			super.resetButton();
			aButton.setText(getText());
			aButton.setHorizontalAlignment(SwingConstants.CENTER);
			aButton.setBorder(BORDER);
			aButton.setBackground(DEFAULT_BACKGROUND_COLOR);
			aButton.setForeground(DEFAULT_FOREGROUND_COLOR);
			aButton.setFont(DEFAULT_FONT);
			// Preferred and minimum sizes are both 30 by 25, so layouts keep the button at least
			// that large.
			aButton.setPreferredSize(new Dimension(DEFAULT_BUTTON_WIDTH, DEFAULT_BUTTON_HEIGHT));
			aButton.setMinimumSize(new Dimension(DEFAULT_BUTTON_WIDTH, DEFAULT_BUTTON_HEIGHT));
			aButton.setOpaque(true);
			aButton.setIcon(null);
		}
	}

	

	

	/**
	 * @see com.torvodor.viewer.synth.osc.ui.OSCActionCommand#executeCommand(java.lang.Object)
	 */

	public void executeCommand(Object theSource) throws Exception
	{
		super.executeCommand(theSource);
		
		if ( theSource instanceof ImageViewerContainer )
		{
			// Local file URL locators count as available without a server query. Other locators
			// query the service at the summary's server URL, using the study UID and accession
			// number.
			StudyQueryServiceClient.StudyState aUpdatedState = StudyQueryServiceClient.StudyState.STUDY_AVAILABLE;
			if (!itsStudySummary.getStudyLocator().isFileURL())
			{
				StudyQueryServiceClient studyQueryClient = WebServiceClientCache.getInstance().getStudyQueryServiceClient(itsStudySummary.getStudyLocator().getServerURL());
		    	aUpdatedState= studyQueryClient.getStudyAvailabilityStatus(itsStudySummary.getStudyInstanceUID(), itsStudySummary.getAccessionNumber());
			}
	    	
	    	// At most one branch runs; a state not named in these branches falls through to the
	    	// return with no action.
	    	if (aUpdatedState.equals(StudyQueryServiceClient.StudyState.STUDY_UNKNOWN_STATE)) 
			{
				JOptionPane.showMessageDialog(null, "State of the study could not be determined. Please contact your administrator for assistance.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else if (aUpdatedState.equals(StudyQueryServiceClient.StudyState.STUDY_AVAILABLE) || aUpdatedState.equals(StudyQueryServiceClient.StudyState.STUDY_PARTIALLY_AVAILABLE)) 
			{
				ImageViewerContainer anImageViewerContainer = (ImageViewerContainer) theSource;
				
				StudyManager aStudyManager = anImageViewerContainer.getStudyManager();
				if ( aStudyManager == null )
				{
					throw new Exception("Unable to perform requested action. Invalid study manager found.");
				}
				
				final StudyLocator aStudyLocator = itsStudySummary.getStudyLocator();
				final String aStudyInstanceUID = itsStudySummary.getStudyInstanceUID();
				// A launch needs both the locator and the UID; if either is missing, the exception
				// message includes both values.
				if ( (aStudyLocator != null) && (aStudyInstanceUID != null) )
				{
					TorvodorBrowser primaryTorvodorBrowser = anImageViewerContainer.getPrimaryTorvodorBrowser();
					
					// Check if study is already opened, switch to it instead of launching again:
					if ( (primaryTorvodorBrowser != null) && (primaryTorvodorBrowser.isStudyOpened(aStudyInstanceUID)) )
					{
						// An already-open study is reused only when this close call returns false:
						// the primary browser then selects the study's dashboard and nothing is
						// launched. A true result falls through to a fresh launch.
						if ( ImageViewerContainer.closeSecondaryImageViewerByShowingWarning(aStudyInstanceUID, false, false)==false )
						{
							primaryTorvodorBrowser.selectPatientDashboard(aStudyInstanceUID);
							return;
						}
					}

					Runnable aRunnable = new Runnable()
					{
						public void run()
						{
							LaunchableExam anExam = new LaunchableExam(aStudyInstanceUID, aStudyLocator);
						    aStudyManager.getWorkflowManager().launchExam(anExam);
						}
					};
		
			        // The exam launch goes through the study manager's workflow manager on the
			        // Swing event thread.
			        SwingInvoker.runInEventDispatcher(aRunnable, true);
				}
				else
				{
					throw new Exception("Unable to locate the study. Study locator is "+aStudyLocator+" Study instance UID is "+aStudyInstanceUID);
				}

			}
			else if (aUpdatedState.equals(StudyQueryServiceClient.StudyState.STUDY_TO_BE_RETRIEVED)) 
			{
				JOptionPane.showMessageDialog(null, "A request to retrieve this study has already been submitted.", "Retrieve Request Submitted", JOptionPane.WARNING_MESSAGE);
			}
			else if (aUpdatedState.equals(StudyQueryServiceClient.StudyState.STUDY_NOT_AVAILABLE)) 
			{
				// An unavailable study opens the request-from-archive dialog for its locator
				// instead of launching.
				RequestFromArchiveDialog.showDialog(null, itsStudySummary.getStudyLocator(), 1);
			}
			// Every ImageViewerContainer source ends here, whichever state came back.
			return;
		}
		
		// A source that is not an ImageViewerContainer returns here with no action and no
		// exception.
		if ( !(theSource instanceof ImageViewerContainer) )
		{
			return;
		}
		ImageViewerContainer imageViewerContainer = ((ImageViewerContainer) theSource);
		if ( imageViewerContainer.getStudyManager() == null )
		{
			throw new Exception("Unable to execute the command. StudyManager is null.");
		}
		if ( itsStudySummary == null )
		{
			throw new Exception("Unable to execute the command. StudySummary is null.");
		}
		final StudyLocator studyLocator = itsStudySummary.getStudyLocator();
		if ( studyLocator == null )
		{
			throw new Exception("Unable to execute the command. StudyLocator is null.");
		}
		final String studyInstanceUID = itsStudySummary.getStudyInstanceUID();
		if ( studyInstanceUID == null )
		{
			throw new Exception("Unable to execute the command. StudyInstanceUID is null.");
		}
		
		// This launch path checks the same fields as the secondary-viewer command and uses the
		// container's own workflow manager rather than the study manager's.
		SwingInvoker.runInEventDispatcher(
				new Runnable()
				{
					public void run()
					{
						LaunchableExam anExam = new LaunchableExam(studyInstanceUID, studyLocator);
						imageViewerContainer.getWorkflowManager().launchExam(anExam);	
					}
				}, false
		);
	}

	public SeriesSummary getSeriesSummary() {
		return itsSeriesSummary;
	}

	
}
