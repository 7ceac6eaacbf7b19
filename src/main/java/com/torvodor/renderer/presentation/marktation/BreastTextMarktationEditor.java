/*
 * Provides one shared editor for text marktations, reused while it stays on the same owner frame.
 * getSharedTextEditor builds or reuses that instance, hides it and hands it the marktation to
 * edit. disposeActiveInstance clears it so the next request builds a new one. The save button is
 * enabled only once the marktation has a severity and non-blank free text.
 */
package com.torvodor.renderer.presentation.marktation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;

/**
 *
 * This class is responsible to provide the mechanism for editing a text Marktation
 */

public class BreastTextMarktationEditor extends BreastMarktationEditor {

	/**
	 * Default serial version identifier
	 */
	private static final long serialVersionUID = -2469307219505616341L;

	/**
	 * Shared instance reference
	 */
	protected static BreastMarktationEditor itsBreastTexttMarktationEditor = null;
	
	public BreastTextMarktationEditor(JFrame theFrame, Set<String> theTextButtonDisplayNames, Set<String> theButtonPanelDisplayNames,
			int theTextFieldCountInInnerPane, int theFontSize, BreastMarktation theMarktation, ImageWindow theImageWindow) {
		super(theFrame, theTextButtonDisplayNames, theButtonPanelDisplayNames, theTextFieldCountInInnerPane, theFontSize, theMarktation,
				theImageWindow);
	}

	public static BreastTextMarktationEditor getSharedTextEditor(JFrame theFrame, BreastTextMarktation theMarktation,
			ImageWindow theImageWindow) {
		
		// An editor owned by a different frame cannot be reused, so it is torn down and rebuilt
		// for the new frame.
		if (itsBreastTexttMarktationEditor != null && itsBreastTexttMarktationEditor.getOwner() != theFrame) {
			disposeActiveInstance();
		}
		
		if (itsBreastTexttMarktationEditor == null) {
			// A new editor gets one text field and a font size from local preferences, falling
			// back to 16.
			itsBreastTexttMarktationEditor = new BreastTextMarktationEditor(theFrame, getTextButtonDisplayNames(), getButtonPanelDisplayNames(), 
					1, PreferenceManager.getInstance().getLocalPreferencesAsInt("marktationEditorFontSize", 16), theMarktation, theImageWindow);
		}

		// The editor is hidden before its marktation is swapped, so callers decide when it is
		// shown.
		itsBreastTexttMarktationEditor.setVisible(false);
		itsBreastTexttMarktationEditor.setMarktation(theMarktation);

		return (BreastTextMarktationEditor) itsBreastTexttMarktationEditor;
	}
	
	@Override
	protected BreastMarktationEditor getSharedInstance() {
		return itsBreastTexttMarktationEditor;
	}
	
	public static void disposeActiveInstance() {
		if (itsBreastTexttMarktationEditor != null) {
			// Listeners are removed before disposal, and the field is nulled last so the next
			// getSharedTextEditor call constructs a fresh editor.
			itsBreastTexttMarktationEditor.removeButtonListeners();
			itsBreastTexttMarktationEditor.removeMouseListeners();
			itsBreastTexttMarktationEditor.disposeInstance();
			itsBreastTexttMarktationEditor = null;
		}
	}
	
	@Override
	protected void enableSaveButton() {
		if (itsBreastMarktation != null && itsBreastMarktation.getSeverity() != null) {
			// Whitespace-only text trims to empty, so input such as "   " leaves the button
			// disabled.
			String userText = itsFreeText.getText().trim();
			
			if (!(userText.isEmpty())) {
				itsSaveAndSendToReportButton.setEnabled(true);
				return;
			}
		}
		itsSaveAndSendToReportButton.setEnabled(false);
	}
	
	protected static Set<String> getButtonPanelDisplayNames() {
		// LinkedHashSet keeps insertion order, so the save label comes before "Cancel".
		Set<String> buttonPanelDisplayNames = new LinkedHashSet<String>();
		buttonPanelDisplayNames.add(BreastMarktationEditor.getSaveButtonText(true));
		buttonPanelDisplayNames.add("Cancel");

		return buttonPanelDisplayNames;
	}
}
