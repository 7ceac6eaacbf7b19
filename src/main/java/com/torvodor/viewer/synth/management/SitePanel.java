/*
 * Lets a user pick one configuration, one preference and one privilege template for the site,
 * preview the settings each choice would produce, and then apply or reset them. Construction loads
 * every template in a background worker and fills the three left-hand template tables. It then
 * selects the site's current templates, and only after that clears the flag that keeps the
 * radio-button and table-model listeners silent. Each template pick or radio choice starts a
 * worker that fetches the proposed settings into the one shared right-hand table, cancelling any
 * earlier worker. Apply and reset ask for confirmation, then call the service off the event thread
 * while a spinner is shown.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.management.model.ConfigurationDisplayModel;
import com.torvodor.viewer.synth.management.model.NamedObjectRowData;
import com.torvodor.viewer.synth.management.model.NamedObjectTableModel;
import com.torvodor.viewer.synth.management.model.PreferenceDisplayModel;
import com.torvodor.viewer.synth.management.model.PrivilegeDisplayModel;
import com.torvodor.viewer.synth.management.model.TemplateColumnHeader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.RadioButtonRenderer;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.ConfigurationDto;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * This class represents a SitePanel UI which lets a user select, view, modify
 * and apply site level configurations |preferences|privileges.
 */
@SuppressWarnings("serial")
public class SitePanel extends AbstractSettingPanel {

	private static final long serialVersionUID = -4002005613503350485L;

	private static final Logger itsLogger = Logger.getLogger(SitePanel.class);

	private JPanel itsLeftPanel;

	private JPanel itsRightPanel;

	private NamedObjectTable itsConfigTemplateTable;

	private NamedObjectTable itsPrefTemplateTable;

	private NamedObjectTable itsPrivilegeTemplateTable;

	private NamedObjectTableModel itsConfigTemplateTableModel;

	private NamedObjectTableModel itsPrefTemplateTableModel;

	private NamedObjectTableModel itsPrivilegeTemplateTableModel;

	private ConfigurationDisplayModel itsConfigSettingsDisplayModel;

	private PreferenceDisplayModel itsPrefSettingsDisplayModel;

	private PrivilegeDisplayModel itsPrivilegeSettingsDisplayModel;

	/**
	 * The single right-hand settings table; displaySettingsTable swaps its model among the
	 * configuration, preference and privilege display models.
	 */
	private CustomSortableDataTable itsDisplayTable;

	private JRadioButton itsRadioBtnConfig;

	private JRadioButton itsRadioBtnPref;

	private JRadioButton itsRadioBtnPrivilege;

	/**
	 * Set to true by InnerTableModelListener whenever a template table changes after loading, and
	 * cleared at the start of a confirmed apply; read through isDefaultValuesChange.
	 */
	private boolean itsDefaultValuesChange;

	private TemplatedUserManagementService itsTemplatedUserManagementService = null;

	private InnerActionListener itsActionListener;

	private InnerTableModelListener itsTableModelListener;

	private DataTableContainer itsSiteDataTableContainer;

	/**
	 * The settings-loading worker most recently started; each update*SettingsTable method cancels
	 * it before starting its own, so only the latest request can fill the display table.
	 */
	private SwingWorker<List, Void> itsSettingsWorker;

	/**
	 * Spinner belonging to itsSettingsWorker; it is disposed together with the worker it was
	 * created for.
	 */
	private SpinningProgressIndicator itsSpinningProgressIndicator;

	// Column header values for model
	/**
	 * List which stores the column headers of configuration template table.
	 */
	public static List<TemplateColumnHeader> itsConfigurationColumnHeaderList = new ArrayList<TemplateColumnHeader>(
			2);

	/**
	 * List which stores the column headers of preference template table.
	 */
	public static List<TemplateColumnHeader> itsPreferenceColumnHeaderList = new ArrayList<TemplateColumnHeader>(
			2);

	/**
	 * List which stores the column headers of privilege template table.
	 */
	public static List<TemplateColumnHeader> itsPrivilegeColumnHeaderList = new ArrayList<TemplateColumnHeader>(
			2);

	/**
	 * One header object placed first in all three template header lists, so model column 0 of
	 * every template table holds a Boolean drawn by a RadioButtonRenderer.
	 */
	public static TemplateColumnHeader itsBooleanHeader = new TemplateColumnHeader(
			"", 0, Boolean.class, 10, 10, 10, new RadioButtonRenderer());
	static {
		// Each list holds the shared selector header at index 0 and the name header at index 1;
		// the template tables sort on column 1 and refuse edits in column 0, so this order must be
		// kept.
		itsConfigurationColumnHeaderList.add(itsBooleanHeader);
		itsConfigurationColumnHeaderList
				.add(new TemplateColumnHeader("Configuration Templates", 0,
						String.class, 150, 40, 40, null));

		itsPreferenceColumnHeaderList.add(itsBooleanHeader);
		itsPreferenceColumnHeaderList.add(new TemplateColumnHeader(
				"Preference Templates", 0, String.class, 150, 40, 40, null));

		itsPrivilegeColumnHeaderList.add(itsBooleanHeader);
		itsPrivilegeColumnHeaderList.add(new TemplateColumnHeader(
				"Privilege Templates", 0, String.class, 150, 40, 40, null));
	}

	/** pane label's background color */
	private static final Color PANELBACKGROUNDCOLOR = new Color(231, 231, 231);

	/**
	 * Flag to specify whether a model is initialing.
	 */
	private boolean isModelInitializing = false;
	
    /**
     * Spinner over the whole panel, created in initializeModel and disposed at the end of
     * selectSiteTemplates once the site templates are selected.
     */
    private SpinningProgressIndicator itsSpinningLoadIndicator;
    
    /**
     * Last proposed configurations fetched from the service, kept so reloadSettings can filter
     * them again without a new call; it is null while a fetch runs.
     */
    private List<ConfigurationDto> itsSelectedConfigurationDtos;
    /**
     * Same role as itsSelectedConfigurationDtos, for preferences.
     */
    private List<PreferenceDto> itsSelectedPreferenceDtos;
    
    /**
     * Maps a preference id to a companion id that must be reset with it. The two mouse-interaction
     * entries point at each other, so resetting either one resets both. For example, resetting
     * "hotlightToolSize" alone also sends "hotlightToolCustomSize".
     */
    private final HashMap<String, String> itsLinkedPreferences = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("magnifyGlassToolSize",
					"magnifyGlassToolCustomSize");
			put("binocularToolSize", 
					"binocularToolCustomSize");
			put("hotlightToolSize", 
					"hotlightToolCustomSize");
			put("hotlightToolIntensity", 
					"hotlightToolCustomIntensity");
			put("mouseInteractionOperateOnClick", 
					"mouseInteractionOperateOnClickDrag");
			put("mouseInteractionOperateOnClickDrag", 
					"mouseInteractionOperateOnClick");
		}
	};

	/**
	 * The display models start empty. initializeModel must run before initializeGUI, because the
	 * tables built there wrap the template models it creates.
	 */
	public SitePanel(
			final TemplatedUserManagementService theTemplatedUserManagementService,
			ImageViewerContentPane anImageViewerContentPane) {
		super("Manage Site Templates");
		itsDefaultValuesChange = false;
		itsTemplatedUserManagementService = theTemplatedUserManagementService;
		itsActionListener = new InnerActionListener();
		itsTableModelListener = new InnerTableModelListener();
		itsConfigSettingsDisplayModel = new ConfigurationDisplayModel(
				new ArrayList<ConfigurationDto>());
		itsPrefSettingsDisplayModel = new PreferenceDisplayModel(
				new ArrayList<PreferenceDto>());
		itsPrivilegeSettingsDisplayModel = new PrivilegeDisplayModel(
				new ArrayList<PrivilegeDto>());
		itsRightPanel = WidgetFactory.getInstance().getJPanel();
		initializeModel();
		initializeGUI();
		// The radio buttons exist at this point but none is selected, so updateSettingButtons
		// disables reset and toggle; the next two lines enable them again. The three apply buttons
		// stay off until a template table changes.
		updateSettingButtons();
		getResetButton().setEnabled(true);
		getToggleButton().setEnabled(true);
		getConfigurationButton().setEnabled(false);
		getPreferenceButton().setEnabled(false);
		getPrivilegeButton().setEnabled(false);
	}

	public boolean isDefaultValuesChange() {
		return itsDefaultValuesChange;
	}

	/**
	 * Initialize the model.
	 */
	private void initializeModel() {
		// Stays true until selectSiteTemplates finishes, so the listeners ignore the refreshes and
		// programmatic selections made during loading.
		isModelInitializing = true;
		itsConfigTemplateTableModel = new NamedObjectTableModel(true, true,
				true, true, itsConfigurationColumnHeaderList);
		itsPrefTemplateTableModel = new NamedObjectTableModel(true, true, true,
				true, itsPreferenceColumnHeaderList);
		itsPrivilegeTemplateTableModel = new NamedObjectTableModel(true, true,
				true, true, itsPrivilegeColumnHeaderList);
		itsSpinningLoadIndicator = new SpinningProgressIndicator(this);

		// Fetches every template off the event thread, then on the event thread splits them by
		// type into the three template models.
		final SwingWorker<List<TemplateDto>, Void> aSitePanelWorker = new SwingWorker<List<TemplateDto>, Void>() {
			@Override
			public List<TemplateDto> doInBackground() {
				List<TemplateDto> aTemplateList = new ArrayList<TemplateDto>();
				try {
					// If the service fails, the error is logged and the empty list is returned, so
					// done still runs and refreshes the models from it.
					aTemplateList = itsTemplatedUserManagementService
							.getTemplates();
				} catch (Exception theException) {
					itsLogger.error("Failed to get site templates",
							theException);
				}
				return aTemplateList;
			}

			@Override
			public void done() {
				try {
					// createTemplateRows groups the rows by TemplateDtoType. Each model is
					// refreshed before its listener is attached, so that refresh never reaches
					// InnerTableModelListener.
					Map<TemplateDtoType, List<NamedObjectRowData>> aWorkerTemplateMap = AbstractSettingPanel
							.createTemplateRows(get());
					itsConfigTemplateTableModel
							.refresh(aWorkerTemplateMap
									.get(TemplateDtoType.CONFIGURATION));
					itsConfigTemplateTableModel
					.addTableModelListener(itsTableModelListener);

					itsPrefTemplateTableModel.refresh(aWorkerTemplateMap
							.get(TemplateDtoType.PREFERENCE));
					itsPrefTemplateTableModel.addTableModelListener(itsTableModelListener);

					itsPrivilegeTemplateTableModel
							.refresh(aWorkerTemplateMap
									.get(TemplateDtoType.PRIVILEGE));
					itsPrivilegeTemplateTableModel
					.addTableModelListener(itsTableModelListener);
					// Runs only after all three models are filled and listening;
					// isModelInitializing is still true, so the selection events made there are
					// ignored.
					selectSiteTemplates();
				} catch (Exception theException) {
					itsLogger.error("Error while getting template",
							theException);
				}
			}
		};
		aSitePanelWorker.execute();
	}

	/**
	 * The 0.4 resize weight gives the left side 40% of any extra width, and the divider starts at
	 * 300 px, the same width as each template chooser panel.
	 */
	private void initializeGUI() {
		itsLeftPanel = createLeftPanel();
		itsRightPanel = createRightPanel();
		JSplitPane aSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				itsLeftPanel, itsRightPanel);
		aSplitPane.setResizeWeight(0.4);
		aSplitPane.setContinuousLayout(true);
		aSplitPane.setDividerLocation(300); 
		JPanel aMainPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
		aMainPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		aMainPanel.add(aSplitPane);
		setContentPanel(aMainPanel);
	}

	private JPanel createLeftPanel() {

		JPanel aLeftPanel = WidgetFactory.getInstance().getJPanel(
				new GridBagLayout());
		aLeftPanel.setOpaque(true);
		aLeftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		GridBagConstraints aGridBagConstraints = new GridBagConstraints();
		aGridBagConstraints.fill = GridBagConstraints.BOTH;
		aGridBagConstraints.weightx = 1.0;
		aGridBagConstraints.weighty = 1.0;

		// Refuses editing in model column 0, the selector column, and otherwise defers to
		// NamedObjectTable. convertColumnIndexToModel keeps the check right if a user drags the
		// columns into a new order.
		itsConfigTemplateTable = new NamedObjectTable(
				itsConfigTemplateTableModel){
			private static final long serialVersionUID = -480612826891154996L;

			@Override
			public boolean isCellEditable(int rowIndex,
					int columnIndex) {
				if (convertColumnIndexToModel(columnIndex) == 0)
					return false;
				return super.isCellEditable(rowIndex, columnIndex);
			}
			
		};
		// The first toggle on column 1 sorts the templates by name in ascending order.
		itsConfigTemplateTable.getRowSorter().toggleSortOrder(1);
		JPanel aConfigTemplatePanel = createTemplateChooserPanel(itsConfigTemplateTable);

		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 0;
		// weighty is the chooser's preferred height, so extra vertical space is split among the
		// three choosers in proportion to their heights. The toolbars use weighty 0 and keep their
		// own size.
		aGridBagConstraints.weighty = aConfigTemplatePanel.getPreferredSize()
				.getHeight();
		aLeftPanel.add(aConfigTemplatePanel, aGridBagConstraints);

		UserManagementToolBar aUserManagementToolBar = new UserManagementToolBar();
		aUserManagementToolBar.add(getConfigurationButton());

		// The toolbars sit in grid rows 1, 3 and 5, under their choosers; a 10 px bottom inset
		// separates each one from the next chooser, and the last toolbar has none.
		aLeftPanel.add(aUserManagementToolBar, new GridBagConstraints(0, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 10, 0), 0, 0));

		itsPrefTemplateTable = new NamedObjectTable(itsPrefTemplateTableModel){
			private static final long serialVersionUID = 6431724657280839540L;
			
			@Override
			public boolean isCellEditable(int rowIndex,
					int columnIndex) {
				if (convertColumnIndexToModel(columnIndex) == 0)
					return false;
				return super.isCellEditable(rowIndex, columnIndex);
			}
		};
		itsPrefTemplateTable.getRowSorter().toggleSortOrder(1);
		JPanel aPrefTemplatePanel = createTemplateChooserPanel(itsPrefTemplateTable);

		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 2;
		aGridBagConstraints.weighty = aPrefTemplatePanel.getPreferredSize()
				.getHeight();
		aLeftPanel.add(aPrefTemplatePanel, aGridBagConstraints);

		UserManagementToolBar aPreferenceToolBar = new UserManagementToolBar();
		aPreferenceToolBar.add(getPreferenceButton());
		aLeftPanel.add(aPreferenceToolBar, new GridBagConstraints(0, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 10, 0), 0, 0));

		itsPrivilegeTemplateTable = new NamedObjectTable(
				itsPrivilegeTemplateTableModel){
			private static final long serialVersionUID = -726189495338210047L;

			@Override
			public boolean isCellEditable(int rowIndex,
					int columnIndex) {
				if (convertColumnIndexToModel(columnIndex) == 0)
					return false;
				return super.isCellEditable(rowIndex, columnIndex);
			}
				
		};
		itsPrivilegeTemplateTable.getRowSorter().toggleSortOrder(1);
		JPanel aPrivilegeTemplatePanel = createTemplateChooserPanel(itsPrivilegeTemplateTable);

		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 4;
		aGridBagConstraints.weighty = aPrivilegeTemplatePanel
				.getPreferredSize().getHeight();
		aLeftPanel.add(aPrivilegeTemplatePanel, aGridBagConstraints);

		UserManagementToolBar aPrivilegeToolBar = new UserManagementToolBar();
		aPrivilegeToolBar.add(getPrivilegeButton());
		aLeftPanel.add(aPrivilegeToolBar, new GridBagConstraints(0, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		return aLeftPanel;
	}

	/**
	 * Queues the selection work on the event thread, where the service queries for the site's
	 * current templates also run. For each type, the first id returned is selected; for an empty
	 * result, the selector of model row 0 is set to true. For example, a result of [7, 9] selects
	 * template 7 and ignores 9.
	 */
	private void selectSiteTemplates() {
		try {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					List<Integer> aSiteTemplateList = itsTemplatedUserManagementService
							.getSiteConfigurationTemplates(1);
					if (aSiteTemplateList.size() > 0) {
						itsConfigTemplateTableModel.setSelection(aSiteTemplateList.get(0));
					} else {
						itsConfigTemplateTableModel.setValueAt(true, 0,0);
						
					}
					aSiteTemplateList = itsTemplatedUserManagementService
							.getSitePreferenceTemplates(1);
					if (aSiteTemplateList.size() > 0) {
						itsPrefTemplateTableModel.setSelection(aSiteTemplateList.get(0));
					} else {
						itsPrefTemplateTableModel.setValueAt(true, 0,0);
					}
					aSiteTemplateList = itsTemplatedUserManagementService
							.getSitePrivilegeTemplates(1);
					if (aSiteTemplateList.size() > 0) {
						itsPrivilegeTemplateTableModel.setSelection(aSiteTemplateList.get(0));
					} else {
						itsPrivilegeTemplateTableModel.setValueAt(true, 0,0);
					}
					// The flag is cleared only after all three selections are made. setSelected on
					// a radio button fires no ActionEvent, so the configuration settings are
					// loaded by a direct call.
					isModelInitializing = false;
					itsRadioBtnConfig.setSelected(true);
					updateConfigSettingsTable();
					itsSpinningLoadIndicator.dispose();
				}
			});
		} catch (Exception theException) {
			itsLogger.error("Error while selecting template", theException);
		}
	}

	/**
	 * This method creates ScrollPane component to contain the given table
	 * @param theTable JTable to be added into a scroll pane
	 * @return JPanel contains a scroll pane consists of a given table
	 */
	private JPanel createTemplateChooserPanel(NamedObjectTable theTable) {
		JPanel aChooserPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
		JScrollPane aScrollPane = new JScrollPane(theTable);
		aChooserPanel.add(aScrollPane, "Center");
		// The height is the row height times the row count plus three. For example, 16 px rows and
		// 5 rows give 16 × 8 = 128 px. The row count is taken when the panel is built.
		int aScrollPaneHeight = theTable.getRowHeight()
				* (theTable.getRowCount() + 3);
		aChooserPanel
				.setPreferredSize(new Dimension(300, aScrollPaneHeight));
		aScrollPane.setAutoscrolls(true);
		aScrollPane.getViewport().setBackground(PANELBACKGROUNDCOLOR);
		return aChooserPanel;
	}

	private JPanel createRightPanel() {
		JPanel aRightPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
		aRightPanel.setOpaque(true);
		aRightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel aSelectorPanel = WidgetFactory.getInstance().getJPanel();
		aSelectorPanel.setLayout(new BoxLayout(aSelectorPanel,
				BoxLayout.X_AXIS));
		aSelectorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
		itsRadioBtnConfig = new JRadioButton("Configuration");
		itsRadioBtnPref = new JRadioButton("Preference");
		itsRadioBtnPrivilege = new JRadioButton("Privilege");
		// The ButtonGroup keeps one radio selected at a time; all three share itsActionListener,
		// which tells them apart by event source.
		ButtonGroup aButtonGroup = new ButtonGroup();
		for (JRadioButton aButton : new JRadioButton[] { itsRadioBtnConfig,
				itsRadioBtnPref, itsRadioBtnPrivilege }) {
			aButtonGroup.add(aButton);
			aButton.addActionListener(itsActionListener);
		}
		aSelectorPanel.add(Box.createHorizontalGlue());
		aSelectorPanel.add(itsRadioBtnConfig);
		aSelectorPanel.add(Box.createRigidArea(new Dimension(25, 0)));
		aSelectorPanel.add(itsRadioBtnPref);
		aSelectorPanel.add(Box.createRigidArea(new Dimension(25, 0)));
		aSelectorPanel.add(itsRadioBtnPrivilege);
		aSelectorPanel.add(Box.createRigidArea(new Dimension(25, 0)));
		aSelectorPanel.add(getTableRowFilterTextBox());
		aSelectorPanel.add(Box.createHorizontalGlue());
		aRightPanel.add(aSelectorPanel, "North");

		// Failures while adding the buttons or setting the table are logged, and construction
		// continues.
		itsSiteDataTableContainer = new DataTableContainer();
		try {
			itsSiteDataTableContainer.addAction(getResetButton());
			itsSiteDataTableContainer.addAction(getToggleButton());
		} catch (Exception theException) {
			itsLogger.error(
					"Exception while initializing the UI in Site Dialog",
					theException);
		}
		itsDisplayTable = new CustomSortableDataTable(itsConfigSettingsDisplayModel,
				true);
		try {
			itsSiteDataTableContainer.setDataTable(itsDisplayTable);
		} catch (Exception theException) {
			itsLogger.error("Failed to set site table", theException);
		}
		// Starts a configuration fetch during construction. When selectSiteTemplates later calls
		// the same method, it cancels this worker if it is still running.
		updateConfigSettingsTable();
		aRightPanel.add(itsSiteDataTableContainer, "Center");
		return aRightPanel;
	}

	@Override
	public void apply(String theSaveType) {
		// Lets switch to custom look and feel dialog.
		LookAndFeelManager.setSynthLookAndFeel();
		int aDialogResult = JOptionPane
				.showConfirmDialog(
						this,
						"Changing the site templates will affect all users. Proceed?",
						"Warning", JOptionPane.OK_CANCEL_OPTION);
		if (aDialogResult != JOptionPane.OK_OPTION)
			return;
		try {
			itsDefaultValuesChange = false;
			// Holds the configuration selection first; the preference and privilege branches
			// overwrite it with their own table's selection.
			NamedObjectRowData aSelectedRow = itsConfigTemplateTableModel
					.getSelectedRow();
			if (ActionName.APPLY_CONFIGURATION.getActionName()
					.equalsIgnoreCase(theSaveType)) {
				Integer aConfigTemplateId = (aSelectedRow == null) ? null
						: aSelectedRow.getId();
				// This list holds at most one id. With no selected row, or a row whose id is null,
				// an empty list is sent.
				final List<Integer> aConfigTemplateIdList = new ArrayList<Integer>();
				if (aConfigTemplateId != null)
					aConfigTemplateIdList.add(aConfigTemplateId);
				final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(),"");
				final SwingWorker<Void, Void> aConfigurationWorker = new SwingWorker<Void, Void>() {

					@Override
					public Void doInBackground() {
						try {
							itsTemplatedUserManagementService
									.setSiteConfigurationTemplates(
											1,
											aConfigTemplateIdList);
						} catch (Exception ex) {
							itsLogger.error("Failed to set site templates", ex);
						}
						return null;
					}

					@Override
					public void done() {
						// done runs on the event thread after doInBackground even when the service
						// call failed, because that failure is caught and logged there. It
						// disables the apply button and disposes the spinner.
						getConfigurationButton().setEnabled(false);
						aSpinningProgressIndicator.dispose();
					}
				};
				aConfigurationWorker.execute();
			} else if (ActionName.APPLY_PREFERENCE.getActionName()
					.equalsIgnoreCase(theSaveType)) {

				aSelectedRow = itsPrefTemplateTableModel
						.getSelectedRow();
				Integer aPrefTemplateId = (aSelectedRow == null) ? null
						: aSelectedRow.getId();
				final List<Integer> aPrefTemplateIdList = new ArrayList<Integer>();
				if (aPrefTemplateId != null)
					aPrefTemplateIdList.add(aPrefTemplateId);
				final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(),"");
				final SwingWorker<Void, Void> aPreferenceWorker = new SwingWorker<Void, Void>() {

					@Override
					public Void doInBackground() {
						try {
							itsTemplatedUserManagementService
									.setSitePreferenceTemplates(
											1,
											aPrefTemplateIdList);
						} catch (Exception ex) {
							itsLogger.error("Failed to set site templates", ex);
						}
						return null;
					}

					@Override
					public void done() {
						getPreferenceButton().setEnabled(false);
						aSpinningProgressIndicator.dispose();
					}
				};
				aPreferenceWorker.execute();
			} else if (ActionName.APPLY_PRIVILEGE.getActionName()
					.equalsIgnoreCase(theSaveType)) {

				aSelectedRow = itsPrivilegeTemplateTableModel
						.getSelectedRow();
				Integer aPrivilegeTemplateId = aSelectedRow == null ? null
						: aSelectedRow.getId();
				final List<Integer> aPrivilegeTemplateIdList = new ArrayList<Integer>();
				if (aPrivilegeTemplateId != null)
					aPrivilegeTemplateIdList.add(aPrivilegeTemplateId);
				final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(),"");
				final SwingWorker<Void, Void> aPrivilegeWorker = new SwingWorker<Void, Void>() {

					@Override
					public Void doInBackground() {
						try {

							itsTemplatedUserManagementService
									.setSitePrivilegeTemplates(
											1,
											aPrivilegeTemplateIdList);
						} catch (Exception ex) {
							itsLogger.error("Failed to set site templates", ex);
						}
						return null;
					}

					@Override
					public void done() {
						getPrivilegeButton().setEnabled(false);
						aSpinningProgressIndicator.dispose();
					}
				};
				aPrivilegeWorker.execute();
			}
		} catch (Exception ex) {
			itsLogger.error("Failed to set site templates", ex);
		}
	}

	/**
	 * Works on whichever display model the settings table currently shows. An information message
	 * is shown instead of the confirmation when no row's selector is checked.
	 */
	@Override
	public void reset() {
		int numSelectedRows = 0;
		// itsDisplayTable is null only if reset runs before the GUI is built; in that case the
		// count stays 0 and the message is shown.
		TableModel aCurrentTableModel = itsDisplayTable == null ? null
				: itsDisplayTable.getModel();
		if (aCurrentTableModel instanceof AbstractSelectionTableModel) {
			numSelectedRows = ((AbstractSelectionTableModel) aCurrentTableModel)
					.getSelectedRowCount();
		}
		if (numSelectedRows == 0) {
			// Lets switch to custom look and feel dialog.
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(this,
					"Please select one or more settings to reset.",
					"No selection", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		LookAndFeelManager.setSynthLookAndFeel();
		int aDialogResult = JOptionPane
				.showConfirmDialog(
						this,
						"The selected settings will be reset for all users. Proceed?",
						"Warning", JOptionPane.OK_CANCEL_OPTION);
		if (aDialogResult != JOptionPane.OK_OPTION)
			return;
		try {
			final List<String> anIdList = new ArrayList<String>();
			// For configurations, column 0 holds the checkbox and the id comes from
			// getConfigurationDtoID. After the service call, the configuration table is fetched
			// again.
			if (aCurrentTableModel instanceof ConfigurationDisplayModel) {
				ConfigurationDisplayModel aConfigDisplayModel = (ConfigurationDisplayModel) aCurrentTableModel;
				int aNumRows = aConfigDisplayModel.getRowCount();
				for (int row = 0; row < aNumRows; ++row) {
					boolean isSelected = ((Boolean) aConfigDisplayModel
							.getValueAt(row, 0)).booleanValue();
					if (isSelected) {
						String anId = (String) aConfigDisplayModel
								.getConfigurationDtoID(row);
						anIdList.add(anId);
					}
				}
				final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(),"");
				final SwingWorker<Void, Void> aResetConfigWorker = new SwingWorker<Void, Void>() {

					@Override
					public Void doInBackground() {
						try {
							itsTemplatedUserManagementService
									.resetConfigurationsForSite(
											1,
											anIdList);
						} catch (Exception ex) {
							itsLogger.error("Failed to set site templates", ex);
						}
						return null;
					}

					@Override
					public void done() {
						aSpinningProgressIndicator.dispose();
						updateConfigSettingsTable();
					}
				};
				aResetConfigWorker.execute();
			} else if (aCurrentTableModel instanceof PreferenceDisplayModel) {
				PreferenceDisplayModel aPrefDisplayModel = (PreferenceDisplayModel) aCurrentTableModel;
				int aNumRows = aPrefDisplayModel.getRowCount();
				for (int row = 0; row < aNumRows; ++row) {
					// For preferences, a checked row's id is read from model column 3.
					Boolean isSelected = (Boolean) aPrefDisplayModel
							.getValueAt(row, 0);
					if (isSelected) {
						String anId = (String) aPrefDisplayModel.getValueAt(row,
								3);
						anIdList.add(anId);
					}
				}
				final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(getSpinnerPanel(),"");
				final SwingWorker<Void, Void> aResetPrefWorker = new SwingWorker<Void, Void>() {

					@Override
					public Void doInBackground() {
						// Loops over a copy because anIdList grows inside the loop, and adding to
						// a list while iterating it would throw ConcurrentModificationException.
						// The contains check keeps companion ids from being added twice. For
						// example, ["hotlightToolSize"] becomes ["hotlightToolSize",
						// "hotlightToolCustomSize"], while selecting both mouse-interaction ids
						// adds nothing.
						List<String> selectedIDList = new ArrayList<String>(anIdList);
						for(String aResetID:selectedIDList) {
							if(itsLinkedPreferences.containsKey(aResetID) && !anIdList.contains(itsLinkedPreferences.get(aResetID))) {
								anIdList.add(itsLinkedPreferences.get(aResetID));
							}
						}
						try {
							itsTemplatedUserManagementService
									.resetPreferencesForSite(
											1,
											anIdList);
						} catch (Exception ex) {
							itsLogger.error("Failed to set site templates", ex);
						}
						return null;
					}

					@Override
					public void done() {
						aSpinningProgressIndicator.dispose();
					}
				};
				aResetPrefWorker.execute();
			}
		} catch (Exception ex) {
			itsLogger.error("Failed to reset user settings", ex);
			JOptionPane.showMessageDialog(this,
					"Failed to reset user settings", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Enables reset and toggle only while the Configuration or Preference radio is selected; with
	 * Privilege selected or no selection, both are disabled. The null checks cover calls made
	 * before the radios exist.
	 */
	private void updateSettingButtons() {
		if ((itsRadioBtnConfig != null) || (itsRadioBtnPref != null)) {
			boolean isEnabled = ((itsRadioBtnConfig != null && itsRadioBtnConfig
					.isSelected()) || (itsRadioBtnPref != null && itsRadioBtnPref
					.isSelected()));
			getResetButton().setEnabled(isEnabled);
			getToggleButton().setEnabled(isEnabled);
		}
	}

	/**
	 * this method update the derived configuration settings of a site and
	 * displays it in settings table
	 */
	private void updateConfigSettingsTable() {
		// Cancels the running worker with interruption and disposes its spinner. A cancelled
		// worker's done skips its body through isCancelled, so a late result cannot replace the
		// newer one.
		if (itsSettingsWorker != null) {
			itsSettingsWorker.cancel(true);
			itsSpinningProgressIndicator.dispose();
		}
		itsSpinningProgressIndicator = new SpinningProgressIndicator(
				getSpinnerPanel(),"");
		itsSettingsWorker = new SwingWorker<List, Void>() {

			@Override
			public List<ConfigurationDto> doInBackground() {
				// Cleared at the start, so a reloadSettings call during the fetch shows an empty
				// list; getConfigurationsToBeDisplayed turns null into an empty list.
				itsSelectedConfigurationDtos = null;
				List<ConfigurationDto> aSiteConfigSettings = new ArrayList<ConfigurationDto>();
				try {
					NamedObjectRowData aSelectedRowData = itsConfigTemplateTableModel
							.getSelectedRow();
					// Sends a one-element list with the selected template id, or an empty list
					// when no row is selected or its id is null. If the call fails, the empty list
					// from above is shown.
					aSiteConfigSettings = itsTemplatedUserManagementService
							.getProposedSiteConfigurations(
									1,
									((aSelectedRowData != null) && (aSelectedRowData
											.getId() != null)) ? Arrays
											.asList(aSelectedRowData.getId())
											: new ArrayList(0));
				} catch (Exception ex) {
					itsLogger.error(
							"Failed to get site configuration settings.", ex);
				}
				return aSiteConfigSettings;
			}

			@Override
			public void done() {
				if (!isCancelled()) {
					try {
						itsSpinningProgressIndicator.dispose();
						itsSelectedConfigurationDtos = get();
						itsConfigSettingsDisplayModel.refresh(getConfigurationsToBeDisplayed(itsSelectedConfigurationDtos));
						// Shows the configurations sorted on column 1, with the selector column
						// visible, and the search filter applied to columns 1 and 2.
						displaySettingsTable(itsConfigSettingsDisplayModel, 1,
								true, 1,
								2);
					} catch (Exception ex) {
						itsLogger.error(
								"Failed to get site configuration settings.",
								ex);
					}
				}
			}
		};
		itsSettingsWorker.execute();
	}

	/**
	 * this method update the derived preference settings of a site and displays
	 * it in settings table
	 */
	private void updatePrefSettingsTable() {
		if (itsSettingsWorker != null) {
			itsSettingsWorker.cancel(true);
			itsSpinningProgressIndicator.dispose();
		}
		itsSpinningProgressIndicator = new SpinningProgressIndicator(
				getSpinnerPanel(),"");
		itsSettingsWorker = new SwingWorker<List, Void>() {

			@Override
			public List<PreferenceDto> doInBackground() {
				// Same flow as updateConfigSettingsTable, but the spinner is disposed in finally,
				// so it goes away even if get or refresh throws.
				itsSelectedPreferenceDtos = null;
				List<PreferenceDto> aSitePrefSettings = new ArrayList<PreferenceDto>();
				try {
					NamedObjectRowData aSelectedRowData = itsPrefTemplateTableModel
							.getSelectedRow();
					aSitePrefSettings = itsTemplatedUserManagementService
							.getProposedSitePreferences(
									1,
									((aSelectedRowData != null) && (aSelectedRowData
											.getId() != null)) ? Arrays
											.asList(aSelectedRowData.getId())
											: new ArrayList(0));
				} catch (Exception ex) {
					itsLogger.error("Failed to get site preference settings.",
							ex);
				}
				return aSitePrefSettings;
			}

			@Override
			public void done() {
				if (!isCancelled()) {
					try {
						itsSelectedPreferenceDtos = get();
						itsPrefSettingsDisplayModel.refresh(getPreferencesToBeDisplayed(itsSelectedPreferenceDtos));
						displaySettingsTable(itsPrefSettingsDisplayModel, 1,
								true, 1,
								2);
					} catch (Exception theException) {
						itsLogger.error(
								"Failed to get site preference settings.",
								theException);
					} finally {
						itsSpinningProgressIndicator.dispose();
					}
				}
			}
		};
		itsSettingsWorker.execute();
	}

	/**
	 * this method update the derived privilege settings of a site and displays
	 * it in settings table
	 */
	private void updatePrivilegeSettingsTable() {
		if (itsSettingsWorker != null) {
			itsSettingsWorker.cancel(true);
			itsSpinningProgressIndicator.dispose();
		}
		itsSpinningProgressIndicator = new SpinningProgressIndicator(
				getSpinnerPanel(),"");
		itsSettingsWorker = new SwingWorker<List, Void>() {

			@Override
			protected List<PrivilegeDto> doInBackground() throws Exception {
				// The privilege list is not filtered for default settings and is not stored for
				// reloadSettings.
				List<PrivilegeDto> aSitePrivilegeSettings = new ArrayList<PrivilegeDto>();
				try {
					NamedObjectRowData aSelectedRowData = itsPrivilegeTemplateTableModel
							.getSelectedRow();
					aSitePrivilegeSettings = itsTemplatedUserManagementService
							.getProposedSitePrivileges(
									1,
									((aSelectedRowData != null) && (aSelectedRowData
											.getId() != null)) ? Arrays
											.asList(aSelectedRowData.getId())
											: new ArrayList(0));
				} catch (Exception ex) {
					itsLogger.error("Failed to get site privilege settings.", ex);
				}
				return aSitePrivilegeSettings;
			}

			@Override
			public void done() {
				if (!isCancelled()) {
					try {
						itsPrivilegeSettingsDisplayModel.refresh(get());
						// Privileges are sorted on column 0, with the selector column hidden, and
						// only column 0 is searched.
						displaySettingsTable(
								itsPrivilegeSettingsDisplayModel, 0, false, 0);
					} catch (Exception theException) {
						itsLogger.error(
								"Failed to get site privilege settings.",
								theException);
					} finally {
						itsSpinningProgressIndicator.dispose();
					}
				}
			}
		};
		itsSettingsWorker.execute();
	}

	/**
	 * Swaps the model into the shared table. The sort toggle runs only for a column inside the
	 * model's range; for example, a three-column model accepts 0 to 2. The row filter is then
	 * rebuilt for the given search columns, and the current search text is applied again.
	 */
	private void displaySettingsTable(TableModel theTableModel,
			int theSortColumn, boolean isVisibleSelectorColumn,
			int ... theSearchIndices) {
		itsDisplayTable.setModel(theTableModel, isVisibleSelectorColumn);
		if (theTableModel != null && theSortColumn >= 0
				&& theSortColumn < theTableModel.getColumnCount())
			itsDisplayTable.getRowSorter().toggleSortOrder(theSortColumn);
		createTableFilter(itsDisplayTable, theSearchIndices);
		getTableRowFilterTextBox().refreshSearchResult();
	}

	@Override
	public void reloadSettings() {
		if ((itsRadioBtnConfig != null) || (itsRadioBtnPref != null)) {
			if ((itsRadioBtnConfig != null) && (itsRadioBtnConfig.isSelected())) {
				itsConfigSettingsDisplayModel.refresh(getConfigurationsToBeDisplayed(itsSelectedConfigurationDtos));
				itsConfigSettingsDisplayModel.setHighlightClickedRowFlag(true);
				getTableRowFilterTextBox().refreshSearchResult();
			} else if ((itsRadioBtnPref != null)
					&& (itsRadioBtnPref.isSelected())) {
				itsPrefSettingsDisplayModel.refresh(getPreferencesToBeDisplayed(itsSelectedPreferenceDtos));
				itsPrefSettingsDisplayModel.setHighlightClickedRowFlag(true);
				getTableRowFilterTextBox().refreshSearchResult();
			}
		}
	}

	/**
	 * Drops a DTO only when its source equals "Default" (ignoring case) and isHideDefaultSettings
	 * is true. A null or empty source is always kept, and a null list gives an empty list. For
	 * example, sources ["Default", "Site", null] with hiding on keep the last two.
	 */
	private List<ConfigurationDto> getConfigurationsToBeDisplayed(List<ConfigurationDto> theSelectedConfigurationDtos) {
		List<ConfigurationDto> aDtoList = new ArrayList<ConfigurationDto>();
		if(theSelectedConfigurationDtos != null) {
			for(ConfigurationDto aDto: theSelectedConfigurationDtos) {
				if(!StringUtils.isNullOrEmpty(aDto.getSource()) && aDto.getSource().equalsIgnoreCase("Default") && isHideDefaultSettings()) {
					continue;
				}
				aDtoList.add(aDto);
			}
		}
		return aDtoList;
	}
	
	private List<PreferenceDto> getPreferencesToBeDisplayed(List<PreferenceDto> theSelectedPreferenceDtos) {
		List<PreferenceDto> aDtoList = new ArrayList<PreferenceDto>();
		if(theSelectedPreferenceDtos != null) {
			for(PreferenceDto aDto: theSelectedPreferenceDtos) {
				if(!StringUtils.isNullOrEmpty(aDto.getSource()) && aDto.getSource().equalsIgnoreCase("Default") && isHideDefaultSettings()) {
					continue;
				}
				aDtoList.add(aDto);
			}
		}
		return aDtoList;
	}
	
	/**
	 * Ignores events while the models are loading. Otherwise it starts the loader for the radio
	 * that fired the event, then updates the reset and toggle buttons.
	 */
	private class InnerActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent theActionEvent) {
			if (isModelInitializing)
				return;
			Object source = theActionEvent.getSource();
			if (source == itsRadioBtnConfig) {
				updateConfigSettingsTable();
			} else if (source == itsRadioBtnPref) {
				updatePrefSettingsTable();
			} else if (source == itsRadioBtnPrivilege) {
				updatePrivilegeSettingsTable();
			}
			updateSettingButtons();
		}
	}

	/**
	 * After loading, a change to any template model marks the values as changed, switches the
	 * radio to that type and enables its apply button. It then reloads the proposed settings
	 * directly, because setSelected on the radio fires no ActionEvent.
	 */
	private class InnerTableModelListener implements TableModelListener {

		@Override
		public void tableChanged(TableModelEvent theEvent) {
			if (isModelInitializing)
				return;
			if (theEvent.getSource() == itsConfigTemplateTableModel) {
				if (itsRadioBtnConfig != null) {
					itsDefaultValuesChange = true;
					itsRadioBtnConfig.setSelected(true);
					getConfigurationButton().setEnabled(true);
					updateConfigSettingsTable();
				}
			} else if (theEvent.getSource() == itsPrefTemplateTableModel) {
				if (itsRadioBtnPref != null) {
					itsDefaultValuesChange = true;
					itsRadioBtnPref.setSelected(true);
					getPreferenceButton().setEnabled(true);
					updatePrefSettingsTable();
				}
			} else if (theEvent.getSource() == itsPrivilegeTemplateTableModel) {
				if (itsRadioBtnPrivilege != null) {
					itsDefaultValuesChange = true;
					itsRadioBtnPrivilege.setSelected(true);
					getPrivilegeButton().setEnabled(true);
					updatePrivilegeSettingsTable();
				}
			}
			updateSettingButtons();
		}
	}
}
