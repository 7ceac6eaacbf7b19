/*
 * Opens the messaging preferences dialog, creating it on first use and reusing it afterwards, and
 * only while a shared client exists.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.IMClient;
import com.torvodor.im.ui.IMPreferenceDialog;

import java.awt.event.ActionEvent;

public class ShowPreferences extends IMAction {
    private static final long serialVersionUID = 1L;

    /**
     * Built lazily by actionPerformed and kept for the action's lifetime, so later clicks show the
     * same dialog instance.
     */
    private IMPreferenceDialog itsIMPreferenceDialog = null;

    public ShowPreferences() {
        this.putValue(SHORT_DESCRIPTION, "Merge Messenger Preferences...");
        this.putValue(LONG_DESCRIPTION, "Merge Messenger Preferences...");
        this.putValue(NAME, "Merge Messenger Preferences...");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        IMClient imclient = IMClient.getIMClient();
        if (imclient != null) {
            if (itsIMPreferenceDialog == null) {
                itsIMPreferenceDialog = new IMPreferenceDialog();
            }
            itsIMPreferenceDialog.setVisible(true);
        }
    }

}
