/*
 * A toolbar button that opens a dark popup of actions just below itself and then shows the icon of
 * whichever action was last chosen. The constructor builds the PopupMenu around a
 * MenuItemSelectionListener, so every item made from an added action reports its selection back
 * and the button copies that item's icon. A click reaches showPopupMenu through
 * ButtonActionHandler, which hands the popup to the shared CommandMenu.aListener before showing
 * it.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.ui.AppToolBarButton;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class JButtonMenu extends AppToolBarButton {

	private static final long serialVersionUID = 1L;
	
	private PopupMenu itsPopupMenu;
	private ImageIcon downArrowIcon = ImageLoader.getImageIcon("descendingArrowIcon.png");
	
	/**
	 * Ignores the requested state and always passes false, so the button never stays pressed.
	 */
	public void setSelected(boolean b) {
		super.setSelected(false);
	}
	
	public JButtonMenu (ArrayList<AbstractAction> theActions, int theRows, int theCoulmns) {
		super(null, "ButtonMenu");
		
		itsPopupMenu = new PopupMenu(new MenuItemSelectionListener(this));
		// Set before any action is added because createActionComponent copies the popup's current
		// background onto each new item.
		itsPopupMenu.setBackground(Color.darkGray);
		
		if (theActions != null) {
			Iterator<AbstractAction> actions = theActions.iterator();
			while (actions.hasNext()) {
				AbstractAction action = actions.next();
				addAction(action);
			}			
		}
		
		
		addActionListener(new ButtonActionHandler(this, itsPopupMenu));
	}
	
	static class MenuItemSelectionListener implements ActionListener {
		private JButtonMenu itsButtonMenu;
		
		MenuItemSelectionListener(JButtonMenu theButtonMenu) {
			itsButtonMenu = theButtonMenu;
		}
		
		/**
		 * Only a menu item's action event changes the icon; an item without an icon leaves the
		 * button with a null icon.
		 */
		public void actionPerformed(ActionEvent theEvent) {
			//	Catch events fired by selecting a menu Item. 
			if ((theEvent.getSource() instanceof JMenuItem) && theEvent.getID() == ActionEvent.ACTION_PERFORMED &&
					itsButtonMenu != null) {
				
				itsButtonMenu.setIcon(((JMenuItem) theEvent.getSource()).getIcon());
			}
		}
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Draws the down arrow 5 pixels from the right edge and 2 from the bottom; a 40-pixel-wide
		// button with an 8-pixel-wide icon puts it at x = 27.
		g.drawImage( downArrowIcon.getImage(), getWidth() - downArrowIcon.getIconWidth() - 5, getHeight() - downArrowIcon.getIconHeight() - 2, null );
	}


	public JButtonMenu (int theRows, int theColumns) {
		this(null, theRows, theColumns);
	}

	public void addAction(AbstractAction theAction) {
		//	The first icon you add will be displayed on the button.
		if (getIcon() == null) {
			setIcon((ImageIcon)theAction.getValue(Action.SMALL_ICON));
		}

		itsPopupMenu.add(theAction);
	}
	
	public void removeAction(AbstractAction theAction) {
		
	}
	
	static class ButtonActionHandler implements ActionListener {
		private JButtonMenu itsButtomMenu;
		private JPopupMenu itsPopupMenu;
		
		public ButtonActionHandler(JButtonMenu theButton, JPopupMenu thePopupMenu) {
			itsButtomMenu = theButton;
			itsPopupMenu = thePopupMenu;
		}
		public void actionPerformed (ActionEvent theEvent) {
			if (itsButtomMenu != null && theEvent.getSource() == itsButtomMenu) {
				itsButtomMenu.showPopupMenu();
			} 
		}
		
	}
	
	public void showPopupMenu() {
	    if (itsPopupMenu != null) {
	    	Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
					AWTEvent.MOUSE_EVENT_MASK);
			CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
	    	// Showing at the button's height places the popup's top-left corner at the button's
	    	// lower-left corner.
	    	itsPopupMenu.show(this, 0, this.getHeight());
	        
	    }
	}
	
	static protected class PopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;

		private MenuItemSelectionListener itsMenuItemSelectionListener;
	
		public PopupMenu(MenuItemSelectionListener listener) {
			itsMenuItemSelectionListener = listener;
		}
		
		
		protected JMenuItem createActionComponent(Action theAction) {
			// JPopupMenu.add(Action) builds each item through this method, so every item gets the
			// popup's background, the selection listener, no border and its text centred over its
			// icon.
			JMenuItem aMenuItem = super.createActionComponent(theAction);
			aMenuItem.setBackground(getBackground());
			aMenuItem.addActionListener(itsMenuItemSelectionListener);
			aMenuItem.setBorderPainted(false);
			aMenuItem.setIconTextGap(0);
			aMenuItem.setHorizontalTextPosition(SwingConstants.CENTER);
			return aMenuItem;
		}
	}
	
	protected PopupMenu getPopupMenu() {
		return itsPopupMenu;
	}
}
