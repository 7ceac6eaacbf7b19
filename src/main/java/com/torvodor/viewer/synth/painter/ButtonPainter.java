/*
 * Paints a button's rounded background as a three-stop vertical gradient chosen by its Synth
 * state, with a thin outline while enabled. Four color sets are derived from the UIManager color
 * "Button.PaintColor", or gray when it is absent, and kept in static fields shared by every
 * instance. Each set is built once, on the first paint that finds it null, so later changes to
 * "Button.PaintColor" don't alter buttons painted afterwards.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * Custom painter for buttons in the left navigation and/or call out to action buttons. 
 * 
 */
public class ButtonPainter extends SynthPainter
{
    /**
     * Holds three colors, matched to the gradient fractions 0, 0.5 and 1; null until the first
     * background paint fills it.
     */
    private static Color[] NORMAL = null;
    private static Color[] PRESSED = null;
    private static Color[] MOUSEOVER = null;
    private static Color[] DISABLED = null;
    private static final Color defaultColor = Color.gray;

    /**
     * The painting method for background.
     */
    @Override
    public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        // Works on a copy of the Graphics, so the antialiasing hint and paint set here don't stay
        // on the caller's context.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color background = UIManager.getColor("Button.PaintColor");
        Color[] bg = getNormalBackground(background);
        if(NORMAL == null)
            NORMAL = getNormalBackground(background);
        if(PRESSED == null)
            PRESSED = getPressedBackground(background);
        if(MOUSEOVER == null)
            MOUSEOVER = getMouseOverBackground(background);
        if(DISABLED == null)
            DISABLED = getDiabledBackground(background);
        
        // Pressed is tested first, so a pressed button gets the pressed colors even while under
        // the mouse; disabled in turn outranks mouse-over.
        if ((context.getComponentState() & SynthConstants.PRESSED) != 0)
            bg = PRESSED;
        else if ((context.getComponentState() & SynthConstants.DISABLED) != 0)
            bg = DISABLED;
        else if ((context.getComponentState() & SynthConstants.MOUSE_OVER) != 0)
            bg = MOUSEOVER;
        else
            bg = NORMAL;

        // Shrinking by 2 leaves room for the outline drawn at x + 1, y + 1; for h = 30 the shapes
        // are 28 tall with corner arcs of 28 / 3 = 9.
        w -= 2;
        h -= 2;
        
        // The outline is drawn first, and the fill drawn after it at x, y covers all but its right
        // and bottom edges, which stay as a thin line; disabled buttons get no outline.
        if ((context.getComponentState() & SynthConstants.DISABLED) == 0) {
            g2d.setPaint(background);
            g2d.drawRoundRect(x + 1, y + 1, w, h, (h / 3), (h / 3));
        }
        // LinearGradientPaint rejects equal start and end points, which a button 2 pixels high
        // would produce after shrinking to h = 0, so the fill is skipped then.
        if (h != 0) {
            g2d.setPaint(
                new LinearGradientPaint(
                    (float) x,
                    (float) y,
                    (float) x,
                    (y + h),
                    new float[] { 0.0f, 0.5f, 1.0f },
                    bg));
            g2d.fillRoundRect(x, y, w, h, (h / 3), (h / 3));
        }
    }
    
    /**
     * Get the color of the background.
     * 
     * @param theColor
     */
    private Color[] getNormalBackground(Color theColor)
    {
        // Normal: base color at the top, brighter at the middle, darker at the bottom.
        if(theColor != null)
            return new Color[]{theColor, theColor.brighter(), theColor.darker()};
        else
        return new Color[]{defaultColor, defaultColor.brighter(), defaultColor.darker()};
    }
    
    /**
     * Get the color of the background.
     * 
     * @param theColor
     */
    private Color[] getPressedBackground(Color theColor)
    {
        // Pressed: twice-darkened top and bottom around a once-darkened middle.
        if(theColor != null)
            return new Color[]{theColor.darker().darker(), theColor.darker(), theColor.darker().darker()};
        else
        return new Color[]{defaultColor.darker().darker(), defaultColor.darker(), defaultColor.darker().darker()};
    }
    
    /**
     * Get the color of the background.
     * 
     * @param theColor
     */
    private Color[] getMouseOverBackground(Color theColor)
    {
        if(theColor != null)
            return new Color[]{theColor, theColor.darker(), theColor.brighter()};
        else
        return new Color[]{defaultColor, defaultColor.darker(), defaultColor.brighter()};
    }
    /**
     * Get the color of the background.
     * 
     * @param theColor
     */
    private Color[] getDiabledBackground(Color theColor)
    {
        // Disabled uses one color for all three stops, so the fill shows no gradient.
        if(theColor != null)
            return new Color[]{theColor, theColor, theColor};
        else
        return new Color[]{defaultColor, defaultColor, defaultColor};
    }
    
}
