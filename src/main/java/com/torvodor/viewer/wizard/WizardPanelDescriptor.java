package com.torvodor.viewer.wizard;

import java.awt.Component;

/**
 * One step of a {@link Wizard}: the panel shown for it, its identifier, and which steps come
 * before and after it. Subclasses override the hooks that the wizard calls around showing the
 * panel.
 */
public class WizardPanelDescriptor {

	/** Returned by {@link #getNextPanelDescriptor()} when Next is to finish the wizard. */
	public static final Object FINISH = new Object() {
		public String toString() {
			return "FINISH";
		}
	};

	private Wizard wizard;

	private Object panelIdentifier;

	protected Component targetPanel;

	public WizardPanelDescriptor() {
	}

	public WizardPanelDescriptor(Object theIdentifier, Component thePanel) {
		panelIdentifier = theIdentifier;
		targetPanel = thePanel;
	}

	public final Component getPanelComponent() {
		return targetPanel;
	}

	public final void setPanelComponent(Component thePanel) {
		targetPanel = thePanel;
	}

	public final Object getPanelDescriptorIdentifier() {
		return panelIdentifier;
	}

	public final void setPanelDescriptorIdentifier(Object theIdentifier) {
		panelIdentifier = theIdentifier;
	}

	final void setWizard(Wizard theWizard) {
		wizard = theWizard;
	}

	public final Wizard getWizard() {
		return wizard;
	}

	/** @return the identifier of the next step, {@link #FINISH}, or null when Next is disabled */
	public Object getNextPanelDescriptor() {
		return null;
	}

	/** @return the identifier of the step before, or null when Back is disabled */
	public Object getBackPanelDescriptor() {
		return null;
	}

	/** Called before the panel is shown, after the buttons are set for it. */
	public void aboutToDisplayPanel() {
	}

	/** Called once the panel shows. */
	public void displayingPanel(WizardPanelDescriptor thePreviousPanelDescriptor) {
	}

	/** Called before another panel replaces this one. */
	public void aboutToHidePanel() {
	}

	/** @return whether Next may leave this step; a step tells the user why not */
	protected boolean nextCriteriaMet() {
		return true;
	}

	/** @return whether Cancel may close the wizard without asking the user first */
	public boolean canWizardBeClosedWithoutPrompt() {
		return false;
	}

	/**
	 * Background work of a step. It asks {@link #exitIfRequired()} between its parts, and stops
	 * once the wizard has been closed.
	 */
	public class WizardWorkerThread extends Thread {

		public WizardWorkerThread() {
			setDaemon(true);
		}

		/** @return true when the wizard has been closed or the thread interrupted */
		protected boolean exitIfRequired() {
			return isInterrupted() || wizard == null || wizard.isClosed();
		}
	}
}
