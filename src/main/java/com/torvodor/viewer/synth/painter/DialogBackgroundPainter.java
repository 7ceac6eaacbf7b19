/*
 * Fills a Synth panel with a vertical two-colour gradient and, when a UIManager flag allows,
 * outlines it. The colours come from GradientPanel keys on the first paint, with black, gray and
 * gray as fallbacks. Because the fallbacks leave both gradient colours non-null, the lookup runs
 * once per painter instance, and later UIManager changes are not picked up.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class DialogBackgroundPainter extends SynthPainter {

	private Color			m_startColor			= null;
	private Color			m_endColor				= null;
	private Color			m_borderColor			= null;
	private boolean			isBorderRequired		= false;

	public DialogBackgroundPainter() {
		super();
	}

	public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		if (!isInitilized())
			installDefaults();
		// A non-cyclic gradient from the start colour at y to the end colour at y coordinate h;
		// rows below h keep the end colour.
		Paint vPaint = new GradientPaint(x, y, m_startColor, x, h, m_endColor, false);
		Graphics2D	g2D 						= (Graphics2D) g;	
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setPaint(vPaint);
		g2D.fillRect(x, y, w, h);

	}

	public void paintPanelBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		if (!isInitilized())
			installDefaults();
		if (isBorderRequired) {
			Graphics2D	g2D 						= (Graphics2D) g;	
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setColor(m_borderColor);
			// The size is reduced by one because drawRect covers one extra pixel in each
			// direction, so the outline fits exactly inside w by h.
			g2D.drawRect(x, y, w - 1, h - 1);
		}
	}

	private boolean isInitilized() {
		return (m_startColor != null && m_endColor != null);
	}
	
	public void installDefaults() {
		m_startColor = UIManager.getColor("GradientPanel.startColor");
		m_endColor = UIManager.getColor("GradientPanel.endColor");
		m_borderColor = UIManager.getColor("GradientPanel.borderColor");
		// UIManager.getBoolean returns true only when this key holds Boolean.TRUE; for any other
		// value no border is drawn.
		isBorderRequired = UIManager.getBoolean("GradientPanel.borderColor");
		if (m_startColor == null) {
			m_startColor = Color.BLACK;
		}
		if (m_endColor == null) {
			m_endColor = Color.gray;
		}
		if (m_borderColor == null) {
			m_borderColor = Color.gray;
		}
	}

}
