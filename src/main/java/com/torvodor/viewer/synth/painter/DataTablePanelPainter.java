/*
 * Paints a table header tool bar and the buttons on it with the same two-part gradient. The top
 * half blends the first pair of colours and the bottom half the second pair. Every paint method
 * first calls installDefaults, which re-reads the five colours from UIManager and falls back to
 * fixed grays. Changes to those keys therefore show on the next paint. All drawing goes straight
 * onto the caller's Graphics, so the hints, colour and stroke set here remain after each call.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * This class defines the style for a table header tool bar and its buttons.
 * It draws the border using antialasing and the background with a two-part gradient, and overrides the button methods
 * so that the buttons match the header.
 */
public class DataTablePanelPainter extends SynthPainter {

    private Color itsBorderColor;
    private Color itsGradientSecondPortionEndColor;
    private Color itsGradientSecondPortionStartColor;
    private Color itsGradientFirstPortionEndColor;
    private Color itsGradientFirstPortionStartColor;

    public void paintToolBarBackground(SynthContext context, Graphics graphics, int x, int y, int width, int height, int or) {
        installDefaults();

        Graphics2D g2D = (Graphics2D) graphics;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The two gradients meet at y + height / 2, using integer division. For height 31 each
        // half is 15 rows, so rows y to y + 29 are filled.
        GradientPaint gradientPaint1 = new GradientPaint(x, y, itsGradientFirstPortionStartColor, x, y + height / 2,
                itsGradientFirstPortionEndColor);
        GradientPaint gradientPaint2 = new GradientPaint(x, y + height / 2, itsGradientSecondPortionStartColor, x, y + height,
                itsGradientSecondPortionEndColor);

        g2D.setPaint(gradientPaint1);
        g2D.fillRect(x, y, width, height / 2);

        g2D.setPaint(gradientPaint2);
        g2D.fillRect(x, y + height / 2, width, height / 2);

    }

    public void paintToolBarBorder(SynthContext context, Graphics graphics, int x, int y, int width, int height) {
        installDefaults();
        Graphics2D g2D = (Graphics2D) graphics;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2D.setColor(itsBorderColor);
        // The outline is 1 px wide and stays inside the area, because width - 1 and height - 1
        // keep the right and bottom lines within the bounds.
        g2D.drawRect(x, y, width - 1, height - 1);
    }

    public void paintButtonBackground(SynthContext context, Graphics graphics, int x, int y, int width, int height) {
        installDefaults();

        Graphics2D g2D = (Graphics2D) graphics;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // These are the colours for the two halves. A pressed button starts its bottom half from
        // the end colour of the first half, so the two halves join without a step.
        Color today = itsGradientFirstPortionEndColor;
        Color pastPortionStart = itsGradientSecondPortionStartColor;
        Color pastPortionEnd = itsGradientSecondPortionEndColor;

        if ((context.getComponentState() & SynthConstants.PRESSED) != 0) {
            today = itsGradientFirstPortionEndColor;
            pastPortionStart = itsGradientFirstPortionEndColor;
        }

        GradientPaint gradientPaint1 = new GradientPaint(x, y, itsGradientFirstPortionStartColor, x, y + height / 2, today);
        GradientPaint gradientPaint2 = new GradientPaint(x, y + height / 2, pastPortionStart, x, y + height, pastPortionEnd);

        g2D.setPaint(gradientPaint1);
        g2D.fillRect(x, y, width, height / 2);

        g2D.setPaint(gradientPaint2);
        // The bottom half is one row shorter than on the tool bar: for height 30 it fills rows y +
        // 15 to y + 28.
        g2D.fillRect(x, y + height / 2, width, (height / 2) - 1);

        // A focused button gets a dashed rectangle 3 px inside its edges, with 2 px dashes and 2
        // px gaps. For width 40 and height 30 it is drawn from (x + 3, y + 3) with size 34 by 24.
        if ((context.getComponentState() & SynthConstants.FOCUSED) != 0) {
            float[] dash1 = { 2f };
            g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f));
            g2D.setColor(Color.LIGHT_GRAY);
            g2D.drawRect(x + 3, y + 3, width - 6, height - 6);
        }
    }

    public void paintButtonBorder(SynthContext context, Graphics graphics, int x, int y, int width, int height) {
        installDefaults();
        Graphics2D g2D = (Graphics2D) graphics;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The right edge gets two lines, a brighter one at width - 2 and one in the base colour at
        // width - 1. The left edge gets one brighter line at x, and the top and bottom are left
        // open.
        g2D.setColor(itsBorderColor.brighter());
        g2D.drawLine(x + width - 2, y, x + width - 2, y + height);
        g2D.setColor(itsBorderColor);
        g2D.drawLine(x + width - 1, y, x + width - 1, y + height);

        g2D.setColor(itsBorderColor.brighter());
        g2D.drawLine(x, y, x, y + height);

    }

    /**
     * The colours are read on each call and not cached. Any key missing from UIManager falls back
     * to a fixed gray, for example (232,232,232) for the start colour.
     */
    public void installDefaults() {

        itsGradientFirstPortionStartColor = UIManager.getColor("DataTablePanel.GradientStartColor");
        itsGradientFirstPortionEndColor = UIManager.getColor("DataTablePanel.GradientFirstPortionEndColor");
        itsGradientSecondPortionStartColor = UIManager.getColor("DataTablePanel.GradientSecondPortionStartColor");
        itsGradientSecondPortionEndColor = UIManager.getColor("DataTablePanel.GradientSecondPortionEndColor");

        itsBorderColor = UIManager.getColor("DataTablePanel.BorderColor");

        if (itsGradientFirstPortionStartColor == null) {
            itsGradientFirstPortionStartColor = new Color(232, 232, 232);
        }

        if (itsGradientFirstPortionEndColor == null) {
            itsGradientFirstPortionEndColor = new Color(223, 223, 223);
        }

        if (itsGradientSecondPortionStartColor == null) {
            itsGradientSecondPortionStartColor = new Color(216, 216, 216);
        }

        if (itsGradientSecondPortionEndColor == null) {
            itsGradientSecondPortionEndColor = new Color(213, 213, 213);
        }

        if (itsBorderColor == null) {
            itsBorderColor = new Color(165, 165, 165);
        }
    }

}
