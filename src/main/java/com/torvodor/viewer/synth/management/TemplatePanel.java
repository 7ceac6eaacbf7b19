/*
 * Manages templates of preference, configuration and privilege settings in a two-pane Swing panel.
 * A left table lists the templates fetched from TemplatedUserManagementService, and a right table
 * shows the settings of the one template whose checkbox is ticked. Every service call except the
 * Edit button's settings reads runs in a SwingWorker whose done() updates the table models on the
 * event thread and disposes a spinning progress indicator. Two table model listeners turn cell
 * edits into service writes, while the TemplateButton and DeleteSettingsButton actions handle the
 * toolbar buttons. A per-type set of template names is kept in step with the table so that new,
 * copied, renamed and retyped templates keep unique names within their type. A model-initializing
 * flag mutes both listeners until the first settings load completes.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.management.model.SettingsEditorModel;
import com.torvodor.viewer.synth.management.model.TemplateColumnHeader;
import com.torvodor.viewer.synth.management.model.TemplateEditorModel;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;
import com.torvodor.viewer.synth.preferences.PreferencesDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.SettingDto;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Builds on AbstractSettingPanel. From it this class uses the page title, setContentPanel,
 * getSpinnerPanel, the text-box row filter returned by getTableRowFilterTextBox, and
 * createTableFilter.
 */
public class TemplatePanel extends AbstractSettingPanel {

    /**
     * These labels are also case labels in TemplateButton.actionPerformed, which dispatches on the
     * text of the clicked button, so a label and its case string must stay identical.
     */
    private static final String COPY = "Copy";
    private static final String EXPORT = "Export";
    // -----------------  Static ----------------------
    private static final long serialVersionUID = -4002005613503350485L;
    private static final Logger itsLogger = Logger.getLogger(TemplatePanel.class);
    /**
     * Used both as the base name and as the description of templates made by the New button. When
     * the name is taken, a numbered suffix such as "(1)" is appended.
     */
    public static final String NEW_TEMPLATE = "New Template";
    public static final String PAGE_TITLE = "Manage Templates";
    /**
     * Reserved names, read once when the class loads. The Delete, Edit and delete-settings actions
     * are disabled for templates with these names, and no template may be renamed to one of them.
     */
    public static final List<String> itsSuperUserTemplateNames = PreferenceManager.getInstance()
            .getSuperUserTemplateNames();
    // -----------------  Instance variables ----------------------
    private JPanel itsRightPanel;
    private CustomSortableDataTable itsTemplateTable;
    /**
     * Template table model. By its use in this class, column 0 is the selection checkbox, 1 the
     * type, 2 the template id, 3 the name and 4 the description.
     */
    private TemplateEditorModel itsTemplateTableModel;
    private CustomSortableDataTable itsSettingEditorTable;
    /**
     * Settings model for the template being shown. It is created once in createRightPanel and
     * afterwards refreshed in place with a new list, header list and type rather than replaced.
     */
    private AbstractSelectionTableModel itsSettingEditorModel;
    private TemplatedUserManagementService itsTemplatedUserManagementService = null;
    /**
     * Model row, not view row, of the template whose settings are shown. It is -1 until the first
     * selection, and column 2 of this row supplies the template id whenever settings are saved or
     * deleted.
     */
    private int itsSelectedTemplateRow = -1;
    private ImageViewerContentPane itsImageViewerContentPane;
    private InnerTemplateTableListener itsTemplateTableListener;
    private InnerSettingsTableListener itsSettingsTableListener;
    private ProviderServiceClient itsProviderServiceClient;
    private TemplateButton itsTemplateEditButton;
    private TemplateButton itsTemplateDeleteButton;
    private TemplateButton itsTemplateCopyButton;
    private TemplateButton itsTemplateExportButton;

    public static String HORIZONTALTEXTPOSITION = "HORIZONTALTEXTPOSITION";
    /**
     * Created by a field initializer, which runs before the constructor body, so the action
     * already exists when createRightPanel adds it to the container.
     */
    private DeleteSettingsButton itsDeleteSettingsButton = new DeleteSettingsButton("Delete");
    /**
     * Right-hand container that holds the settings table and the delete-settings action. It is
     * created once in the constructor and filled by createRightPanel.
     */
    private DataTableContainer itsTemplateEditorDataTableContainer;
    /**
     * Names of existing templates, grouped by type. The New, Copy, rename, retype and both import
     * paths consult or update these sets so that names stay unique within a type.
     */
    private Map<TemplateDtoType, Set<String>> itsTemplateNames;
    /**
     * Most recent settings loader started by changeTemplateIndex. It is kept so that a newer
     * selection can cancel it.
     */
    private SwingWorker<List<?>, Void> itsConfigurationWorker;
    /**
     * Spinner paired with itsConfigurationWorker. It is replaced whenever changeTemplateIndex
     * starts a new loader.
     */
    private SpinningProgressIndicator itsSpinningProgressIndicator;

    /**
     * Header list matching the type of the template shown. Before each settings refresh it is
     * pointed at one of the three static lists below.
     */
    private List<TemplateColumnHeader> itsColumnHeaderList = new ArrayList<TemplateColumnHeader>();
    public static List<TemplateColumnHeader> itsPreferenceColumnHeaderList = new ArrayList<TemplateColumnHeader>(4);
    public static List<TemplateColumnHeader> itsPrivilegeColumnHeaderList = new ArrayList<TemplateColumnHeader>(2);
    public static List<TemplateColumnHeader> itsConfigurationColumnHeaderList = new ArrayList<TemplateColumnHeader>(3);

    /**
     * Maximum number of template names listed in the delete confirmation before "..." is appended.
     */
    public static int MSG_LIST_LIMIT = 10;
    /**
     * Checkbox column shared as the first column of all three header lists, so every settings
     * table starts with a selection column at index 0.
     */
    public static TemplateColumnHeader itsBooleanHeader = new TemplateColumnHeader("", 0, Boolean.class, 10, 40, 40,
            new BooleanRenderer());
    /**
     * True from initializeModel until the first template's settings have loaded, or until the load
     * finds no templates. Both table model listeners return early while it is set, so programmatic
     * changes such as ticking the first row trigger no service writes.
     */
    private boolean isModelInitializing = false;

    static {
        // From left to right.  Value for currentPreference column will use overriding provider to be rendered
        itsPreferenceColumnHeaderList.add(itsBooleanHeader);
        itsPreferenceColumnHeaderList
                .add(new TemplateColumnHeader("Preference", 0, String.class, 150, 60, 250, null));
        itsPreferenceColumnHeaderList
                .add(new TemplateColumnHeader("Value", 0, JLabel.class, 100, 40, 250, null));
        itsPreferenceColumnHeaderList.add(new TemplateColumnHeader("Final", 0, Boolean.class, 15, 40, 40,
                new BooleanRenderer()));

        itsConfigurationColumnHeaderList.add(itsBooleanHeader);
        itsConfigurationColumnHeaderList.add(new TemplateColumnHeader("Configuration", 0, String.class, 150, 40, 250,
                null));
        itsConfigurationColumnHeaderList
                .add(new TemplateColumnHeader("Value", 0, JLabel.class, 150, 40, 250, null));

        itsPrivilegeColumnHeaderList.add(itsBooleanHeader);
        itsPrivilegeColumnHeaderList.add(new TemplateColumnHeader("Privilege", 0, String.class, 250, 40, 500, null));

    }

    /**
     * Parameterized constructor which creates the template management panel and loads the model
     *
     * @param theTemplatedUserManagementService - TemplatedUserManagementService handle
     * @param theProviderServiceClient          - ProviderServiceClient handle
     * @param anImageViewerContentPane          - ImageViewerContentPane under which this panel will be created
     */
    public TemplatePanel(TemplatedUserManagementService theTemplatedUserManagementService,
                         ProviderServiceClient theProviderServiceClient, ImageViewerContentPane anImageViewerContentPane) {
        super(PAGE_TITLE);

        itsTemplatedUserManagementService = theTemplatedUserManagementService;
        itsImageViewerContentPane = anImageViewerContentPane;
        itsTemplateTableListener = new InnerTemplateTableListener();
        itsSettingsTableListener = new InnerSettingsTableListener();
        // The three name sets exist before initializeModel starts its worker, because that
        // worker's done() adds loaded names to the set for each template's type.
        itsTemplateNames = new HashMap<TemplateDtoType, Set<String>>(3);
        itsTemplateNames.put(TemplateDtoType.PREFERENCE, new HashSet<String>());
        itsTemplateNames.put(TemplateDtoType.CONFIGURATION, new HashSet<String>());
        itsTemplateNames.put(TemplateDtoType.PRIVILEGE, new HashSet<String>());
        itsProviderServiceClient = theProviderServiceClient;
        itsTemplateEditorDataTableContainer = new DataTableContainer();

        // The model is built first and the GUI second. The worker's done() touches
        // itsTemplateTable, so it checks for null in case it runs before initializeGUI has created
        // the table.
        initializeModel();
        initializeGUI();
    }

    /**
     * Loads the template Model
     */
    private void initializeModel() {
        // Set before the load so the listeners stay silent while the first template is ticked and
        // its settings are loaded. It is cleared either in this worker's done() when there are no
        // rows, or by the first completed settings load in changeTemplateIndex.
        this.isModelInitializing = true;

        // Create the table model for templates
        itsTemplateTableModel = new TemplateEditorModel();

        // This spinner covers the whole panel while the template list loads. The settings loads
        // later use the base class spinner panel instead.
        final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(this);

        // Create the swing worker which gets the list of templates from the web service.
        SwingWorker<List<TemplateDto>, Void> aTemplateWorker = new SwingWorker<List<TemplateDto>, Void>() {
            @Override
            public List<TemplateDto> doInBackground() {
                List<TemplateDto> aWorkerTemplateList = new ArrayList<TemplateDto>();
                try {
                    // A service failure is logged and the empty list is returned, so done() shows
                    // an empty table and clears the initializing flag.
                    aWorkerTemplateList = itsTemplatedUserManagementService.getTemplates();
                } catch (Exception theException) {
                    itsLogger.error("Failed to get templates", theException);
                }
                return aWorkerTemplateList;
            }

            @Override
            public void done() {
                try {
                    List<TemplateDto> aTemplates = get();
                    itsTemplateTableModel.refresh(aTemplates);
                    for (TemplateDto aTemplateDto : aTemplates) {
                        // Records each loaded name under its type, so that later New, Copy, rename
                        // and retype checks see the templates already stored.
                        itsTemplateNames.get(aTemplateDto.getType()).add(aTemplateDto.getName());
                    }
                    if (itsTemplateTable != null && itsTemplateTable.getRowCount() > 0) {
                        // Select the first template after loading.
                        itsTemplateTable.setValueAt(true, 0, 0);
                        // Ticking the checkbox at (0,0) fires a model event while
                        // isModelInitializing is still true, so the template listener ignores it.
                        // changeTemplateIndex then loads the settings of view row 0, and its
                        // worker clears the flag.
                        itsTemplateTable.changeSelection(0, 0, false, false);
                        changeTemplateIndex(0);
                    } else {
                        // With no templates there is no settings load to wait for, so the flag is
                        // cleared here; otherwise edits would stay muted.
                        isModelInitializing = false;
                    }
                } catch (Exception theException) {
                    itsLogger.error("Error while setting template", theException);
                }
                // The spinner is disposed even when get() or the refresh threw, because the catch
                // block only logs.
                aSpinningProgressIndicator.dispose();
            }
        };
        aTemplateWorker.execute();
    }

    /**
     * Initializes the Template Settings Panel GUI by creating the Table and buttons
     */
    private void initializeGUI() {
        // Apply border
        JPanel aContentPanel = new JPanel(new BorderLayout());
        aContentPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        // The panel which holds the data table on the left 
        JPanel aLeftPanel = new JPanel(new BorderLayout());
        aLeftPanel.setOpaque(true);

        // Create the template table
        itsTemplateTable = new TemplateTable(itsTemplateTableModel, this);
        // The observer reacts to the select-all header checkbox. The model listener turns template
        // cell edits into service updates.
        itsTemplateTable.addObservers(new InnerTableObsorver());
        itsTemplateTableModel.addTableModelListener(itsTemplateTableListener);

        // Edit, Delete, Copy and Export are kept in fields because selection handling enables and
        // disables them. New, Import and Import Relative are created inline since nothing in this
        // class changes their state.
        itsTemplateEditButton = new TemplateButton("Edit");
        itsTemplateDeleteButton = new TemplateButton("Delete");
        itsTemplateCopyButton = new TemplateButton(COPY);
        itsTemplateExportButton = new TemplateButton(EXPORT);

        // Create the container for the table
        DataTableContainer aTemplateDataTableContainer = new DataTableContainer();
        try {
            aTemplateDataTableContainer.setDataTable(itsTemplateTable);
            aTemplateDataTableContainer.setName("jpanel_Templates");
            // The NAME of each action becomes the button text that TemplateButton.actionPerformed
            // switches on.
            aTemplateDataTableContainer.addAction(new TemplateButton("New"));
            aTemplateDataTableContainer.addAction(itsTemplateCopyButton);
            aTemplateDataTableContainer.addAction(itsTemplateEditButton);
            aTemplateDataTableContainer.addAction(itsTemplateDeleteButton);
            aTemplateDataTableContainer.addAction(new TemplateButton("Import"));
            aTemplateDataTableContainer.addAction(new TemplateButton("Import Relative"));
            aTemplateDataTableContainer.addAction(itsTemplateExportButton);

        } catch (Exception theException) {
            itsLogger.error("Exception while initializing the UI in Template Dialog", theException);
        }
        JScrollPane aCenterScrollPane = new JScrollPane(aTemplateDataTableContainer);
        aLeftPanel.add(aCenterScrollPane, "Center");
        aLeftPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));

        // Create the right panel which contains the settings table
        itsRightPanel = new JPanel(new BorderLayout());
        itsRightPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        // Create the table models and tables.
        createRightPanel();

        // Split panel to fit left panel and right panel
        JSplitPane aSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, aLeftPanel, itsRightPanel);
        // The divider starts 410 pixels from the left edge. Continuous layout repaints both sides
        // while it is dragged.
        aSplitPane.setDividerLocation(410);

        // The left panel gets 40% of the extra space when the split pane is resized
        aSplitPane.setResizeWeight(.40d);
        aSplitPane.setContinuousLayout(true);

        aContentPanel.add(aSplitPane);

        setContentPanel(aContentPanel);
    }

    /**
     * Creates the settings table with no rows, until a template is selected
     */
    private void createRightPanel() {
        // Clears the right panel before it is rebuilt. It starts with no rows and the preference
        // layout until changeTemplateIndex refreshes the model with the chosen template's type and
        // settings.
        itsRightPanel.removeAll();

        // The table model with empty row, until template is selected
        List<SettingDto> aSettingDtoList = new ArrayList<SettingDto>();

        itsSettingEditorModel = new SettingsEditorModel(aSettingDtoList, TemplateDtoType.PREFERENCE,
                itsPreferenceColumnHeaderList);

        // The settings listener is registered once on this model object. Later refreshes reuse the
        // same object, so the listener stays attached.
        itsSettingEditorModel.addTableModelListener(itsSettingsTableListener);
        itsSettingEditorTable = new CustomSortableDataTable(itsSettingEditorModel, true);

        // Search panel for searching rows in the table
        JPanel aSelectorPanel = new JPanel();
        aSelectorPanel.setLayout(new BoxLayout(aSelectorPanel, BoxLayout.X_AXIS));
        aSelectorPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        aSelectorPanel.add(Box.createHorizontalGlue());
        // Shared text-box row filter from the base class, centred between two glues.
        // createTableFilter later tells it which columns to search.
        aSelectorPanel.add(getTableRowFilterTextBox());
        aSelectorPanel.add(Box.createHorizontalGlue());
        itsRightPanel.add(aSelectorPanel, BorderLayout.NORTH);

        try {
            // Add the default template settings table with no rows
            itsTemplateEditorDataTableContainer.setDataTable(itsSettingEditorTable);
        } catch (Exception theException) {
            itsLogger.error("Exception while initializing the UI in Template Dialog", theException);
        }
        // The delete-settings action starts enabled. setEmptyModel and changeTemplateIndex then
        // switch it off or on depending on what is shown.
        itsTemplateEditorDataTableContainer.addAction(itsDeleteSettingsButton);
        itsRightPanel.add(itsTemplateEditorDataTableContainer);

    }

    /**
     * Inner class which listens to table model changes for the template editor table
     */
    private class InnerTemplateTableListener implements TableModelListener {

        /**
         * Handles edits to the template table. Ticking checkboxes in column 0 adjusts Edit and
         * Delete, and clears the settings view unless exactly one template is ticked. Edits to the
         * type (column 1), name (column 3) and description (column 4) are checked against the name
         * sets and written back through InnerUpdateTemplateServiceCaller.
         */
        @Override
        public void tableChanged(TableModelEvent theEvent) {

            // Avoid event handling when model is in middle of Initialization phase
            if (isModelInitializing) {
                return;
            }

            // Events for whole rows carry a negative column (TableModelEvent.ALL_COLUMNS is -1),
            // as deletions typically do. Such events skip the cell branch and reach the DELETE
            // branch below.
            int aRow = theEvent.getFirstRow();
            int aColumn = theEvent.getColumn();

            // The model from which the table model event fired (Templateeditor table model or selection editor table model)
            TableModel aModel = (TableModel) theEvent.getSource();

            if (aRow >= 0 && aColumn >= 0) {
                if (aModel instanceof TemplateEditorModel) {
                    TemplateDto aTemplateDto = itsTemplateTableModel.getTemplateDto(aRow);
                    // The model's copy of the template as it was before this edit. The name and
                    // type checks below compare against it to detect a real change and use it to
                    // revert a refused one.
                    TemplateDto aPrevDto = itsTemplateTableModel.getTemplateBeforeChange();

                    // If column selected is the checkbox for selection of template
                    if (aColumn == 0) {
                        int aSelectedRowCount = ((TemplateEditorModel) aModel).getSelectedRowCount();
                        // With zero or several templates ticked, the settings pane is emptied.
                        // Delete stays enabled only when no reserved template is among them, and
                        // Edit is disabled because editing needs exactly one template.
                        if (aSelectedRowCount != 1) {
                            setEmptyModel();

                            // Disable the templatedelete button for not allowing deletion of superuser templates
                            if (isSuperUserTemplateSelected((TemplateEditorModel) aModel)) {
                                itsTemplateDeleteButton.setEnabled(false);
                            } else {
                                itsTemplateDeleteButton.setEnabled(true);
                            }

                            // Disable edit button for not allowing edit mode
                            itsTemplateEditButton.setEnabled(false);
                        } else {
                            int selectedRowIndex = -1; //initialize index for a invalid selection
                            for (int i = 0; i < itsTemplateTable.getRowCount(); i++) {
                                if ((Boolean) itsTemplateTable.getValueAt(i, 0)) {
                                    selectedRowIndex = i;
                                }
                            }

                            // With exactly one template ticked, Edit and Delete are both enabled
                            // unless that template's name is reserved.
                            if (isSuperUserTemplateSelected((TemplateEditorModel) aModel)) {
                                // Disable the templatedelete button for not allowing deletion of superuser templates
                                itsTemplateDeleteButton.setEnabled(false);

                                // Disable edit button for not allowing edit mode
                                itsTemplateEditButton.setEnabled(false);
                            } else {
                                // Enable the templatedelete button
                                itsTemplateDeleteButton.setEnabled(true);

                                // Enable edit button
                                itsTemplateEditButton.setEnabled(true);
                            }
                        }
                    }
                    // If type column is modified
                    if (aColumn == 1) {
                        // A type change is allowed only when the target type has no template of
                        // the same name, since names are unique per type. Example: moving "Chest"
                        // from PREFERENCE to PRIVILEGE is refused with a warning if a PRIVILEGE
                        // template "Chest" already exists, and the DTO gets its old type back.
                        if (!aPrevDto.getType().equals(aTemplateDto.getType())) {
                            //Type has been successfully changed
                            if (!itsTemplateNames.get(aTemplateDto.getType()).contains(aTemplateDto.getName())) {
                                // The name is moved from the old type's set to the new type's set
                                // while the update runs in the background. If that update fails,
                                // InnerUpdateTemplateServiceCaller.done moves it back and restores
                                // the DTO.
                                itsTemplateNames.get(aPrevDto.getType()).remove(aPrevDto.getName());
                                new InnerUpdateTemplateServiceCaller(aTemplateDto).execute();

                                //Update the id column of model with the template id.
                                itsTemplateTableModel.setValueAt(aTemplateDto.getId(), aRow, 2);
                                itsTemplateNames.get(aTemplateDto.getType()).add(aTemplateDto.getName());
                            } else {
                                // Type has not been changed because there is another template
                                // with same name and new type
                                JOptionPane.showMessageDialog(TemplatePanel.this,
                                        "There is already a " + aTemplateDto.getType() + " template named "
                                                + aTemplateDto.getName() + ", please change the name before changing the type.",
                                        "Template name conflict",
                                        JOptionPane.WARNING_MESSAGE);
                                // Only the DTO field is reset here; no service call is made for
                                // the refused type.
                                aTemplateDto.setType(aPrevDto.getType());
                            }
                        }
                    }
                    // If name column is modified
                    else if (aColumn == 3) {
                        // Reserved names from itsSuperUserTemplateNames are refused before any
                        // uniqueness check, and the DTO gets its previous name back.
                        if (itsSuperUserTemplateNames.contains(aTemplateDto.getName())) {
                            // Name contains reserved keyword
                            JOptionPane.showMessageDialog(TemplatePanel.this,
                                    aTemplateDto.getName()
                                            + " is a reserved template name, please use a different template name.",
                                    "Template name conflict",
                                    JOptionPane.WARNING_MESSAGE);
                            aTemplateDto.setName(aPrevDto.getName());
                        } else if (!aPrevDto.getName().equals(aTemplateDto.getName())) {
                            if (!itsTemplateNames.get(aTemplateDto.getType()).contains(aTemplateDto.getName())) {
                                itsTemplateNames.get(aPrevDto.getType()).remove(aPrevDto.getName());
                                new InnerUpdateTemplateServiceCaller(aTemplateDto).execute();

                                // Add template to new template group
                                itsTemplateNames.get(aTemplateDto.getType()).add(aTemplateDto.getName());
                            } else {
                                // Name has not been changed because there is another template
                                // group with same name and same type
                                JOptionPane.showMessageDialog(TemplatePanel.this,
                                        "There is already a " + aTemplateDto.getType() + " template named "
                                                + aTemplateDto.getName() + ", please use a different template name.",
                                        "Template name conflicts",
                                        JOptionPane.WARNING_MESSAGE);
                                aTemplateDto.setName(aPrevDto.getName());
                            }
                        }
                    }
                    // IF description column modified, just update web service after model is updated.
                    else if (aColumn == 4) {
                        // Descriptions have no uniqueness rule, so every description edit is sent
                        // straight to the service.
                        new InnerUpdateTemplateServiceCaller(aTemplateDto).execute();
                    }
                }
            } else if (theEvent.getType() == TableModelEvent.DELETE) {
                // If header checkbox selected for the current table, uncheck it
                if (itsTemplateTable.itsSelectAllHeader.getSelectAllCheckBox().isSelected()) {
                    itsTemplateTable.itsSelectAllHeader.getSelectAllCheckBox().setSelected(false);
                    JTableHeader aTableHeader = itsTemplateTable.getTableHeader();
                    aTableHeader.repaint(aTableHeader.getHeaderRect(0));
                }
            }
        }

    }

    /**
     * Inner class which listens to table model changes for the settings table
     */
    private class InnerSettingsTableListener implements TableModelListener {

        /**
         * Saves settings edits. Toggling column 3 in a PREFERENCE or CONFIGURATION settings table
         * sends the model's whole current DTO list for the shown template to the service. The
         * aColumn > 0 test excludes selection ticks in column 0, and edits in a PRIVILEGE table
         * trigger no save here.
         */
        @Override
        public void tableChanged(TableModelEvent theEvent) {

            // Avoid event handling when model is in middle of Initialization phase
            if (isModelInitializing) {
                return;
            }
            int aRow = theEvent.getFirstRow();
            int aColumn = theEvent.getColumn();
            TableModel aModel = (TableModel) theEvent.getSource();
            if (aRow >= 0 && aColumn > 0) {
                // If Model is for Preference template and the Final flag is being toggled
                if (((SettingsEditorModel) aModel)
                        .getTemplateDtoType() == TemplateDtoType.PREFERENCE) {
                    if (aColumn == 3) {
                        SettingsEditorModel aSettingsEditorModel = (SettingsEditorModel) aModel;
                        // The whole list is copied and sent, not only the edited row.
                        List<PreferenceDto> aModifiedPrefs = new ArrayList<PreferenceDto>();
                        for (Object aDto : aSettingsEditorModel.getAllDtos()) {
                            aModifiedPrefs.add((PreferenceDto) aDto);
                        }
                        // The template id comes from column 2 of the row stored by
                        // changeTemplateIndex. This relies on itsSelectedTemplateRow still
                        // pointing at the template whose settings are shown.
                        int aSelectedTemplateId = (Integer) itsTemplateTableModel.getValueAt(itsSelectedTemplateRow, 2);

                        new InnerSetTemplateServiceCaller(aSelectedTemplateId, aModifiedPrefs,
                                TemplateDtoType.PREFERENCE).execute();
                    }
                } else if (((SettingsEditorModel) aModel)
                        .getTemplateDtoType() == TemplateDtoType.CONFIGURATION) {
                    // If Model is for Configuration template and column 3 is modified
                    if (aColumn == 3) {
                        SettingsEditorModel aSettingsEditorModel = (SettingsEditorModel) aModel;
                        List<ConfigurationDto> aModifiedConfigs = new ArrayList<ConfigurationDto>();
                        for (Object aDto : aSettingsEditorModel.getAllDtos()) {
                            aModifiedConfigs.add((ConfigurationDto) aDto);
                        }
                        int aSelectedTemplateId = (Integer) itsTemplateTableModel.getValueAt(itsSelectedTemplateRow, 2);

                        new InnerSetTemplateServiceCaller(aSelectedTemplateId, aModifiedConfigs,
                                TemplateDtoType.CONFIGURATION).execute();
                    }
                }
            } else if (theEvent.getType() == TableModelEvent.DELETE) {
                // If header checkbox selected for the current table, uncheck it
                if (itsSettingEditorTable.itsSelectAllHeader.getSelectAllCheckBox().isSelected()) {
                    itsSettingEditorTable.itsSelectAllHeader.getSelectAllCheckBox().setSelected(false);
                    JTableHeader aTableHeader = itsSettingEditorTable.getTableHeader();
                    aTableHeader.repaint(aTableHeader.getHeaderRect(0));
                }

                // Update the text based filter to refresh on the deletion also
                getTableRowFilterTextBox().refreshSearchResult();
            }

        }

    }

    /**
     * Method called when current selected row changes
     *
     * @param aViewRow - The index of the selected row in the template table.
     */
    public void changeTemplateIndex(int aViewRow) {
        // The sorted table's view index is converted to a model index, which the model getters and
        // itsSelectedTemplateRow use. Example: with the table sorted by name, view row 0 might be
        // model row 4, and then the type and id of row 4 are read.
        int aModelRow = itsTemplateTable.convertRowIndexToModel(aViewRow);

        itsSelectedTemplateRow = aModelRow;
        final TemplateDtoType aType = (TemplateDtoType) itsTemplateTableModel.getValueAt(aModelRow, 1);
        final int aSelectedTemplateId = (Integer) itsTemplateTableModel.getValueAt(aModelRow, 2);
        // The header list is chosen here so that the worker's done() rebuilds the settings model
        // with columns matching the type.
        if (aType == TemplateDtoType.PREFERENCE) {
            itsColumnHeaderList = itsPreferenceColumnHeaderList;
        } else if (aType == TemplateDtoType.CONFIGURATION) {
            itsColumnHeaderList = itsConfigurationColumnHeaderList;
        } else if (aType == TemplateDtoType.PRIVILEGE) {
            itsColumnHeaderList = itsPrivilegeColumnHeaderList;
        }
        // In case the user quickly selects multiple rows in the table, the older swing worker thread (which
        // loads the settings from web service/DB) could still be in processing stage. Here we cancel the older request.

        if (itsConfigurationWorker != null) {
            // cancel(true) makes the old worker's isCancelled() return true, so its done() skips
            // the refresh. Its spinner is disposed here because the field is about to hold a new
            // one.
            itsConfigurationWorker.cancel(true);
            itsSpinningProgressIndicator.dispose();
        }
        //configure delete button
        String aTemplateName = (String) itsTemplateTableModel.getValueAt(aModelRow, 3);
        // Settings of a reserved template can't be deleted from this panel, so the delete-settings
        // action is disabled for it.
        if (itsSuperUserTemplateNames.contains(aTemplateName)) {
            itsDeleteSettingsButton.setEnabled(false);
        } else {
            itsDeleteSettingsButton.setEnabled(true);
        }

        itsSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel());
        itsConfigurationWorker = new SwingWorker<List<?>, Void>() {
            @Override
            public List<?> doInBackground() {
                // aType and aSelectedTemplateId are final locals captured when the worker is
                // created. The worker therefore keeps loading the row picked at that moment even
                // if the selection changes meanwhile.
                List<?> aDtoList = null;
                if (aType == TemplateDtoType.PREFERENCE) {
                    aDtoList = itsTemplatedUserManagementService.getTemplatePreferences(aSelectedTemplateId);
                } else if (aType == TemplateDtoType.CONFIGURATION) {
                    aDtoList = itsTemplatedUserManagementService.getTemplateConfigurations(aSelectedTemplateId);
                } else if (aType == TemplateDtoType.PRIVILEGE) {
                    aDtoList = itsTemplatedUserManagementService.getTemplatePrivileges(aSelectedTemplateId);
                }
                return aDtoList;
            }

            @Override
            public void done() {
                // If this row is currently cancelled, please return
                if (isCancelled()) {
                } else if (itsSettingEditorModel != null) {
                    try {
                        ((SettingsEditorModel) itsSettingEditorModel).refresh((List) get(),
                                itsColumnHeaderList, aType);

                        itsSettingEditorTable.setModel(itsSettingEditorModel);
                        // Columns to filter in the text box based row filter
                        if (aType == TemplateDtoType.CONFIGURATION || aType == TemplateDtoType.PREFERENCE) {
                            createTableFilter(itsSettingEditorTable, 1, 2);
                        } else {
                            createTableFilter(itsSettingEditorTable, 1);
                        }
                        // The first completed settings load ends the initializing phase begun in
                        // initializeModel. From then on, edits reach both listeners.
                        if (isModelInitializing) {
                            isModelInitializing = false;
                        }
                        // Re-applies the current filter text to the newly loaded rows.
                        getTableRowFilterTextBox().refreshSearchResult();
                    } catch (Exception theException) {
                        itsLogger.error("Failed to get configuration settings.", theException);
                    }
                }
                itsSpinningProgressIndicator.dispose();
            }
        };
        itsConfigurationWorker.execute();
    }

    /**
     * Transfers all data of source template to new template
     *
     * @param aTemplate
     * @param aParentId
     * @param isTemplateTypeEditable
     */
    private void addNewTemplate(final TemplateDto aTemplate, final int aParentId, final boolean isTemplateTypeEditable) {
        // Copies settings to a newly created template. For the copy's type, a worker reads the
        // settings of the parent template aParentId, and its done() hands them to
        // InnerSetTemplateServiceCaller under aTemplate's own id. The table row and the name are
        // added at once, without waiting for these workers.
        if (aTemplate.getType() == TemplateDtoType.PRIVILEGE) {
            final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
                    getSpinnerPanel());

            SwingWorker<List<PrivilegeDto>, Void> aPrivilegeWorker = new SwingWorker<List<PrivilegeDto>, Void>() {
                @Override
                public List<PrivilegeDto> doInBackground() {
                    // The settings are read from the parent and written to aTemplate.getId(), so
                    // aTemplate must already carry the id returned by addTemplate.
                    List<PrivilegeDto> aDtoList = itsTemplatedUserManagementService
                            .getTemplatePrivileges(aParentId);
                    return aDtoList;
                }

                @Override
                public void done() {
                    aSpinningProgressIndicator.dispose();
                    try {
                        // get() rethrows a failed read; the failure is logged and no settings are
                        // written for the copy.
                        new InnerSetTemplateServiceCaller(aTemplate.getId(), get(), aTemplate.getType())
                                .execute();
                    } catch (Exception theException) {
                        itsLogger.error("Failed to set privilege settings.", theException);
                    }
                }
            };
            aPrivilegeWorker.execute();
        } else if (aTemplate.getType() == TemplateDtoType.PREFERENCE) {
            final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
                    getSpinnerPanel());

            SwingWorker<List<PreferenceDto>, Void> aPreferenceWorker = new SwingWorker<List<PreferenceDto>, Void>() {
                @Override
                public List<PreferenceDto> doInBackground() {
                    List<PreferenceDto> aDtoList = itsTemplatedUserManagementService
                            .getTemplatePreferences(aParentId);
                    return aDtoList;
                }

                @Override
                public void done() {
                    aSpinningProgressIndicator.dispose();
                    try {
                        new InnerSetTemplateServiceCaller(aTemplate.getId(), get(), aTemplate.getType())
                                .execute();
                    } catch (Exception theException) {
                        itsLogger.error("Failed to set preference settings.", theException);
                    }
                }
            };
            aPreferenceWorker.execute();
        } else if (aTemplate.getType() == TemplateDtoType.CONFIGURATION) {
            final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
                    getSpinnerPanel());

            SwingWorker<List<ConfigurationDto>, Void> aConfigurationWorker = new SwingWorker<List<ConfigurationDto>, Void>() {
                @Override
                public List<ConfigurationDto> doInBackground() {
                    List<ConfigurationDto> aDtoList = itsTemplatedUserManagementService
                            .getTemplateConfigurations(aParentId);
                    return aDtoList;
                }

                @Override
                public void done() {
                    aSpinningProgressIndicator.dispose();
                    try {
                        new InnerSetTemplateServiceCaller(aTemplate.getId(), get(), aTemplate.getType())
                                .execute();
                    } catch (Exception theException) {
                        itsLogger.error("Failed to set configuration settings.", theException);
                    }
                }
            };
            aConfigurationWorker.execute();
        }
        // Adds the row and carries over the source's type editability. The name was already placed
        // in the set by the Copy case, and adding it again leaves the set unchanged.
        int row = itsTemplateTableModel.addTemplate(aTemplate);
        itsTemplateTableModel.setTemplateTypeEditable(row, isTemplateTypeEditable);
        itsTemplateNames.get(aTemplate.getType()).add(aTemplate.getName());
    }

    /**
     * Inner class which is the listener for each of the template operations(new, delete etc.,)
     */
    protected class TemplateButton extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * NAME becomes the button text, which actionPerformed reads back to decide what to do.
         */
        public TemplateButton(String name) {
            super();
            putValue(Action.NAME, name);
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // Dispatch uses the clicked JButton's text, so the event source must be a JButton that
            // shows one of the case labels. Any exception thrown inside the cases is logged
            // together with that label.
            String btnName = ((JButton) theEvent.getSource()).getText();
            try {
                // Check the button which has triggered the event
                switch (btnName) {
                    case "Delete": {
                        // Delete all selected templates from UI as well as web service
                        final Map<Integer, TemplateDto> aSelectedTemplates = itsTemplateTableModel
                                .getSelectedTemplates();
                        JPanel aJPanel = new JPanel(new BorderLayout());
                        List<String> aTemplateNames = new ArrayList<String>(MSG_LIST_LIMIT);
                        aJPanel.add(new JLabel("Are you sure you want to delete following selected templates?"), BorderLayout.NORTH);
                        // At most MSG_LIST_LIMIT names are gathered, because the loop stops once
                        // the list holds 10. Example: with 14 templates ticked, 10 names are
                        // sorted and "..." is appended, giving 11 entries of which 10 are visible.
                        // With exactly 10 ticked, "..." is appended as well.
                        for (TemplateDto theTemplateDto : aSelectedTemplates.values()) {
                            aTemplateNames.add(theTemplateDto.getName());
                            if (aTemplateNames.size() > MSG_LIST_LIMIT - 1) {
                                break;
                            }
                        }
                        Collections.sort(aTemplateNames);
                        if (aTemplateNames.size() > MSG_LIST_LIMIT - 1) {
                            aTemplateNames.add("...");
                        }
                        JList<String> aTemplateList = new JList<String>(aTemplateNames.toArray(new String[0]));
                        aTemplateList.setBorder(new EmptyBorder(10, 10, 10, 10));
                        aTemplateList.setVisibleRowCount(aTemplateNames.size() < 10 ? aTemplateNames.size() : 10);
                        aJPanel.add(new JScrollPane(aTemplateList), BorderLayout.SOUTH);
                        // The confirmation appears only when something is ticked; with nothing
                        // ticked the click does nothing.
                        if (aSelectedTemplates.size() > 0) {
                            LookAndFeelManager.setSynthLookAndFeel();
                            int aReply = JOptionPane.showConfirmDialog(TemplatePanel.this, aJPanel, "Warning",
                                    JOptionPane.OK_CANCEL_OPTION);
                            if (aReply == JOptionPane.OK_OPTION) {
                                // Delete from the last row first so the remaining row indexes stay valid
                                final Integer[] aSelectedRows = aSelectedTemplates.keySet()
                                        .toArray(new Integer[aSelectedTemplates.size()]);
                                // Example: ticked rows {2, 7, 5} become [7, 5, 2]. Removing row 7
                                // and then row 5 leaves row 2 at its original index.
                                Arrays.sort(aSelectedRows, Collections.reverseOrder());
                                final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
                                        getSpinnerPanel());
                                SwingWorker<Void, Void> aConfigurationWorker = new SwingWorker<Void, Void>() {
                                    // Rows whose service delete returned normally, in the same
                                    // descending order. The list is filled on the background
                                    // thread and read in done(), which SwingWorker runs only after
                                    // doInBackground has ended.
                                    private final List<Integer> itsDeletedRows = new ArrayList<Integer>();

                                    @Override
                                    public Void doInBackground() {
                                        // For each row the service delete comes first; the model
                                        // rows and names of the deleted templates are removed in
                                        // done(). A service exception stops the loop, and the rows
                                        // not yet reached stay in the table.
                                        for (int aRow : aSelectedRows) {
                                            TemplateDto aDeletedTemplate = aSelectedTemplates.get(aRow);
                                            itsTemplatedUserManagementService.deleteTemplate(aDeletedTemplate.getId());
                                            itsDeletedRows.add(aRow);
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void done() {
                                        // Only rows whose service delete succeeded are removed
                                        // from the model and from the name sets.
                                        for (int aRow : itsDeletedRows) {
                                            TemplateDto aDeletedTemplate = aSelectedTemplates.get(aRow);
                                            // Remove the deleted indexes from table too
                                            itsTemplateTableModel.deleteTemplate(aRow);
                                            itsTemplateNames.get(aDeletedTemplate.getType())
                                                    .remove(aDeletedTemplate.getName());
                                        }
                                        aSpinningProgressIndicator.dispose();
                                    }
                                };
                                aConfigurationWorker.execute();
                                // The settings pane is emptied right away, before the background
                                // deletions finish.
                                setEmptyModel();
                            }
                        }
                        break;
                    }
                    case "New":
                        // Create a new template with a unique default name. Add it to the table and webservice
                        TemplateDto aTemplateDto = new TemplateDto();
                        aTemplateDto.setType(TemplateDtoType.PREFERENCE);
                        aTemplateDto.setDescription(NEW_TEMPLATE);
                        String aName = NEW_TEMPLATE;
                        final Set<String> aTemplateNames = itsTemplateNames.get(aTemplateDto.getType());
                        int aSeqNum = 1;
                        // Example: if "New Template" and "New Template(1)" exist, the loop tries
                        // "New Template(1)", then "New Template(2)", and stops there.
                        while (aTemplateNames.contains(aName)) {
                            aName = NEW_TEMPLATE + "(" + aSeqNum + ")";
                            aSeqNum++;
                        }
                        aTemplateDto.setName(aName);
                        final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(
                                getSpinnerPanel());

                        SwingWorker<Integer, Void> aConfigurationWorker = new SwingWorker<Integer, Void>() {
                            @Override
                            public Integer doInBackground() {
                                Integer anId = itsTemplatedUserManagementService.addTemplate(aTemplateDto);
                                return anId;
                            }

                            @Override
                            public void done() {
                                try {
                                    int anId = get();
                                    aTemplateDto.setId(anId);
                                    // The row appears only after the service returns the new id;
                                    // on failure the error is logged and no row is added. The type
                                    // stays editable because a new template has no settings yet,
                                    // and the Edit case locks the type once settings exist.
                                    int row = itsTemplateTableModel.addTemplate(aTemplateDto);
                                    itsTemplateTableModel.setTemplateTypeEditable(row, true);
                                } catch (Exception theException) {
                                    itsLogger.error("Failed to get configuration settings.", theException);
                                }
                                aSpinningProgressIndicator.dispose();
                            }
                        };
                        aConfigurationWorker.execute();
                        // The name is reserved immediately rather than when the worker finishes,
                        // so a quick second click picks the next number.
                        itsTemplateNames.get(TemplateDtoType.PREFERENCE).add(aName);
                        break;
                    case "Copy":
                        // Create a copy of selected template with unique name. Add it to the table and webservice
                        // Copy all settings too
                        Map<Integer, TemplateDto> aSelectedTemplates = itsTemplateTableModel.getSelectedTemplates();
                        // The type editability of each source is captured now by model row, and
                        // later passed to addNewTemplate for the copy's row.
                        Map<TemplateDto, Boolean> aTypeEditable = new HashMap<TemplateDto, Boolean>(aSelectedTemplates
                                .size());
                        for (Map.Entry<Integer, TemplateDto> anEntry : aSelectedTemplates.entrySet()) {
                            aTypeEditable.put(anEntry.getValue(), itsTemplateTableModel.
                                    isTemplateTypeEditable(anEntry.getKey().intValue()));
                        }
                        for (Map.Entry<TemplateDto, Boolean> anEntry : aTypeEditable.entrySet()) {
                            TemplateDto aTemplate = anEntry.getKey();
                            final boolean isTemplateTypeEditable = anEntry.getValue().booleanValue();
                            // create new template based on the original one
                            TemplateDto aTemplateDto2 = new TemplateDto();
                            // The copy starts with the source's id. done() overwrites it with the
                            // id returned by addTemplate before the settings are copied.
                            aTemplateDto2.setId(aTemplate.getId());
                            aTemplateDto2.setType(aTemplate.getType());
                            aTemplateDto2.setDescription(aTemplate.getDescription());
                            String aName2 = aTemplate.getName();
                            final Set<String> aTemplateNames2 = itsTemplateNames.get(aTemplateDto2.getType());
                            int aSeqNum2 = 1;
                            // Everything from the first "(" onward is cut before a number is
                            // appended. Example: with "Report" and "Report(1)" taken, copying
                            // "Report" tries "Report(1)", then cuts that back to "Report" and
                            // yields "Report(2)".
                            while (aTemplateNames2.contains(aName2)) {
                                if (aName2.contains("(")) {
                                    aName2 = aName2.substring(0, aName2.indexOf("("));
                                }
                                aName2 = aName2 + "(" + aSeqNum2 + ")";
                                aSeqNum2++;
                            }
                            aTemplateDto2.setName(aName2);
                            // Reserved at once so that later copies made in this same loop see the
                            // name as taken.
                            aTemplateNames2.add(aName2);
                            final TemplateDto aTemplateDto3 = aTemplateDto2;
                            final SpinningProgressIndicator aSpinningProgressIndicator2 = new SpinningProgressIndicator(
                                    getSpinnerPanel());

                            SwingWorker<Integer, Void> aConfigurationWorker2 = new SwingWorker<Integer, Void>() {
                                @Override
                                public Integer doInBackground() {
                                    Integer anId = itsTemplatedUserManagementService.addTemplate(aTemplateDto3);
                                    return anId;
                                }

                                @Override
                                public void done() {
                                    try {
                                        // Once the new id is set, addNewTemplate copies the
                                        // settings of the source id aTemplate.getId() into the
                                        // copy and adds its row.
                                        Integer aTemplateID = get();
                                        aTemplateDto3.setId(aTemplateID);
                                        addNewTemplate(aTemplateDto3, aTemplate.getId(), isTemplateTypeEditable);
                                    } catch (Exception theException) {
                                        itsLogger.error("Failed to get configuration settings.", theException);
                                    }
                                    aSpinningProgressIndicator2.dispose();
                                }
                            };
                            aConfigurationWorker2.execute();
                        }
                        break;
                    case "Edit":
                        aSelectedTemplates = itsTemplateTableModel.getSelectedTemplates();
                        // Editing needs exactly one ticked template; otherwise an information
                        // dialog is shown and nothing else happens.
                        if (aSelectedTemplates.size() != 1) {
                            SynthDialog.showMessageDialogInEventThread(TemplatePanel.this,
                                    "Must select one and only one template to edit.", "Template - Edit",
                                    JOptionPane.INFORMATION_MESSAGE, false);
                            return;
                        }
                        // Show a edit dialog to allow user to set settings for the selected dialog
                        int aRow = aSelectedTemplates.keySet().iterator().next();
                        TemplateDto aTemplateDto2 = aSelectedTemplates.get(aRow);
                        TemplateDtoType aTemplateType = aTemplateDto2.getType();
                        Integer aTemplateId = aTemplateDto2.getId();

                        // Refresh the table model
                        changeTemplateIndex(itsTemplateTable.convertRowIndexToView(aRow));

                        List<Object> aCurrentSettings;
                        // Unlike the worker-based loads elsewhere, these current settings are
                        // fetched synchronously on the event thread, then handed to the dialog
                        // together with the template id as text.
                        if (aTemplateType == TemplateDtoType.PREFERENCE) {
                            aCurrentSettings = new ArrayList<Object>(itsTemplatedUserManagementService
                                    .getTemplatePreferences(aTemplateId));
                        } else if (aTemplateType == TemplateDtoType.CONFIGURATION) {
                            aCurrentSettings = new ArrayList<Object>(itsTemplatedUserManagementService
                                    .getTemplateConfigurations(aTemplateId));
                        } else if (aTemplateType == TemplateDtoType.PRIVILEGE) {
                            aCurrentSettings = new ArrayList<Object>(itsTemplatedUserManagementService
                                    .getTemplatePrivileges(aTemplateId));
                        } else {
                            break;
                        }
                        List<Object> aNewSettings = new ArrayList<Object>();
                        PreferencesDialog.showDialog(itsImageViewerContentPane, aTemplateType, aCurrentSettings,
                                aTemplateId.toString(), true, null);
                        // After dialog is closed for update, get the new template
                        switch (aTemplateType) {
                            // itsSelectedTemplateRow was set to aRow by changeTemplateIndex above.
                            // These refreshes therefore run unless the selection changed while the
                            // dialog was open.
                            case PREFERENCE:
                                // Update the model only if the template is selected
                                if (itsSelectedTemplateRow == aRow) {
                                    ((SettingsEditorModel) itsSettingEditorModel).refreshTableData(
                                            itsTemplatedUserManagementService
                                                    .getTemplatePreferences(aTemplateId));
                                }
                                break;
                            case CONFIGURATION:
                                // Update the model only if the template is selected
                                if (itsSelectedTemplateRow == aRow) {
                                    ((SettingsEditorModel) itsSettingEditorModel).refreshTableData(
                                            itsTemplatedUserManagementService
                                                    .getTemplateConfigurations(aTemplateId));
                                }
                                break;
                            case PRIVILEGE:
                                // Update the model only if the template is selected
                                if (itsSelectedTemplateRow == aRow) {
                                    ((SettingsEditorModel) itsSettingEditorModel).refreshTableData(
                                            itsTemplatedUserManagementService
                                                    .getTemplatePrivileges(aTemplateId));
                                }
                                break;
                            default:
                                break;
                        }
                        // Once the shown template has any settings, its type can no longer be
                        // edited in the table.
                        if (itsSettingEditorModel.getRowCount() > 0) {
                            itsTemplateTableModel.setTemplateTypeEditable(aRow, false);
                        }
                        break;
                    case "Import":
                        // The import dialog receives the name sets. Each imported template is then
                        // added as a row, and its name is recorded under its type.
                        ImportTemplates anImportDialog = new ImportTemplates(itsImageViewerContentPane,
                                itsTemplatedUserManagementService, itsTemplateNames);
                        anImportDialog.execute();
                        List<TemplateDto> importedTemplates = anImportDialog.getImportedTemplates();
                        for (TemplateDto importedTemplate : importedTemplates) {
                            itsTemplateTableModel.addTemplate(importedTemplate);
                            itsTemplateNames.get(importedTemplate.getType()).add(importedTemplate.getName());
                        }
                        break;
                    case "Import Relative":
                        // Import Relative passes only the PREFERENCE names and the provider client
                        // to its dialog. A non-empty new name entered there triggers an
                        // ImportTemplates run relative to the chosen group id; a null or empty
                        // name imports nothing.
                        ImportRelativeDialog anImportRelDialog = new ImportRelativeDialog(itsImageViewerContentPane,
                                itsTemplateNames.get(TemplateDtoType.PREFERENCE), itsProviderServiceClient,
                                itsTemplatedUserManagementService);
                        anImportRelDialog.showDialog();
                        // Import the templates if a new template name was entered in the dialog
                        if (!StringUtils.isNullOrEmpty(anImportRelDialog.getTemplateNewName())) {
                            ImportTemplates anImportTemplates = new ImportTemplates(itsImageViewerContentPane,
                                    itsTemplatedUserManagementService, itsTemplateNames,
                                    anImportRelDialog.getRelativeToGroupId(), anImportRelDialog.getTemplateNewName());
                            anImportTemplates.execute();
                            List<TemplateDto> anImportedTemplates = anImportTemplates.getImportedTemplates();
                            for (TemplateDto importedTemplate : anImportedTemplates) {
                                itsTemplateTableModel.addTemplate(importedTemplate);
                                itsTemplateNames.get(importedTemplate.getType()).add(importedTemplate.getName());
                            }
                        }

                        break;
                    case EXPORT:
                        // Exports every ticked template. With none ticked, an information dialog
                        // is shown instead.
                        Map<Integer, TemplateDto> aSelectedTemplates2 = itsTemplateTableModel.getSelectedTemplates();
                        if (aSelectedTemplates2.isEmpty()) {
                            SynthDialog.showMessageDialogInEventThread(TemplatePanel.this,
                                    "No template is selected to be exported.", "Template - Export",
                                    JOptionPane.INFORMATION_MESSAGE, false);
                            return;
                        }
                        ExportTemplates anExportDialog = new ExportTemplates(itsImageViewerContentPane,
                                aSelectedTemplates2.values(),
                                itsTemplatedUserManagementService);
                        anExportDialog.execute();
                }
            } catch (Exception anException) {
                itsLogger.error("Exception caught while executing " + btnName, anException);
            }
        }
    }

    /**
     * Inner class which is the listener for the Deletes the selected settings in the table when the delete button is pressed.
     */
    private class DeleteSettingsButton extends AbstractAction {
        private static final long serialVersionUID = 1L;
        /**
         * Preference names that must be removed together: deleting a key also deletes the name it
         * maps to. The two mouseInteraction entries point at each other, so either one pulls in
         * the other. For the tool entries the link is one-way, so deleting only a Custom entry
         * removes nothing else.
         */
        private final HashMap<Object, Object> itsLinkedPreferences = new HashMap<Object, Object>() {
            private static final long serialVersionUID = 1L;

            {
                put("magnifyGlassToolSize", "magnifyGlassToolCustomSize");
                put("binocularToolSize", "binocularToolCustomSize");
                put("hotlightToolSize", "hotlightToolCustomSize");
                put("hotlightToolIntensity", "hotlightToolCustomIntensity");
                put("mouseInteractionOperateOnClick",
                        "mouseInteractionOperateOnClickDrag");
                put("mouseInteractionOperateOnClickDrag",
                        "mouseInteractionOperateOnClick");

            }
        };

        public DeleteSettingsButton(String name) {
            super();
            putValue(Action.NAME, name);
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            String btnName = ((JButton) theEvent.getSource()).getText();
            try {
                // Check the button which has triggered the event
                switch (btnName) {
                    case "Delete":
                        // Delete all selected settings from UI as well as web service            	
                        int aSelectedRowCount = itsSettingEditorModel.getSelectedRowCount();
                        if (aSelectedRowCount > 0) {
                            LookAndFeelManager.setSynthLookAndFeel();
                            int aReply = JOptionPane.showConfirmDialog(TemplatePanel.this,
                                    "Are you sure you want to delete the selected settings from the template?", "Warning",
                                    JOptionPane.OK_CANCEL_OPTION);
                            if (aReply == JOptionPane.OK_OPTION) {
                                // Get the preference or configuration or privilege (removed from table and service) 
                                // and set the remaining list
                                List<Object> aDeletedSettings = null;
                                // The template id is read from column 2 of the shown row before
                                // any deletion.
                                int aTemplateId = (Integer) itsTemplateTableModel.getValueAt(itsSelectedTemplateRow, 2);

                                if (((SettingsEditorModel) itsSettingEditorModel)
                                        .getTemplateDtoType() == TemplateDtoType.PREFERENCE) {
                                    // deleteSelected removes the ticked rows from the model and
                                    // returns them. The linked keys are then looked up in that
                                    // returned list.
                                    aDeletedSettings = ((SettingsEditorModel) itsSettingEditorModel).deleteSelected();

                                    // Removing the linked settings too
                                    List<Object> additionalSettingsToBeDeleted = new ArrayList<Object>();
                                    // Example: deleting "hotlightToolSize" alone adds
                                    // "hotlightToolCustomSize" to the extra list. Deleting both
                                    // adds nothing, because the partner is already in the deleted
                                    // list.
                                    for (Object aKey : itsLinkedPreferences.keySet()) {
                                        if (aDeletedSettings.contains(aKey)) {
                                            if (!aDeletedSettings.contains(itsLinkedPreferences.get(aKey))) {
                                                additionalSettingsToBeDeleted.add(itsLinkedPreferences.get(aKey));
                                            }
                                        }
                                    }
                                    if (!additionalSettingsToBeDeleted.isEmpty()) {
                                        ((SettingsEditorModel) itsSettingEditorModel)
                                                .deleteSettings(additionalSettingsToBeDeleted);
                                    }

                                    // The remaining DTOs from getAllDtos, not the deleted ones,
                                    // are sent to the service as the template's list.
                                    if (aDeletedSettings != null && !aDeletedSettings.isEmpty()) {
                                        List<Object> aPreferenceDtoList = ((SettingsEditorModel) itsSettingEditorModel)
                                                .getAllDtos();
                                        new InnerSetTemplateServiceCaller(aTemplateId, aPreferenceDtoList,
                                                TemplateDtoType.PREFERENCE).execute();
                                    }

                                } else if (((SettingsEditorModel) itsSettingEditorModel)
                                        .getTemplateDtoType() == TemplateDtoType.CONFIGURATION) {
                                    // Configuration and privilege deletions follow the same
                                    // pattern, without linked entries.
                                    aDeletedSettings = ((SettingsEditorModel) itsSettingEditorModel).deleteSelected();
                                    if (aDeletedSettings != null && !aDeletedSettings.isEmpty()) {
                                        List<Object> aConfigurationDtoList = ((SettingsEditorModel) itsSettingEditorModel)
                                                .getAllDtos();
                                        new InnerSetTemplateServiceCaller(aTemplateId, aConfigurationDtoList,
                                                TemplateDtoType.CONFIGURATION).execute();
                                    }

                                } else if (((SettingsEditorModel) itsSettingEditorModel)
                                        .getTemplateDtoType() == TemplateDtoType.PRIVILEGE) {
                                    aDeletedSettings = ((SettingsEditorModel) itsSettingEditorModel).deleteSelected();
                                    if (aDeletedSettings != null && !aDeletedSettings.isEmpty()) {
                                        List<Object> aPrivilegeDtoList = ((SettingsEditorModel) itsSettingEditorModel)
                                                .getAllDtos();
                                        new InnerSetTemplateServiceCaller(aTemplateId, aPrivilegeDtoList,
                                                TemplateDtoType.PRIVILEGE).execute();
                                    }

                                }
                            } else {
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {

                itsLogger.error("Exception caught while executing " + btnName, e);
            }
        }
    }

    /**
     * Clears the settings table when the template table has rows but none is selected
     */
    public void setEmptyModel() {
        List<SettingDto> aSettingDtoList = new ArrayList<SettingDto>();
        // With no row selected, getSelectedRow returns -1 and Math.max picks view row 0. That
        // row's type only chooses the column layout of the empty settings table.
        int aModelRow = itsTemplateTable.convertRowIndexToModel(Math.max(itsTemplateTable.getSelectedRow(), 0));
        TemplateDtoType aType = (TemplateDtoType) itsTemplateTableModel.getValueAt(aModelRow, 1);

        if (itsSettingEditorModel != null) {
            if (aType == TemplateDtoType.PREFERENCE) {
                itsColumnHeaderList = itsPreferenceColumnHeaderList;
            } else if (aType == TemplateDtoType.CONFIGURATION) {
                itsColumnHeaderList = itsConfigurationColumnHeaderList;
            } else if (aType == TemplateDtoType.PRIVILEGE) {
                itsColumnHeaderList = itsPrivilegeColumnHeaderList;
            }

            ((SettingsEditorModel) itsSettingEditorModel).refresh(aSettingDtoList,
                    itsColumnHeaderList, aType);

            itsSettingEditorTable.setModel(itsSettingEditorModel);
        }

        // No settings are shown, so there is nothing to delete.
        itsDeleteSettingsButton.setEnabled(false);
    }

    protected TemplateButton getTemplateEditButton() {
        return itsTemplateEditButton;
    }

    protected TemplateButton getTemplateDeleteButton() {
        return itsTemplateDeleteButton;
    }

    /**
     * Copy and Export follow the flag; the callers set Edit and Delete separately.
     */
    protected void updateButtonStatus(boolean isEnabled) {
        itsTemplateCopyButton.setEnabled(isEnabled);
        itsTemplateExportButton.setEnabled(isEnabled);
    }

    /**
     * Returns true as soon as any ticked template has a reserved name. Callers use it to keep
     * Delete, and where needed Edit, disabled.
     */
    protected boolean isSuperUserTemplateSelected(TemplateEditorModel theTemplateEditorModel) {
        for (TemplateDto aTemplateDto : theTemplateEditorModel.getSelectedTemplates().values()) {
            if (itsSuperUserTemplateNames.contains(aTemplateDto.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class caller/worker which writes back list of DTOs into the passed template into web service.
     */
    private class InnerSetTemplateServiceCaller extends SwingWorker<Void, Void> {
        /**
         * A raw list, so one worker class can pass preference, privilege or configuration DTOs to
         * the setter that matches itsTemplateDtoType. For any other type, doInBackground writes
         * nothing.
         */
        List itsDtos;
        int itsTemplateId;
        TemplateDtoType itsTemplateDtoType;
        SpinningProgressIndicator itsSpinningProgressIndicator;

        public InnerSetTemplateServiceCaller(int theTemplateId, List<?> theDtos,
                                             TemplateDtoType theTemplateDtoType) {
            itsTemplateId = theTemplateId;
            itsDtos = theDtos;
            itsTemplateDtoType = theTemplateDtoType;
            // The spinner is created in the constructor, on the caller's thread, and disposed in
            // done().
            itsSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel());
        }

        @Override
        protected Void doInBackground() throws Exception {

            if (itsTemplateDtoType == TemplateDtoType.PREFERENCE) {
                itsTemplatedUserManagementService.setTemplatePreferences(itsTemplateId, itsDtos);
            } else if (itsTemplateDtoType == TemplateDtoType.PRIVILEGE) {
                itsTemplatedUserManagementService.setTemplatePrivileges(itsTemplateId, itsDtos);
            } else if (itsTemplateDtoType == TemplateDtoType.CONFIGURATION) {
                itsTemplatedUserManagementService.setTemplateConfigurations(itsTemplateId, itsDtos);
            }
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any exception from doInBackground wrapped in an ExecutionException.
            // The failure is then logged and reported in an error dialog on the event thread.
            itsSpinningProgressIndicator.dispose();
            try {
                get();
            } catch (Exception theException) {
                itsLogger.error("Failed to save template settings.", theException);
                JOptionPane.showMessageDialog(TemplatePanel.this,
                        "The template settings could not be saved.", "Template - Save",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Inner class Update worker which synchronizes a template object in the web service.
     */
    private class InnerUpdateTemplateServiceCaller extends SwingWorker<Void, Void> {
        TemplateDto itsTemplateDto;
        SpinningProgressIndicator itsSpinningProgressIndicator;

        private final String itsPrevName;
        private final TemplateDtoType itsPrevType;

        public InnerUpdateTemplateServiceCaller(TemplateDto theDtos) {
            itsTemplateDto = theDtos;
            // The previous name and type are copied from the model's before-change template at
            // construction. The worker must therefore be created while that snapshot still belongs
            // to this edit, as the template listener does right after it detects the change.
            TemplateDto aPrevDto = itsTemplateTableModel.getTemplateBeforeChange();
            itsPrevName = aPrevDto.getName();
            itsPrevType = aPrevDto.getType();
            itsSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel());
        }

        @Override
        protected Void doInBackground() throws Exception {

            itsTemplatedUserManagementService.updateTemplate(itsTemplateDto);
            return null;
        }

        @Override
        protected void done() {
            itsSpinningProgressIndicator.dispose();
            try {
                get();
            } catch (Exception theException) {
                itsLogger.error("Failed to update template.", theException);
                // On failure, the name sets and the DTO are returned to the previous name and
                // type, undoing what the listener applied before starting this worker. The table
                // is then repainted to show the restored values.
                itsTemplateNames.get(itsTemplateDto.getType()).remove(itsTemplateDto.getName());
                itsTemplateNames.get(itsPrevType).add(itsPrevName);
                itsTemplateDto.setName(itsPrevName);
                itsTemplateDto.setType(itsPrevType);
                itsTemplateTable.repaint();
                JOptionPane.showMessageDialog(TemplatePanel.this,
                        "The template could not be updated.", "Template - Update",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    class InnerTableObsorver implements CustomSortableTableObserver {

        /**
         * Any toggle of the select-all header disables Edit and Delete, and Copy and Export follow
         * the new state. Selecting all also empties the settings pane.
         */
        @Override
        public void notifySelectAll(boolean isSelecteAll) {
            itsTemplateEditButton.setEnabled(false);
            itsTemplateDeleteButton.setEnabled(false);
            updateButtonStatus(isSelecteAll);

            if (isSelecteAll) {
                setEmptyModel();
            }
        }
    }
}
