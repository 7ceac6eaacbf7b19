package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Dimension;

import org.apache.log4j.Logger;

/**
 * A Binocular represents an instantiation of a MaskROI. <br>
 * The mask has a user specified shape (i.e. Rectangle or Oval) and size,
 * taken from the preferences.
 */
public class Binocular extends MaskROI {

    /** Use Log4j Logger. */
    private static final Logger itsLogger = Logger.getLogger(Binocular.class);


    /**
     * Constructor with user specified max and min size parameters.
     * @param theMaxBinocularSize the max dimensions of the mask
     * @param theMinBinocularSize the min dimensions of the mask
     */
    public Binocular(Dimension theMaxBinocularSize, Dimension theMinBinocularSize) {
        super(theMaxBinocularSize,theMinBinocularSize);
    }


    /**
     * Sets this Binocular on the specified ImageWindow.
     * <p>
     * Method which sets this Binocular on the ImageWindow specified by theImageWindow.
     * </p>
     * @param theImageWindow the ImageWindow
     */
    @Override
    public void associateMask (ImageWindow theImageWindow) {
        // A null window only logs a warning, and nothing is thrown.
        if (theImageWindow != null) {
            theImageWindow.setBinocular(this);
        }
        else {
            itsLogger.warn("associateMask : No effect, Null ImageWindow.");
        }
    }


    /**
     * Clears this Binocular from the specified ImageWindow.
     * <p>
     * Method which clears this binocular from the ImageWindow specified by theImageWindow.
     * </p>
     * @param theImageWindow the ImageWindow
     */
    @Override
    public void clearMask (ImageWindow theImageWindow) {
        if (theImageWindow != null) {
            theImageWindow.setBinocular(null);
        }
        else {
            itsLogger.warn("clearMask : No effect, Null ImageWindow.");
        }
    }


    /**
     * Returns the MaskShape to be used when associating with an ImageWindow.
     * <p>
     * This method returns the desired MaskShape object (enumerated) from the
     * PreferenceManager. Specifically, this method returns the value specified
     * for the "binocularToolType" preference. If not a valid MaskShape object
     * then the default of BinocularToolType.RECTANGLE is returned.
     * </p>
     * @return BinocularToolType
     */
    @Override
    public EnumPreferenceTypes.BinocularToolType getMaskShapeFromPreference () {
        // RECTANGLE is kept whenever the preference lookup below fails.
        EnumPreferenceTypes.BinocularToolType aShape = EnumPreferenceTypes.BinocularToolType.RECTANGLE;

        String aPreferenceName = "binocularToolType";
        try {
            // Enum.valueOf throws for a name that matches no constant and for a null preference.
            // Both are caught below, so RECTANGLE stands.
            aShape = EnumPreferenceTypes.BinocularToolType.valueOf(PreferenceManager.getInstance()
                                                .getPreference(aPreferenceName));
        }
        catch (Exception theException) {
            itsLogger.error("Error while getting the " + aPreferenceName + " preference", theException);
        }
        return aShape;
    }


    /**
     * Returns the Dimension to be used when associating with an ImageWindow.
     * <p>
     * This method returns the desired Dimension object from the
     * PreferenceManager. Specifically, this method returns the value specified
     * for the "binocularToolSize" preference. If not a valid value
     * then the MEDIUM size of 300x300 is returned.
     * </p>
     * @return Dimension
     */
    @Override
    public Dimension getMaskSizeFromPreference () {
        Dimension aBinocularSize = new Dimension();

        // These 200 values survive only for a BinocularToolSize constant that none of the branches
        // below names. A failed lookup falls back to MEDIUM, which gives 300 by 300.
        int aMaxWidth          = 200;
        int aMaxHeight         = 200;
        String aPreferenceName = "binocularToolSize";
        EnumPreferenceTypes.BinocularToolSize aToolType = EnumPreferenceTypes.BinocularToolSize.MEDIUM;

        try {
            aToolType = EnumPreferenceTypes.BinocularToolSize.valueOf(PreferenceManager.getInstance()
                                                .getPreference(aPreferenceName));
        }
        catch (Exception theException) {
            itsLogger.error("Error while getting the " + aPreferenceName + " preference", theException);
        }

        if (aToolType == EnumPreferenceTypes.BinocularToolSize.SMALLEST) {
            aMaxHeight = 100;
            aMaxWidth  = 100;
        }
        else if (aToolType == EnumPreferenceTypes.BinocularToolSize.SMALL) {
            aMaxHeight = 200;
            aMaxWidth  = 200;
        }
        else if (aToolType == EnumPreferenceTypes.BinocularToolSize.MEDIUM) {
            aMaxHeight = 300;
            aMaxWidth  = 300;
        }
        else if (aToolType == EnumPreferenceTypes.BinocularToolSize.LARGE) {
            aMaxHeight = 400;
            aMaxWidth  = 400;
        }
        else if (aToolType == EnumPreferenceTypes.BinocularToolSize.LARGEST) {
            aMaxHeight = 500;
            aMaxWidth  = 500;
        }
        else if (aToolType == EnumPreferenceTypes.BinocularToolSize.CUSTOM) {
            // The custom size comes from "binocularToolCustomSize", with 200 passed as the
            // fallback. Every branch sets width and height equal, so the mask is always square.
            aMaxWidth = aMaxHeight =
                            PreferenceManager.getInstance().getPreferenceAsInt("binocularToolCustomSize", 200);
        }

        aBinocularSize.setSize(aMaxWidth, aMaxHeight);

        return aBinocularSize;
    }
}
