/*
 * Opens a study as a comparison study beside the one already shown. execute resolves the study by
 * UID and sends offline non-file studies to an archive load. It warns when the study has no
 * viewable images or only 'For Processing' ones, and otherwise calls DoOpenStudy. DoOpenStudy
 * opens a comparison cell when given the primary study window and replaces the study of any other
 * window. Both paths attach a foreign presentation state through addForeignPresentationState,
 * start image caching and may open a key image montage, depending on preferences.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class OpenStudy extends StudyWindowCommandAdapter
{
	private static Logger itsLogger = Logger.getLogger(OpenStudy.class);

	/**
	 * Shared by every call to addForeignPresentationState to order a study's foreign presentations
	 * before the first one is picked.
	 */
	private static final StudyPresentationSteps.ForeignPresentationComparator itsForeignPresentationComparator = new StudyPresentationSteps.ForeignPresentationComparator();

	private String itsStudyInstanceUID;

	public OpenStudy(String theStudyInstanceUID)
	{
		super();
		itsStudyInstanceUID = theStudyInstanceUID;
	}

	@Override
	public void execute(Object source)
	{
		StudyWindow studyWindow = findStudyWindow(source);
		StudyManager studyMgr = studyWindow.getStudyManager();

		StudyLocator studyLocator = studyMgr.getStudyLocator(itsStudyInstanceUID);
		// File URL studies never take the archive path even when marked offline; only offline
		// studies without a file URL are loaded through StudyUtils.
		if (!studyLocator.isFileURL() && AvailabilityStatusManager.isOfflineStudy(itsStudyInstanceUID))
		{
			// load offline study by making web service call
			StudyUtils.loadArchiveStudy(studyMgr, itsStudyInstanceUID);
		}
		else
		{
			Study aStudy = studyMgr.getStudyLoadIfNeeded(itsStudyInstanceUID);
			// A study with zero study view images is rejected before any window changes.
			if (aStudy.getNStudyViewImages() < 1)
			{
				StudyManager.warnStudyHasNoImages();
			}
			// If viewer launched from CD, ignore the preference to filter out
			// the "FOR_PROCESSING" priors
			else if (!ViewerApplication.isViewerLaunchedFromCD() && studyMgr.filterPrior(itsStudyInstanceUID))
			{
				StudyManager.warnStudyHasNoImages("Study contains only 'For Processing' images");
			}
			else
			{
				DoOpenStudy(studyWindow, aStudy);
			}
		}
	}

	/**
	 * Opens the study in the appropriate mode depending on whether or not the
	 * study window is the primary or secondary window
	 * 
	 * @param theStudyWindow
	 * @param theStudy
	 */
	public static void DoOpenStudy(StudyWindow theStudyWindow, Study theStudy)
	{
		// The owner decides which path runs: the primary window opens the study in a comparison
		// cell, and any other window has its own study replaced.
		if (theStudyWindow.getOwner().isPrimaryStudyWindow(theStudyWindow))
		{
			StudyWindowManager studyContainer = theStudyWindow.getOwner();
			// A null study is handled only in this branch, where it sets the container back to a 1
			// by 1 layout model.
			if (theStudy != null)
			{
				// Add the Foreign Presentation state
				addForeignPresentationState(theStudyWindow.getStudyManager(), theStudy.getStudyInstanceUID());
				StudyWindow comparisonStudyWindow;
				// With a single cell, the comparison study is opened first and the layout is then
				// set to a 1 by 2 model; otherwise the existing comparison cycle window is reused
				// and its study is swapped.
				if (studyContainer.getLayoutModel().getNumCells() == 1)
				{
					studyContainer.openSingleComparisonStudy(theStudy);

					studyContainer.setLayoutModel(new LayoutModel(1, 2), true);

					comparisonStudyWindow = theStudyWindow.getOwner().getComparisonStudyCycleWindow();
				}
				else
				{
					comparisonStudyWindow = theStudyWindow.getOwner().getComparisonStudyCycleWindow();
					comparisonStudyWindow.setStudy(theStudy);
				}
				// verify whether the autoCache privilege is granted or not.
				if (PreferenceManager.getInstance().hasPrivilege("vw.canautocache"))
				{
					// add study to workqueue and cache study
					ImageCacheManager.getInstance().addStudy(theStudy.getStudyInstanceUID());
					ImageCacheManager.getInstance().cacheStudy(theStudy.getStudyInstanceUID());
				}
				/*
				 * Starts the Comparison Study in a Full context Montage instead
				 * of the first series of the study
				 */
				if (comparisonStudyWindow.getStudyManager().getKeyImageManager(theStudy.getStudyInstanceUID())
						.getNumKeyImages() > 0)
				{
					// Reached only when the study has at least one key image. The AsSeries
					// preference wins when both are set: it shrinks the window to one cell and
					// replaces its first series window with a key image series window. Otherwise
					// the montage preference opens a separate key image window. Both default to
					// false, so without them nothing extra opens.
					if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"showComparisonKeyImageMontageAsSeries", false))
					{
						comparisonStudyWindow.setLayoutModel(new LayoutModel(1, 1));
						SeriesKeyImageWindow keyImageSeriesWindow = new SeriesKeyImageWindow(comparisonStudyWindow
								.getSeriesWindowManager(), comparisonStudyWindow.getStudyManager()
								.getKeyImageManager(theStudy.getStudyInstanceUID()), (LayoutModel) null);
						comparisonStudyWindow.getSeriesWindowManager().replaceComponent(
								comparisonStudyWindow.getSeriesWindowManager().getWindows()[0], keyImageSeriesWindow);
					}
					else if (PreferenceManager.getInstance()
							.getPreferenceAsBoolean("showComparisonKeyImageMontage", false))
					{
						// Uses the key image manager of the study now shown in the comparison
						// window.
						new OpenKeyImageWindow().execute(comparisonStudyWindow.getStudyWindowManager(),
								comparisonStudyWindow.getStudyWindowManager().getStudyManager().getKeyImageManager(
										comparisonStudyWindow.getStudy().getStudyInstanceUID()));
					}
				}

			}
			else
			{
				studyContainer.setLayoutModel(new LayoutModel(1, 1));
			}
			// Revalidates after any layout or study change so the container lays out its cells
			// again.
			studyContainer.revalidate();
		}
		else
		{
			// theStudy is used here without a null check, so a non-primary window needs a loaded
			// study.
			StudyWindow selectedStudyWindow = theStudyWindow;
			addForeignPresentationState(selectedStudyWindow.getStudyManager(), theStudy.getStudyInstanceUID());
			// The study is set on the window before caching starts, and caching here does not
			// check the vw.canautocache privilege that the primary branch checks.
			selectedStudyWindow.setStudy(theStudy);
			// add study to workqueue and cache study
			ImageCacheManager.getInstance().addStudy(theStudy.getStudyInstanceUID());
			ImageCacheManager.getInstance().cacheStudy(theStudy.getStudyInstanceUID());

			/*
			 * Starts the Comparison Study in a Full context Montage instead of
			 * the first series of the study
			 */
			if (selectedStudyWindow.getStudyManager().getKeyImageManager(theStudy.getStudyInstanceUID())
					.getNumKeyImages() > 0)
			{
				// Same preference order as in the primary branch, applied to this window.
				if (PreferenceManager.getInstance().getPreferenceAsBoolean("showComparisonKeyImageMontageAsSeries",
						false))
				{
					selectedStudyWindow.setLayoutModel(new LayoutModel(1, 1));
					SeriesKeyImageWindow keyImageSeriesWindow = new SeriesKeyImageWindow(selectedStudyWindow
							.getSeriesWindowManager(), selectedStudyWindow.getStudyManager().getKeyImageManager(
							theStudy.getStudyInstanceUID()), (LayoutModel) null);
					selectedStudyWindow.getSeriesWindowManager().replaceComponent(
							selectedStudyWindow.getSeriesWindowManager().getWindows()[0], keyImageSeriesWindow);
				}
				else if (PreferenceManager.getInstance().getPreferenceAsBoolean("showComparisonKeyImageMontage", false))
				{
					new OpenKeyImageWindow().execute(selectedStudyWindow.getStudyWindowManager(),
							selectedStudyWindow.getStudyWindowManager().getStudyManager().getKeyImageManager(
									theStudyWindow.getStudy().getStudyInstanceUID()));
				}
			}

		}
	}

	/**
	 * Add the Foreign Presentation State for this study
	 * 
	 * @param theStudyManager
	 * @param theStudyInstanceUID
	 */
	public static void addForeignPresentationState(StudyManager theStudyManager, String theStudyInstanceUID)
	{
		// Does nothing when foreign presentations cannot be applied or the UID is null or empty.
		if (UseForeignPresentation.canApplyForeignPresentation() && !StringUtils.isNullOrEmpty(theStudyInstanceUID))
		{
			List<String> aForeignPresentationList = theStudyManager.getAppliedForeignPresentations(theStudyInstanceUID);
			// A non-null list, even an empty one, means a choice is already recorded for this
			// study, so it is never overwritten.
			if (aForeignPresentationList == null)
			{
				StudyPresentationSteps aStudyPresentationSteps = theStudyManager
						.getStudyPresentationList(theStudyInstanceUID);
				if (aStudyPresentationSteps != null)
				{
					// Copies the map values into a list so they can be sorted; with two PR series,
					// for example, the comparator orders them and only the first one's series UID
					// is recorded.
					List<PRSeries> aForeignPresentations = new ArrayList<PRSeries>(aStudyPresentationSteps
							.getForeignPresentations().values());
					if (aForeignPresentations.size() > 0)
					{
						Collections.sort(aForeignPresentations, itsForeignPresentationComparator);
						itsLogger.debug("Add the Foreign Presentation for Comparison Study: " + theStudyInstanceUID);
						theStudyManager.addSelectedForeignPresentation(theStudyInstanceUID, aForeignPresentations
								.get(0).getSeriesInstanceUID());
					}
				}
			}
		}
	}
}
