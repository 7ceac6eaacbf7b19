package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import org.apache.log4j.Logger;

/**
 * 
 * Synth Painter for split pane.
 * 
 */
public class SplitPanePainter extends SynthPainter {

	/** The logger */
	private static final Logger itsLogger = Logger
			.getLogger(SplitPanePainter.class);

	/**
	 * This method paints the split pane divider background with the
	 * component's background
	 * 
	 * @param theContext
	 *            the Synth Context
	 * @param theGraphics
	 *            Graphics to paint
	 * @param theX
	 *            x location
	 * @param theY
	 *            y location
	 * @param theWidth
	 *            width
	 * @param theHeight
	 *            height
	 * 
	 */
	@Override
	public void paintSplitPaneDividerBackground(SynthContext theContext,
			Graphics theGraphics, int theX, int theY, int theWidth, int theHeight) {
		// paint the split pane divider with the component's background color.
		JComponent aComponent = theContext.getComponent();
		theGraphics.setColor(aComponent.getBackground());
		theGraphics.fillRect(theX, theY, theWidth, theHeight);
	}

	/**
	 * This method paints the split pane divider background with the
	 * component's background
	 * 
	 * @param theContext
	 *            the Synth Context
	 * @param theG
	 *            Graphics to paint
	 * @param theX
	 *            x location
	 * @param theY
	 *            y location
	 * @param theWidth
	 *            width
	 * @param theHeight
	 *            height
	 * @param theOrientation
	 *            the orientation.
	 * 
	 */
	@Override
	public void paintSplitPaneDividerBackground(SynthContext theContext,
			Graphics theG, int theX, int theY, int theWidth, int theHeight,
			int theOrientation) {
		// call paint split pane divider background.
		paintSplitPaneDividerBackground(theContext, theG, theX, theY,
				theWidth, theHeight);
	}

	/**
	 * This method paints the split pane divider Foreground...draw grip lines
	 * in the middle of the divider.
	 * 
	 * @param theContext
	 *            the Split Pane Context
	 * @param theGraphics
	 *            Graphics to paint
	 * @param theX
	 *            x location
	 * @param theY
	 *            y location
	 * @param theWidth
	 *            width
	 * @param theHeight
	 *            height
	 * @param theOrientation
	 *            divider orientation
	 */
	@Override
	public void paintSplitPaneDividerForeground(SynthContext theContext,
			Graphics theGraphics, int theX, int theY, int theWidth,
			int theHeight, int theOrientation) {
		// get divider color
		JComponent aComponent = theContext.getComponent();
		Color aForegroundColor = aComponent.getForeground();
		theGraphics.setColor(aForegroundColor);

		// drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the outline inside
		// the divider.
		theGraphics.drawRect(theX, theY, theWidth - 1, theHeight - 1);

		// Grip lines are always gray, whatever the style defines.
		theGraphics.setColor(Color.GRAY);

		// calculate the line positions
		if (theOrientation == JSplitPane.VERTICAL_SPLIT) {
			// Grip positions use only theWidth and theHeight, not theX and theY, so the grip is
			// centred on a divider painted from the origin. The grip is a 50 by 4 block: two pairs
			// of 20 px lines, 3 px apart, with a 10 px gap between the pairs. For example, 200 by
			// 10 gives lines at y 3 and 6, spanning x 75..95 and 105..125.
			int aWidth = 50;
			int aHeight = 4;

			// the calculations for the positioning is little confusing.. but
			// easy enough for you to understand...

			// line at the top
			theGraphics.drawLine((theWidth - aWidth) / 2,
					(theHeight - aHeight) / 2, (theWidth - aWidth) / 2 + 20,
					(theHeight - aHeight) / 2);

			// space 1

			// line at the bottom
			theGraphics.drawLine((theWidth - aWidth) / 2,
					(theHeight - aHeight) / 2 + 3, (theWidth - aWidth) / 2 + 20,
					(theHeight - aHeight) / 2 + 3);

			// gap 2 ........

			// line at the top
			theGraphics.drawLine((theWidth - aWidth) / 2 + 30,
					(theHeight - aHeight) / 2, (theWidth - aWidth) / 2 + 50,
					(theHeight - aHeight) / 2);

			// space 1

			// line at the bottom
			theGraphics.drawLine((theWidth - aWidth) / 2 + 30,
					(theHeight - aHeight) / 2 + 3, (theWidth - aWidth) / 2 + 50,
					(theHeight - aHeight) / 2 + 3);

		} else {
			// This is the same grip turned for a horizontal split, 4 by 50. For example, 10 by 200
			// gives lines at x 3 and 6, spanning y 75..95 and 105..125.
			int aWidth = 4;
			int aHeight = 50;

			// the calculations for the positioning is little confusing.. but
			// easy enough for you to understand...

			// line at the left
			theGraphics.drawLine((theWidth - aWidth) / 2,
					(theHeight - aHeight) / 2, (theWidth - aWidth) / 2,
					(theHeight - aHeight) / 2 + 20);

			// space 1

			// line at the right
			theGraphics.drawLine((theWidth - aWidth) / 2 + 3,
					(theHeight - aHeight) / 2, (theWidth - aWidth) / 2 + 3,
					(theHeight - aHeight) / 2 + 20);

			// gap 2

			// line at the left
			theGraphics.drawLine((theWidth - aWidth) / 2,
					(theHeight - aHeight) / 2 + 30, (theWidth - aWidth) / 2,
					(theHeight - aHeight) / 2 + 50);

			// space 1

			// line at the right
			theGraphics.drawLine((theWidth - aWidth) / 2 + 3,
					(theHeight - aHeight) / 2 + 30,
					(theWidth - aWidth) / 2 + 3,
					(theHeight - aHeight) / 2 + 50);

		}

	}

	/**
	 * These three overrides only call the SynthPainter defaults.
	 */
	@Override
	public void paintSplitPaneDragDivider(SynthContext context, Graphics g,
			int x, int y, int w, int h, int orientation) {
		super.paintSplitPaneDragDivider(context, g, x, y, w, h, orientation);
	}

	@Override
	public void paintSplitPaneBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h) {
		super.paintSplitPaneBackground(context, g, x, y, w, h);
	}

	@Override
	public void paintSplitPaneBorder(SynthContext context, Graphics g, int x,
			int y, int w, int h) {
		super.paintSplitPaneBorder(context, g, x, y, w, h);
	}

}
