/*
 * Paints a panel with a vertical gradient background and an outline, each gated by a UIManager
 * flag read from OkCancelPanel keys. The colours are loaded on the first paint of either kind,
 * with black, gray and gray as fallbacks. After loading, the end colour is darkened once.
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

public class OkCancelPanelPainter extends SynthPainter {

	private Color			m_startColor			= null;
	private Color			m_endColor				= null;
	private Color			m_borderColor			= null;
	private boolean			isBorderRequired		= false;
	private boolean			isPaintPanelBackground;

	public OkCancelPanelPainter() {
		super();
	}

	public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		if (!isInitilized())
			installDefaults();
		// UIManager.getBoolean gives false when the paintBackground key is absent, so by default
		// nothing is filled.
		if (isPaintPanelBackground) {
			Paint vPaint = new GradientPaint(x, y, m_startColor, x, h, m_endColor, false);
			Graphics2D	g2D 						= (Graphics2D) g;	
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setPaint(vPaint);
			g2D.fillRect(x, y, w, h);
		}
	}

	public void paintPanelBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		if (!isInitilized())
			installDefaults();
		if (isBorderRequired) {
			Graphics2D	g2D 						= (Graphics2D) g;	
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setColor(m_borderColor);
			g2D.drawRect(x, y, w - 1, h - 1);
		}
	}

	private boolean isInitilized() {
		return (m_startColor != null && m_endColor != null);
	}
 
	public void installDefaults() {
		m_startColor = UIManager.getColor("OkCancelPanel.startColor");
		m_endColor = UIManager.getColor("OkCancelPanel.endColor");
		m_borderColor = UIManager.getColor("OkCancelPanel.borderColor");
		// The border flag is read from the border-colour key and is true only when that key holds
		// Boolean.TRUE.
		isBorderRequired = UIManager.getBoolean("OkCancelPanel.borderColor");
		isPaintPanelBackground = UIManager.getBoolean("OkCancelPanel.paintBackground");
		if (m_startColor == null) {
			m_startColor = Color.BLACK;
		}
		if (m_endColor == null) {
			m_endColor = Color.gray;
		}
		if (m_borderColor == null) {
			m_borderColor = Color.gray;
		}
		
		// This runs once per instance because the colours are non-null afterwards. With the gray
		// fallback each channel drops from 128 to 89 (128 * 0.7, truncated).
		m_endColor = m_endColor.darker();
	}

}
