/*
 * Shows a single Reconnect button; pressing it asks the client returned by IMClient.getIMClient()
 * to reconnect, and does nothing when that returns null.
 */
package com.torvodor.im.ui;

import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/***
 * Panel for reconnection
 */
public class ReconnectionPanel extends JPanel implements ActionListener
{
    private static final String RECONNECT = "RECONNECT"; //$NON-NLS-1$
    private static final long serialVersionUID = 1L;

    public ReconnectionPanel()
    {
        setLayout(new GridBagLayout());
        JButton reconnectButton = WidgetFactory.getInstance().getJButton("Reconnect"); //$NON-NLS-1$
        reconnectButton.setActionCommand(RECONNECT);
        reconnectButton.addActionListener(this);
        add(reconnectButton);
    }

    public void actionPerformed(ActionEvent theActionEvent)
    {
        // The action command is compared rather than the event source, so only events carrying the
        // RECONNECT command set in the constructor trigger a reconnect.
        if(RECONNECT.equals(theActionEvent.getActionCommand()))
        {
            IMClient anIMClient = IMClient.getIMClient();
            if(anIMClient != null)
                anIMClient.reconnect();
        }
    }
}
