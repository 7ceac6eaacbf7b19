package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.OSCDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Opens the non-modal study query dialog, placed relative to the
 * patient dashboard's window.
 */

public class OpenStudyQueryPage extends AppWindowCommandAdapter
{


	private static final Logger itsLogger = Logger.getLogger(OpenStudyQueryPage.class);

	/**
	 * 
	 * @param theSource - source
	 * 
	 */
	public void execute( Object theSource )
	{
		// The Synth look and feel must be active while OSCDialog builds its components. It is
		// reset below.
		LookAndFeelManager.setSynthLookAndFeel();
		
		ImageViewerContainer viewerApp = findAppWindow(theSource).getOwner();
		
		if ( itsLogger.isDebugEnabled() )
			itsLogger.debug("viewerApp = " + viewerApp);

		Container topLevelAncestor = viewerApp.getPatientDashboard().getTopLevelAncestor();

		Window topLevelWindow = null;
		
		// If the dashboard is not inside a Window, the dialog is created with a null owner.
		if ( topLevelAncestor instanceof Window )
			topLevelWindow = (Window)topLevelAncestor;
		
					
		OSCDialog dialog = new OSCDialog(topLevelWindow,viewerApp);
		dialog.setSize(1024,768);
		// Centred on the dashboard's top-level container, or on the screen when that is null.
		dialog.setLocationRelativeTo(topLevelAncestor);
		dialog.setModal(false);
		dialog.setVisible(true);
        // The dialog is non-modal, so setVisible returns at once. The system look and feel is
        // restored while the dialog stays open.
        LookAndFeelManager.resetSystemLookAndFeel();
	}

	/**
	 * Creates a JMenuItem such that when clicked, this command is invoked
	 * with the given source.
	 * 
	 * @param source typically where the component will be placed
	 * @return JMenuItem[] of menu items
	 */
	public JMenuItem[] getMenuItem(Object source)
	{
		JMenuItem[] menuItem =  new JMenuItem[1];
		menuItem[0] = new JMenuItem("Open Study...");
		menuItem[0].addActionListener(createActionListenerWithSource(source));
		return menuItem;        
	}
}
