/*
 * Paints a Synth slider as a round black thumb over a thin black rounded track, both outlined in
 * mid gray. The thumb is drawn once into an image and then reused.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class RoundedSliderPainter extends SynthPainter
{
	int				m_trackX;
	int				m_trackY;

	private BufferedImage	itsThumbImage;

	public void paintSliderThumbBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The image is built at the size of the first call only; later calls reuse it even when w
		// or h changes, and drawImage scales it to max by max.
		if (itsThumbImage == null)
			itsThumbImage = getThumbImage(w, h, Color.gray, Color.black);

		int max = Math.max(w, h);

		g2D.drawImage(itsThumbImage, x, y, max, max, null);
	}

	private BufferedImage getThumbImage(int w, int h, Color gray, Color black)
	{
		int max = Math.max(w, h);
		// The one extra pixel in each dimension keeps the right and bottom edges of the oval
		// outline inside the image.
		BufferedImage image = new BufferedImage(max + 1, max + 1, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2D = (Graphics2D) image.getGraphics();
		g2D.setStroke(new BasicStroke(2));
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setColor(Color.black);
		g2D.fillOval(0, 0, max, max);
		g2D.setColor(new Color(0x99, 0x99, 0x99));
		g2D.drawOval(0, 0, max, max);
		return image;
	}

	public void paintSliderBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	public void paintSliderTrackBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2D.setStroke(new BasicStroke(2));

		g2D.setColor(Color.black);
		// The track is a bar 6 pixels thick, centered vertically and inset 2 pixels at each side;
		// for y = 0 and h = 20 it spans rows 7 to 13.
		g2D.fillRoundRect(x + 2, y + h / 2 - 3, w - 4, 6, 5, 5);

		g2D.setColor(new Color(0x99, 0x99, 0x99));
		g2D.drawRoundRect(x + 2, y + h / 2 - 3, w - 4, 6, 5, 5);
	}
}
