/*
 * Keeps an in-memory table of window/level presets per modality and keeps it in step with the
 * stored preferences. On construction the table is filled from the preference store, falling back
 * to built-in defaults, and every modality list gets a "System Generated" entry at row 0 and an
 * "Auto" entry at row 1. UI code then edits the lists by row index (add, update, delete, reorder,
 * mark default), and saveWindowLevelPresets writes the whole table back as a single preference
 * string. One shared instance is handed out by getwindowLevelPresetManager, and the static
 * getWindowLevel resolves a preset name to width and center values for an image set through that
 * instance.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WindowLevelPresetPreferences;
import com.torvodor.preferences.model.WindowLevelPresetPreferences.WindowLevelPreset;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class WindowLevelPresetManager {

	private static Logger itsLogger = Logger
			.getLogger(WindowLevelPresetManager.class);
	public static final String WINDOW_LEVEL_PRESETS_XML_TAG = "WindowLevelPresets";
	public static final String MODALITY_XML_TAG = "Modality";
	public static final String MODALITY_NAME_XML_TAG = "ModalityName";
	public static final String PRESET_XML_TAG = "Preset";
	/**
	 * Maps a modality name to its presets in display order; list positions are the row numbers the
	 * row-based methods take, so reordering a list changes which preset a row refers to.
	 */
	private Hashtable<String, ArrayList<WindowLevelPresetData>> itsWLPreferences;
	/**
	 * Shared instance; it is created lazily and cleared by resetPresetManager.
	 */
	private static WindowLevelPresetManager itsWLPresetManager;
	private final String PRESET_ALREADY_EXISTS = "Preset already exists";
	 WindowLevelPresetData itsWindowLevelPresetData;

	/**
	 * itsWLPreferences is always null at this point, so each new instance creates its table and
	 * reloads it from preferences.
	 */
	public WindowLevelPresetManager() {
		initTorvodorPredefinedWLvalues();
	}

	private void initTorvodorPredefinedWLvalues() {
		if (itsWLPreferences == null) {
			itsWLPreferences = new Hashtable<String, ArrayList<WindowLevelPresetData>>();
			loadWindowlevelPresets();
		}
	}

	/**
	 * Returns the shared instance, creating it (and so loading preferences) on the first call or
	 * after resetPresetManager.
	 */
	public static WindowLevelPresetManager getwindowLevelPresetManager() {
		if (itsWLPresetManager == null) {
			itsWLPresetManager = new WindowLevelPresetManager();
		}
		return itsWLPresetManager;
	}

	/**
	 * Marks the preset as predefined and ignores the duplicate-name result of addPreset.
	 */
	public void addPredefinedPreset(String theModality, String thePresetName,
			int theWindowWidth, int theWindowCenter, boolean isVisible,
			String theUnits) {
		addPreset(theModality, new WindowLevelPresetData(thePresetName,
				theWindowWidth, theWindowCenter, true, isVisible, theUnits));
	}

	/**
	 * Same as addPredefinedPreset but the preset is user defined, and it returns true when the
	 * name already exists for that modality.
	 */
	public boolean addUserDefinedPreset(String theModality,
			String thePresetName, int theWindowWidth, int theWindowCenter,
			boolean isVisible, String theUnits) {
		return addPreset(theModality, new WindowLevelPresetData(thePresetName,
				theWindowWidth, theWindowCenter, false, isVisible, theUnits));
	}

	public boolean addUserDefinedModality(String theModality,
			String thePresetName, int theWindowWidth, int theWindowCenter,
			boolean isVisible, String theUnits) {
		return addUserDefinedModality(theModality, new WindowLevelPresetData(
				thePresetName, theWindowWidth, theWindowCenter, false,
				isVisible, theUnits));
	}

	/**
	 * Returns true when the modality already exists, and in that case leaves it untouched; a null
	 * preset adds nothing and returns false. A new modality starts with just the two built-in
	 * entries.
	 */
	public boolean addUserDefinedModality(String theModality,
			WindowLevelPresetData thePresetData) {
		boolean hasModalityInTheSameName = false;
		if (thePresetData != null) {
			hasModalityInTheSameName = hasModality(theModality);
			if (!hasModalityInTheSameName) {
				ArrayList<WindowLevelPresetData> aPresetData = new ArrayList<WindowLevelPresetData>();

				// The built-in pair uses width 0 and center 1, with "System Generated" flagged as
				// the default so getDefaultPreset returns row 0 for a fresh modality.
				WindowLevelPresetData aSystemGeneratedPresetData = new WindowLevelPresetData(
						"System Generated", 0, 1,true,true,"");
				aSystemGeneratedPresetData.setItsDefault(true);
				aPresetData.add(aSystemGeneratedPresetData);
				aPresetData.add(new WindowLevelPresetData("Auto", 0, 1,true,true,""));
				itsWLPreferences.put(theModality, aPresetData);
			}
		}
		return hasModalityInTheSameName;
	}

	/**
	 * Appends the preset at the end of the modality's list unless a case-insensitive name match
	 * exists. Returns true only for a duplicate; an unknown modality or a null preset also returns
	 * false after logging, so false does not prove that anything was added.
	 */
	public boolean addPreset(String theModality,
			WindowLevelPresetData thePresetData) {
		boolean hasPresetInTheSameName = false;
		if (thePresetData != null) {

			hasPresetInTheSameName = hasPreset(theModality, thePresetData
					.getPresetName());
			if (!hasPresetInTheSameName) {
				ArrayList<WindowLevelPresetData> windowLevelPreferencesForModality = getWindowLevelPreferencesForModality(theModality);
				if (windowLevelPreferencesForModality != null) {
					windowLevelPreferencesForModality.add(thePresetData);
				} else {
					itsLogger
							.error("There was a problem with retriving the preset data for the modality "
									+ theModality + ".");
				}
			}
		} else{
			itsLogger.warn("Preset data is not available");
		}
		return hasPresetInTheSameName;
	}

	/**
	 * Inserts one of the two built-in entries at its fixed row, creating the modality list when it
	 * is absent. Names other than "System Generated" or "Auto" are not inserted; the return value
	 * follows addPreset.
	 */
	public boolean addSystemGeneratedAndAutoPreset(String theModality,
			WindowLevelPresetData thePresetData) {
		boolean hasPresetInTheSameName = false;
		if (thePresetData != null) {

			hasPresetInTheSameName = hasPreset(theModality, thePresetData
					.getPresetName());
			if (!hasPresetInTheSameName) {
				ArrayList<WindowLevelPresetData> windowLevelPreferencesForModality = getWindowLevelPreferencesForModality(theModality);
				if (windowLevelPreferencesForModality != null) {
					if (thePresetData.getPresetName().equalsIgnoreCase(
							"System Generated")) {
						// Row 0 for "System Generated" and row 1 for "Auto" match the layout
						// produced by loadWindowlevelPresets and addNewModality.
						windowLevelPreferencesForModality.add(0, thePresetData);
					} else if (thePresetData.getPresetName().equalsIgnoreCase(
							"Auto")) {
						windowLevelPreferencesForModality.add(1, thePresetData);
					}

				} else {
					// For a new modality only the built-in name is placed in the list; any other
					// name leaves this list empty.
					ArrayList<WindowLevelPresetData> aArrayList = new ArrayList<WindowLevelPresetData>();
					if (thePresetData.getPresetName().equalsIgnoreCase(
							"System Generated")) {
						aArrayList.add(0, thePresetData);
					} else if (thePresetData.getPresetName().equalsIgnoreCase(
							"Auto")) {
						aArrayList.add(thePresetData);
					}
					// An empty list is ignored by setWindowLevelPreferencesForModality, so no
					// modality entry is created for a name other than the two built-ins.
					setWindowLevelPreferencesForModality(theModality,
							aArrayList);
				}
			}
		} else{
			itsLogger.warn("Preset data is not available");
		}
		return hasPresetInTheSameName;
	}

	public ArrayList<WindowLevelPresetData> getWindowLevelPreferencesForModality(
			String theModality) {
		return itsWLPreferences.get(theModality);
	}

	public boolean hasModality(String theModality) {

		ArrayList<WindowLevelPresetData> wlPresetsForModality = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetsForModality != null) {
			return true;
		}
		return false;
	}

	/**
	 * Name match here is case-sensitive, unlike hasPreset; for example "auto" finds nothing when
	 * the stored name is "Auto". Returns null for an unknown modality.
	 */
	public WindowLevelPresetData getPresetByName(String theModality,
			String theName) {
		ArrayList<WindowLevelPresetData> aWLPrefForModality = getWindowLevelPreferencesForModality(theModality);
		if (aWLPrefForModality != null) {
			for (WindowLevelPresetData aData : aWLPrefForModality) {
				String aPresetName = aData.getPresetName();
				if (aPresetName != null) {
					if (aPresetName.equals(theName)) {
						return aData;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Case-insensitive name check. It is false for an unknown modality, and the add and update
	 * methods use it as their duplicate test.
	 */
	public boolean hasPreset(String theModality, String thePresetName) {
		Iterator<WindowLevelPresetData> wlPresetIterator = getPresetDetails(theModality);
		if (wlPresetIterator != null) {
			while (wlPresetIterator.hasNext()) {
				WindowLevelPresetData wlPreset = wlPresetIterator
						.next();
				if (wlPreset != null) {
					if (wlPreset.getPresetName()
							.equalsIgnoreCase(thePresetName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private Iterator<WindowLevelPresetData> getPresetDetails(
			String theModality) {
		ArrayList<WindowLevelPresetData> wlPresetsForModality = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetsForModality != null) {
			Iterator<WindowLevelPresetData> wlPresetIterator = wlPresetsForModality
					.iterator();
			return wlPresetIterator;
		}
		return null;
	}

	/**
	 * Clears the predefined flag on the caller's object, then appends a new preset built from it.
	 * Returns true and shows a "Preset already exists" dialog on a case-insensitive duplicate; an
	 * unknown modality logs an error and returns false.
	 */
	public boolean addWindowLevelPreset(String theModality,
			WindowLevelPresetData theWindowLevelPresetData) {
		boolean presetExists = false;
		ArrayList<WindowLevelPresetData> wlPresetsForModality = getWindowLevelPreferencesForModality(theModality);

		if (wlPresetsForModality != null) {

			// Presets added here are always user defined.
			theWindowLevelPresetData.setPredefined(false);
			presetExists = hasPreset(theModality, theWindowLevelPresetData
					.getPresetName());
			if (!presetExists) {
				// A new WindowLevelPresetData is built from the argument rather than adding the
				// argument object itself.
				wlPresetsForModality.add(new WindowLevelPresetData(
						theWindowLevelPresetData));
				presetExists = false;
			} else {
				// The Synth look and feel is set before the dialog is shown.
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(null, PRESET_ALREADY_EXISTS);
				presetExists = true;
			}
		} else {
			itsLogger.error("Null values found while retriving the preset data.");
		}
		return presetExists;
	}

	/**
	 * Returns "" normally, the old row name when a rename collides with another preset, and
	 * "New..." when a new row is rejected as a duplicate; callers can use a non-empty result to
	 * restore the UI selection. An unknown modality other than "New..." is created first and the
	 * preset is then applied by name.
	 */
	public String updateWindowLevelPreset(int theSelectedRow,
			String theModality, WindowLevelPresetData theWindowLevelPresetData) {
		String presetValue = "";
		ArrayList<WindowLevelPresetData> wlPresetsForModality = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetsForModality != null) {
			// A row inside the list means edit in place; any row at or past the end is treated as
			// a new preset and appended.
			if (theSelectedRow < wlPresetsForModality.size()) {
				boolean isPresetExists = hasPreset(theModality,
						theWindowLevelPresetData.getPresetName());
				// The duplicate test covers every row, so the replacement only happens when no row
				// at all has this name.
				if (!isPresetExists) {
					wlPresetsForModality.set(theSelectedRow,
							new WindowLevelPresetData(theWindowLevelPresetData));
				} else {
					String newPresetValue = theWindowLevelPresetData
							.getPresetName();
					String oldPresetValue = wlPresetsForModality.get(
							theSelectedRow).getPresetName();
					// Renaming row 2 from "Bone" to "Lung" while "Lung" is in row 3 triggers the
					// dialog and returns "Bone"; keeping the same name (ignoring case) shows
					// nothing and returns "".
					if (!newPresetValue.equalsIgnoreCase(oldPresetValue)) {
						LookAndFeelManager.setSynthLookAndFeel();
						JOptionPane.showMessageDialog(null,
								PRESET_ALREADY_EXISTS);
						presetValue = oldPresetValue;
					}
				}
			} else {
				// When the add fails on a duplicate name, "New..." is returned so the caller can
				// reset its selection.
				boolean isExists = addWindowLevelPreset(theModality,
						theWindowLevelPresetData);
				if (isExists) {
					presetValue = "New...";
				}
			}
		} else if(!theModality.equalsIgnoreCase("New...")){
			// addNewModality gives the list its two built-in rows, so the recursive call then
			// finds a non-null list and stops.
			addNewModality(theModality);
			updateWindowLevelValues(theSelectedRow, theModality,
					theWindowLevelPresetData);
		}

		return presetValue;

	}

	/**
	 * Builds the standard starting list for a modality and replaces any list already stored under
	 * that name.
	 */
	private void addNewModality(String theModality) {
		ArrayList<WindowLevelPresetData> aPresetData = new ArrayList<WindowLevelPresetData>();

		WindowLevelPresetData aSystemGeneratedPresetData = new WindowLevelPresetData(
				"System Generated", 0, 1,true,true,"");
		aSystemGeneratedPresetData.setItsDefault(true);
		aPresetData.add(aSystemGeneratedPresetData);
		aPresetData.add(new WindowLevelPresetData("Auto", 0, 1,true,true,""));
		itsWLPreferences.put(theModality, aPresetData);
	}

	/**
	 * Replaces the first preset whose name matches case-insensitively; otherwise it appends
	 * through addWindowLevelPreset, which can show the duplicate dialog. theSelectedRow is only
	 * passed on to the recursive call.
	 */
	public void updateWindowLevelValues(int theSelectedRow, String theModality,
			WindowLevelPresetData theWindowLevelPresetData) {
		ArrayList<WindowLevelPresetData> wlPresetsForModality = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetsForModality != null) {
			int index = 0;
			boolean isPresetFoundAndUpdated = false;
			// index counts alongside the for-each loop so that set can replace the element at the
			// matching position; the break stops the loop right after the list is changed.
			for (WindowLevelPresetData aWindowLevelPresetData : wlPresetsForModality) {
				if (aWindowLevelPresetData.getPresetName()
						.equalsIgnoreCase(
								theWindowLevelPresetData.getPresetName())) {
					wlPresetsForModality.set(index,
							new WindowLevelPresetData(theWindowLevelPresetData));
					isPresetFoundAndUpdated = true;
					break;
				}
				index++;
			}
			if (!isPresetFoundAndUpdated) {
				addWindowLevelPreset(theModality, theWindowLevelPresetData);
			}
		} else if(!theModality.equalsIgnoreCase("New...")){
			// An unknown modality (other than "New...") is created, and one recursive call then
			// takes the found-or-append path.
			addNewModality(theModality);
			updateWindowLevelValues(theSelectedRow, theModality,
					theWindowLevelPresetData);
		}
	}

	/**
	 * Removes every preset whose name matches case-insensitively, using the iterator so the list
	 * can shrink during the walk.
	 */
	public void deleteWindowLevelPreset(String theModality,
			String thePresetName) {
		ArrayList<WindowLevelPresetData> wlPresetsForModality = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetsForModality != null) {
			Iterator<WindowLevelPresetData> wlPresetIterator = wlPresetsForModality
					.iterator();
			while (wlPresetIterator.hasNext()) {
				WindowLevelPresetData wlPreset = wlPresetIterator.next();
				if (wlPreset != null) {
					if (wlPreset.getPresetName()
							.equalsIgnoreCase(thePresetName)) {
						wlPresetIterator.remove();
					}
				}
			}
		} else {
			itsLogger.error("Null values found while retriving the preset data for the modality "
					+ theModality + ".");
		}
	}

	/**
	 * The order comes from the Hashtable key set, not from insertion or sorting.
	 */
	public String[] getModalities() {
		Set<String> key = itsWLPreferences.keySet();
		String[] s = new String[key.size()];
		return key.toArray(s);
	}

	/**
	 * Turns each modality list into WindowLevelPreset entries in row order, so saved row order and
	 * default flags come back on the next load. Even with no modalities, the preference is still
	 * written.
	 */
	public void saveWindowLevelPresets() {
		PreferenceManager aPrefManager = PreferenceManager.getInstance();
		WindowLevelPresetPreferences aPrefs = new WindowLevelPresetPreferences();
		String[] modalities = getModalities();
		if (modalities != null && modalities.length > 0) {
			for (int i = 0; i < modalities.length; i++) {
				String aModality = modalities[i];
				// "New..." is never written back to preferences, whatever its case.
				if(!aModality.equalsIgnoreCase("New..."))
				{
				ArrayList<WindowLevelPresetData> aPresets = itsWLPreferences
						.get(aModality);
				// The array has one slot per list entry and count fills it in list order.
				WindowLevelPreset[] aPrefPresets = new WindowLevelPreset[aPresets
						.size()];
				int count = 0;
				for (WindowLevelPresetData aPresetData : aPresets) {
					WindowLevelPreset aPrefPreset = new WindowLevelPreset(
							aPresetData.getPresetName(), aPresetData
									.getWindowWidth(), aPresetData
									.getWindowCenter(), aPresetData
									.getItsUnits(), aPresetData.isPredefined(),aPresetData.isVisible(),aPresetData.isDefault());
					aPrefPresets[count] = aPrefPreset;
					count++;
				}
				aPrefs.setWindowLevelPresets(aModality, aPrefPresets);
				}
			}
		}
		// The whole table is stored as one string under "windowLevelPreferences", replacing what
		// was stored before.
		aPrefManager.setPreference("windowLevelPreferences", aPrefs.toString());
	}

	/**
	 * Adds or replaces a map entry for each stored modality; modalities only in memory are left as
	 * they are. Within a modality a repeated name is dropped case-insensitively, keeping the
	 * first, and the two built-in rows are added when missing.
	 */
	public void loadWindowlevelPresets() {
		PreferenceManager aPrefManager = PreferenceManager.getInstance();
		WindowLevelPresetPreferences aPrefs = aPrefManager
				.getWindowLevelPresetPreferences();
		// With no stored preferences, the default set from WindowLevelPresetPreferences is used.
		if(aPrefs==null){
			aPrefs = WindowLevelPresetPreferences.getDefaultWindowlevelPresetPreferences();
		}
		String[] modalities = aPrefs.getModalities();
		if (modalities != null && modalities.length > 0) {
			for (int i = 0; i < modalities.length; i++) {
				ArrayList<WindowLevelPresetData> aNewPresets = new ArrayList<WindowLevelPresetData>();
				String aModality = modalities[i];
				WindowLevelPreset[] aPresets = aPrefs
						.getWindowLevelPresets(aModality);
				if (aPresets != null && aPresets.length > 0) {
					for (int j = 0; j < aPresets.length; j++) {
						WindowLevelPreset aPreset = aPresets[j];
						// The scan compares against every preset kept so far, so with "Lung" and
						// "LUNG" stored only "Lung" is kept.
						boolean isNewName = true;
						for (Iterator<WindowLevelPresetData> anIterator = aNewPresets
								.iterator(); anIterator.hasNext();) {
							WindowLevelPresetData aNext = anIterator.next();
							if (aPreset.getName().equalsIgnoreCase(
									aNext.getPresetName())) {
								isNewName = false;
							}
						}
						if (isNewName) {
							WindowLevelPresetData aData = new WindowLevelPresetData(
									aPreset.getName(), aPreset.getWindow()
											.intValue(), aPreset.getLevel()
											.intValue(), aPreset
											.getPredefined().booleanValue(),
									aPreset.getShow().booleanValue(), aPreset
											.getUnits());
							// The default flag is set separately because the constructor call
							// above does not take it.
							aData.setItsDefault(aPreset.getDefaultItem());
							aNewPresets.add(aData);
						}
					}
				}
				// "System Generated" is ensured first, so the list has at least one entry before
				// "Auto" is inserted at index 1.
				if(!hasPreset(aNewPresets,"System Generated")){
					WindowLevelPresetData aSystemGeneratedPresetData = new WindowLevelPresetData("System Generated",0, 1, true,true,"");
					aSystemGeneratedPresetData.setItsDefault(true);
					aNewPresets.add(0,aSystemGeneratedPresetData);
				}
				// "Auto" goes to row 1 only when it is missing; an "Auto" loaded from preferences
				// keeps its stored position.
				if(!hasPreset(aNewPresets, "Auto")){
					WindowLevelPresetData aWindowLevelPresetData = new WindowLevelPresetData("Auto",0, 1, true,true,"");
					aNewPresets.add(1,aWindowLevelPresetData);
				}
				itsWLPreferences.put(aModality, aNewPresets);
			}
		}
	}

	/**
	 * Overload over a plain list, used while loading, before the list is in the map; the match
	 * ignores case.
	 */
	private boolean hasPreset(ArrayList<WindowLevelPresetData> theNewPresets, String thePresetName) {
		ListIterator<WindowLevelPresetData> aListIterator = theNewPresets.listIterator();
		while(aListIterator.hasNext()){
			WindowLevelPresetData aWindowLevelPresetData = aListIterator.next();
			if(aWindowLevelPresetData.getPresetName().equalsIgnoreCase(thePresetName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps the row with the one above it. Rows 1 to size-1 are accepted, so with [A, B, C] a call
	 * with row 2 gives [A, C, B]; row 0 or an out-of-range row does nothing.
	 */
	public void moveRowup(int theSelectedRow, String theModality) {
		ArrayList<WindowLevelPresetData> wlPresetIterator = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetIterator != null) {
			if (theSelectedRow > 0 && theSelectedRow < wlPresetIterator.size()) {
				WindowLevelPresetData presetData = wlPresetIterator.get(theSelectedRow-1);
				wlPresetIterator.set(theSelectedRow-1, wlPresetIterator.get(theSelectedRow));
				wlPresetIterator.set(theSelectedRow, presetData);
			}
		} else {
			itsLogger.error("Null values found while retriving the preset data for thr modality "
					+ theModality + ".");
		}
	}

	/**
	 * Swaps the row with the one below it; rows 0 to size-2 are accepted, so the last row does
	 * nothing.
	 */
	public void moveRowDown(int theSelectedRow, String theModality) {
		ArrayList<WindowLevelPresetData> wlPresetIterator = getWindowLevelPreferencesForModality(theModality);
		if (wlPresetIterator != null) {
			if (theSelectedRow > -1 && theSelectedRow < wlPresetIterator.size() - 1) {
				WindowLevelPresetData presetData = wlPresetIterator.get(theSelectedRow+1);
				wlPresetIterator.set(theSelectedRow+1, wlPresetIterator.get(theSelectedRow));
				wlPresetIterator.set(theSelectedRow, presetData);
			}
		} else {
			itsLogger.error("Null values found while retriving the preset data for the modality "
					+ theModality + ".");
		}
	}

	public void deleteModality(String theModality) {
		itsWLPreferences.remove(theModality);
	}

	/**
	 * Returns false as soon as any predefined preset other than the two built-ins is found. An
	 * unknown modality, or one holding only built-ins and user presets, gives true.
	 */
	public boolean isModalityHasSystemDefinedPreset(String theModality) {
		Iterator<WindowLevelPresetData> wlPresetIterator = getPresetDetails(theModality);
		if (wlPresetIterator != null) {
			while (wlPresetIterator.hasNext()) {
				WindowLevelPresetData wlPreset = wlPresetIterator.next();
				if (wlPreset != null) {
					if (wlPreset.isPredefined() && !"System Generated".equalsIgnoreCase(wlPreset.getPresetName()) && !"Auto".equalsIgnoreCase(wlPreset.getPresetName())) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Only clears the shared reference; the next getwindowLevelPresetManager call builds a new
	 * instance that reloads from preferences.
	 */
	public void resetPresetManager(){
		itsWLPresetManager = null;
	}

	/**
	 * @param theWindowLevelPresets
	 */
	public void setWindowLevelPreferencesForModality(
			String modality, ArrayList<WindowLevelPresetData> theWindowLevelPresets) {
		// Null or empty lists are ignored, so this never stores an empty modality.
		if (theWindowLevelPresets != null && theWindowLevelPresets.size() > 0) {
			itsWLPreferences.put(modality, theWindowLevelPresets);
		}
	}
	
	/**
	 * Sets the default flag on exact, case-sensitive name matches and clears it on every other
	 * entry, so an unmatched name leaves the modality with no default. theModality must already be
	 * in the map.
	 */
	public void setDefaultPresetsForModality(String theModality,String theName){
		ArrayList<WindowLevelPresetData> aList = itsWLPreferences.get(theModality);
		for (WindowLevelPresetData aData : aList) {
			if(aData.getPresetName()!=null && aData.getPresetName().equals(theName))
			{
				aData.setItsDefault(true);
			}
			else
			{
				aData.setItsDefault(false);
			}
		}
	}

	/**
	 * Returns the row of the first preset flagged as default, or -1 when none is flagged or the
	 * modality is unknown; a fresh modality gives 0.
	 */
	public int getDefaultPreset(String theModality) {
		int selectedRow = -1;
		Iterator<WindowLevelPresetData> wlPresetIterator = getPresetDetails(theModality);
		if (wlPresetIterator != null) {
			int index = 0;
			while (wlPresetIterator.hasNext()) {
				WindowLevelPresetData wlPreset = wlPresetIterator.next();
				if (wlPreset != null) {
					if (wlPreset.isDefault()) {
						selectedRow=index;
						return selectedRow;
					}
				}
				index++;
			}
		}
		return selectedRow;
	}

	/**
	 * Same search as getDefaultPreset but returns the preset itself, or null.
	 */
	public WindowLevelPresetData getDefaultPresetForModality(String theModality) {
		Iterator<WindowLevelPresetData> wlPresetIterator = getPresetDetails(theModality);
		if (wlPresetIterator != null) {
			while (wlPresetIterator.hasNext()) {
				WindowLevelPresetData wlPreset = wlPresetIterator.next();
				if (wlPreset != null) {
					if (wlPreset.isDefault()) {
						return wlPreset;
					}
				}
			}
		}
		return null;
	}
	
	
	 /**
	  * Returns {width, center} for the named preset, or null when the image set is null, has no
	  * frames or the name is not found. Only the first frame's image is used.
	  */
	 public static double[] getWindowLevel( String thePresetName,
             ReadOnlyImageSet theImageSet ) {
      if(theImageSet == null || theImageSet.getImageFrameCount() < 1) return null;

      double aWindowCenter    = 0;
      double aWindowWidth     = 0;
      boolean aFound          = false;
      // The first element's image supplies both the modality used for the lookup and the pixels
      // for "System Generated".
      Image anImage = theImageSet.getImageSetElement( 0 ).getImage();

      // "System Generated" is matched ignoring case and computed from the image instead of being
      // read from the table.
      if(thePresetName.compareToIgnoreCase("System Generated") == 0)
      {
         int[] aWLValues = new int[2];
         WindowLevelImageOperation.getSystemGeneratedCenterWidth( anImage,
                                                 0, aWLValues);
         // Retry with the alternate mode when the first attempt yields nothing.
         if(aWLValues[0] == 0 && aWLValues[1] == 0)
         {
            WindowLevelImageOperation.getSystemGeneratedCenterWidth( anImage,
                                                    1, aWLValues);
         }
         // Slot 0 of the filled array is taken as the width and slot 1 as the center.
         aWindowWidth = aWLValues[0];
         aWindowCenter = aWLValues[1];
         aFound = true;
      } 
      else
      {
         // The modality comes from the image's owner, so presets are searched under that exact key
         // in the shared instance.
         String aModality     = anImage.getOwner().getModality();
         WindowLevelPresetManager wlpm = WindowLevelPresetManager.getwindowLevelPresetManager();
         ArrayList<WindowLevelPresetData> aWLPrefForModality = wlpm.getWindowLevelPreferencesForModality(aModality);
         if(aWLPrefForModality != null)
         {
        	 Iterator<WindowLevelPresetData> aWLPresetData = aWLPrefForModality.iterator();

            while(aWLPresetData.hasNext() )
            {
                Object aData = aWLPresetData.next();
                String aPresetName = ((WindowLevelPresetData)aData).getPresetName();

                // Other preset names need an exact, case-sensitive match, and the first matching
                // row wins.
                if(aPresetName != null && aPresetName.equals( thePresetName ) )
                {
                   aWindowWidth     = ((WindowLevelPresetData )aData).getWindowWidth();
                   aWindowCenter    = ((WindowLevelPresetData )aData).getWindowCenter();
                   aFound           = true;
                   break;
                }
            } // while(aWLPresetData.hasNext())
         } // if(aWLPrefForModality != null)
      } //if(thePresetName.compareToIgnoreCase("System Generated") == 0)

      // Width comes before center in the returned array.
      return (aFound ? new double[] {aWindowWidth,
                                     aWindowCenter} : null);

   }

}
