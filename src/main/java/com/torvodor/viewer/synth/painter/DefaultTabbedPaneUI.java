/*
 * Replaces the basic tabbed-pane look with gradient-filled rounded tabs in two fixed blues, no tab
 * borders, and a dashed focus rectangle inset inside the selected tab. installDefaults must run
 * before any painting, because both tab-background paths read the two colour fields it sets;
 * uninstallDefaults clears them again. The framework's paintTabBackground hook forwards to the
 * public paintTabbedPaneTabBackground. That method picks a gradient direction from the tab
 * placement and then fills an oversized rounded rectangle, so only the outer corners stay round.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class DefaultTabbedPaneUI extends BasicTabbedPaneUI {
	private Color m_selectedColor;
	private Color m_normalColor;

	/**
	 * Forwards with the arguments reordered: the hook takes placement and index before the bounds,
	 * while the public method takes the bounds first and then index, placement and selection.
	 */
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		paintTabbedPaneTabBackground(g, x, y, w, h,tabIndex, tabPlacement, isSelected);
	}

	protected void installDefaults() {
		super.installDefaults();
		tabAreaInsets.left = 4;
		// One Insets object is stored as both the selected-tab pad and the tab insets, so changing
		// a field of one changes the other.
		selectedTabPadInsets = new Insets(2, 5, 2, 5);
		tabInsets = selectedTabPadInsets;
		// These are fixed RGB values, not UIManager lookups, so a theme cannot change them;
		// painting before this runs, or after uninstallDefaults, would meet null colours.
		m_selectedColor = new Color(30,82,130);
		m_normalColor = new Color(152,163,219);
	}

	protected void uninstallDefaults() {
		super.uninstallDefaults();
		m_selectedColor = null;
		m_normalColor = null;
	}
	
	public void paintTabbedPaneTabBackground(Graphics g, int x, int y, int w, int h, int tabIndex, int tabPlacement, boolean isSelected) {
		// create(x, y, w, h) returns a copy translated to the tab's corner and clipped to the tab,
		// so every coordinate below is tab-relative and anything drawn past w or h is cut off.
		Graphics2D	g2D 						= (Graphics2D) (g.create(x, y, w, h));	
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (isSelected) {
			if (tabPlacement == SwingConstants.TOP) {
		    	// The first colour holds up to 10 percent of the gradient line, blends to the
		    	// middle colour at 50 percent and reaches the last colour at the end.
		    	g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[]{0.1f, 0.5f,1f}, new Color[]{m_selectedColor.brighter().brighter(),m_selectedColor.brighter(), m_selectedColor}));
			} else if (tabPlacement == SwingConstants.LEFT) {
		    	g2D.setPaint(new LinearGradientPaint(0, 0, w , 0, new float[]{0.1f, 0.5f,1f}, new Color[]{m_selectedColor.brighter().brighter(),m_selectedColor.darker(), m_selectedColor}));
			} else if (tabPlacement == SwingConstants.BOTTOM) {
		    	// For BOTTOM and RIGHT the start point is the far edge (h or w) and the end point
		    	// is 0, so the brightest colour sits on the tab's outer edge, as it does for TOP
		    	// and LEFT.
		    	g2D.setPaint(new LinearGradientPaint(0,h , 0, 0, new float[]{0.1f, 0.5f,1f}, new Color[]{m_selectedColor.brighter().brighter(),m_selectedColor.darker(), m_selectedColor}));
			} else if (tabPlacement == SwingConstants.RIGHT) {
		    	g2D.setPaint(new LinearGradientPaint(w,0 , 0, 0, new float[]{0.1f, 0.5f,1f}, new Color[]{m_selectedColor.brighter().brighter(),m_selectedColor.darker(), m_selectedColor}));
			} 
		} else {
			if (tabPlacement == SwingConstants.TOP) {
				// Unselected tabs use the lighter blue, running from brighter through darker to
				// darker applied twice.
				g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[]{0.1f, 0.5f,1f}, new Color[]{m_normalColor.brighter(),m_normalColor.darker(), m_normalColor.darker().darker()}));
			} else if (tabPlacement == SwingConstants.LEFT) {
				g2D.setPaint(new LinearGradientPaint(0, 0, w , 0, new float[]{0.1f, 0.5f,1f}, new Color[]{m_normalColor.brighter(),m_normalColor.darker(), m_normalColor.darker().darker()}));
			} else if (tabPlacement == SwingConstants.BOTTOM) {
		    	g2D.setPaint(new LinearGradientPaint(0,h , 0, 0, new float[]{0.1f, 0.5f,1f}, new Color[]{m_normalColor.brighter(),m_normalColor.darker(), m_normalColor.darker().darker()}));
			} else if (tabPlacement == SwingConstants.RIGHT) {
		    	g2D.setPaint(new LinearGradientPaint(w,0 , 0, 0, new float[]{0.1f, 0.5f,1f}, new Color[]{m_normalColor.brighter(),m_normalColor.darker(), m_normalColor.darker().darker()}));
			} 
		}
				
		// The rounded rectangle overshoots the clip on the side facing the content, so those two
		// corners are cut off. For TOP with a tab 24 pixels high it spans y 0 to 34, but only rows
		// 0 to 23 survive, leaving rounded corners at the top. RIGHT starts at -6 to hide its left
		// corners, and BOTTOM starts at -10 to hide its top ones.
		if (tabPlacement == SwingConstants.TOP) {
	  	  g2D.fillRoundRect(2,0,w-1,h+10,20,20);
		} else if (tabPlacement == SwingConstants.LEFT) {
		  g2D.fillRoundRect(0,0,w+10,h-2,20,20);
		} else if (tabPlacement == SwingConstants.RIGHT) {
		  g2D.fillRoundRect(-6,0,w+6,h-2,20,20);
		} else if (tabPlacement == SwingConstants.BOTTOM) {
		  g2D.fillRoundRect(2,-10,w-1,h+11,20,20);
		}
	}

	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		// do nothing so that tab borders are not painted.
	}
	
	/**
	 * Draws only when the pane has focus and this tab is selected; the tab rectangle is copied so
	 * the shared rects array is left unchanged.
	 */
	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		Rectangle tabRect = new Rectangle(rects[tabIndex]);
		if (tabPane.hasFocus() && isSelected) {
			g.setColor(focus);
			// The origin moves by the left and top insets and the size drops by the right and
			// bottom insets. For TOP with tab (10,0,80,24) and insets (2,5,2,5) this gives
			// (15,2,75,22), and the TOP case below then yields a dashed rectangle at (18,5) sized
			// 69 by 17.
			tabRect.x += tabInsets.left;
			tabRect.y += tabInsets.top;
			tabRect.width -= tabInsets.right;
			tabRect.height -= tabInsets.bottom;
			int x, y, w, h;
			// Each placement nudges the rectangle by 2 or 3 pixels; any unknown placement falls
			// through to the TOP values.
			switch (tabPlacement) {
				case SwingConstants.LEFT:
					x = tabRect.x + 3;
					y = tabRect.y + 3;
					w = tabRect.width - 5;
					h = tabRect.height - 6;
					break;
				case SwingConstants.BOTTOM:
					x = tabRect.x + 3;
					y = tabRect.y + 2;
					w = tabRect.width - 6;
					h = tabRect.height - 5;
					break;
				case SwingConstants.RIGHT:
					x = tabRect.x + 2;
					y = tabRect.y + 3;
					w = tabRect.width - 5;
					h = tabRect.height - 6;
					break;
				case SwingConstants.TOP:
				default:
					x = tabRect.x + 3;
					y = tabRect.y + 3;
					w = tabRect.width - 6;
					h = tabRect.height - 5;
			}
			BasicGraphicsUtils.drawDashedRect(g, x, y, w, h);
		}
	}

}
