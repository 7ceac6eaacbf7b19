/*
 * Sets the user's status to the value fixed at construction, with no message, through the client
 * returned by getIMWindow.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.model.IMUserStatus;

import java.awt.event.ActionEvent;

public class UserStatusChangeAction extends IMAction {
    private static final long serialVersionUID = 1L;
    private IMUserStatus itsStatus = null;
    
    public UserStatusChangeAction(IMUserStatus theStatus) {
        itsStatus = theStatus;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        getIMWindow().changeStatus(itsStatus);
    }

}
