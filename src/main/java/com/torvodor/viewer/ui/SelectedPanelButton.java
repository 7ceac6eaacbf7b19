package com.torvodor.viewer.ui;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.SelectedPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * This provides a JButton that
 * is associated with a SelectedPanel. It is neccessary to invoke a command, and
 * provides a reference to its 
 * associated SelectedPanel (useful for the commands to do their job).
 *
 */
public class SelectedPanelButton extends JButton implements AssociateSelectedPanel, ActionListener{

    /** The SelectedPanel this JButton applies to. */
    private SelectedPanel m_selectedPanel;

    /**
     * The command that actionPerformed forwards to; it must be non-null once an action arrives.
     */
    private CommandAdapter m_theCommand;

    /**
     * Get the SelectedPanel this button applies to. 
     * 
     * @return the SelectedPanel this button applies to.
     */
    public SelectedPanel getSelectedPanel() {
        return m_selectedPanel;
    }

    /**
     * Create a JButton for the given Command, which applies
     * to the given SelectedPanel.
     *
     * @param selectedPanel This button will apply to this SelectedPanel.
     * @param theCommand This is the CommandAdapter that this button must execute.
     * @param theIcon This is the icon that the button will display.
     */
    public SelectedPanelButton(SelectedPanel selectedPanel, CommandAdapter theCommand, Icon theIcon) {

        // Only the icon goes to JButton; no text or action is set here.
        super(theIcon);

        m_selectedPanel = selectedPanel;
        m_theCommand = theCommand;

    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The event is forwarded unchanged, so its source stays this button, which exposes the
        // panel through getSelectedPanel().
        m_theCommand.actionPerformed(actionEvent);
    }

}
