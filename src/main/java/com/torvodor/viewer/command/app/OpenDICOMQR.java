/*
 * Menu command that opens the DICOM query/retrieve panel for the current viewer, owned by the
 * patient dashboard's top-level window.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.synth.osc.ui.OSCDICOMQueryRetrievePanel;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JMenuItem;

public class OpenDICOMQR extends AppWindowCommandAdapter {

	public void execute(Object theSource) {
		ImageViewerContainer appWindow = findAppWindow(theSource).getOwner();
		
		Container container= appWindow.getPatientDashboard().getTopLevelAncestor();
		// Stays null when the dashboard's top-level ancestor is missing or is not a Window.
		Window owner= null;	//top container
		if (container instanceof Window)
			owner= (Window) container;
		OSCDICOMQueryRetrievePanel.showDICOMQRPanel(owner, appWindow.getPatientDashboard(),appWindow);
	}

	public JMenuItem[] getMenuItem(Object theSource ) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Open DICOM Query Retrieve...");
        menuItem[0].addActionListener(createActionListenerWithSource(theSource));
        return menuItem;
	}
}
