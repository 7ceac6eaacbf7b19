package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;

import java.awt.Font;

/**
 * Supporting methods for fonts.  This class is all static methods.
 * 
 */
public class FontUtils {

    /**
     * Calculates a font to use for drawing overlays given the screen height.
     * @param theScreenHeight Height of the screen.
     * @param theString String to be drawn.
     * @return Font The Font calculated.
     */
    public static Font getFontToFitViewport (int theScreenHeight, String theString) {
    	return getFontToFitViewport (DEFAULT_NAME, DEFAULT_STYLE, theScreenHeight, theString);
    }
    
    /**
     * Calculates a font to use for drawing overlays given the screen height.
     * @param theName Font name.
     * @param theStyle Font style.
     * @param theScreenHeight Height of the screen.
     * @param theString String to be drawn.
     * @return Font The Font calculated.
     */
    public static Font getFontToFitViewport (String theName, int theStyle, int theScreenHeight, String theString) {
    	Font aFont;
    	int aFontSize = DEFAULT_SIZE_VIEWPORT;

    	// Heights up to the small threshold (default 1200) get the small size, up to the large
    	// threshold (default 2100) the medium size, and above it the large size; for example, 1500
    	// gets 30 with the default preferences.
    	if (theScreenHeight <= PreferenceManager.getInstance().getPreferenceAsInt("ScreenWidthSmallThreshold", 1200)) {
    		aFontSize = PreferenceManager.getInstance().getPreferenceAsInt("OverlayFontSmallSize", 20);
    	} else if (theScreenHeight > PreferenceManager.getInstance().getPreferenceAsInt("ScreenWidthSmallThreshold", 1200) &&
    			theScreenHeight <= PreferenceManager.getInstance().getPreferenceAsInt("ScreenWidthLargeThreshold", 2100)) {
    		aFontSize = PreferenceManager.getInstance().getPreferenceAsInt("OverlayFontMediumSize", 30);
    	} else if (theScreenHeight > PreferenceManager.getInstance().getPreferenceAsInt("ScreenWidthLargeThreshold", 2100)) {
    		aFontSize = PreferenceManager.getInstance().getPreferenceAsInt("OverlayFontLargeSize", 35);
    	} else {
    		aFontSize = DEFAULT_SIZE_VIEWPORT;
    	}

        aFont = new Font(theName, theStyle, aFontSize);
        return aFont;
    }
    
    /**
     * Calculates a font to use for drawing overlays on a DICOM print given its width.
     * @param theName Font name.
     * @param theStyle Font style.
     * @param theWidth Width of the print.
     * @param theString String to be drawn.
     * @return Font The Font calculated.
     */
    public static Font getFontToFitDicomPrint (String theName, int theStyle, int theWidth, String theString) {
    	Font aFont;
    	int aFontSize = DEFAULT_SIZE_DICOMPRINT;
    	
    	// scale the overlay by the print width
    	if (theWidth < 2000) {
    		// Integer division by 200. With a base of 20, width 1000 gives 20 - 10 + 5 = 15, width
    		// 1999 gives 19, and width 3000 gives 20 + 5 + 15 = 40.
    		aFontSize = aFontSize - 10 + (theWidth / 200);
    	} else {
    		aFontSize = aFontSize + 5  + (theWidth / 200);
    	}

    	aFont = new Font(theName, theStyle, aFontSize);
    	return aFont;
    }

    public static final String DEFAULT_NAME  = "MS Sans Serif";
    public static final int DEFAULT_STYLE = Font.PLAIN;

    /**
     * These are assigned once, by the static block when the class loads, so later changes to the
     * server properties are not seen.
     */
    public static int DEFAULT_SIZE_VIEWPORT; // Defaults for Viewport
    public static int DEFAULT_SIZE_DICOMPRINT;
    
    static {
           // A property value that is not an integer falls back to 20 instead of failing class
           // initialization.
           try {
              DEFAULT_SIZE_VIEWPORT = Integer.valueOf (PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.DicomOverlay.BaseFontSize.Viewport", "20")).intValue();
           } catch (NumberFormatException nfe) {
              DEFAULT_SIZE_VIEWPORT = 20;
           }

           try {  	  
              DEFAULT_SIZE_DICOMPRINT = Integer.valueOf (PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.DicomOverlay.BaseFontSize.DicomPrint", "20")).intValue();
           } catch (NumberFormatException nfe) {
              DEFAULT_SIZE_DICOMPRINT = 20;
           }
    }
}
