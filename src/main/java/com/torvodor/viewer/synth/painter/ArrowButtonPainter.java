package com.torvodor.viewer.synth.painter;

import com.torvodor.viewer.synth.ui.widget.ArrowIcon;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * Draw a custom arrow or spinner button.
 * 
 */
public class ArrowButtonPainter extends SynthPainter
{
    /** The maximum icon size relative to the component bounds. */
    private static final double SIZE_FACTOR = 0.6;


    /**
     * @see javax.swing.plaf.synth.SynthPainter#paintArrowButtonBackground(javax.swing.plaf.synth.SynthContext, java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintArrowButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        // NOP: Necessary to prevent background from being painted by default delegate
    }


    /**
     * @see javax.swing.plaf.synth.SynthPainter#paintArrowButtonBorder(javax.swing.plaf.synth.SynthContext, java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintArrowButtonBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        // NOP: no border is painted
    }
    
    
    
    /**
     * Paint the foreground of the button.
     * 
     * @param theContext
     * @param theGraphics
     * @param theX
     * @param theY
     * @param theWidth
     * @param theHeight
     * @param theDirection
     */
    @Override
    public void paintArrowButtonForeground(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth, int theHeight, int theDirection)
    {
        // The component supplies the arrow's fill color and is the target passed to paintIcon.
        JComponent aComponent = theContext.getComponent();
        
        ArrowIcon.Orientation anOrientation;
        // Maps Swing compass constants to icon orientations. Any other value falls back to RIGHT
        // and does not fail.
        switch(theDirection)
        {
            case SwingConstants.EAST:
                anOrientation = ArrowIcon.Orientation.RIGHT;
                break;
                
            case SwingConstants.SOUTH:
                anOrientation = ArrowIcon.Orientation.DOWN;
                break;
                
            case SwingConstants.WEST:
                anOrientation = ArrowIcon.Orientation.LEFT;
                break;
                
            case SwingConstants.NORTH:
                anOrientation = ArrowIcon.Orientation.UP;
                break;
                
            default:
                anOrientation = ArrowIcon.Orientation.RIGHT;
                break;
        }
        
        // Create the arrow icon constrained by the component bounds.
        // Never allow the icon size to be smaller than the minimum size.
        int anArrowIconSize = (int) (Math.min(theWidth, theHeight) * SIZE_FACTOR);
        // The size is truncated, not rounded. A 6x6 button gives 3.6, which becomes 3 and is
        // raised to 5. A 20x30 button gives 12.
        if(anArrowIconSize < 5)
            anArrowIconSize = 5;
        // Centering uses the icon's reported size with integer division. A width of 20 and an icon
        // of 12 give an offset of 4. An icon larger than the bounds gives a negative offset.
        ArrowIcon anArrowIcon = new ArrowIcon(anOrientation, ArrowIcon.Style.FILLED_TRIANGLE, anArrowIconSize);
        
        // Inherit the foreground color from the component.
        
        anArrowIcon.setFillColor(aComponent.getForeground());
        
        // Center the icon vertically and horizontally
        anArrowIcon.paintIcon(aComponent, theGraphics, theX + (theWidth - anArrowIcon.getIconWidth()) / 2, theY + (theHeight - anArrowIcon.getIconHeight()) / 2);
    }
}
