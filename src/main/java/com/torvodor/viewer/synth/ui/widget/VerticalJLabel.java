package com.torvodor.viewer.synth.ui.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * Label whose icon and text run from bottom to top, or from top to bottom when clockwise. It
 * paints as a plain label turned by a quarter, so width and height trade places.
 */
public class VerticalJLabel extends JLabel {

	private static final long serialVersionUID = -3493117823427958216L;

	private final boolean itsClockwise;

	/** True only while the label paints itself turned, so that the size reads swapped. */
	private boolean itsPainting;

	public VerticalJLabel(boolean theClockwise) {
		itsClockwise = theClockwise;
	}

	public Dimension getPreferredSize() {
		Dimension aSize = super.getPreferredSize();
		// An explicit preferred size is taken as given.
		return isPreferredSizeSet() ? aSize : new Dimension(aSize.height, aSize.width);
	}

	public int getWidth() {
		return itsPainting ? super.getHeight() : super.getWidth();
	}

	public int getHeight() {
		return itsPainting ? super.getWidth() : super.getHeight();
	}

	protected void paintComponent(Graphics theGraphics) {
		Graphics2D aGraphics = (Graphics2D) theGraphics.create();
		try {
			if (itsClockwise) {
				aGraphics.translate(super.getWidth(), 0);
				aGraphics.rotate(Math.PI / 2);
			} else {
				aGraphics.translate(0, super.getHeight());
				aGraphics.rotate(-Math.PI / 2);
			}
			itsPainting = true;
			super.paintComponent(aGraphics);
		} finally {
			itsPainting = false;
			aGraphics.dispose();
		}
	}
}
