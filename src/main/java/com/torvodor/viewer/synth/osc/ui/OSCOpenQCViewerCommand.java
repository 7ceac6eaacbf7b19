/*
 * Command that opens the summary's study in the QC editor. init skips super.init: it disables the
 * command when a summary exists but has no StudyInstanceUID, and otherwise enables it by the
 * user's QC operation privilege. executeCommand requires an ImageViewerContainer source and passes
 * the summary's locator and UID to its launchQCEditor. Any other source causes an exception.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

public class OSCOpenQCViewerCommand extends OSCActionCommand {

	private static final long serialVersionUID = 1L;

	public OSCOpenQCViewerCommand(OSCStudySummary theStudySummary) {
		super(theStudySummary);
	}

	protected void init(){
		if(itsStudySummary != null && StringUtils.isNullOrEmpty(itsStudySummary.getStudyInstanceUID())){
			setEnabled(false);			
		} else {			
			super.setEnabled(QCEditorWindowPanel.isUserHasQcOperationPriv());
		}
	}
	
	public String getToolTipText() {
		return "Open study in QC Editor";
	}

	public String getIconTemplateFilename() {
		return "patdashboard/OSCQCEditor.svgt";
	}

	public void executeCommand(Object theSource) throws Exception {
		super.executeCommand(theSource);
		if (theSource instanceof ImageViewerContainer) {
			ImageViewerContainer anImageViewerContainer = (ImageViewerContainer)theSource;
			// launch the QC Editor
			anImageViewerContainer.launchQCEditor(itsStudySummary.getStudyLocator(), itsStudySummary.getStudyInstanceUID());
		} else {
			throw new Exception("Unable to execute the command .");

		}
	}
}
