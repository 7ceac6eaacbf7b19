/*
 * Lets an administrator choose which preference and privilege templates apply to a user group, and
 * preview or save the result. The constructor starts two background loads, one for groups and one
 * for templates; once both finish, picking a group moves that group's templates to the top of the
 * template tables and checks them. The right-hand table then shows the proposed preferences or
 * privileges that the service computes for the selected group and checked templates. The flag
 * itsGroupChange mutes the shared table listener while the panel changes tables itself, and two
 * dirty flags track unsaved template edits so that a group switch can ask before discarding them.
 * apply saves the checked template lists, and reset clears chosen preferences for the whole group.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.management.model.NamedObjectRowData;
import com.torvodor.viewer.synth.management.model.NamedObjectTableModel;
import com.torvodor.viewer.synth.management.model.PreferenceDisplayModel;
import com.torvodor.viewer.synth.management.model.PrivilegeDisplayModel;
import com.torvodor.viewer.synth.management.model.TemplateColumnHeader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;
import com.torvodor.viewer.synth.osc.ui.RadioButtonRenderer;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Admin Group panel.
 */
public class GroupPanel extends AbstractSettingPanel
{
    private static final long serialVersionUID = -4002005613503350485L;
    private static final Logger itsLogger = Logger.getLogger(GroupPanel.class);

    // gui components
    private JPanel                      itsLeftPanel;
    private JPanel                      itsRightPanel;
    /**
     * Row order can be changed with the move buttons, and the ids of checked rows are read in row
     * order as the prioritized preference template list.
     */
    private NamedObjectTable            itsPrefTemplateTable;
    private NamedObjectTable            itsPrivilegeTemplateTable;
    private NamedObjectTable            itsGroupsTable;
    private NamedObjectTableModel       itsPrefTemplateTableModel;
    private NamedObjectTableModel       itsPrivilegeTemplateTableModel;
    private NamedObjectTableModel       itsGroupsTableModel;
    private PreferenceDisplayModel      itsPrefSettingsDisplayModel;
    private PrivilegeDisplayModel       itsPrivilegeSettingsDisplayModel;
    /**
     * One table shared by both modes; displaySettingsTable swaps its model between the preference
     * and privilege display models.
     */
    private CustomSortableDataTable     itsDisplayTable;

    private JRadioButton                itsRadioBtnPref;
    private JRadioButton                itsRadioBtnPrivilege;

    // listeners
    private GroupPanelActionListener    itsActionListener;
    private GroupPanelTableListener     itsTableListener;

    // services
    private TemplatedUserManagementService itsTemplatedUserManagementService = null;
    private ProviderServiceClient          itsProviderServiceClient;

    // flags
    private boolean                        itsGroupChange;
    /**
     * Set when a preference template check changes after loading, and cleared on a group switch or
     * a save; a failed save sets it again.
     */
    private boolean                        itsDefaultPrefValuesChange;
    private boolean                        itsDefaultPrivValuesChange;

    /**
     * Model row of the last group the listener accepted, used to put the radio mark back when the
     * user keeps unsaved edits; -1 until the first group change is handled.
     */
    private int lastSelectedGroupRow = -1;
    private DataTableContainer itsGroupDataTableContainer;

    // constants
    public static List<TemplateColumnHeader> itsGroupsColumnHeaderList = new ArrayList<TemplateColumnHeader>(2);
    public static List<TemplateColumnHeader> itsPreferenceColumnHeaderList = new ArrayList<TemplateColumnHeader>(2);
    public static List<TemplateColumnHeader> itsPrivilegeColumnHeaderList  = new ArrayList<TemplateColumnHeader>(2);
    /**
     * One header object used as the checkbox column of both template tables.
     */
    public static TemplateColumnHeader       itsBooleanHeader = new TemplateColumnHeader("", 0, Boolean.class, 10, 10, 10, new BooleanRenderer());

    /**
     * Held so that a new refresh can cancel the one still running; updatePrefSettingsTable
     * replaces it on each call.
     */
    private SwingWorker<List<PreferenceDto>, Void> itsPreferenceWorker;
    private SwingWorker<List<PrivilegeDto>, Void>  itsPrivilegeWorker;
    /**
     * At most one spinner is kept; each refresh disposes the old one before making a new one.
     */
    private SpinningProgressIndicator           itsSpinningProgressIndicator;

    private static final Color PANELBACKGROUNDCOLOR = new Color(231, 231, 231);

    /**
     * Ids of loaded groups whose names appear in itsSuperGroupNames, collected when the group list
     * arrives.
     */
    private List<Integer> itsSuperUserGroupIds = new ArrayList<Integer>();
    /**
     * Read once, when the class loads, from the preference manager.
     */
    public static final List<String> itsSuperGroupNames = PreferenceManager.getInstance().getSuperGroupNames();
    /**
     * Both flags stay true until their loader's done step completes; while either is true, radio
     * clicks are ignored and template events do not mark edits as unsaved.
     */
    private boolean isGroupModelInitializing = false;
    private boolean isTemplatesModelInitializing = false;
    /**
     * Privilege templates whose names are in TemplatePanel.itsSuperUserTemplateNames, filled when
     * the templates load.
     */
    private List<TemplateDto> itsSuperUserPrivilegeDto = new ArrayList<TemplateDto>();
    private List<PreferenceDto> itsSelectedPreferenceDtos; // used for quicker reloading when the applied filter changes

    /**
     * Maps a preference id to one that reset must clear along with it; the two mouse-interaction
     * entries point at each other, so choosing either resets both.
     */
    private final HashMap<String, String> itsLinkedPreferences = new HashMap<String, String>(){
        private static final long serialVersionUID = 1L;
    {
        put("magnifyGlassToolSize",                      "magnifyGlassToolCustomSize");
        put("binocularToolSize",                         "binocularToolCustomSize");
        put("hotlightToolSize",                          "hotlightToolCustomSize");
        put("hotlightToolIntensity",                     "hotlightToolCustomIntensity");
        put("mouseInteractionOperateOnClick",            "mouseInteractionOperateOnClickDrag");
        put("mouseInteractionOperateOnClickDrag",        "mouseInteractionOperateOnClick");        
    }
    };
 
    /**
     * Group column 0 draws a radio button, so one group is chosen at a time, and the template
     * tables use the shared checkbox header.
     */
    static
    {
        itsGroupsColumnHeaderList.add(new TemplateColumnHeader("",        0, Boolean.class, 10,  10,  10, new RadioButtonRenderer()));
        itsGroupsColumnHeaderList.add(new TemplateColumnHeader("Groups",  0, Boolean.class, 150, 40, 150, null));
        itsPreferenceColumnHeaderList.add(itsBooleanHeader);
        itsPreferenceColumnHeaderList.add(new TemplateColumnHeader("Preference Templates", 0, String .class, 150, 40, 150, null));
        itsPrivilegeColumnHeaderList.add(itsBooleanHeader);
        itsPrivilegeColumnHeaderList.add(new TemplateColumnHeader("Privilege Templates",   0, String .class, 150, 40, 150, null));
    }

    /**
     * Order matters: the display models must exist before initializeGUI, because createRightPanel
     * builds the display table on the preference model, and initializeModel must run first because
     * createLeftPanel wraps the table models it creates.
     */
    public GroupPanel(TemplatedUserManagementService theTemplatedUserManagementService, ProviderServiceClient theProviderServiceClient, ImageViewerContentPane anImageViewerContentPane)
    {
        super("Manage Group Templates");
        itsDefaultPrefValuesChange = false;
        itsDefaultPrivValuesChange = false;
        itsGroupChange = false;

        itsTemplatedUserManagementService = theTemplatedUserManagementService;
        itsProviderServiceClient = theProviderServiceClient;
        itsActionListener = new GroupPanelActionListener();
        itsTableListener  = new GroupPanelTableListener();

        itsPrefSettingsDisplayModel      = new PreferenceDisplayModel (new ArrayList<PreferenceDto>());
        itsPrivilegeSettingsDisplayModel = new PrivilegeDisplayModel(new ArrayList<PrivilegeDto>());
        initializeModel();
        initializeGUI();

        // initialize "store button" enablement here
        getPreferenceButton().setEnabled(false);
        getPrivilegeButton ().setEnabled(false);
    }

    /**
     * True when either the preference or the privilege template selection holds unsaved edits.
     */
    public boolean isDefaultValuesChange()
    {
        return itsDefaultPrefValuesChange || itsDefaultPrivValuesChange;
    }

    /**
     * Does the data retrievel - using SwingWorker to keep UI unsleeping.
     */
    private void initializeModel()
    {
        // Set before either worker starts, so that clicks and table events arriving during loading
        // are treated as not user edits.
        isGroupModelInitializing = true;
        isTemplatesModelInitializing = true;
        itsGroupsTableModel          = new NamedObjectTableModel(true, false, true, true, itsGroupsColumnHeaderList);
        itsPrefTemplateTableModel    = new NamedObjectTableModel(false, false, true, true, itsPreferenceColumnHeaderList);
        itsPrivilegeTemplateTableModel = new NamedObjectTableModel(false, false, true, true, itsPrivilegeColumnHeaderList);
        // Covers the whole panel while groups load; it is disposed only when done completes
        // without an exception.
        final SpinningProgressIndicator aSpinningGroupProgressIndicator = new SpinningProgressIndicator(this);
        SwingWorker<List<GroupWS>, Void> aGroupWSWorker = new SwingWorker<List<GroupWS>, Void>()
        {
            @Override
            public List<GroupWS> doInBackground()
            {
                List<GroupWS> aAllGroupList = new ArrayList<GroupWS>();
                try
                {
                    // A failure is logged and leaves the empty list, so the groups table just
                    // stays empty.
                    aAllGroupList = itsProviderServiceClient.getAllGroups();
                }
                catch(Exception theException)
                {
                    itsLogger.error("Failed to get Groups", theException);
                }

                return aAllGroupList;
            }

            @Override
            public void done()
            {
                try
                {
                    List<GroupWS> aGroupDtoList = get();
                    List<NamedObjectRowData> aGroupsData = new ArrayList<NamedObjectRowData>();
                    for(GroupWS aGroupDto : aGroupDtoList)
                    {
                        aGroupsData.add(new NamedObjectRowData(aGroupDto));
                        // Super-user groups are found by name, and their ids are kept for
                        // getGroupPrivilegeTemplates.
                        if(itsSuperGroupNames.contains(aGroupDto.getName()))
                        {
                            itsSuperUserGroupIds.add(aGroupDto.getId());
                        }
                    }
                    itsGroupsTableModel.refresh(aGroupsData);
                    // The listener is attached only after the first refresh, so filling the table
                    // is not handled as a group change.
                    itsGroupsTableModel.addTableModelListener(itsTableListener);
                    // Marks the first visible row, which is the first group by name since the
                    // table sorts on column 1; the listener handles this as a group change, and
                    // the dirty flags are cleared first so no discard prompt appears.
                    if(itsGroupsTable != null && itsGroupsTable.getRowCount() > 0)
                    {
                        itsDefaultPrefValuesChange = false;
                        itsDefaultPrivValuesChange = false;
                        itsGroupsTable.setValueAt(true, 0, 0);
                    }
                    aSpinningGroupProgressIndicator.dispose();
                    isGroupModelInitializing = false;
                }
                catch(Exception theException)
                {
                    itsLogger.error("Error while getting template", theException);
                }
            }
        };
        aGroupWSWorker.execute();

        SwingWorker<List<TemplateDto>, Void> aGroupPanelWorker = new SwingWorker<List<TemplateDto>, Void>()
        {
            @Override
            public List<TemplateDto> doInBackground()
            {
                List<TemplateDto> aTemplateList = new ArrayList<TemplateDto>();
                try
                {
                    // On failure the empty list is returned, and both template tables load with no
                    // rows.
                    aTemplateList = itsTemplatedUserManagementService.getTemplates();
                }
                catch(Exception theException)
                {
                    itsLogger.error("Failed to get Group templates", theException);
                }

                return aTemplateList;
            }

            @Override
            public void done()
            {
                try
                {
                    List<TemplateDto> aTemplateList = get();
                    for(TemplateDto aTemplateDto : aTemplateList)
                    {
                        // Only privilege-type templates with a super-user name are collected;
                        // preference templates are never added.
                        if(aTemplateDto.getType() == TemplateDtoType.PRIVILEGE && TemplatePanel.itsSuperUserTemplateNames.contains(aTemplateDto.getName()))
                        {
                                itsSuperUserPrivilegeDto.add(aTemplateDto);
                        }
                    }

                    // createTemplateRows groups the rows by template type, and each template table
                    // is filled from its own entry.
                    Map<TemplateDtoType, List<NamedObjectRowData>> aWorkerTemplateMap = createTemplateRows(aTemplateList);
                    itsPrefTemplateTableModel.refresh(aWorkerTemplateMap.get(TemplateDtoType.PREFERENCE));
                    itsPrefTemplateTableModel.addTableModelListener(itsTableListener);
                    itsPrivilegeTemplateTableModel.refresh(aWorkerTemplateMap.get(TemplateDtoType.PRIVILEGE));
                    itsPrivilegeTemplateTableModel.addTableModelListener(itsTableListener);
                    // If no group is selected yet, the group template lookups return empty lists,
                    // so nothing is moved or checked.
                    updateAllTables();
                    isTemplatesModelInitializing = false;
                }
                catch(Exception theException)
                {
                    itsLogger.error("Error while getting template", theException);
                }
            }
        };
        aGroupPanelWorker.execute();
    }

    /**
     * Initialize GUI components Group, Preference and Privilege JTables
     */
    private void initializeGUI()
    {
        itsLeftPanel  = createLeftPanel();
        itsRightPanel = createRightPanel();
        // A divider at 300 pixels and a resize weight of 0.4 give the left side 40 percent of any
        // extra width.
        JSplitPane    aSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, itsLeftPanel, itsRightPanel);
        aSplitPane.setDividerLocation(300);
        aSplitPane.setResizeWeight(0.4);
        aSplitPane.setContinuousLayout(true);

        // setSelected fires an item event, not an action event, so this enables the reset and
        // toggle buttons without starting a settings load.
        itsRadioBtnPref.setSelected(true);

        JPanel aMainPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aMainPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        aMainPanel.add(aSplitPane);
        setContentPanel(aMainPanel);
    }

    private JPanel createLeftPanel()
    {
        JPanel aLeftPanel = WidgetFactory.getInstance().getJPanel(new GridBagLayout());
        aLeftPanel.setOpaque(true);
        aLeftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints aGridBagConstraints;
        aGridBagConstraints = new GridBagConstraints();
        aGridBagConstraints.fill = GridBagConstraints.BOTH;
        aGridBagConstraints.weightx = 1.0;
        aGridBagConstraints.weighty = 1.0;

        // Model column 0, the radio column, never opens a cell editor; other columns follow
        // NamedObjectTable's rule.
        itsGroupsTable = new NamedObjectTable(itsGroupsTableModel) {

            private static final long serialVersionUID = 6122326025410146030L;

             @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) { return convertColumnIndexToModel(columnIndex) == 0 ? false : super.isCellEditable(rowIndex,columnIndex); }
        };
        // Sorts the groups by name; the view index therefore differs from the model index, which
        // is why the listener works with model rows.
        itsGroupsTable.getRowSorter().toggleSortOrder(1);

        aGridBagConstraints.gridx = 0;
        aGridBagConstraints.gridy = 0;
        // Weight is row height times (rows + 3); if all three tables are still empty when built,
        // each gets three rows' worth, for example 20 × 3 = 60, so they share extra height
        // equally.
        aGridBagConstraints.weighty = itsGroupsTable.getRowHeight() * (itsGroupsTable.getRowCount() + 3);
        aGridBagConstraints.insets = new Insets(0, 0, 10, 0);

        JScrollPane aScrollPane = new JScrollPane(itsGroupsTable);
        aScrollPane.getViewport().setBackground(PANELBACKGROUNDCOLOR);
        aLeftPanel.add(aScrollPane, aGridBagConstraints);

        itsPrefTemplateTable = new NamedObjectTable(itsPrefTemplateTableModel);
        // With no sorter, view rows equal model rows, which moveUp and moveDown rely on when they
        // pass the selected view row to the model.
        itsPrefTemplateTable.setRowSorter(null);  // Disable sorting on Template Tables

        aGridBagConstraints.gridx = 0;
        aGridBagConstraints.gridy = 1;
        aGridBagConstraints.insets = new Insets(0, 0, 0, 0);
        aGridBagConstraints.weighty = itsPrefTemplateTable.getRowHeight() * (itsPrefTemplateTable.getRowCount() + 3);

        aScrollPane = new JScrollPane(itsPrefTemplateTable);
        aScrollPane.getViewport().setBackground(PANELBACKGROUNDCOLOR);
        aLeftPanel.add(aScrollPane, aGridBagConstraints);

        UserManagementToolBar aPreferenceToolBar = new UserManagementToolBar();
        aPreferenceToolBar.add(getPreferenceButton());
        aPreferenceToolBar.add(getMoveUpButton());
        aPreferenceToolBar.add(getDownButton());
        // Grid row 2 holds the preference toolbar with zero weight, so only the tables grow.
        aLeftPanel.add(aPreferenceToolBar, new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0,0,10,0),0,0));

        itsPrivilegeTemplateTable = new NamedObjectTable(itsPrivilegeTemplateTableModel);
        itsPrivilegeTemplateTable.setRowSorter(null);  // Disable sorting on Template Tables

        aGridBagConstraints.gridx = 0;
        aGridBagConstraints.gridy = 3;
        aGridBagConstraints.insets = new Insets(0,0,0,0);
        aGridBagConstraints.weighty = itsPrivilegeTemplateTable.getRowHeight() * (itsPrivilegeTemplateTable.getRowCount() + 3);

        aScrollPane = new JScrollPane(itsPrivilegeTemplateTable);
        aScrollPane.getViewport().setBackground(PANELBACKGROUNDCOLOR);
        aLeftPanel.add(aScrollPane, aGridBagConstraints);

        UserManagementToolBar aPrivilegeToolBar = new UserManagementToolBar();
        aPrivilegeToolBar.add(getPrivilegeButton());
        // The privilege toolbar has only the store button; reordering exists for preference
        // templates alone.
        aLeftPanel.add(aPrivilegeToolBar,new GridBagConstraints(0,4,1,1,0,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));

        return aLeftPanel;
    }

    private JPanel createRightPanel()
    {
        JPanel aRightPanel    = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aRightPanel.setOpaque(true);
        aRightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel aSelectorPanel = WidgetFactory.getInstance().getJPanel();
        aSelectorPanel.setLayout(new BoxLayout(aSelectorPanel, BoxLayout.X_AXIS));
        aSelectorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
        itsRadioBtnPref         = new JRadioButton("Preference");
        // Each radio button gets its own item listener; both call updateSettingButtons, so the
        // reset and toggle state follows whichever button is now selected.
        itsRadioBtnPref.addItemListener(new RadioButtonItemListener());
        itsRadioBtnPrivilege    = new JRadioButton("Privilege");
        itsRadioBtnPrivilege.addItemListener(new RadioButtonItemListener());
        ButtonGroup aButtonGroup = new ButtonGroup();

        for(JRadioButton aButton : new JRadioButton[]{itsRadioBtnPref, itsRadioBtnPrivilege})
        {
            aButtonGroup.add(aButton);
            // Action events come only from user clicks and drive the settings reload; the
            // ButtonGroup keeps the two buttons exclusive.
            aButton.addActionListener(itsActionListener);
        }

        aSelectorPanel.add(Box.createHorizontalGlue());
        aSelectorPanel.add(itsRadioBtnPref);
        aSelectorPanel.add(Box.createRigidArea(new Dimension(25, 0)));
        aSelectorPanel.add(itsRadioBtnPrivilege);
        aSelectorPanel.add(Box.createRigidArea(new Dimension(25, 0)));
        // The filter box sits beside the mode buttons, and reloadSettings reapplies the preference
        // list when its filter changes.
        aSelectorPanel.add(getTableRowFilterTextBox());
        aSelectorPanel.add(Box.createHorizontalGlue());
        aRightPanel.add(aSelectorPanel, BorderLayout.NORTH);

        // Starts on the preference display model to match the radio button selected in
        // initializeGUI.
        itsDisplayTable = new CustomSortableDataTable(itsPrefSettingsDisplayModel, false);

        itsGroupDataTableContainer = new DataTableContainer();
        // An error while wiring the container is only logged; the container is still added to the
        // panel.
        try
        {
            itsGroupDataTableContainer.addAction(getResetButton());
            itsGroupDataTableContainer.addAction(getToggleButton());
            itsGroupDataTableContainer.setDataTable(itsDisplayTable);
        }
        catch (Exception theException)
        {
            itsLogger.error("Exception while initializing the UI in Template Dialog",
                    theException);
        }
        aRightPanel.add(itsGroupDataTableContainer, BorderLayout.CENTER);
        return aRightPanel;
    }

    /**
     * Overriding.
     */
    @Override
    @SuppressWarnings("serial")
    public void apply(String theSaveType) 
    {
        // Exactly one group must be marked; getSelectedGroupId throws if more than one is.
        final Integer aCurrentGroupId = getSelectedGroupId();
        if (aCurrentGroupId == null)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Please select a group.", "No selection", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        LookAndFeelManager.setSynthLookAndFeel();
        // Nothing is sent unless the user answers OK; cancel or closing the dialog returns with no
        // change.
        int aDialogResult = JOptionPane.showConfirmDialog(this, "These changes will affect all users belonging to the selected group. Proceed?",
        		"Warning", JOptionPane.OK_CANCEL_OPTION);
        if(aDialogResult != JOptionPane.OK_OPTION)
        {
            return;
        }
        try
        {
            // theSaveType is matched without regard to case against the two action names; any
            // other value does nothing.
            if(ActionName.APPLY_PREFERENCE.getActionName().equalsIgnoreCase(theSaveType))
            {
                // The dirty flag is cleared before the save runs; a service failure restores it,
                // re-enables the store button and reports the error.
                itsDefaultPrefValuesChange = false;
                SwingWorker<Void, Void> aTemplatesWorker = new SwingWorker<Void, Void>()
                {
                    private volatile boolean isSaveFailed = false;

                    @Override
                    public Void doInBackground()
                    {
                        // Reads the checked preference template ids in row order at the time the
                        // worker runs, and these are sent as the group's priority order.
                        List<Integer> aPrioritizedPreferenceTemplates = getSelectedPreferenceTemplates();
                        try
                        {
                            itsTemplatedUserManagementService.setGroupPreferenceTemplates(aCurrentGroupId, aPrioritizedPreferenceTemplates);
                        }
                        catch (Exception e)
                        {
                            itsLogger.warn("Could not set templates.", e);
                            isSaveFailed = true;
                        }
                        return null;
                    }

                    @Override
                    public void done()
                    {
                        // After success the button is off; after a failure it stays on so the user
                        // can try again.
                        getPreferenceButton().setEnabled(isSaveFailed);
                        if (isSaveFailed)
                        {
                            itsDefaultPrefValuesChange = true;
                            LookAndFeelManager.setSynthLookAndFeel();
                            JOptionPane.showMessageDialog(GroupPanel.this, "Failed to set group template(s)", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
                aTemplatesWorker.execute();
            }
            else if(ActionName.APPLY_PRIVILEGE.getActionName().equalsIgnoreCase(theSaveType))
            {
                // Same pattern as the preference branch: flag cleared up front, restored and
                // reported on failure.
                itsDefaultPrivValuesChange = false;
                SwingWorker<Void, Void> aTemplatesWorker = new SwingWorker<Void, Void>()
                {
                    // Written on the worker thread and read in done on the event thread, hence
                    // volatile.
                    private volatile boolean isSaveFailed = false;

                    @Override
                    public Void doInBackground()
                    {
                        List<Integer> aSelectedPrivilegeTemplates = getSelectedPrivilegeTemplates();
                        try
                        {
                            // Unlike preferences, privilege templates have no row order the user
                            // can change, so the list is simply the checked rows.
                            itsTemplatedUserManagementService.setGroupPrivilegeTemplates(aCurrentGroupId, aSelectedPrivilegeTemplates);
                        }
                        catch (Exception e)
                        {
                            itsLogger.warn("Could not set templates.", e);
                            isSaveFailed = true;
                        }
                        return null;
                    }

                    @Override
                    public void done()
                    {
                        getPrivilegeButton().setEnabled(isSaveFailed);
                        if (isSaveFailed)
                        {
                            itsDefaultPrivValuesChange = true;
                            LookAndFeelManager.setSynthLookAndFeel();
                            JOptionPane.showMessageDialog(GroupPanel.this, "Failed to set group template(s)", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
                aTemplatesWorker.execute();
            }
        }
        catch(Exception ex)
        {
            itsLogger.error("Failed to set group templates", ex);
            JOptionPane.showMessageDialog(this, "Failed to set group template(s)", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    @SuppressWarnings("serial")
    public void reset()
    {
        final Integer aCurrentGroupId = getSelectedGroupId();
        if (aCurrentGroupId == null)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Please select a group.", "No selection", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        int numSelectedRows = 0;
        // The display table's current model tells which mode is showing; only a selection-capable
        // model can give a row count.
        TableModel aCurrentTableModel = (itsDisplayTable == null) ? null : itsDisplayTable.getModel();
        if (aCurrentTableModel instanceof AbstractSelectionTableModel)
        {
            numSelectedRows = ((AbstractSelectionTableModel)aCurrentTableModel).getSelectedRowCount();
        }
        // Reset needs at least one checked row in the display table, otherwise a message is shown
        // and nothing is sent.
        if (numSelectedRows == 0)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Please select one or more preferences to reset.", "No selection", JOptionPane.INFORMATION_MESSAGE);
            return;            
        }

        LookAndFeelManager.setSynthLookAndFeel();
        int aDialogResult = JOptionPane.showConfirmDialog(this, "The selected preferences will be reset for all users belonging to the selected group. Proceed?",
        		"Warning", JOptionPane.OK_CANCEL_OPTION);
        if(aDialogResult != JOptionPane.OK_OPTION)
        {
            return;
        }
        try
        {
            final List<String> aResetIDList = new ArrayList<String>();
            // Only the preference model is handled; in privilege mode updateSettingButtons keeps
            // the reset button off.
            if (aCurrentTableModel instanceof PreferenceDisplayModel)
            {
                PreferenceDisplayModel aPrefDisplayModel = (PreferenceDisplayModel) aCurrentTableModel;
                int aNumRows = aPrefDisplayModel.getRowCount();
                for (int row = 0; row < aNumRows; ++row)
                {
                    // Column 0 holds the row's checkbox and column 3 its preference id string.
                    boolean isSelected = (Boolean) aPrefDisplayModel.getValueAt(row, 0);
                    if (isSelected)
                    {
                        // Get ID column
                        String anId = (String) aPrefDisplayModel.getValueAt(row, 3);
                        aResetIDList.add(anId);
                    }
                }
                
                if (!aResetIDList.isEmpty())
                {
                    SwingWorker<Void, Void> aTemplatesWorker = new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground()
                        {
                        	// Loops over a copy so that linked ids can be appended to aResetIDList
                        	// during the loop without a concurrent-modification error; for
                        	// example, choosing only hotlightToolSize sends both hotlightToolSize
                        	// and hotlightToolCustomSize.
                        	List<String> selectedIDList = new ArrayList<String>(aResetIDList);
                            for(String aResetID : selectedIDList )
                            {
                            	// Reset a linked preference together with the selected one
                                if(itsLinkedPreferences.containsKey(aResetID) && !aResetIDList .contains(itsLinkedPreferences.get(aResetID)))
                                {
                                	aResetIDList.add(itsLinkedPreferences.get(aResetID));
                                }
                            }
                        	 
                            try
                            {
                                // A failure here is logged only; done is empty, so the display is
                                // not refreshed after a reset.
                                itsTemplatedUserManagementService.resetPreferencesForGroup(aCurrentGroupId, aResetIDList);
                            }
                            catch (Exception e)
                            {
                                itsLogger.warn("Could not reset preferences.", e);
                            }
                            return null;
                        }

                        @Override
                        public void done()
                        {
                        }
                    };
                    aTemplatesWorker.execute();
                }
            }
        }
        catch(Exception ex)
        {
            itsLogger.error("Failed to reset user preferences", ex);
            JOptionPane.showMessageDialog(this, "Failed to reset user preferences", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	@Override
	public void moveUp() {
	    // The view row equals the model row because the preference template table has no sorter;
	    // row 0 and no selection (-1) do nothing.
	    int aSelectedRow = itsPrefTemplateTable.getSelectedRow();
        if (aSelectedRow > 0)
        {
            itsPrefTemplateTableModel.moveRow(aSelectedRow, aSelectedRow - 1);
            // Selection follows the moved row so repeated clicks keep moving the same template.
            itsPrefTemplateTable.setRowSelectionInterval(aSelectedRow - 1, aSelectedRow - 1);
        }
	}

	@Override
	public void moveDown() {
		int aSelectedRow = itsPrefTemplateTable.getSelectedRow();
        // Does nothing for the last row or when no row is selected.
        if (aSelectedRow >= 0 && aSelectedRow < itsPrefTemplateTable.getRowCount() - 1)
        {
            itsPrefTemplateTableModel.moveRow(aSelectedRow, aSelectedRow + 1);
            itsPrefTemplateTable.setRowSelectionInterval(aSelectedRow + 1, aSelectedRow + 1);
        }       
	}
 
    private void updateSettingButtons()
    {
    	// Reset and toggle apply only to the preference display, so they are on only in preference
    	// mode.
    	boolean isEnabled = itsRadioBtnPref != null && itsRadioBtnPref.isSelected();
        getResetButton (   ).setEnabled(isEnabled);
        getToggleButton(   ).setEnabled(isEnabled);
    }

    /**
     * Update all tables.
     */
    private void updateAllTables()
    {
        // Template tables are brought in line with the group first, because the settings query
        // below reads their checked rows.
        updatePrefTemplateTable();
        updatePrivilegeTemplateTable();

        if(itsRadioBtnPref.isSelected())
        {
            updatePrefSettingsTable();
        }
        else if (itsRadioBtnPrivilege.isSelected())
        {
            updatePrivilegeSettingsTable();
        }
    }

    /**
     * Move the selected templates (from the current group) 
     * to the top of the table list.
     */
    private void updatePrefTemplateTable()
    {
        // A null group yields an empty list, so nothing is moved and every check is cleared.
        Integer aGroupId = getSelectedGroupId();
        List<Integer> aGroupTemplateIds = getGroupPreferenceTemplates(aGroupId);
        // The listener is detached while rows move and checks change, so these steps do not each
        // start a refresh or mark edits as unsaved.
        itsPrefTemplateTableModel.removeTableModelListener(itsTableListener);
        for(int i = 0; i < aGroupTemplateIds.size(); i++)
        {
            // Moves the group's templates to the top in service order: for ids [7, 3], the row for
            // 7 goes to index 0 and the row for 3 to index 1; ids with no row (negative index) are
            // skipped.
            int aFromRowIndex = itsPrefTemplateTableModel.getRowIndex(aGroupTemplateIds.get(i));
            if (aFromRowIndex >= 0)
            {
                itsPrefTemplateTableModel.moveRow(aFromRowIndex, i);
            }
        }
        itsPrefTemplateTableModel.setSelection(aGroupTemplateIds);
        // The listener is attached again before the fire, so it does receive the data-changed
        // event; callers that must not trigger the template branch set itsGroupChange first, as
        // changeGroupSelection does.
        itsPrefTemplateTableModel.addTableModelListener(itsTableListener);
        itsPrefTemplateTableModel.fireTableDataChanged();
    }

    /**
     * Move the selected templates (from the current group) 
     * to the top of the table list.
     */
    private void updatePrivilegeTemplateTable()
    {
        Integer aGroupId = getSelectedGroupId();
        // Also sets the privilege model's non-editable ids for this group as a side effect.
        List<Integer> aGroupTemplateIds = getGroupPrivilegeTemplates(aGroupId);
        itsPrivilegeTemplateTableModel.removeTableModelListener(itsTableListener);
        for(int i = 0; i < aGroupTemplateIds.size(); i++)
        {
            int aFromRowIndex = itsPrivilegeTemplateTableModel.getRowIndex(aGroupTemplateIds.get(i));
            if (aFromRowIndex >= 0)
            {
                itsPrivilegeTemplateTableModel.moveRow(aFromRowIndex, i);
            }
        }
        itsPrivilegeTemplateTableModel.setSelection(aGroupTemplateIds);
        itsPrivilegeTemplateTableModel.addTableModelListener(itsTableListener);
        itsPrivilegeTemplateTableModel.fireTableDataChanged();
    }

    private void updatePrefSettingsTable()
    {
        if (itsPreferenceWorker != null)
        {
            // Cancels any load still running so that an older result cannot replace a newer one.
            itsPreferenceWorker.cancel(true);
        }
        
        disposeSpinner();
        itsSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(), "");
        
        itsPreferenceWorker = new SwingWorker<List<PreferenceDto>, Void>()
        {
            @Override
            protected List<PreferenceDto> doInBackground() throws Exception
            {
            	// The cached list is cleared first, so reloadSettings shows an empty list while a
            	// load is running.
            	itsSelectedPreferenceDtos = null;           
                List<PreferenceDto> aPreferenceDtoList = new ArrayList<PreferenceDto>();
                try
                {
                    getPreferenceButton().setEnabled(false);
                    Integer aSelectedGroupId = getSelectedGroupId();
                    if (aSelectedGroupId != null)
                    {
                        List<Integer> aPrioritizedTemplateList = getSelectedPreferenceTemplates();
                        // An empty id list is sent when no template is checked, and an empty
                        // result is returned when no group is selected or the call fails.
                        aPreferenceDtoList  = itsTemplatedUserManagementService.getProposedGroupPreferences(aSelectedGroupId,
                                aPrioritizedTemplateList == null ? new ArrayList<Integer>(0) : aPrioritizedTemplateList);
                    }
                }
                catch(Exception ex)
                {
                    itsLogger.error("Failed to get group preferences.", ex);
                }
                
                return aPreferenceDtoList;
            }

            @Override
            public void done()
            {
                try
                {
                    // Results are shown only if the worker held in itsPreferenceWorker is not
                    // cancelled.
                    if (!itsPreferenceWorker.isCancelled())
                    {
                    	itsSelectedPreferenceDtos = get();
                        itsPrefSettingsDisplayModel.refresh(getPreferencesToBeDisplayed(itsSelectedPreferenceDtos));
                        // Sorts by column 1, shows the selector column and searches columns 1 and
                        // 2.
                        displaySettingsTable(itsPrefSettingsDisplayModel, 1, true, 1, 2);
                        itsPrefSettingsDisplayModel.setHighlightClickedRowFlag(true);
                        getTableRowFilterTextBox().refreshSearchResult();
                        // The store button reflects both dirty flags, not only the preference
                        // flag.
                        getPreferenceButton().setEnabled(isDefaultValuesChange());
                        disposeSpinner();
                    }
                }
                catch(Exception theException)
                {
                    itsLogger.error("Failed to get group preference.", theException);
                    disposeSpinner();
                }
            }
        };
        
        itsPreferenceWorker.execute();
    }

    private void updatePrivilegeSettingsTable()
    {
        if (itsPrivilegeWorker != null)
        {
            itsPrivilegeWorker.cancel(true);
        }
        
        disposeSpinner();
        itsSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(), "");
        
        itsPrivilegeWorker = new SwingWorker<List<PrivilegeDto>, Void>()
        {
            @Override
            protected List<PrivilegeDto> doInBackground() throws Exception
            {
                List<PrivilegeDto> aPrivilegeList = new ArrayList<PrivilegeDto>();
                try
                {
                    getPrivilegeButton().setEnabled(false);
                    Integer aSelectedGroupId = getSelectedGroupId();
                    if (aSelectedGroupId != null)
                    {
                        List<Integer> aSelectedPrivilegeTemplates = getSelectedPrivilegeTemplates();
                        // Privileges are computed from the group and the checked privilege
                        // templates, in the same way as preferences.
                        aPrivilegeList  = itsTemplatedUserManagementService.getProposedGroupPrivileges(aSelectedGroupId,
                                aSelectedPrivilegeTemplates == null ? new ArrayList<Integer>(0) : aSelectedPrivilegeTemplates);
                    }
                }
                catch(Exception ex)
                {
                    itsLogger.error("Failed to get group privileges.", ex);
                }

                return aPrivilegeList;
            }

            @Override
            public void done()
            {
                try
                {
                    if (!itsPrivilegeWorker.isCancelled()) {
                        itsPrivilegeSettingsDisplayModel.refresh(get());
                        // Sorts by column 0, hides the selector column and searches only column 0.
                        displaySettingsTable(itsPrivilegeSettingsDisplayModel, 0, false, 0);
                        getTableRowFilterTextBox().refreshSearchResult();
                        getPrivilegeButton().setEnabled(isDefaultValuesChange());
                        disposeSpinner();
                    }
                }
                catch(Exception theException)
                {
                    itsLogger.error("Error while creating privilege table", theException);
                    disposeSpinner();
                }
            }
        };

        itsPrivilegeWorker.execute();
    }
    
    private void disposeSpinner() 
    {
        // Safe to call with no spinner yet; otherwise the current spinner is disposed each time.
        if (itsSpinningProgressIndicator != null)
        {
            itsSpinningProgressIndicator.dispose();
        }
    }

	/**
     * Updates the table display.
     */
    private void displaySettingsTable(final TableModel theTableModel, int theSortColumn, final boolean isVisibleSelectorColumn, int... theSearchIndices)
    {
    	itsDisplayTable.setModel(theTableModel, isVisibleSelectorColumn);
        // The sort is toggled only when the column exists in the new model; a null model or an
        // out-of-range column skips it.
        if(theTableModel != null && theSortColumn >= 0 && theSortColumn < theTableModel.getColumnCount())
        {
        	itsDisplayTable.getRowSorter().toggleSortOrder(theSortColumn);
        }
        // createTableFilter limits the text filter to the column indices passed in.
        createTableFilter(itsDisplayTable, theSearchIndices);
    }
    
    @Override
    public void reloadSettings()
    {
        // Re-filters the cached list without a service call; in privilege mode nothing changes.
        if (itsRadioBtnPref != null && itsRadioBtnPref.isSelected())
        {
            itsPrefSettingsDisplayModel.refresh(getPreferencesToBeDisplayed(itsSelectedPreferenceDtos));
            itsPrefSettingsDisplayModel.setHighlightClickedRowFlag(true);
            getTableRowFilterTextBox().refreshSearchResult();
        }
    }
    
    /**
     * @return the list of preferences to be displayed
     */
    private List<PreferenceDto> getPreferencesToBeDisplayed(List<PreferenceDto> theSelectedPreferenceDtos)
    {
        List<PreferenceDto> aDtoList = new ArrayList<PreferenceDto>();
    	if (theSelectedPreferenceDtos != null)
    	{
            for (PreferenceDto aDto : theSelectedPreferenceDtos)
            {
                // A preference is kept if its source is null, empty or anything but "Default" in
                // any case, or if hiding is off; for example, source "default" with hiding on is
                // dropped.
                if ((StringUtils.isNullOrEmpty(aDto.getSource()) || !aDto.getSource().equalsIgnoreCase("Default")) || !isHideDefaultSettings())
                {
                    aDtoList.add(aDto);
                }
            }
    	}
        return aDtoList;
    }

	private Integer getSelectedGroupId()
    {
        Integer aSelectedGroupId = null;
        List<NamedObjectRowData> aSelectedRowData = itsGroupsTableModel.getSelectedRows();
        
        // More than one marked group throws IllegalStateException; no marked group returns null.
        if(aSelectedRowData.size() > 1)
            throw new IllegalStateException("Multiple groups are selected; this should never happen.");
        
        if(!aSelectedRowData.isEmpty())
        {
            aSelectedGroupId = aSelectedRowData.get(0).getId();
        }
        
        return aSelectedGroupId;
    }

    /**
     * Presumably, only one template will be selected. But we are saved in case it is not.
     *
     * @return The Selected Preferences Array List
     */
    private List<Integer> getSelectedPreferenceTemplates()
    {
        List<Integer>               aPreferenceTemplateList = new ArrayList<Integer>();
        List<NamedObjectRowData>    aSelectedRows           = itsPrefTemplateTableModel.getSelectedRows();

        for(NamedObjectRowData aRowDatum : aSelectedRows)
        {
            Integer aPrefTemplateId = aRowDatum.getId();
            // Rows without an id are skipped; no checked rows gives an empty list, never null.
            if (aPrefTemplateId != null)
            {
                aPreferenceTemplateList.add(aPrefTemplateId);
            }
        }

        return aPreferenceTemplateList;
    }

    private List<Integer> getSelectedPrivilegeTemplates()
    {
        List<Integer>               aSelectedPrivilegeIDList = new ArrayList<Integer>();
        List<NamedObjectRowData>    aSelectedRows            = itsPrivilegeTemplateTableModel.getSelectedRows();

        for(NamedObjectRowData aRowDatum : aSelectedRows)
        {
            Integer aTemplateId = aRowDatum.getId();
            if (aTemplateId != null)
            {
                aSelectedPrivilegeIDList.add(aTemplateId);
            }
        }

        return aSelectedPrivilegeIDList;
    }

    /**
     * 
     * @param theGroupId
     * @return Group selected Preferences Array List
     */
    private List<Integer> getGroupPreferenceTemplates(Integer theGroupId)
    {
        List<Integer> aGroupTemplateLinks = new ArrayList<Integer>();
        // A null group returns an empty list without calling the service.
        if(theGroupId != null)
        {
            aGroupTemplateLinks = itsTemplatedUserManagementService.getGroupPreferenceTemplates(theGroupId);
        }

        return aGroupTemplateLinks;
    }

    private List<Integer> getGroupPrivilegeTemplates(Integer theGroupId)
    {
        List<Integer> aGroupTemplateLinks = new ArrayList<Integer>();
        // Starts empty each call, so switching to a non-super group clears any ids left from an
        // earlier group.
        List<Integer> nonEditableIds = new ArrayList<Integer>(1);
        if(theGroupId != null)
        {
            aGroupTemplateLinks = itsTemplatedUserManagementService.getGroupPrivilegeTemplates(theGroupId);
            // For a super-user group, the linked super-user privilege templates are marked
            // non-editable in the privilege template model.
            if(itsSuperUserGroupIds.contains(theGroupId))
            {
                for(TemplateDto aTemplateDto : itsSuperUserPrivilegeDto)
                {
                    if(aGroupTemplateLinks != null && aGroupTemplateLinks.contains(aTemplateDto.getId()))
                    {
                        nonEditableIds.add(aTemplateDto.getId());
                    }
                }
            }
        }
        itsPrivilegeTemplateTableModel.setNonEditableIds(nonEditableIds);
        return aGroupTemplateLinks;
    }

    private class GroupPanelActionListener implements ActionListener
    {
        /**
         * Listener for the preference and privilege radio buttons.
         */
        @Override
        public void actionPerformed(ActionEvent theActionEvent)
        {
            // Clicks before both loads finish are ignored, because the settings query needs the
            // group and template tables.
            if(isGroupModelInitializing || isTemplatesModelInitializing)
            {
                return;
            }

            Object aSrc = theActionEvent.getSource();
            if (aSrc == itsRadioBtnPref)
            {
                updatePrefSettingsTable();
            }
            else if (aSrc.equals(itsRadioBtnPrivilege))
            {
                updatePrivilegeSettingsTable();
            }
        }
    }

    private class GroupPanelTableListener implements TableModelListener
    {
        @Override
        public void tableChanged(TableModelEvent theEvent)
        {
            // A group marking change made by the user; events raised while itsGroupChange is set
            // are ignored.
            if(theEvent.getSource() == itsGroupsTableModel && !itsGroupChange)
            {
                if(isDefaultValuesChange())
                {
                    LookAndFeelManager.setSynthLookAndFeel();
                    // With unsaved edits the user must confirm; Yes applies the new group and
                    // clears both dirty flags.
                    int aReplyCode = JOptionPane.showConfirmDialog(null, "The default group settings was modified.\nDo you want to discard changes?", 
                        "Merge PACS Workstation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if(aReplyCode == JOptionPane.YES_OPTION)
                    {
                        changeGroupSelection();
                        itsDefaultPrefValuesChange = false;
                        itsDefaultPrivValuesChange = false;
                    }
                    else
                    {
                        // No puts the previous group back; itsGroupChange is set so this
                        // setValueAt is not handled again as a new group change.
                        itsGroupChange = true;
                        itsGroupsTable.clearSelection();
                        itsGroupsTableModel.setValueAt(true, lastSelectedGroupRow, 0);
                        itsGroupChange = false;
                    }
                }
                else
                {
                    changeGroupSelection();
                }
                // Recorded after either path, so after a refusal it holds the restored previous
                // row.
                lastSelectedGroupRow = itsGroupsTableModel.getSelectedRowIndex();
            }
            else if(theEvent.getSource() == itsPrefTemplateTableModel && !itsGroupChange)
            {
                // Changes during loading come from the panel itself and do not mark edits as
                // unsaved.
                if(!isGroupModelInitializing && !isTemplatesModelInitializing)
                {
                    itsDefaultPrefValuesChange = true;
                }
                // Switching the display to preference mode fires the item listener, and the
                // settings reload then uses the new checks.
                itsRadioBtnPref.setSelected(true);
                updatePrefSettingsTable();
                getPreferenceButton().setEnabled(true);
            }
            else if(theEvent.getSource() == itsPrivilegeTemplateTableModel && !itsGroupChange)
            {
                if(!isGroupModelInitializing && !isTemplatesModelInitializing)
                {
                    itsDefaultPrivValuesChange = true;
                }
                // Same as the preference branch, for privilege templates and their store button.
                itsRadioBtnPrivilege.setSelected(true);
                updatePrivilegeSettingsTable();
                getPrivilegeButton().setEnabled(true);
            }
        }

        private void changeGroupSelection()
        {
            // Held during updateAllTables so the template model events it fires do not mark edits
            // or trigger the template branches.
            itsGroupChange = true;
            updateAllTables();
            itsGroupChange = false;
            // A freshly loaded group has no unsaved edits, so both store buttons are turned off.
            getPreferenceButton().setEnabled(false);
            getPrivilegeButton ().setEnabled(false);
        }       
    }

    private class RadioButtonItemListener implements ItemListener
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
        	// Runs for both the deselected and the newly selected button, and each call reads the
        	// current state, so the result is the same.
        	updateSettingButtons();
        }
    }	
}
