package com.torvodor.presentation.SpineLabeling;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SpineLabelPreferences;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.viewer.synth.ui.model.SpineLabelUserPreference;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Singleton holding spine labelling preferences keyed by study description. They are loaded from
 * PreferenceManager under "spineLabelPreferences" when the instance is first requested.
 */
public class SpineLabelPreferenceManager {
	
	private static Logger itsLogger = Logger.getLogger(SpineLabelPreferenceManager.class);
	
	private static SpineLabelPreferenceManager itsSpineLabelPreferenceManager;
	
	private SpineLabelUserPreference itsSpineLabelDefaultPreference;
	
	/**
	 * Order matters, because lookups return the first preference whose description matches.
	 */
	public Vector<SpineLabelUserPreference> itsSpineLabelUserPreferenceList = new Vector<SpineLabelUserPreference>();
	
	private final static int VERTICALAXIALLABELALIGNMENT = 1;
	private final static int HORIZONTALAXIALLABELALIGNMENT = 0;	
	
	private SpineLabelPreferenceManager (){
		
	}
	
	    
    /**
     * create default spine label 
     * @param theStudyIPS - StudyIPS
     * @param theImageSelection - ImageSelection
     * @return <code>SpineLabelSet</code> if success else null
     */
    public SpineLabelSet createDefaultSpineLabelSet(StudyIPS theStudyIPS, ImageSelection theImageSelection){
		
		SpineLabelPreferenceManager preferenceManager = SpineLabelPreferenceManager.getInstance();
		SpineLabelSet set = null;
		SpineLabelUserPreference defaultPreference = preferenceManager.getDefaultPreference();
		set = createSpineLabelSet(theStudyIPS, theImageSelection, defaultPreference);
		return set;
	}
	
	/**
	 * 
	 * @param theStudyIPS - StudyIPS
	 * @param theImageSelection - ImageSelection
	 * @param theUserPreference - SpineLabelUserPreference
	 * @return SpineLabelSet
	 */
	public SpineLabelSet createSpineLabelSet(StudyIPS theStudyIPS, ImageSelection theImageSelection, SpineLabelUserPreference theUserPreference){
		
		// theImageSelection is read even when theUserPreference is null, so it must not be null.
		String FOR = theImageSelection.getFrameOfReference();
		SpineLabelSet set = null;
		// A null preference yields a null set.
		if(theUserPreference != null) {
			
			if(SpineLabelPreferences.SpineLabelingMode.AUTOMATIC == theUserPreference.getMode()){
	
				set = new AutoSpineLabelSet(FOR,theStudyIPS);
			}else{
		
				set = new ManualSpineLabelSet(FOR,theStudyIPS);
			}
			
			// L6 inclusion comes from the static SpineLabelUserPreference.isUseL6, not from
			// theUserPreference.
			set.setVertebraIndex(SpineLabelPreferences.getVertebraeLabelIndex(theUserPreference.getStart()));
			
			// 1 = ascending, 2 = descending
			set.setDirection(theUserPreference.getDirection() == SpineLabelPreferences.Direction.ASCENDING ? 1 : 2);
			
			// Set if L6 is to be considered or not when labeling with axial slices
			set.setL6Enabled(SpineLabelUserPreference.isUseL6());
			
			Point2D.Float relativeLocationOfLabel = theUserPreference.getRelativeLocationOfLabel();
			// Only this path applies a relative label location. getSpineLabelSet never sets one.
			if (relativeLocationOfLabel != null) {
				set.setRelativeLocationOfDiskLabekl(relativeLocationOfLabel.x, relativeLocationOfLabel.y); 
			}

		}
		return set;
	}
	
	/**
	 * Get the spine label set of the study for a frame of reference, creating and sharing one
	 * from the preferences if none exists yet.
	 * @param theStudyIPS - StudyIPS
	 * @param theFrameOfReference - FrameofReference
	 * 
	 * @see AutoSpineLabelSet
	 * @see ManualSpineLabelSet
	 * 
	 * @return <code>SpineLabelSet</code>, or null if the study has no shared spine label set 
	 */
	public SpineLabelSet getSpineLabelSet(StudyIPS theStudyIPS, String theFrameOfReference){

		// Without a shared container, nothing is created or registered.
		if (theStudyIPS.getSharedSpineLabelSet() == null) {
			return null;
		}
		SpineLabelSet set = theStudyIPS.getSharedSpineLabelSet().getSpineLabelSet(theFrameOfReference);
				
		if (null == set ){

	        //create based on Study Description String of Current Study

			// get the instance of SpineLabelpreferencemanager. 
			SpineLabelPreferenceManager preferenceManager = SpineLabelPreferenceManager.getInstance();
			if (preferenceManager != null) {
				String studyDescription = theStudyIPS.getStudy().getStudyDescription();
				// A null study description matches no preference, so the default preference is
				// used.
				SpineLabelUserPreference spineLabelUserPreference = preferenceManager.getSpineLabelPreference(studyDescription);	
				if (spineLabelUserPreference == null ){
					itsLogger.warn("Not able to get the preference for the specific study description " + studyDescription);
					spineLabelUserPreference = getDefaultPreference();
				}
				
				if(SpineLabelPreferences.SpineLabelingMode.AUTOMATIC == spineLabelUserPreference.getMode()){
					
					set = new AutoSpineLabelSet(theFrameOfReference,theStudyIPS);
				}else{	
					
					set = new ManualSpineLabelSet(theFrameOfReference,theStudyIPS);
				}
				// Update the SpineLabelSet with the preference
				set.setVertebraIndex(SpineLabelPreferences.getVertebraeLabelIndex(spineLabelUserPreference.getStart()));
		
				set.setDirection(spineLabelUserPreference.getDirection() == SpineLabelPreferences.Direction.ASCENDING ? 1 : 2);
				
				// Update L6 label inclusion 
				set.setL6Enabled(SpineLabelUserPreference.isUseL6());
				// Registering the new set makes later calls for the same frame of reference return
				// it instead of building another.
				theStudyIPS.getSharedSpineLabelSet().addSpineLabelSet(set);
			}		
		}    		 		
		return set;
	}


	/**
	 * Get the default preference.
	 *  
	 * @return SpineLabelUserPreference
	 */
	public SpineLabelUserPreference getDefaultPreference() {
		// Created lazily and without synchronization. Until this runs, getDefaultMode reports 1.
		if(itsSpineLabelDefaultPreference == null){
			itsSpineLabelDefaultPreference = new SpineLabelUserPreference();
		}
		return itsSpineLabelDefaultPreference;
	}
	
	/**
	 * Synchronized so that only one instance is created and its preferences are loaded once.
	 */
	public static synchronized SpineLabelPreferenceManager getInstance(){
		if(itsSpineLabelPreferenceManager == null){
			itsSpineLabelPreferenceManager = new SpineLabelPreferenceManager();
			itsSpineLabelPreferenceManager.loadPreferences();
		}
		
		return itsSpineLabelPreferenceManager;		
	}
	
	/**
	 * check to see whether the search string is present in the <code>SpineLabelUserPreference</code> at 
	 * theIndex of the list 
	 * @param theIndex - int
	 * @param theSearchString - String
	 * 
	 * @return true if the search string is present else return false.
	 */
	public synchronized boolean containsDescription(int theIndex ,String theSearchString){
		if(theSearchString == null){
			itsLogger.warn("Search string is null");
			return false;
		}
		if(theIndex < 0 || theIndex >= itsSpineLabelUserPreferenceList.size()){
			itsLogger.warn("Index out of bounds " + theIndex);
			return false;
		}
		
		SpineLabelUserPreference slp = itsSpineLabelUserPreferenceList.get(theIndex);
		if (slp != null){
			// Case-insensitive test that the search string contains the description. For example,
			// "mr lspine w/o" becomes "MR LSPINE W/O", which contains "LSPINE". The reverse
			// containment is not checked.
			return theSearchString.toLowerCase().toUpperCase().contains((slp).getUppercaseDescription());
		}
		return false;
	}
	
	
	public SpineLabelUserPreference getSpineLabelPreference(String theSearchString) {
		// When several descriptions match, list order decides which preference wins.
		int length = itsSpineLabelUserPreferenceList.size();
		if(theSearchString == null){
			return null;
		}
		for(int i = 0; i < length; i++) {
			if(containsDescription(i, theSearchString)){
				return itsSpineLabelUserPreferenceList.get(i);
			}
		}
		return null;
	}
	
	
	/**
	 * Get the SpineLabel preference list
	 * 
	 * @return Vector of SpineLabelUserPreferences
	 */
	public Vector<SpineLabelUserPreference> getSpineLabelPreferenceList() {
		
		return itsSpineLabelUserPreferenceList;
	}
	
	/**
	 * Add the spine label preference to the list
	 * @param thePreference - SpineLabelUserPreference
	 * 
	 * @return true if the preference was added to the list, else false.
	 */
	public boolean addSpineLabelPreference(SpineLabelUserPreference thePreference) {
		if(itsSpineLabelUserPreferenceList == null){
			itsSpineLabelUserPreferenceList = new Vector<SpineLabelUserPreference>();
		}
		if(thePreference != null){
			// Null is refused, but duplicates are accepted.
			return itsSpineLabelUserPreferenceList.add(thePreference);	
		}
		return false;
	}

	/**
	 * Remove the spine label preference from the list
	 * if found 
	 * 
	 * @param theDescription - String
	 */
	public void removeSpineLabelPreference(String theDescription) {
		// Removes the first preference whose description is contained in theDescription, which
		// need not be an exact match.
		SpineLabelUserPreference aSpineLabelPreference = getSpineLabelPreference(theDescription);
		if (aSpineLabelPreference != null) {
			itsSpineLabelUserPreferenceList.remove(aSpineLabelPreference);
		}
		
	}

	/**
	 * Get the default vertical axial label alignment.
	 * 
	 * @return int for the default vertical alignment
	 */
	public static int getDefaultVerticalAxialLabelAlignment() {		
		
		return VERTICALAXIALLABELALIGNMENT;
	}
	
	/**
	 * Get the default horizontal axial label alignment.
	 * 
	 * @return int for the default horizontal alignment
	 */
	public static int getDefaultHorizontalAxialLabelAlignment() {		
		
		return HORIZONTALAXIALLABELALIGNMENT;
	}

	/**
	 * Get the current mode for the auto labeling.
	 * 
	 * @return 1 for automatic (also when no default preference exists), 2 for manual.
	 */
	public int getDefaultMode() {
		// Mode 1 means automatic and 2 means manual.
		if( itsSpineLabelDefaultPreference != null) {
			return ((itsSpineLabelDefaultPreference.getMode() == SpineLabelPreferences.SpineLabelingMode.AUTOMATIC) ? 
					1 : 2);
		}
		return 1;
	}
	
	public void savePreferences() {
	    PreferenceManager pm = PreferenceManager.getInstance();
	    
	    if (itsSpineLabelUserPreferenceList != null){
	    	// the preferences are saved in the form
	    	// Description,Direction,Mode,Start;Description,Direction,Mode,Start	    	
	    	StringBuilder sb = new StringBuilder();
	    	// Descriptions must not contain ',' or ';', and each enum must print as its constant
	    	// name. loadPreferences splits on those characters and reads the fields back with
	    	// valueOf.
	    	for (SpineLabelUserPreference preference : itsSpineLabelUserPreferenceList) {
	    		if (sb.length() > 0) {
	    			sb.append(";");	    		
	    		}
	    		sb.append(preference.getDescription());
	    		sb.append(",").append(preference.getDirection().toString());
	    		sb.append(",").append(preference.getMode().toString());
	    		sb.append(",").append(preference.getStart().toString());	    		
	    	}
	    	pm.setPreference("spineLabelPreferences", sb.toString());
	    }
	}
	
	/**
	 * 
	 * @return the built-in spine label preferences
	 */
	public static SpineLabelPreferences getDefaultSpineLabelPreferences(){
		
		SpineLabelPreferences aSpineLabelPref = new SpineLabelPreferences();

		// Built-in defaults. Their order decides which one wins when several descriptions match.
		SpineLabelPreferences.SpineLabel [] spineLabels = new SpineLabelPreferences.SpineLabel[]{
				new SpineLabelPreferences.SpineLabel(SpineLabelPreferences.VertebraeLabel.S1, SpineLabelPreferences.SpineLabelingMode.AUTOMATIC, SpineLabelPreferences.Direction.DESCENDING, "LSPINE"),
				new SpineLabelPreferences.SpineLabel(SpineLabelPreferences.VertebraeLabel.T1, SpineLabelPreferences.SpineLabelingMode.AUTOMATIC, SpineLabelPreferences.Direction.ASCENDING, "TSPINE"),
				new SpineLabelPreferences.SpineLabel(SpineLabelPreferences.VertebraeLabel.C2, SpineLabelPreferences.SpineLabelingMode.AUTOMATIC, SpineLabelPreferences.Direction.ASCENDING, "CSPINE"),
		};
		
		aSpineLabelPref.setSpineLabels(spineLabels);
		
		return aSpineLabelPref;
	}
	
	public void loadPreferences() {
	    PreferenceManager pm = PreferenceManager.getInstance();
	    
	    String prefValue = pm.getPreference("spineLabelPreferences");
	    SpineLabelPreferences spineLabelPrefs = null;
	    
	    // Any malformed entry, such as one with fewer than four fields or an unknown enum name,
	    // discards the whole stored value, and the built-in defaults are used.
	    if (prefValue != null && prefValue.trim().length() > 0){
	    	try {
	    		String [] labels = prefValue.split(";");    		
	    		// A value made only of separators, such as ";", splits to an empty array and also
	    		// falls back to the defaults.
	    		if( labels.length > 0){
	    			SpineLabelPreferences.SpineLabel [] spineLabels = new SpineLabelPreferences.SpineLabel[labels.length];	    		
	    			for(int i=0 ; i<spineLabels.length ; i++ ){
	    				String [] elements = labels[i].split(",");
	    				// Stored field order is description, direction, mode, start, which is the
	    				// reverse of the constructor's argument order.
	    				spineLabels[i] = new SpineLabelPreferences.SpineLabel(SpineLabelPreferences.VertebraeLabel.valueOf(elements[3]), SpineLabelPreferences.SpineLabelingMode.valueOf(elements[2]), SpineLabelPreferences.Direction.valueOf(elements[1]), elements[0]);		    					    		
	    			}
	    			spineLabelPrefs = new SpineLabelPreferences();
	    			spineLabelPrefs.setSpineLabels(spineLabels);
	    		}
	    	} catch (Exception e){
	    	}
	    	
	    } 
	    if (spineLabelPrefs == null ){
	    	// i.e if any of the above fails go and get the default label preferences
	    	spineLabelPrefs = SpineLabelPreferenceManager.getDefaultSpineLabelPreferences();
	    }

	    SpineLabelPreferences.SpineLabel[] spineLabels = spineLabelPrefs.getSpineLabels();
		for( SpineLabelPreferences.SpineLabel sl : spineLabels){

			SpineLabelUserPreference newSpineLabel = new SpineLabelUserPreference(sl.getStartAt(), sl.getMode(), sl.getDirection(), sl.getDescription());
			// Entries are appended to the current list, so calling this again on the same instance
			// duplicates them.
			itsSpineLabelUserPreferenceList.addElement(newSpineLabel); 
		}
	}
	
}
