/*
 * Paints popup menus and their separators for a Synth look and feel, taking every color from the
 * style's BACKGROUND color for the given context. The background is a vertical gradient from a
 * brighter shade down to the base color, the border a darker one-pixel outline, and the separator
 * an etched pair of lines.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class PopupMenuPainter extends SynthPainter
{

	public void paintPopupMenuBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color backgroundColor = context.getStyle().getColor(context, ColorType.BACKGROUND);

		// The gradient runs from y = 0 (brighter) to y = h (base color), so the brighter shade
		// sits along the top of the popup.
		GradientPaint gradient = new GradientPaint(0, 0, backgroundColor.brighter(), 0, h, backgroundColor);
		g2D.setPaint(gradient);
		g2D.fillRect(x, y, w, h);
		g2D.setComposite(GraphicsUtil.getAlphaComposite(1.0f));
	}

	public void paintPopupMenuBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color backgroundColor = context.getStyle().getColor(context, ColorType.BACKGROUND);
		g2D.setColor(backgroundColor.darker());
		// drawRect covers one pixel more than its width and height, so w - 1 and h - 1 keep the
		// outline inside the bounds.
		g2D.drawRect(x, y, w - 1, h - 1);
	}

	public void paintSeparatorForeground(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation)
	{
		Color backgroundColor = context.getStyle().getColor(context, ColorType.BACKGROUND);

		g.setColor(backgroundColor);
		// The base color at y + 1 and the brighter one at y + 2 give a groove; orientation is not
		// consulted, so both lines are horizontal.
		g.drawLine(x, y + 1, x + w, y + 1);
		g.setColor(backgroundColor.brighter());
		g.drawLine(x, y + 2, x + w, y + 2);
	}
}
