/*
 * Paints a panel's background and border with colours from the ToggleTabbedPane UIManager keys. It
 * is not a SynthPainter, so callers invoke its two public methods directly. Each of them first
 * calls initializeColors, which refreshes six colour fields. Both leave the top 10 rows of the
 * given bounds unpainted.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;

/**
 * Tabbed Data panel painter which draws the Data panel.
 */
public class TabDataPanelPainter {

	/** Selected color */
	private Color m_selectedTabColorColor = null;
	/** Normal color */
	private Color m_normalTabColor = null;
	/** Border color */
	private Color m_borderBorderColor = null;
    /** background color */
	private Color m_backgroundColor;
	 /** Gradient Start color */
	private Color m_gradientStartColor;
	/** Border shadow color */
	private Color m_borderShadowColor; 

    /**
     * Only the selected, normal and border colours get gray defaults. The background, gradient
     * start and shadow colours keep whatever the lookup returns.
     */
    private void initializeColors() {
        // the Tabbed pane colors
    	m_selectedTabColorColor = UIManager.getColor("ToggleTabbedPane.selectedTabColor");
    	m_normalTabColor = UIManager.getColor("ToggleTabbedPane.normalTabColor");
    	m_borderBorderColor = UIManager.getColor("ToggleTabbedPane.borderColor");
    	m_backgroundColor = UIManager.getColor("ToggleTabbedPane.Backgroundcolor");
    	m_gradientStartColor = UIManager.getColor("ToggleTabbedPane.Gradientstartcolor");
    	m_borderShadowColor = UIManager.getColor("ToggleTabbedPane.bordershadowcolor");

        // if not defined... use some defaults
    	if (m_selectedTabColorColor == null) {
    		m_selectedTabColorColor = Color.gray.brighter();
        }
        if (m_normalTabColor == null) {
        	m_normalTabColor= Color.gray;
        }
        if (m_borderBorderColor == null) {
        	m_borderBorderColor = Color.gray;
        }
    }
    
	/**
	 * The gradient points are fixed at y = 10 and y = 50 and ignore x and y. Rows above 10 take
	 * the start colour and rows past 50 the background colour. The rounded rectangle, arc 10,
	 * starts at y + 10 and is h tall.
	 */
	public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
    	 int width = w;
         int height = h;
         initializeColors();
   	
    	Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
					
				GradientPaint paint = new GradientPaint(new Point(0, 10), m_gradientStartColor, new Point(
						0, 50), m_backgroundColor);
				g2D.setPaint(paint);
				g2D.fillRoundRect(x, y+10, width, height+0,10, 10);
	   
    }
	
	/**
	 * For w = 200 and h = 100, the outline spans rows y + 10 to y + 98. The shadow line sits on
	 * row y + 99 and runs from x = 5 to 192.
	 */
	public void paintPanelBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		 int width = w;
         int height = h;
         
         initializeColors();
	   	
	    	Graphics2D g2D = (Graphics2D) g;
	    	
	    	
	         g2D.setPaint(null);
	         // The 1.1-wide stroke applies to the outline only. A 1-pixel stroke with butt caps
	         // and bevel joins is then set for the shadow line.
	         g2D.setStroke(new BasicStroke(1.1f));
	         g2D.setColor(m_borderBorderColor);
	         g2D.drawRoundRect(x,         y + 10, width - 1, height - 12,10, 10);
	         g2D.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
	
	         // The shadow line's x ends are fixed at 5 and w - 8, independent of x.
	         g2D.setColor(m_borderShadowColor);
	         g2D.drawLine(5, y + height - 1, width - 8, y + height - 1);
	        
	}
}
