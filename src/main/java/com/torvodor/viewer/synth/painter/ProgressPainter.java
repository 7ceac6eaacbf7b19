/*
 * Paints a Synth progress bar in three layers: a flat fill in the style's BACKGROUND color, a
 * darker one-pixel outline, and a rounded foreground with a vertical gradient built from the
 * FOREGROUND color.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class ProgressPainter extends SynthPainter
{

	public void paintProgressBarBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color color = context.getStyle().getColor(context, ColorType.BACKGROUND);
		g2D.setColor(color);
		// Stopping one pixel short on each axis leaves the last column and row for the outline
		// drawn by paintProgressBarBorder.
		g2D.fillRect(x, y, w - 1, h - 1);
	}

	public void paintProgressBarBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation)
	{
		Color color = context.getStyle().getColor(context, ColorType.BACKGROUND);
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setColor(color.darker());
		g2D.drawRect(x, y, w - 1, h - 1);
	}

	public void paintProgressBarForeground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation)
	{
		Color color = context.getStyle().getColor(context, ColorType.FOREGROUND);

		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// True only when h is zero; LinearGradientPaint rejects equal start and end points, so an
		// empty bar returns before one is built.
		if (y == y + h)
			return;
		// For h = 20 the stops fall at rows 2, 10 and 20: twice brightened at the top, darkest in
		// the middle and brighter at the bottom, with the first color padding the rows above 2.
		g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[] { 0.1f, 0.5f, 1.0f }, new Color[] {
				color.brighter().brighter(), color.darker(), color.brighter() }));
		g2D.fillRoundRect(x, y, w - 1, h - 1, 5, 5);
	}
}
