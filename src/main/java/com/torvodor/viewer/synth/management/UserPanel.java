/*
 * Builds the user-management settings page, where searching for users fills a sortable, filterable
 * table on the left, and selecting a row shows that user's profile summary and either their
 * preferences or privileges on the right. Server calls run in SwingWorkers behind spinning
 * progress indicators. Each done() applies its result on the event thread and hides its spinner. A
 * row selection sets itsSelectedUserLogin and calls refreshRightSide, which reloads the display
 * table for the chosen radio button and the profile summary. Reset and edit actions call the
 * templated user management service and then rebuild the display table. The counters
 * beforeSortingSizeOfTheUserList and afterSortingSizeOfTheUserList, written by the search worker
 * and the row sorter, feed the "Found x / y users" label.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.management.model.PreferenceDisplayModel;
import com.torvodor.viewer.synth.management.model.PrivilegeDisplayModel;
import com.torvodor.viewer.synth.management.model.UserTableModel;
import com.torvodor.viewer.synth.management.userprofile.UserProfileEditDialog;
import com.torvodor.viewer.synth.management.userprofile.UserProfileSummaryPanel;
import com.torvodor.viewer.synth.preferences.PreferencesDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplateDtoType;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Provides user preference management functionality. Side options included are: Select search option, enter data for
 * the search and search component. Search results data displayed listed out to grab some details. Summation details
 * i.e. user groups details, other details for the selected user in the searched result.
 *
 */
public class UserPanel extends AbstractSettingPanel {

    private static final long serialVersionUID = 5188677662772735374L;
    private static final Logger itsLogger = Logger.getLogger(UserPanel.class);
    public static final String PAGE_TITLE = "Manage Users";
    /**
     * Supplies the per-user preference and privilege lists shown on the right, and carries out
     * preference resets for the selected user.
     */
    private TemplatedUserManagementService itsTemplatedUserManagementService = null;
    /**
     * Loads the profile shown in the summary panel, and is handed to the profile edit dialog.
     */
    private final UserProfileManagementService itsUserProfileManagementService;
    private JButton itsBtnSearch;
    /**
     * Has two jobs: its trimmed text is the server query in performSearch, and initializeGUI wires
     * it to filter rows of itsUserTable on columns 0 and 1.
     */
    private TableRowFilterTextBox itsSearchTxt;
    private JLabel itsSearchResult;
    private JRadioButton itsPrefButton;
    private JRadioButton itsPrivilegeButton;
    private PreferenceDisplayModel itsPrefDisplayModel;
    private PrivilegeDisplayModel itsPrivilegeDisplayModel;
    /**
     * Replaced by a new table each time the preference or privilege view is rebuilt; it always
     * wraps whichever display model was built last.
     */
    private CustomSortableDataTable itsDisplayTable;
    /**
     * Login of the row selected in the user table, or null when no row is selected or a new search
     * has started. The background loaders read it to decide what to fetch, and refreshUserProfile
     * compares against it to drop results for a user who is no longer selected.
     */
    private String itsSelectedUserLogin = null;
    private ImageViewerContentPane itsImageViewerContentPane;
    private ProviderServiceClient itsProviderServiceClient;

    /**
     * Set only by a profile load that finished for the still-selected login, or by
     * setSelectedUserProfile; editUserProfile copies it into the edit dialog.
     */
    private UserProfile itsSelectedUserProfile = null;
    private DataTableContainer itsUserDataTableContainer;
    /**
     * Matched case-insensitively against the clicked button's text in UserButton.
     */
    private static final String RESET = "Reset";
    private UserButton itsResetButton;

    private CustomSortableDataTable itsUserTable;
    private UserTableModel itsUserTableModel;
    /**
     * Unfiltered result of the last preference load. reloadSettings re-filters it without another
     * server call, and it is set to null at the start of each load.
     */
    private List<PreferenceDto> itsSelectedPreferenceDtos;
    private UserProfileSummaryPanel itsUserProfileSummaryPanel;

    /**
     * Enabled only after a profile has loaded for the current selection, so the edit dialog always
     * starts from a loaded profile.
     */
    private AbstractAction itsEditButton;
    private AbstractSettingPanel.ActionButton itsEditPreferenceButton;

    /**
     * Active the user actions Such as Search, Preference,Privilege switching.
     */
    private class UserActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent theActionEvent) {
            // The search button asks the server for a new user list. Either radio button rebuilds
            // the right-hand table for the type now selected; the ButtonGroup keeps exactly one of
            // them selected.
            Object source = theActionEvent.getSource();
            if (source.equals(itsBtnSearch)) {
                performSearch();
            }
            else if (source == itsPrefButton || source == itsPrivilegeButton) {
                refreshDisplayTable();
            }

        }
    }

    private int beforeSortingSizeOfTheUserList = 0; // No of found users before sorting
    private int afterSortingSizeOfTheUserList = 0; // No of found users after sorting
    /**
     * Performs search for users by calling the webservice method - getUserList
     */
    public void performSearch() {
        // Clearing the selection first means the refreshRightSide call at the end of this method
        // shows empty tables and no profile until a row of the new result is selected.
        itsSelectedUserLogin = null;
        // Filled on the worker thread and handed to the table model only in done, after the whole
        // list is built.
        final UserList aUserList = new UserList();
        // The table model is replaced only when the table has none. Otherwise the existing
        // itsUserTableModel is refreshed with the new list inside done.
        if (itsUserTable.getModel() == null) {
            itsUserTableModel = new UserTableModel(aUserList);
            itsUserTableModel.setHighlightClickedRowFlag(true);
            itsUserTable.setModel(itsUserTableModel);
        }

        // Covers this panel while the search runs, and is disposed in done's finally block whether
        // the worker succeeded or failed.
        final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);

        SwingWorker<Integer, Void> aUserWorker = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {

                StopWatch aStopWatch = new StopWatch("PROFILE:  UserPanel Perform search: ");
                aStopWatch.start();
                int u;
                Integer select = null;
                String searchText = itsSearchTxt.getText().trim();
                List<User> users = itsProviderServiceClient.getUserList(searchText);
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug(aStopWatch.formatLapTime("Total time take for get the users from side"));
                }

                // Picks the row to preselect. The last case-sensitive exact login match wins;
                // otherwise the first case-insensitive match is kept. Example: searching "ab" over
                // logins ["AB", "ab"] sets 0 through the case-insensitive rule, then 1 through the
                // exact match. Over ["ab", "AB"] it sets 0, and it stays 0.
                for (u = 0; u < users.size(); u++) {
                    User user = users.get(u);
                    UserListItem aUserListItem = new UserListItem(user);
                    aUserList.add(aUserListItem);
                    if (user.getLogin().equals(searchText) || ((select == null) && user.getLogin().equalsIgnoreCase(searchText))) {
                        select = u;
                    }
                }
                // With no matching login, the first server row is preselected.
                if (select == null) {
                    select = 0;
                }
                return (select);
            }

            @Override
            public void done() {
                Integer select = null;
                try {
                    // get() rethrows any worker failure. In that case the model is not refreshed
                    // and select stays null.
                    select = get();
                    itsUserTableModel.refresh(aUserList);
                } catch (Exception e) {
                    itsLogger.error("performSearch.done(): Could not obtain selection.", e);
                } finally {
                    spinningProgressIndicator.dispose();
                }

                // This count is also the denominator of the "Found x / y" label that the selection
                // listener later shows.
                beforeSortingSizeOfTheUserList = aUserList.size();

                if (beforeSortingSizeOfTheUserList > 0) {
                    // No view count is known yet, so both numbers are the server count, for
                    // example "Found 12 / 12 users".
                    foundUsers(beforeSortingSizeOfTheUserList, beforeSortingSizeOfTheUserList);
                }
                else {
                    itsSearchResult.setText("No users found");
                }

                if (aUserList.size() > 0){
                    // select indexes the server list, which is also the model order, so
                    // convertRowIndexToView maps it to its place in the sorted view. A failed
                    // get() falls back to view row 0. Changing the selection fires
                    // UserSelectionListener, which loads that user's details.
                    itsUserTable.changeSelection(select == null ? 0 : itsUserTable.convertRowIndexToView(select), 0, false, false);
                }
            }
        };

        aUserWorker.execute();
        getEditPreferenceButton().setEnabled(true);
        // Runs at once, with itsSelectedUserLogin still null, so the right side empties while the
        // search is in flight.
        refreshRightSide();
    }

    private void displayPrivilegeValues() {
        // The privilege model is created once and then reused, and each call only wraps it in a
        // new table for the container.
        if (itsPrivilegeDisplayModel == null) {
            List<PrivilegeDto> aPrivilegesDtoList = new ArrayList<PrivilegeDto>();
            itsPrivilegeDisplayModel = new PrivilegeDisplayModel(aPrivilegesDtoList);
        }
        itsDisplayTable = new CustomSortableDataTable(itsPrivilegeDisplayModel, false);

        try {
            itsUserDataTableContainer.setDataTable(itsDisplayTable);
        } catch (Exception theException) {
            itsLogger.error("Exception while initializing the UI in User Dialog", theException);
        }

        // Covers the panel from getSpinnerPanel while privileges load.
        final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel());
        SwingWorker<List<PrivilegeDto>, Void> aPrivilegeWorker = new SwingWorker<List<PrivilegeDto>, Void>() {
            @Override
            protected List<PrivilegeDto> doInBackground() throws Exception {
                List<PrivilegeDto> aPrivilegeDtoList = new ArrayList<PrivilegeDto>();

                // With no user selected the worker returns an empty list, so the refresh clears
                // the table instead of keeping old rows.
                if (!StringUtils.isNullOrEmpty(itsSelectedUserLogin)) {
                    aPrivilegeDtoList = itsTemplatedUserManagementService.getUserPrivileges(itsSelectedUserLogin);
                }
                return aPrivilegeDtoList;
            }

            @Override
            public void done() {
                try {
                    // Applies the loaded rows on the event thread; on failure the model keeps its
                    // previous rows.
                    itsPrivilegeDisplayModel.refresh(get());
                    aSpinningProgressIndicator.dispose();

                } catch (Exception theException) {
                    itsLogger.error("Error while loading the privilege data.", theException);
                    return;

                } finally {
                    aSpinningProgressIndicator.dispose();
                }
            }
        };

        aPrivilegeWorker.execute();

        // Reset and the default-settings toggle work only on preferences, so they are switched off
        // while privileges are shown.
        updateSettingButtons(false); //disable the setting buttons
    }

    private void displayPreferenceValues() {
        // Created once and reused, like the privilege model; the true flag given to the table is
        // the only difference from the privilege table setup.
        if (itsPrefDisplayModel == null) {
            List<PreferenceDto> aPreferenceDtoList = new ArrayList<PreferenceDto>();
            itsPrefDisplayModel = new PreferenceDisplayModel(aPreferenceDtoList);
        }
        itsDisplayTable = new CustomSortableDataTable(itsPrefDisplayModel, true);

        try {
            itsUserDataTableContainer.setDataTable(itsDisplayTable);
        } catch (Exception theException) {
            itsLogger.error("Exception while initializing the UI in User Dialog", theException);
        }

        final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
                getSpinnerPanel(), "");


        SwingWorker<List<PreferenceDto>, Void> aPreferenceWorker = new SwingWorker<List<PreferenceDto>, Void>() {
            @Override
            protected List<PreferenceDto> doInBackground() throws Exception {
                // While a load is running, reloadSettings sees null and shows an empty list rather
                // than the previous user's preferences.
                itsSelectedPreferenceDtos = null;
                List<PreferenceDto> aPreferenceDtoList = new ArrayList<PreferenceDto>();

                if (!StringUtils.isNullOrEmpty(itsSelectedUserLogin)) {
                    aPreferenceDtoList = itsTemplatedUserManagementService.getUserPreferences(itsSelectedUserLogin);
                }
                return aPreferenceDtoList;
            }

            @Override
            public void done() {
                try {
                    // The full list is kept for reloadSettings, and only the filtered view goes
                    // into the model.
                    itsSelectedPreferenceDtos = get();
                    itsPrefDisplayModel.refresh(getPreferencesToBeDisplayed(itsSelectedPreferenceDtos));
                    aSpinningProgressIndicator.dispose();

                } catch (Exception theException) {
                    itsLogger.error("Error while loading the preference data.", theException);
                    return;

                } finally {
                    aSpinningProgressIndicator.dispose();
                }
            }
        };
        aPreferenceWorker.execute();

        // Re-enables Reset and the toggle, because they act on the preference view now shown.
        updateSettingButtons(true); //enable the setting buttons
    }

    /**
     * Construct a UserPanel object.
     *
     * @param theUserProfileManagementService
     * @param theProviderServiceClient - a stub for making webservice calls to get user and user details
     * @param theTemplatedUserManagementService - service client to manage tenplated user.
     * @param anImageViewerContentPane
     */
    public UserPanel(UserProfileManagementService theUserProfileManagementService,
    		TemplatedUserManagementService theTemplatedUserManagementService,
            ProviderServiceClient theProviderServiceClient,
            ImageViewerContentPane anImageViewerContentPane) {
        // The services must be stored before initializeGUI, and initializeModel must run first
        // because getLeftCenterPanel builds itsUserTable around itsUserTableModel.
        super(PAGE_TITLE);

        itsUserProfileManagementService = theUserProfileManagementService;
        itsTemplatedUserManagementService = theTemplatedUserManagementService;
        itsImageViewerContentPane = anImageViewerContentPane;
        itsProviderServiceClient = theProviderServiceClient;
        initializeModel();
        initializeGUI();
    }

    /**
     * Initializes the user panel datatable model
     */
    private void initializeModel() {
        // An empty list gives the user table a model with columns before any search has run.
        itsUserTableModel = new UserTableModel(new UserList());
    }

    /**
     * Constructs the UI elements needed for the implementation.
     */
    private void initializeGUI() {
        // Lays out a split pane: on the left, the search row and user table with the Edit toolbar;
        // on the right, the profile summary, the type radio buttons and the preference/privilege
        // table with its Reset and toggle actions.
        JPanel contentPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        JPanel aLeftPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aLeftPanel.setName("jPanel_UserSearch");
        aLeftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));

        aLeftPanel.add(getUserSearchPanel(), BorderLayout.NORTH);
        aLeftPanel.add(getLeftCenterPanel(), BorderLayout.CENTER);

        // Has to follow the two panel builders above, since they create itsSearchTxt and
        // itsUserTable.
        itsSearchTxt.setSearcherTable(itsUserTable);
        itsSearchTxt.setSearchColumnIndex(0, 1);

        JPanel aPrefPrivPanel = new JPanel(new BorderLayout());
        // Creates itsPrefButton and itsPrivilegeButton, which refreshDisplayTable and the
        // setSelected call below depend on.
        aPrefPrivPanel.add(getTypeSelectionPanel(), BorderLayout.PAGE_START);

        itsResetButton = new UserButton(RESET);
        itsUserDataTableContainer = new DataTableContainer();
        try {
            itsUserDataTableContainer.addAction(itsResetButton);
            // The toggle comes from the superclass and decides, through isHideDefaultSettings,
            // whether default-sourced preferences are hidden.
            itsUserDataTableContainer.addAction(getToggleButton());
        } catch (Exception theException) {
            itsLogger.error("Exception while initializing the UI in Template Dialog", theException);
        }
        aPrefPrivPanel.add(itsUserDataTableContainer, BorderLayout.CENTER);

        JPanel aRightPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aRightPanel.setOpaque(true);
        aRightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        itsUserProfileSummaryPanel = new UserProfileSummaryPanel();
        aRightPanel.add(itsUserProfileSummaryPanel, BorderLayout.PAGE_START);
        aRightPanel.add(aPrefPrivPanel, BorderLayout.CENTER);

        // Both actions stay disabled until displayPreferenceValues, called below, enables them.
        updateSettingButtons(false);

        JSplitPane aSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, aLeftPanel, aRightPanel);
        // Places the divider 315 pixels from the left and gives the left side 40% of any extra
        // width when the window is resized.
        aSplitPane.setDividerLocation(315);
        aSplitPane.setResizeWeight(0.4);
        aSplitPane.setContinuousLayout(true);
        // setSelected fires no ActionEvent, so no listener runs here. Selecting it still makes
        // later refreshDisplayTable calls take the preference branch.
        itsPrefButton.setSelected(true);
        displayPreferenceValues();
        contentPanel.add(aSplitPane);
        setContentPanel(contentPanel);

        // Pressing Enter anywhere in the window runs the user search
        ActionMap anActionMap = mSettingsPanel.getActionMap();
        // Any action already bound under "return" is dropped before the search action is installed
        // under that key.
        anActionMap.remove("return");
        final Action escapeAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                performSearch();
            }
        };
        // Fires on the Enter key press with no modifiers. WHEN_IN_FOCUSED_WINDOW lets it fire
        // whichever child has focus.
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
        mSettingsPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enter, "return");
        mSettingsPanel.getActionMap().put("return", escapeAction);

    }

    /**
     * Returns the Panel instance that handles constructing the left center
     * panel.
     *
     * @return JPanel
     */
    private JPanel getLeftCenterPanel() {
        JPanel leftCenterPanel = WidgetFactory.getInstance().getJPanel();
        leftCenterPanel.setLayout(new BoxLayout(leftCenterPanel, BoxLayout.PAGE_AXIS));

        // This prompt is later replaced by foundUsers or by "No users found".
        itsSearchResult = new JLabel();
        itsSearchResult.setName("jLabel_SearchResult");
        itsSearchResult.setText("Please enter the search criteria");
        leftCenterPanel.add(itsSearchResult);
        leftCenterPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        itsUserTable = new CustomSortableDataTable(itsUserTableModel, false);
        itsUserTable.setShowGrid(false);
        itsUserTable.setFillsViewportHeight(true);
        // Row selection is what drives the right side: it sets itsSelectedUserLogin and reloads
        // the profile and the display table.
        itsUserTable.getSelectionModel().addListSelectionListener(new UserSelectionListener());
        // Shows a spinner over this left panel during each sort, and selects the first view row
        // afterwards.
        itsUserTable.setRowSorter(new BackgroudTableRowSorter(itsUserTable, leftCenterPanel));

        if (itsUserTableModel != null && 0 < itsUserTableModel.getColumnCount()) {
            // Sets an initial sort on the first column, so search results appear in order.
            itsUserTable.getRowSorter().toggleSortOrder(0);
        }

        // If the model already holds rows, the first row is marked in column 0 and selected, which
        // fires UserSelectionListener.
        if (itsUserTable.getModel().getRowCount() > 0) {
            itsUserTable.requestFocus();
            itsUserTable.setValueAt(true, 0, 0);
            itsUserTable.changeSelection(0, 0, false, false);
        }

        try {
            JPanel aTablePanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            aTablePanel.add(new JScrollPane(itsUserTable), BorderLayout.CENTER);

            UserManagementToolBar aPrivilegeToolBar = new UserManagementToolBar();

            // Opens the profile editor for the selected user; it stays disabled until
            // refreshUserProfile has loaded a profile.
            itsEditButton = new AbstractAction("Edit") {
                private static final long serialVersionUID = 1L;

                {
                    putValue(AbstractAction.NAME, "Edit");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    editUserProfile();
                }
            };
            itsEditButton.setEnabled(false);
            aPrivilegeToolBar.add(itsEditButton);

            // Comes from the superclass. refreshUserProfile enables and disables it together with
            // itsEditButton.
            itsEditPreferenceButton = getEditPreferenceButton();
            itsEditPreferenceButton.setEnabled(false);

            aPrivilegeToolBar.add(itsEditPreferenceButton);
            aTablePanel.add(aPrivilegeToolBar, BorderLayout.SOUTH);

            leftCenterPanel.add(aTablePanel);
        } catch (Exception theException) {
            itsLogger.error("Exception while initializing the UI in Site Dialog", theException);
        }

        return leftCenterPanel;
    }

    /**
     * Return a JPanel for user search panel
     *
     * @return JPanel
     */
    private JPanel getUserSearchPanel() {
        JPanel userSearchPanel = WidgetFactory.getInstance().getJPanel();
        // Lays out the label, the text box, the Search button and trailing glue in one horizontal
        // row.
        userSearchPanel.setLayout(new BoxLayout(userSearchPanel, BoxLayout.X_AXIS));

        //Add the user search label
        JLabel aLabel = new JLabel("Name or Login:");
        userSearchPanel.add(aLabel);
        userSearchPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        //Add the user search textbox
        itsSearchTxt = new TableRowFilterTextBox();
        itsSearchTxt.setName("textBox_Users");
        itsSearchTxt.setMinimumSize(new Dimension(50, 20));
        userSearchPanel.add(itsSearchTxt);
        userSearchPanel.add(Box.createRigidArea(new Dimension(10, 0)));

        //Add the user search button
        itsBtnSearch = WidgetFactory.getInstance().getJButton("Search");
        itsBtnSearch.setName("jButton_SearchUser");
        // Routes Search clicks to performSearch through UserActionListener; Enter reaches the same
        // method through the key binding in initializeGUI.
        itsBtnSearch.addActionListener(new UserActionListener());
        userSearchPanel.add(itsBtnSearch);

        userSearchPanel.add(Box.createHorizontalGlue());
        userSearchPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 5));

        return userSearchPanel;
    }

    /**
     * Return the Panel containing preference and privilege radio button
     *
     * @return JPanel
     */
    private JPanel getTypeSelectionPanel() {
        JPanel typeSelectionPanel = WidgetFactory.getInstance().getJPanel();
        typeSelectionPanel.setLayout(new BoxLayout(typeSelectionPanel, BoxLayout.X_AXIS));
        typeSelectionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));

        // Add the preference and privilege radio buttons
        itsPrefButton = new JRadioButton("Preference");
        // Each button gets its own listener instance, and all of them behave the same.
        itsPrivilegeButton = new JRadioButton("Privilege");
        itsPrefButton.addActionListener(new UserActionListener());
        itsPrivilegeButton.addActionListener(new UserActionListener());

        ButtonGroup aButtonGroup = new ButtonGroup();
        // The ButtonGroup makes the two choices exclusive, which refreshDisplayTable relies on
        // when it checks them in order.
        for (JRadioButton aButton : new JRadioButton[]{itsPrefButton, itsPrivilegeButton}) {
            aButtonGroup.add(aButton);
        }

        typeSelectionPanel.add(Box.createHorizontalGlue());
        typeSelectionPanel.add(itsPrefButton);
        typeSelectionPanel.add(Box.createRigidArea(new Dimension(25, 0)));
        typeSelectionPanel.add(itsPrivilegeButton);
        typeSelectionPanel.add(Box.createRigidArea(new Dimension(25, 0)));
        // The superclass filter box narrows the preference/privilege table. refreshDisplayTable
        // attaches it to each new display table.
        typeSelectionPanel.add(getTableRowFilterTextBox());
        typeSelectionPanel.add(Box.createHorizontalGlue());
        return typeSelectionPanel;
    }

    /**
     * Update the user profile and display data (preferences/privileges)
     */
    private void refreshRightSide() {
        // Both parts read itsSelectedUserLogin, so call this after the login has been updated.
        refreshDisplayTable();
        refreshUserProfile();
    }

    private void refreshDisplayTable() {
        if (itsPrefButton.isSelected()) {
            displayPreferenceValues();
            // Every call builds a new table, so the filter has to be attached again. Preferences
            // filter on columns 1 and 2, privileges on column 0.
            createTableFilter(itsDisplayTable, 1, 2);
        }
        else if (itsPrivilegeButton.isSelected()) {
            displayPrivilegeValues();
            createTableFilter(itsDisplayTable, 0);
        }

        if (itsDisplayTable != null) {
            // Reapplies any filter text already typed to the newly built table.
            getTableRowFilterTextBox().refreshSearchResult();
        }
    }

    private void refreshUserProfile() {
        itsLogger.debug("refreshUserProfile() called");
        // The profile is cleared and the edit buttons disabled first, so they stay off while
        // loading, when no user is selected, or when the load fails.
        itsSelectedUserProfile = null;
        itsUserProfileSummaryPanel.setCurrentUserProfile(itsSelectedUserProfile);
        itsEditButton.setEnabled(false);
        itsEditPreferenceButton.setEnabled(false);
        if (itsSelectedUserLogin != null) {

            // The login is captured so done can tell whether the selection has moved on by the
            // time the profile arrives.
            final String userLogin = itsSelectedUserLogin;

            SwingWorker<UserProfile, Void> worker = new SwingWorker<UserProfile, Void>() {

                @Override
                public UserProfile doInBackground() throws Exception {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("refreshUserProfile().doInBackground() called for user " + userLogin + ".");
                    }
                    UserProfile userProfile = null;
                    try {
                        userProfile = itsUserProfileManagementService.getUserProfile(userLogin);
                    } catch (Exception e) {
                        itsLogger.error("refreshUserProfile().doInBackground() encountered an error.", e);
                        // Rethrowing makes get() in done throw, so its catch clears the cached
                        // profile.
                        throw e;
                    }
                    itsLogger.debug("refreshUserProfile().doInBackground() obtained user " + userLogin + ".");
                    return userProfile;
                }

                @Override
                public void done() {
                    itsLogger.debug("refreshUserProfile().done() called.");
                    try {
                        // Drops results for a user who is no longer selected. Example: select A,
                        // then B before A's profile arrives; A's done sees B as selected and
                        // discards A's profile.
                        if (userLogin.equals(itsSelectedUserLogin)) {
                            itsLogger.debug("refreshUserProfile().done() caching user profile.");
                            itsSelectedUserProfile = get();
                            itsUserProfileSummaryPanel.setCurrentUserProfile(itsSelectedUserProfile);
                            itsEditButton.setEnabled(true);
                            itsEditPreferenceButton.setEnabled(true);
                        } else {
                            itsLogger.debug("refreshUserProfile().done() discarding stale profile for user " + userLogin
                                    + ".");
                        }
                    } catch (Exception e) {
                        itsLogger.error("refreshUserProfile().done() encountered an error.", e);
                        itsSelectedUserProfile = null;
                    }
                    itsLogger.debug("refreshUserProfile().done() completed.");
                }
            };

            worker.execute();

        }
        itsLogger.debug("refreshUserProfile() completed.");
    }

    @Override
    public void reloadSettings() {
        // The toggle is enabled only while preferences are shown, so this re-filters the cached
        // list without a server call, and does nothing in the privilege view.
        if (getToggleButton().isEnabled()) {
            itsPrefDisplayModel.refresh(getPreferencesToBeDisplayed(itsSelectedPreferenceDtos));
            itsPrefDisplayModel.setHighlightClickedRowFlag(true);
            getTableRowFilterTextBox().refreshSearchResult();
        }
    }

    private List<PreferenceDto> getPreferencesToBeDisplayed(List<PreferenceDto> theSelectedPreferenceDtos) {
        // Skips entries whose source is "Default", ignoring case, only when default settings are
        // hidden. Example: sources ["Default", "User", "default"] give ["User"] when hiding, or
        // all three otherwise. A null input gives an empty list.
        List<PreferenceDto> aDtoList = new ArrayList<PreferenceDto>();
        if (theSelectedPreferenceDtos != null) {
            for (PreferenceDto aDto : theSelectedPreferenceDtos) {
                if (!StringUtils.isNullOrEmpty(aDto.getSource()) && aDto.getSource().equalsIgnoreCase("Default")
                        && isHideDefaultSettings()) {
                    continue;
                }
                aDtoList.add(aDto);
            }
        }
        return aDtoList;
    }

    /**
     * Enables or disables the reset button and the show/hide default preferences toggle button
     */
    private void updateSettingButtons(boolean isEnable) {
        // Pass true only while preferences are shown, since both actions work on the preference
        // model.
        itsResetButton.setEnabled(isEnable);
        getToggleButton().setEnabled(isEnable);
    }

    /**
     * List of users implemented as a LinkedList wich implements
     * abstract class and interfaces.
     */
    public static class UserList extends LinkedList<UserListItem> {

        /**
         * The overrides below delegate to LinkedList without changing anything.
         */
        private static final long serialVersionUID = -3788511837519115850L;

        @Override
        public boolean add(UserListItem e) {
            return super.add(e);
        }

        @Override
        public UserListItem get(int index) {
            return super.get(index);
        }

    }

    /**
     * UserList Item
     */
    public class UserListItem {
        private User itsUser;
        private String itsLoginWithoutDomain;
        private String itsDomain;

        /*
         * Construct the userListItem to handle the users in the list.
         */
        public UserListItem(User aUserDto) {
            itsUser = aUserDto;
            // The login "a@b" gives "a" as the login without domain and "b" as the domain. A login
            // without "@" is kept whole, and the domain stays null.
            if(aUserDto.getLogin().contains("@")){
                String tempLogin = aUserDto.getLogin();
                itsLoginWithoutDomain = tempLogin.substring(0, tempLogin.indexOf("@"));
                itsDomain = tempLogin.substring(tempLogin.indexOf("@") + 1,tempLogin.length());
            }
            else {
                itsLoginWithoutDomain = aUserDto.getLogin();
            }
        }

        /**
         * Returns the user object string value.
         *
         * @return String
         */
        @Override
        public String toString() {
            // The normalized login from User, not the raw login returned by getUserLogin.
            return itsUser.getNormalizedLogin() ;
        }
        /**
         * Returns the user login based on the user object passed through the constructor
         *
         * @return String
         */
        public String getUserLogin(){
            return itsUser.getLogin();
        }

        /**
         * Returns the user full name based on the user object passed through the constructor
         *
         * @return String
         */
        public String getUserFullName(){
            // Joins the non-empty parts as prefix, first, middle and last name separated by
            // spaces, then adds suffix and degree after commas. Example: prefix "Dr", first
            // "First", last "Last" and degree "MD" give "Dr First Last, MD". With no prefix, trim
            // removes the leading space. If every part is empty, the result is null.
            StringBuilder anUserFullName = new StringBuilder();

            if(!StringUtils.isNullOrEmpty(itsUser.getPrefix())){
                anUserFullName.append(itsUser.getPrefix());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getFirstName())){
                anUserFullName.append(" ").append(itsUser.getFirstName());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getMiddleName())){
                anUserFullName.append(" ").append(itsUser.getMiddleName());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getLastName())){
                anUserFullName.append(" ").append(itsUser.getLastName());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getSuffix())){
                anUserFullName.append(", ").append(itsUser.getSuffix());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getDegree())){
                anUserFullName.append(", ").append(itsUser.getDegree());
            }

            if(StringUtils.isNullOrEmpty(anUserFullName.toString().trim())){
                return null;
            }
            else{
                return anUserFullName.toString().trim();
            }
        }

        /**
         * Returns the user full name only from the firstname,middlenam,lastname based on the user object passed through the constructor
         *
         * @return String
         */
        public String getUserFullNameOnly(){
            // Uses only the first, middle and last name. The leading space is trimmed, and all
            // empty parts give null.
            StringBuilder anUserFullName = new StringBuilder();

            if(!StringUtils.isNullOrEmpty(itsUser.getFirstName())){
                anUserFullName.append(" ").append(itsUser.getFirstName());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getMiddleName())){
                anUserFullName.append(" ").append(itsUser.getMiddleName());
            }

            if(!StringUtils.isNullOrEmpty(itsUser.getLastName())){
                anUserFullName.append(" ").append(itsUser.getLastName());
            }

            if(StringUtils.isNullOrEmpty(anUserFullName.toString().trim())){
                return null;
            }
            else{
                return anUserFullName.toString().trim();
            }
        }

        public String getLoginWithoutDomain() {
            return itsLoginWithoutDomain;
        }
        public void setLoginWithoutDomain(String itsLoginWithoutDomain) {
            this.itsLoginWithoutDomain = itsLoginWithoutDomain;
        }
        public String getDomain() {
            return itsDomain;
        }
        public void setDomain(String itsDomain) {
            this.itsDomain = itsDomain;
        }

    }

    /**
     * Action that resets the selected preferences of the selected user.
     */
    private class UserButton extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Maps a preference key to a companion key that is reset with it. The two
         * mouse-interaction keys point at each other, so resetting either one resets both.
         */
        private final HashMap<String, String> itsLinkedPreferences = new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("magnifyGlassToolSize", "magnifyGlassToolCustomSize");
                put("binocularToolSize", "binocularToolCustomSize");
                put("hotlightToolSize", "hotlightToolCustomSize");
                put("hotlightToolIntensity", "hotlightToolCustomIntensity");
                put("mouseInteractionOperateOnClick", "mouseInteractionOperateOnClickDrag");
                put("mouseInteractionOperateOnClickDrag", "mouseInteractionOperateOnClick");
            }
        };

        /**
         * Creates the action with the given name.
         *
         * @param name the name shown on the button
         */
        public UserButton(String name) {
            putValue(AbstractAction.NAME, name);
        }

        /**
         * Performed action for the clicked button. Handles the actions for the
         * buttons available.
         *
         */
        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // The event source is expected to be a JButton, whose text picks the branch below.
            String aButtonName = ((JButton) theEvent.getSource()).getText();
            try {
                // With no user selected the action only shows a message and returns.
                if (itsSelectedUserLogin == null) {
                    SynthDialog.showMessageDialogInEventThread(UserPanel.this, "Must select one user to reset its preferences",
                            "User - Reset Preferences", JOptionPane.INFORMATION_MESSAGE, false);

                    return;

                }
                else if (RESET.equalsIgnoreCase(aButtonName)) {
                    if (itsPrefDisplayModel != null) {
                        // Keys of the rows checked in the preference table; an empty list leads to
                        // the "No selection" message.
                        final List<String> keys = itsPrefDisplayModel.getSelectedPrefKeys();

                        if (keys.size() > 0) {
                            if (JOptionPane.showConfirmDialog(null, "Are you sure you want to reset selected preferences?",
                                    "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                                // The reset and refresh run as a later event-thread task after the
                                // user confirms.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Iterates over a copy so keys can grow inside the loop.
                                        // Example: ["hotlightToolSize"] becomes
                                        // ["hotlightToolSize", "hotlightToolCustomSize"]; a
                                        // companion already present is not added twice.
                                        List<String> selectedKeys = new ArrayList<String>(keys);

                                        for (String aKey : selectedKeys) {
                                            if (itsLinkedPreferences.containsKey(aKey)) {
                                                if (!keys.contains(itsLinkedPreferences.get(aKey))) {
                                                    keys.add(itsLinkedPreferences.get(aKey));
                                                }
                                            }
                                        }

                                        itsTemplatedUserManagementService.resetPreferencesForUser(itsSelectedUserLogin, keys);
                                        PreferenceManager aPrefManager = PreferenceManager.getInstance();
                                        // When the reset user is the one logged into this viewer,
                                        // local preferences are reloaded so the reset takes effect
                                        // straight away.
                                        if (aPrefManager.getUserLoginName(ViewerApplication.getServerRootURL()).equals(
                                                itsSelectedUserLogin)) {
                                            aPrefManager.reloadPreferences();
                                        }
                                        // Reloads the table from the server to show the reset
                                        // values.
                                        refreshDisplayTable();
                                    }
                                });

                            }
                        }
                        else {
                            JOptionPane.showMessageDialog(UserPanel.this, "Please select one or more preferences to reset.",
                                    "No selection", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            } catch (Exception anException) {
                itsLogger.error("Exception caught while executing " + aButtonName, anException);
            }
        }
    }

    @Override
    public void edit() {
        // Unlike the table loaders, this fetch runs on the calling thread before the dialog opens.
        if (itsSelectedUserLogin == null) {
            SynthDialog.showMessageDialogInEventThread(UserPanel.this, "Must select one user to edit its preferences",
                    "User - Edit Preferences", JOptionPane.INFORMATION_MESSAGE, false);

        } else {
            List<Object> currentSettings = new ArrayList<Object>();
            // The DTOs are copied into a List<Object> because that is what
            // PreferencesDialog.showDialog takes as current settings.
            List<PreferenceDto> aPregerenceDtoList = itsTemplatedUserManagementService.getUserPreferences(itsSelectedUserLogin);
            for (PreferenceDto aPreferenceDto : aPregerenceDtoList) {
                currentSettings.add(aPreferenceDto);
            }
            PreferencesDialog.showDialog(itsImageViewerContentPane, TemplateDtoType.PREFERENCE, currentSettings, itsSelectedUserLogin,
                    false, null);
            // Rebuilds the table once showDialog returns, so saved edits show up.
            refreshDisplayTable();
        }
    }

    private void editUserProfile() {
        // only need to deep copy the user profile I'm currently using in the
        // dialog
        String serialized = MPSerializer.serialize(itsSelectedUserProfile);
        // The dialog works on the copy, so itsSelectedUserProfile and the summary change only
        // through setSelectedUserProfile.
        UserProfile userProfile = (UserProfile) MPDeserializer.deserialize(serialized, UserProfile.class);

        try {
            // The dialog is given this panel, the owner window frame and the profile service.
            UserProfileEditDialog dialog = new UserProfileEditDialog(this, itsImageViewerContentPane.getOwner().m_windowFrame,
                    userProfile, itsUserProfileManagementService);
            dialog.setName("jPanel_UserProfileEdit");
            dialog.display();
        } catch (Exception e) {
            itsLogger.error("editUserProfile() encountered an error with the user profile edit dialog.", e);
        }
    }

    public void setSelectedUserProfile(UserProfile userProfile) {
        // Also pushes the profile to the summary panel so the right side shows it straight away.
        itsSelectedUserProfile = userProfile;
        itsUserProfileSummaryPanel.setCurrentUserProfile(itsSelectedUserProfile);
    }

    public void setSearchText(String text) {
        // Sets only the text; no search runs until Search or Enter is used.
        itsSearchTxt.setText(text);
    }

    public String getSearchText() {
        return itsSearchTxt.getText();
    }

    private class UserSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent theEvent) {
            // Handles only finished selection changes from the table's selection model, so a drag
            // does not reload the right side for every row it passes.
            if (!theEvent.getValueIsAdjusting() && theEvent.getSource() instanceof DefaultListSelectionModel) {
                int aSelectedRow = itsUserTable.getSelectedRow();

                // Shows the view count over the server count. Example: 12 users found and a filter
                // leaving 3 gives "Found 3 / 12 users". With an empty filter the next line shows n
                // / n instead.
                foundUsers(afterSortingSizeOfTheUserList, beforeSortingSizeOfTheUserList);
                if (aSelectedRow >= 0) {
                    if (itsSearchTxt.getText().length() <= 0){
                        foundUsers(beforeSortingSizeOfTheUserList, beforeSortingSizeOfTheUserList);
                    }
                    // Column -1 is passed to the table, and the value's toString is used as the
                    // login.
                    Object value = itsUserTable.getValueAt(aSelectedRow, -1);
                    if (value != null) {
                        String login = value.toString();
                        // Only a different login, compared without case, reloads the right side,
                        // so a re-sort that selects the same user again does not trigger another
                        // load.
                        if (!login.equalsIgnoreCase(itsSelectedUserLogin)) {
                            itsSelectedUserLogin = login;
                            refreshRightSide();
                        }
                    }
                } else {
                    // With no row selected the label shows 0, the login is cleared, and the right
                    // side empties.
                    foundUsers(0, beforeSortingSizeOfTheUserList);
                    itsSelectedUserLogin = null;
                    refreshRightSide();
                }
            }
        }
    }

    public void foundUsers(int afterSortingOfTheUserList, int beforeSortingOfTheUserList){
        // Formats the label as "Found a / b users", for example "Found 3 / 12 users".
        itsSearchResult.setText("Found "+afterSortingOfTheUserList+" / "+beforeSortingOfTheUserList+" users");
    }

    class BackgroudTableRowSorter extends TableRowSorter<TableModel>{
        /**
         * The panel the "Loading..." spinner is shown over.
         */
        private JPanel parent;

        /**
         * Both stay 0 in this class, so each sort that leaves rows selects the first view row.
         */
        private int rowSelectionIntervalStart = 0;
        private int rowSelectionIntervalEnd = 0;

        BackgroudTableRowSorter(JTable table, JPanel parent) {
            super(table.getModel());
            this.parent = parent;
        }

        @Override
        public void sort() {
            // Every sort runs on the calling thread and shows a "Loading..." spinner over the left
            // panel until the sort ends.
            new Runnable() {
                @Override
                public void run() {
                    SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(parent, "Loading...");
                    try {
                        BackgroudTableRowSorter.super.sort();
                        if (BackgroudTableRowSorter.super.getViewRowCount() > 0) {
                            // The view row count reflects the row filter, so it is the number of
                            // users shown. It is stored only when at least one row remains.
                            afterSortingSizeOfTheUserList = BackgroudTableRowSorter.super.getViewRowCount();

                            // Setting the selection fires UserSelectionListener, which updates the
                            // label and loads that user's details.
                            itsUserTable.setRowSelectionInterval(rowSelectionIntervalStart, rowSelectionIntervalEnd);
                        }
                    } catch (Exception exception) {
                        itsLogger.error("Exception while sorting", exception);
                    } finally {
                        spinningProgressIndicator.dispose();
                    }
                }
            }.run();
        }
    }
}
