package com.torvodor.viewer.wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Moves a {@link Wizard} between its steps on Back and Next, finishes it when Next leaves the last
 * step, and closes it on Cancel, asking first unless the step allows closing without a prompt.
 */
public class WizardController implements ActionListener {

	public static final String BACK_COMMAND = "BACK";

	public static final String NEXT_COMMAND = "NEXT";

	public static final String CANCEL_COMMAND = "CANCEL";

	protected final Wizard wizard;

	public WizardController(Wizard theWizard) {
		wizard = theWizard;
	}

	public void actionPerformed(ActionEvent theEvent) {
		if (BACK_COMMAND.equals(theEvent.getActionCommand())) {
			backButtonPressed();
		} else if (NEXT_COMMAND.equals(theEvent.getActionCommand())) {
			nextButtonPressed();
		} else if (CANCEL_COMMAND.equals(theEvent.getActionCommand())) {
			cancelButtonPressed();
		}
	}

	protected void backButtonPressed() {
		Object aBack = wizard.getModel().getCurrentPanelDescriptor().getBackPanelDescriptor();
		if (aBack != null) {
			wizard.setCurrentPanel(aBack);
		}
	}

	protected void nextButtonPressed() {
		WizardPanelDescriptor aCurrent = wizard.getModel().getCurrentPanelDescriptor();
		if (!aCurrent.nextCriteriaMet()) {
			return;
		}
		Object aNext = aCurrent.getNextPanelDescriptor();
		if (aNext == WizardPanelDescriptor.FINISH) {
			aCurrent.aboutToHidePanel();
			wizard.wizardAboutToCloseAfterFinish();
			wizard.close(Wizard.FINISH_RETURN_CODE);
		} else if (aNext != null) {
			wizard.setCurrentPanel(aNext);
		}
	}

	/** Also called when the wizard's window is closed. */
	protected void cancelButtonPressed() {
		WizardPanelDescriptor aCurrent = wizard.getModel().getCurrentPanelDescriptor();
		if ((aCurrent != null && aCurrent.canWizardBeClosedWithoutPrompt())
				|| Wizard.showConfirmationPromptAndWait(wizard.getDialog(), wizard.exitConfirmationMessage) == JOptionPane.YES_OPTION) {
			wizard.close(Wizard.CANCEL_RETURN_CODE);
		}
	}
}
