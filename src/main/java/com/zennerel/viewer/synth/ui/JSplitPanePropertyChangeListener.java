package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * A common PropertyChangeListener for caching the SplitPane divider locations.
 */
public class JSplitPanePropertyChangeListener implements PropertyChangeListener {
	
	private final String preferenceKey;
	
	/**
	 * Public constructor.
	 * @param preferenceKey preference entry
	 * 		that this property change listener will write its divider location out to.
	 */
	public JSplitPanePropertyChangeListener(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent theEvent) {
		
		// The cast fails if this listener is registered on anything other than a JSplitPane.
		JSplitPane aSourceSplitPane = (JSplitPane) theEvent.getSource();
	    String aPropertyName = theEvent.getPropertyName();
			
	    //Making sure that we only perform operation when the last divider location property is changed.
	    if (aPropertyName.equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY)) {
	        // The current location is read instead of the event value, because JSplitPane reports
	        // the previous divider location in this property.
	        int aCurrentLocation = aSourceSplitPane.getDividerLocation();
	        PreferenceManager.getInstance().setPreference(preferenceKey, String.valueOf(aCurrentLocation));
	    }
		
	}
	
	/**
	 * Returns the divider location for this split pane from preferences.
	 * @param preferenceKey preference entry to read from.
	 * @return divider location retrieved from preferences, or a value of 0.
	 */
	public int getDividerLocationFromPreference(String preferenceKey){
		// Reads the key passed in, which may differ from the key this listener writes. Returns 0
		// when nothing is stored.
		return PreferenceManager.getInstance().getPreferenceAsInt(preferenceKey, 0);
	}

}
