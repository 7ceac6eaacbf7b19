/*
 * Edits the series toolbar for eight viewport types, keeping for each the buttons chosen so far,
 * the buttons that may be added, and a default show behaviour set by three radio buttons.
 * COMBO_BOX_VALUES holds the display names and SERIES_TOOLBAR_WINDOW the matching preference keys,
 * paired by index, so "3D Fusion Window" at index 7 maps to seriesToolBar3DFusionWindow. Choosing
 * a viewport in the combo box reloads both tables, the editor panel and the radio buttons for that
 * key. Clicking a radio button stores the choice in ButtonGroupOption under the key of the
 * viewport then selected. Chosen lists come from the instance or template manager and are rebuilt
 * from it when its changed flag is set.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.util.StringUtils;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SeriesActionButtonPanel extends ActionButtonEditorPanel
{
    private static final long                            serialVersionUID = 1L;

    /**
     * Both maps are keyed by combo box display name, not by preference key; the constructor puts
     * an empty list under every name before anything is loaded.
     */
    private Map<String, List<ToolBarButtonItem>>         itsSelectedCommands;
    private Map<String, List<ToolBarButtonItem>>         itsAvailableCommands;

    private ButtonGroup                                  itsDefaultBehaviorGroup;
    private ButtonGroupOption                            itsButtonGroupOption;

    /**
     * Must keep the same length and order as SERIES_TOOLBAR_WINDOW, since lookups turn a display
     * name into its key through its index here.
     */
    private static final String[]                        COMBO_BOX_VALUES = { "2D Window", "KeyImage Window", "3D Single MPR Window", "3D Grouped MPR Window", "3D Single MIP Window",
            "3D Grouped MIP Window", "3D Floatable Window", "3D Fusion Window" };

    private static final String[]                        SERIES_TOOLBAR_WINDOW = { "seriesToolBar2DWindow", "seriesToolBarKeyImageWindow", "seriesToolBar3DSingleMPRWindow",
            "seriesToolBar3DGroupedMPRWindow", "seriesToolBar3DSingleMIPWindow", "seriesToolBar3DGroupedMIPWindow",
            "seriesToolBar3DFloatableWindow", "seriesToolBar3DFusionWindow" };

    private JComboBox<String>                            itsViewportComboBox;

    private final ActionButtonInstanceManager            itsActionButtonInstanceManager;

    private JRadioButton                                 itsNeverShowButton;
    private JRadioButton                                 itsAlwaysShowButton;
    private JRadioButton                                 itsOnlySelectedButton;

    public SeriesActionButtonPanel(HashMap<String, PreferenceDto> modifiedSettings, HashMap<String, PreferenceDto> templateSettings)
    {
        super(modifiedSettings, templateSettings);

        itsSelectedCommands = new HashMap<>();
        itsAvailableCommands = new HashMap<>();

        itsDefaultBehaviorGroup = new ButtonGroup();
        itsButtonGroupOption = new ButtonGroupOption();
        itsViewportComboBox = new JComboBox<>(new DefaultComboBoxModel(COMBO_BOX_VALUES));

        // Editing the current user's preferences works on the instance manager, otherwise on the
        // template manager, and every later read and flag update goes to that same manager.
        if (isCurrentUserPreferenceBeingEdited())
        {
            this.itsActionButtonInstanceManager = ActionButtonManager.getInstance().getActionButtonInstanceManager();
        }
        else
        {
            this.itsActionButtonInstanceManager = ActionButtonManager.getInstance().getActionButtonTemplateManager();
        }

        for (String aSelectionType : COMBO_BOX_VALUES)
        {
            itsSelectedCommands.put(aSelectionType, new ArrayList<ToolBarButtonItem>());
            itsAvailableCommands.put(aSelectionType, new ArrayList<ToolBarButtonItem>());
        }
        // Both lists are filled before initUI runs, so the first table build sees them.
        loadActionCommands();
        loadAvailableActionCommands();
        initUI();
    }

    private void loadActionCommands()
    {

        Collection<ToolBarButtonItem> anAppToolBarValues;

        // Copies each viewport's items from the manager into the list created for it in the
        // constructor.
        for (String aSelectionType : COMBO_BOX_VALUES)
        {
            anAppToolBarValues = itsActionButtonInstanceManager.getSeriesToolBarItems().get(aSelectionType);
            for (ToolBarButtonItem aToolBarWindowItem : anAppToolBarValues)
            {
                itsSelectedCommands.get(aSelectionType).add(aToolBarWindowItem);
            }
        }
    }

    private void refreshActionCommands(String theSelectionType)
    {

        Collection<ToolBarButtonItem> anAppToolBarValues;

        for (String aSelectionType : COMBO_BOX_VALUES)
        {
            anAppToolBarValues = itsActionButtonInstanceManager.getSeriesToolBarItems().get(aSelectionType);
            // Each existing list is cleared and refilled in place instead of replaced, so a list
            // already handed out by getSelectedActionsList shows the new content; every viewport
            // is rebuilt whatever value is passed in.
            itsSelectedCommands.get(aSelectionType).clear();
            for (ToolBarButtonItem aToolBarWindowItem : anAppToolBarValues)
            {
                itsSelectedCommands.get(aSelectionType).add(aToolBarWindowItem);
            }
        }
    }

    private void loadAvailableActionCommands()
    {
        Map<String, String> aSupportedViewerCommands = SupportedCommands.getInstance().getSupportedViewerCommands();
        String aCommandName = null;
        ToolBarButton defaultToolBar;
        List<ToolBarButtonItem> toolBarActionItems;
        for (int i = 0; i < COMBO_BOX_VALUES.length; i++)
        {
            // getToolBarNames returns SERIES_TOOLBAR_WINDOW, so index i gives the key matching
            // display name COMBO_BOX_VALUES[i]; a viewport with no full toolbar list keeps an
            // empty available list.
            defaultToolBar = ToolBarPreferences.getFullListToolBarButton(getToolBarNames()[i]);
            if (defaultToolBar != null)
            {
                toolBarActionItems = defaultToolBar.getToolBarButtonItems();

                for (ToolBarButtonItem aToolBarActionItem : toolBarActionItems)
                {

                    aCommandName = aSupportedViewerCommands.get(aToolBarActionItem.getCommandCode());
                    // Only items whose command code maps to a non-empty name among the supported
                    // viewer commands are offered, and that name is written into the item itself
                    // before it is added.
                    if (!StringUtils.isNullOrEmpty(aCommandName))
                    {
                        aToolBarActionItem.setCommandName(aCommandName);
                        itsAvailableCommands.get(COMBO_BOX_VALUES[i]).add(aToolBarActionItem);
                    }
                }
            }
        }

    }

    private JPanel getSeriesHeaderPanel()
    {
        JPanel aHeaderPanel = new JPanel();
        aHeaderPanel.setLayout(new GridBagLayout());
        SelectionChange aSelectionChange = new SelectionChange();
        String aDefaultBehavior;

        // The behaviour map must be loaded before the buttons read it below.
        itsButtonGroupOption.initWithDefaults();

        itsAlwaysShowButton = new JRadioButton("Always Show Buttons");
        itsAlwaysShowButton.setName("jRadioButton_AlwaysShowButton");
        itsAlwaysShowButton.addItemListener(aSelectionChange);
        itsAlwaysShowButton.setActionCommand("always");
        itsAlwaysShowButton.setPreferredSize(new Dimension(150, 20));
        aHeaderPanel.add(itsAlwaysShowButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        itsDefaultBehaviorGroup.add(itsAlwaysShowButton);
        itsNeverShowButton = new JRadioButton("Never Show Buttons");
        itsNeverShowButton.addItemListener(aSelectionChange);
        itsNeverShowButton.setActionCommand("Never");
        itsNeverShowButton.setPreferredSize(new Dimension(130, 20));

        aHeaderPanel.add(itsNeverShowButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        itsDefaultBehaviorGroup.add(itsNeverShowButton);

        itsOnlySelectedButton = new JRadioButton("Only When Selected");
        itsOnlySelectedButton.addItemListener(aSelectionChange);
        itsOnlySelectedButton.setActionCommand("OnlyWhenSelected");
        itsOnlySelectedButton.setPreferredSize(new Dimension(150, 20));
        aHeaderPanel.add(itsOnlySelectedButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        itsDefaultBehaviorGroup.add(itsOnlySelectedButton);

        // The combo box starts on its first entry, 2D Window, so the first key drives the initial
        // enabled state and selection.
        itsAlwaysShowButton.setEnabled(!isPreferenceReadOnly(SERIES_TOOLBAR_WINDOW[0]));
        itsNeverShowButton.setEnabled(!isPreferenceReadOnly(SERIES_TOOLBAR_WINDOW[0]));
        itsOnlySelectedButton.setEnabled(!isPreferenceReadOnly(SERIES_TOOLBAR_WINDOW[0]));

        aDefaultBehavior = itsButtonGroupOption.getDefaultBehaviour(SERIES_TOOLBAR_WINDOW[0]);

        // The stored value is compared case-sensitively with the three action commands, and a
        // value matching none of them leaves no button selected; selecting a button fires
        // SelectionChange, which marks the panel saveable and writes the same value back under the
        // first key.
        if (aDefaultBehavior.equals("always"))
        {
            itsAlwaysShowButton.setSelected(true);
        }
        else if (aDefaultBehavior.equals("Never"))
        {
            itsNeverShowButton.setSelected(true);
        }
        else if (aDefaultBehavior.equals("OnlyWhenSelected"))
        {
            itsOnlySelectedButton.setSelected(true);
        }

        return aHeaderPanel;
    }

    @Override
    protected String getTitle()
    {
        return "Series Toolbar";
    }

    @Override
    protected JPanel getHeaderPanel()
    {
        return getSeriesHeaderPanel();
    }

    public List<ToolBarButtonItem> getSelectedActionsList(String theSelectionType)
    {
        // The flag set on the manager triggers one rebuild of all chosen lists and is then
        // cleared, so later calls return the held list.
        if (itsActionButtonInstanceManager.getSeriesToolBarItemsChangedFlag())
        {
            refreshActionCommands(theSelectionType);
            itsActionButtonInstanceManager.setSeriesToolBarItemsChangedFlag(false);
        }
        return itsSelectedCommands.get(theSelectionType);
    }

    @Override
    public List<ToolBarButtonItem> getAvailableActionsList(String theSelectionType)
    {
        // Combines this viewport's available list with other viewer commands through the inherited
        // helper, passing whether the current user's preferences are edited.
        return getAvailableActionsListWithOtherViewerCommands(itsAvailableCommands.get(theSelectionType), isCurrentUserPreferenceBeingEdited());
    }

    @Override
    protected JPanel getViewportJPanel()
    {
        JPanel aComboxJPanel = new JPanel();
        JLabel aJLabel = new JLabel("View Port: ");
        aComboxJPanel.add(aJLabel, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aJLabel.setPreferredSize(new Dimension(70, 25));
        itsViewportComboBox.addItemListener(new ComboBoxListener());
        aComboxJPanel.add(itsViewportComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        itsViewportComboBox.setPreferredSize(new Dimension(150, 25));

        return aComboxJPanel;
    }

    public String[] getViewportCommands()
    {
        return COMBO_BOX_VALUES;
    }

    public String getSelectedViewport()
    {
        return itsViewportComboBox.getSelectedItem().toString();
    }

    @Override
    public String getDefaultBehaviour()
    {
        // Returns the action command of the selected radio button, which is always, Never or
        // OnlyWhenSelected.
        return itsDefaultBehaviorGroup.getSelection().getActionCommand();
    }

    @Override
    public String getDefaultBehaviour(String theKey)
    {
        return itsButtonGroupOption.getDefaultBehaviour(theKey);
    }

    private class ComboBoxListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent theItemEvent)
        {
            // Only SELECTED is handled; the DESELECTED event for the previous entry is ignored so
            // each change refreshes once.
            if (theItemEvent.getStateChange() == ItemEvent.SELECTED)
            {
                String aSelectedValue = ((JComboBox) theItemEvent.getSource()).getSelectedItem().toString();
                refreshActionTables(getSelectedActionsList(aSelectedValue));
                refreshAvailableActionTables(getAvailableActionsList(aSelectedValue));
                // indexOf turns the display name into its position, which picks the matching key;
                // KeyImage Window at index 1 gives seriesToolBarKeyImageWindow.
                refreshEditorPanel(SERIES_TOOLBAR_WINDOW[Arrays.asList(COMBO_BOX_VALUES).indexOf(aSelectedValue)]);
                refreshSeriesPanelOptions(SERIES_TOOLBAR_WINDOW[Arrays.asList(COMBO_BOX_VALUES).indexOf(aSelectedValue)]);

            }
        }

        private void refreshSeriesPanelOptions(String theSelectedValue)
        {

            String aDefaultBehavior;
            // All three buttons are disabled when this viewport's preference is read-only.
            itsAlwaysShowButton.setEnabled(!isPreferenceReadOnly(theSelectedValue));
            itsNeverShowButton.setEnabled(!isPreferenceReadOnly(theSelectedValue));
            itsOnlySelectedButton.setEnabled(!isPreferenceReadOnly(theSelectedValue));

            aDefaultBehavior = itsButtonGroupOption.getDefaultBehaviour(theSelectedValue);

            // Selecting a button here fires SelectionChange, which stores the value under the
            // combo box's current key; the combo box already shows the new viewport, so the value
            // is written back under this same key.
            if (aDefaultBehavior.equals("always"))
            {

                itsAlwaysShowButton.setSelected(true);

            }
            else if (aDefaultBehavior.equals("Never"))
            {
                itsNeverShowButton.setSelected(true);
            }
            else if (aDefaultBehavior.equals("OnlyWhenSelected"))
            {

                itsOnlySelectedButton.setSelected(true);
            }
        }
    }

    @Override
    public String[] getToolBarNames()
    {
        return SERIES_TOOLBAR_WINDOW;
    }

    private class SelectionChange implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            // Any item event, including the deselection of the previous button, marks the panel as
            // changed.
            makeSaveable();
            if ((e.getSource() instanceof JRadioButton) && (e.getStateChange() == ItemEvent.SELECTED))
            {
                // The choice is stored under the key of the viewport now in the combo box, found
                // through its index in COMBO_BOX_VALUES.
                itsButtonGroupOption.updateSelection(
                        SERIES_TOOLBAR_WINDOW[Arrays.asList(COMBO_BOX_VALUES).indexOf((String) itsViewportComboBox.getSelectedItem())], ((JRadioButton) e.getSource()).getActionCommand());

            }
        }
    }

    public void setSelectedViewport(String theViewport)
    {
        // When the viewport differs from the current one, the combo box listener also refreshes
        // the tables; the direct refresh that follows covers reselecting the current entry, which
        // raises no item event.
        itsViewportComboBox.setSelectedItem(theViewport);
        refreshActionTables(getSelectedActionsList(theViewport));
        refreshAvailableActionTables(getAvailableActionsList(theViewport));
    }

    public void refreshViewport()
    {
        // Reselecting the current item raises no item event, so the editor panel is refreshed here
        // explicitly after the tables.
        String aSelectedItem = (String) itsViewportComboBox.getSelectedItem();
        setSelectedViewport(aSelectedItem);
        refreshEditorPanel(SERIES_TOOLBAR_WINDOW[Arrays.asList(COMBO_BOX_VALUES).indexOf(aSelectedItem)]);
    }

    /**
     * Holds the default show behaviour for each toolbar preference key while the panel is open,
     * starting from the manager's values.
     */
    class ButtonGroupOption
    {

        private Map<String, String> aButtonStatusMap;

        ButtonGroupOption()
        {
            aButtonStatusMap = new HashMap<>();
        }

        public String getDefaultBehaviour(String theButtonName)
        {
            // Returns null for a key that was never loaded or updated.
            return aButtonStatusMap.get(theButtonName);

        }

        public void updateSelection(String theSelectedValue, String theDefaultBehaviour)
        {
            aButtonStatusMap.put(theSelectedValue, theDefaultBehaviour);
        }

        public void initWithDefaults()
        {
            String aDefaultBehavior;

            for (String aString : SERIES_TOOLBAR_WINDOW)
            {
                aDefaultBehavior = itsActionButtonInstanceManager.getDefaultBehavior(aString);
                aButtonStatusMap.put(aString, aDefaultBehavior);

            }
        }
    }
}
