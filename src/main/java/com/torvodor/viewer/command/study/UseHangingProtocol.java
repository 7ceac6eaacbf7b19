/*
 * Applies a hanging protocol to a study window manager. It either builds a presentation from a
 * supplied protocol, or moves through the steps of the protocol already selected on the study
 * manager. execute picks one of three paths by which constructor value is set, and refuses to run
 * while 3D loading is in progress. Every path ends in the PresentationStep overload, which wraps
 * the step in a blob kept in a field and restores window state from it. imageSetLoaded restores
 * from that same blob once its counter reaches zero. For mammography studies, stepping past the
 * last step may first show a separate step of unviewed images.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.imageprocessor.QuadrantViewHandler;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * <p/>
 * This command uses a hanging protocol. If no protocol is received on
 * construction, the constructor takes a step shift that indicates what protocol
 * to go to from the current protocol.
 */
public class UseHangingProtocol extends StudyWindowCommandAdapter {
	private static Logger itsLogger = Logger.getLogger(UseHangingProtocol.class);
	/**
	 * Layout blob of the last displayed step; volatile because it is read again inside the
	 * Runnable that imageSetLoaded posts to the Swing event thread.
	 */
	private volatile StudyWindowManager.StudyWindowManagerBlob itsStudyHPData;
	/**
	 * Some constructors set this, but execute overwrites it with the owner of the source window,
	 * so the constructor value matters only to callers of the public methods that skip execute.
	 */
	private StudyWindowManager itsStudyWindowManager;
	private com.torvodor.viewer.remote.client.HangingProtocol itsProtocol;
	/**
	 * A shift of 0 re-runs the current step, since the new index equals the current one and the
	 * quadrant branch is only taken for shifts of exactly 1 or -1.
	 */
	private int itsStepShift = 0;
	/**
	 * Decremented once per imageSetLoaded call; restoration happens only on the call that brings
	 * it to exactly zero.
	 */
	private volatile int itsTotal3DSets = 0;
	/**
	 * Only consulted when no explicit protocol is set, because execute checks itsProtocol first.
	 */
	private MatchingOrder itsMatchingOrder;
	
	/**
	 * Chooses which matching filter group picks the series when the current step is re-matched
	 * through setStepSeriesData.
	 */
	public enum MatchingOrder {
		MATCHING_CRITERIA,
		SERIES_ORDER,
		SEQUENTIAL_ORDER;
	}

	public UseHangingProtocol(
			com.torvodor.viewer.remote.client.HangingProtocol theProtocol) {
		itsProtocol = theProtocol;
	}
	
	public UseHangingProtocol(
			StudyWindowManager theStudyWindowManager) {
		itsStudyWindowManager = theStudyWindowManager;
	}

	public UseHangingProtocol(
			com.torvodor.viewer.remote.client.HangingProtocol theProtocol,
			StudyWindowManager theStudyWindowManager) {
		this(theProtocol);
		itsStudyWindowManager = theStudyWindowManager;
	}

	public UseHangingProtocol(int theStepShift) {
		itsStepShift = theStepShift;
	}
	
	/**
	 * Accepts a value of one of the items in {@link MatchingOrder} to 
	 * use the next step with that ordering
	 * @param theMatchingOrder
	 */
	public UseHangingProtocol(MatchingOrder theMatchingOrder) {
		itsMatchingOrder = theMatchingOrder;
	}


	/**
	 * Executes the Hanging Protocol.
	 *
	 * @param source theSource of the command
	 */	
	public void execute(Object source) {
		// stop executing if there is 3D preprocessing going on
		StudyWindow studyWindow = findStudyWindow(source);
		
		// The step methods all read itsStudyWindowManager, so it must come from the window that
		// raised the command before any of them run.
		itsStudyWindowManager = studyWindow.getOwner();
		// Checked before anything on screen changes, so aborting leaves the current display
		// exactly as it was.
		if (is3DRenderingInProgress(itsStudyWindowManager)) {
			SynthDialog.showMessageDialogInEventThread("3D rendering is in progress. please wait...", 
		    		"3D Rendering is in progress", 
		    		JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		if (studyWindow.getImageViewerContainer() != null) {
			studyWindow.getImageViewerContainer().setDisplayFov(false);
		}

		// Precedence is explicit protocol, then matching order, then step shift.
		if (itsProtocol != null)
			useHangingProtocol();
		else if (itsMatchingOrder != null)
			useHangingProtocolStep(itsMatchingOrder); 
		else
			useHangingProtocolStep(itsStepShift);
	}
	
	/**
	 * Returns false without looking at any window when the 3D server is absent or not running;
	 * otherwise it checks the series manager of each non-null floatable window.
	 */
	private boolean is3DRenderingInProgress(StudyWindowManager theStudyWindowManager) {
		ThreeDServer aThreeDServer = theStudyWindowManager.getImageViewerContainer().getThreeDServer();
		if (aThreeDServer != null && aThreeDServer.isServerRunning()) {
			StudyWindow[] aFloatableWindows = theStudyWindowManager.getFloatableWindows();
			if (aFloatableWindows != null) {
				for (int anIndex = 0; anIndex < aFloatableWindows.length; anIndex++) {
					if (aFloatableWindows[anIndex] != null) {
						SeriesWindowManager aSeriesWindowManager = aFloatableWindows[anIndex].getSeriesWindowManager();
						if (is3DRenderingInProgress(aSeriesWindowManager)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A dedicated 3D series manager reports its own loading state; any other manager is scanned
	 * window by window for 3D windows that are still loading.
	 */
	private boolean is3DRenderingInProgress(SeriesWindowManager theSeriesWindowManager) {
		if (theSeriesWindowManager instanceof Series3DWindowManager) {
			if (((Series3DWindowManager)theSeriesWindowManager).is3DLoadingInProgress()) {
				return true;
			}
		}
		else {
			DragAndDropWindow[] aWindows = theSeriesWindowManager.getWindows();
			for (int anIndex = 0; anIndex < aWindows.length; anIndex++) {
				if (aWindows[anIndex] instanceof AbstractSeries3DWindow && ((AbstractSeries3DWindow)aWindows[anIndex]).is3DLoadingInProgress()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Utility method to execute a certain protocol.
	 */
	public void useHangingProtocol() {
		// Times the XML parsing and the whole run; both are logged as lap times.
		StopWatch aStopWatch = new StopWatch();
		aStopWatch.start();
		
		itsLogger.info("Executing protocol with id=" + itsProtocol.getName());

		HangingProtocolPresentation hp = HangingProtocolManager.createPresentation(itsProtocol.getStepsBlob(), null);
		
		itsLogger.info(aStopWatch.formatLapTime("Protocol xml loaded "));
		
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		// Validation removes non-prior studies from the protocol's own list, so it must come
		// before that list is handed to the presentation on the next line.
		validateComparisonStudies(itsProtocol, aStudyManager);
		
		hp.setComparisonStudyIds(itsProtocol.getComparisonStudyInstanceUids());
		int anInitialStep = 0;
		// Matching starts at step 0, but the returned index is the step actually used; that index,
		// not 0, is stored as current and displayed.
		int aUsedStepNumber = HangingProtocolManager.setSeriesData(hp, aStudyManager, anInitialStep);
		HangingProtocolPresentation.PresentationStep aStep = hp.getSteps().get(aUsedStepNumber);
		hp.setCurrentStep(aUsedStepNumber);
		hp.setProtocolName(itsProtocol.getName());
		hp.setProtocolDescription(itsProtocol.getDescription());
		hp.setProtocolId(itsProtocol.getId());
		// Storing the presentation on the study manager makes it the protocol that later step
		// shifts and matching-order commands operate on.
		aStudyManager.setSelectedHangingProtocol(hp);
		aStudyManager.setCurrentPrSeriesInstanceUid(null);
		useHangingProtocolStep(aStep);
		itsLogger.info(aStopWatch.formatLapTime("Protocol done with id=" + itsProtocol.getName()));
	}
	
	/**
	 * Does the same setup as useHangingProtocol but displays no step and restores no windows, so
	 * nothing changes on screen until a step is later executed against the selected protocol.
	 */
	public void prepareHangingProtocol() {
		itsLogger.info("Loading protocol with id=" + itsProtocol.getName());
		
		HangingProtocolPresentation hp = HangingProtocolManager.createPresentation(itsProtocol.getStepsBlob(), null);
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		validateComparisonStudies(itsProtocol, aStudyManager);
		
		hp.setComparisonStudyIds(itsProtocol.getComparisonStudyInstanceUids());
		int aUsedStepNumber = HangingProtocolManager.setSeriesData(hp, aStudyManager, 0);
		hp.setCurrentStep(aUsedStepNumber);
		hp.setProtocolName(itsProtocol.getName());
		hp.setProtocolDescription(itsProtocol.getDescription());
		hp.setProtocolId(itsProtocol.getId());
		aStudyManager.setSelectedHangingProtocol(hp);
		aStudyManager.setCurrentPrSeriesInstanceUid(null);
		itsLogger.info("Protocol done with id=" + itsProtocol.getName());
	}

	/**
	 * Utility method to execute a {@link HangingProtocolPresentation.PresentationStep}
	 * relative to the current one.
	 *
	 * @param theStepShift shift from the current step to execute next.
	 */
	private void useHangingProtocolStep(int theStepShift) {
		// Resolution order: first move between quadrants inside the current step, then move the
		// step index with wraparound, then fall back when no matching step is found.
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		HangingProtocolPresentation aProtocol = aStudyManager.getSelectedHangingProtocol();
		if (aProtocol == null)
			return;

		// Quadrant stepping applies only to shifts of exactly 1 or -1. For example, with quadrant
		// 1 current and a next quadrant available, shift 1 sets quadrant 2 on every quadrant
		// window in sync mode and returns without changing the step; a shift of 2 skips straight
		// to the step change.
		if ((theStepShift==1 && aProtocol.hasNextQuadrantStep()) || (theStepShift==-1 && aProtocol.hasPrevQuadrantStep()) ) {
			int aNewQuadrantStep = aProtocol.getCurrentQuadrantStep() + theStepShift;
			aProtocol.setCurrentQuadrantStep(aNewQuadrantStep);
			for (ImageWindow aWindow : aProtocol.getQuadrantImageWindows()) {
				if (aWindow != null) {
					applyQuadrantZooom(aWindow,aNewQuadrantStep,aWindow.getSyncQuadrantCount(),true);
					itsStudyWindowManager.getWindows()[0].updateWindowTitle();
				}
			}
			return;
		}
		
		// Wraparound is not modular. With 5 steps and current step 0, shift -1 or -2 both give
		// index 4. With current step 4 and shift 1, the index 5 overflows and first triggers the
		// unviewed mammography check before restarting at 0.
		int aNewStep = aProtocol.getCurrentStep() + theStepShift;
		if (aNewStep < 0)
			aNewStep = aProtocol.getSteps().size() - 1;
		if (aNewStep >= aProtocol.getSteps().size()) {
			// before looping back to first step, check for unviewed MG images
			if (hasUnviewedMGImageHPSteps(aStudyManager) && updateMGUnviewedImages(aStudyManager))
				return;
			else {
				aNewStep = 0;
			}
		}
		
		if (itsLogger.isDebugEnabled())
			itsLogger.debug("Trying Step:" + aNewStep);

		// Returns the index of the step actually used, searching with the given shift; -1 means no
		// usable step was found.
		int aUsedStepNumber = HangingProtocolManager.setSeriesData(aProtocol, aStudyManager, aNewStep, theStepShift);
		if (itsLogger.isDebugEnabled())
			itsLogger.debug("Using Step:" + aUsedStepNumber);

		if (aUsedStepNumber == -1) {
			if (itsLogger.isDebugEnabled())
				itsLogger.debug("Next step is skippable and has no match:");
			// Going forward, unviewed mammography images get a chance to be shown before the
			// search restarts from the first step; going backward, it restarts from the last step.
			if (theStepShift > 0) {
				if (hasUnviewedMGImageHPSteps(aStudyManager)) {
					if (itsLogger.isDebugEnabled())
						itsLogger.debug("Getting unviewed images to display");

					if(updateMGUnviewedImages(aStudyManager)) {
						if (itsLogger.isDebugEnabled())
							itsLogger.debug("Displaying unviewed images before scroll back to first step");
						return;
					}
				}
				aUsedStepNumber = 0;
				aNewStep = 0;
			} else {
				aNewStep = aProtocol.getSteps().size()-1;
			}
			aUsedStepNumber = HangingProtocolManager.setSeriesData(aProtocol, aStudyManager, aNewStep, theStepShift);

			// A second failure abandons the move, leaving the current step and the windows as they
			// were.
			if (aUsedStepNumber == -1) {
				itsLogger.warn("Unable to find valid step");
				return;
			}
		}

		// Quadrant windows are cleared and the quadrant step is reset to 0 so that the next 1 or
		// -1 shift starts at the beginning of the new step instead of continuing the old one.
		aProtocol.setCurrentStep(aUsedStepNumber);
		HangingProtocolPresentation.PresentationStep aStep = aProtocol.getSteps().get(aUsedStepNumber);
		aProtocol.setQuadrantImageWindows(null); // reset the quadrant windows
		aProtocol.setCurrentQuadrantStep(0); // reset the quadrant step
		useHangingProtocolStep(aStep);
	}
	
	/**
	 * True only when the primary study's modalities are mammography, at least one unviewed image
	 * set exists, and the preference is on (it defaults to true when unset).
	 */
	public static boolean hasUnviewedMGImageHPSteps(StudyManager theStudyManager) {
		boolean isMg = MammoUtils.isModalityMG(theStudyManager.getPrimaryStudy().getSeriesModalities());
		if (isMg 
				&& theStudyManager.getUnviewedImageSets().size() > 0 
				&& PreferenceManager.getInstance().getPreferenceAsBoolean("showUnviewedImagesAfterLastHpStepMgOnly", true))
			return true;
		return false;
	}
	
	/**
	 * Utility method to execute the specified {@link HangingProtocolPresentation.PresentationStep}
	 *
	 * @param theStep the step to execute.
	 */	
	public void useAbsoluteHangingProtocolStep(int theStep) {
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		HangingProtocolPresentation aProtocol = aStudyManager.getSelectedHangingProtocol();
		// Only the upper bound is checked; an index past the last step is ignored silently.
		if (aProtocol == null || theStep > aProtocol.getSteps().size()-1)
			return;
		
		// A -1 result means the requested step is skippable and matched nothing, and then nothing
		// is changed. On success the requested index, not the returned one, becomes current.
		int aFoundStep = HangingProtocolManager.setSeriesData(aProtocol, aStudyManager, theStep, 1, false);
		if (aFoundStep == -1) {
			itsLogger.info("Requested to use non-matching skippable step");
			return;
		}
		aProtocol.setCurrentStep(theStep);
		HangingProtocolPresentation.PresentationStep aStep = aProtocol.getSteps().get(theStep);
		aProtocol.setQuadrantImageWindows(null); // reset the quadrant windows
		aProtocol.setCurrentQuadrantStep(0); // reset the quadrant step
		useHangingProtocolStep(aStep);
	}
	
	/**
	 * Utility method to execute the current {@link HangingProtocolPresentation.PresentationStep}
	 * again with the given matching order.
	 *
	 * @param theMatchingOrder determines which matching filter group should be used to select studies for the step
	 */
	private void useHangingProtocolStep(MatchingOrder theMatchingOrder) {
		// Re-matches the series of the current step in place with the given order and redisplays
		// it, without changing the step index or the quadrant state.
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		HangingProtocolPresentation aProtocol = aStudyManager.getSelectedHangingProtocol();
		if (aProtocol == null)
			return;
		
		HangingProtocolPresentation.PresentationStep aStep = aProtocol.getSteps().get(aProtocol.getCurrentStep());
		HangingProtocolManager.setStepSeriesData(aStep, aStudyManager, aProtocol.getComparisonStudyIds(), theMatchingOrder);
		useHangingProtocolStep(aStep);
	}
	
	/**
	 * Removes from the protocol's comparison studies every study that is not
	 * a prior study of the launched exam.
	 * @param theHP
     * @param theStudyManager 
	 */
	private void validateComparisonStudies(com.torvodor.viewer.remote.client.HangingProtocol theHP, StudyManager theStudyManager) {
		// Edits the protocol's own list through the iterator; null entries are kept, and a null or
		// empty list is left alone. For example, with comparisons [A, B] where only A is a prior,
		// the list becomes [A] and B is logged as an error.
		final List<String> comparisonStudies = theHP.getComparisonStudyInstanceUids();
		if (comparisonStudies == null || comparisonStudies.isEmpty())
			return;
		
		for (Iterator<String> theIterator = comparisonStudies.iterator(); theIterator.hasNext(); ) {
			final String studyInstanceUid = theIterator.next();
			if (studyInstanceUid != null) {
				// validate the comparison study
				if (!theStudyManager.getLaunchedExamContext().isPrior(studyInstanceUid)) {
					itsLogger.error("validateComparisonStudies(): Invalid comparison study encountered for Hanging Protocol '" + theHP.getName() + "' - the comparison study " + studyInstanceUid + " is not a prior study of "+  theStudyManager.getPrimaryStudyUID());
					itsLogger.info("The prior studies are: " + theStudyManager.getLaunchedExamContext().dumpPriors());
					theIterator.remove();
				}
			}
		}
	}

	/**
	 * Utility method to execute the specified {@link HangingProtocolPresentation.PresentationStep}
	 *
	 * @param theStep the step to execute.
	 */
	private void useHangingProtocolStep(HangingProtocolPresentation.PresentationStep theStep) {
		// Foreign presentations for the comparison studies are added before the layout is
		// restored, so the restored windows can use them.
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		HangingProtocolPresentation aProtocol = aStudyManager.getSelectedHangingProtocol();
		if (aProtocol != null)
			UseForeignPresentation.addForeignPresentation(aStudyManager, aProtocol.getComparisonStudyIds());

		// Kept in a field so imageSetLoaded can restore this same layout again after 3D loading.
		itsStudyHPData = new StudyWindowManager.StudyWindowManagerBlob(theStep);

		StudyWindow aStudyWindow = null;
		// The first window is captured before restoreWindowState and is then used for the
		// thumbnail viewer toggle.
		if(itsStudyWindowManager.getWindows() != null) 
			aStudyWindow = itsStudyWindowManager.getWindows()[0];

		itsLogger.info("useHangingProtocolStep calling restoreWindowState");
		itsStudyWindowManager.restoreWindowState(itsStudyHPData);
		itsLogger.info("useHangingProtocolStep restoreWindowState finished");
		
		// for MG studies, show or hide the thumbnail viewer as the step specifies
		if (aStudyManager.getPrimaryStudy() != null && MammoUtils.isModalityMG(aStudyManager.getPrimaryStudy().getSeriesModalities()))
			if(null!=aStudyWindow                                                   && 
			    null!=aStudyWindow.getImageViewerContainer()                        &&
			    null!=aStudyWindow.getImageViewerContainer().getPatientDashboard()) 
				aStudyWindow.getImageViewerContainer().getPatientDashboard().showThumbnailViewer(theStep.isDisplayMgThumbnailviewer());
			
	}
	
	/**
	 * If all 3D image sets are loaded and rendered, restore windows layout.
	 */
	public void imageSetLoaded(RenderContext theRenderContext, Background3DLoadListener theListener) {
		// The restore is posted with invokeLater so that it runs on the Swing event thread,
		// whatever thread reports the loaded set.
		itsTotal3DSets--;
		if (itsTotal3DSets == 0) {
			itsLogger.info("Finished Loading 3D. Now start restoring window states");
			Runnable runme = new Runnable() {
				public void run() {
					itsStudyWindowManager.restoreWindowState(itsStudyHPData);
				}
			};
			SwingUtilities.invokeLater(runme);
		}
	}

	public com.torvodor.viewer.remote.client.HangingProtocol getProtocol() {
		return itsProtocol;
	}
	
	/**
	 * Allows executed Hanging Protocol to be reset.
	 *
	 * @param theProtocol the protocol to execute
	 */
	public void setProtocol(
			com.torvodor.viewer.remote.client.HangingProtocol theProtocol) {
		itsProtocol = theProtocol;
	}
	
	/**
	 * Runs the displaying step for the new images.
	 * @param unviewedMgImages
	 */
	private void stepForUnviewedImages(List<Image> unviewedMgImages) {
		// The synthesized step is restored directly, so neither the protocol's current step index
		// nor itsStudyHPData changes; the protocol is only flagged as showing unviewed images.
		HangingProtocolPresentation.PresentationStep aStep = HangingProtocolManager.createDefaultMgStep(itsStudyWindowManager, unviewedMgImages);
		StudyWindowManager.StudyWindowManagerBlob aStudyManagerBlob = new  StudyWindowManager.StudyWindowManagerBlob(aStep);
		HangingProtocolPresentation aProtocol = itsStudyWindowManager.getStudyManager().getSelectedHangingProtocol();
		aProtocol.setShowUnviewedImages(true);
		itsStudyWindowManager.restoreWindowState(aStudyManagerBlob);
	}
	
	/**
	 * Applies quadrant zoom to the given image window using the given quadrant region
	 *
	 * @param theImageWindow
	 */
	private synchronized void applyQuadrantZooom(ImageWindow theImageWindow, int theQuadrant, int theMaxQuadrantCount, boolean isSyncQuadrantMode) {

		// A quadrant within the count pans to that quadrant at zoom 1.0. Past the count it falls
		// back to intelligent zoom and reports quadrant 0; for example, with a count of 4,
		// quadrant 5 gives intelligent zoom. The sync flag decides which of the two quadrant
		// counters receives the value, and the other is set to 0.
		if (theImageWindow != null) {
			Point aPanOffset = new Point();
			PresentationState anImageFrameIPS = theImageWindow.getPresentationState();
			if (theQuadrant <= theMaxQuadrantCount) {
				// aPanOffset is filled in by this call and then used as the pan for the zoom.
				Rectangle aQuadrantRegion = QuadrantViewHandler.findQuadrantOffset(theImageWindow,theQuadrant,aPanOffset, theMaxQuadrantCount);
		        anImageFrameIPS.setZoomPan(1.0, aPanOffset.x, aPanOffset.y, PresentationState.PresentationMode.QUADRANT);
				theImageWindow.updateThumbnailQuadrantRegion(aQuadrantRegion);
			} else {
				applyZoom(theImageWindow,theImageWindow.getIntelligentZoomFactor());
				// Only affects the counter values set below.
				theQuadrant = 0; // reset so current quadrant shows 0
			}
			if (!isSyncQuadrantMode) {
				theImageWindow.setCurrentQuadrant(theQuadrant);
				theImageWindow.setCurrentSyncQuadrant(0);
			}
			else {
				theImageWindow.setCurrentQuadrant(0);
				theImageWindow.setCurrentSyncQuadrant(theQuadrant);
			}
		}
	}

	/**
	 * Applies a specific zoom factor to the given image window
	 *
	 * @param theImageWindow
	 */
	private void applyZoom(ImageWindow theImageWindow, float theZoomFactor) {
		// The intelligent zoom handler fills the pan offset and returns the region shown on the
		// thumbnail. Both quadrant counters are cleared because the window is no longer in a
		// quadrant view. Nothing happens when the window has no presentation state.
		if (theImageWindow != null ) {
			PresentationState anImageFrameIPS = null;
			Point aPanOffset = new Point();
			Rectangle aIntelligentZoomRegion = null;
			anImageFrameIPS = theImageWindow.getPresentationState();

	        if (anImageFrameIPS != null) {
	        	aIntelligentZoomRegion = IntelligentZoomHandler.findIntelligentZoomPanoffset(theZoomFactor,theImageWindow,aPanOffset);
	         	anImageFrameIPS.setZoomPan(theZoomFactor, aPanOffset.x, aPanOffset.y, PresentationState.PresentationMode.INTELLIGENT);
	        	theImageWindow.setCurrentQuadrant(0);
	        	theImageWindow.setCurrentSyncQuadrant(0);
 				theImageWindow.updateThumbnailQuadrantRegion(aIntelligentZoomRegion);
	        }
		}
	}
	
	/**
	 * Collects the unviewed BTO images and previously discarded MG images
	 * and shows them in a step of their own.
	 * @param theStudyManager
	 * @return true if a step for unviewed images was shown
	 * @see hasUnviewedMGImageHPSteps
	 */
	private boolean updateMGUnviewedImages(StudyManager theStudyManager) {
		// On the first call, it collects every BTO image from the unviewed sets plus any image
		// already in the stored unviewed mammography list, with duplicates dropped by equals. For
		// example, BTO image X in two sets, stored image Y, and unlisted image Z give [X, Y]. On
		// later calls it reshows the stored list. It returns true only when a step was shown.
		HangingProtocolPresentation aCurrentHP = theStudyManager.getSelectedHangingProtocol();
		if (!aCurrentHP.hasBeenUnviewedImagesShown()) {
			List<Image> images = new ArrayList<>();
			for (ImageSet imageSet : theStudyManager.getUnviewedImageSets()) {
				for (Image image : imageSet.getImageList()) {
					// Handle the fresh BTO images
					if (image.isBTOImage()) {
						// Display once
						if (!images.contains(image))
							images.add(image);
					}
					// Handle the previously discarded images
					else if (theStudyManager.getUnviewedMgImages() != null 
							&& theStudyManager.getUnviewedMgImages().contains(image)) {
						// Display once
						if (!images.contains(image))
							images.add(image);
					}			
				}
			}
			// Trigger window step process for the unviewed images
			theStudyManager.setUnviewedMgImages(images);
			// The list is stored before the empty check, so an empty collection replaces the
			// previous stored list.
			if (!images.isEmpty()) {
				stepForUnviewedImages(images);
				// The title refreshed is that of the study window for the primary study.
				itsStudyWindowManager.getStudyWindow(theStudyManager.getPrimaryStudyUID()).updateWindowTitle();
				return true;
			}
		} else {
			// Already shown once: show the stored unviewed images again
			if (null!=theStudyManager.getUnviewedMgImages() &&theStudyManager.getUnviewedMgImages().size()>0) {
				stepForUnviewedImages(theStudyManager.getUnviewedMgImages());
				itsStudyWindowManager.getStudyWindow(theStudyManager.getPrimaryStudyUID()).updateWindowTitle();
				return true;
			}
		} 
		return false;
	}
}
