package com.torvodor.viewer.synth.ui.progressindicator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Covers the target like {@link BlankProgressIndicator} and draws a {@link SpinningProgressIcon}
 * in its middle, with an optional text under it. It shows from construction until dispose.
 */
public class SpinningProgressIndicator extends BlankProgressIndicator {

	private final SpinningProgressIcon itsIcon = new SpinningProgressIcon();

	private final Timer itsTimer;

	private volatile String itsText;

	public SpinningProgressIndicator(JComponent theTarget) {
		this(theTarget, null);
	}

	public SpinningProgressIndicator(RootPaneContainer theContainer) {
		this(theContainer.getLayeredPane(), null);
	}

	public SpinningProgressIndicator(JComponent theTarget, String theText) {
		super(theTarget, false);
		itsText = theText;
		// Each tick moves to the next frame, so the icon turns once every 16 intervals.
		itsTimer = new Timer(SpinningProgressIcon.SPIN_INTERVAL, this);
		itsTimer.start();
	}

	/** Sets the text drawn under the icon; null or empty draws none. Callable from any thread. */
	public void setText(String theText) {
		itsText = theText;
		repaint();
	}

	public String getText() {
		return itsText;
	}

	public void actionPerformed(ActionEvent theEvent) {
		itsIcon.goToNextFrame();
		super.actionPerformed(theEvent);
	}

	public void dispose() {
		itsTimer.stop();
		super.dispose();
	}

	public void paint(Graphics theGraphics) {
		super.paint(theGraphics);
		Rectangle aRect = getDecorationBounds();
		Graphics2D aGraphics = (Graphics2D) theGraphics;
		// The grey layer is drawn half transparent; the icon and text are drawn opaque over it.
		aGraphics.setComposite(AlphaComposite.SrcOver);
		aGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int anX = (aRect.width - itsIcon.getIconWidth()) / 2;
		int aY = (aRect.height - itsIcon.getIconHeight()) / 2;
		// Without a screen (e.g. painted into an image) the icon draws its frames into plain images.
		itsIcon.renderFrame(getPainter().getGraphicsConfiguration() != null ? getPainter() : null, aGraphics, anX, aY);
		String aText = itsText;
		if (aText != null && aText.length() > 0) {
			// A layered pane has no font of its own; the label font stands in.
			Font aFont = getComponent().getFont() != null ? getComponent().getFont() : UIManager.getFont("Label.font");
			aGraphics.setFont(aFont);
			FontMetrics aMetrics = aGraphics.getFontMetrics();
			aGraphics.setColor(Color.WHITE);
			aGraphics.drawString(aText, (aRect.width - aMetrics.stringWidth(aText)) / 2,
					aY + itsIcon.getIconHeight() + aMetrics.getAscent() + 4);
		}
	}
}
