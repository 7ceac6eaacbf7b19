/*
 * Paints a panel as a rounded rectangle filled with a vertical gradient, outlined with a dark
 * border and finished with a lighter shade line along its bottom edge. Four colors are read from
 * UIManager on every paint, so changes to those keys appear on the next repaint; a missing color
 * falls back to a constant, and the two fill colors pick theirs by
 * LookAndFeelManager.useLightUI().
 */
package com.torvodor.viewer.synth.painter;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * ConversationPanelPainter the painter to paint the Conversation panel.
 * 
 */
public class ConversationPanelPainter extends SynthPainter
{
    
    private static final Color Color_199_199_199 = new Color(199,199,199);
    private static final Color Color_70_70_70 = new Color(70,70,70);
    private static final Color Color_14_14_14 = new Color(14,14,14);
    private static final Color Color_116_116_116 = new Color(116,116,116);
    private Color itsGradientStartColor;
    private Color itsBackgroundColor;
    private Color itsBorderColor;
    private Color itsBorderShadeColorLight;
    /**
     * The paint method to paint the background of the panel.
     * 
     * @see javax.swing.plaf.synth.SynthPainter#paintPanelBackground(javax.swing.plaf.synth.SynthContext,
     *      java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        initializeColors();
        int width = w;
        int height = h;
        Graphics2D g2D = (Graphics2D) g;
        
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

        // The gradient points are fixed at rows 10 and 50, not offset by y; without cycling,
        // GradientPaint uses the start color above row 10 and the background color below row 50.
        final GradientPaint p =  new GradientPaint(new Point ( 0, 10 ), itsGradientStartColor,new Point(0, 50 ), itsBackgroundColor);
        
        g2D.setPaint(p);
       
        g2D.fillRoundRect(x, y, width, height, 10, 10);
        g2D.setPaint ( null );
        // The stroke, paint and color set here stay on the caller's Graphics after this method
        // returns.
        g2D.setStroke(new java.awt.BasicStroke( 1.1f ));

        g2D.setColor(itsBorderColor);
        // rounded border around the panel
        g2D.drawRoundRect(x , y, width-1, height-1 ,10, 10);

        // draw a shade line along the bottom, leaving the rounded corners visible
        g2D.setStroke(new java.awt.BasicStroke(1f,
                BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL ));
        g2D.setColor(itsBorderShadeColorLight);
        // Starts at a fixed x of 5 and ends 5 short of the right edge on the last row, so the line
        // skips the rounded corners; the butt cap keeps it from extending past its end points.
        g2D.drawLine(5 , y + height-1, x + width - 5,  y + height-1);
        
    }
  
    /**
     * 
     * Initialize the colors.
     */
    private void initializeColors()
    {
        itsGradientStartColor = UIManager.getColor("ConversationPanel.GradientStartColor");
        itsBackgroundColor = UIManager.getColor("ConversationPanel.BackgroundColor");
        itsBorderColor = UIManager.getColor("ConversationPanel.BorderColor");
        itsBorderShadeColorLight = UIManager.getColor("ConversationPanel.BorderShadeColorLight");
        // Each color falls back on its own, so a theme may set only some of the four keys.
        if (itsGradientStartColor == null)
        {
            itsGradientStartColor = (LookAndFeelManager.useLightUI()) ? Color_199_199_199 : Color_70_70_70;
        }
        if (itsBackgroundColor == null)
        {
            itsBackgroundColor = (LookAndFeelManager.useLightUI()) ? Color_199_199_199 : Color_70_70_70;
        }
        if (itsBorderColor == null)
        {
            itsBorderColor = Color_14_14_14;
        }
        if (itsBorderShadeColorLight == null) {
            itsBorderShadeColorLight = Color_116_116_116;
        }
    }
}
