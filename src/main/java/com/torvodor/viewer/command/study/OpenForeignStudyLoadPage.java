/*
 * Opens a separate frame hosting an embedded Chromium browser on an authenticated foreign-study
 * selection page built from the image viewer container's base URL. The frame's bounds are written
 * to the local preference "foreignQueryWindow" whenever it moves or is resized, and its location
 * is restored from that preference on the next open. The browser is disposed when the frame
 * closes. If creating the browser or loading the URL throws, the error is logged and no frame is
 * shown.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class OpenForeignStudyLoadPage extends StudyWindowCommandAdapter {
	private static Logger m_logger = Logger.getLogger( OpenForeignStudyLoadPage.class );

	@Override
	public void execute(Object source) {

		StudyWindow studyWindow=findStudyWindow( source );
	    ChromiumBrowser webBrowser = null;

	    try{
	        webBrowser = new ChromiumBrowser();
	        String baseURL;
	        baseURL = studyWindow.getImageViewerContainer().getBaseBrowserURL();
	        if(baseURL == null){
	            // Without a configured base URL the page is requested from localhost.
	            baseURL="http://localhost";
	        }
	        // AuthenticationUtils builds the final URL from the base URL and the page path with
	        // its query parameters, and the browser loads it before the frame exists.
	        String currentWorklistURLString = AuthenticationUtils.getAuthenticatedURL(baseURL,"/torvodor-dynamic/phx_foreign_fs.jsp?qtype=pname&textval=*");
	        webBrowser.loadUrl(currentWorklistURLString);

	      }catch (Exception anException) {
	          m_logger.error( "Unable to open URL:", anException );
	          return;
	      }

		  final JFrame orderFrame = new JFrame("Select Foreign Study to Load");
		  orderFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		  // The embedded browser is closed with the frame.
		  final ChromiumBrowser aWebBrowser = webBrowser;
		  orderFrame.addWindowListener(new WindowAdapter() {
			  public void windowClosed(WindowEvent e) {
				  aWebBrowser.dispose();
			  }
		  });

		  orderFrame.addComponentListener(new ComponentAdapter() {
			  public void componentResized(ComponentEvent e) {
				  // Each resize and each move overwrites the stored bounds, so the last position
				  // seen is what the next open restores.
				  PreferenceManager.getInstance().setLocalPreference("foreignQueryWindow", orderFrame.getBounds());
			  }

			  public void componentMoved(ComponentEvent e) {
				  PreferenceManager.getInstance().setLocalPreference("foreignQueryWindow", orderFrame.getBounds());
			  }
		  });

		  // With no stored value the frame starts at the top-left corner with a 1024 x 1024 size.
		  Rectangle initWindowRect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle("foreignQueryWindow",new Rectangle(0,0,1024,1024) );
		  orderFrame.setLocation(initWindowRect.getLocation());
		  orderFrame.setSize(initWindowRect.getSize());

		  final JPanel panel = new JPanel();
		  panel.setLayout(new BorderLayout());
		  panel.setPreferredSize(new Dimension( 900, 900));
		  panel.add(webBrowser, BorderLayout.CENTER);
		  orderFrame.getContentPane().add(panel, BorderLayout.CENTER);

		  // pack() sizes the frame from the panel's 900 x 900 preferred size plus decorations; the
		  // location restored above is kept.
		  orderFrame.pack();

		  orderFrame.setVisible(true);
	}

	@Override
	public JMenuItem[] getMenuItem(Object source){
		JMenuItem[] menuItem= new JMenuItem[1];
		menuItem[0]=new JMenuItem("Select Foreign Study to Load...");
		menuItem[0].addActionListener(createActionListenerWithSource( source ));
		return menuItem;
	}

}
