/*
 * Command that opens a summary's study in the primary viewer. init enables it for alien exams, or
 * otherwise when images are available. executeCommand validates the container, study manager,
 * summary, locator and, for non-alien exams, the StudyInstanceUID, then passes a
 * LaunchStudyPrimaryRunnable to SwingInvoker to run on the event dispatcher. The runnable first
 * looks for the study already open in the primary browser, the QC viewer or a secondary viewer,
 * and brings that viewer forward when it can. Otherwise it shows any pending QC warning, runs the
 * macro during primary reading, and launches the exam through the workflow manager.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;

import java.awt.Frame;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class OSCOpenPrimaryViewerCommand extends OSCActionCommand {
	private static final long serialVersionUID = -193952293520611001L;
	private static final Logger itsLogger = Logger.getLogger(OSCOpenPrimaryViewerCommand.class);
	//alien exam support
	private final boolean isAlienExamSupported;

	public OSCOpenPrimaryViewerCommand(OSCStudySummary theStudySummary) {
		super(theStudySummary);		
		// Read once when the command is built; run uses it to decide whether a study lacking a
		// StudyInstanceUID may launch.
		isAlienExamSupported = PreferenceManager.getInstance().getServerConfiguration().isFeatureOn("Pacs.AlienExamsSupported");
	}

	@Override
	protected void init(){
		super.init();
		// With a null summary, the enabled state is whatever super.init left.
		if(itsStudySummary != null){
			if (itsStudySummary.isAlienExam()) {
				setEnabled(true);
			} else {
				setEnabled(itsStudySummary.isImagesAvailable());
			}
		}
	}

	public String getToolTipText() {
		return "Open study in primary viewer";
	}	

	public String getIconTemplateFilename() {
		return "patdashboard/OSCViewer.svgt";
	}

	/**
	 * execute the command to launch open a study in the primary viewer
	 */
	public void executeCommand(Object inIGObject)  throws Exception {
		super.executeCommand(inIGObject);	
		if(!(inIGObject instanceof ImageViewerContainer)) throw new Exception("Unable to execute the command. theSource is not an ImageViewerContainer.");	
		ImageViewerContainer aContainer = (ImageViewerContainer)inIGObject;	
		if(aContainer.getStudyManager() == null) throw new Exception("Unable to execute the command. StudyManager is null.");	
		if (itsStudySummary == null) throw new Exception("Unable to execute the command. StudySummary is null.");
		StudyLocator aLocator = itsStudySummary.getStudyLocator();
		if(aLocator == null) throw new Exception("Unable to execute the command. StudyLocator is null.");		
		String aStudyIdentifier = itsStudySummary.getKeyIdentifier();		
		// Alien exams are identified without a StudyInstanceUID, so only non-alien exams must have
		// one.
		if (!itsStudySummary.isAlienExam()&&itsStudySummary.getStudyInstanceUID() == null)throw new Exception("Unable to execute the command. StudyInstanceUID is null.");				
		LaunchStudyPrimaryRunnable aLaunchStudyRunnable = new LaunchStudyPrimaryRunnable(aContainer, aLocator, aStudyIdentifier);
		SwingInvoker.runInEventDispatcher(aLaunchStudyRunnable, false);
	}	

	/**
	 * Besides its three fields, this runnable reads itsStudySummary and isAlienExamSupported from
	 * the enclosing command.
	 */
	private class LaunchStudyPrimaryRunnable implements Runnable {
		private ImageViewerContainer imageViewerContainer;
		private StudyLocator studyLocator;
		private String studyKeyIdentifer;

		public LaunchStudyPrimaryRunnable(ImageViewerContainer imageViewerContainer, 
				                          StudyLocator studyLocator, String studyKeyIdentifer) {			
			this.imageViewerContainer = imageViewerContainer;
			this.studyLocator = studyLocator; 
			this.studyKeyIdentifer = studyKeyIdentifer;
		}

		public void run() {
			// The start time is recorded before any already-open checks, even when run returns
			// early.
			ViewerApplication.setStartMillis(System.currentTimeMillis());
			try {
				//get the current browser reference
				TorvodorBrowser aCurrentBrowser = null;
				ImageViewerContainer aImageViewerContainer = null;
				// First, need to check if the study is already opened in the primary viewer 
				// or an image viewer. If so, just need to activate the viewer
				aCurrentBrowser = imageViewerContainer.getPrimaryTorvodorBrowser();
				// If the secondary viewer of this study is not closed, the primary dashboard for
				// the study is selected and run stops; if it is closed, run falls through to a
				// fresh launch.
				if (aCurrentBrowser != null && aCurrentBrowser.isStudyOpened(studyKeyIdentifer)) {
					// Before activate the primary viewer, need to close the secondary 
					// viewer of the same study if it is opened.
					if(!ImageViewerContainer.closeSecondaryImageViewerByShowingWarning(studyKeyIdentifer,false,false)) {
						aCurrentBrowser.selectPatientDashboard(studyKeyIdentifer);
						itsLogger.warn("OSCOpenPrimaryViewerCommand: Study " + studyKeyIdentifer + " is already open in the viewer.");
						return;
					}
				} else {
					// If the study is open in QC as primary, the QC frame is simply shown;
					// otherwise a message naming the locking user is shown, and no launch happens
					// in either case.
					if (ImageViewerContainer.isOpenedInQC(studyKeyIdentifer)) {
						ImageViewerContainer aQCViewerContainer = ImageViewerContainer.getQCContainter();
						if (ImageViewerContainer.isStudyOpenedInQCAsPrimary(studyKeyIdentifer)){
							aQCViewerContainer.getCurrentFrame().setVisible(true);
							return;
						} else {
							String aLockedUser = QCRequestManager.getLockedUser(aQCViewerContainer.getStudyManager().getBaseUrl(), studyKeyIdentifer);
							Study aStudy = aQCViewerContainer.getStudyManager().getStudy(studyKeyIdentifer);
							String aMessage = "the exam being locked by user " + aLockedUser;							
							WorkflowManager.showStudyCannotOpenMessage(aStudy.getStudyDescription(),aStudy.getAccessionNumber(),aMessage);
							return;
						}
					} else {
						aImageViewerContainer = ImageViewerContainer.getImageViewerContainer(studyKeyIdentifer);
						// A secondary viewer that is not closed is shown and restored from the
						// iconified state, and run stops; a closed one falls through to launching.
						if (aImageViewerContainer != null) {
							// study already opened in the secondary viewer.
							// close secondary image viewer
							if (!ImageViewerContainer.closeSecondaryImageViewerByShowingWarning(studyKeyIdentifer,false,false)) {
								//display and activate the image viewer, and clear the Isconified flag to display the image viewer
								aImageViewerContainer.getCurrentFrame().setVisible(true);
								((Frame)aImageViewerContainer.getCurrentFrame()).setExtendedState(Frame.NORMAL);
								return;
							}
						}
					}
				}
				// show any pending QC reason for studies on a server
				if (!itsStudySummary.getStudyLocator().isFileURL()) {
					String aQCWarningMessage = QCRequestManager.getPendingQCReason(itsStudySummary.getStudyLocator().getServerURL(), itsStudySummary.getStudyInstanceUID());
					// An empty reason means nothing is pending; when a reason exists, the warning
					// is shown without a parent and launching continues afterwards.
					if (!aQCWarningMessage.isEmpty()) { //check if there is a flag from QC Manager
						SynthDialog.showMessageDialogAndDispose(null, aQCWarningMessage, "Merge PACS Workstation",JOptionPane.WARNING_MESSAGE,2000);
					}
				}	
				// The macro runs only while the workflow manager reports primary reading.
				if (imageViewerContainer.getWorkflowManager().isInPrimaryReading()) {
					MacroManager.getInstance().executeMacro(itsStudySummary);				
				}
				LaunchableExam aExam = null;
				// without a StudyInstanceUID the study is launched as an alien exam
				// based on patient id, issuer and accession number
				if (StringUtils.isNullOrEmpty(itsStudySummary.getStudyInstanceUID())) {	
					// With the feature off, aExam stays null, so only the warning is logged and
					// nothing launches.
					if (isAlienExamSupported) {
						aExam = new LaunchableExam(itsStudySummary.getPatientID(),itsStudySummary.getPtIDIssuer(),itsStudySummary.getAccessionNumber(), studyLocator);
					}
					else {
						itsLogger.warn("Trying to launch an alien exam while the feature is not enabled.");
					}				
				} else {
					// A study with a UID launches through a RetrievableExam built from the whole
					// summary.
					aExam = new LaunchableExam(new RetrievableExam(itsStudySummary),studyLocator); 
				}
				if (aExam != null) {
					imageViewerContainer.getWorkflowManager().launchExam(aExam);
				}
			} catch(Exception theException) {
				// Every exception on the launch path ends here and is only logged, so the caller
				// of executeCommand never sees it.
				itsLogger.error("Caught exception while calling aStudyManager.setPrimaryStudy()", theException);
			}
		}
	}
}
