/*
 * Opens the worklist web page in a separate frame holding an embedded WebBrowser, reached from a
 * one-item menu entry. execute builds an authenticated URL from the owner container's base browser
 * URL. It then places the frame from a stored local preference and writes the frame's bounds back
 * on every move or resize, so the next launch starts from the last position.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.desktop.WebBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Launches a secondary Worklist in a WebBrowser.
 * @stereotype Command
 */
public class LaunchSecondaryWorklistView extends AppWindowCommandAdapter {

    public void execute(Object source) {
		ImageViewerContentPane appContentPane = findAppWindow(source);
		JFrame	orderFrame;
		WebBrowser	webBrowser;
		
		webBrowser = new WebBrowser();
        
		try {
            String baseURL = appContentPane.getOwner().getBaseBrowserURL();
            // A missing base URL falls back to localhost so the worklist page path can still be
            // appended.
            if(baseURL == null)
                baseURL = "http://localhost"; // fall back to localhost
            String currentWorklistURLString = AuthenticationUtils.getAuthenticatedURL(baseURL,
                    "/torvodor-dynamic/Phoenix_Frameset_WL.jsp");
			webBrowser.setURL (new URL(currentWorklistURLString));
		} catch (Exception e) {
			// Any failure while building or setting the URL prints the message and returns before
			// a frame is created, so nothing is shown.
			System.out.println(e.getMessage());
			return;
		}
			
		// Without a saved rectangle, the frame starts at 0,0 with a 1024 by 1024 size.
		Rectangle initWindowRect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle("secondaryWorklistWindow", new Rectangle(0, 0, 1024, 1024));

		orderFrame = new JFrame("Secondary RTWL");
		orderFrame.addComponentListener(new ComponentAdapter() 
		{
	
			public void componentResized(ComponentEvent e) {
				PreferenceManager.getInstance().setLocalPreference("secondaryWorklistWindow",orderFrame.getBounds());
			}
	
			public void componentMoved(ComponentEvent e) {
				PreferenceManager.getInstance().setLocalPreference("secondaryWorklistWindow",orderFrame.getBounds());
			}
		});
		orderFrame.setLocation(initWindowRect.getLocation());
		orderFrame.setSize(initWindowRect.getSize());

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setPreferredSize(new Dimension(900, 900));
		panel.add(webBrowser, BorderLayout.CENTER);
		orderFrame.getContentPane().add(panel,  BorderLayout.CENTER);
		// pack() resizes the frame to fit the panel's 900 by 900 preferred size plus decorations,
		// replacing the size just restored from preferences; only the restored location survives.
		orderFrame.pack();
		
		orderFrame.setVisible(true);
	}

    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Open Secondary RTWL...");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }
    
}
