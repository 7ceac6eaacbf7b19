package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * Slider painter which draws Slider thumb and track.
 */
public class SliderPainter extends SynthPainter {
	/** Default Slider Track Inner Color */
	private static final Color DEFAULTTRACKINNERCOLOR = Color.white;
	/** Default Slider Track Color */
	private static final Color DEFAULTSLIDERTRACKCOLOR = Color.gray;
	/** Default Slider Thumb Paint Color */
	private static final Color DEFAULTTHUMBPAINTCOLOR = DEFAULTSLIDERTRACKCOLOR;

	/** Thumb image for vertical slider */
	private BufferedImage m_verticalThumbImage = null;
	/** Thumb image for horizontal slider */
	private BufferedImage m_horizontalThumbImage = null;
	/** Track X */
	int m_trackX;
	/** Track Y */
	int m_trackY;

	/**
	 ** This method paints the Slider Thumb
	 * 
	 * @param context
	 *            the Synth Context
	 * @param g
	 *            Graphics to paint
	 * @param x
	 *            x location
	 * @param y
	 *            y location
	 * @param w
	 *            width
	 * @param h
	 *            height
	 * @param orientation
	 *            slider orientation
	 */
	@Override
	public void paintSliderThumbBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h, int orientation) {

		// Antialiasing is switched on for a copy of the graphics passed in. The copy is disposed at
		// the end of the method, so nothing draws with it after that.
		Graphics2D g2D = (Graphics2D) g.create();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		int width = w;
		int height = h;

		// Thumb opacity is 0.99 normally and drops to 0.9 while the mouse is over the slider.
		float alpha = 0.99f;

		// get colors
		Color color = UIManager.getColor("SliderThumb.paintColor");
		// The thumb image is built from the style's background color. It must not be null, because
		// getThumbImage derives darker and brighter shades from it.
		Color thumbImageColor = context.getStyle().getColor(context,
				ColorType.BACKGROUND);

		// if no colors configured, use default color.
		if (color == null) {
			color = DEFAULTTHUMBPAINTCOLOR;
		}
		// if orientation is horizontal
		if (orientation == SwingConstants.HORIZONTAL) {
			// When not hovered, the horizontal thumb is 4 px narrower and shifted 2 px right, so
			// it stays centred. For example, w=12 at x=0 paints 8 px wide at x=2. Hovering
			// restores the full width and the original x.
			width = w - 4;
			height = h;
			x = x + 2;

			if ((context.getComponentState() & SynthConstants.MOUSE_OVER) != 0) {
				// set low opacity and enlarge the width and height
				width = w;
				height = h;
				alpha = 0.9f;
				x = x - 2;
			}
		}
		// if orientation is vertical
		if (orientation == SwingConstants.VERTICAL) {
			// swap the width and height
			width = h;
			// The vertical thumb image is h wide and w tall. It sits 1 px lower unless hovered.
			height = w;
			y = y + 1;

			if ((context.getComponentState() & SynthConstants.MOUSE_OVER) != 0) {
				// set low opacity and enlarge the width and height
				width = h;
				height = w;
				alpha = 0.9f;
				y = y - 1;
			}
		}

		// set composite
		g2D.setComposite(GraphicsUtil.getAlphaComposite(alpha));

		// if orientation is horizontal, draw the horizontal thumb icon
		if (orientation == SwingConstants.HORIZONTAL) {
			// create the buffered image if the image is null or image width and
			// image height
			// is changed
			if (m_horizontalThumbImage == null
					|| m_horizontalThumbImage.getWidth() != width) {
				// This painter keeps one cached image per orientation, and it is rebuilt only when
				// its width differs. A change of height or of style color alone keeps the old
				// image.
				m_horizontalThumbImage = getThumbImage(width, height,
						orientation, thumbImageColor);
			}
			g2D.drawImage(m_horizontalThumbImage, x, y, null);
		} // if orientation is vertical, draw the vertical thumb icon
		else if (orientation == SwingConstants.VERTICAL) {
			// create the buffered image if the image is null or image width and
			// image height
			// is changed
			if (m_verticalThumbImage == null
					|| m_verticalThumbImage.getHeight() != height) {
				// Only a change of height rebuilds the vertical cache.
				m_verticalThumbImage = getThumbImage(width, height,
						orientation, thumbImageColor);
			}
			g2D.drawImage(m_verticalThumbImage, x, y, null);
		}
		// set the composite rule to its original rule.
		g2D.setComposite(GraphicsUtil.getAlphaComposite(1));
		g2D.dispose();
	}

	/**
	 * Creates the Slider Thumb Image.
	 * 
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param orientation
	 *            orientation
	 * @param thumbImageColor
	 *            color
	 * @return the thumb image
	 */
	private BufferedImage getThumbImage(int width, int height, int orientation,
			Color thumbImageColor) {
		// fill the image with transparent colour
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		// width and height must be positive, because BufferedImage rejects zero or negative sizes.
		// For example, an unhovered horizontal thumb needs w above 4.
		Graphics2D g2D = (Graphics2D) image.getGraphics();

		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		Color[] colors = new Color[] { thumbImageColor,
				thumbImageColor.darker(), thumbImageColor.brighter() };
		// gradient distribution across the whole length of the thumb
		// the color layout is thus:
		// 0 -- 20% is thumbImageColor
		// 20% --80% is thumbImageColor --> thumbImageColor.darker()
		// 80% --100% is thumbImageColor.darker() -->
		// thumbImageColor.brighter()
		float[] fractions = new float[] { 0.2f, 0.8f, 1f };
		// The gradient always runs top to bottom over height+2, so its last stop falls 2 px below
		// the image. For example, height 10 puts the stops at y 2.4, 9.6 and 12.
		LinearGradientPaint paint = new LinearGradientPaint(0, 0, 0,
				height + 2, fractions, colors);

		g2D.setColor(thumbImageColor);
		g2D.setPaint(paint);
		Polygon polygon = new Polygon();
		polygon.addPoint(0, 0);
		// The horizontal thumb is a pentagon pointing down from its centre. For example, 8 by 16
		// gives (0,0),(8,0),(8,8),(4,16),(0,8).
		if (orientation == SwingConstants.HORIZONTAL) {
			polygon.addPoint(width, 0);
			polygon.addPoint(width, height / 2);
			polygon.addPoint(width / 2, height);
			polygon.addPoint(0, height / 2);
		} else if (orientation == SwingConstants.VERTICAL) {
			polygon.addPoint(0, height);
			polygon.addPoint(width / 2, height);
			polygon.addPoint(width, height / 2);
			polygon.addPoint(width / 2, 0);
		}
		polygon.addPoint(0, 0);
		g2D.fillPolygon(polygon);

		g2D.dispose();

		return image;
	}

	/**
	 ** This method paints the Slider border.
	 * 
	 * @param context
	 *            the Synth Context
	 * @param g
	 *            Graphics to paint
	 * @param x
	 *            x location
	 * @param y
	 *            y location
	 * @param w
	 *            width
	 * @param h
	 *            height
	 */
	@Override
	public void paintSliderBorder(SynthContext context, Graphics g, int x,
			int y, int w, int h) {
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		if ((context.getComponentState() & SynthConstants.FOCUSED) != 0) {
			// TBD
		}
	}

	/**
	 ** This method paints the Slider Track.
	 * 
	 * @param context
	 *            the Synth Context
	 * @param g
	 *            Graphics to paint
	 * @param x
	 *            x location
	 * @param y
	 *            y location
	 * @param w
	 *            width
	 * @param h
	 *            height
	 * @param orientation
	 *            slider orientation
	 */
	@Override
	public void paintSliderTrackBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h, int orientation) {
		// The origin of the last painted track is kept in package-visible fields.
		m_trackX = x;
		m_trackY = y;

		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		int stWidth = w;
		// The track is always 6 px thick, whatever h is.
		int stHeight = 6;

		int archSize = 5;
		int tX = x;
		int tY = y;

		// get track color configured.
		Color color = UIManager.getColor("SliderTrack.paintColor");

		// if no colors configured, use default track color(gray).
		if (color == null) {
			color = DEFAULTSLIDERTRACKCOLOR;
		}
		// get brighter shade of track color
		Color m_brighterShade = color.brighter();
		// get darker shade of track color
		Color m_darkShade = color.darker();

		// If selected, change track colour to currently set track colour's
		// darker
		if ((context.getComponentState() & SynthConstants.SELECTED) != 0) {
			color = color.darker();
		}

		// get track inner color configured.
		Color innerColor = UIManager.getColor("SliderTrack.paintInnerColor");

		// if no inner color configured, use default color.
		if (innerColor == null) {
			innerColor = DEFAULTTRACKINNERCOLOR;
		}
		// get inner color's darker.
		Color innerTrackColor = innerColor.darker();

		// if orientation is horizontal
		if (orientation == SwingConstants.HORIZONTAL) {
			// create gradient paint for upper slider track section,
			GradientPaint paint = new GradientPaint(tX, tY, m_darkShade, tX, tY
					+ stHeight / 2, m_brighterShade);
			g2D.setPaint(paint);
			// The upper half is 5 px tall (6/2+2) and overlaps the lower half by 2 px; the lower
			// fill, drawn next, covers the overlap. Shades run from dark at the edges to bright at
			// the middle, y+3.
			g2D.fillRoundRect(tX, tY, stWidth, stHeight / 2 + 2, archSize,
					archSize);

			// create gradient paint for lower slider track section,
			paint = new GradientPaint(tX, tY + stHeight / 2, m_brighterShade,
					tX, tY + stHeight, m_darkShade);
			g2D.setPaint(paint);
			g2D.fillRoundRect(tX, tY + stHeight / 2, stWidth, stHeight / 2,
					archSize, archSize);

			g2D.setPaint(null);
			// fill track inner area with the plain color(track inner color's
			// darker)
			g2D.setColor(innerTrackColor);
			// This is a 2 px inner line inset by 2 px, covering x+2 to x+w-2 on rows y+2 and y+3.
			g2D.fillRoundRect(tX + 2, tY + 2, w - 4, 2, 5, 5);
		}
		// if orientation is vertical
		if (orientation == SwingConstants.VERTICAL) {
			// interchange slider track width and slider height
			stHeight = h;
			// The vertical layout mirrors the horizontal one: 6 px wide and the full h tall.
			stWidth = 6;
			tX = x;
			tY = y;

			// create gradient paint for left slider track section,
			GradientPaint paint = new GradientPaint(tX, tY, m_darkShade, tX
					+ stWidth / 2, tY, m_brighterShade);
			g2D.setPaint(paint);
			g2D.fillRoundRect(tX, tY, stWidth / 2 + 2, stHeight, archSize,
					archSize);

			// create gradient paint for right slider track section
			paint = new GradientPaint(tX + stWidth / 2, tY, m_brighterShade,
					tX + stWidth, tY, m_darkShade);
			g2D.setPaint(paint);
			g2D.fillRoundRect(tX + stWidth / 2, tY, stWidth / 2, stHeight,
					archSize, archSize);
			g2D.setPaint(null);
			// fill track inner area with the plain color(track inner color's
			// darker)
			g2D.setColor(innerTrackColor);
			// The inner line covers columns x+2 and x+3, from y+2 to y+h-2.
			g2D.fillRoundRect(tX + 2, tY + 2, 2, h - 4, 5, 5);
		}
	}
}
