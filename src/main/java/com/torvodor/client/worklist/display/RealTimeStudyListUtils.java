/*
 * Recursively enables or disables a panel and every component inside it, darkening label text when
 * disabling and brightening it when enabling.
 */
package com.torvodor.client.worklist.display;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RealTimeStudyListUtils
{

    public static void setPanelEnabled(JPanel thePanel, boolean enabled)
    {
        // Returning early when the panel already has the requested state stops repeated calls from
        // darkening or brightening labels again.
        if (enabled == thePanel.isEnabled())
        {
            return;
        }

        Component[] comps = thePanel.getComponents();
        for (Component comp : comps)
        {
            if (comp instanceof JPanel)
            {
                setPanelEnabled((JPanel) comp, enabled);
            }
            comp.setEnabled(enabled);
            if (comp instanceof JLabel)
            {
                comp.setForeground(enabled ? comp.getForeground().brighter() : comp.getForeground().darker());
            }
        }
        thePanel.setEnabled(enabled);
    }

}
