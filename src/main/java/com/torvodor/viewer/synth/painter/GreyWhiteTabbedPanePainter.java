/*
 * Gives top-placed tabs a rounded three-stop gradient, green when selected and grey otherwise, and
 * fills the tab-area border in a background colour. Before each paint, initializeColors reloads
 * the colours from GreyWhiteTabbedPane keys and falls back to the precomputed constants. It picks
 * the unselected end colour and the tab-area colour by whether LookAndFeelManager reports a light
 * UI. Tabs with any other placement get no background from this painter.
 */
package com.torvodor.viewer.synth.painter;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class GreyWhiteTabbedPanePainter extends SynthPainter {

	private Color 		selectedTabStartColor;
	private Color 		selectedTabMiddleColor;
	private Color		selectedTabEndColor;
	private Color		normalTabStartColor;
	private Color		normalTabMiddleColor;
	private Color		normalTabEndColor;
	private Color		tabAreaBGColor;

	/**
	 * These fallback colours are built once per instance; two of them pass through brighter() at
	 * construction.
	 */
	private Color		color_88_123_28				= (new Color(88,123,28)).brighter();
	private Color		color_75_109_12				= new Color(75,109,12);
	private Color		color_97_129_32				= new Color(97,129,32);
	private Color		color_84_84_84				= (new Color(84,84,84)).brighter();
	private Color		color_58_58_58				= new Color(58,58,58);
	private Color		color_242_242_242			= new Color(242,242,242);
	private Color		color_192_191_192			= new Color(192,191,192);
	private Color		color_56_56_56				= new Color(56,56,56);

	public GreyWhiteTabbedPanePainter() {
		super();
	}

	public void paintTabbedPaneTabBackground(SynthContext context, Graphics g, int x, int y, int w, int h, int tabIndex, int tabPlacement) {
		initializeColors();
		// a selected tab is one pixel taller
		Graphics2D	g2D 						= (Graphics2D) (g.create(x, y, w, h+((context.getComponentState()&SynthConstants.SELECTED)!=0 ? 1 : 0)));
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The SELECTED bit of the Synth component state chooses the green set; the clip above has
		// already gained the extra row for it.
		if ((context.getComponentState()&SynthConstants.SELECTED)!=0) {
			if (tabPlacement == SwingConstants.TOP) {
				// The stops sit at 10, 30 and 100 percent of the height, so the first colour holds
				// over the top tenth before blending. The selected start colour is brightened here
				// once more, on top of any brighter() in its fallback.
				g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[]{0.1f, 0.3f,1f}, new Color[]{selectedTabStartColor.brighter(),selectedTabMiddleColor, selectedTabEndColor}));
			}
		} else {
			if (tabPlacement == SwingConstants.TOP) {
				g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[]{0.1f, 0.3f,1f}, new Color[]{normalTabStartColor.brighter(), normalTabMiddleColor.brighter(), normalTabEndColor.brighter()}));
			} 
		}

		if (tabPlacement == SwingConstants.TOP) {
			// The rectangle runs 10 pixels past the clip, so its bottom corners are cut off and
			// only the top ones stay round; a selected tab's extra clipped row is filled as well.
			g2D.fillRoundRect(2,0,w-1,h+10,15,15);
		}
	}

	/**
	 * TOP fills the whole area from the origin, ignoring x and y; the other placements draw a
	 * one-pixel line.
	 */
	public void paintTabbedPaneTabAreaBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int tabPlacement) {
		initializeColors();
		g.setColor(tabAreaBGColor);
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

	private void initializeColors() {
		selectedTabStartColor =  UIManager.getColor("GreyWhiteTabbedPane.selectedTabStartColor");
		selectedTabMiddleColor =   UIManager.getColor("GreyWhiteTabbedPane.SelectedTabMiddleColor");
		selectedTabEndColor =   UIManager.getColor("GreyWhiteTabbedPane.SelectedTabEndColor");
		normalTabStartColor =   UIManager.getColor("GreyWhiteTabbedPane.normalTabStartColor");
		normalTabMiddleColor =   UIManager.getColor("GreyWhiteTabbedPane.normalTabMiddleColor");
		normalTabEndColor =   UIManager.getColor("GreyWhiteTabbedPane.normalTabEndColor");
		tabAreaBGColor =   UIManager.getColor("GreyWhiteTabbedPane.tabAreaBGColor");
		
		if (selectedTabStartColor == null) 
			selectedTabStartColor = color_88_123_28;
		if (selectedTabMiddleColor == null) 
			selectedTabMiddleColor = color_75_109_12;
		if (selectedTabEndColor == null) 
			selectedTabEndColor = color_97_129_32;
		if (normalTabStartColor == null) 
			normalTabStartColor = color_84_84_84;
		if (normalTabMiddleColor == null) 
			normalTabMiddleColor = color_58_58_58;
		// This choice replaces whatever UIManager gave for these two fields. In dark mode the tab
		// area takes the unselected end colour, 56 grey.
		if (LookAndFeelManager.useLightUI()) {
			normalTabEndColor = color_242_242_242;
			tabAreaBGColor = color_192_191_192;
		}else{
			normalTabEndColor = color_56_56_56;
			tabAreaBGColor = normalTabEndColor;
		}
	}
}
