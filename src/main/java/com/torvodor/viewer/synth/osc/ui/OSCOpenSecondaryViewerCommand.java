/*
 * Opens a study in a secondary viewer window, or brings forward a window already open for that
 * study. executeCommand checks the source container, its study manager, and the summary's locator
 * and instance UID. It throws on the first one that is missing, then hands a
 * LaunchStudySecondaryRunnable to the Swing event thread. The runnable either reuses a window
 * found by UID or launches a new secondary viewer against the source container, after an optional
 * pending-QC warning.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.pacs.qc.core.QCRequestManager;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class OSCOpenSecondaryViewerCommand extends OSCActionCommand
{

    private static final long serialVersionUID = -3713028338951897638L;

	public OSCOpenSecondaryViewerCommand(OSCStudySummary theStudySummary)
	{
		super(theStudySummary);
	}
	
	@Override
	protected void init()
	{
		super.init();
		// A null summary keeps whatever enabled state the superclass init set; otherwise the
		// command is enabled only when the study has images available.
		if ( itsStudySummary != null )
		{
			setEnabled(itsStudySummary.isImagesAvailable());
		}
	}
	

	public String getToolTipText()
	{
		return "Open study in secondary viewer";
	}


	@Override
	public String getIconTemplateFilename()
	{
		return "patdashboard/OSCViewer2.svgt";
	}

	@Override
	public void executeCommand(Object theSource) throws Exception
	{
		// The superclass step runs before any validation, so it happens even when a check below
		// throws.
		super.executeCommand(theSource);
		if ( ! (theSource instanceof ImageViewerContainer) )
		{
			throw new Exception("Unable to execute the command. theSource is not an ImageViewerContainer.");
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
		StudyLocator studyLocator = itsStudySummary.getStudyLocator();
		if ( studyLocator == null )
		{
			throw new Exception("Unable to execute the command. StudyLocator is null.");
		}
		String studyInstanceUID = itsStudySummary.getStudyInstanceUID();
		if ( studyInstanceUID == null )
		{
			throw new Exception("Unable to execute the command. StudyInstanceUID is null.");
		}
		
		// The validated container, locator and UID are captured here, but the QC query in run
		// re-reads the locator from the summary.
		LaunchStudySecondaryRunnable aRunnable = new LaunchStudySecondaryRunnable(imageViewerContainer, studyLocator, studyInstanceUID);
		SwingInvoker.runInEventDispatcher(aRunnable, false);
	}
	
	private class LaunchStudySecondaryRunnable implements Runnable
	{
		private ImageViewerContainer imageViewerContainer;
		private StudyLocator studyLocator;
		private String studyInstanceUID;
		
		public LaunchStudySecondaryRunnable(ImageViewerContainer imageViewerContainer, StudyLocator studyLocator, String studyInstanceUID)
		{
			this.imageViewerContainer = imageViewerContainer;
			this.studyLocator = studyLocator;
			this.studyInstanceUID = studyInstanceUID;
		}
		
		@Override
		public void run() 
		{
			// Records the start time before either the reuse path or the launch path runs.
			ViewerApplication.setStartMillis(System.currentTimeMillis());	
			// This local lookup by UID hides the field of the same name. When it finds a window,
			// the study is already open, and that window is only shown and restored to its normal
			// state.
			ImageViewerContainer imageViewerContainer = ImageViewerContainer.getImageViewerContainer(studyInstanceUID);
			if(imageViewerContainer!=null){
				imageViewerContainer.getCurrentFrame().setVisible(true);
				imageViewerContainer.getCurrentFrame().setExtendedState(JFrame.NORMAL); 
			}else{
    			// In this branch the local lookup is null, so the launch below must use
    			// this.imageViewerContainer, the source container captured at construction.
    			LaunchSecondaryViewer aSecondaryViewerCommand = null;
    			String aQCWarningMessage = null;
    			// Any failure in the QC query is swallowed, so the launch still goes ahead with no
    			// warning.
    			try
    			{
    				// File URL locators skip the server QC query, which leaves the message null so
    				// no dialog appears.
    				boolean isLocal = itsStudySummary.getStudyLocator().isFileURL();
    				if (!isLocal)
    				{
    					aQCWarningMessage = QCRequestManager.getPendingQCReason(itsStudySummary.getStudyLocator().getServerURL(), itsStudySummary.getStudyInstanceUID());
    				}
    			}
    			catch (Exception e)
    			{
    				//ignore
    			}
    			if (!StringUtils.isNullOrEmpty(aQCWarningMessage))
    			{
    				SynthDialog.showMessageDialogAndDispose(null, aQCWarningMessage, "Merge PACS Workstation", JOptionPane.WARNING_MESSAGE, 2000);
    			}
    			aSecondaryViewerCommand = new LaunchSecondaryViewer(studyInstanceUID, studyLocator, false, itsStudySummary);
    			aSecondaryViewerCommand.execute(this.imageViewerContainer);
			}
		}
	}

}
