/*
 * Builds a popup menu with horizontal and vertical plumb-line items for a StudyWindowManager
 * source; each item switches that manager's mouse mode. The manager is kept in a field and read
 * only when an item is clicked, so a later successful call with another manager also redirects the
 * items of menus built earlier.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public  class PlumbLineMenu {

	/**
	 * Set on each call to getPopUpMenuItem with a StudyWindowManager source, and read by both item
	 * listeners at click time.
	 */
	private StudyWindowManager itsStudyWindowManager;
	private static final String VERTICAL_PLUMB_LINE_BUTTON_ICON = "toolbar/VerticalPlumbLineMouseMode.svgt";
	private static final String HORIZONTAL_PLUMB_LINE_BUTTON_ICON = "toolbar/HorizontalPlumbLineMouseMode.svgt";	

	private void createPlumbLineMenu(JComponent theTopLevelMenu, String thePlumbLineActionCommand) {
	
		// Only the NORMAL-state icon from each map is used, for the menu item.
		Map<IconState, Icon> aVerticalIconMap = LoadImages.getIconMap(VERTICAL_PLUMB_LINE_BUTTON_ICON, 20);
		Map<IconState, Icon> aHorizontalIconMap = LoadImages.getIconMap(HORIZONTAL_PLUMB_LINE_BUTTON_ICON, 20);
		
		JMenuItem aHorizontalMouseMode = new JMenuItem("Horizontal Plumbline", aHorizontalIconMap.get(IconState.NORMAL));
		JMenuItem aVerticalMouseMode = new JMenuItem("Vertical Plumbline", aVerticalIconMap.get(IconState.NORMAL));
		
		theTopLevelMenu.add(aHorizontalMouseMode);
		theTopLevelMenu.add(aVerticalMouseMode);
		
		aHorizontalMouseMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent theEvent) {
				// Mode names passed as strings; the two items differ only in this string and their
				// icon.
				itsStudyWindowManager.getMouseModeManager().mouseModeUpdate("mouseModeHorizontalPlumbLine");
			}
		});
		
		aVerticalMouseMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent theEvent) {
				itsStudyWindowManager.getMouseModeManager().mouseModeUpdate("mouseModeVerticalPlumbLine");
			}
		});
	}
	
	public JPopupMenu getPopUpMenuItem(Object theSource, String thePlumbLineActionCommand) {
		if (theSource instanceof StudyWindowManager) {
			itsStudyWindowManager = (StudyWindowManager)theSource;
			JPopupMenu aPopupMenu = new JPopupMenu();						
			createPlumbLineMenu(aPopupMenu, thePlumbLineActionCommand);		
			return aPopupMenu;
		} 
		// Any other source gets null, and the stored manager is left unchanged.
		return null;
	}
}
