/*
 * Paints the tabs, the tab area and the content border of a JTabbedPane. Every tab paint call
 * first re-reads six tab colours from UIManager and falls back to fixed colours where a key is
 * missing. The fallback for the normal tab end colour is chosen once, when the class loads, from
 * the light or dark UI setting. Selected tabs get a gradient from the selected colours and other
 * tabs one from the brightened normal colours; only tabs placed at the top are painted.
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

/**
 * This class provides the style for the JTabbedPane (i.e., tab selection, color, control of the tab
 * border etc).
 */
public class DashboardTabPainter extends SynthPainter {

    /**
     * These fields are refilled by initializeColors on each paint call, so changes to the
     * UIManager keys show on the next repaint.
     */
    protected Color selectedTabStartColor;
    protected Color SelectedTabMiddleColor;
    protected Color SelectedTabEndColor;

    protected Color normalTabStartColor;
    protected Color normalTabMiddleColor;
    protected Color normalTabEndColor;

    /**
     * This is the fallback for normalTabEndColor, and it is fixed when the class loads; a later
     * change to the light UI setting does not alter it.
     */
    private static Color normalTabEndColorConfig;
    
    static {
        if(LookAndFeelManager.useLightUI()) {
            normalTabEndColorConfig = new Color(38,38,38);
        } else {
            normalTabEndColorConfig = new Color(56, 56, 56);
        }
    }

    public void paintTabbedPaneTabBackground(SynthContext context, Graphics g, int x, int y, int w, int h, int tabIndex,
            int orientation) {
        initializeColors();

        // The copy is translated to the tab's origin and clipped to its bounds, and a selected tab
        // gets one extra row of height.
        Graphics2D g2D = (Graphics2D) g.create(x, y, w, h + ((context.getComponentState() & SynthConstants.SELECTED) != 0 ? 1
                : 0));

        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if ((context.getComponentState() & SynthConstants.SELECTED) != 0) {

            if (orientation == SwingConstants.TOP) {
                Color startColor = new Color(152, 163, 219);
                // The gradient runs from y = 0 to y = h, and below 10 % of h the first colour is
                // used as it is. For h = 20, rows 0 to 2 take the start colour, which blends to
                // the middle colour at row 6 and to the end colour at row 20. A height of 0 makes
                // the start and end points equal, which LinearGradientPaint rejects.
                g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[] { 0.1f, 0.3f, 1.0f }, new Color[] { selectedTabStartColor.brighter(), SelectedTabMiddleColor,SelectedTabEndColor}));
            }
        } else {
            if (orientation == SwingConstants.TOP) {
                g2D.setPaint(new LinearGradientPaint(0, 0, 0, h, new float[] { 0.1f, 0.3f, 1.0f }, new Color[] { normalTabStartColor.brighter(), normalTabMiddleColor.brighter(),normalTabEndColor.brighter() }));
            }
        }

        if (orientation == SwingConstants.TOP) {
        	// The rectangle is 10 px taller than the tab and the clip cuts that part off, so only
        	// its top corners show as rounded. For h = 20 the 30 px shape is cut at 20 rows, or 21
        	// when the tab is selected.
        	g2D.fillRoundRect(2, 0, w-1, h+10, 15, 15);
        }
    }

    private void initializeColors() {
        selectedTabStartColor = UIManager.getColor("DashBoardTabbedPane.selectedTabStartColor");
        SelectedTabMiddleColor = UIManager.getColor("DashBoardTabbedPane.SelectedTabMiddleColor");
        SelectedTabEndColor = UIManager.getColor("DashBoardTabbedPane.SelectedTabEndColor");
        normalTabStartColor = UIManager.getColor("DashBoardTabbedPane.normalTabStartColor");
        normalTabMiddleColor = UIManager.getColor("DashBoardTabbedPane.normalTabMiddleColor");
        normalTabEndColor = UIManager.getColor("DashBoardTabbedPane.normalTabEndColor");

        if (selectedTabStartColor == null) {
            selectedTabStartColor = new Color(88, 123, 28).brighter();
        }
        if (SelectedTabMiddleColor == null) {
            SelectedTabMiddleColor = new Color(75, 109, 12);
        }
        if (SelectedTabEndColor == null) {
            SelectedTabEndColor = new Color(97, 129, 32);
        }
        if (normalTabStartColor == null) {
            normalTabStartColor = new Color(84, 84, 84).brighter();
        }
        if (normalTabMiddleColor == null) {
            normalTabMiddleColor = new Color(58, 58, 58);
        }
        if (normalTabEndColor == null) {
            normalTabEndColor = normalTabEndColorConfig;
        }
    }

    public void paintTabbedPaneContentBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {

        // Only a thin gray line along the top edge of the content area is drawn
        initializeColors();
        g.setColor(Color.gray);
        // The strip is three rows high and starts two rows above y, so it covers rows y - 2 to y.
        g.fillRect(x, y - 2, w - 1, 3);

    }

    public void paintTabbedPaneTabAreaBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation) {
        initializeColors();

        // For tabs at the top the whole tab area is filled black. For the other placements a 1 px
        // black line is drawn on the side facing the content.
        g.setColor(Color.black);

        if (orientation == SwingConstants.TOP) {
            g.fillRect(0, 0, w - 1, h);
        } else if (orientation == SwingConstants.LEFT) {
            // The line's length is passed as y + h, so for y = 0 and h = 100 it spans the full 100
            // px.
            g.fillRect(x + w, y, 1, y + h);
        } else if (orientation == SwingConstants.RIGHT) {
            g.fillRect(x, y, 1, y + h);
        } else if (orientation == SwingConstants.BOTTOM) {
            g.fillRect(x, y, x + w, 1);
        }

    }
}
