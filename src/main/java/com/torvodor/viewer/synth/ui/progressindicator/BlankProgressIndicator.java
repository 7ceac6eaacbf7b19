/*
 * Covers a Swing component with a half-transparent grey layer and a wait cursor while work runs,
 * blocking mouse and key input to it. The constructor registers the object as a global key
 * dispatcher and installs empty mouse listeners on the painter from AbstractDecorator. dispose
 * undoes the registration and restores the default cursor, and any ActionEvent triggers a repaint.
 */
package com.torvodor.viewer.synth.ui.progressindicator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BlankProgressIndicator extends AbstractDecorator implements KeyEventDispatcher, ActionListener{

	private JComponent itsTarget;
	
	private BufferedImage itsBackgroundImage;
	
	public BlankProgressIndicator(JFrame theFrame) {
		// The frame's layered pane is covered, so the layer spans all of the frame's content.
		this(theFrame.getLayeredPane(), false);
	}
	
	public BlankProgressIndicator(final JComponent theTarget, boolean paintQuickly) 
	{
		super(theTarget);
		itsTarget = theTarget;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
		addKeyEventDispatcher(this);
		
		// Empty listeners keep mouse input from reaching the covered component
		getPainter().addMouseListener(new MouseAdapter() {});
		getPainter().addMouseMotionListener(new MouseMotionAdapter() {});
		
		theTarget.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		getPainter().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	public void dispose()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
			removeKeyEventDispatcher(this);
		itsTarget.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		super.dispose();
	}
	
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	public boolean dispatchKeyEvent(KeyEvent theEvent) 
	{
		// Returning true tells the KeyboardFocusManager to take no further action. Keys aimed at
		// anything inside getComponent() are therefore swallowed while the indicator is
		// registered.
		return SwingUtilities.isDescendingFrom(theEvent.getComponent(), 
				this.getComponent());
	}
	
	public void paint(Graphics theGraphics) {
		Rectangle aRect = getDecorationBounds();
		if (itsBackgroundImage == null) {
			itsBackgroundImage = createBufferedImage();
		}
		// The tile is always 2x2, so this test is true for any other bounds and a fresh tile is
		// built on those paints.
		if (itsBackgroundImage.getWidth() != aRect.width || itsBackgroundImage.getHeight() != aRect.height) {
			itsBackgroundImage = createBufferedImage();
		}
		((Graphics2D)theGraphics).setComposite(
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		// drawImage stretches the 2x2 tile over the full bounds, and the 0.5 SRC_OVER composite
		// blends it at half strength.
		theGraphics.drawImage(itsBackgroundImage, 0, 0, aRect.width, aRect.height, getPainter());
	}
	
	public BufferedImage createBufferedImage() {
		// TYPE_INT_RGB stores no alpha channel, so the 128 alpha below is lost; the translucency
		// comes only from the composite set in paint.
		BufferedImage aBufferedImage = new BufferedImage(2,2,BufferedImage.TYPE_INT_RGB);
		Graphics aGraphics = aBufferedImage.getGraphics();
		Color aColor = new Color(150, 150, 150, 128);
		aGraphics.setColor(aColor);
		aGraphics.fillRect(0, 0, 2, 2);
		return aBufferedImage;
	}
	
	public void actionPerformed(ActionEvent theEvent) {
		repaint();
	}
	
}
