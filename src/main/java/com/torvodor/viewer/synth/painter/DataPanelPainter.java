/*
 * Paints panels as rounded boxes with a vertical gradient, a dark outline and a lighter line along
 * the bottom edge. Both paint methods re-read four colours from UIManager on each call through
 * initializeColors. That method falls back to fixed light or dark colours according to the light
 * UI setting. Each paint method draws straight onto the caller's Graphics, so the antialiasing
 * hint, stroke and colour it sets remain after it returns. The background method draws its own
 * outline, and the border method draws a second one that starts 10 px lower.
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
 * Besides the colour fields, which are refilled on every paint, no state is kept between calls.
 */
public class DataPanelPainter extends SynthPainter {

    /*-------------------------------------------------------------------------------------------------------------------------
     * PRIVATE VARIABLES
     --------------------------------------------------------------------------------------------------------------------------*/
    
    private Color itsGradientStartColor;
    private Color itsBackgroundColor;
    private Color itsBorderColor;
    private Color itsBorderShadeColorLight;
    

    /*-------------------------------------------------------------------------------------------------------------------------
     * PUBLIC METHODS
     --------------------------------------------------------------------------------------------------------------------------*/
    
    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.synth.SynthPainter#paintPanelBackground(javax.swing.plaf.synth.SynthContext, java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintPanelBackground(SynthContext context, Graphics graphics, int x, int y, int width, int height) {
        initializeColors();
        Graphics2D graphics2D = (Graphics2D)graphics;
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The gradient points are fixed and not scaled to the panel. Rows above y = 10 take the
        // start colour, rows below y = 50 take the background colour, and the 40 rows between them
        // blend. A GradientPaint built this way does not repeat, so a taller panel is plain below
        // row 50.
        GradientPaint aGradientPaint = new GradientPaint(new Point(0,10),itsGradientStartColor,new Point(0,50),itsBackgroundColor);
        graphics2D.setPaint(aGradientPaint);
        // An arc of 10 px rounds the corners; the outline below uses the same arc and is one pixel
        // smaller so that it sits inside the fill.
        graphics2D.fillRoundRect(x, y, width, height, 10, 10);
        
        graphics2D.setPaint(null);
        graphics2D.setStroke(new BasicStroke(1.1f));
        
        // setColor also replaces the gradient as the current paint, so the outline is solid.
        graphics2D.setColor(itsBorderColor);
        graphics2D.drawRoundRect(x, y, width-1, height-1, 10, 10);
        
        graphics2D.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        graphics2D.setColor(itsBorderShadeColorLight);
        // The shade line lies on the last row, 5 px in from each end. For x = 0, y = 0, width 200
        // and height 100 it runs from (5,99) to (195,99).
        graphics2D.drawLine(5, y+height-1, x+width-5, y+height-1);
    }
    
    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.synth.SynthPainter#paintPanelBorder(javax.swing.plaf.synth.SynthContext, java.awt.Graphics, int, int, int, int)
     */
    @Override
    public void paintPanelBorder(SynthContext context, Graphics graphics, int x, int y, int width, int height) {
        initializeColors();
        Graphics2D graphics2D = (Graphics2D)graphics;
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setPaint(null);
        graphics2D.setStroke(new BasicStroke(1.1f));
        graphics2D.setColor(itsBorderColor);
        // The outline starts 10 px below y and ends 2 px above the bottom. For y = 0 and height
        // 100 it covers rows 10 to 98, which leaves row 99 for the shade line.
        graphics2D.drawRoundRect(x, y+10, width-1, height-12, 10, 10);
        
        graphics2D.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        graphics2D.setColor(itsBorderShadeColorLight);
        // For width 200 this line runs from x = 5 to x = 192 on the last row.
        graphics2D.drawLine(5, y+height-1, width-8, y+height-1);
    }

    /*-------------------------------------------------------------------------------------------------------------------------
     * PRIVATE & PROTECTED METHODS
     --------------------------------------------------------------------------------------------------------------------------*/
    
    private void initializeColors() {
        itsGradientStartColor = UIManager.getColor("DataPanel.GradientStartColor");
        itsBackgroundColor = UIManager.getColor("DataPanel.BackgroundColor");
        itsBorderColor = UIManager.getColor("DataPanel.BorderColor");
        itsBorderShadeColorLight = UIManager.getColor("DataPanel.BorderShadeColorLight");
                
        // Each missing key gets a fallback from the light or the dark palette, chosen at the time
        // of the call.
        if(itsGradientStartColor == null) {
            if(LookAndFeelManager.useLightUI()) {
                itsGradientStartColor = new Color(192,191,192);
            } else {
                itsGradientStartColor = new Color(43, 43, 43);
            }
        }
        
        if(itsBackgroundColor == null) {
            if(LookAndFeelManager.useLightUI()) {
                itsBackgroundColor = new Color(192,191,192);
            } else {
                itsBackgroundColor = new Color(56, 56, 56);
            }
        }
        
        if(itsBorderColor == null) {
            if(LookAndFeelManager.useLightUI()) {
                itsBorderColor = new Color(166,165,166);
            } else {
                itsBorderColor = new Color(14, 14, 14);
            }
        }
        
        if(itsBorderShadeColorLight == null) {
            if(LookAndFeelManager.useLightUI()) {
                itsBorderShadeColorLight = new Color(192,191,192);
            } else {
                itsBorderShadeColorLight = new Color(116, 116, 116);
            }
        }
    }
}
