package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * The painter to paint blue buttons.
 * 
 */
public class BlueButtonPainter extends SynthPainter
{
    
    /**
     * Fallback used when the UI defaults do not define BlueButton.BackgroundColor.
     */
    private static final Color Color_0_155_239 = new Color(0, 155, 239);
    private Color backGroundColor;
    
    /**
     * The paint method to paint the background of the button.
     * 
     * @see javax.swing.plaf.synth.SynthPainter#paintButtonBackground(javax.swing.plaf.synth.SynthContext,
     *      java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        // Colors are re-read on every paint, so a changed UI default shows on the next repaint.
        initColors();
        Graphics2D g2 = (Graphics2D)g;
        // Start and end colors are the same, so this paints a flat fill.
        GradientPaint p = new GradientPaint(0.0f, 0.0f, backGroundColor, 0.0f, h, backGroundColor);
        Paint oldPaint = g2.getPaint();
        g2.setPaint(p);
        // Drawn from the origin with a 4 px gap top and bottom, ignoring x and y. With h of 30 the
        // fill runs from y 4 with a height of 22, the same rectangle the border uses.
        g.fillRect(0, 4, w - 1, h - 8);
        // Restores the caller's paint so later painting on the shared Graphics is unaffected.
        g2.setPaint(oldPaint);
    }
    
    /**
     * The painting method.
     * 
     * @see javax.swing.plaf.synth.SynthPainter#paintButtonBorder(javax.swing.plaf.synth.SynthContext,
     *      java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintButtonBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        initColors();        
        Graphics2D graphics2D = (Graphics2D) g;
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(backGroundColor);
        g.drawRect(0, 4, w - 1, h - 8);
    }
    
    /**
     * 
     * Initialize the colors.
     */
    private void initColors()
    {
        // read the color from the UI defaults, falling back to the default blue
        backGroundColor = UIManager.getColor("BlueButton.BackgroundColor");
        if (backGroundColor == null)
        {
            backGroundColor = Color_0_155_239;
        }
    }
}
