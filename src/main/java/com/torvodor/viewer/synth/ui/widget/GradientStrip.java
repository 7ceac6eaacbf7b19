package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;

/**
 * GradientStrip defines a gradient strip
 * Class to store associated information
 */
public class GradientStrip {
    /**
     * Holds one strip's start and end colours and its share of the area; no range check is made on
     * the percentage.
     */
    private Color itsStartColor;
    private Color itsEndColor;
    private float itsPercentage;
    
    public GradientStrip(Color theStartColor, Color theEndColor, float thePercentage) {
        itsStartColor = theStartColor;
        itsEndColor = theEndColor;
        itsPercentage = thePercentage;
    }
    
    /**
     * 
     * @return Color - start color
     */
    public Color getStartColor() {
        return itsStartColor;
    }
    
    /**
     * 
     * @return Color - end color
     */
    public Color getEndColor() {
        return itsEndColor;
    }
    
    /**
     * 
     * @return float - percentage 
     */
    public float getPercentage() {
        return itsPercentage;
    }
}
