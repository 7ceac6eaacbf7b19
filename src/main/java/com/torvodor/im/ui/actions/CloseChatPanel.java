/*
 * Action bound to one chat window that removes whichever chat panel is currently selected in it
 * each time it fires.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.ChatWindow;

import java.awt.event.ActionEvent;

public class CloseChatPanel extends IMAction {

    private static final long serialVersionUID = 1L;
    private ChatWindow itsChatWindow;
    public CloseChatPanel(ChatWindow theChatWindow) {
        itsChatWindow = theChatWindow;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        itsChatWindow.removeSelectedChatPanel();
    }

}
