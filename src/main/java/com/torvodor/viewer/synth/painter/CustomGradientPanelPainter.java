package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import org.apache.log4j.Logger;

/**
 * This class defines the painter for a component which requires linear gradient(reflection) to paint. The drawing is done using
 * antialising.It colours the background and the border.
 */
public class CustomGradientPanelPainter extends SynthPainter {

    private static Logger itsLogger      = Logger.getLogger(CustomGradientPanelPainter.class);

    /**
     * Null means installDefaults has not run yet. Once it has run, the fallbacks keep both colours
     * non-null, so the UI defaults are read only once per painter instance.
     */
    private Color         itsStartColor  = null;

    private Color         itsEndColor    = null;

    private boolean       isBorderRequired;

    private Color         itsBorderColor;

    /**
     * Apply the background to the component passed by using antialiasing for gradient paint
     */
    public void paintPanelBackground(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth,
            int theHeight) {

        // Colours are loaded on first paint, not at construction.
        if (!isInitilized()) installDefaults();

        Graphics2D aGraphics = (Graphics2D) theGraphics.create();
        aGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The fill starts at (0, 0), not at (theX, theY), and stops two pixels short of the
        // bottom.
        Rectangle2D aRectange2D = new Rectangle2D.Double(0, 0, theWidth, theHeight - 2);

        // The gradient is cyclic but spans exactly the filled height, so the start-to-end ramp
        // appears once. For height 42 it runs from y=0 to y=40.
        GradientPaint aGradientPaint = new GradientPaint(0, 0, itsStartColor, 0, theHeight - 2, itsEndColor, true);

        aGraphics.setPaint(aGradientPaint);
        aGraphics.fill(aRectange2D);

    }

    private boolean isInitilized() {
        return (itsStartColor != null && itsEndColor != null) ? true : false;
    }

    /**
     * Draws the border only if the component is in focus. If the UI default CustomGradientPanel.drawBorder is not set to true
     * the border won't be drawn.
     */
    public void paintPanelBorder(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth,
            int theHeight) {

        if (!isInitilized()) installDefaults();

        itsLogger.info("theContext.getComponentState() = " + theContext.getComponentState());

        // Both conditions must hold: the drawBorder default is true and the component has focus.
        if (isBorderRequired && (theContext.getComponentState() & SynthConstants.FOCUSED) != 0) {

            Graphics2D g2D = (Graphics2D) theGraphics;
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setColor(itsBorderColor);
            // Width and height are reduced by 1 so the right and bottom lines stay inside the
            // area.
            g2D.drawRect(theX, theY, theWidth - 1, theHeight - 1);
        }

    }

    /**
     * This method sets the default value for the colors used to draw the gradient and border.
     * The colours are fetched from the UIManager defaults; missing ones fall back to fixed colours.
     */
    public void installDefaults() {

        itsStartColor = UIManager.getColor("CustomGradientPanel.GradientStartColor");
        itsEndColor = UIManager.getColor("CustomGradientPanel.BackgroundColor");

        // getBoolean returns false when the key is missing, so by default no border is drawn.
        isBorderRequired = UIManager.getBoolean("CustomGradientPanel.drawBorder");

        itsBorderColor = UIManager.getColor("CustomGradientPanel.borderColor");

        if (itsStartColor == null) {
            itsStartColor = Color.BLACK;
        }
        if (itsEndColor == null) {
            itsEndColor = Color.gray;
        }
        if (itsBorderColor == null) {
            itsBorderColor = Color.gray;
        }

    }
}
