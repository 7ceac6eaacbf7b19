/*
 * Builds a menu whose popup is a grid of r rows by c columns of items labelled "columns X rows",
 * plus a "Manual" item spanning the bottom row. Each item's action is fired again from the menu
 * with the item's command, so a listener on the menu receives strings such as "3 X 2" or "Manual"
 * and decodes them with getLayout and isManual. PopupMenuUI paints the popup with a rounded grey
 * gradient.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.command.MenuCommandAdapter;
import com.torvodor.viewer.synth.ui.common.LayoutMenuItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * This is the Layout Menu Popup.
 *
 */
public class LayoutMenu extends JMenu implements ActionListener {

	private static final String MANUAL = "Manual";
	private static final long serialVersionUID = -30880070069252578L;
	/**
	 * Row and column counts of the grid; the constructor sets them before initGUI reads them.
	 */
	int r;
	int c;

	public LayoutMenu() {
		// Defaults to a 5 by 5 grid.
		this(5, 5);
	}

	public LayoutMenu(int theMaxR, int theMaxC) {
		this("", theMaxR, theMaxC);
	}

	public LayoutMenu(String string, int theMaxR, int theMaxC) {
		super(string);
		this.r = theMaxR;
		this.c = theMaxC;
		initGUI();
		getPopupMenu().setUI(new PopupMenuUI());
		getPopupMenu().setOpaque(true);
		getPopupMenu().setName("LayoutPopupMenu");
		getPopupMenu().setBorderPainted(true);
	}

	public void initGUI() {
		double aScale = MenuCommandAdapter.getScaleFactor();
		// Cell sizes scale with the menu scale factor; a factor of 1.5 gives rows of 34 and
		// columns of 64 pixels after truncation.
		int defaultRowHeight = (int) (23 * aScale);
		int defaultColumWidth = (int) (43 * aScale);
		GridBagLayout thisLayout = new GridBagLayout();

		thisLayout.rowWeights = new double[r + 1];
		Arrays.fill(thisLayout.rowWeights, .1);

		// Index r is the extra row for Manual: a fixed 25 pixels, not scaled, with weight 0.
		thisLayout.rowWeights[r] = 0.0;
		thisLayout.rowHeights = new int[r + 1];
		Arrays.fill(thisLayout.rowHeights, defaultRowHeight);
		thisLayout.rowHeights[r] = 25;
		thisLayout.columnWeights = new double[c];
		Arrays.fill(thisLayout.columnWeights, .1);
		thisLayout.columnWidths = new int[c];
		Arrays.fill(thisLayout.columnWidths, defaultColumWidth);
		getPopupMenu().setLayout(thisLayout);

		for (int i = 1; i <= r; i++) {
			for (int j = 1; j <= c; j++) {
				// The column number comes first, so the item at column j and row i reads "j X i".
				LayoutMenuItem label = new LayoutMenuItem(j + " X " + i);
				label.addActionListener(this);
				getPopupMenu().add(
						label,
						new GridBagConstraints(j - 1, i - 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0,
										0, 0), 0, 0));
			}
		}
		LayoutMenuItem label = new LayoutMenuItem(MANUAL);
		label.addActionListener(this);
		getPopupMenu().add(
				label,
				new GridBagConstraints(0, r, c, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
						0, 0));

		// The popup height counts the Manual row at the scaled row height, not at the 25 pixels
		// the layout gives it.
		getPopupMenu().setPreferredSize(
				new Dimension(defaultColumWidth * c, defaultRowHeight * (r + 1)));
		setPreferredSize(new Dimension(22, 20));
	}

	public void actionPerformed(ActionEvent e) {
		// Firing again with the menu as source lets callers listen on the menu instead of on each
		// item.
		fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				e.getActionCommand()));

	}

	public static boolean isManual(String theText) {
		if (theText == null) {
			return false;
		}
		return theText.equalsIgnoreCase(MANUAL);
	}

	/* Parses a "columns X rows" string into { rows, columns };
	 * returns null if the string has another form.
	 */
	public static int[] getLayout(String theLayoutString) {
		if (theLayoutString == null) {
			return null;
		}

		try {
			String[] strings = theLayoutString.split(" X ");
			if (strings != null && strings.length == 2 && strings[0] != null
					&& strings[1] != null) {
				int[] layout = new int[2];
				// Index 0 gets the rows from the right-hand number and index 1 the columns from
				// the left: "4 X 2" yields {2, 4}; non-numeric parts throw, and the catch then
				// returns null.
				layout[1] = Integer.parseInt(strings[0]);
				layout[0] = Integer.parseInt(strings[1]);
				return layout;
			}
		} catch (Exception theException) {
			theException.printStackTrace();
		}

		return null;
	}

	class PopupMenuUI extends BasicPopupMenuUI {

		@Override
		public void paint(Graphics g, JComponent c) {
			super.paint(g, c);

			Graphics2D g2D = (Graphics2D) g;
			// Painted after super.paint, so it covers the background; the gradient runs from a
			// darker grey at the top to grey at the bottom, with corners of arc 10.
			GradientPaint paint = new GradientPaint(0, 0, Color.gray.darker(),
					0, c.getHeight(), Color.gray);
			g2D.setPaint(paint);
			g2D.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), 10, 10);
		}
	}
}
