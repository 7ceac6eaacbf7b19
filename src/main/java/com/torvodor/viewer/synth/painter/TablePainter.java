/*
 * Paints table headers, the table outline and labels for a Synth look and feel using Java2D
 * gradients. The header background and the label background each split the area into an upper and
 * a lower half, and each half gets its own vertical gradient. The label also gets vertical edge
 * lines. Every method except paintTableBorder first calls initializeColors, which re-reads all
 * colors from UIManager into the fields and fills in fixed grays for missing entries. The fields
 * are therefore only meaningful after that call.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class TablePainter extends SynthPainter
{
	/**
	 * Gradient endpoints and line colors shared by the paint methods; initializeColors overwrites
	 * them on every call that uses them, so any value assigned elsewhere is replaced at the next
	 * paint.
	 */
	private Color itsHeaderGradientFirstPortionStartColor;
	private Color itsHeaderGradientFirstPortionEndColor;
	private Color itsHeaderGradientSecondPortionStartColor;
	private Color itsHeaderGradientSecondPortionEndColor;
	private Color itsHeaderBorderColor;
	private Color itsHeaderRendererBorderColor;
	private Color itsHeaderRendererBorderShadeColor;

    public void paintTableHeaderBackground(SynthContext context, Graphics g, int x, int y, int w, int h) 
	{
		initializeColors();
		
		Graphics2D g2D = ((Graphics2D)g);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// The first gradient runs from y to the middle row and the second from there to y + h; for
		// h = 20 the rows y..y+9 get the first-portion colors and y+10..y+19 the second-portion
		// colors.
		GradientPaint paint1 = new GradientPaint(x, y, itsHeaderGradientFirstPortionStartColor, 
												 x, y + h/2, itsHeaderGradientFirstPortionEndColor);
		GradientPaint paint2 = new GradientPaint(x, y + h/2, itsHeaderGradientSecondPortionStartColor, 
												 x, y + h, itsHeaderGradientSecondPortionEndColor);

		g2D.setPaint(paint1);
		g2D.fillRect(x,y,w,h/2);
		g2D.setPaint(paint2);
		g2D.fillRect(x,y + h/2,w,h/2);
    }
	
	public void paintTableHeaderBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		initializeColors();
		
		Graphics2D g2D = ((Graphics2D)g);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				
        g2D.setColor(itsHeaderBorderColor);
 		// The 1.5 wide stroke is centered on each line, so half of it falls outside the x, y, w, h
 		// bounds.
 		g2D.setStroke(new BasicStroke((float)1.5));
        
        // Only the top, left and right edges are drawn; the bottom edge is left open.
        g2D.drawLine(x,y,x + w,y);
		g2D.drawLine(x,y,x,y + h);
		g2D.drawLine(x + w,y,x + w,y + h);
	}

	public void paintTableBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		Graphics2D g2D = ((Graphics2D)g);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				
        g2D.setColor(Color.gray);
        // Uses w-1 and h-1 because drawRect outlines an area one pixel wider and taller than its
        // arguments, which keeps the gray line inside the w by h area.
        g2D.drawRect(x,y,w-1,h-1);
	}
	
	public void paintLabelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) 
	{
		initializeColors();
		
		Graphics2D g2D = ((Graphics2D)g);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		GradientPaint paint1 = new GradientPaint(x, y, itsHeaderGradientFirstPortionStartColor, 
												 x, y + h/2, itsHeaderGradientFirstPortionEndColor);
		GradientPaint paint3 = new GradientPaint(x, y + h/2, itsHeaderGradientSecondPortionStartColor, 
												 x, y + h, itsHeaderGradientSecondPortionEndColor);

		g2D.setPaint(paint1);
		g2D.fillRect(x,y,w,h/2);
		g2D.setPaint(paint3);
		g2D.fillRect(x,y + h/2,w,h/2);
		
		// The right edge gets two columns, a shade line at x + w - 2 and then the border color in
		// the last column x + w - 1; the left column gets a shade line.
		g2D.setColor(itsHeaderRendererBorderShadeColor);
		g2D.drawLine(x + w - 2,y,x + w - 2,y + h);
		
		g2D.setColor(itsHeaderRendererBorderColor);
		g2D.drawLine(x + w - 1,y,x + w - 1,y + h);
		
		g2D.setColor(itsHeaderRendererBorderShadeColor);
		g2D.drawLine(x,y,x,y + h);
    }
		
	/**
	 * Reads each color from UIManager on every call, so a theme change shows up at the next paint,
	 * and replaces any null with a fixed fallback gray.
	 */
	private void initializeColors()
	{
		itsHeaderBorderColor = UIManager.getColor("Table.HeaderBorderColor");
		itsHeaderGradientFirstPortionStartColor = UIManager.getColor("Table.HeaderGradientFirstPortionStartColor");
		itsHeaderGradientFirstPortionEndColor = UIManager.getColor("Table.HeaderGradientFirstPortionEndColor");
		// The two second-portion colors are looked up under keys that lack the Header prefix used
		// by the other entries.
		itsHeaderGradientSecondPortionStartColor = UIManager.getColor("Table.GradientSecondPortionStartColor");
		itsHeaderGradientSecondPortionEndColor = UIManager.getColor("Table.GradientSecondPortionEndColor");
		itsHeaderRendererBorderColor = UIManager.getColor("Table.HeaderRendererBorderColor");
		itsHeaderRendererBorderShadeColor = UIManager.getColor("Table.HeaderRendererBorderColor");
		
		// ========= Set default colors in case they come as null ===========================================
		if (itsHeaderBorderColor == null) {
			// The fallback has alpha 0, so without a theme entry the header border lines draw
			// nothing visible.
			itsHeaderBorderColor = new Color(0,0,0,0);
		}
		
		if(itsHeaderGradientFirstPortionStartColor == null) {
			itsHeaderGradientFirstPortionStartColor = new Color(109,109,109);
		}
		if(itsHeaderGradientFirstPortionEndColor == null){
			itsHeaderGradientFirstPortionEndColor = new Color(111,111,111);
		}
		if(itsHeaderGradientSecondPortionStartColor == null) {
			itsHeaderGradientSecondPortionStartColor = new Color(103,103,103);
		}
		if(itsHeaderGradientSecondPortionEndColor == null) {
			itsHeaderGradientSecondPortionEndColor = new Color(95,95,95);
		}
		if(itsHeaderRendererBorderColor == null) {
			itsHeaderRendererBorderColor = new Color(81,82,84);
		}
		if(itsHeaderRendererBorderShadeColor == null) {
			itsHeaderRendererBorderShadeColor = new Color(104,105,107);
		}

	}
}
