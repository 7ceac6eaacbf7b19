/*
 * Paints a menu's background only while the menu is selected, filling its bounds with the
 * background colour from the current Synth style. Unselected menus get no fill from this painter.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class MenuPainter extends SynthPainter {

	public MenuPainter() {
		super();
	}

	public void paintMenuBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		Graphics2D	g2D 						= (Graphics2D) g;	
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color backgroundColor = context.getStyle().getColor(context,ColorType.BACKGROUND);
		// Only the SELECTED bit of the component state is tested.
		if ((context.getComponentState()&SynthConstants.SELECTED)!=0) {
			g2D.setPaint(backgroundColor);
			g2D.fillRect(x, y, w, h);
		}
	}

}
