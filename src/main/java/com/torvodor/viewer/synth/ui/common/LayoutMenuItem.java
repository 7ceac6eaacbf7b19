/*
 * A white-labelled menu item drawn over a rounded dark-grey gradient instead of the look-and-feel
 * background.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JMenuItem;

public class LayoutMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	public LayoutMenuItem(String theLabel) {
		super(theLabel);
		setName("LayoutMenuItem");
		setOpaque(false);
		setBorderPainted(false);
		setForeground(Color.white);
		setIconTextGap(2);
	}
	
	protected void paintComponent(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON );
		GradientPaint aPaint = new GradientPaint(0,0,Color.gray.darker().darker(),0,getHeight(),Color.gray.darker());
		g2D.setPaint(aPaint);
		// The rounded rectangle is inset one pixel with 5-pixel corner arcs; since the item is not
		// opaque the parent shows through at the corners, and super then paints the text on top.
		g2D.fillRoundRect(1,1,getWidth()-3,getHeight()-3,5,5);
		g2D.setColor(Color.white);
		super.paintComponent(g2D);
	}
}
