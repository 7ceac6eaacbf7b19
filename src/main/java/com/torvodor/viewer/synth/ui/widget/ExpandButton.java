/*
 * A borderless toggle button that paints only a triangular arrow, and its selected state serves as
 * the expanded state. The arrow points right when collapsed and down when expanded. Each paint
 * recomputes the arrow's orientation, size and colors from the current size, insets, rollover
 * state and enabled state, so the shared ArrowIcon carries nothing over between paints.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;

public class ExpandButton extends JToggleButton {

	private static final long serialVersionUID = -65351800201431799L;

	/** Used as the default foreground color for the arrow. */
	private static final Color DEFAULT_FOREGROUND_COLOR = new Color(32, 32, 255);

	/** Used as the default color for the arrow when button is disabled. */
	private static final Color DEFAULT_DISABLED_COLOR = Color.LIGHT_GRAY;

	/**
	 * The fraction of the smaller inner dimension that the arrow takes up.
	 */
	private static float ARROW_SIZE_SCALE_FACTOR = 0.75F;

	private ArrowIcon arrowIcon =
			new ArrowIcon(ArrowIcon.Orientation.RIGHT, ArrowIcon.Style.OUTLINED_TRIANGLE, 11);

	private Color highlightColor = Color.WHITE;
	private boolean showArrowWhenDisabled = false;

	public ExpandButton() {
		setBorder(BorderFactory.createEmptyBorder());
		setForeground(DEFAULT_FOREGROUND_COLOR);
		setFocusable(false);
		setRolloverEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public Color getHighlight() {
		return highlightColor;
	}

	public void setHighlight(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	public void setShowArrowWhenDisabled(boolean show) {
		showArrowWhenDisabled = show;
	}

	public boolean isExpanded() {
		return isSelected();
	}

	public void setExpanded(boolean expanded) {
		setSelected(expanded);
	}

	@Override
	@SuppressWarnings( {"OverriddenMethodCallDuringObjectConstruction"})
	protected void paintComponent(Graphics g) {
		// Painting works on a copy of the graphics so that color changes never reach other
		// painting, and the finally block disposes of that copy.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			final int width = getWidth();
			final int height = getHeight();
			final Insets insets = getInsets();

			// clear current background
			if (isOpaque()) {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, width, height);
			}

			// update orientation based on expanded state
			arrowIcon.setOrientation(
					isExpanded() ? ArrowIcon.Orientation.DOWN : ArrowIcon.Orientation.RIGHT);

			// determine arrow size
			int maxIconWidth = width - insets.left - insets.right;
			int maxIconHeight = height - insets.top - insets.bottom;
			// Adding 0.5 rounds to the nearest pixel. For a 22x22 button with an 8-pixel left
			// inset, min(14, 22) * 0.75 = 10.5, which becomes 11. Any result below 3 is raised to
			// 3.
			int iconSize = (int) ((Math.min(maxIconWidth, maxIconHeight) * ARROW_SIZE_SCALE_FACTOR + 0.5F));
			if (iconSize < 3) iconSize = 3;
			arrowIcon.setSize(iconSize);

			// configure paint colors
			if (isEnabled()) {
				if (getModel().isRollover()) {
					arrowIcon.setFillColor(getHighlight());
				} else {
					arrowIcon.setFillColor(getForeground());
				}

				arrowIcon.setOutlineColor(Color.BLACK);
			} else {
				arrowIcon.setFillColor(DEFAULT_DISABLED_COLOR);
				arrowIcon.setOutlineColor(DEFAULT_DISABLED_COLOR);
			}

			// paint arrow
			if (isEnabled() || showArrowWhenDisabled) {
				int x = (width - arrowIcon.getIconWidth()) / 2;
				int y = (height - arrowIcon.getIconHeight()) / 2;
				arrowIcon.paintIcon(this, g2, x, y);
			}
		} finally {
			if (g2 != null) g2.dispose();
		}
	}

}
