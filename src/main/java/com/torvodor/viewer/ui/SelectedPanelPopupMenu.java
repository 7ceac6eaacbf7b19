package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.SelectedPanel;

import javax.swing.JPopupMenu;

/**
 * This provides a JPopupMenu that
 * is associated with a SelectedPanel.
 * Unfortunatly, the general heirarchy
 * of Popup menus is not well defined
 * by JSW, so just provide a route from
 * popup menus to JScrollPanes. This is used
 * for example to find the selected SelectedPanel.
 * 
 *
 */
public class SelectedPanelPopupMenu extends JPopupMenu {

    /** The SelectedPanel this JPopupMenu applies to. */
    private SelectedPanel m_selectedPanel;

    /**
     * Get the SelectedPanel this popup menu applies to. 
     * 
     * @return the SelectedPanel this popup menu applies to.
     */
    public SelectedPanel getSelectedPanel() {
        return m_selectedPanel;
    }

    /**
     * Create a JPopupMenu that is associated with a SelectedPanel.
     * Needs to be added into the AWT heirarchy after instantiation.
     * 
     * @param selectedPanel The SelectedPanel that is associated with this popup menu.
     */
    public SelectedPanelPopupMenu(SelectedPanel selectedPanel) {
        super();
        // The panel is only held for lookup. The menu is not attached to any component here and
        // must still be added to one after construction.
        m_selectedPanel = selectedPanel;
    }


}
