/*
 * Command that picks a study presentation step for the primary study window and restores the
 * window layout stored in that step. execute chooses the step by PR series UID, else the manager's
 * current step, else the list's default, then optionally moves it by a signed order offset before
 * calling applyStudyPresentationStep. Applying is refused while any 3D loading is in progress. A
 * lock-guarded counter lets waitForRenderContextLoading block until imageSetLoaded calls have
 * brought it down to zero.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.ThreeDViewer;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.Background3DLoadListener;

import org.apache.log4j.Logger;

public class UseStudyPresentation extends StudyWindowCommandAdapter implements ThreeDViewer.ImageSetLoadListener {
	private String itsPRSeriesInstanceUID;
	private StudyPresentationStep itsStep = null;
	private int itsStepShift = 0;
	private ImageViewerContainer itsImageViewerContainer;
	private static Logger itsLogger = Logger.getLogger(UseStudyPresentation.class);


    /**
     * The step is looked up by this UID each time execute runs.
     */
    public UseStudyPresentation(String thePRSeriesInstanceUID) {
		this.itsPRSeriesInstanceUID = thePRSeriesInstanceUID;
	}


	/**
	 * execute replaces both the step and the container, so these values matter only when
	 * applyStudyPresentationStep is called directly.
	 */
	public UseStudyPresentation(StudyPresentationStep theStep,ImageViewerContainer theImageViewerContainer) {
		this.itsStep = theStep;
		this.itsImageViewerContainer=theImageViewerContainer;
	}
	   /**
	    * A nonzero shift moves from the current or default step to another step by order, as
	    * shiftStep computes.
	    */
	   public UseStudyPresentation(int theStepShift) {		
		    this.itsStepShift = theStepShift;
	}


	@Override
	public void execute(Object source) {
		StudyWindow aStudyWindow = findStudyWindow(source);
		if (aStudyWindow != null) {
			StudyManager aStudyManager = aStudyWindow.getStudyManager();
			if (aStudyManager != null) {
				StudyWindowManager aStudyWindowManager = aStudyWindow.getStudyWindowManager();
				// Steps are always applied to the primary study window, not to the window the
				// command came from.
				aStudyWindow = aStudyWindowManager.getPrimaryStudyWindow();
				// The selected hanging protocol is cleared before the presentation step takes over
				// the layout.
				aStudyManager.setSelectedHangingProtocol(null); 
				if(aStudyWindow.getImageViewerContainer() != null){
					aStudyWindow.getImageViewerContainer().setDisplayFov(false);
				}

				Study aStudy = aStudyWindow.getStudy();
				if (aStudy != null) {
					StudyPresentationSteps aStudyPresentationList = aStudyManager.getStudyPresentationList(
							aStudyWindow.getStudy().getStudyInstanceUID());
					try {
						if (aStudyPresentationList != null)	{
							if(itsPRSeriesInstanceUID !=null){
								// An unknown UID yields null, and then nothing is applied.
								itsStep = aStudyPresentationList.get(itsPRSeriesInstanceUID);
							}else if(aStudyManager.getCurrentStudyPresentationStep() !=null){
								itsStep = aStudyManager.getCurrentStudyPresentationStep();
							}else{
								itsStep = aStudyPresentationList.getDefaultStudyPresentationStep();
							}
							if (itsStep != null) {
								if (itsStepShift!=0){
									itsStep = shiftStep(aStudyPresentationList, itsStep, itsStepShift);
								}
								// The container comes from the primary window and overwrites any
								// container given to the constructor.
								itsImageViewerContainer=aStudyWindow.getImageViewerContainer();
								applyStudyPresentationStep();
								aStudyWindowManager.getPrimaryStudyWindow().updateWindowTitle();
							}
						}
					}
					catch (Throwable theException) {
						// Any throwable from lookup or restore is logged at info level, and a
						// dialog is shown instead of being rethrown.
						itsLogger.info("UseStudyPresentation: unknown exception in SP loading", theException);
						SynthDialog.showMessageDialogInEventThread("Unable to load Study Presentation Step",
								"Study Presentation Load Exception", 0);
					}
				}
			}
		}
	}

	private StudyPresentationStep shiftStep(StudyPresentationSteps theStudyPresentationList, StudyPresentationStep theCurrentStep,
			int theStepShift) {

		// Orders are treated as 1-based and wrap only once rather than by modulo. With 5 steps,
		// order 5 plus 1 gives 6, which becomes 1, and order 1 minus 1 gives 0, which becomes 5.
		// Order 4 plus 3 gives 7, which also becomes 1.
		int anOrder = theCurrentStep.getOrder() + theStepShift;
		if (anOrder > theStudyPresentationList.size()) {
			anOrder = 1;
		}
		else if (anOrder <= 0) {
			anOrder = theStudyPresentationList.size();
		}
		// The first step with a matching order wins. If none matches, null is returned, and
		// applyStep then reports false.
		for (StudyPresentationStep aStep : theStudyPresentationList.getStudyPresentationSteps()) {
			if (aStep != null) {
				if (aStep.getOrder() == anOrder) {
					return aStep;
				}
			}
		}
		return null;

	}

	/**
	 * This lock guards itsImageSetLoadingCount for both imageSetLoaded and
	 * waitForRenderContextLoading.
	 */
	private Object itsRenderContextLoadingLock = new Object();
	private int itsImageSetLoadingCount = 0;

	@Override
	public void imageSetLoaded(RenderContext theRenderContext, Background3DLoadListener theItsBackgroundLoadListener) {
		synchronized (itsRenderContextLoadingLock) {
			itsImageSetLoadingCount--;
			// notify wakes a single waiter, which then rechecks the count.
			itsRenderContextLoadingLock.notify();
		}
	}

	public void waitForRenderContextLoading() {
		synchronized (itsRenderContextLoadingLock) {
			// The loop re-tests the count after every wake. An interrupt is only logged, and
			// waiting resumes.
			while (itsImageSetLoadingCount > 0) {
				try {
					itsRenderContextLoadingLock.wait();
				} catch (InterruptedException anException) {
					itsLogger.error("Exception while waiting for RenderContext ", anException);
				}
			}
		}
	}


	public boolean applyStudyPresentationStep(){

		// itsImageViewerContainer must already be set here, either by execute or by the container
		// constructor.
		ImageViewerContentPane aImageViewerContentPane = itsImageViewerContainer.getImageViewerContentPane();
		if (aImageViewerContentPane != null) {
			// The method returns false without touching the layout while any floatable window is
			// still loading 3D data.
			if (is3DRenderingInProgress(aImageViewerContentPane.getStudyWindowManager())){
				SynthDialog.showMessageDialogInEventThread("3D rendering is in progress. please wait...",
						"3D Rendering is in progress", 1);
				return false;
			}
		}

		//Initialize. Will be updated in applyStep()
		boolean isApplied = false;
		long aStartTime = System.currentTimeMillis();
		itsLogger.info("Loading SP started.");

		isApplied = applyStep();

		itsLogger.info("Loading SP completed. Time taken " + (System.currentTimeMillis() - aStartTime) + "ms");
		return isApplied;
	}


	private boolean applyStep() {
		boolean isApplied = false;
		if (itsImageViewerContainer != null && itsStep!=null) {
			// Comparison studies are added to the study manager before the saved window state is
			// restored.
			UseForeignPresentation.addForeignPresentation(itsImageViewerContainer.getStudyManager(),
					itsStep.getComparisonStudyInstanceUids());
			ImageViewerContainer.ImageViewerContainerBlob aImageViewerContainerBlob = itsStep.getImageViewerContainerBlob();
			// Success requires a stored blob. Without one, the layout and current PR series UID
			// stay unchanged.
			if (aImageViewerContainerBlob != null) {
				itsLogger.info("primaryStudyChanged: before loadStudyPresentation");
				itsImageViewerContainer.restoreWindowState(aImageViewerContainerBlob);
				// Recording the step's PR series UID marks it as the manager's current
				// presentation state.
				itsImageViewerContainer.getStudyManager().setCurrentPrSeriesInstanceUid(itsStep.getPRSeriesInstanceUID());
				isApplied = true;
			}
		}
		return isApplied;

	}

	private boolean is3DRenderingInProgress(StudyWindowManager theStudyWindowManager) {
		ThreeDServer aThreeDServer = theStudyWindowManager.getImageViewerContainer().getThreeDServer();
		// The check runs only while the 3D server is running. Otherwise no window is considered
		// busy.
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

	private boolean is3DRenderingInProgress(SeriesWindowManager theSeriesWindowManager) {
		// A 3D series manager reports loading for itself. Other managers are checked window by
		// window for 3D windows that are loading.
		if (theSeriesWindowManager instanceof Series3DWindowManager) {
			if (((Series3DWindowManager) theSeriesWindowManager).is3DLoadingInProgress()) {
				return true;
			}
		} else {
			DragAndDropWindow[] aWindows = theSeriesWindowManager.getWindows();
			for (int anIndex = 0; anIndex < aWindows.length; anIndex++) {
				if (aWindows[anIndex] instanceof AbstractSeries3DWindow) {
					if (((AbstractSeries3DWindow) aWindows[anIndex]).is3DLoadingInProgress()) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
