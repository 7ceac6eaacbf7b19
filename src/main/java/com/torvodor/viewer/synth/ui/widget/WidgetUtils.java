package com.torvodor.viewer.synth.ui.widget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * This class contains a bunch of widget utility methods.
 * 
 */
public class WidgetUtils {
    /**
     * Needs the outer lists' instance fields, so this model can only be created by a
     * DualSelectionBox.
     */
    private static final Logger itsLogger =
        Logger.getLogger(WidgetUtils.class);

    /**
     * Set different icon states on the provided button. Only the states that
     * have an icon in the map are set on the button.
     * 
     * @param theButton
     *            - a button to set different icons on
     * @param theIconMap
     *            - a map of icons mapped to different state
     */
    public static void setIconStates(AbstractButton theButton, Map<IconState, Icon> theIconMap) {
        // Both arguments are required. An empty map is accepted and changes nothing.
        if (theButton == null) {
            throw new IllegalArgumentException("Parameter theButton cannot be null.");
        }

        if (theIconMap == null) {
            throw new IllegalArgumentException("Parameter theIconMap cannot be null.");
        }

        // States without an icon in the map are left untouched on the button.

        Icon aNormalIcon = theIconMap.get(IconState.NORMAL);
        if (aNormalIcon != null) {
            theButton.setIcon(aNormalIcon);
        }

        Icon aRolloverIcon = theIconMap.get(IconState.ROLLOVER);
        if (aRolloverIcon != null) {
            theButton.setRolloverIcon(aRolloverIcon);
        }

        Icon aRolloverSelectedIcon = theIconMap.get(IconState.ROLLOVER_SELECTED);
        if (aRolloverSelectedIcon != null) {
            theButton.setRolloverSelectedIcon(aRolloverSelectedIcon);
        }

        Icon aSelectedIcon = theIconMap.get(IconState.SELECTED);
        if (aSelectedIcon != null) {
            theButton.setSelectedIcon(aSelectedIcon);
        }


        Icon aPressedIcon = theIconMap.get(IconState.PRESSED);
        if (aPressedIcon != null) {
            theButton.setPressedIcon(aPressedIcon);
        }
        Icon aDisabledIcon = theIconMap.get(IconState.DISABLED);
        if (aDisabledIcon != null) {
            theButton.setDisabledIcon(aDisabledIcon);
        }
        Icon aDisabledSelectedIcon = theIconMap.get(IconState.DISABLED_SELECTED);
        if (aDisabledSelectedIcon != null) {
            theButton.setDisabledSelectedIcon(aDisabledSelectedIcon);
        }
    }


    /**
     * Paints icon in the given button.
     * 
     * @param theGraphics
     *            - Graphics object
     * @param theButton
     *            - button that is painted.
     */
    public static void paintIconButton(Graphics theGraphics, AbstractButton theButton) {
        ButtonModel aModel = theButton.getModel();
        Icon anIcon = theButton.getIcon();
        
        // Enabled with the pointer over the button: pressed or armed comes before selected.
        // Without rollover, only the selected state replaces the normal icon.
        if (aModel.isEnabled()) {
            if (aModel.isRollover()) {
                if (aModel.isArmed() || aModel.isPressed()) {
                    // If armed or pressed
                    anIcon = theButton.getPressedIcon();
                } else if (aModel.isSelected()) {
                    // If selected
                    anIcon = theButton.getRolloverSelectedIcon();
                } else {
                    // Just a rollover
                    anIcon = theButton.getRolloverIcon();
                }
            } else {
                // Else it's just normal (still)! Check for selected state
                if (aModel.isSelected()) {
                    // Selected
                    anIcon = theButton.getSelectedIcon();
                }
            }
        } else { // disabled
            // A disabled button ignores rollover, armed and pressed and looks only at selection.
            if (aModel.isSelected()) {
                // Disabled and selected
                anIcon = theButton.getDisabledSelectedIcon();
            } else {
                // Disabled
                anIcon = theButton.getDisabledIcon();
            }    
        }
        if (anIcon == null) {
            // No icon for this state, so fall back to the normal icon
            anIcon = theButton.getIcon();
        }
        int anIconWidth = anIcon.getIconWidth();
        int anIconHeight = anIcon.getIconHeight();

        // Get the width and height of the button and center the
        // icon within button
        Dimension aSize = theButton.getSize();
        int aWidth = aSize.width;
        int aHeight = aSize.height;
        // Centers the icon. A 40x30 button with a 16x16 icon paints at (12, 7). Odd leftovers are
        // truncated, and an icon larger than the button gets a negative offset and is clipped on
        // both sides.
        int anX = (aWidth - anIconWidth) / 2;
        int anY = (aHeight - anIconHeight) / 2;
        anIcon.paintIcon(theButton, theGraphics, anX, anY);
    }

    /**
     * This method paints a gradient area to a component as a sequence of
     * strips, each with its own starting and ending color.
     * 
     * @param theGraphics
     *            - Graphics2D object
     * @param theComponent
     *            - Component to which the gradient will be applied.
     * @param theStrips
     *            - strips to paint, each taking a percentage of the component.
     * @param theOrientation
     *            - SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
     */
    public static void paintGradientArea(Graphics2D theGraphics, Component theComponent,
                                         GradientStrip[] theStrips, int theOrientation) {
        if (theGraphics == null) {
            throw new IllegalArgumentException("Parameter theGraphics cannot be null");
        }

        if (theComponent == null) {
            throw new IllegalArgumentException("Parameter theComponent cannot be null");
        }

        // Strips are painted in array order from position 0. Percentages are fractions of the full
        // size, so a total of 1.0 covers the whole component.
        if (theStrips == null || theStrips.length == 0) {
            throw new IllegalArgumentException("Parameter theStrips cannot be null and should have"
                + " at least 1 element");
        }
        
        if ( (theOrientation != SwingConstants.HORIZONTAL) &&
             (theOrientation != SwingConstants.VERTICAL) ) {
            
            throw new IllegalArgumentException("Parameter must be either " +
                    "SwingConstants.HORIZONTAL or SwingConstants.VERTICAL");
        }
        
        final int aWidth = theComponent.getWidth();
        final int aHeight = theComponent.getHeight();
        

        // VERTICAL lays the strips side by side along x, each blending from its left edge to its
        // right edge. HORIZONTAL stacks them along y.
        if (theOrientation == SwingConstants.VERTICAL) {
            // Vertical gradient
            
            // draw gradients from left to right
            int aStartPos = 0;
            for (GradientStrip aStrip : theStrips) {
                // Each strip's size is its fraction of the width, rounded half up: 200 px at 0.25
                // gives 50, and at 0.333 gives 67. Each strip is rounded on its own, so the strips
                // need not end exactly at the right edge.
                final int aSize = (int) (aWidth * aStrip.getPercentage() + 0.5f);
                // The gradient spans only this strip, at mid-height, so each strip blends its own
                // two colors.
                final GradientPaint aPaint = new GradientPaint(aStartPos, aHeight / 2,
                        aStrip.getStartColor(), aStartPos + aSize, aHeight / 2, aStrip.getEndColor());
                theGraphics.setPaint(aPaint);   
                // One extra pixel each way overlaps the next strip so rounding leaves no unpainted
                // seam. The next strip paints over it.
                theGraphics.fillRect(aStartPos, 0, aSize+1, aHeight+1);
                aStartPos += aSize;
            }
            
        }
        else {
            // Horizontal gradient 
            
            // draw gradients from top to bottom
            int aStartPos = 0;
            for (GradientStrip aStrip : theStrips) {
                // Same rounding as the vertical case, applied to the height. For example, 120 px
                // at 0.5 gives 60.
                final int aSize = (int) (aHeight * aStrip.getPercentage() + 0.5f);
                final GradientPaint aPaint = new GradientPaint(aWidth / 2, aStartPos,
                        aStrip.getStartColor(), aWidth / 2, aStartPos + aSize, aStrip.getEndColor());
                theGraphics.setPaint(aPaint);   
                theGraphics.fillRect(0, aStartPos, aWidth+1, aSize+1);
                aStartPos += aSize;
            }  
        }
    }
}
