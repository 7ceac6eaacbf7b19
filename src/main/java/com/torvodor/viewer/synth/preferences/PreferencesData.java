package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.model.DicomOverlayPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code PreferencesData} instances are containers of preference data
 * that is to be loaded and saved.  This class contains collections of
 * modality specific and DICOM Overlay preferences.
 *
 */
public class PreferencesData
{
	/** A {@code List} of {@code ModalitySpecificPreferences} instances.<br>
	 * This list contains all of the modality specific settings.<br>
	 * Initial Capacity is taken as 5 and will grow if other modalities are added.*/
	private List<ModalitySpecificPreferences> itsModalitySpecificPreferences = new ArrayList<>(5);

	/** A {@code Map} of modality names to {@code DicomOverlayPreference} instances.<br>
	 * Initial Capacity is taken as 5 and will grow if other DICOM Overlay Preferences are added.
	 */
	private Map<String, DicomOverlayPreference> itsDICOMOverlayPreferences = new HashMap<>(5);

	/**
	 * Default constructor.
	 */
	public PreferencesData()
	{
	}

	/**
	 * Return a {@code List} of {@code ModalitySpecificPreferences} instances.<br>
	 * These instances contain all of the modality specific settings.<br>
	 * @return the list of {@code ModalitySpecificPreferences}.<br>
	 * @see ModalitySpecificPreferences<br>
	 */
	public List<ModalitySpecificPreferences> getModalitySpecificPreferences()
	{
		// The stored list itself is returned, not a copy. Changes made by the caller change this
		// object's contents.
		return itsModalitySpecificPreferences;
	}

	/**
	 * Return a {@code Map} of modality names to {@code DicomOverlayPreference} instances.<br>
	 * These instances contain all of the DICOM Overlay settings.<br>
	 *
	 * @return the map of modality names to {@code DicomOverlayPreference}.
	 * @see DicomOverlayPreference<br>
	 *
	 */
	public Map<String, DicomOverlayPreference> getDICOMOverlayPreferences()
	{
		// The stored map itself is returned. Keys are modality names, so a second put under an
		// existing name replaces the earlier preference.
		return itsDICOMOverlayPreferences;
	}

	/**
	 * Set a {@code List} of {@code ModalitySpecificPreferences} instances.<br>
	 * These instances contains all of the modality specific settings.<br>
	 * @param theModalitySpecific - Reference to the List that is used to hold all of the modality settings for the preferences.
	 */
	public void setModalitySpecificPreferences(List<ModalitySpecificPreferences> theModalitySpecific)
	{
		// The given list is kept by reference, so later changes by the caller show here. A null is
		// stored as given, after which the getter returns null.
		itsModalitySpecificPreferences = theModalitySpecific;
	}

	/**
	 * Sets a {@code Map} of modality names to {@code DicomOverlayPreference} instances.<br>
	 * These instances contains all of the DICOM Overlay settings.<br>
	 *
	 * @param theDICOMOverlays reference to the map that is used to hold all of the DICOM Overlay settings for the preferences.
	 *
	 */
	public void setDICOMOverlayPreferences(Map<String, DicomOverlayPreference> theDICOMOverlays)
	{
		// The given map is kept by reference in the same way, and a null is stored as given.
		itsDICOMOverlayPreferences = theDICOMOverlays;
	}
}
