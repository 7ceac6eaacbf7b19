/*
 * Paints the tabs and the body of a tabbed pane for a Synth look and feel. Each tab background is
 * drawn on a child Graphics translated to the tab's origin. Tab 0 gets rounded corners on the left
 * and the last tab gets them on the right. Selected tabs use UIManager gradient colors, while
 * unselected tabs use fixed grays. initializeColors refreshes all color fields at the start of
 * each background method, and paintTabbedPaneTabBorder only reads a field that an earlier call has
 * set.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class ToggleTabbedPanePainter extends SynthPainter {
    /**
     * Serves as the corner arc size and as the base of the edge widths; 2 * ROUNDEDGE = 10.
     */
    private static final int ROUNDEDGE = 5;
    // ======== Fields Used to Paint a Tab State for a ToggleTabbedPane ==================================
    private Color itsSelectedTabGradientStartColor = null;
    private Color itsSelectedTabGradientEndColor = null;
    private Color itsNormalTabGradientStartColor = null;
    private Color itsNormalTabGradientEndColor = null;
    private Color itsBorderColor = null;
    private Color itsBackgroundColor;
    private Color itsGradientStartColor;
    private Color itsBorderShadowColor;
    private Color itsTabBorderColor;

    // This painting methods paint a single tab for a ToggleTabbedPane. It also paints the
    // Selected State of a single tab.
    public void paintTabbedPaneTabBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
                                             int tabIndex, int orientation) {
        initializeColors();
        // The child Graphics is translated to (x, y) and clipped to the tab, so paintTab draws
        // from 0,0; a selected tab's clip is one row taller.
        Graphics2D g2D = (Graphics2D) g.create(x, y, w, h
                + (((context.getComponentState() & SynthConstants.SELECTED) != 0) ? 1 : 0));

        // ==== Variable declarations ====================================
        int tabCount = -1;
        boolean requiredRoundEdgeOnLeft = false;
        boolean requiredRoundEdgeOnRight = false;

        // === Switch on Graphics anti-aliasing ============
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        JComponent component = context.getComponent();

        if ((component instanceof JTabbedPane)) {
            tabCount = ((JTabbedPane) component).getTabCount();
        }
        // ========= Set the rounded edge on left for first tab ========================
        if (tabIndex == 0) {
            requiredRoundEdgeOnLeft = true;
        }

        // ======== Set the rounded edge on right for last tab ==========================
        if (tabIndex == tabCount - 1) {
            requiredRoundEdgeOnRight = true;
        }

        // === Switch on Graphics anti-aliasing ============
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // === Assign to condition value of boolean focused if tab is being focused ===
        boolean isFocused = (context.getComponentState() & SynthConstants.FOCUSED) != 0;

        // The two calls differ only in the isSelected flag passed to paintTab.
        if ((context.getComponentState() & SynthConstants.SELECTED) != 0) {
            // paint selected tab
            paintTab(g2D, 0, 0, w, h, true, isFocused, requiredRoundEdgeOnLeft,
                    requiredRoundEdgeOnRight);
        } else {
            // paint unselected tab
            paintTab(g2D, 0, 0, w, h, false, isFocused, requiredRoundEdgeOnLeft, requiredRoundEdgeOnRight);
        }
    }

    // Border hook for each tab; currently no border is drawn.
    public void paintTabbedPaneTabBorder(SynthContext context, Graphics g, int x, int y, int w, int h, int tabIndex) {
        // This method does not call initializeColors, so the color comes from the last background
        // paint and is still null if no background paint has run yet.
        g.setColor(itsTabBorderColor);

        // === Variable declaration and initialization =================
        int tabCount = -1;
        JComponent component = context.getComponent();

        if ((component instanceof JTabbedPane)) {
            tabCount = ((JTabbedPane) component).getTabCount();
        }

        // Stays -2 when the component is not a JTabbedPane, so the condition below can never hold
        // then.
        int lastTabIndex = tabCount - 1;

        // === Unselected tabs other than the last one: nothing is drawn ==============
        if (((context.getComponentState() & SynthConstants.SELECTED) == 0)
                && (lastTabIndex >= 0) && (lastTabIndex != tabIndex)) {
        }
    }

    // This method is to paint a tab and also paint the selected state of a tab on ToggleTabbedPane
    private void paintTab(Graphics2D g2D, int x, int y, int w, int h, boolean isSelected, boolean isFocused,
                          boolean requiredRoundEdgeOnLeft, boolean requiredRoundEdgeOnRight) {
        // The unselected fill is a fixed gray gradient from 147 at the top to 238 at the bottom of
        // the tab; a selected tab replaces it with the UIManager colors.
        GradientPaint paint = new GradientPaint(new Point(x, y), new Color(147, 147, 147), new Point(x, y + h),
                new Color(238, 238, 238));
        if (isSelected) {
            paint = new GradientPaint(new Point(x, y), itsSelectedTabGradientStartColor, new Point(x, y + h),
                    itsSelectedTabGradientEndColor);

        }
        g2D.setPaint(paint);

        int rightRoundedEdgeWidth = 0;
        int leftRoundedEdgeWidth = 0;

        if (requiredRoundEdgeOnLeft) {
            // === Draw rounded edge for left ===============
            leftRoundedEdgeWidth = 2 * ROUNDEDGE;
            // For the left side, the rounded piece covers 0..15 and the fill below starts at 10,
            // so the 5 px overlap hides the inner rounded corners and leaves only the left corners
            // rounded.
            g2D.fillRoundRect(x, y, leftRoundedEdgeWidth + ROUNDEDGE, h, ROUNDEDGE, ROUNDEDGE);
        }

        if (requiredRoundEdgeOnRight) {
            // === Draws rounded edge for right =================
            rightRoundedEdgeWidth = 2 * ROUNDEDGE;
            // The right piece is 10 px wide and ends ROUNDEDGE px before x + w, and the rectangle
            // below is narrowed by the same 10.
            g2D.fillRoundRect(x + w - ROUNDEDGE - rightRoundedEdgeWidth, y, rightRoundedEdgeWidth, h,
                    ROUNDEDGE, ROUNDEDGE);
        }

        // Fills the body between the rounded pieces, starting after the left edge width.
        g2D.fillRect(x + leftRoundedEdgeWidth, y, w - rightRoundedEdgeWidth, h);
    }

    /**
     * Re-reads all nine colors from UIManager on every call and substitutes a fixed gray for any
     * key that returns null.
     */
    private void initializeColors() {
        // ============== Getting color values to paint tab =================================================
        itsSelectedTabGradientStartColor = UIManager.getColor("ToggleTabbedPane.selectedTabGradientStartColor");
        itsSelectedTabGradientEndColor = UIManager.getColor("ToggleTabbedPane.selectedTabGradientEndColor");
        itsNormalTabGradientStartColor = UIManager.getColor("ToggleTabbedPane.normalTabGradientStartColor");
        itsNormalTabGradientEndColor = UIManager.getColor("ToggleTabbedPane.normalTabGradientEndColor");
        itsBorderColor = UIManager.getColor("ToggleTabbedPane.borderColor");
        itsTabBorderColor = UIManager.getColor("ToggleTabbedPane.TabborderColor");
        itsBackgroundColor = UIManager.getColor("ToggleTabbedPane.Backgroundcolor");
        itsGradientStartColor = UIManager.getColor("ToggleTabbedPane.Gradientstartcolor");
        itsBorderShadowColor = UIManager.getColor("ToggleTabbedPane.bordershadowcolor");
        // ====== Set the default color values in case they come as null =======
        if (itsSelectedTabGradientStartColor == null) {
            itsSelectedTabGradientStartColor = new Color(108, 108, 108);
        }
        if (itsSelectedTabGradientEndColor == null) {
            itsSelectedTabGradientEndColor = new Color(194, 194, 194);
        }
        if (itsNormalTabGradientStartColor == null) {
            itsNormalTabGradientStartColor = new Color(147, 147, 147);
        }
        if (itsNormalTabGradientEndColor == null) {
            itsNormalTabGradientEndColor = new Color(238, 238, 238);
        }
        if (itsBorderColor == null) {
            itsBorderColor = new Color(14, 14, 14);
        }
        if (itsTabBorderColor == null) {
            itsTabBorderColor = new Color(162, 162, 162);
        }
        if (itsBackgroundColor == null) {
            itsBackgroundColor = new Color(56, 56, 56);
        }
        if (itsGradientStartColor == null) {
            itsGradientStartColor = new Color(43, 43, 43);
        }
        if (itsBorderShadowColor == null) {
            itsBorderShadowColor = new Color(116, 116, 116);
        }
    }

    public void paintTabbedPaneBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        initializeColors();
        int width = w;
        int height = h;
        Graphics2D g2D = (Graphics2D) g;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The gradient is anchored at absolute rows 10 and 50, not offset by x and y; rows above
        // 10 get the start color and rows below 50 get the background color, because the gradient
        // is acyclic.
        GradientPaint paint = new GradientPaint(new Point(0, 10), itsGradientStartColor, new Point(0, 50),
                itsBackgroundColor);
        g2D.setPaint(paint);
        // The body starts 10 px below y, which leaves a band at the top unpainted by this fill.
        g2D.fillRoundRect(x, y + 10, width, height, 10, 10);

        // === Draw the panels bounds =============
        g2D.setPaint(null);
        g2D.setStroke(new BasicStroke((float) 1.1));
        g2D.setColor(itsBorderColor);
        // The outline is 12 px shorter than the area and is drawn 1.1 px wide in the border color.
        g2D.drawRoundRect(x, y + 10, width - 1, height - 12, 10, 10);

        // ==== Draw the horizontal line at the bottom ==========
        g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        g2D.setColor(itsBorderShadowColor);
        // Shadow line on the bottom row, from the fixed column 5 to 8 px before the right edge.
        g2D.drawLine(5, (y + height) - 1, (x + width) - 8, (y + height) - 1);
    }
}
