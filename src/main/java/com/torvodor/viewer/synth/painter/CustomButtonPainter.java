/*
 * Fills buttons with a three-stop vertical gradient built from the UIManager colour
 * custombutton.backgroundColor, with gray as the fallback. Four helpers turn one base colour into
 * the three gradient colours for the normal, pressed, mouse-over and disabled looks, and the
 * background method uses the normal set. The border method draws nothing itself. It leaves
 * antialiasing, an alpha composite, a light gray colour and a 2 px round stroke on the Graphics,
 * and later drawing on that Graphics uses them.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

/**
 * This class defines the style for the button. The border will be painted with antialising, the background will be painted with
 * a gradient.
 */
public class CustomButtonPainter extends ButtonPainter {

    private static final Color   defaultColor           = Color.gray;

    /**
     * Each helper returns three colours in the order top, middle, bottom, which matches the
     * fractions 0, 0.5 and 1 of the gradient; a null colour falls back to gray.
     */
    public Color[] getNormalBackground(Color theColor) {
        if (theColor != null) {
            return new Color[] { theColor, theColor.brighter(), theColor.darker() };
        }
        return new Color[] { defaultColor, defaultColor.brighter(), defaultColor.darker() };
    }

    public Color[] getPressedBackground(Color theColor) {
        if (theColor != null) {
            return new Color[] { theColor.darker().darker(), theColor.darker(), theColor.darker().darker() };
        }
        return new Color[] { defaultColor.darker().darker(), defaultColor.darker(), defaultColor.darker().darker() };
    }

    public Color[] getMouseOverBackground(Color theColor) {
        if (theColor != null) {
            return new Color[] { theColor, theColor.darker(), theColor.brighter() };
        }
        return new Color[] { defaultColor, defaultColor.darker(), defaultColor.brighter() };
    }

    public Color[] getDisabledBackground(Color theColor) {
        if (theColor != null) {
            return new Color[] { theColor, theColor, theColor };
        }
        return new Color[] { defaultColor, defaultColor, defaultColor };
    }

    public void paintButtonBackground(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth,
            int theHeight) {

        // This works on a copy so that the hint and the gradient paint do not stay on the caller's
        // Graphics; the copy is disposed after the fill.
        Graphics2D g2d = (Graphics2D) theGraphics.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color background = UIManager.getColor("custombutton.backgroundColor");
        Color[] bg = getNormalBackground(background);

        // The gradient runs from the top edge to the bottom edge. LinearGradientPaint rejects
        // equal start and end points, so a height of 0 throws here.
        g2d.setPaint(new LinearGradientPaint(theX, theY, theX, theY + theHeight, new float[] { 0f, 0.5f, 1f }, bg));
        g2d.fillRect(theX, theY, theWidth, theHeight);
        g2d.dispose();
    }

    public void paintButtonBorder(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth,
            int theHeight) {

        Graphics2D g2D = (Graphics2D) theGraphics;

        Color backgroundColor = theContext.getStyle().getColor(theContext, ColorType.BACKGROUND).brighter();
        backgroundColor = Color.LIGHT_GRAY;

        // These settings go onto the caller's Graphics itself, not onto a copy, so they stay in
        // effect for whatever is drawn next with it.
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setComposite(GraphicsUtil.getAlphaComposite(0.5f));
        // Mouse-over raises the alpha from 0.5 to 0.9, which makes the outline more opaque.
        if ((theContext.getComponentState() & SynthConstants.MOUSE_OVER) != 0) {
            g2D.setComposite(GraphicsUtil.getAlphaComposite(0.9f));
        }
        g2D.setColor(backgroundColor);

        g2D.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

    }

}
