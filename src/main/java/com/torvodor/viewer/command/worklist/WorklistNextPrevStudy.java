/*
 * Runs the shared flow of the next and previous study commands. Subclasses supply the candidate
 * list through getExamKeyList and may override prepareForLaunch to decide how the current study is
 * closed. execute runs only when the image viewer container is not already traversing. It sets
 * that flag, saves unsaved presentations, and lets prepareForLaunch choose to proceed, delay or
 * cancel. Under a top-of-worklist precedence preference, the list is first groomed against
 * worklist entries and the skipped-UID map. A LoadNextPrevStudy worker then loads the list, either
 * at once or after a configured delay on a one-shot scheduler thread.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.util.SwingInvoker;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Worklist:Next/Previous Study commands. 
 * 
 *
 */
public abstract class WorklistNextPrevStudy extends AppWindowCommandAdapter {
	
	/**
	 * Protected so that subclasses log through the same logger.
	 */
	protected final static Logger itsLogger = Logger.getLogger(WorklistNextPrevStudy.class);
	
	/**
	 * Status used to determine how to launch the next study
	 */
	protected enum PrepareLaunchStatus {
		/** Proceed with loading the study */
		PROCEED,
		/** Delay before loading the study */ 
		DELAY, 
		/** Cancel the current operation */
		CANCEL
	}
	
	/**
	 * Used for static delay info&warn messages.
	 * 
	 * @param delay The delay (milliseconds).
	 * @return An info&warn message given the delay
	 */
	public static String getDelayMessage(int delay) {
		// The delay is inserted as given; for example, 500 yields a message starting "Imposing a
		// 500ms delay". The method is public and static so other code can log the identical text.
		return "Imposing a " + delay + "ms delay, as a study status update was triggered by an Open Next/Previous study operation.  Specified in TorvodorServer.properties, com.torvodor.viewer.app.StudyManager.delayAfterStatusUpdate";
	}
	
	private boolean itsUserHasAccessToWorklist = false;
	
	
	/**
	 * The privilege is read once at construction, so a later change of privilege is not reflected
	 * by isAvailable.
	 */
	public WorklistNextPrevStudy() {
		// Determine if we have access to Worklist functions
		itsUserHasAccessToWorklist = PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist");
	}
	
	
	/**
	 * Returns true only if the user has the can viewworklist privilege. 
	 */
	@Override
	public boolean isAvailable() {
		return itsUserHasAccessToWorklist;
	}
	

	@Override
	public void execute(Object source) {
		// The container is resolved from the command source. Its traversing flag guards against a
		// second run while one is in progress.
		ImageViewerContainer imageViewerContainer = findAppWindow(source).getStudyWindowManager().getImageViewerContainer();
		if (false == imageViewerContainer.isTraversing()) {
			// Flag that we've started the traversal
			imageViewerContainer.setTraversing(true);
			
			// Get our primary study
			String currentStudyInstanceUID = imageViewerContainer.getStudyManager().getPrimaryStudyUID();

			// Reset the active study.
			imageViewerContainer.getPrimaryTorvodorBrowser().setActiveExamKey(null);
			// Get a list of next study instance UIDs
			List<NextPrevStudyWithBlock> studyInstanceUIDList = getExamKeyList(imageViewerContainer);
				
			// Presentations of the study being left are saved before prepareForLaunch closes it.
			imageViewerContainer.getStudyManager().saveUnsavedPresentations(currentStudyInstanceUID, true);
			PrepareLaunchStatus status = prepareForLaunch(imageViewerContainer.getStudyManager());
			// Cancel clears the traversing flag so the command can run again. The active exam key
			// has already been reset by this point.
			if (status == PrepareLaunchStatus.CANCEL) {
				// cancel
				imageViewerContainer.setTraversing(false);
				return;
			}
			
			// Should we reset (groom) the list...
			String aGetNextByPrecedence = PreferenceManager.getInstance().getPreference("nextStudyByPrecedence",
					EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
			// Grooming applies only to the two top-of-list precedences. The preference default is
			// the NEXT precedence, which skips grooming.
			boolean isGoToTopEnabled = aGetNextByPrecedence.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_CURRENT_WORKLIST_BLOCK.getNextStudyPrecedence())
					|| aGetNextByPrecedence.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_WORKLIST.getNextStudyPrecedence());

			// The current study is added to the skipped set first, so the loop below also removes
			// it from the list if present.
			if (!StringUtils.isNullOrEmpty(currentStudyInstanceUID) && studyInstanceUIDList != null && isGoToTopEnabled) {
				// Groom (reset) the list
				imageViewerContainer.getPrimaryTorvodorBrowser().addToSkippedSuids(currentStudyInstanceUID);
				// The ListIterator removes entries in place, so the list returned by
				// getExamKeyList is itself modified.
				ListIterator<NextPrevStudyWithBlock> nextPrevIterator = studyInstanceUIDList.listIterator();
				WorklistDisplay theWorklistDisplay = imageViewerContainer.getWorklistLauncher().getWorklistDisplay();

	            while (nextPrevIterator.hasNext()) {
	            	NextPrevStudyWithBlock aNextPrevStudyWithBlock = nextPrevIterator.next();
	            	ExamKey examKey = aNextPrevStudyWithBlock.getExamKey();
					WorklistEntry aWorklistEntry = theWorklistDisplay
							.getView(aNextPrevStudyWithBlock.getBlockID())
							.getWorklistEntries().get(examKey);
					// An entry is dropped when any of three things is true: its block's view has
					// no worklist entry for the exam key, that block's view manager rejects it for
					// opening, or its study UID is in the skipped map.
					if (aWorklistEntry == null
							|| !theWorklistDisplay
									.getViewManager(
											aNextPrevStudyWithBlock.getBlockID())
									.isEntrySuitableForOpening(aWorklistEntry,
											examKey)
							|| imageViewerContainer
									.getPrimaryTorvodorBrowser()
									.isSuidExistInSkippedMap(
											examKey.getStudyInstanceUID())) {
						nextPrevIterator.remove();
					}
	            }
			}
			
			// Created before either path so the worker can dispose it when loading ends.
			BlankProgressIndicator progressIndicator = new BlankProgressIndicator(imageViewerContainer.getPrimaryTorvodorBrowser().getBrowserContainer(), false);
			
			if (status == PrepareLaunchStatus.DELAY) {
				// A missing property yields 0, which falls through to immediate loading even when
				// the status is DELAY.
				int delay = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("com.torvodor.viewer.app.StudyManager.delayAfterStatusUpdate", 0);
				if (delay > 0) {
					itsLogger.info(getDelayMessage(delay));
	
				    // A new single-thread scheduler is made for each delayed run. The task shuts
				    // it down itself after starting the worker, so the thread does not linger.
				    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				    scheduler.schedule(() ->{ 
				    	LoadNextPrevStudy aLoadNextStudy = new LoadNextPrevStudy(imageViewerContainer, progressIndicator, studyInstanceUIDList);
						aLoadNextStudy.execute();
						scheduler.shutdownNow();
				    }, 
				    delay, TimeUnit.MILLISECONDS);
				    
					// The traversal continues on the scheduler thread after the delay. This path
					// returns without calling removeSkippedSuids.
					return;
				}
			}

			// On the immediate path, the skipped UIDs are cleared before the load starts.
			imageViewerContainer.getPrimaryTorvodorBrowser().removeSkippedSuids();

			LoadNextPrevStudy aLoadNextStudy = new LoadNextPrevStudy(imageViewerContainer, progressIndicator, studyInstanceUIDList);
			aLoadNextStudy.execute();
		}
	}
	
	protected PrepareLaunchStatus prepareForLaunch(StudyManager theStudyManager) {
		// closeExam's result decides the status: a user cancel gives CANCEL, success with multiple
		// study UIDs gives DELAY, and any other result gives PROCEED.
		StudyManager.StudyChangeState studyChangeState = theStudyManager.getWorkflowManager().closeExam();
		if (studyChangeState == StudyManager.StudyChangeState.UserCancelledRequest) {
			// cancel
			return PrepareLaunchStatus.CANCEL;
		}
		else if (studyChangeState == StudyManager.StudyChangeState.StudyChangeRequestSucceededMultiSUID) {
			// closeExam() was successful, but we had multiple StudyInstanceUIDs - delay
			return PrepareLaunchStatus.DELAY;
		}
		return PrepareLaunchStatus.PROCEED;
	}
	
	/**
	 * Returns a list of Next or Previous StudyInstanceUIDs based on the associated
	 * next or previous command (respectively).
	 * @param imageViewerContainer ImageViewerContainer
	 * @return next or previous List<NextPrevStudyWithBlock>
	 */
	protected abstract List<NextPrevStudyWithBlock> getExamKeyList(ImageViewerContainer imageViewerContainer);
	
	
	/**
	 * SwingWorker that performs the loadNextStudy
	 */
	private class LoadNextPrevStudy extends SwingWorker<Void, Void> {
		
		private ImageViewerContainer imageViewerContainer;
		private BlankProgressIndicator spinningProgressIndicator;
		private List<NextPrevStudyWithBlock> studyInstanceUIDList;
		
		
		public LoadNextPrevStudy(ImageViewerContainer imageViewerContainer, BlankProgressIndicator blankProgressIndicator, List<NextPrevStudyWithBlock> studyInstanceUIDList) {
			this.imageViewerContainer = imageViewerContainer;
			spinningProgressIndicator = blankProgressIndicator;
			this.studyInstanceUIDList = studyInstanceUIDList;
		}
		
		
		@Override
		protected Void doInBackground() throws Exception {
            // The background thread only hands the load to the event dispatch thread through
            // SwingInvoker; loadNextStudy itself runs there.
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                	imageViewerContainer.loadNextStudy(studyInstanceUIDList);
                }
            };
            SwingInvoker.runInEventDispatcher(aRunnable, true);
            return null;
		}
		
		@Override
		protected void done() {
			// SwingWorker calls done after doInBackground ends, whether it returned or threw, so
			// the indicator is disposed in both cases.
			spinningProgressIndicator.dispose();
			super.done();
		}
	}
}
