/*
 * Provides one eagerly created tray icon for the messaging client, with a popup that holds a
 * status submenu and a preferences item. Every image passed to setImage is drawn onto a reused
 * 16x16 dark gray buffer before it reaches TrayIcon. Each time the popup menu is requested, the
 * status submenu is enabled only while IMClient reports it is authenticated. Info balloons follow
 * the "iMMessagesInTray" preference, while warnings are always shown.
 */
package com.torvodor.im.ui;

import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.actions.ShowPreferences;
import com.torvodor.im.ui.actions.UserStatusChangeAction;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.images.LoadImages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class IMTrayIcon extends TrayIcon {

	private static final String DEFAULT_TOOLTIP = "Merge Messenger";
	
	/**
	 * Must stay above itsIMTrayIcon: static fields initialize in text order, and the constructor
	 * reads this icon.
	 */
	private static final ImageIcon DEFAULT_TRAY_ICON = LoadImages.getImage("im/icon_IMClient.svg", 16);

	/**
	 * Created when the class initializes, so getIMTrayIcon always returns this one instance.
	 */
	private static IMTrayIcon itsIMTrayIcon = new IMTrayIcon();

	private TrayUserStatusMenu itsUserStatusMenu;

	/**
	 * One buffer reused for every image set, and the same object is handed to TrayIcon each time.
	 */
	private BufferedImage itsGrayBufferedImage;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private String statusName;

	private IMTrayIcon() {
		super(DEFAULT_TRAY_ICON.getImage(), DEFAULT_TOOLTIP);
		initMenuItems();
		itsGrayBufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = itsGrayBufferedImage.getGraphics();
		graphics.setColor(Color.DARK_GRAY);
		graphics.fillRect(0, 0, 16, 16);
	}

	/*
	 * 
	 * @see java.awt.TrayIcon#setImage(java.awt.Image)
	 */
	public void setImage(Image image) {
		// The buffer test covers calls made before the constructor has created the buffer; those
		// images are passed on unchanged. A null image is ignored in both cases.
		if (image != null && this.itsGrayBufferedImage != null) {
			Graphics graphics = itsGrayBufferedImage.getGraphics();
			graphics.setColor(Color.DARK_GRAY);
			graphics.fillRect(0, 0, 16, 16);
			// The image is drawn at its own size at the origin, so anything beyond 16x16 is cut
			// off and transparent pixels show the gray fill.
			graphics.drawImage(image, 0, 0, null);
			super.setImage(itsGrayBufferedImage);
		} else if (image != null) {
			super.setImage(image);
		}
	}

	public void setStatusName(String status) {
		statusName = status;
	}
	
	public String getStatusName() {
		return statusName;
	}
	
	/*
	 * 
	 * @see java.awt.TrayIcon#getPopupMenu()
	 */
	public PopupMenu getPopupMenu() {
		PopupMenu aPopupMenu = super.getPopupMenu();
		// Recomputed on every request, so the submenu follows the current login state.
		itsUserStatusMenu.setEnabled(IMClient.getIMClient().isAuthenticated());
		return aPopupMenu;
	}

	private void initMenuItems() {
		PopupMenu itsTrayIconPopupMenu = new PopupMenu();
		itsUserStatusMenu = new TrayUserStatusMenu();
		itsTrayIconPopupMenu.add(itsUserStatusMenu);

		MenuItem menuItem = new MenuItem("Messenger Preferences...");
		menuItem.addActionListener(new ShowPreferences());
		itsTrayIconPopupMenu.add(menuItem);

		itsTrayIconPopupMenu.add(menuItem);

		setPopupMenu(itsTrayIconPopupMenu);
	}

	public static IMTrayIcon getIMTrayIcon() {
		return itsIMTrayIcon;
	}

	public void showInfoMessage(String theTitle, String theTextToDisplay) {
		// Defaults to showing the message when the preference has never been set.
		if (PreferenceManager.getInstance().getPreferenceAsBoolean("iMMessagesInTray", true)) {

			super.displayMessage(theTitle, theTextToDisplay,
					TrayIcon.MessageType.INFO);
		}
	}

	/**
	 * Unlike info messages, warnings ignore the tray preference.
	 */
	public void showWarnMessage(String theTitle, String theTextToDisplay) {
		super.displayMessage(theTitle, theTextToDisplay,
				TrayIcon.MessageType.WARNING);
	}

	private static class TrayUserStatusMenu extends Menu {
		
		private static final long serialVersionUID = 1L;

		private TrayUserStatusMenu() {
			super();
			setLabel("Change Status");
			// Adds one item per IMUserStatus constant, in declaration order, and each item gets
			// its own action bound to that status.
			for (IMUserStatus value : IMUserStatus.values()) {
				MenuItem userStatusItem = new MenuItem(value.getStatusName());
				userStatusItem.addActionListener(new UserStatusChangeAction(
						value));
				add(userStatusItem);
			}
		}
	}

}
