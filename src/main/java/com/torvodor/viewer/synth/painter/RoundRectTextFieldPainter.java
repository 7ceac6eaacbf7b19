package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * SynthPainter implementation for TextField instances. The background of the TextField is painted as an
 * antialiased rounded rectangle in the component's background color.
 */
public class RoundRectTextFieldPainter extends SynthPainter {

	/**
	 * {@inheritDoc}
	 * @see javax.swing.plaf.synth.SynthPainter#paintTextFieldBackground(javax.swing.plaf.synth.SynthContext, java.awt.Graphics, int, int, int, int)
	 */
	@Override
	public void paintTextFieldBackground(SynthContext theContext, Graphics theG, int theX, int theY, int theW, int theH) {
        // Uses the component's own background rather than the style color, so setBackground on the
        // field shows here.
        Color background = theContext.getComponent().getBackground();
        if (theContext.getComponent().isFocusOwner())
        {
        }
        Graphics2D g2d = (Graphics2D)theG;
        // The hint is set on the caller's Graphics and stays set after this returns.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(background);
        g2d.fillRoundRect(theX, theY, theW, theH, 10, 10);
	}

}
