/*
 * Abstract base for the messaging actions, giving each a shortcut to the shared client.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.IMClient;

import javax.swing.AbstractAction;

public abstract class IMAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public IMClient getIMWindow() {
        return IMClient.getIMClient();
    }
}
