/*
 * A JButton restyled as a text link. The constructor removes the border, margin and opacity and
 * sets a hand cursor. paintComponent replaces the default button painting with just the text,
 * placed by the chosen alignment and underlined while the mouse is over it. Disabled buttons draw
 * the text in a separate color, or draw nothing when disabled text is turned off. Alignment
 * defaults to LEFT.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.JButton;

import org.apache.log4j.Logger;

public class HyperLinkButton extends JButton {
    private static final long serialVersionUID = 6351604951841204614L;

    public static enum Alignment {
        LEFT,
        CENTER,
        RIGHT;
    };

    @SuppressWarnings("unused")
    private static final Logger itsLogger = Logger.getLogger(HyperLinkButton.class);

    private Alignment itsAlignment;
    private Color itsDisabledTextColor = Color.GRAY;
    private boolean itsDrawDisabledText = true;

    public HyperLinkButton(String theText) {
        this(theText, Alignment.LEFT);
    }

    public HyperLinkButton(String theText, Alignment theAlignment) {
        super(theText);

        itsAlignment = theAlignment;

        setBorder(null);
        setMargin(new Insets(0, 0, 0, 0));
        // Rollover must be enabled for the model's rollover flag to change, and that flag drives
        // the underline in paintComponent.
        setRolloverEnabled(true);
        setBorderPainted(false);
        setOpaque(false);

        // Set the cursor to be a hand
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    /**
     * Set the button text alignment 
     * 
     * @param theAlignment
     */
    public void setAlignment(Alignment theAlignment) {
        // No repaint is triggered here; the new alignment shows on the next paint.
        itsAlignment = theAlignment;
    }
    
    /**
     * Get the button text alignment 
     * 
     * @return Alignment
     */
    public Alignment getAlignment() {
        return itsAlignment;
    }
    
    /**
     * Set the disabled text color
     * 
     * @param theColor - as Color. null is ignored
     */
    public void setDisabledTextColor(Color theColor) {
        if (theColor != null) {
            itsDisabledTextColor = theColor;
        }
    }
    
    /**
     * Get the disabled text color
     * 
     * @return Color
     */
    public Color getDisabledTextColor() {
        return itsDisabledTextColor;
    }
    
    /**
     * Set flag to draw disabled text
     * 
     * @param theDrawDisabledText - set to false to hide disabled text, default true
     */
    public void setDrawDisabledText(boolean theDrawDisabledText) {
        itsDrawDisabledText = theDrawDisabledText;
    }
    
    /**
     * Get flag draw disabled text
     * 
     * @return boolean
     */
    public boolean getDrawDisabledText() {
        return itsDrawDisabledText;
    }
    
    /**
     * Does not call the superclass, so only the optional background, the text and the rollover
     * underline are painted; the button UI's icon and focus painting are left out.
     */
    @Override
    public void paintComponent(Graphics theGraphics) {
        if (isOpaque()) {
            theGraphics.setColor(getBackground());

            theGraphics.fillRect(0, 0, getWidth(), getHeight());
        }

        String aText = getText();

        // Null or empty text ends painting after the background fill.
        if ((aText == null) || (aText.length() == 0)) {
            return;
        }

        ButtonModel aModel = getModel();

        // A disabled button with disabled text turned off paints nothing beyond the background.
        if (!aModel.isEnabled() && !itsDrawDisabledText) {
            return;
        }
        
        Font aFont = getFont();
        FontMetrics aFontMetrics = theGraphics.getFontMetrics(aFont);
        
        int aTextWidth = aFontMetrics.stringWidth(aText);
        int aTextAscent = aFontMetrics.getAscent();
        int aWidth = getWidth();
        int aHeight = getHeight();
        
        theGraphics.setFont(aFont);
        
        if (aModel.isEnabled()) {
            theGraphics.setColor(getForeground());
        } else {
            theGraphics.setColor(getDisabledTextColor());
        }
        
        // Vertically center the text
        int aPosY = aTextAscent + ((aHeight - aTextAscent) / 2) - 1;
        // Baseline example: height 20 and ascent 12 give 12 + 4 - 1 = 15. LEFT keeps x at 1; with
        // width 100 and text width 60, CENTER gives 20 and RIGHT gives 39, leaving one pixel at
        // the right edge.
        int aPosX = 1;
        
        if (itsAlignment == Alignment.CENTER) {
            aPosX = (aWidth - aTextWidth) / 2;
        } else if (itsAlignment == Alignment.RIGHT) {
            aPosX = aWidth - aTextWidth - 1;
        }
        
        theGraphics.drawString(aText, aPosX, aPosY);
            
        // Underline the text for rollover
        if (aModel.isRollover()) {
            // The underline runs one pixel below the baseline across the measured text width.
            theGraphics.drawLine(aPosX, aPosY + 1, aPosX + aTextWidth, aPosY + 1);
        }
    }
}
