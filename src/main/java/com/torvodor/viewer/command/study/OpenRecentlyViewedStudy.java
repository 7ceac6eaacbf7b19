/*
 * Steps the secondary viewer to the next or previous entry of the limited recently viewed studies
 * list, starting from the window's primary study and wrapping at either end. execute finds that
 * study in the shared list held by RecentStudiesHolder. It picks the neighbour in the direction
 * given by the sign of the step shift and passes that summary to performOpenSecondaryViewerAction.
 * That method checks the summary, then runs on the Swing event thread to launch the secondary
 * viewer and ask the primary browser's recently viewed studies panel to open the same study.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.util.StudyLocator;

import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class is used to Open next or previous recently viewed study.
 *
 */
public class OpenRecentlyViewedStudy extends StudyWindowCommandAdapter
{

	private static final Logger itsLogger = Logger.getLogger(RecentlyViewedStudies.class);

	/**
	 * Only the sign is read: positive moves forward, negative moves backward, and zero makes
	 * execute do nothing; the magnitude never changes how far the step goes.
	 */
	private int itsStepShift;

	/**
	 * Public constructor.
	 * 
	 * @param theStepShift the shift direction and distance.
	 */
	public OpenRecentlyViewedStudy(int theStepShift)
	{
		itsStepShift = theStepShift;
	}

	/**
	 * the command execution code.
	 * 
	 */
	@Override
	public void execute(Object theSource)
	{
		StudyWindow aStudyWindow = findStudyWindow(theSource);
		// The window's primary study is the anchor whose neighbour in the recent list is chosen.
		String aPrimaryStudyUID = aStudyWindow.getStudyManager().getPrimaryStudyUID();
		// Stays empty unless the anchor is found in the list, and that alone decides whether
		// anything is opened at the end.
		String aNextStudyInstanceUID = "";
		ArrayList<RecentlyViewedOSCStudySummary> aLimitedRecentStudiesSummaryAsList = RecentStudiesHolder
				.getInstance().getLimitedRecentStudiesSummaryAsList();
		RecentlyViewedOSCStudySummary aNextRecentlyViewedStudySummary = null;

		// Navigation happens only in an unlinked secondary viewer with a non-empty recent list; in
		// every other case nothing is opened.
		if (aStudyWindow.getStudyManager().isSecondaryViewerMode()
				&& !aStudyWindow.getStudyManager().isSecondaryViewerLinkFlagMode()
				&& (aLimitedRecentStudiesSummaryAsList != null) && (aLimitedRecentStudiesSummaryAsList.size() > 0))
		{
			int aLastSummaryListIndex = aLimitedRecentStudiesSummaryAsList.size() - 1;
			// Forward: for the list [A, B, C], anchor A gives B and anchor C wraps to A.
			if (itsStepShift > 0)
			{
				for (int anIndex = 0; anIndex < aLimitedRecentStudiesSummaryAsList.size(); anIndex++)
				{
					RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary = aLimitedRecentStudiesSummaryAsList
							.get(anIndex);
					if (aRecentlyViewedStudySummary.getStudyInstanceUID().equals(aPrimaryStudyUID))
					{
						if (anIndex < aLastSummaryListIndex)
						{
							aNextRecentlyViewedStudySummary = aLimitedRecentStudiesSummaryAsList.get(anIndex + 1);
							aNextStudyInstanceUID = aNextRecentlyViewedStudySummary.getStudyInstanceUID();
							break;
						}
						else
						{
							// Wrap around the list.
							aNextRecentlyViewedStudySummary = aLimitedRecentStudiesSummaryAsList.get(0);
							aNextStudyInstanceUID = aNextRecentlyViewedStudySummary.getStudyInstanceUID();
						}
					}
				}
			}
			else if (itsStepShift < 0)
			{
				// Backward: for the list [A, B, C], anchor B gives A and anchor A wraps to C; the
				// wrap case does not break, so the scan goes on over the rest of the list.
				for (int aI = 0; aI < aLimitedRecentStudiesSummaryAsList.size(); aI++)
				{
					RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary = aLimitedRecentStudiesSummaryAsList
							.get(aI);
					// Wrap around the list.
					if (aRecentlyViewedStudySummary.getStudyInstanceUID().equals(aPrimaryStudyUID) && aI == 0)
					{
						aNextRecentlyViewedStudySummary = aLimitedRecentStudiesSummaryAsList.get(aLastSummaryListIndex);
						aNextStudyInstanceUID = aNextRecentlyViewedStudySummary.getStudyInstanceUID();
					}
					else if (aRecentlyViewedStudySummary.getStudyInstanceUID().equals(aPrimaryStudyUID) && aI > 0)
					{
						aNextRecentlyViewedStudySummary = aLimitedRecentStudiesSummaryAsList.get(aI - 1);
						aNextStudyInstanceUID = aNextRecentlyViewedStudySummary.getStudyInstanceUID();
						break;
					}
				}
			}
		}

		// When the anchor is missing from the list, or the step shift is zero, no UID was chosen
		// and no viewer is launched.
		if (!aNextStudyInstanceUID.equals(""))
			performOpenSecondaryViewerAction(aNextRecentlyViewedStudySummary, aStudyWindow.getImageViewerContainer());
	}

	private void performOpenSecondaryViewerAction(RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary,
			ImageViewerContainer theImageViewerContainer)
	{
		try
		{
			// Records the launch start time in ViewerApplication before any of the checks below
			// run.
			ViewerApplication.setStartMillis(System.currentTimeMillis());

			OSCStudySummary studySummary = aRecentlyViewedStudySummary;
			// Each check that fails throws, and the outer catch logs the exception, so nothing is
			// launched.
			if (studySummary == null)
			{
				throw new Exception("Unable to launch secondary viewer: study summary is null.");
			}

			// These are final locals so the anonymous Runnable can capture them.
			final String studyInstanceUID = studySummary.getStudyInstanceUID();
			final StudyLocator studyLocator = studySummary.getStudyLocator();

			if ((studyInstanceUID == null) || (studyLocator == null))
			{
				throw new Exception("Unable to launch secondary viewer: Study instance UID " + studyInstanceUID
						+ " Study Locator :" + studyLocator);
			}

			itsLogger.info("executeCommand() should already be on AWT Swing Event Thread!");
			Runnable aRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					LaunchSecondaryViewer secondaryViewerCommand = new LaunchSecondaryViewer(studyInstanceUID,
							studyLocator, false, true);
					// The secondary viewer is launched first, and the panel request below then
					// uses the same UID.
					secondaryViewerCommand.execute(theImageViewerContainer);

					TorvodorBrowser aPrimaryTorvodorBrowser = theImageViewerContainer.getPrimaryTorvodorBrowser();
					// Failures here happen inside the Runnable, which may run later through
					// invokeLater, so they cannot reach the outer catch and are logged separately.
					try
					{
						JPanel aRecentlyViewedStudiesPage = aPrimaryTorvodorBrowser
								.getRecentlyViewedStudiesPage(aPrimaryTorvodorBrowser.getPrimaryImageViewerContainer()
										.getBaseBrowserURL());
						// The request is fired only if the page returned for the primary
						// container's base browser URL is a RecentlyViewedStudiesPanel, and the
						// primary browser is set as its listener just before.
						if (aRecentlyViewedStudiesPage instanceof RecentlyViewedStudiesPanel)
						{
							((RecentlyViewedStudiesPanel) aRecentlyViewedStudiesPage)
									.setOpenStudyRequestListener(aPrimaryTorvodorBrowser);
							((RecentlyViewedStudiesPanel) aRecentlyViewedStudiesPage).fireOpenStudyRequest(
									studyInstanceUID, false);
						}
					}
					catch (Exception theException)
					{
						itsLogger.error(theException);
					}
				}
			};

			// Runs the Runnable at once when already on the event dispatch thread and otherwise
			// queues it there, because Swing components must be used from that thread.
			if (SwingUtilities.isEventDispatchThread())
				aRunnable.run();
			else
				SwingUtilities.invokeLater(aRunnable);
		}
		catch (Exception theException)
		{
			itsLogger.error(theException.getMessage(), theException);
		}
	}
}
