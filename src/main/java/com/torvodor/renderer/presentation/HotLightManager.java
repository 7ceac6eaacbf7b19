package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * This class implements the creation and disposition of Hotlight Tool
 * when the tool is activated in the window by clicking on it. 
 */
public class HotLightManager {
	private static final Logger itsLogger = Logger.getLogger(HotLightManager.class);
	
	private static final HotLightManager itsHotLightManager = new HotLightManager();
	
	/**
	 * One tool per window, shared by every caller of the singleton. The map is static, so an entry
	 * stays until destroyHotlight removes it.
	 */
	private static HashMap<ImageWindow, HotLight> itsHotlightToolList = new LinkedHashMap<ImageWindow, HotLight>();
	
	public static HotLightManager getInstance(){
		return itsHotLightManager;
	}
	
	/* 
	 * This will create the Hotlight Tool for the active window and register it,
	 * replacing any tool already registered for that window.
	 */
	public void createHotlight(ImageWindow theActiveImageWindow){
		
		Dimension aPreferredSize = MaskROI.getPreferredMaskSize(theActiveImageWindow, null);
		Dimension theMinSize = new Dimension(100, 100);
		
		if(theActiveImageWindow != null){
		
			HotLight theHotlight = new HotLight(aPreferredSize, theMinSize);
			theHotlight.associateMask(theActiveImageWindow);
			
			// A second create for the same window replaces the map entry, and the earlier tool's
			// clearMask is not called here.
			itsHotlightToolList.put(theActiveImageWindow, theHotlight);
		}else{
			itsLogger.debug("createHotlight(): Active window is null");
		}
		
		
	}
	
	/* 
	 * This will dispose the Hotlight Tool corresponding to window.
	 */
	public void destroyHotlight(ImageWindow theActiveImageWindow){
		
		if(theActiveImageWindow != null
				&& itsHotlightToolList != null && !itsHotlightToolList.isEmpty()){
		
			if(itsHotlightToolList.containsKey(theActiveImageWindow)){
				
				HotLight aHotLight = itsHotlightToolList.get(theActiveImageWindow);
				
				// The intensity is saved before the mask is cleared and the entry removed, so the
				// next tool can start from the last value chosen.
				saveHotlightIntensity(aHotLight.getMaskPercentIntensity());
				
				aHotLight.clearMask(theActiveImageWindow);//Dispose.
				itsHotlightToolList.remove(theActiveImageWindow);//Remove from list.
			}
		
		}else{
			itsLogger.debug("destroyHotlight(): Active window is null or No valid Hotlight Tool to dispose.");
		}
	}
	
	public void updateIntensity(ImageWindow theActiveImageWindow, int thedeltaIncreaseInPercentage){

		if(theActiveImageWindow != null
				&& itsHotlightToolList != null && !itsHotlightToolList.isEmpty()){
		
			if(itsHotlightToolList.containsKey(theActiveImageWindow)){
				
				HotLight aHotLight = itsHotlightToolList.get(theActiveImageWindow);
				
				// The stored intensity plus the delta is clamped to 1..100, so 95 + 10 gives 100
				// and 3 - 5 gives 1.
				int aMaskPercentIntensity = aHotLight.getMaskPercentIntensity();
				
				//Calculate new intensity according to increase or decrease in present intensity.
				//thedeltaIncreaseInPercentage: incrementing/ decrementing the intensity from present intensity.
				aMaskPercentIntensity = aMaskPercentIntensity + thedeltaIncreaseInPercentage;
				
				//Keep intensity between 1 to 100.
				int aNewMaskPercentIntensity = (aMaskPercentIntensity <= 1 ? 1 : 
					(aMaskPercentIntensity >= 100 ? 100 : aMaskPercentIntensity));
							
				PresentationState anImageFrameIPS = theActiveImageWindow.getPresentationState();
				
				if(anImageFrameIPS != null){
										
					double aWindowCenter = anImageFrameIPS.getWindowCenter();
					double aWindowWidth = anImageFrameIPS.getWindowWidth();
					
					// The window width is kept, truncated to int (400.7 becomes 400). Only the
					// level moves with intensity.
					int aWindow = (int)aWindowWidth;
					
					short aBitsAllocated = 8;
					
					if(theActiveImageWindow.getImageFrameModel() != null 
							&& theActiveImageWindow.getImageFrameModel().getRenderable() != null){
						aBitsAllocated = theActiveImageWindow.getImageFrameModel().getRenderable().getBitsAllocated();
					}
					
					// Bits allocated defaults to 8 when no renderable is present. For example, 20%
					// on 16-bit data gives 320, and a window center of 2048 then gives level 1728.
					int aLevel = aNewMaskPercentIntensity * aBitsAllocated;
					
					aLevel = (int)(aWindowCenter - aLevel);
					
					aHotLight.setMaskWindow(aWindow);
					aHotLight.setMaskLevel(aLevel);
					// Intensity is stored only when the presentation state exists. Otherwise the
					// mask keeps its old window, level and intensity.
					aHotLight.setMaskPercentIntensity(aNewMaskPercentIntensity);				
					
				}else{
					itsLogger.warn("updateIntensity:Invalid Presentation state.");
				}
				
			}else{
				itsLogger.warn("updateIntensity:Invalid Hotlight Tool.");
			}
		}else{
			itsLogger.debug("updateIntensity: Active window is null");
		}	
				
	}
	
	//***************************************************************************
	//
	//* Hidden helper methods section
	//
	//***************************************************************************
	
	/**
	 * saveHotlightIntensity() is called at the time of releasing hotlight tool
	 * to store the current intensity in the preferences.
	 * 
	 * @param thePercentIntensity
	 * 
	 */
	private void saveHotlightIntensity(int thePercentIntensity){
		PreferenceManager preferenceManager = PreferenceManager.getInstance();
		// Only 10, 15, 20 and 25 map to named presets, and any other value is saved as CUSTOM.
		if (thePercentIntensity == 10) {


			preferenceManager.setPreference(
					"hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.name());
		} else 	if (thePercentIntensity == 15) {


			preferenceManager.setPreference(
					"hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.FIFTEENPERCENT.name());
		} else if (thePercentIntensity == 20) {

			preferenceManager.setPreference(
					"hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.TWENTYPERCENT.name());
		} else if (thePercentIntensity == 25){

			preferenceManager.setPreference(
					"hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.TWENTYFIVEPERCENT.name());

		} else{
			preferenceManager.setPreference(
					"hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.name());
		}

		// The numeric value is always written, presets included, so a CUSTOM setting can be
		// restored exactly.
		preferenceManager.setPreference(
				"hotlightToolCustomIntensity", String.valueOf(thePercentIntensity));
	}
}
