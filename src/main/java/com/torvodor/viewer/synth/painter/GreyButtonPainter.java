/*
 * Paints buttons as a flat grey band with a matching outline, leaving 4 pixels clear at the top
 * and bottom. The colour is read from UIManager on every paint, with 154/152/154 as the fallback.
 */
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

public class GreyButtonPainter extends SynthPainter {

	private final static Color	Color_154_152_154	= new Color(154, 152, 154);
	private Color			backGroundColor;

	public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		initColors();
		Graphics2D		g2	= (Graphics2D)g;

		// The start and end colours are equal, so the gradient is a solid fill. Coordinates ignore
		// x and y; for h = 30 the band covers rows 4 to 25.
		GradientPaint p = new GradientPaint(0, 0, backGroundColor, 0, h, backGroundColor);
		Paint oldPaint = g2.getPaint();
		g2.setPaint(p);
		g.fillRect(0, 4, w-1, h-8);
		g2.setPaint(oldPaint);

	}

	public void paintButtonBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		initColors();
		Graphics2D	graphics2D	= (Graphics2D) g;
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(backGroundColor);		
		// The outline uses the fill colour and spans rows 4 to h - 4, one row further down than
		// the fill.
		g.drawRect(0, 4, w-1, h-8);		
	}

	private void initColors() {
		backGroundColor = UIManager.getColor("GreyButton.BackgroundColor");
		if (backGroundColor==null) backGroundColor = Color_154_152_154;
	}

}
