/*
 * Turns the local "iconSize" preference into pixel sizes for three kinds of icon: font icons,
 * toolbar icons and general icons. Each method reads the preference, parses it as an IconSize
 * constant, replaces a failed parse with a fallback, and picks a size through a chain of equality
 * checks that ends in a default.
 */
package com.torvodor.viewer.util;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;

/**
 * Utility methods for icon size.
 */
public class FontIconSizeUtils
{		
	/**
	 * Sizes run 12, 14, 16, 20, 22 from SMALLEST to LARGEST; MEDIUM, and any constant not tested
	 * below, reaches the final 16.
	 */
	public static int getFontPhysicalIconSize() 
    {
        EnumPreferenceTypes.IconSize iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        try{
        	// Enum.valueOf throws for a null preference or a name that is not a constant; the
        	// catch below turns either case into MEDIUM.
        	iconSize = EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
        }catch (Exception e){
        	iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        }
        
        if(iconSize.equals(EnumPreferenceTypes.IconSize.SMALLEST)){
            return 12;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.SMALL)){
            return 14;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.LARGE)){
            return 20;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.LARGEST)){
            return 22;
        }
        
        return 16;
    }
    
	/**
	 * Toolbar sizes run 22, 26, 30, 32, 40 from SMALLEST to LARGEST; MEDIUM falls through to the
	 * final 30.
	 */
	public static int getToolbarPhysicalIconSize() 
    {
        EnumPreferenceTypes.IconSize iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        try{
        	iconSize = EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
        }catch (Exception e){
        	iconSize = EnumPreferenceTypes.IconSize.MEDIUM;
        }
        
        if(iconSize.equals(EnumPreferenceTypes.IconSize.SMALLEST)){
            return 22;			
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.SMALL)){
            return 26;			
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.LARGE)){
            return 32;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.LARGEST)){
            return 40;
        }
        
        return 30;		
    }
    
	public static int getPhysicalIconSize() 
    {
        // Unlike the other two methods, the fallback is LARGEST, so a missing or unreadable
        // preference returns 48 rather than the default 40.
        EnumPreferenceTypes.IconSize iconSize = EnumPreferenceTypes.IconSize.LARGEST;
        try{
        	iconSize = EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
        }catch (Exception e){
        	iconSize = EnumPreferenceTypes.IconSize.LARGEST;
        }
        
        if(iconSize.equals(EnumPreferenceTypes.IconSize.SMALLEST)){
            return 32;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.SMALL)){
            return 36;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.LARGE)){
            return 44;
        }
        if(iconSize.equals(EnumPreferenceTypes.IconSize.LARGEST)){
            return 48;
        }
        
        // Reached by MEDIUM or by any constant not tested above.
        return 40;		
    }
}
