/*
 * Brings the messaging client window forward, starting the client first when it is not
 * authenticated; nothing happens if no client exists.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.IMClient;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class ShowIMClient extends IMAction {

    private static final long serialVersionUID = 1L;
    @Override
    public void actionPerformed(ActionEvent e) {
        IMClient imclient = IMClient.getIMClient();
        if(imclient != null){
        	if(imclient.isAuthenticated())
        		imclient.setVisible(true);
        	else
        		imclient.startIMClient(true);
            // Runs in both branches, restoring a minimised frame before raising it.
            imclient.setExtendedState(JFrame.NORMAL); 
        	imclient.toFront();
        } 

    }

}
