/*
 * Provides a hotlight mask region whose shape, size and intensity come from user preferences, each
 * with a fixed default when a preference cannot be read. The constructor resolves the intensity
 * once, while shape and size are resolved each time their methods are called. The mask attaches
 * itself to an ImageWindow through associateMask and detaches through clearMask. It also keeps a
 * window and level pair for the masked area.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes.HotlightToolIntensity;
import com.torvodor.preferences.EnumPreferenceTypes.HotlightToolSize;
import com.torvodor.preferences.EnumPreferenceTypes.HotlightToolType;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Dimension;

import org.apache.log4j.Logger;

public class HotLight extends MaskROI {
	private static final Logger itsLogger = Logger.getLogger(HotLight.class);
	/**
	 * A percentage taken from the intensity preference, 10 unless changed; setMaskPercentIntensity
	 * overrides it without touching preferences.
	 */
	private int itsMaskPercentIntensity;
	private int itsMaskWindow;
	private int itsMaskLevel;
	
	public HotLight(Dimension theMaxMaskSize, Dimension theMinMaskSize) {
		super(theMaxMaskSize, theMinMaskSize);
		initializeMaskPercentageIntensityFromPreference();
	}
	
	@Override
	public void associateMask(ImageWindow theImageWindow) {
		if (theImageWindow != null){
			theImageWindow.setHotlight(this);
		}
	}

	@Override
	public void clearMask(ImageWindow theImageWindow) {
		if (theImageWindow != null){
			theImageWindow.setHotlight(null);
		}
	}
	
	public int getMaskPercentIntensity() {
		return itsMaskPercentIntensity;
	}
	
	public void setMaskPercentIntensity(int theMaskPercentIntensity) {
		itsMaskPercentIntensity = theMaskPercentIntensity;
	}
	
	@Override
	public HotlightToolType getMaskShapeFromPreference(){
		HotlightToolType aShape = HotlightToolType.RECTANGLE;
		String aPreferenceName = "hotlightToolType";
		try {
			// valueOf throws for a missing or unknown name; the catch logs it and RECTANGLE is
			// kept.
			aShape = HotlightToolType.valueOf(PreferenceManager.getInstance().getPreference(aPreferenceName));
		} catch (Exception theException) {
			itsLogger.error("Error while getting the "+aPreferenceName+" preference", theException);
		}
		return aShape;
	}
	
	private void initializeMaskPercentageIntensityFromPreference() {
		int aHotlightPercentageIntensity = 10;
		String aPreferenceName = "hotlightToolIntensity";
		HotlightToolIntensity aToolType = HotlightToolIntensity.TENPERCENT;
		try {
			aToolType = HotlightToolIntensity.valueOf(PreferenceManager.getInstance().getPreference("hotlightToolIntensity"));
		} catch (Exception theException) {
			itsLogger.error("Error while getting the "+aPreferenceName+" preference", theException);
		}
		// Each fixed choice maps to its percentage, for example TWENTYPERCENT gives 20. CUSTOM
		// reads hotlightToolCustomIntensity, passing 10 as the default. A failed lookup leaves
		// TENPERCENT, giving 10.
		if (aToolType == HotlightToolIntensity.TENPERCENT) {
			aHotlightPercentageIntensity = 10;
		} else if (aToolType == HotlightToolIntensity.FIFTEENPERCENT) {
			aHotlightPercentageIntensity = 15;
		} else if (aToolType == HotlightToolIntensity.TWENTYPERCENT) {
			aHotlightPercentageIntensity = 20;
		} else if (aToolType == HotlightToolIntensity.TWENTYFIVEPERCENT) {
			aHotlightPercentageIntensity = 25;
		} else if (aToolType == HotlightToolIntensity.CUSTOM) {
			aHotlightPercentageIntensity = PreferenceManager.getInstance().getPreferenceAsInt("hotlightToolCustomIntensity", 10);
		}
		itsMaskPercentIntensity = aHotlightPercentageIntensity;
	}
	
	@Override
	public Dimension getMaskSizeFromPreference(){
		Dimension aHotlightSize = new Dimension();
		int aMaxWidth = 200;
		int aMaxHeight = 200;
		String aPreferenceName = "hotlightToolSize";
		HotlightToolSize aToolType = HotlightToolSize.MEDIUM;
		try { 
			aToolType = HotlightToolSize.valueOf(
					PreferenceManager.getInstance().getPreference(aPreferenceName));
		} catch (Exception theException){
			itsLogger.error("Error while getting the "+aPreferenceName+" preference", theException);
		}
		// The result is always square. LARGE gives 300 by 300, and CUSTOM uses
		// hotlightToolCustomSize for both sides with 200 passed as the default. A failed lookup
		// leaves MEDIUM, giving 200 by 200.
		if (aToolType == HotlightToolSize.SMALLEST){
			aMaxWidth = aMaxHeight = 50;
		} else if (aToolType == HotlightToolSize.SMALL) {
			aMaxWidth = aMaxHeight = 100;
		} else if (aToolType == HotlightToolSize.MEDIUM) {
			aMaxWidth = aMaxHeight = 200;
		} else if (aToolType == HotlightToolSize.LARGE) {
			aMaxWidth = aMaxHeight = 300;
		} else if (aToolType == HotlightToolSize.LARGEST) {
			aMaxWidth = aMaxHeight = 400;
		} else if (aToolType == HotlightToolSize.CUSTOM) {
			aMaxWidth = aMaxHeight = PreferenceManager.getInstance().getPreferenceAsInt("hotlightToolCustomSize", 200);
		}
		aHotlightSize.setSize(aMaxWidth, aMaxHeight);
		return aHotlightSize;
	}
	
	public void setMaskWindow(int theWindow) {
		itsMaskWindow = theWindow;
	}

	public int getMaskWindow() {
		return itsMaskWindow;
	}
	
	public void setMaskLevel(int theLevel) {
		itsMaskLevel = theLevel;
		// Listeners hear of the new level only when the location is set and both of its
		// coordinates are non-zero; with a location of (0, 50), the level is stored silently.
		if ((getLocation() != null) && (getLocation().x != 0) && (getLocation().y != 0)) {
			notifyListeners();
		}
	}
	
	public int getMaskLevel() {
		return itsMaskLevel;
	}

}
