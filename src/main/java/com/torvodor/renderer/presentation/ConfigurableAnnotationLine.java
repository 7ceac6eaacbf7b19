/*
 * Sets an annotation's line thickness and highlight thickness from the annotationLineThickness
 * preference, once when built and again whenever that preference changes. The preference manager
 * holds a static nested listener that keeps only a weak reference to the annotation, so the
 * listener does not keep the annotation reachable, and finalize removes it.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;

import java.lang.ref.WeakReference;

/**
 * Subclass of annotations that are drawn using thickness frames that need to be changed
 * dynamically.
 * 
 */

public abstract class ConfigurableAnnotationLine extends Annotation {
	
	/**
	 * Kept in a final field so that finalize removes the same listener instance the constructor
	 * added.
	 */
	private final WeakPreferenceChangeListener preferenceChangeListener = new WeakPreferenceChangeListener(this);
	
	public ConfigurableAnnotationLine() {
		PreferenceManager.getInstance().addPreferenceChangeListener(preferenceChangeListener);
		// Passes false so no "Update" notification is sent while the object is still being
		// constructed.
		reflectAnnotationLinePreferences(false);
	}
	
	protected void reflectAnnotationLinePreferences(boolean update) {
        PreferenceManager aPrefManager = PreferenceManager.getInstance();
        EnumPreferenceTypes.AnnotationLineThickness annotationLineThickness = EnumPreferenceTypes.AnnotationLineThickness.THIN;
        String prefValue = aPrefManager.getPreference("annotationLineThickness");
		if (prefValue != null) {
			// valueOf throws for a name matching no constant, so an unknown stored value leaves
			// the THIN default in place.
			try {
				annotationLineThickness = EnumPreferenceTypes.AnnotationLineThickness.valueOf(prefValue);
			} catch (Exception ex) {
				// unknown value, keep the default thickness
			}
		}
		if (annotationLineThickness == EnumPreferenceTypes.AnnotationLineThickness.THIN) {
			setThickness(1);
			setHighlightThickness(2);			
		} else if (annotationLineThickness == EnumPreferenceTypes.AnnotationLineThickness.MEDIUM) {
			setThickness(2);
			setHighlightThickness(3);			
		} else {
			// Any value other than THIN or MEDIUM gets the thickest lines, 4 with a highlight of
			// 6.
			setThickness(4);
			setHighlightThickness(6);
		}
		if (update) {
			notifyListener("Update");
		}
	}

	/** 
	 * A listener to track preference changes without leak memory.
	 */
	private static class WeakPreferenceChangeListener implements PreferenceManager.PreferenceChangeListener{

		WeakReference<ConfigurableAnnotationLine> owner;
		public WeakPreferenceChangeListener(ConfigurableAnnotationLine owner) {
			this.owner = new WeakReference<ConfigurableAnnotationLine>(owner);
		}
		
		@Override
		public void preferenceChanged(String theKey) {
			// The key is matched case-insensitively, and a change that arrives after the
			// annotation has been collected is ignored.
			if ("annotationLineThickness".equalsIgnoreCase(theKey) && owner.get() != null) {
				owner.get().reflectAnnotationLinePreferences(true);	
			}
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		try {
			PreferenceManager.getInstance().removePreferenceChangeListener(preferenceChangeListener);
		} finally {
			super.finalize();
		}
	}
}
