/*
 * Edits the application toolbar preference for four viewport windows by keeping, per window, a
 * list of selected and a list of available toolbar button items, both keyed by the labels in
 * COMBO_BOX_VALUES. The constructor picks the per-user or template button manager, fills the
 * available lists from the full toolbar definitions and the selected lists from the manager, then
 * builds the UI. Choosing a viewport in the combo box refreshes both tables and the editor panel
 * for the matching toolbar name. APP_TOOLBAR_WINDOW is read at the same index as COMBO_BOX_VALUES,
 * so the two arrays must stay in the same order.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.util.StringUtils;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AppActionButtonPanel extends ActionButtonEditorPanel {

    private static final long serialVersionUID = 1L;
    /**
     * One empty panel, static and so shared by every instance, returned as the header panel.
     */
    private static final JPanel itsTempPanel = new JPanel();
    private JComboBox<String> itsViewportComboBox;
    /**
     * Viewport labels that key both command maps and fill the viewport combo box; index i pairs
     * with APP_TOOLBAR_WINDOW[i].
     */
    private static final String[] COMBO_BOX_VALUES =
    {"2D Window", "3D Window", "Thumbnail Window", "QC Window"};
    private JComboBox<EnumPreferenceTypes.DisplayLocation> itsLocationComboBox;
    public static final String[] APP_TOOLBAR_WINDOW =
    {"appToolBar2DWindow", "appToolBar3DWindow",
            "appToolBarThumbnailWindow", "appToolBarQCWindow"};
    /**
     * Keyed by viewport label; the constructor creates a list for each of the four labels, so
     * get() on those keys never returns null.
     */
    private Map<String, List<ToolBarButtonItem>> itsSelectedCommands = new HashMap<String, List<ToolBarButtonItem>>();
    private Map<String, List<ToolBarButtonItem>> itsAvailableCommands = new HashMap<String, List<ToolBarButtonItem>>();
    private final ActionButtonInstanceManager itsActionButtonInstanceManager;
    private JPanel itsComboboxPanel = null;

    public AppActionButtonPanel(final HashMap<String, PreferenceDto> modifiedSettings,
                                final HashMap<String, PreferenceDto> templateSettings) {
        super(modifiedSettings, templateSettings);
        // The per-user manager is used when the current user's own preferences are edited;
        // otherwise the template manager supplies and receives the items.
        if (isCurrentUserPreferenceBeingEdited()) {
            itsActionButtonInstanceManager = ActionButtonManager.getInstance()
                    .getActionButtonInstanceManager();
        } else {
            itsActionButtonInstanceManager = ActionButtonManager.getInstance()
                    .getActionButtonTemplateManager();
        }
        // Empty lists must exist before loading, because both load methods add through get(...)
        // without a null check.
        for (String aSelectionType : COMBO_BOX_VALUES) {
            itsSelectedCommands.put(aSelectionType, new ArrayList<ToolBarButtonItem>());
            itsAvailableCommands.put(aSelectionType, new ArrayList<ToolBarButtonItem>());
        }

        // Both maps are filled before initUI runs.
        loadAvailableActionCommands();
        loadActionCommands();
        initUI();
    }

    /**
     * Copies each window's items from the manager's app toolbar map; the manager must return a
     * collection for every label, since a null one would throw NullPointerException in the loop.
     */
    private void loadActionCommands() {
        for (String aSelectionType : COMBO_BOX_VALUES) {
            final Collection<ToolBarButtonItem> anAppToolBarValues = itsActionButtonInstanceManager
                    .getAppToolBarItems().get(aSelectionType);
            for (ToolBarButtonItem aToolBarActionItem : anAppToolBarValues) {
                itsSelectedCommands.get(aSelectionType).add(aToolBarActionItem);
            }
        }
    }

    /**
     * Rebuilds the selected lists of all four windows, not only theSelectionType; clearing first
     * keeps items from being added twice.
     */
    private void refreshActionCommands(final String theSelectionType) {
        for (String aSelectionType : COMBO_BOX_VALUES) {
            final Collection<ToolBarButtonItem> anAppToolBarValues = itsActionButtonInstanceManager
                    .getAppToolBarItems().get(aSelectionType);
            itsSelectedCommands.get(aSelectionType).clear();
            for (ToolBarButtonItem aToolBarWindowItem : anAppToolBarValues) {
                itsSelectedCommands.get(aSelectionType).add(aToolBarWindowItem);
            }
        }
    }

    /**
     * For window i, reads the full button list of getToolBarNames()[i] and keeps only items whose
     * command code maps to a non-empty name in the supported viewer commands; a code missing from
     * that map gives null and the item is skipped, and a window with no full list stays empty.
     */
    private void loadAvailableActionCommands() {
        final Map<String, String> aSupportedViewerCommands = SupportedCommands.getInstance()
                .getSupportedViewerCommands();
        String aCommandName = null;
        for (int i = 0; i < COMBO_BOX_VALUES.length; i++) {
            ToolBarButton defaultToolBar = ToolBarPreferences.getFullListToolBarButton(getToolBarNames()[i]);
            if (defaultToolBar != null) {
                List<ToolBarButtonItem> toolBarActionItems = defaultToolBar.getToolBarButtonItems();
                for (ToolBarButtonItem aToolBarActionItem : toolBarActionItems) {
                    aCommandName = aSupportedViewerCommands.get(aToolBarActionItem
                            .getCommandCode());
                    if (!StringUtils.isNullOrEmpty(aCommandName)) {
                        aToolBarActionItem.setCommandName(aCommandName);
                        itsAvailableCommands.get(COMBO_BOX_VALUES[i]).add(aToolBarActionItem);
                    }
                }
            }
        }
    }

    @Override
    protected String getTitle() {
        return "Application Toolbar";
    }

    @Override
    protected JPanel getHeaderPanel() {
        return itsTempPanel;
    }

    @Override
    public List<ToolBarButtonItem> getSelectedActionsList(final String theSelectionType) {
        // The lists are re-read only when the manager reports a change, and the flag is then
        // cleared so later calls return the same list until the next change; the returned list is
        // the map's own list.
        if (itsActionButtonInstanceManager.getAppToolBarItemsChangedFlag()) {
            refreshActionCommands(theSelectionType);
            itsActionButtonInstanceManager.setAppToolBarItemsChangedFlag(false);
        }
        return itsSelectedCommands.get(theSelectionType);
    }

    @Override
    public List<ToolBarButtonItem> getAvailableActionsList(final String theSelectionType) {
        // The base class combines this window's available items with other viewer commands, using
        // whether the current user's preferences are being edited.
        return getAvailableActionsListWithOtherViewerCommands(
                itsAvailableCommands.get(theSelectionType), isCurrentUserPreferenceBeingEdited());
    }

    @Override
    protected JPanel getViewportJPanel() {

        // The container is created once and reused on later calls.
        if (itsComboboxPanel == null) {
            itsComboboxPanel = new JPanel();
        }
        final JLabel aJLabel = new JLabel("View port: ");
        itsComboboxPanel.add(aJLabel, new GridBagConstraints(0, 0, 0, 1, 0D, 0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                0));
        aJLabel.setPreferredSize(new Dimension(70, 25));
        itsViewportComboBox = new JComboBox<String>(new DefaultComboBoxModel(COMBO_BOX_VALUES));
        itsViewportComboBox.addItemListener(new ComboBoxListener());
        itsComboboxPanel.add(itsViewportComboBox, new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                0));
        itsViewportComboBox.setPreferredSize(new Dimension(150, 25));

        final JLabel aJLabel1 = new JLabel("Location: ");
        itsComboboxPanel.add(aJLabel1, new GridBagConstraints(2, 0, 0, 1, 0D, 0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 50, 0, 0), 0,
                0));
        itsLocationComboBox = new JComboBox<EnumPreferenceTypes.DisplayLocation>(
                EnumPreferenceTypes.DisplayLocation.values());
        // The stored value must be the exact name of a DisplayLocation constant, or valueOf throws
        // IllegalArgumentException.
        final String aPrefValue = getCurrentPreference("appToolbarLocation",
                PreferenceManager.DEFAULT_APP_TOOLBAR_LOCATION);
        itsLocationComboBox.setSelectedItem(EnumPreferenceTypes.DisplayLocation
                .valueOf(aPrefValue));
        // The location can't be changed when the preference is marked read-only.
        itsLocationComboBox.setEnabled(!isPreferenceReadOnly("appToolbarLocation"));
        itsComboboxPanel.add(itsLocationComboBox, new GridBagConstraints(3, 0, 0, 1, 0D, 0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                0));
        return itsComboboxPanel;
    }

    /**
     * The location combo exists only after getViewportJPanel has run; calling this earlier throws
     * NullPointerException.
     */
    public EnumPreferenceTypes.DisplayLocation getSelectedAppToolBarLocation() {
        return (EnumPreferenceTypes.DisplayLocation)itsLocationComboBox.getSelectedItem();
    }

    @Override
    public String[] getViewportCommands() {
        return COMBO_BOX_VALUES;
    }

    @Override
    public String getDefaultBehaviour() {
        return null;
    }

    private class ComboBoxListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent theItemEvent) {
            // Swing fires a DESELECTED event for the old item as well as a SELECTED event for the
            // new one, so only SELECTED is handled to refresh once.
            if (theItemEvent.getStateChange() == ItemEvent.SELECTED) {
                final String aSelectedValue = ((JComboBox)theItemEvent.getSource())
                        .getSelectedItem().toString();
                refreshActionTables(getSelectedActionsList(aSelectedValue));
                refreshAvailableActionTables(getAvailableActionsList(aSelectedValue));

                // The label's position picks the toolbar name, e.g. "3D Window" is index 1, giving
                // "appToolBar3DWindow".
                refreshEditorPanel(APP_TOOLBAR_WINDOW[Arrays.asList(COMBO_BOX_VALUES).indexOf(
                        aSelectedValue)]);

            }

        }
    }

    @Override
    public String[] getToolBarNames() {
        return APP_TOOLBAR_WINDOW;
    }

    @Override
    public void setSelectedViewport(final String theViewport) {
        // Swing fires the item listener only when the selection actually changes, so the explicit
        // refresh below also covers a viewport that is already selected.
        itsViewportComboBox.setSelectedItem(theViewport);
        refreshActionTables(getSelectedActionsList(theViewport));
        refreshAvailableActionTables(getAvailableActionsList(theViewport));
    }

    @Override
    public void refreshViewport() {
        // Re-applies the current viewport so that both tables and the editor panel show the
        // manager's latest items.
        final String aSelectedItem = (String)itsViewportComboBox.getSelectedItem();
        setSelectedViewport(aSelectedItem);
        refreshEditorPanel(APP_TOOLBAR_WINDOW[Arrays.asList(COMBO_BOX_VALUES).indexOf(
                aSelectedItem)]);
    }
}
