/*
 * Toggles a status-choice popup under a button, offered only while the shared client exists and is
 * authenticated.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.IMClient;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class IMUserStatusListing extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private JPopupMenu popupMenu = null;
    private JButton theDownButton;

    public IMUserStatusListing(JButton aDownButton) {
        theDownButton = aDownButton;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        IMClient imclient = IMClient.getIMClient();
        if (imclient != null &&imclient.isAuthenticated()) {
        // The popup is built once on first use and reused; each entry passes an empty message, so
        // ChangeIMStatus falls to the one-argument changeStatus.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            popupMenu.setPreferredSize(new Dimension(100, 100));
           popupMenu.add(new JMenuItem(new ChangeIMStatus(IMUserStatus.ONLINE, "")));
           popupMenu.add(new JMenuItem(new ChangeIMStatus(IMUserStatus.OFFLINE, "")));
           popupMenu.add(new JMenuItem(new ChangeIMStatus(IMUserStatus.BUSY, "")));
           popupMenu.add(new JMenuItem(new ChangeIMStatus(IMUserStatus.AWAY, "")));
        }
        // A click while the popup is visible hides it instead of reopening it; otherwise it opens
        // at x 0 and y equal to the button's y plus its height, in the button's coordinates.
        if(popupMenu.isVisible()) 
               popupMenu.setVisible(false);
        else
               popupMenu.show(theDownButton, 0, theDownButton.getY() + theDownButton.getHeight());
       }
    }
}
