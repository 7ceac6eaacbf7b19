/*
 * Provides the shared dialog for editing breast localization marktations, adding an edit nipple /
 * chest wall button between save and cancel. getSharedTextEditor keeps one static instance,
 * rebuilds it when the owner frame changes, and binds it to the given marktation.
 * addSpecificInformation fills the localization text area from the marktation and shows a waiting
 * or warning message when no text is usable, then enables the edit button. enableSaveButton checks
 * that same text to decide whether saving is allowed. Pressing the edit button opens the landmarks
 * dialog later on the event queue and refreshes the marktation only when that dialog returns true.
 */
package com.torvodor.renderer.presentation.marktation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BreastLocalizationMarktationEditor extends BreastMarktationEditor {

	private static final long serialVersionUID = -2469307219505616341L;

	/**
	 * Single shared editor. It is typed as the base class, so getSharedTextEditor casts it on
	 * return.
	 */
	protected static BreastMarktationEditor itsBreastLocalizationMarktationEditor = null;

	private static final String EDIT_LANDMARKS = "Edit Nipple / Chest Wall";

	/**
	 * Foreground colour for the message shown when the location cannot be found automatically.
	 */
	private static final Color WARNING_COLOR = new Color(255, 165, 0);

	protected JButton itsEditBreastLandmarks;

	public BreastLocalizationMarktationEditor(JFrame theFrame, Set<String> theTextButtonDisplayNames,
			Set<String> theButtonPanelDisplayNames, int theTextFieldCountInInnerPane, int theFontSize,
			BreastMarktation theMarktation, ImageWindow theImageWindow) {
		super(theFrame, theTextButtonDisplayNames, theButtonPanelDisplayNames, theTextFieldCountInInnerPane, theFontSize,
				theMarktation, theImageWindow);
	}

	public static BreastLocalizationMarktationEditor getSharedTextEditor(JFrame theFrame,
			BreastLocalizationMarktation theMarktation, ImageWindow theImageWindow) {
		setXMLConfiguration(theImageWindow);
		// A different owner frame means the cached dialog belongs to another window, so it is
		// disposed here and rebuilt below.
		if (itsBreastLocalizationMarktationEditor != null
				&& itsBreastLocalizationMarktationEditor.getOwner() != theFrame) {
			disposeActiveInstance();
		}
		if (itsBreastLocalizationMarktationEditor == null) {
			// The inner pane gets 2 text fields, and the font size comes from local preferences,
			// defaulting to 16.
			itsBreastLocalizationMarktationEditor = new BreastLocalizationMarktationEditor(theFrame,
					getTextButtonDisplayNames(), getButtonPanelDisplayNames(), 2,
					PreferenceManager.getInstance().getLocalPreferencesAsInt("marktationEditorFontSize", 16),
					theMarktation, theImageWindow);
		}
		// The editor is returned hidden. A reused instance receives the new marktation here rather
		// than through the constructor.
		itsBreastLocalizationMarktationEditor.setVisible(false);
		itsBreastLocalizationMarktationEditor.setMarktation(theMarktation);
		return (BreastLocalizationMarktationEditor) itsBreastLocalizationMarktationEditor;
	}

	@Override
	protected BreastMarktationEditor getSharedInstance() {
		return itsBreastLocalizationMarktationEditor;
	}

	public static void disposeActiveInstance() {
		// Listeners are removed before disposal, and the static is cleared so the next
		// getSharedTextEditor call builds a fresh instance.
		if (itsBreastLocalizationMarktationEditor != null) {
			itsBreastLocalizationMarktationEditor.removeButtonListeners();
			itsBreastLocalizationMarktationEditor.removeMouseListeners();
			itsBreastLocalizationMarktationEditor.disposeInstance();
			itsBreastLocalizationMarktationEditor = null;
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		// Index 1 corresponds to EDIT_LANDMARKS, the second entry of getButtonPanelDisplayNames.
		// The null check keeps the first button captured if initialisation runs again.
		Component comp = getButtonPanel().getComponent(1);
		if (comp instanceof JButton && itsEditBreastLandmarks == null) {
			itsEditBreastLandmarks = (JButton) comp;
			itsEditBreastLandmarks.setEnabled(false);
		}
	}

	@Override
	protected void disposeObjects() {
		itsEditBreastLandmarks = null;
		super.disposeObjects();
	}

	@Override
	protected void resetComponents() {
		// Only addSpecificInformation enables this button, so a reset returns it to disabled.
		itsEditBreastLandmarks.setEnabled(false);
		super.resetComponents();
	}

	protected static Set<String> getButtonPanelDisplayNames() {
		// A LinkedHashSet keeps insertion order: save, edit landmarks, cancel.
		Set<String> buttonPanelDisplayNames = new LinkedHashSet<String>();
		buttonPanelDisplayNames.add(getSaveButtonText(true));
		buttonPanelDisplayNames.add(EDIT_LANDMARKS);
		buttonPanelDisplayNames.add("Cancel");
		return buttonPanelDisplayNames;
	}

	@Override
	public void actionPerformed(ActionEvent theEvent) {
		String actionCommand = theEvent.getActionCommand();
		if (actionCommand.equals(EDIT_LANDMARKS)) {
			// The owner window and marktation are captured now, so the deferred task works on what
			// was being edited when the button was pressed, even if the shared editor is rebound
			// first.
			ImageWindow imageWindow = getCurrentOwner();
			setAlwaysOnTop(false);
			BreastMarktation marktation = itsBreastMarktation;
			BreastMarktationEditor editor = this;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Walks up from the image window through its series window owners to the study
					// window and then to its manager.
					StudyWindow studyWindow = imageWindow.getSeriesWindow().getOwner().getOwner();
					StudyWindowManager studyWindowManager = studyWindow.getOwner();
					if (studyWindowManager.openBreastLandmarksDialog(studyWindow, imageWindow, marktation)) {
						editor.updateMarktation(marktation, imageWindow);
					}
					editor.setAlwaysOnTop(false);
				}
			});
		} else {
			super.actionPerformed(theEvent);
		}
	}

	@Override
	protected void enableSaveButton() {
		// Saving needs a severity and a localization area. Real location text enables save. The
		// failure message or empty text enables it only when free text is not empty. The waiting
		// message always disables it.
		if (this.itsBreastMarktation != null && itsBreastMarktation.getSeverity() != null
				&& itsLocalizationTextFromLibrary != null) {
			String localizationInfo = itsLocalizationTextFromLibrary.getText().trim();
			if (!localizationInfo.startsWith("Waiting for the localization information.")
					&& !localizationInfo
							.startsWith("Location cannot be determined automatically.\nEdit nipple / chest wall location below, or dictate/type location.")
					&& !localizationInfo.isEmpty()) {
				itsSaveAndSendToReportButton.setEnabled(true);
				return;
			} else if (localizationInfo
					.startsWith("Location cannot be determined automatically.\nEdit nipple / chest wall location below, or dictate/type location.")
					|| localizationInfo.isEmpty()) {
				String userText = itsFreeText.getText().trim();
				if (!userText.isEmpty()) {
					itsSaveAndSendToReportButton.setEnabled(true);
					return;
				}
			}
		}
		itsSaveAndSendToReportButton.setEnabled(false);
	}

	@Override
	protected void addSpecificInformation() {
		if (this.itsBreastMarktation instanceof BreastLocalizationMarktation) {
			if (itsLocalizationTextFromLibrary != null) {
				String localizationInfo = ((BreastLocalizationMarktation) this.itsBreastMarktation)
						.getLastUpdatedLocalizationInformation();
				/*
				 * Reset the text area properties to their default values
				 */
				itsLocalizationTextFromLibrary.setForeground(Color.BLACK);
				// A null value means no localization information has arrived yet, so the area
				// becomes transparent, read-only and white-texted, showing the waiting message.
				if (localizationInfo == null) {
					itsLocalizationTextFromLibrary.setOpaque(false);
					itsLocalizationTextFromLibrary.setEditable(false);
					itsLocalizationTextFromLibrary.setForeground(Color.WHITE);
					localizationInfo = "Waiting for the localization information...";
				} else {
					itsLocalizationTextFromLibrary.setOpaque(true);
					itsLocalizationTextFromLibrary.setEditable(true);
				}
				// An automation failure overrides whatever text was chosen above with the warning
				// message in WARNING_COLOR.
				if (((BreastLocalizationMarktation) this.itsBreastMarktation).hasAutomatedTextFailed()) {
					itsLocalizationTextFromLibrary.setOpaque(false);
					itsLocalizationTextFromLibrary.setForeground(WARNING_COLOR);
					localizationInfo = "Location cannot be determined automatically.\nEdit nipple / chest wall location below, or dictate/type location.";
				}
				itsLocalizationTextFromLibrary.setText(localizationInfo);
			}
		}
		super.addSpecificInformation();
		// This runs after the area text is set above, because enableEditButton reads that text.
		enableEditButton();
	}

	/**
	 * This method only ever enables the button. Real text or the failure message enables it, while
	 * the waiting message or empty text leaves it as it was.
	 */
	private void enableEditButton() {
		if (itsLocalizationTextFromLibrary != null) {
			String localizationInfo = itsLocalizationTextFromLibrary.getText().trim();
			if (!localizationInfo.startsWith("Waiting for the localization information.")
					&& !localizationInfo
							.startsWith("Location cannot be determined automatically.\nEdit nipple / chest wall location below, or dictate/type location.")
					&& !localizationInfo.isEmpty()) {
				itsEditBreastLandmarks.setEnabled(true);
			}
			if (localizationInfo
					.startsWith("Location cannot be determined automatically.\nEdit nipple / chest wall location below, or dictate/type location.")) {
				itsEditBreastLandmarks.setEnabled(true);
			}
		}
	}
}
