/*
 * A button that opens a popup menu just below itself when pressed. Every constructor registers the
 * button as its own action listener and makes sure there is a popup, taking one from WidgetFactory
 * when none is passed in. The addMenuItem methods then fill that popup, and a click shows it only
 * once it holds at least one element.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

public class ButtonMenu extends JButton implements ActionListener {

	private static final long serialVersionUID = -5959305246808745716L;

	private static final Logger itsLogger = Logger.getLogger(ButtonMenu.class);

	public ButtonMenu(Icon btnIcon) {
		// The cast selects the (JPopupMenu, Icon) overload, because a bare null would also match
		// (Icon, Icon) and the call would not compile.
		this((JPopupMenu) null, btnIcon);
	}

	public ButtonMenu(Icon btnIcon, Icon rolloverBtnIcon) {
		this(null, null, btnIcon, rolloverBtnIcon);
	}

	public ButtonMenu(JPopupMenu menu, Icon btnIcon) {
		this(null, menu, btnIcon);
	}

	public ButtonMenu(String name, JPopupMenu menu, Icon btnIcon) {
		this(name, menu, btnIcon, null);
	}

	public ButtonMenu(String name, JPopupMenu menu, Icon btnIcon, Icon rolloverBtnIcon) {
		super(name, btnIcon);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.setOpaque(false);

		// When an icon is given, the border and content fill are removed so that only the icon is
		// drawn.
		if (btnIcon != null) {
			this.setBorder(null);
			this.setContentAreaFilled(false);
		}

		if (rolloverBtnIcon != null) {
			this.setRolloverEnabled(true);
			this.setRolloverIcon(rolloverBtnIcon);
		}

		itsPopupMenu = menu;
		if (itsPopupMenu == null) {
			itsPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
		}
		this.addActionListener(this);
	}

	/**
	 * 
	 * @param theIconMaps
	 *            the icons to use for each button state.
	 */
	public ButtonMenu(Map<IconState, Icon> theIconMaps) {
		this(null, null, theIconMaps);
	}

	public ButtonMenu(String theName, JPopupMenu theMenu, Map<IconState, Icon> theIconMaps) {
		// The map must not be null. Its NORMAL entry becomes the base icon, and the whole map is
		// then passed to WidgetUtils.setIconStates.
		super(theName, theIconMaps.get(IconState.NORMAL));
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.setOpaque(false);
		WidgetUtils.setIconStates(this, theIconMaps);

		itsPopupMenu = theMenu;
		if (itsPopupMenu == null) {
			itsPopupMenu = WidgetFactory.getInstance().getJPopupMenu();
		}
		this.addActionListener(this);
	}

	public void addMenuItem(String sMenu) {
		// Null or empty labels are ignored, so no blank item is ever added.
		if (sMenu == null || sMenu.length() < 1) {
			return;
		}
		itsPopupMenu.add(WidgetFactory.getInstance().getJMenuItem(sMenu));
		return;
	}

	public void addMenuItem(String sMenu, ActionListener action, String sActionCommand) {
		if (sMenu == null || sMenu.length() < 1) {
			return;
		}
		JMenuItem menu = WidgetFactory.getInstance().getJMenuItem(sMenu);
		menu.addActionListener(action);
		menu.setActionCommand(sActionCommand);
		itsPopupMenu.add(menu);
		return;
	}

	public void actionPerformed(ActionEvent theEvent) {
		// An empty popup is never shown. The y offset of height + 2 puts the popup two pixels
		// below the bottom edge, so a 24-pixel button opens it at y = 26.
		if (itsPopupMenu.getSubElements() != null && itsPopupMenu.getSubElements().length > 0) {
			itsPopupMenu.show(this, 0, this.getHeight() + 2);
		}
	}

	public void addMenuItem(Component menu) {
		if (menu == null)
			return;
		itsPopupMenu.add(menu);
	}

	public void removeAllMenuItems() {
		itsPopupMenu.removeAll();
	}

	public void setVisible(boolean isVisible) {
		// The flag is applied to the popup menu, not to the button itself.
		itsPopupMenu.setVisible(isVisible);
	}

	public JPopupMenu getPopupMenu() {
		return itsPopupMenu;
	}

	// The popup menu shown below the button when it is pressed.
	JPopupMenu itsPopupMenu;

}
