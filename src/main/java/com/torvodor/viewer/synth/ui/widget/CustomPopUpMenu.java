package com.torvodor.viewer.synth.ui.widget;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class CustomPopUpMenu extends JPopupMenu {

	private static final long serialVersionUID = -5905059722770591654L;

	/**
	 * 
	 * @param theIsIncluded
	 *            whether this menu is part of the current menu selection.
	 */
	@Override
	public void menuSelectionChanged(boolean theIsIncluded) {
		
		// A submenu opened from a JMenu mirrors the selection on that menu's popup. A popup with
		// any other invoker is kept visible when it leaves the selection and lacks focus.
		Object invoker = this.getInvoker();
		if(invoker instanceof JMenu) { //This will control a sub menu on a menu.
			JMenu m = (JMenu)invoker;
			if(theIsIncluded)
				m.setPopupMenuVisible(true);
			else
				m.setPopupMenuVisible(false);
		}
		
		boolean isPopupMenu = invoker != null && !(invoker instanceof JMenu);
		if(isPopupMenu) {
			if(!theIsIncluded && !isFocusOwner() ) {
				setVisible(true);
			}
		}
	}

}
