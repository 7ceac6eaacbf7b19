/*
 * Paints root pane backgrounds as three horizontal bands over a gray base: a gradient from Color2
 * down to Color1, a solid Color1 band, and a gradient from Color1 down to Color3, with optional
 * rounded corners and outline. Colors and the border flag are read from UIManager the first time a
 * paint method finds a gradient color unset, and are kept in fields until installDefaults runs
 * again. Tree and tree-cell backgrounds get a flat fill in a separate UIManager color.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class RootPanePainter extends SynthPainter
{
	/** Color of the bright middle section, shared by both gradients. */
	private Color	m_Color1	= null;

	/** Top color of the upper gradient. */
	private Color	m_Color2	= null;

	/** Bottom color of the lower gradient. */
	private Color	m_Color3	= null;

	private Color	m_ColorBorder;

	private boolean	isBorderRequired	= false;
	private boolean	isOpaque			= false;

	/**
	 * The band height as a fraction of the pane height, and the band center as a fraction of the
	 * height from the top.
	 */
	float			brightSectionPercentage	= 0.05f;
	float			brightSectionPosition	= 0.1f;

	/**
	 * Corner diameters for the rounded fills and the outline, used only when a border is required.
	 */
	int				arcWidth				= 7;
	int				arcHeight				= 7;

	@Override
	public void paintRootPaneBackground(SynthContext theContext, Graphics theG, int theX, int theY, int theWidth,
			int theHeight)
	{
		if (!isInitilized())
			installDefaults();

		// Painting on a copy keeps the antialias hint and the paint out of the caller's Graphics;
		// the copy is disposed in finally.
		Graphics2D g2d = (Graphics2D) theG.create();
		try
		{
			g2d.setColor(Color.GRAY);
			// This gray shows through the corners that the rounded fills leave unpainted.
			g2d.fillRect(theX, theY, theWidth, theHeight);
			int width = theWidth;
			int height = theHeight;
			int contentWidth = width;
			int contentHeight = height;

			// For a height of 400: band height 20, center 40, start 30, end 50, and a lower
			// section 350 high.
			int brightSectionHeight = (int) (contentHeight * brightSectionPercentage);

			int brightSectionCenter = (int) (contentHeight * brightSectionPosition);
			int brightSectionStart = brightSectionCenter - (brightSectionHeight / 2);
			int brightSectionEnd = brightSectionStart + brightSectionHeight;
			int bottomSectionHeight = contentHeight - brightSectionEnd;

			GradientPaint darkPaint1 = new GradientPaint(contentWidth / 2, 0, m_Color2, contentWidth / 2, brightSectionStart, m_Color1);

			GradientPaint darkPaint2 = new GradientPaint(contentWidth / 2, brightSectionEnd, m_Color1, contentWidth / 2, contentHeight, m_Color3);

			g2d.setPaint(darkPaint1);
			if (isBorderRequired)
			{
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The extra 10 pixels run under the solid band, which is painted next and hides
				// the rounded lower corners of this fill.
				g2d.fillRoundRect(theX, theY, contentWidth, brightSectionStart + 10, arcWidth, arcHeight);
			}
			else
				g2d.fillRect(theX, theY, contentWidth, brightSectionStart + 10);

			g2d.setPaint(m_Color1);
			// The extra 10 pixels overlap the lower section, which is painted afterwards and
			// covers them, so no seam shows at brightSectionEnd.
			g2d.fillRect(theX, brightSectionStart, contentWidth, brightSectionHeight + 10);

			g2d.setPaint(darkPaint2);

			if (isBorderRequired)
				g2d.fillRoundRect(theX, brightSectionEnd, contentWidth, bottomSectionHeight, arcWidth, arcHeight);
			else
				g2d.fillRect(theX, brightSectionEnd, contentWidth, bottomSectionHeight);

			if (isBorderRequired)
			{
				g2d.setPaint(m_ColorBorder);
				g2d.drawRoundRect(theX, theY, contentWidth - 1, contentHeight - 1, arcWidth, arcHeight);
			}

		} finally
		{
			if (g2d != null)
			{
				g2d.dispose();
			}
		}
	}

	@Override
	public void paintTreeCellBackground(SynthContext theContext, Graphics g, int theX, int theY, int theWidth,
			int theHeight)
	{
		if (!isInitilized())
			installDefaults();
		Graphics2D g2d = (Graphics2D) g.create();
		try
		{
			g2d.setColor(UIManager.getColor("RootPane.TreeBackgroundColor"));
			g2d.fillRect(theX, theY, theWidth, theHeight);
		} finally
		{
			if (g2d != null)
			{
				g2d.dispose();
			}
		}

	}

	@Override
	public void paintTreeBackground(SynthContext theContext, Graphics g, int theX, int theY, int theWidth, int theHeight)
	{
		if (!isInitilized())
			installDefaults();
		Graphics2D g2d = (Graphics2D) g.create();
		try
		{
			g2d.setColor(UIManager.getColor("RootPane.TreeBackgroundColor"));
			g2d.fillRect(theX, theY, theWidth, theHeight);
		} finally
		{
			if (g2d != null)
			{
				g2d.dispose();
			}
		}

	}

	/**
	 * Is Painter initilized ?
	 * 
	 * @return true if all gradient colors are set
	 */
	private boolean isInitilized()
	{
		return ((m_Color1 != null) && (m_Color2 != null) && (m_Color3 != null));
	}

	/**
	 * Install all the required default for the Painter.
	 */
	public void installDefaults()
	{
		m_Color1 = UIManager.getColor("RootPane.Color1");
		m_Color2 = UIManager.getColor("RootPane.Color2");
		m_Color3 = UIManager.getColor("RootPane.Color3");
		m_ColorBorder = UIManager.getColor("RootPane.borderColor");
		// UIManager.getBoolean yields true only when the value under this key is a Boolean true;
		// any other value gives false, which turns off the rounded corners and the outline.
		isBorderRequired = UIManager.getBoolean("RootPane.borderColor");

		// Only the three gradient colors get fallbacks, so isInitilized is true once this method
		// returns, while the border color may stay null.
		if (m_Color1 == null)
			m_Color1 = new Color(55, 55, 55);

		if (m_Color2 == null)
			m_Color2 = new Color(53, 53, 53);

		if (m_Color3 == null)
			m_Color3 = new Color(23, 23, 23);
	}
}
