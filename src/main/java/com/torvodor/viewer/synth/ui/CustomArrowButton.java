package com.torvodor.viewer.synth.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Button that paints a left- or right-pointing arrow outline around its content
 * 
 * 
 */
public class CustomArrowButton extends JButton {

	/**
	 * The default orientation 0 matches neither LEFT nor RIGHT, so no outline is drawn until a
	 * constructor or updateUI(int) sets one.
	 */
	private static final long	serialVersionUID					= -7728213339935461491L;

	/** The arrow orientation (LEFT or RIGHT) */
	private int									itsOrientation						= 0;

	/** marks the left-pointing arrow */
	public static int						LEFT											= 1;

	/** marks the right-pointing arrow */
	public static int						RIGHT											= 2;

	private boolean							isSaveStateinPreferenceValue	= true;


	/**
	 * Creates a new CustomArrowButton object pointing left
	 * 
	 * @param theIsSaveStateinPreferenceValue boolean value
	 */
	public CustomArrowButton(boolean theIsSaveStateinPreferenceValue) {
		// Forwarding here means a button built this way always starts pointing left.
		this(LEFT, theIsSaveStateinPreferenceValue);
	}

	/**
	 * Creates a new CustomArrowButton object
	 * 
	 * @param theOrientation orientation(left or right)
	 * @param theIsSaveStateinPreferenceValue boolean value
	 */
	public CustomArrowButton(int theOrientation, boolean theIsSaveStateinPreferenceValue) {
		super();
		setOpaque(true);
		setBorderPainted(false);
		setFocusable(false);
		setContentAreaFilled(false);
		setName("CustomArrowButton");
		itsOrientation = theOrientation;
		isSaveStateinPreferenceValue = theIsSaveStateinPreferenceValue;
	}

	/**
	 * Update the UI component for the button
	 * 
	 * @param theOrientation the orientation to set(left or right)
	 */
	public void updateUI(int theOrientation) {
		// This overload is separate from Swing's no-argument updateUI(), which does not change the
		// orientation.
		itsOrientation = theOrientation;
		refreshUI();
	}

	/**
	 * Refresh UI Components
	 */
	private void refreshUI() {
		repaint();
		revalidate();
	}

	/**
	 * Paint the UI component for the button
	 * 
	 * @param theG the graphics for painting the component
	 */
	@Override
	public void paint(Graphics theG) {
		final Graphics2D g2D = (Graphics2D) theG;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final int aHeight = getHeight();
		final int aWidth = getWidth();

		// Vertical centre of the last pixel row; for example, height 25 gives (25 - 1) / 2 = 12.
		final int midY = (aHeight - 1) / 2;
		final Polygon polygon = new Polygon();
		if (itsOrientation == LEFT) {

			polygon.addPoint(0, midY);
			// The arrow tip is a fixed 10 pixels deep, whatever the button width.
			polygon.addPoint(10, 0);
			polygon.addPoint(aWidth - 1, 0);
			polygon.addPoint(aWidth - 1, aHeight - 1);
			polygon.addPoint(10, aHeight - 1);
		} else if (itsOrientation == RIGHT) {

			polygon.addPoint(0, 0);
			polygon.addPoint(aWidth - 10, 0);
			polygon.addPoint(aWidth - 2, midY);
			polygon.addPoint(aWidth - 10, aHeight - 2);
			polygon.addPoint(0, aHeight - 2);
		}
		// Any orientation other than LEFT or RIGHT skips the outline but still paints the button
		// content.
		theG.setColor(Color.LIGHT_GRAY);
		if (itsOrientation == LEFT || itsOrientation == RIGHT) {
			theG.drawPolygon(polygon);
		}

		// The outline is drawn first, so the content paints over it. Because the content area is
		// not filled, the outline stays visible.
		super.paint(theG);
	}

	/**
	 * Provide the save status flag for storing the state information in the preference store.
	 * 
	 * @return boolean value
	 */
	public boolean isSaveStateinPreference() {
		return isSaveStateinPreferenceValue;
	}
}
