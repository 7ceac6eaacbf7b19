package com.torvodor.viewer.synth.ui.progressindicator;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * This class is an implementation of {@link ProgressIcon} that maintains a list of rendered images that are
 * used to simulate a spinning icon.
 * 
 */
public class SpinningProgressIcon extends ProgressIcon
{
	/**
	 * The minimum alpha level of the fading lines.
	 */
	private static final int ALPHA = 32;
	/**
	 * The width and height of the icon.
	 */
	private static final int ICON_SIZE = 32;
	/**
	 * Set to rotate the moving icon clockwise or counter clockwise.
	 */
	private boolean itsSpinningDir = true;
	/**
	 * The base color of the spinning image. Alpha is applied to it to produce the rendered
	 * image.
	 */
	private Color itsColor = Color.GRAY.brighter();

	/**
	 * The default frame count for a spinning progress icon.
	 */
	private static final int DEFAULTFRAMECOUNT = 16;

	/**
	 * Interval between frames of the spin animation.
	 */
	public static final int SPIN_INTERVAL = 62;

	/**
	 * Creates a spinning progress icon with the default frame count and size.
	 */
	public SpinningProgressIcon()
	{
		// Sixteen 32x32 frames. Advancing one frame per SPIN_INTERVAL gives one full turn every 16
		// intervals.
		super(DEFAULTFRAMECOUNT, ICON_SIZE, ICON_SIZE);
	}

	/**
	 * Given the current size of the icon for spinning rendering, set desired stroke width.
	 * @param theSize is the base size
	 * @return the desired stroke width
	 */
	protected float getStrokeWidth(int theSize)
	{
		// At the 256-unit drawing size this is 16 units, which scales to 2 pixels on a 32-pixel
		// icon.
		return theSize / 16.0f;
	}

	/**
	 * This is the implimentation specific code for rendering an animation frame.
	 * @param theComponent - the component to render in
	 * @param theFrameIndex -the Nth frame to render
	 * @return the rendered image
	 */
	@Override
	protected Image createImageFrame(Component theComponent, int theFrameIndex)
	{
		int aWidth = getIconWidth();
		int aHight = getIconHeight();
		int aSize = Math.min(aWidth, aHight);

		// create a translucent image to draw the frame into
		Image aCurrentImageFrame = theComponent != null ? theComponent
				.getGraphicsConfiguration().createCompatibleImage(aWidth,
						aHight, Transparency.TRANSLUCENT)
				: new BufferedImage(aWidth, aHight,
						BufferedImage.TYPE_INT_ARGB);

		Graphics2D aGraphics2D = (Graphics2D) aCurrentImageFrame.getGraphics();

		aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Clear makes the pixels under the oval fully transparent. Src then writes each line's
		// colour and alpha as given instead of blending them.
		aGraphics2D.setComposite(AlphaComposite.Clear);

		aGraphics2D.fillOval(0, 0, aWidth, aHight);
		aGraphics2D.setComposite(AlphaComposite.Src);

		// determine the sizes to use for the icon
		final int FULL_SIZE = 256;
		// Spokes are laid out in a fixed 256-unit space and scaled down, so their shape does not
		// depend on the icon size.
		float aStrokeWidth = getStrokeWidth(FULL_SIZE);
		float aFraction = 0.6f;

		aGraphics2D.setStroke(new BasicStroke(aStrokeWidth,
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		aGraphics2D.translate(aWidth / 2.0f, aHight / 2.0f);
		// For 32x32 the scale is 32 / 256 = 0.125. Using the smaller side keeps the circle inside
		// a non-square icon.
		float aScale = aSize / (float) FULL_SIZE;
		aGraphics2D.scale(aScale, aScale);

		int aAlpha = 255;
		// 128 - 1 - 8 = 119, so the round cap at the outer end, half a stroke wide, stays inside
		// the 128-unit edge.
		int aRadius = FULL_SIZE / 2 - 1 - (int) (aStrokeWidth / 2.0f);
		int aFrameCount = getFrameCount();
		for (int aIndex = 0; aIndex < aFrameCount; aIndex++)
		{
			double cos, sin;
			if (itsSpinningDir)
			{
				// Spoke 0, the brightest, sits at angle 2*PI*theFrameIndex/aFrameCount. With y
				// pointing down it moves clockwise as the frame grows, and later spokes trail
				// behind it.
				cos = Math.cos(Math.PI * 2 - Math.PI * 2 * (aIndex - theFrameIndex)
						/ aFrameCount);
				sin = Math.sin(Math.PI * 2 - Math.PI * 2 * (aIndex - theFrameIndex)
						/ aFrameCount);
			}
			else
			{
				// The negated angle mirrors the layout, so the spin runs counterclockwise.
				cos = Math.cos(Math.PI * 2 * (aIndex - theFrameIndex)
						/ aFrameCount - Math.PI * 2);
				sin = Math.sin(Math.PI * 2 * (aIndex - theFrameIndex)
						/ aFrameCount - Math.PI * 2);
			}

			// determine the end points of the rendered icon line
			int aStartX = (int) (aRadius * aFraction * cos);
			// Each spoke runs from 60% of the radius, about 71 units, out to the full radius.
			int aEndX = (int) (aRadius * cos);
			int aStartY = (int) (aRadius * aFraction * sin);
			int aEndY = (int) (aRadius * sin);
			aGraphics2D.setColor(new Color(itsColor.getRed(), itsColor
					.getGreen(), itsColor.getBlue(), Math.min(255, aAlpha)));

			// draw the line for the icon
			aGraphics2D.drawLine(aStartX, aStartY, aEndX, aEndY);
			// Alpha falls by a quarter per spoke with integer rounding, floored at ALPHA: 255,
			// 191, 143, 107, 80, 60, 45, 33, then 32 for the rest.
			aAlpha = Math.max(ALPHA, (aAlpha * 3) / 4);
		}
		aGraphics2D.dispose();
		return aCurrentImageFrame;
	}

	/**
	 * @return the String describing this object
	 */
	@Override
	public String toString()
	{
		return "[Width: " + getIconWidth() + ", Height: " + getIconHeight()
				+ ",Frame Count:" + getFrameCount() + "]";
	}
}
