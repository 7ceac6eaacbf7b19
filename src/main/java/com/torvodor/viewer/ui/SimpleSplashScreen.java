package com.torvodor.viewer.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.torvodor.viewer.synth.images.ImageLoader;

/**
 * Undecorated window in the middle of the screen that shows an image from the application's images
 * while the viewer starts, until it is disposed. A missing image shows as a blank placeholder of
 * the usual size. Nothing is shown on a headless machine.
 */
public class SimpleSplashScreen {

	private static final Dimension PLACEHOLDER_SIZE = new Dimension(480, 300);

	private final String itsImageName;

	private JWindow itsWindow;

	/**
	 * @param theImageName the image's name, found by {@link ImageLoader}
	 */
	public SimpleSplashScreen(String theImageName) {
		itsImageName = theImageName;
	}

	/** Shows the splash screen. */
	public void splash() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		runOnEventThread(new Runnable() {
			public void run() {
				if (itsWindow != null) {
					return;
				}
				itsWindow = new JWindow();
				ImageIcon anImage = ImageLoader.getImageIcon(itsImageName);
				JLabel aLabel = anImage != null ? new JLabel(anImage) : new JLabel();
				if (anImage == null) {
					aLabel.setPreferredSize(PLACEHOLDER_SIZE);
					aLabel.setOpaque(true);
					aLabel.setBackground(Color.WHITE);
					aLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
				}
				itsWindow.getContentPane().add(aLabel);
				itsWindow.pack();
				itsWindow.setLocationRelativeTo(null);
				itsWindow.setVisible(true);
			}
		});
	}

	/** Closes the splash screen; callable from any thread. */
	public void dispose() {
		runOnEventThread(new Runnable() {
			public void run() {
				if (itsWindow != null) {
					itsWindow.dispose();
					itsWindow = null;
				}
			}
		});
	}

	private static void runOnEventThread(Runnable theRunnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			theRunnable.run();
		} else {
			SwingUtilities.invokeLater(theRunnable);
		}
	}
}
