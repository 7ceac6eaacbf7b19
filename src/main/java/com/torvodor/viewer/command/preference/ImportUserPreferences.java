/*
 * Reads a Properties file chosen in an open dialog and applies its entries either to a
 * caller-supplied pending-edits map or directly through the PreferenceManager singleton, then
 * reports the result in a message dialog. The current-settings map is read only when a
 * modified-settings map is supplied, so the two must be non-null together for that branch. The
 * three template header keys are ignored, and so are entries that would repeat a known value or
 * give it an empty one. execute returns true only when the success message was produced.
 */
package com.torvodor.viewer.command.preference;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.zennerel.pacs.services.PreferenceDto;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * This class will import the User Preferences of RadWorks from the specified
 * Preference File
 */
public class ImportUserPreferences {

	/** The last window in the view stack. */
	private ImageViewerContentPane itsAppWindow;

	/** The logger. */
	private static final Logger m_logger = Logger.getLogger(ImportUserPreferences.class);

	/**
	 * Receives imported changes; when null, execute writes each accepted entry straight through
	 * PreferenceManager.
	 */
	private HashMap<String, PreferenceDto> itsModifiedSettings = null;

	/**
	 * Baseline for dropping entries whose value is unchanged; read only when itsModifiedSettings
	 * is non-null.
	 */
	private HashMap<String, PreferenceDto> itsCurrentSettings = null;

	/**
	 * Header keys written by the export command; skipped so they are never imported as
	 * preferences.
	 */
	private static final String KEY_TEMPLATE_NAME = "Template.Name";
	private static final String KEY_TEMPLATE_TYPE = "Template.Type";
	private static final String KEY_TEMPLATE_DESCRIPTION = "Template.Description";

	/**
	 * Instantiates a new import command.
	 * 
	 * @param appWindow
	 *            the ImageViewerContentPane
	 */
	public ImportUserPreferences(ImageViewerContentPane appWindow, HashMap<String, PreferenceDto> currentPrefernce,
			HashMap<String, PreferenceDto> modifiedSettings) {
		this.itsAppWindow = appWindow;
		this.itsCurrentSettings = currentPrefernce;
		this.itsModifiedSettings = modifiedSettings;
	}

	/**
	 * Executes the command.
	 */

	public boolean execute() {
		// Stays false on cancel, on a missing file or on any exception.
		boolean isImportSuccess = false;
		// Show Filechooser to Choose the user preference
		JFileChooser aFileChooser = new JFileChooser();
		aFileChooser.setDialogTitle("Select a file to import the preference.");
		aFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

		// Show dialog; this method does not return until dialog is closed
		int aSelectedOption = aFileChooser.showOpenDialog(this.itsAppWindow);
		if (aSelectedOption == JFileChooser.APPROVE_OPTION) {
			FileInputStream fileInputStream;
			String aFilePath = aFileChooser.getSelectedFile().getAbsolutePath();

			String aMessage = "";
			String aMessageTitle = "Information";
			int aMessageType = JOptionPane.INFORMATION_MESSAGE;
			// Get the selected file
			try {
				File aFile = new File(aFilePath);
				// A path that no longer exists produces an error message rather than an exception.
				if (aFile.exists()) {
					fileInputStream = new FileInputStream(aFilePath);
					Properties aPreferences = new Properties();
					// Reading the User Preference
					try {
						aPreferences.load(fileInputStream);
					} finally {
						// The finally closes the stream even when load fails; the load exception
						// still reaches the outer catch.
						fileInputStream.close();
					}
					// Set the Preference.

					if (this.itsModifiedSettings != null) {

						// stringPropertyNames lists only entries whose key and value are both
						// strings, which holds for everything load reads.
						Set<String> preferenceNames = aPreferences.stringPropertyNames();
						for (String key : preferenceNames) {
							if (key.equals(KEY_TEMPLATE_TYPE) || key.equals(KEY_TEMPLATE_NAME)
									|| key.equals(KEY_TEMPLATE_DESCRIPTION)) {
								continue;
							}
							String value = aPreferences.getProperty(key);
							// A key already known is skipped when StringUtils.isNullOrEmpty
							// accepts the file's value or the value equals the known one; an
							// unknown key is always taken. E.g. with current "zoom"="2", a file
							// line "zoom=2" is skipped and "zoom=3" is recorded.
							if (this.itsCurrentSettings.containsKey(key)) {
								if (StringUtils.isNullOrEmpty(value)) {
									continue;
								} else {
									if (value.equals(this.itsCurrentSettings.get(key).getValue())) {
										continue;
									}
								}
							}
							PreferenceDto aPreferenceDto = new PreferenceDto();
							aPreferenceDto.setId(key);
							aPreferenceDto.setValue(value);
							// A new DTO replaces any pending edit for the same key, so the file's
							// value wins over earlier unsaved changes.
							this.itsModifiedSettings.put(key, aPreferenceDto);

						}
					} else {
						// Same filter as above, but compared against the manager's stored values,
						// and each accepted entry is written immediately with setPreference.
						Map<String, String> preferenceMap = PreferenceManager.getInstance().getPreferences();
						PreferenceManager preferenceManager = PreferenceManager.getInstance();
						Set<String> preferenceNames = aPreferences.stringPropertyNames();
						for (String key : preferenceNames) {
							if (key.equals(KEY_TEMPLATE_TYPE) || key.equals(KEY_TEMPLATE_NAME)
									|| key.equals(KEY_TEMPLATE_DESCRIPTION)) {
								continue;
							}
							String value = aPreferences.getProperty(key);

							if (preferenceMap.containsKey(key)) {
								if (StringUtils.isNullOrEmpty(value)) {
									continue;
								} else {
									if (value.equals(preferenceMap.get(key))) {
										continue;
									}
								}
							}

							preferenceManager.setPreference(key, value);

						}
					}

					// Success is reported once the loop finishes, whether or not any entry was
					// actually applied.
					aMessage = "Successfully imported the preferences";
					aMessageTitle = "Information";
					aMessageType = JOptionPane.INFORMATION_MESSAGE;
				} else {
					aMessage = "Selected file is not available " + aFilePath;
					aMessageTitle = "Error";
					aMessageType = JOptionPane.ERROR_MESSAGE;
					m_logger.error(aMessage);
				}

			} catch (Exception theException) {
				// A failure part way through stops the import; entries applied before it stay
				// applied.
				aMessage = "Error while importing the user preferences";
				aMessageTitle = "Error";
				aMessageType = JOptionPane.ERROR_MESSAGE;
				m_logger.error(aMessage, theException);
			}

			// Only an information message sets the return value to true; errors were logged where
			// their message was set.
			if (!StringUtils.isNullOrEmpty(aMessage)) {

				if (aMessageType == JOptionPane.INFORMATION_MESSAGE) {
					m_logger.info(aMessage);
					isImportSuccess = true;
				} else if (aMessageType != JOptionPane.ERROR_MESSAGE)
					m_logger.warn(aMessage);

				JOptionPane.showMessageDialog(this.itsAppWindow, aMessage, aMessageTitle, aMessageType);
			}

		}
		return isImportSuccess;

	}

}
