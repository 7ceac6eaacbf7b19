/*
 * Provides one shared frame, sized to two thirds of the screen's usable area, that hosts a
 * Chromium browser given by the caller. loadBrowser swaps that browser in and shows the frame,
 * recording the button that launched it. Closing the window re-enables that button, and
 * hideBrowser empties and disposes the frame.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.images.LoadImages;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

import sun.java2d.SunGraphicsEnvironment;

public final class PSFullBrowser extends JFrame{
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_ICON_FILE = "TorvodorIcon.png";
	private JButton panelButton = null;
	
	/**
	 * This holder class makes the frame get built lazily, on the first getInstance call.
	 */
	private static class PSFullBrowserSingletonHolder { 
	    public static PSFullBrowser instance = new PSFullBrowser();
	}

	private PSFullBrowser() {
		String defaultWindowTitle = "Merge PACS";

		Rectangle usableBounds = SunGraphicsEnvironment
                                  .getUsableBounds(getGraphicsConfiguration().getDevice());

		// Example: usable bounds of 1920 by 1080 give a 1280 by 720 frame.
		final int width = usableBounds.width * 2 / 3;
		final int height = usableBounds.height * 2 / 3;

		ImageIcon anImageIcon = LoadImages.getImage(DEFAULT_ICON_FILE);

		setIconImage(anImageIcon.getImage());

		setTitle(defaultWindowTitle);
		setName("panel_Chromium_Browser");

		pack();
		setExtendedState(0);
		setSize(width, height);
		// Disposing here leaves the frame non-displayable until loadBrowser shows it, so
		// isFullBrowserLaunched starts out false.
		this.dispose();
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// With no launch button recorded, the close request does not dispose the frame.
				if (panelButton != null) {
					panelButton.setEnabled(true);
					PSFullBrowser.this.dispose();
				}
			}
		});
	}

	public static PSFullBrowser getInstance() {
		return PSFullBrowserSingletonHolder.instance;
	}

	public void loadBrowser(ChromiumBrowser fullBrowser, JButton psLaunchBtn) {
		this.panelButton = psLaunchBtn;

		this.getContentPane().removeAll();
		this.getContentPane().add(fullBrowser);

		this.setVisible(true);
		this.revalidate();
	}

	public boolean isFullBrowserLaunched() {

		return this.isDisplayable();
	}

	public void hideBrowser() {

		if (isFullBrowserLaunched()) {
			this.getContentPane().removeAll();
			this.setVisible(false);
			this.revalidate();
			this.dispose();

		}
	}

}
