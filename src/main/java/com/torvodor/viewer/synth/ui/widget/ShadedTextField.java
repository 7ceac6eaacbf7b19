/*
 * A JTextField that stores a shade color and x and y offsets with accessors, keeps the standard
 * text field painting, and computes its preferred size from the current text. The minimum size is
 * the same as the preferred size, so layouts that honor minimums cannot shrink it below the text
 * width.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * ShadedTextField 
 */
public class ShadedTextField extends JTextField {
    
    private static final long serialVersionUID = 7561011928126042437L;
    
    private static final boolean DEBUG_PAINTING = false;
    
    private Color itsShadeColor;           
    private int itsXOffset;
    private int itsYOffset;
    
    /**
     * Constructor
     */
    public ShadedTextField(String theText) {
        // Defaults: SwingConstants.LEFT, a black shade and one-pixel offsets.
        this(theText, SwingConstants.LEFT, Color.BLACK, 1, 1);
    }

    /**
     * Constructor
     */
    public ShadedTextField(String theText, int theJustification) {
        this(theText, theJustification, Color.BLACK, 1, 1);
    }

    /**
     * Constructor
     */
    public ShadedTextField(String theText, Color theShadeColor) {
        this(theText, SwingConstants.LEFT, theShadeColor, 1, 1);
    }

    /**
     * Constructor
     */
    public ShadedTextField(String theText, int theJustification, Color theShadeColor, int theXOffset, int theYOffset) {
        super(theText, theJustification);
        
        itsShadeColor = theShadeColor;
        itsXOffset = theXOffset;
        itsYOffset = theYOffset;
        
    }

    /**
     * Allow the user to specify the x, y offsets for the shaded text
     * 
     * @param theXOffset
     * @param theYOffset
     */
    public void setShadeOffset(int theXOffset, int theYOffset) {
        // Stores the offsets only; nothing is repainted or revalidated here.
        itsXOffset = theXOffset;
        itsYOffset = theYOffset;
    }
    
    
    public int getShadeXOffset() {
        return itsXOffset;
    }
    
    public int getShadeYOffset() {
        return itsYOffset;
    }
    
    public Color getShadeColor() {
        return itsShadeColor;
    }

    protected void paintComponent(Graphics theGraphics) {    
        super.paintComponent(theGraphics);
    }
    
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        Insets anInsets = getInsets();
        String aText = getText();
        Font aFont = getFont();
        FontMetrics aFontMetrics = getFontMetrics(aFont);
        int aTextHeight = aFontMetrics.getHeight(); 
        // Width is measured from the text at the time of the call, so an empty field asks only for
        // insets plus 8 pixels; text width 80 and font height 16 with no insets give 88 by 20.
        int aTextWidth = aText == null ? 0 : aFontMetrics.stringWidth(aText);

        // Pixel buffer around the text
        return new Dimension(anInsets.left + aTextWidth + 8 + anInsets.right, 
                             anInsets.top + aTextHeight + 4 + anInsets.bottom);
    }
}
