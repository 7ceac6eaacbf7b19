/*
 * Paints Synth scroll bars and their arrow buttons: a rounded thumb with a symmetric gradient
 * across its thickness, a translucent dotted track, one-pixel outlines, and arrow buttons filled
 * with a radial gradient under a white arrow icon. Every paint method first calls
 * initializeColors, so thumb and track colors are read again from UIManager on each paint, with
 * fixed fallbacks. Arrow icons are created once per direction and kept in fields.
 */
package com.torvodor.viewer.synth.painter;

import com.torvodor.viewer.synth.ui.widget.ArrowIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class ScrollbarPainter extends SynthPainter
{
	/**
	 * The fill and outline color of every arrow icon; darkened, it is also the overlay for
	 * disabled buttons.
	 */
	private static final Color	ARROWCOLOR	= Color.white;
	private Color				itsScrollBarPaintColor;

	private ArrowIcon			itsSouthArrowIcon;

	private ArrowIcon			itsNorthArrowIcon;

	private ArrowIcon			itsWestArrowIcon;

	private ArrowIcon			itsEastArrowIcon;

	private Color				itsThumbColor;
	private Color				itsDisableThumbColor;

	public void paintScrollBarThumbBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation)
	{
		initializeColors();

		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color color = itsThumbColor;

		if ((context.getComponentState() & SynthConstants.DISABLED) != 0)
			color = itsDisableThumbColor;

		// On hover the thumb is drawn through GraphicsUtil's composite for 0.9.
		if ((context.getComponentState() & SynthConstants.MOUSE_OVER) != 0)
			g2D.setComposite(GraphicsUtil.getAlphaComposite(0.9f));

		// The colors mirror around the center stop 0.5, so the base color sits mid-thickness and
		// both edges are twice brightened.
		Color[] colors = { color.brighter().brighter(), color.brighter(), color, color.brighter(),
				color.brighter().brighter() };
		float[] fractions = { 0.1f, 0.3f, 0.5f, 0.7f, 0.9f };

		if (orientation == SwingConstants.HORIZONTAL)
		{
			// A zero thickness would give LinearGradientPaint equal start and end points, which it
			// rejects, so nothing is drawn.
			if (h == 0)
				return;

			LinearGradientPaint gradient = new LinearGradientPaint(x, y, x, y + h, fractions, colors);
			g2D.setPaint(gradient);
		} else if (orientation == SwingConstants.VERTICAL)
		{
			if (w == 0)
				return;

			LinearGradientPaint gradient = new LinearGradientPaint(x, y, x + w, y, fractions, colors);
			g2D.setPaint(gradient);
		}

		g2D.fillRoundRect(x, y, w, h, 5, 5);
	}

	public void paintScrollBarTrackBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation)
	{
		initializeColors();

		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The 2 by 2 tile has one pixel in the brightened paint color and three in brightened
		// gray; TexturePaint repeats it from 0,0 across the track, giving one dot every second
		// pixel in each direction.
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D big = bi.createGraphics();
		big.setColor(Color.gray.brighter());
		big.fillRect(0, 0, 2, 2);
		Color color = itsScrollBarPaintColor;
		big.setColor(color.brighter());
		big.fillRect(0, 0, 1, 1);

		Rectangle r = new Rectangle(0, 0, 2, 2);
		// The texture is drawn through GraphicsUtil's composite for 0.5, and the one for 1.0 is
		// set again afterwards for later painting.
		g2D.setComposite(GraphicsUtil.getAlphaComposite(0.5f));
		g2D.setPaint(new TexturePaint(bi, r));
		g2D.fillRect(x, y, w, h);
		g2D.setComposite(GraphicsUtil.getAlphaComposite(1.0f));
	}

	public void paintScrollBarTrackBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation)
	{
		initializeColors();

		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color color = itsScrollBarPaintColor;

		if (color != null)
		{
			g2D.setColor(color.brighter());
			g2D.drawRect(x, y, w - 1, h - 1);
		}
	}

	public void paintArrowButtonForeground(SynthContext theContext, Graphics theG, int theX, int theY, int theW,
			int theH, int theDirection)
	{
		initializeColors();

		Icon arrowImage = getArrowIcon(theDirection, 7);

		Graphics2D g2D = (Graphics2D) theG;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The icon is centered on (theX + theW) / 2, the middle of the box when theX is 0; for
		// theW = 15 and an icon 7 wide, centerX = 7 - 3 = 4.
		int centerX = ((theX + theW) / 2) - arrowImage.getIconWidth() / 2;
		int centerY = ((theY + theH) / 2) - arrowImage.getIconHeight() / 2;

		int aX = theX;
		int aY = theY;
		int aWidth = theW;
		int aHeight = theH;

		Color color = itsScrollBarPaintColor.brighter();

		// A pressed button uses the paint color without brightening, so it looks darker than an
		// idle one.
		if ((theContext.getComponentState() & SynthConstants.PRESSED) != 0)
			color = itsScrollBarPaintColor;

		Color[] colors = { color, color.darker(), color.darker().darker(), color.darker(), color };

		float[] fractions = { 0.02f, 0.4f, 0.6f, 0.8f, 0.9f };

		// The radius exceeds the larger side by 5, so for a 15 by 15 button the darkest stop, 0.6,
		// lies 12 pixels from the center.
		int radius = Math.max(theW, theH) + 5;

		RadialGradientPaint paint = new RadialGradientPaint((theX + theW) / 2, (theY + theH) / 2, radius, fractions,
				colors);

		// Extend the filled area by 10 pixels on the side facing away from the arrow
		if (theDirection == SwingConstants.NORTH)
		{
			aHeight = aHeight + 10;
		} else if (theDirection == SwingConstants.SOUTH)
		{
			aY = aY - 10;
			aHeight = aHeight + 10;
		} else if (theDirection == SwingConstants.WEST)
		{
			aWidth = aWidth + 10;
		} else if (theDirection == SwingConstants.EAST)
		{
			aX = aX - 10;
			aWidth = aWidth + 10;
		}

		g2D.setColor(color);
		g2D.setPaint(paint);
		g2D.fillRect(aX, aY, aWidth, aHeight);

		arrowImage.paintIcon(theContext.getComponent(), g2D, centerX, centerY);

		// After the arrow is drawn, a darkened white layer at 40 percent opacity covers the whole
		// extended area, dimming both the fill and the arrow.
		if ((theContext.getComponentState() & SynthConstants.DISABLED) != 0)
		{
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
			g2D.setColor(ARROWCOLOR.darker());
			g2D.fillRect(aX, aY, aWidth, aHeight);
		}

	}

	public void paintArrowButtonBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		initializeColors();

		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Color color = itsScrollBarPaintColor;

		if (color != null)
		{
			g2D.setColor(color.brighter());
			g2D.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * Returns the cached icon for a compass direction, creating it on first request; theArrowSize
	 * only affects that first creation, and any other direction returns null.
	 */
	ArrowIcon getArrowIcon(int theDirection, int theArrowSize)
	{
		ArrowIcon anArrowIcon = null;
		switch (theDirection)
		{

		case SwingConstants.NORTH:

			if (itsNorthArrowIcon == null)
			{
				itsNorthArrowIcon = new ArrowIcon(ArrowIcon.Orientation.UP, theArrowSize);
				itsNorthArrowIcon.setFillColor(ARROWCOLOR);
				itsNorthArrowIcon.setOutlineColor(ARROWCOLOR);
			}

			anArrowIcon = itsNorthArrowIcon;
			break;

		case SwingConstants.EAST:

			if (itsEastArrowIcon == null)
			{

				itsEastArrowIcon = new ArrowIcon(ArrowIcon.Orientation.RIGHT, theArrowSize);
				itsEastArrowIcon.setFillColor(ARROWCOLOR);
				itsEastArrowIcon.setOutlineColor(ARROWCOLOR);
			}

			anArrowIcon = itsEastArrowIcon;
			break;

		case SwingConstants.SOUTH:

			if (itsSouthArrowIcon == null)
			{

				itsSouthArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN, theArrowSize);
				itsSouthArrowIcon.setFillColor(ARROWCOLOR);
				itsSouthArrowIcon.setOutlineColor(ARROWCOLOR);
			}

			anArrowIcon = itsSouthArrowIcon;
			break;

		case SwingConstants.WEST:
			if (itsWestArrowIcon == null)
			{

				itsWestArrowIcon = new ArrowIcon(ArrowIcon.Orientation.LEFT, theArrowSize);
				itsWestArrowIcon.setFillColor(ARROWCOLOR);
				itsWestArrowIcon.setOutlineColor(ARROWCOLOR);
			}

			anArrowIcon = itsWestArrowIcon;
			break;

		default:
			break;
		}

		return anArrowIcon;
	}

	private void initializeColors()
	{
		itsThumbColor = UIManager.getColor("ScrollBar.ThumbColor");
		itsScrollBarPaintColor = UIManager.getColor("ScrollBar.PaintColor");

		// These fallbacks apply when UIManager has no color under the key.
		if (itsThumbColor == null)
			itsThumbColor = new Color(0x1E, 0x52, 0x82);

		if (itsScrollBarPaintColor == null)
			itsScrollBarPaintColor = new Color(0x3A, 0x3A, 0x3A);

		// A disabled thumb uses the track paint color, so it shows no accent.
		itsDisableThumbColor = itsScrollBarPaintColor;
	}
}
