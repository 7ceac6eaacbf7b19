/*
 * Defines an unchecked exception type that adds no state of its own.
 */
package com.torvodor.viewer.wizard;

public class WizardPanelNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
