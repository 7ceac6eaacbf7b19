/*
 * Paints toggle buttons for a Synth look and feel as rounded, partly translucent shapes tinted
 * from the style's background color for the current state. The background method fills a rounded
 * rectangle with a vertical gradient, or with a flat fill when the button is selected. The border
 * method strokes a rounded outline whose opacity rises on mouse-over, and adds a dashed inner ring
 * when the button is focused. Both methods set translucency through GraphicsUtil.getAlphaComposite
 * on the Graphics they are given.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class ToggleButtonPainter extends SynthPainter {
    public void paintToggleButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2D = ((Graphics2D) g);
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color backgroundColor = context.getStyle().getColor(context, ColorType.BACKGROUND);
        Color colors[] = {backgroundColor.brighter(), backgroundColor, backgroundColor,
                backgroundColor.brighter()};
        // With the default no-cycle behavior, h = 40 paints brighter for the top 10 px, fades to
        // the base color by y+20, stays flat to y+30, and brightens again by y+36 through the
        // bottom.
        float fractions[] = {0.250f, 0.5f, 0.75f, 0.9f};
        g2D.setComposite(GraphicsUtil.getAlphaComposite(0.70f));
        LinearGradientPaint gradient = new LinearGradientPaint(x, y, x, y + h, fractions, colors);
        if ((context.getComponentState() & SynthConstants.SELECTED) != 0) {
            // A flat fill with no highlight bands marks the selected state.
            g2D.setPaint(backgroundColor);// - makes it look like a pushed button!
        } else {
            g2D.setPaint(gradient);
        }

        g2D.fillRoundRect(x, y, w, h, 10, 10);
        // Puts the 1.0f composite back, so that later painting on the same Graphics is not drawn
        // at 0.70.
        g2D.setComposite(GraphicsUtil.getAlphaComposite(1.0f));
    }

    public void paintToggleButtonBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
        Color backgroundColor = context.getStyle().getColor(context, ColorType.BACKGROUND).brighter();
        Graphics2D g2D = ((Graphics2D) g);
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The outline is drawn through the 0.5 composite normally and the 0.9 composite when the
        // mouse is over the button.
        g2D.setComposite(GraphicsUtil.getAlphaComposite(0.5f));

        // ==== If roll over changing value of alpha composite for border color ===
        if ((context.getComponentState() & SynthConstants.MOUSE_OVER) != 0) {
            g2D.setComposite(GraphicsUtil.getAlphaComposite(0.9f));
        }

        g2D.setColor(backgroundColor);
        g2D.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Uses w - 2 and h - 2 so that the 2 px stroke stays within the right and bottom edges of
        // the area.
        g2D.drawRoundRect(x, y, w - 2, h - 2, 10, 10);

        if ((context.getComponentState() & SynthConstants.FOCUSED) != 0) {
            g2D.setComposite(GraphicsUtil.getAlphaComposite(1.0f));
            g2D.setColor(backgroundColor.darker());
            // The dash array {2} gives 2 px dashes with 2 px gaps; the ring is inset 2 px inside
            // the outer outline.
            g2D.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2},
                    0));
            g2D.drawRoundRect(x + 2, y + 2, w - 5, h - 5, 10, 10);
        }
    }
}
