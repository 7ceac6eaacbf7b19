/*
 * Lets the user pick a destination in a save dialog, writes preferences there as a
 * java.util.Properties file, and reports the outcome in a message dialog. The entries come from
 * the modified-settings map given to the constructor when it is non-null, and otherwise from the
 * PreferenceManager singleton's current preferences. Two template header entries are put in front
 * of the preference entries. execute runs every step in order: choose the file, confirm overwrite
 * or create the parent directories, gather values, store, then log and show the message.
 */
package com.torvodor.viewer.command.preference;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.zennerel.pacs.services.PreferenceDto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * This class will export the User Preferences of RadWorks to the a File
 */
public class ExportUserPreferences {

	/** The last window in the view stack. */
	private ImageViewerContentPane itsAppWindow;

	/** The logger. */
	private static final Logger m_logger = Logger.getLogger(ExportUserPreferences.class);

	/**
	 * Pending edits keyed by id; when null, execute exports the stored preferences from
	 * PreferenceManager instead.
	 */
	private HashMap<String, PreferenceDto> itsModifiedSettings = null;

	/**
	 * Header keys placed in every exported file; the import command skips the same keys so they
	 * never become preferences.
	 */
	private static final String KEY_TEMPLATE_NAME = "Template.Name";
	private static final String KEY_TEMPLATE_TYPE = "Template.Type";
	private static final String PREFERENCE = "PREFERENCE";
	private static final String MERGEPACS_PREFS = "PACS Prefs";

	/**
	 * Instantiates a new export command.
	 * 
	 * @param appWindow
	 *            the ImageViewerContentPane
	 */
	public ExportUserPreferences(ImageViewerContentPane appWindow, HashMap<String, PreferenceDto> modifiedPrefernce) {
		this.itsAppWindow = appWindow;
		this.itsModifiedSettings = modifiedPrefernce;
	}

	/**
	 * Executes the command.
	 */

	public void execute() {
		// Show Filechooser to Save the user preference
		// Create a file chooser
		JFileChooser aFileChooser = new JFileChooser();
		aFileChooser.setDialogTitle("Select a file to export the preference.");
		aFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		// Default name offered in the dialog; the user may change both the name and the directory.
		aFileChooser.setSelectedFile(new File("MyPreferences.txt"));

		int aSelectedOption = aFileChooser.showSaveDialog(this.itsAppWindow);
		if (aSelectedOption == JFileChooser.APPROVE_OPTION) {
			String aMessage = "";
			String aMessageTitle = "";
			int aMessageType = JOptionPane.INFORMATION_MESSAGE;
			File aSelectedFile = aFileChooser.getSelectedFile();
			String aFilePath = aSelectedFile.getAbsolutePath();

			// An existing file needs an explicit OK; cancelling or closing the confirm dialog
			// returns with nothing written and no message shown.
			if (aSelectedFile.exists()) {
				int aSelection = JOptionPane
						.showConfirmDialog(
								this.itsAppWindow,
								"The selected file " + aFilePath + " is already available.\nDo you want to over write the file.",
								"Export Preferences", JOptionPane.OK_CANCEL_OPTION);
				if (aSelection != JOptionPane.OK_OPTION) {
					return;
				}
			} else {
				// If selected File does not exists then check whether the
				// directory is available. If not create it
				int aIndex = aFilePath.lastIndexOf(File.separator);
				if (aIndex != -1) {
					// Keeps the trailing separator, e.g. "/home/u/prefs/a.txt" gives
					// "/home/u/prefs/"; mkdirs creates every missing level so the FileOutputStream
					// below can open the file.
					String aDirectoryName = aFilePath.substring(0, aIndex + File.separator.length());
					File aDirectory = new File(aDirectoryName);
					// If Specified directory path not exists then create that
					if (!aDirectory.exists()) {
						aDirectory.mkdirs();
					}
				}
			}

			Map<String, String> preferenceMap = new HashMap<String, String>();
			if (this.itsModifiedSettings != null) {
				for (PreferenceDto aPreferenceDto : this.itsModifiedSettings.values()) {
					preferenceMap.put(aPreferenceDto.getId(), aPreferenceDto.getValue());
				}
			} else {
				// Get the current User Preference
				preferenceMap = PreferenceManager.getInstance().getPreferences();
			}
			// Write User Preference to the selected File.
			try {
				Properties aPreferences = new Properties();
				// Writing the Template Name and Type.
				aPreferences.put(KEY_TEMPLATE_NAME, MERGEPACS_PREFS);
				aPreferences.put(KEY_TEMPLATE_TYPE, PREFERENCE);
				// The size check looks only at the source map, not at the two header entries
				// already added, so an empty source writes no file and shows a warning.
				if (preferenceMap.size() > 0) {
					Iterator<Map.Entry<String, String>> iterator = preferenceMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, String> preferenceEntry = iterator.next();
						// Properties is a Hashtable, which throws NullPointerException on a null
						// value, so null-valued entries are skipped instead of aborting the whole
						// export.
						if (preferenceEntry.getValue() != null) {

							aPreferences.put(preferenceEntry.getKey(), preferenceEntry.getValue());

						}
					}
					FileOutputStream fos = new FileOutputStream(aFilePath);
					// store writes a timestamp comment line followed by escaped key=value lines;
					// passing null adds no extra comment line.
					aPreferences.store(fos, null);
					fos.close();

					aMessage = "Successfully exported the preference to " + aFilePath;
					aMessageTitle = "Export Success";
					aMessageType = JOptionPane.INFORMATION_MESSAGE;
				} else {
					aMessage = "No Preference available to export";
					aMessageTitle = "Export Warning";
					aMessageType = JOptionPane.WARNING_MESSAGE;
				}
			} catch (Exception x) {
				// Any failure while opening or writing ends here; the exception is logged with its
				// stack trace at this point, which is why the branch below does not log errors
				// again.
				aMessage = "Error while exporting the preference to " + aFilePath;
				aMessageTitle = "Export Error";
				aMessageType = JOptionPane.ERROR_MESSAGE;
				m_logger.error(aMessage, x);
			}

			// Every path that reaches this point has set a message, so a dialog always appears;
			// information is logged at info level, warnings at warn, and errors were already
			// logged.
			if (!aMessage.equals("")) {
				if (aMessageType == JOptionPane.INFORMATION_MESSAGE)
					m_logger.info(aMessage);
				else if (aMessageType != JOptionPane.ERROR_MESSAGE)
					m_logger.warn(aMessage);

				JOptionPane.showMessageDialog(this.itsAppWindow, aMessage, aMessageTitle, aMessageType);
			}

		}
	}

}
