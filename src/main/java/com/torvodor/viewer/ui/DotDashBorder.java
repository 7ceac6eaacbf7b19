package com.torvodor.viewer.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Border of a given thickness drawn in two colours: dashes of the first colour over a line of the
 * second.
 */
public class DotDashBorder extends AbstractBorder {

	private static final long serialVersionUID = -4326302567815216049L;

	/** Dashes as long as the border is thick, with gaps of the same length. */
	public static final int DOT = 1;

	/** Dashes three times as long as the border is thick. */
	public static final int DASH_SHORT = 3;

	/** Dashes six times as long as the border is thick. */
	public static final int DASH_LONG = 6;

	private final int itsDashFactor;

	private final int itsThickness;

	private final Color itsDashColor;

	private final Color itsGapColor;

	/**
	 * @param theDashFactor dash length in border thicknesses: {@link #DOT}, {@link #DASH_SHORT} or
	 *            {@link #DASH_LONG}
	 */
	public DotDashBorder(int theDashFactor, int theThickness, Color theDashColor, Color theGapColor) {
		itsDashFactor = Math.max(1, theDashFactor);
		itsThickness = Math.max(1, theThickness);
		itsDashColor = theDashColor;
		itsGapColor = theGapColor;
	}

	@Override
	public void paintBorder(Component theComponent, Graphics theGraphics, int theX, int theY, int theWidth, int theHeight) {
		Graphics2D aGraphics = (Graphics2D) theGraphics.create();
		try {
			float anOffset = itsThickness / 2.0f;
			int aWidth = theWidth - itsThickness;
			int aHeight = theHeight - itsThickness;
			aGraphics.translate(theX + anOffset, theY + anOffset);
			if (itsGapColor != null) {
				aGraphics.setStroke(new BasicStroke(itsThickness));
				aGraphics.setColor(itsGapColor);
				aGraphics.drawRect(0, 0, aWidth, aHeight);
			}
			float aDash = itsDashFactor * itsThickness;
			aGraphics.setStroke(new BasicStroke(itsThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
					new float[] { aDash, itsThickness * (itsDashFactor == DOT ? 1.0f : 2.0f) }, 0.0f));
			aGraphics.setColor(itsDashColor);
			aGraphics.drawRect(0, 0, aWidth, aHeight);
		} finally {
			aGraphics.dispose();
		}
	}

	@Override
	public Insets getBorderInsets(Component theComponent) {
		return new Insets(itsThickness, itsThickness, itsThickness, itsThickness);
	}

	@Override
	public Insets getBorderInsets(Component theComponent, Insets theInsets) {
		theInsets.set(itsThickness, itsThickness, itsThickness, itsThickness);
		return theInsets;
	}
}
