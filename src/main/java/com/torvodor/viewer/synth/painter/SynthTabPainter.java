/*
 * Paints the tabs, content border and tab-area border of a tabbed pane with colours looked up in
 * UIManager. Every painting method first calls initializeColors, which rewrites the three colour
 * fields from UIManager keys or gray defaults. The fields are therefore state shared across calls
 * but refreshed on each paint. The tab background is filled in a clipped copy of the graphics. Its
 * gradient depends on selection and orientation, and its rounded rectangle overshoots the tab on
 * the side facing the content.
 */
package com.torvodor.viewer.synth.painter;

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

/**
 * Tabbed pane painter which draws Tabbed pane.
 */
public class SynthTabPainter extends SynthPainter {

	/** Selected color */
	private Color m_selectedColor = null;
	/** Normal color */
	private Color m_normalColor = null;
	/** Border color */
	private Color m_borderColor = null;

	@Override
	public void paintTabbedPaneTabBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h, int tabIndex, int orientation) {

		// Colours are read again on every paint, so a UIManager change shows up on the next
		// repaint.
		initializeColors();
		// Create a 2D graphics context.
		Graphics2D g2D = (Graphics2D) g.create(x, y, w, h+ 
				((context.getComponentState() & SynthConstants.SELECTED) != 0 ? 1 : 0));
		// The copy made above has its origin at the tab's corner and is clipped to the tab, so all
		// later coordinates are tab-relative. A selected tab gets one extra row of height: for h =
		// 20 the clip is 21 rows tall.
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

	    // If the Tab is selected....
		if ((context.getComponentState() & SynthConstants.SELECTED) != 0) {
                // The selected gradient has stops at 10%, 50% and 100%, running twice-brightened,
                // then darker, then the plain selected colour. Each axis starts at the tab's outer
                // edge. For TOP with h = 20, the colour stays brightest to y = 2, is darkest at y
                // = 10 and reaches plain at y = 20.
                if (orientation == SwingConstants.TOP) {
                    g2D.setPaint(new LinearGradientPaint(0, 0, 0, h,
                            new float[]{
                                0.1f, 0.5f, 1f
                            }, new Color[]{
                        m_selectedColor.brighter().brighter(),
                        m_selectedColor.darker(), m_selectedColor
                    }));
                } else if (orientation == SwingConstants.LEFT) {
                    g2D.setPaint(new LinearGradientPaint(0, 0, w, 0,
                            new float[]{
                                0.1f, 0.5f, 1f
                            }, new Color[]{
                        m_selectedColor.brighter().brighter(),
                        m_selectedColor.darker(), m_selectedColor
                    }));
                } else if (orientation == SwingConstants.BOTTOM) {
                    g2D.setPaint(new LinearGradientPaint(0,h,  0, 0,
                            new float[]{
                                0.1f, 0.5f, 1f
                            }, new Color[]{
                        m_selectedColor.brighter().brighter(),
                        m_selectedColor.darker(), m_selectedColor
                    }));
                } else if (orientation == SwingConstants.RIGHT) {
                    g2D.setPaint(new LinearGradientPaint(w,0, 0, 0,
                            new float[]{
                                0.1f, 0.5f, 1f
                            }, new Color[]{
                        m_selectedColor.brighter().brighter(),
                        m_selectedColor.darker(), m_selectedColor
                    }));
                }
		} else {
			// Unselected tabs use the same stops and axes, going from brighter through darker to
			// doubly darkened normal colour. If the orientation matches none of the four cases, no
			// paint is set here.
			if (orientation == SwingConstants.TOP) {
				g2D.setPaint(new LinearGradientPaint(0, 0, 0, h,
						new float[] { 0.1f, 0.5f, 1f }, new Color[] {
								m_normalColor.brighter(),
								m_normalColor.darker(), m_normalColor.darker().darker() }));
			} else if (orientation == SwingConstants.LEFT) {
				g2D.setPaint(new LinearGradientPaint(0,0, w,0, 
						new float[] { 0.1f, 0.5f, 1f }, new Color[] {
								m_normalColor.brighter(),
								m_normalColor.darker(), m_normalColor.darker().darker() }));
			} else if (orientation == SwingConstants.BOTTOM) {
				g2D.setPaint(new LinearGradientPaint(0,h,  0,0,
						new float[] { 0.1f, 0.5f, 1f }, new Color[] {
								m_normalColor.brighter(),
								m_normalColor.darker() ,m_normalColor.darker().darker() }));
			} else if (orientation == SwingConstants.RIGHT) {
				
				g2D.setPaint(new LinearGradientPaint(w,0, 0, 0,
						new float[] { 0.1f, 0.5f, 1f }, new Color[] {
								m_normalColor.brighter(),
								m_normalColor.darker(), m_normalColor.darker().darker() }));
			}
		}

		// The rounded rectangle, arc 20, reaches beyond the clip on the content side. For TOP its
		// height is h + 10, so the bottom corners are cut off and only the outer corners show
		// rounded. Any other orientation fills nothing.
		if (orientation == SwingConstants.TOP) {
			g2D.fillRoundRect(2,    0,w - 1,   h+10, 20, 20);
		} else if (orientation == SwingConstants.LEFT) {
			g2D.fillRoundRect(0,    0,w+10, h-2, 20, 20);
		} else if (orientation == SwingConstants.RIGHT) {
			g2D.fillRoundRect(-6,   0,w+6, h-2, 20, 20);
		} else if (orientation == SwingConstants.BOTTOM) {
			g2D.fillRoundRect(2, -10,w - 1, h+11, 20, 20);
		}
	}
	
    /**
     * A missing selected colour becomes a brightened gray; a missing normal or border colour
     * becomes plain gray. This ensures that the fields read after this call are never null.
     */
    private void initializeColors() {
        // the Tabbed pane colors
        m_selectedColor = UIManager.getColor("TabbedPane.selectedTabColor");
        m_normalColor = UIManager.getColor("TabbedPane.normalTabColor");
        m_borderColor = UIManager.getColor("TabbedPane.borderColorColor");

        // if not defined... use some defaults
        if (m_selectedColor == null) {
            m_selectedColor = Color.gray.brighter();
        }
        if (m_normalColor == null) {
            m_normalColor = Color.gray;
        }
        if (m_borderColor == null) {
            m_borderColor = Color.gray;
        }
    }
    
    /**
     * Draws a 2-pixel strip in the selected colour along the top edge of the content area, w - 1
     * pixels wide.
     */
    @Override
    public void paintTabbedPaneContentBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
        initializeColors();

        g.setColor(m_selectedColor);
        g.fillRect(x, y, w - 1,  2);
    }
    
    /**
     * Draws a 1-pixel line in the selected colour along the tab area's edge nearest the content:
     * bottom for TOP, right for LEFT, left for RIGHT, top for BOTTOM.
     */
    @Override
    public void paintTabbedPaneTabAreaBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation) {
        initializeColors();
        g.setColor(m_selectedColor);
        if (orientation == SwingConstants.TOP) {
        	g.fillRect(x, y+h,  x+w, 1);
        } else if (orientation == SwingConstants.LEFT) {
        	g.fillRect( x+w,  y, 1, y+h);            
        } else if (orientation == SwingConstants.RIGHT) {
        	g.fillRect( x, y, 1,  y+h);
        } else if (orientation == SwingConstants.BOTTOM) {
        	g.fillRect(x, y, x+w, 1);
        }
    }
	

	
}
