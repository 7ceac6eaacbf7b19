/*
 * Specialises the inherited tab painter for dialogs: it paints no content border and draws the
 * tab-area border in a fixed dark grey. Each tab-area border paint first reloads the six inherited
 * tab colour fields from the single DialogTabbedPane key, with separate green and grey fallbacks
 * when that key is absent.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;

public class DialogTabPainter extends DashboardTabPainter {

	public DialogTabPainter() {
		super();
	}

	public void paintTabbedPaneContentBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		//		DO Nothing not painting border
	}

	/**
	 * For TOP the whole tab area is filled; for the other placements a one-pixel line is drawn,
	 * vertical for LEFT and RIGHT and horizontal for BOTTOM.
	 */
	public void paintTabbedPaneTabAreaBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int tabPlacement) {
		initializeColors();
		g.setColor(new Color(56,56,56));
		if (tabPlacement == SwingConstants.TOP) {
			g.fillRect(0,0, w-1, h);
		} else if (tabPlacement == SwingConstants.LEFT) {	
			g.fillRect(x+w,y, 1, y+h);
		} else if (tabPlacement == SwingConstants.RIGHT) {
			g.fillRect(x,y, 1, y+h);
		} else if (tabPlacement == SwingConstants.BOTTOM) {
			g.fillRect(x,y, x+w, 1 );
		}
	}

	/**
	 * Every field reads the same UIManager value, so when the key is set all six get that one
	 * colour; only when it is missing do they get distinct fallbacks.
	 */
	private void initializeColors() {
		selectedTabStartColor = UIManager.getColor("DialogTabbedPane");
		SelectedTabMiddleColor =   UIManager.getColor("DialogTabbedPane");
		SelectedTabEndColor =   UIManager.getColor("DialogTabbedPane");
		normalTabStartColor =   UIManager.getColor("DialogTabbedPane");
		normalTabMiddleColor =   UIManager.getColor("DialogTabbedPane");
		normalTabEndColor =   UIManager.getColor("DialogTabbedPane");
		
		if (selectedTabStartColor == null) 
			selectedTabStartColor = (new Color(88,123,28)).brighter();
		if (SelectedTabMiddleColor == null) 
			SelectedTabMiddleColor = new Color(75,109,12);
		if (SelectedTabEndColor == null) 
			SelectedTabEndColor = new Color(97,129,32);
		if (normalTabStartColor == null) 
			normalTabStartColor = (new Color(84,84,84)).brighter();
		if (normalTabMiddleColor == null) 
			normalTabMiddleColor = new Color(58,58,58);
		if (normalTabEndColor == null) 
			normalTabEndColor = new Color(56,56,56);
	}
}
