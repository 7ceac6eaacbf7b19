/*
 * Renders a table cell's availability status as a shared, server-loaded icon with a translucent
 * filled arc painted over it. getTableCellRendererComponent turns the cell value into a status
 * code and tooltip. paintComponent then paints the icon and calls renderProgressArc, which picks
 * the colour and sweep from that code. The icon is a lazily created static that renderProgressArc
 * reads for its sizes, so getStatusIcon, which the constructor calls, must run before any arc is
 * drawn.
 */
package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.viewer.service.ViewerApplication;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class AvailabilityStatusIndicator extends JLabel implements
		TableCellRenderer {

	private static final long serialVersionUID = -7495416725529238928L;

	private int preferredWidth = -1;

	private int preferredHeight = -1;

	/**
	 * Status code; -2 is also what getAvailabilityStatus(Object) returns for a non-Integer value,
	 * and it is drawn as a full grey disc.
	 */
	private int availabilityStatus = -2;

	private static ImageIcon availabilityStatusIcon;

	/**
	 * Lazily initializes the status icon from the server. If the server URL
	 * cannot be obtained or is malformed, an exception is thrown.
	 * 
	 * @return the status icon.
	 */
	public static synchronized ImageIcon getStatusIcon() {
		// Check-then-create under the class lock, so concurrent first callers share one icon
		// instance.
		if (availabilityStatusIcon == null) {
			String serverURL = ViewerApplication.getServerRootURL();

			if (serverURL == null) {
				throw new NullPointerException(
						"The server URL could not be obtained.");
			} else if (!serverURL.endsWith("/")) {
				// Adds the separator so the root and the relative image path below are joined by a
				// slash.
				serverURL += "/";
			}

			String iconPath = serverURL
					+ "images/viewer/rtwl/statusIcons/AvailabilityStatusIcon.png";

			try {
				URL url = new URL(iconPath);

				availabilityStatusIcon = new ImageIcon(url);
			} catch (MalformedURLException e) {
				throw new RuntimeException("The server URL is malformed");
			}
		}

		return availabilityStatusIcon;
	}

	/**
	 * Non-Integer values, null included, map to -2.
	 */
	public static int getAvailabilityStatus(Object value) {
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else {
			return -2;
		}
	}

	// Transparent colors for rendering
	private static final float alpha = 0.5f;

	private static final Color transparentGrey = new Color(0.5f, 0.5f, 0.5f,
			alpha);

	private static final Color transparentRed = new Color(1.0f, 0.14f, 0.22f,
			alpha);

	private static final Color transparentOrange = new Color(1.0f, 0.49f, 0.18f,
			alpha);

	private static final Color transparentBlue = new Color(0.27f, 0.35f, 1.0f,
			alpha);

	private static final Color transparentGreen = new Color(0.0f, 1f, 0.0f,
			alpha);

	public AvailabilityStatusIndicator() {
		super();

		setName("Availability");

		setHorizontalAlignment(CENTER);

		setVerticalAlignment(CENTER);

		// Creates the shared icon on the first construction, and throws if the server root URL is
		// null or malformed.
		setIcon(getStatusIcon());

		setText(null);

		setToolTipText("Status: Unknown");
	}

	public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
	}

	public int getAvailabilityStatus() {
		return availabilityStatus;
	}

	public void setAvailabilityStatus(final int availabilityStatus,
			final boolean repaint) {
		this.availabilityStatus = availabilityStatus;

		setToolTipText(AvailabilityStatusManager
				.getToolTipText(availabilityStatus));

		if (repaint) {
			repaint();
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// One instance paints every cell, so the status is reset for each cell. No repaint is
		// requested because the table paints the returned component itself.
		setAvailabilityStatus(getAvailabilityStatus(value), false);

		return this;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		renderProgressArc(this, g, availabilityStatus);
	}

	public static void renderProgressArc(final JLabel label, final Graphics g,
			final int availabilityStatus) {
		// Determine the location of the icon so that the progress arc
		// appears around the center of the icon.
		Insets insets = label.getInsets();

		// Centres the icon inside the insets. For example, width 40, insets 2 and 2, and icon
		// width 16 give (40-4)/2 - 8 + 2 = 12.
		int xTranslation = (label.getWidth() - insets.right - insets.left) / 2
				- availabilityStatusIcon.getIconWidth() / 2 + insets.left;

		int yTranslation = (label.getHeight() - insets.top - insets.bottom) / 2
				- availabilityStatusIcon.getIconHeight() / 2 + insets.top;

		g.translate(xTranslation, yTranslation);

		// Codes -4 to -1 draw a full coloured disc, 0 and above draw a green clockwise sector, and
		// anything at or below -5 draws nothing.
		if (availabilityStatus > -5) {
			Graphics2D gobj = (Graphics2D) g;

			gobj.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			int arcSize = 0;

			if (availabilityStatus < 0) {
				if (availabilityStatus == -1) {
					g.setColor(transparentBlue);
				} else if (availabilityStatus == -4) {
					g.setColor(transparentRed);
				} else if (availabilityStatus == -2) {
					g.setColor(transparentGrey);
				} else if (availabilityStatus == -3) {
					g.setColor(transparentOrange);
				}

				arcSize = -360;
			} else {
				// The status is treated as a percentage. For example, 25 gives (int)(0.25 * -360)
				// = -90, a quarter sector sweeping clockwise from 90 degrees (twelve o'clock), and
				// 100 gives a full disc.
				g.setColor(transparentGreen);

				// The arc size is negative so that the arc is drawn in the
				// clockwise direction.
				arcSize = (int) ((availabilityStatus / 100.0) * -360.0);
			}
			
			// Inset the arc by one pixel on each side of the icon.
			g.fillArc(1, 1, availabilityStatusIcon.getIconWidth() - 2,
					availabilityStatusIcon.getIconHeight() - 2, 90, arcSize);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();

		int width;

		// A negative preferred size means unset, so the icon's size is used instead.
		if (preferredWidth >= 0) {
			width = preferredWidth;
		} else {
			width = getIcon().getIconWidth();
		}

		int height;

		if (preferredHeight >= 0) {
			height = preferredHeight;
		} else {
			height = getIcon().getIconHeight();
		}

		return new Dimension(insets.left + width + insets.right, insets.top + height + insets.bottom);
	}
}
