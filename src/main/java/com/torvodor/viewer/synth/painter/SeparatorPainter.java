/*
 * Draws a separator as a two-line groove: a fixed dark gray line at offset 1 and a line in the
 * style's BACKGROUND color at offset 2, horizontal or vertical by orientation.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.SwingConstants;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class SeparatorPainter extends SynthPainter
{



	public void paintSeparatorBackground(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation)
	{
		Color backgroundColor = context.getStyle().getColor(context, ColorType.BACKGROUND);
		
		g.setColor(new Color(82, 82, 82));

		if (orientation == SwingConstants.HORIZONTAL)
		{
			g.drawLine(x, y + 1, x + w, y + 1);
			g.setColor(backgroundColor);
			g.drawLine(x, y + 2, x + w, y + 2);
		} else
		{
			// Any orientation other than HORIZONTAL takes this vertical branch, offsetting in x
			// instead of y.
			g.drawLine(x + 1, y, x + 1, y + h);
			g.setColor(backgroundColor);
			g.drawLine(x + 2, y, x + 2, y + h);
		}
	}
}
