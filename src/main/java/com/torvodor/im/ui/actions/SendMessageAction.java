/*
 * Action tied to one chat session panel that delegates to that panel's sendMessage each time it
 * fires.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.ChatSessionPanel;

import java.awt.event.ActionEvent;

public class SendMessageAction extends IMAction {

    private static final long serialVersionUID = 1L;
    private ChatSessionPanel itsChatSessionPanel = null;

    public SendMessageAction(ChatSessionPanel chatSessionPanel) {
        itsChatSessionPanel = chatSessionPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        itsChatSessionPanel.sendMessage();
    }

}
