/*
 * Swing action that switches the messaging user's status to a value fixed at construction,
 * optionally with a status message, using the shared client from IMClient.getIMClient.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.IMClient;
import com.torvodor.util.StringUtils;

import java.awt.event.ActionEvent;

public class ChangeIMStatus extends IMAction {

    private static final long serialVersionUID = 1L;
    private String itsStatusMessage = null;
    private IMUserStatus itsStatus = null;

    public ChangeIMStatus(IMUserStatus theStatus, String theStatusMessage) {
        itsStatus = theStatus;
        itsStatusMessage = theStatusMessage;
        // The status supplies the icon and all three text keys, so theStatus must be non-null; its
        // toString becomes the menu label.
        this.putValue(SMALL_ICON, IMUserStatus.getStatusIcon(theStatus));
        this.putValue(SHORT_DESCRIPTION, theStatus.toString());
        this.putValue(LONG_DESCRIPTION, theStatus.toString());
        this.putValue(NAME, theStatus.toString());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        IMClient imclient = IMClient.getIMClient();
        if (imclient != null) {
            // When StringUtils.isNullOrEmpty accepts the message, the one-argument changeStatus is
            // used; if no client exists nothing happens.
            if (!StringUtils.isNullOrEmpty(itsStatusMessage))
                imclient.changeStatus(itsStatus, itsStatusMessage);
            else
                imclient.changeStatus(itsStatus);
        }
    }

}
