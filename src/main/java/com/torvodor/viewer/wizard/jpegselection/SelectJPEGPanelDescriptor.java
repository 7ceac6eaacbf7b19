/*
 * Wraps SelectJPEGPanel as the wizard's only page. Its next step is always FINISH, and moving on
 * is refused with a message until at least one image is checked.
 */
package com.torvodor.viewer.wizard.jpegselection;

import com.torvodor.viewer.wizard.Wizard;
import com.torvodor.viewer.wizard.WizardPanelDescriptor;

import java.io.File;
import java.util.LinkedList;

public class SelectJPEGPanelDescriptor extends WizardPanelDescriptor {
	public static final String IDENTIFIER = "SELECT_IMAGE";

	public SelectJPEGPanelDescriptor(LinkedList<File> imageFiles) {
		super(IDENTIFIER, new SelectJPEGPanel(imageFiles));
	}

	@Override
	public Object getNextPanelDescriptor() {
		return FINISH;
	}
	
	@Override
	protected boolean nextCriteriaMet() {
		// No ticked checkbox means the user is told why and false holds the wizard on this page;
		// otherwise true lets it proceed to FINISH.
		if(getSelectJPEGPanel().getSelectedImageFiles().isEmpty()) {
			Wizard.showMessageDialog(getWizard().getDialog(), "Please select at least one image to import.", true);
			return false;
		}
		else
			return true;
	}

	public SelectJPEGPanel getSelectJPEGPanel() {
		return (SelectJPEGPanel)targetPanel;
	}
}
