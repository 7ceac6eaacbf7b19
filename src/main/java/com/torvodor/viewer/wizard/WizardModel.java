package com.torvodor.viewer.wizard;

import java.util.HashMap;
import java.util.Map;

/**
 * The steps of a {@link Wizard} by identifier, and the step shown now.
 */
public class WizardModel {

	private final Map<Object, WizardPanelDescriptor> descriptors = new HashMap<Object, WizardPanelDescriptor>();

	private WizardPanelDescriptor currentDescriptor;

	void registerPanel(Object theIdentifier, WizardPanelDescriptor theDescriptor) {
		descriptors.put(theIdentifier, theDescriptor);
	}

	/** @return the step registered under the identifier, or null */
	public WizardPanelDescriptor getDescriptor(Object theIdentifier) {
		return descriptors.get(theIdentifier);
	}

	public WizardPanelDescriptor getCurrentPanelDescriptor() {
		return currentDescriptor;
	}

	void setCurrentPanelDescriptor(WizardPanelDescriptor theDescriptor) {
		currentDescriptor = theDescriptor;
	}
}
