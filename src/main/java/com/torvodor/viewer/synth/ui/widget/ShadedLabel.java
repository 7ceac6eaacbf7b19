/*
 * A JLabel that draws its text twice, first in a shade color shifted by an x and y offset and then
 * in the foreground color on top, giving a drop-shadow look. Text placement follows the label's
 * horizontal alignment inside the insets and is centered vertically. getPreferredSize sizes the
 * label from the text, or from a fixed width when one is set, plus insets and padding, and the
 * minimum size equals the preferred size.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * ShadedLabel
 */
public class ShadedLabel extends JLabel {
    
    private static final long serialVersionUID = 7561011928126042437L;
    
    private static final boolean DEBUG_PAINTING = false;
    
    private Color itsShadeColor;           
    private int itsXOffset;
    private int itsYOffset;
    /**
     * A negative value means measure the text; zero or more replaces the measured text width in
     * getPreferredSize.
     */
    private int itsPreferredWidth = -1;
    
    /**
     * Constructor
     */
    public ShadedLabel(String theText) {
        // Defaults: left alignment, black shade, and an offset of one pixel right and down.
        this(theText, SwingConstants.LEFT, Color.BLACK, 1, 1);
    }
    
    /**
     * Constructor
     */
    public ShadedLabel(String theText, int theJustification) {
        this(theText, theJustification, Color.BLACK, 1, 1);
    }

    /**
     * Constructor
     */
    public ShadedLabel(String theText, Color theShadeColor) {
        this(theText, SwingConstants.LEFT, theShadeColor, 1, 1);
    }

    /**
     * Constructor
     */
    public ShadedLabel(String theText, int theJustification, Color theShadeColor, int theXOffset, int theYOffset) {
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
        // Stores only; the new shift shows on the next paint.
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
        Graphics2D aG2D = (Graphics2D)theGraphics.create();
        try {
            int aWidth = getWidth();
            int aHeight = getHeight();
            Insets anInsets = getInsets();
                        
            if (isOpaque()) {
                aG2D.setColor(getBackground());
                aG2D.fillRect(0, 0, aWidth, aHeight);
            }            
            
            String aText = getText();
            
            if ((aText != null) && (aText.length() != 0)) {
                Font aFont = getFont();
                FontMetrics aFontMetrics = aG2D.getFontMetrics(aFont);
                int aTextAscent = aFontMetrics.getAscent();
                // The absolute x offset is added so right and center placement leave room for the
                // shadow on either side.
                int aTextWidth = aFontMetrics.stringWidth(aText) + Math.abs(itsXOffset);
                int aTextPosX = anInsets.left + 1;
                int aJustification = getHorizontalAlignment();
                
                // Example with width 100, no insets, string width 50 and x offset 1: the text
                // width is 51, RIGHT gives 100 - 51 - 1 = 48 and CENTER gives 24. Any other
                // alignment, including LEADING and TRAILING, keeps x at insets.left + 1.
                if (aJustification == SwingConstants.RIGHT) {
                    aTextPosX = (aWidth - anInsets.left - anInsets.right - aTextWidth) - 1;
                } else if (aJustification == SwingConstants.CENTER) {
                    aTextPosX = anInsets.left + ((aWidth - anInsets.left - anInsets.right - aTextWidth) / 2);
                }
                
                // Example with height 20, no insets and ascent 12: (20 - 12) / 2 + 0 + 12 - 1 =
                // 15.
                int aTextPosY = ((aHeight - anInsets.top - anInsets.bottom - aTextAscent) / 2) + anInsets.top + aTextAscent - 1;
                
                aG2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                // Draw shaded text (if set)
                if (itsShadeColor != null) {
                    // The shade is drawn first so the foreground text painted next covers it where
                    // they overlap; a null shade color skips it.
                    aG2D.setColor(itsShadeColor);
                    aG2D.drawString(aText, aTextPosX+itsXOffset, aTextPosY+itsYOffset);
                }
                
                // Draw text
                aG2D.setColor(getForeground());
                aG2D.drawString(aText, aTextPosX, aTextPosY);
            }
        } finally {
            if (aG2D != null) {
                aG2D.dispose();
            }
        }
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
        int aTextWidth = 0;
        
        // Example with no insets, a text width of 80 and a font height of 16: the preferred size
        // is 88 by 20.
        if (itsPreferredWidth >= 0) {
            aTextWidth = itsPreferredWidth;
        } else if (aText != null) {
            aTextWidth = aFontMetrics.stringWidth(aText);
        }

        // Pixel buffer around the text
        return new Dimension(anInsets.left + aTextWidth + 8 + anInsets.right, 
                             anInsets.top + aTextHeight + 4 + anInsets.bottom);
    }
    
    public void setPreferredWidth(int width) {
        itsPreferredWidth = width;
    }
}
