/*
 * Builds and edits one macro, meaning an ordered list of steps, in a dialog with two tables:
 * available actions on the left and the steps chosen for the macro on the right. The constructor
 * builds the table models, the row actions and the comment popup first, then lays out the UI, and
 * in edit mode fills the fields from the stored macro. Rows pass left to right through add, double
 * click or the arrow action, and are reordered, ruled or removed on the right. Save validates the
 * name and steps, converts each row to a step object, persists it through MacroManager, updates
 * shortcuts and notifies the owning panel. Custom OS and drop actions are created, edited and
 * deleted from the left table through child dialogs that receive this instance.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroStepDto;
import com.zennerel.rulesengine.Rule;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Implements the interface methods that report the selected names and that add, remove or rename
 * custom command rows in both tables; the OS action and drop action dialogs it opens are
 * constructed with this instance as owner.
 */
public class MacroEditorDialog extends SynthDialog implements MacroOsCommandInterface {

	/**
	 * Created at field initialization, before initGUI sizes it; each key release re-filters the
	 * available table through refreshSearchAction.
	 */
	private JTextField itsSearchTextField = new JTextField();
	private JButton itsCloseButton;
	private JButton itsSaveButton;
	private JButton itsAddNewOSButton;
	private JTextField itsNameTextField;
	private JButton itsDropAction;
	private MacroTable itsAvailableTable;
	private MacroTable itsSelectedTable;
	private AvailableActionsTableModel itsAvailableActionTableModel;
	private SelectedActionsTableModel itsSelectedActionTablemodel;
	private OSActionEdit itsOSActionEdit;
	private OSActionDelete itsOSActionDelete;
	private UpArrowAction itsUpArrowAction;
	private DownArrowAction itsDownArrowAction;
	private ActionRemove itsRemoveAction;
	private EditStepRuleAction itsEditStepRuleAction;
	private MacroManagerPanel itsMacroManagerPanel;
	/**
	 * Chooses between the add and edit paths, both in the Save validation and in saveMacro's
	 * shortcut and notification handling.
	 */
	private MacroManagerPanel.MacroAction itsMacroAction;
	private static final long serialVersionUID = 1L;
	private final String itsTitle = "Macro Editor";
	private static Logger itsLogger = Logger.getLogger(MacroEditorDialog.class);
	private JCheckBox itsMacroPublishCheckBox;
	/**
	 * Stays empty when adding; it is set only in the constructor for an edit. It is then used to
	 * stop a macro from containing itself, to delete the stored macro before re-saving, and to map
	 * old shortcuts to the new code.
	 */
	private String itsSelectedMacroName = "";
	/**
	 * Stored step type for a step that runs another macro; loadMacroValues and addMacroSteps both
	 * compare against it.
	 */
	private static final String MACRO_STEP_TYPE = "Macro";
	/**
	 * Step type given to any row whose display name has neither the "Custom: " nor the "Macro: "
	 * prefix.
	 */
	private static final String VIEWER_COMMAND_STEP_TYPE = "Viewer";
	private static final String PUBLISH_MACRO = "Publish";
	private JLabel itsWarningLabel;
	private JTextField itsTimeDelayTextField;
	private static final int DIALOG_WIDTH = 670;
	private static final int DIALOG_HEIGHT = 600;
	/**
	 * Applied with String.matches, which must match the whole input, so only codes made entirely
	 * of digits are rejected. For example "123" matches, but "abc1" and "1a" do not.
	 */
	private static final String REGEX = "[0-9]+$";
	/**
	 * Allows letters, digits and whitespace, and also matches the empty string; Save rejects an
	 * empty name before this check runs.
	 */
	private static final String ALPHA_NUMERIC_PATTERN = "[a-zA-Z0-9\\s]*";
	private JPopupMenu itsPopupMenu;
	/**
	 * Row under the most recent right click in the available table; the radio item listener reads
	 * it later to know which command the chosen comment type applies to.
	 */
	private int itsSelectedRow;
	/**
	 * Keeps the three popup radio items mutually exclusive; clearPopupMenu walks its members and
	 * clears its selection.
	 */
	private ButtonGroup itsButtonGroup;

	/**
	 * Order matters here. Tables and actions must exist before initGUI places them in containers,
	 * and loadMacroValues writes into the name, delay and publish controls that only initGUI
	 * creates.
	 */
	public MacroEditorDialog(MacroManagerPanel macroManagerPanel, MacroManagerPanel.MacroAction theMacroAction) {

		itsMacroManagerPanel = macroManagerPanel;
		itsMacroAction = theMacroAction;
		tableModelInit();
		initGUI();
		if (!StringUtils.isNullOrEmpty(itsMacroManagerPanel.getSelectedMacroName())
				&& itsMacroAction.equals(MacroManagerPanel.MacroAction.ACTION_EDIT)) {
			itsSelectedMacroName = itsMacroManagerPanel.getSelectedMacroName();
			loadMacroValues();
		}
	}

	/**
	 * One mouse listener instance serves both tables and tells them apart by event source. The row
	 * actions are created here so initGUI can add them to the table containers. The popup is built
	 * here so that itsButtonGroup is non-null before any click reaches clearPopupMenu.
	 */
	private void tableModelInit() {

		MouseClickListener aMouseClickHandler = new MouseClickListener();
		itsAvailableTable = new MacroTable();
		itsAvailableTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent theListSelectionEvent) {

				// Events fired while the selection is still being dragged are skipped, so
				// permissions are looked up once per settled selection and not for every
				// intermediate row.
				if (!theListSelectionEvent.getValueIsAdjusting()) {
					handleOSActionButtonState();
				}
			}
		});
		itsAvailableActionTableModel = new AvailableActionsTableModel();
		itsAvailableTable.setModel(itsAvailableActionTableModel);
		itsAvailableTable.setForeground(Color.black);
		itsAvailableTable.getTableHeader().setReorderingAllowed(false);
		itsAvailableTable.addMouseListener(aMouseClickHandler);
		// Both custom action buttons start disabled in their constructors; only
		// handleOSActionButtonState, or a refresh that turns them off again, changes their state
		// afterwards.
		itsOSActionEdit = new OSActionEdit();
		itsOSActionDelete = new OSActionDelete();
		itsSelectedTable = new MacroTable();
		itsSelectedActionTablemodel = new SelectedActionsTableModel();
		itsSelectedTable.setModel(itsSelectedActionTablemodel);
		itsSelectedTable.getTableHeader().setReorderingAllowed(false);
		itsSelectedTable.setForeground(Color.black);
		itsSelectedTable.addMouseListener(aMouseClickHandler);
		itsDownArrowAction = new DownArrowAction();
		itsUpArrowAction = new UpArrowAction();
		itsEditStepRuleAction = new EditStepRuleAction();
		itsRemoveAction = new ActionRemove();
		createPopUpMenu();
	}

	/**
	 * Load the values in the Macro if it is an Edit Macro Action
	 */
	private void loadMacroValues() {
		// Rebuilds the right-hand rows from the stored steps by putting back the display prefixes
		// that addMacroSteps strips before saving. For example, an OSAction step with code "12"
		// and name "Backup" becomes the key "OSAction: 12" with the value "Custom: Backup". Viewer
		// steps keep their raw code and name.
		try {
			MacroDto aMacroDto = MacroManager.getInstance().reloadMacroDto(itsSelectedMacroName);
			if (aMacroDto != null) {
				itsNameTextField.setText(itsSelectedMacroName);
				itsTimeDelayTextField.setText(String.valueOf(aMacroDto.getTimeDelayInSeconds()));
				itsMacroPublishCheckBox.setSelected(aMacroDto.isPublished());
				List<MacroStepDto> aMacroStepList = aMacroDto.getMacroSteps();
				for (MacroStepDto aMacroStepDto : aMacroStepList) {
					String aCommandName = aMacroStepDto.getCommandName();
					String aCommandCode = aMacroStepDto.getCommandCode();

					// Step types are compared case-sensitively here, while addMacroSteps later
					// decides the type again from the prefixes added in this branch.
					if (aMacroStepDto.getStepType().equals("OSAction")) {
						aCommandCode = "OSAction: " + aMacroStepDto.getCommandCode();
						aCommandName = "Custom: " + aMacroStepDto.getCommandName();
					} else if (aMacroStepDto.getStepType().equals(MACRO_STEP_TYPE)) {
						aCommandName = "Macro: " + aMacroStepDto.getCommandName();
					} else if (aMacroStepDto.getStepType().equals("DropAction")) {
						aCommandCode = "DropAction: " + aMacroStepDto.getCommandCode();
						aCommandName = "Custom: " + aMacroStepDto.getCommandName();
					}
					// A row is added without a rule only when the step has no rule name and its
					// rule type is null or not ELSE. An ELSE step with no name still takes the
					// rule overload. Rule.Type.valueOf maps the stored enum onto the rules-engine
					// enum by constant name.
					if (StringUtils.isNullOrEmpty(aMacroStepDto.getRuleName()) && (aMacroStepDto.getRuleType() == null
							|| Rule.Type.valueOf(aMacroStepDto.getRuleType().name()) != Rule.Type.ELSE)) {
						itsSelectedActionTablemodel.addSelectionTable(aCommandCode, aCommandName);
					} else {
						itsSelectedActionTablemodel.addSelectionTable(aCommandCode, aCommandName,
								Rule.Type.valueOf(aMacroStepDto.getRuleType().name()), aMacroStepDto.getRuleName());
					}
				}
			}
		} catch (Exception theException) {
			// Any failure is only logged. The dialog still opens, holding whatever rows were added
			// before the exception.
			itsLogger.error(
					"Exception while Prepopulating the Values in Macro Editor Dialog" + theException.getMessage());
		}
	}

	/**
	 * Initializes the UI components of the dialog
	 */
	private void initGUI() {

		// One handler serves Add New OS Action, Drop Action, Save and Close; it decides what to do
		// by comparing the event source.
		ActionClickHandler aClickHandler = new ActionClickHandler();
		this.setTitle(itsTitle);
		this.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
		this.setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

		try {
			JPanel aMainPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			GridBagLayout itsMainPanelLayout = new GridBagLayout();
			// The main grid has three rows: the name and delay header (60), the action tables
			// (450) and the warning, Save and Close row (30).
			itsMainPanelLayout.rowWeights = new double[] { 0.0, 0.1, 0.1 };
			itsMainPanelLayout.rowHeights = new int[] { 60, 450, 30 };
			itsMainPanelLayout.columnWeights = new double[] { 0.1 };
			itsMainPanelLayout.columnWidths = new int[] { 7 };
			aMainPanel.setLayout(itsMainPanelLayout);

			aMainPanel.setPreferredSize(new Dimension(500, 600));

			JPanel aOSActionPanel = new JPanel();
			GridBagLayout itsOSActionPanelLayout = new GridBagLayout();
			aMainPanel.add(aOSActionPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			itsOSActionPanelLayout.columnWidths = new int[] { 110, 7, 15 };
			itsOSActionPanelLayout.rowHeights = new int[] { 40, 40 };
			itsOSActionPanelLayout.columnWeights = new double[] { 0.0, 0.1, 0.0 };
			itsOSActionPanelLayout.rowWeights = new double[] { 0.0, 0.0 };
			aOSActionPanel.setLayout(itsOSActionPanelLayout);

			JLabel anOSActionNameLabel = new JLabel();
			aOSActionPanel.add(anOSActionNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
			anOSActionNameLabel.setText("Name: ");
			anOSActionNameLabel.setPreferredSize(new Dimension(80, 21));

			itsNameTextField = new JTextField();
			itsNameTextField.setDocument(new FixedLengthPlainDocument(64));
			aOSActionPanel.add(itsNameTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			itsNameTextField.setPreferredSize(new Dimension(185, 21));

			// The check box is always created because loadMacroValues and saveMacro read it.
			// Without the publish privilege it is not shown, yet a loaded macro's published flag
			// is still set on it and carried into the next save.
			itsMacroPublishCheckBox = new JCheckBox(PUBLISH_MACRO);
			if (PreferenceManager.getInstance().hasPrivilege("vw.macro.publish")) {
				aOSActionPanel.add(itsMacroPublishCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 250), 0, 0));
			}

			aOSActionPanel.add(new JLabel("( MilliSeconds )"),
					new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 250), 0, 0));

			JLabel aTimeDelayNameLabel = new JLabel();
			aOSActionPanel.add(aTimeDelayNameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 10), 0, 0));
			aTimeDelayNameLabel.setText("<html> Time Delay <br> between steps: </html>");

			itsTimeDelayTextField = new JTextField();
			aOSActionPanel.add(itsTimeDelayTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			itsTimeDelayTextField.setPreferredSize(new Dimension(185, 21));
			// Starts at "0" so a new macro has a delay that Integer.parseInt in saveMacro can
			// read.
			itsTimeDelayTextField.setText("0");

			JPanel aDataTablePanel = new JPanel();
			GridBagLayout itsDataTablePanelLayout = new GridBagLayout();
			itsDataTablePanelLayout.rowWeights = new double[] { 0.0, 0.1 };
			itsDataTablePanelLayout.rowHeights = new int[] { 27, 7 };
			itsDataTablePanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0 };
			itsDataTablePanelLayout.columnWidths = new int[] { 280, 7, 280 };
			aDataTablePanel.setLayout(itsDataTablePanelLayout);
			Border aBorder = BorderFactory.createLineBorder(Color.GRAY, 1);
			aDataTablePanel.setBorder(BorderFactory.createTitledBorder(aBorder, "Actions"));

			itsSearchTextField.setPreferredSize(new Dimension(170, 27));
			itsSearchTextField.setMinimumSize(new Dimension(170, 27));
			itsSearchTextField.setMaximumSize(new Dimension(170, 27));
			aDataTablePanel.add(itsSearchTextField, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 10, 0), 0, 0));
			// Filtering happens on key release, so the field text already includes the typed
			// character when it is read.
			itsSearchTextField.addKeyListener(new SearchPatternKeyListener());

			itsAddNewOSButton = WidgetFactory.getInstance().getJButton("Add New OS Action");
			itsAddNewOSButton.setPreferredSize(new Dimension(140, 30));
			itsAddNewOSButton.setMinimumSize(new Dimension(140, 30));
			itsAddNewOSButton.addActionListener(aClickHandler);

			itsDropAction = WidgetFactory.getInstance().getJButton("Drop Action");
			itsDropAction.setPreferredSize(new Dimension(100, 30));
			itsDropAction.setMinimumSize(new Dimension(100, 30));
			itsDropAction.addActionListener(aClickHandler);

			JPanel aPanel = WidgetFactory.getInstance().getJPanel();
			aPanel.add(itsDropAction);
			aPanel.add(itsAddNewOSButton);
			aDataTablePanel.add(aPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 17, 10, 0), 0, 0));

			aDataTablePanel.add(getAvailableActionsDataTableContainer(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));

			aDataTablePanel.add(getSelectedActionsDataTableContainer(), new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

			aMainPanel.add(aDataTablePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			JPanel aButtonPanel = new JPanel();
			GridBagLayout aButtonPanelLayout = new GridBagLayout();
			aButtonPanelLayout.columnWidths = new int[] { 400, 100, 2 };
			aButtonPanelLayout.rowHeights = new int[] { 30 };
			aButtonPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0 };
			aButtonPanelLayout.rowWeights = new double[] { 0.0 };
			aMainPanel.add(aButtonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			aButtonPanel.setLayout(aButtonPanelLayout);
			itsWarningLabel = new JLabel();
			aButtonPanel.add(itsWarningLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
			aButtonPanel.add(itsSaveButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			itsSaveButton.addActionListener(aClickHandler);

			itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
			// Close shares grid column 1 with Save. The EAST anchor and the 100-pixel left inset
			// place it to the right of Save within the same cell.
			aButtonPanel.add(itsCloseButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 100, 0, 50), 0, 0));
			itsCloseButton.addActionListener(aClickHandler);
			this.add(aMainPanel);
			this.pack();
			// Sets the starting enabled state of the right-hand row actions; with no rows
			// selected, remove, move and edit rule are all disabled.
			updateSelectedActions();

		} catch (Exception theException) {
			itsLogger.error("Exception while Initializing the UI components in Macro Editor Dialog"
					+ theException.getMessage());
		}
	}

	/**
	 * Creates Data Table Container (Data Table, Delete, Edit and Add Action
	 * Column)
	 * 
	 * @return DataTableContainer instance
	 */
	private DataTableContainer getAvailableActionsDataTableContainer() throws Exception {
		// Delete, edit and add are attached in that order to the container that wraps the left
		// table.
		DataTableContainer anAvailableDataTableContainer = new DataTableContainer(2);
		anAvailableDataTableContainer.setDataTable(itsAvailableTable);
		anAvailableDataTableContainer.addAction(itsOSActionDelete);
		anAvailableDataTableContainer.addAction(itsOSActionEdit);
		anAvailableDataTableContainer.addAction(new ActionAdd());
		return anAvailableDataTableContainer;
	}

	/**
	 * Creates Data Table Container (Data Table, Remove Action, Up and Down
	 * Action, Edit Rule Column)
	 * 
	 * @return DataTableContainer instance
	 */
	private Component getSelectedActionsDataTableContainer() throws Exception {
		// Remove, up, down and edit rule are attached in that order to the container that wraps
		// the right table.
		DataTableContainer aSelectedBodyPartDataTableContainer = new DataTableContainer();
		aSelectedBodyPartDataTableContainer.setDataTable(itsSelectedTable);
		aSelectedBodyPartDataTableContainer.addAction(itsRemoveAction);
		aSelectedBodyPartDataTableContainer.addAction(itsUpArrowAction);
		aSelectedBodyPartDataTableContainer.addAction(itsDownArrowAction);
		aSelectedBodyPartDataTableContainer.addAction(itsEditStepRuleAction);
		return aSelectedBodyPartDataTableContainer;
	}

	/**
	 * Class to delete the selected custom action from the Available action
	 * Table
	 */
	private class OSActionDelete extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private OSActionDelete() {
			ImageIcon image = ImageLoader.getImageIcon("DeleteOSAction.png");
			this.putValue(Action.SMALL_ICON, image);
			putValue(Action.NAME, "Delete Custom Action");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// Deletes only when a custom name can be parsed from the selected row and isExist
			// returns false, which means no macro uses it or the user confirmed. Afterwards, if no
			// row is selected, both custom buttons are turned off.
			try {
				String anOSCommandName = getSelectedCommandName();
				if (!StringUtils.isNullOrEmpty(anOSCommandName) && !isExist(anOSCommandName, true)) {
					deleteOSCommand(anOSCommandName);
				}
				if (itsAvailableTable.getSelectedRow() == -1) {
					itsOSActionDelete.setEnabled(false);
					itsOSActionEdit.setEnabled(false);
				}
			} catch (Exception theException) {
				itsLogger.error("Exception while Performing Delete Custom Action in OS Action Class"
						+ theException.getMessage());
			}
		}
	}

	/**
	 * Class to open the edit dialog for the selected custom action
	 */
	private class OSActionEdit extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private OSActionEdit() {
			ImageIcon image = ImageLoader.getImageIcon("EditOSAction.png");
			this.putValue(Action.SMALL_ICON, image);
			putValue(Action.NAME, "Edit Custom Action");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// isExist may ask for confirmation first, because editing a custom action that macros
			// use changes those steps. The command type from MacroManager picks the dialog,
			// compared case-insensitively: "OSAction" opens the OS action dialog, and "XML",
			// "JPEG" or "both" open the drop action dialog. Any other type opens nothing.
			try {
				String aOSCommandName = getSelectedCommandName();
				boolean isExistMacroName = isExist(aOSCommandName, false);
				if (!isExistMacroName) {
					String commandType = MacroManager.getInstance().getCustomCommandType(aOSCommandName);
					if (commandType.equalsIgnoreCase("OSAction")) {
						MacroOSActionDialog aMacroOSActionDialog = new MacroOSActionDialog(MacroEditorDialog.this,
								MacroManagerPanel.MacroAction.OSACTION_EDIT);
						aMacroOSActionDialog.setVisible(true);
					} else if (commandType.equalsIgnoreCase("XML") || commandType.equalsIgnoreCase("JPEG")
							|| commandType.equalsIgnoreCase("both")) {
						MacroDropActionDialog dropActionDialog = new MacroDropActionDialog(MacroEditorDialog.this,
								MacroManagerPanel.MacroAction.OSACTION_EDIT);
						dropActionDialog.setVisible(true);
					}
					if (itsAvailableTable.getSelectedRow() == -1) {
						itsOSActionDelete.setEnabled(false);
						itsOSActionEdit.setEnabled(false);
					}
				}
			} catch (Exception theException) {
				itsLogger.error("Exception while Performing the Edit OS Action Function in Macro Editor Dialog"
						+ theException);
			}
		}
	}

	/**
	 * Class to add selected action to the Selected action Table Model Instance
	 */
	private class ActionAdd extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private ActionAdd() {
			ImageIcon image = ImageLoader.getImageIcon("greatarrow.png");
			putValue(Action.NAME, "Add Actions");
			this.putValue(Action.SMALL_ICON, image);
			// Uses DataTableContainer's text-position key so the label sits to the left of the
			// arrow icon.
			this.putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {

			addToSelectedActionTable();
		}
	}

	/**
	 * Class to remove selected action from the Selected action Table Model
	 * Instance
	 */
	private class ActionRemove extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private ActionRemove() {
			ImageIcon image = ImageLoader.getImageIcon("minus.png");
			this.putValue(Action.SMALL_ICON, image);
			putValue(Action.NAME, "Remove Actions");
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// Same path as a double click on the right table: it removes the single selected step.
			removeFromSelectionActions();
		}
	}

	/**
	 * Class used to move the steps up in the selected table
	 */
	private class UpArrowAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private UpArrowAction() {
			ImageIcon image = ImageLoader.getImageIcon("upArrow.png");
			putValue(Action.NAME, "Move ");
			this.putValue(Action.SMALL_ICON, image);
			this.putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// false selects the upward branch of selectedTableMoveAction.
			selectedTableMoveAction(false);
		}
	}

	/**
	 * Class used to move the steps down in the selected table
	 */
	private class DownArrowAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private DownArrowAction() {
			ImageIcon image = ImageLoader.getImageIcon("downArrow.png");
			putValue(Action.NAME, "Move ");
			this.putValue(Action.SMALL_ICON, image);
			this.putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// true selects the downward branch of selectedTableMoveAction.
			selectedTableMoveAction(true);
		}
	}

	/**
	 * Action class used to handle the editing of a rule on a selected action
	 */
	private class EditStepRuleAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private EditStepRuleAction() {
			ImageIcon image = ImageLoader.getImageIcon("EditOSAction.png");
			putValue(Action.NAME, "Edit Rule");
			this.putValue(Action.SMALL_ICON, image);
			this.putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			selectedTableEditStepRuleAction();
		}
	}

	/**
	 * Gets Selected Command Code from Available Actions Table Model Instance
	 * 
	 * @return Selected Command Code
	 */
	private String getSelectedCommand(int theRow) {
		// Returns the key, which is the first element of the row's key/value pair, for the given
		// available-table row. It returns "" when the row is -1, when the pair is empty or when
		// the lookup throws. The popup uses it to find the tool bar action for a command code.
		String aCommand = "";
		try {

			if (theRow != -1) {
				String[] aKeyAndValue = itsAvailableActionTableModel.getKeyAndValue(theRow);
				if (aKeyAndValue.length >= 1) {
					aCommand = aKeyAndValue[0];
				}
			}
		} catch (Exception theException) {
			itsLogger.error("Exception while getting selected value" + theException.getMessage());
		}
		return aCommand;
	}

	private void addToSelectedActionTable() {

		try {
			// Clears any earlier warning first, so a message stays visible only while it describes
			// the most recent add attempt.
			itsWarningLabel.setText("");
			int aSelectedRow = itsAvailableTable.getSelectedRow();
			if (aSelectedRow == -1) {
				return;
			}
			String[] aKeyAndValue = itsAvailableActionTableModel.getKeyAndValue(aSelectedRow);
			String aValue = aKeyAndValue[1];
			// Reads the preference holding the primary exam launch macro; while that macro is
			// being edited, only actions MacroManager reports as viewer independent may be added.
			String currentMacro = PreferenceManager.getInstance().getPreference("primaryexamlaunch");
			// The add is allowed unless this is an edit of the primary exam launch macro, and even
			// then it is allowed if the action is viewer independent. For example, when editing
			// "Morning" while the preference is "Morning", a viewer-dependent action gets the red
			// warning and is not added.
			if (!(MacroManagerPanel.MacroAction.ACTION_EDIT.equals(itsMacroAction)
					&& itsSelectedMacroName.equals(currentMacro))
					|| MacroManager.getInstance().isViewerIndependantAction(aKeyAndValue)) {
				// Stops a macro from containing itself. getSelectedCommandName returns the text
				// after the colon, so the row "Macro: Morning" gives "Morning", which is compared
				// case-insensitively with the macro being edited.
				if (!StringUtils.isNullOrEmpty(getSelectedCommandName())
						&& getSelectedCommandName().equalsIgnoreCase(itsSelectedMacroName)) {
					itsWarningLabel.setText(
							"<html><font color='red'>Same macro cannot assign as a macro step</font></html>");
					return;
				}
				itsSelectedActionTablemodel.addSelectionTable(aKeyAndValue[0], aValue);
				// Scrolls to the new last row, because addSelectionTable appends.
				itsSelectedTable.scrollRectToVisible(
						itsSelectedTable.getCellRect(itsSelectedTable.getRowCount() - 1, 0, true));
			} else {
				itsWarningLabel.setText(
						"<html><font color='red'>This Macro is associated with Primary Exam Launch.<br>Hence the selected action cannot be applied.</font></html>");
				return;
			}
		} catch (Exception theException) {
			itsLogger.error(
					"Exception while Performing the Add Action Event in Available Action Table of Macro Editor Dialog ",
					theException);
		}
	}

	/**
	 * Move the Selected Row in the Selected Action Table
	 * 
	 * @param theUpOrDown
	 *            True For Move Down
	 */
	private void selectedTableMoveAction(boolean theUpOrDown) {

		// theUpOrDown true moves down. The swap index is clamped so the ends swap a row with
		// itself. For example, with 3 rows, moving row 2 down gives index 3, which equals the size
		// and drops back to 2, so nothing changes. Moving row 0 up leaves the index at 0. The
		// scroll targets one row past the swap row so the next neighbour stays visible.
		// Re-selecting the swap row keeps the moved step selected for repeated clicks.
		try {
			int aSelectedRow = itsSelectedTable.getSelectedRow();
			if (aSelectedRow > -1) {
				int aSwapRowIndex = 0;
				if (theUpOrDown) {
					aSwapRowIndex = aSelectedRow + 1;
					itsSelectedTable.scrollRectToVisible(itsSelectedTable.getCellRect(aSwapRowIndex + 1, 0, true));
				} else {
					if (aSelectedRow != 0) {
						aSwapRowIndex = aSelectedRow - 1;
					}
					itsSelectedTable.scrollRectToVisible(itsSelectedTable.getCellRect(aSwapRowIndex - 1, 0, true));
				}
				if (aSwapRowIndex == itsSelectedActionTablemodel.getSelectedActionList().size()) {
					aSwapRowIndex--;
				}
				Collections.swap(itsSelectedActionTablemodel.getSelectedActionList(), aSelectedRow, aSwapRowIndex);
				itsSelectedActionTablemodel.fireTableDataChanged();
				itsSelectedTable.setRowSelectionInterval(aSwapRowIndex, aSwapRowIndex);
			}
		} catch (Exception theException) {
			itsLogger.error("Exception while Performing Move Row function in Selected Action Table"
					+ theException.getMessage());
		}
	}

	/**
	 * Method used to open EditMacroStepRuleDialog dialog box
	 */
	private void selectedTableEditStepRuleAction() {
		try {

			int aSelectedRow = itsSelectedTable.getSelectedRow();
			if (aSelectedRow > -1) {
				// The row's own SelectedAction object is passed to the rule dialog, so any rule
				// the dialog sets lands directly in the list backing the table.
				SelectedAction aSelectedAction = itsSelectedActionTablemodel.getSelectedActionList().get(aSelectedRow);
				EditMacroStepRuleDialog anEditMacroStepRuleDialog = new EditMacroStepRuleDialog(aSelectedAction);
				anEditMacroStepRuleDialog.setVisible(true);
				// Fires after setVisible returns so the row shows any rule change the dialog made.
				itsSelectedActionTablemodel.fireTableDataChanged();
			}
		} catch (Exception theException) {
			itsLogger.error("Exception while performing edit step rule function in Selected Action Table: "
					+ theException.getMessage());
		}
	}

	/**
	 * Remove selected the Action from the Table
	 * 
	 */
	private void removeFromSelectionActions() {

		try {
			int aSelectedRow = itsSelectedTable.getSelectedRow();
			// Only the single selected row is removed; with no selection nothing happens.
			if (aSelectedRow != -1) {
				itsSelectedActionTablemodel.removeSelectedAction(aSelectedRow);
			}
		} catch (Exception theException) {
			itsLogger.error(
					"Exception while Performing the Remove Action Event in Selected Action Table of Macro Editor Dialog"
							+ theException.getMessage());
		}
	}

	/**
	 * Action class used to handle the button clicks of the dialog
	 * 
	 */
	private class ActionClickHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each branch matches one button. Save runs its checks in order, and only the first
			// failing check sets the warning label.
			Object source = e.getSource();
			if (source.equals(itsAddNewOSButton)) {
				MacroOSActionDialog aOSActionDialog = new MacroOSActionDialog(MacroEditorDialog.this,
						MacroManagerPanel.MacroAction.OSACTION_ADD);
				aOSActionDialog.setVisible(true);
			} else if (source.equals(itsDropAction)) {
				MacroDropActionDialog dropActionDialog = new MacroDropActionDialog(MacroEditorDialog.this,
						MacroManagerPanel.MacroAction.OSACTION_ADD);
				dropActionDialog.setVisible(true);
			} else if (source.equals(itsCloseButton)) {
				dispose();
			} else if (source.equals(itsSaveButton)) {
				// Validation order: the name must not be empty, at least one step must exist, the
				// name's code must not be all digits, and the name must be alphanumeric. After
				// that the add or edit branch checks for duplicates.
				String aMacroName = itsNameTextField.getText().trim();
				if (StringUtils.isNullOrEmpty(aMacroName)) {
					itsWarningLabel.setText("<html><font color='red'>Name field should not be empty</font></html>");
				}

				else if (itsSelectedActionTablemodel.getSelectedActionList().isEmpty()) {
					itsWarningLabel
							.setText("<html><font color='red'>Selected Actions should not be empty</font></html>");
				}

				else if (MacroManager.getInstance().getCodeByName(aMacroName).matches(REGEX)) {
					itsWarningLabel
							.setText("<html><font color='red'>Macro Name should not be an Integer</font></html>");
				} else if (!aMacroName.matches(ALPHA_NUMERIC_PATTERN)) {
					itsWarningLabel.setText(
							"<html><font color='red'>Macro Name should not contain special characters</font></html>");
				} else if (itsMacroAction.equals(MacroManagerPanel.MacroAction.ACTION_ADD)) {
					try {
						// An empty old code means no code is exempt, so any stored macro whose
						// code equals the new one, ignoring case, counts as a duplicate.
						if (isMacroNameAlreadyExist(MacroManager.getInstance().getCodeByName(aMacroName), "")) {
							itsWarningLabel
									.setText("<html><font color='red'>Macro Name Already Exists</font></html>");
						} else {
							// In the add path the delay is parsed only inside saveMacro. A
							// non-numeric value throws there before MacroManager.saveMacro runs,
							// is logged below, and leaves the dialog open with nothing stored.
							if (StringUtils.isNullOrEmpty(itsTimeDelayTextField.getText())) {
								itsTimeDelayTextField.setText("0");
							}
							saveMacro(aMacroName);
						}
					} catch (Exception theException) {
						itsLogger.error("Exception while Performing the Save Macro Function in Macro Editor Dialog"
								+ theException.getMessage());
					}
				} else if (itsMacroAction.equals(MacroManagerPanel.MacroAction.ACTION_EDIT)) {
					try {
						// Passing the edited macro's own code means that keeping the name, or
						// changing only its case where the code matches, is not reported as a
						// duplicate.
						if (isMacroNameAlreadyExist(MacroManager.getInstance().getCodeByName(aMacroName),
								MacroManager.getInstance().getCodeByName(itsSelectedMacroName))) {
							itsWarningLabel
									.setText("<html><font color='red'>Macro Name Already Exists</font></html>");
						} else {
							if (StringUtils.isNullOrEmpty(itsTimeDelayTextField.getText())) {
								itsTimeDelayTextField.setText("0");
							}
							// The delay is parsed first so a bad value fails before anything is
							// removed. The stored macro is removed under its old name before the
							// edited one is saved under the possibly new name.
							Integer.parseInt(itsTimeDelayTextField.getText());
							MacroManager.getInstance().deleteMacro(itsSelectedMacroName);
							saveMacro(aMacroName);
						}
					} catch (Exception theException) {
						itsLogger.error(
								"Exception while Editing the Macro and Saving the Edited Macro to Macro Manager Table"
										+ theException.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Save the Macro Data in the DB and send the data for viewer to send
	 * 
	 * @param theMacroName
	 */
	private void saveMacro(String theMacroName) {

		// The publish check box decides both the DTO's published flag and the "Shared" or
		// "Private" label sent in the notification.
		String aUserId = MacroManager.getInstance().getUserId();
		String aPublishType = "Private";
		if (itsMacroPublishCheckBox.isSelected()) {
			aPublishType = "Shared";
		}
		MacroDto aMacroDto = new MacroDto();
		// The macro code is derived from the name through MacroManager, and each step receives the
		// same code in addMacroSteps.
		aMacroDto.setMacroCode(MacroManager.getInstance().getCodeByName(theMacroName));
		aMacroDto.setMacroName(theMacroName);
		aMacroDto.setPublished(itsMacroPublishCheckBox.isSelected());
		aMacroDto.setUserId(aUserId);
		aMacroDto.setTimeDelayInSeconds(Integer.parseInt(itsTimeDelayTextField.getText()));
		// Fills the DTO's step list from the right-hand table before the DTO is persisted, so step
		// order follows the row order at the moment of saving.
		addMacroSteps(aMacroDto, theMacroName);
		MacroManager.getInstance().saveMacro(aMacroDto);

		// A new macro registers a keyboard shortcut and an action button. An edit instead moves
		// the existing shortcuts from the old name's code to the new code.
		if (itsMacroAction == MacroManagerPanel.MacroAction.ACTION_ADD) {
			MacroManager.getInstance().addMacroKeyboardShortcut(aMacroDto.getMacroCode(), aMacroDto.getMacroName());
			ActionButtonManager.getInstance().addMacro(aMacroDto.getMacroCode(), aMacroDto.getMacroName());
		} else {
			MacroManager.getInstance().updateKeyboardShortcuts(aMacroDto.getMacroCode(), aMacroDto.getMacroName(),
					MacroManager.getInstance().getCodeByName(itsSelectedMacroName));
		}

		// Builds the notification's step summary and prefixes '*' to any step that has a rule name
		// or an ELSE rule type. For example, a plain "Zoom" followed by a ruled "Pan" gives
		// "[Zoom, *Pan]" through List.toString.
		List<String> aStarredMacroStepList = new ArrayList<String>();
		List<MacroStepDto> aMacroStepList = aMacroDto.getMacroSteps();
		for (MacroStepDto aMacroStep : aMacroStepList) {
			String aCommand = aMacroStep.getCommandName();
			if (!StringUtils.isNullOrEmpty(aMacroStep.getRuleName()) || (aMacroStep.getRuleType() != null
					&& Rule.Type.valueOf(aMacroStep.getRuleType().name()) == Rule.Type.ELSE)) {
				aCommand = '*' + aCommand;
			}
			aStarredMacroStepList.add(aCommand);
		}

		// The second argument is true only in edit mode.
		itsMacroManagerPanel.sendNotification(
				new MacroManagerBean(theMacroName, aStarredMacroStepList.toString(), aPublishType, aUserId),
				(itsMacroAction == MacroManagerPanel.MacroAction.ACTION_EDIT) ? true : false);
		// The dialog closes only after a successful save; an exception earlier in the method skips
		// this line.
		dispose();
	}

	/**
	 * Add the Selected Action in the List to a Macro
	 * 
	 * @param theMacroDto
	 *            Selected Macro
	 * @param theMacroName
	 * 
	 * @return A Selected Action List
	 */
	private List<String> addMacroSteps(MacroDto theMacroDto, String theMacroName) {
		// Converts each right-hand row into a step with a zero-based order taken from its table
		// position. A display name with a "Custom: " or "Macro: " prefix has its step type taken
		// from the key prefix: "OSAction: " or "DropAction: ", and otherwise Macro. The name is
		// cut down to the text after the colon, and the code is looked up again from that name.
		// For example, "Custom: Backup" with the key "OSAction: 12" becomes type OSAction, name
		// "Backup" and the code MacroManager gives for "Backup".
		List<String> aActionCollectionList = new ArrayList<String>();

		List<SelectedAction> aSelectedActionsList = itsSelectedActionTablemodel.getSelectedActionList();
		int anOrder = 0;
		for (SelectedAction aList : aSelectedActionsList) {
			String aCommandName = aList.getValue();
			String aCommandCode = aList.getKey();
			String aRuleName = aList.getRuleName();
			Rule.Type aRuleType = aList.getRuleType();
			String aStepType;
			if (aCommandName.contains("Custom: ") || aCommandName.contains("Macro: ")) {
				if (aCommandCode.contains("OSAction: ")) {
					aStepType = "OSAction";
				} else if (aCommandCode.contains("DropAction: ")) {
					aStepType = "DropAction";
				} else {
					aStepType = MACRO_STEP_TYPE;
				}
				// The split is on ':' and element 1 is kept, so only the text between the first
				// and any second colon becomes the command name.
				String[] aCommandNameValue = aCommandName.split(":");
				aCommandName = aCommandNameValue[1].trim();
				aCommandCode = MacroManager.getInstance().getCodeByName(aCommandName);
			} else {
				aStepType = VIEWER_COMMAND_STEP_TYPE;
			}
			MacroStepDto aMacroStepDto = new MacroStepDto();
			aMacroStepDto.setMacroCode(MacroManager.getInstance().getCodeByName(theMacroName));
			aMacroStepDto.setCommandName(aCommandName);
			aMacroStepDto.setCommandCode(aCommandCode);
			aMacroStepDto.setStepOrder(anOrder);
			aMacroStepDto.setStepType(aStepType);

			// Rule fields are written only when there is a rule name, or when the type is ELSE
			// without a name. Otherwise the step has no rule type, which loadMacroValues reads
			// back as a plain row.
			if (!StringUtils.isNullOrEmpty(aRuleName)) {
				aMacroStepDto.setRuleType(toServerType(aRuleType));
				aMacroStepDto.setRuleName(aRuleName);
			} else if (aRuleType == Rule.Type.ELSE) {
				aMacroStepDto.setRuleType(toServerType(aRuleType));
			}
			anOrder++;
			aActionCollectionList.add(aCommandName);
			theMacroDto.getMacroSteps().add(aMacroStepDto);
		}
		return aActionCollectionList;
	}

	private class SearchPatternKeyListener extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent theKeyEvent) {
			// Every key release re-runs the filter and turns off both custom action buttons.
			refreshSearchAction();
		}
	}

	/**
	 * Enable or Disable the Edit and delete column
	 */
	private void handleOSActionButtonState() {
		// Edit and delete are enabled only for custom rows whose owner is among the users
		// MacroManager allows the current user to edit for. Non-custom rows, meaning keys without
		// the "OSAction: " or "DropAction: " prefix in any case, disable both. With no selection
		// the key is "", which splits into a single element, so the buttons keep their current
		// state.
		itsWarningLabel.setText("");
		int aSelectedRow = itsAvailableTable.getSelectedRow();
		String aKey = "";
		if (aSelectedRow != -1) {
			String[] aKeyAndValue = itsAvailableActionTableModel.getKeyAndValue(aSelectedRow);
			aKey = aKeyAndValue[0];
		}
		if (!StringUtils.isNullOrEmpty(aKey) && ((!aKey.toUpperCase().contains(("OSAction: ").toUpperCase()))
				&& (!aKey.toUpperCase().contains(("DropAction: ").toUpperCase())))) {
			itsOSActionEdit.setEnabled(false);
			itsOSActionDelete.setEnabled(false);

		} else {
			List<String> users = MacroManager.getInstance()
					.getUsersThatHavePermissionToEdit(MacroManager.getInstance().getUserId());
			// The key's part after the colon is the custom command code. For example, "OSAction:
			// 12" splits into ["OSAction", " 12"], and the trimmed "12" is compared
			// case-insensitively against each stored command code.
			String[] aOSCommandValue = aKey.split(":");
			if (aOSCommandValue != null && aOSCommandValue.length > 1) {
				Collection<MacroCustomCommand> anOsCommandList = MacroManager.getInstance().getOSCommandMap().values();
				for (MacroCustomCommand aOsCommand : anOsCommandList) {
					if (aOsCommand.getKey().getCommandCode()
							.equalsIgnoreCase(aOSCommandValue[1].trim().toUpperCase())) {
						String macroUser = aOsCommand.getUserId();
						// The owner is uppercased before the lookup, so the permission list is
						// matched against uppercase user ids; a null owner is looked up as null.
						if (macroUser != null) {
							macroUser = macroUser.toUpperCase();
						}
						itsOSActionEdit.setEnabled(users.contains(macroUser));
						itsOSActionDelete.setEnabled(users.contains(macroUser));
						// Only the first command with a matching code decides the state.
						break;
					}
				}
			}
		}
	}

	private class MouseClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent theMouseEvent) {
			// Each click first resets the popup to its default state, so no previous row's comment
			// type carries over.
			boolean isAvailableTableSource = theMouseEvent.getSource() == itsAvailableTable;
			clearPopupMenu();
			// On a right click in the left table the row under the pointer is remembered for the
			// radio listener. Macro rows get no popup.
			if (SwingUtilities.isRightMouseButton(theMouseEvent) && isAvailableTableSource) {
				itsSelectedRow = itsAvailableTable.rowAtPoint(theMouseEvent.getPoint());
				if (itsAvailableActionTableModel.getKeyAndValue(itsSelectedRow)[1].startsWith("Macro: ")) {
					return;
				}
				// Commands the model reports as unsupported show the popup with every radio item
				// disabled. Otherwise the tool bar action's stored comment type, if any,
				// preselects and limits the items.
				if (itsAvailableActionTableModel
						.isUnSupportedCommentAction(itsAvailableActionTableModel.getKeyAndValue(itsSelectedRow)[0])) {
					disabledRadioButtonPopUpMenu();
				} else {
					ToolBarActionItem aToolBarAction = ActionButtonManager.getInstance()
							.getToolBarAction(getSelectedCommand(itsSelectedRow));
					if (aToolBarAction != null
							&& !StringUtils.isNullOrEmpty(aToolBarAction.getCommentsTypeForCommand())) {
						String aCommentType = aToolBarAction.getCommentsTypeForCommand().trim();
						populatePopupMenu(aCommentType);
					}
				}
				itsPopupMenu.show(itsAvailableTable, theMouseEvent.getX(), theMouseEvent.getY());
			} else {
				itsPopupMenu.setVisible(false);
				// A double click adds from the left table or removes from the right table. A
				// single click on the right table only refreshes which row actions are enabled.
				if (theMouseEvent.getClickCount() > 1) {
					if (isAvailableTableSource) {
						addToSelectedActionTable();
					} else if (theMouseEvent.getSource() == itsSelectedTable) {
						removeFromSelectionActions();
					}
					updateSelectedActions();
				} else if (theMouseEvent.getClickCount() == 1 && theMouseEvent.getSource() == itsSelectedTable) {
					updateSelectedActions();
				}
			}
		}
	}

	/**
	 * Update the functionality of the selection table when values are selected
	 * or deselected
	 */
	protected void updateSelectedActions() {
		// Remove and edit rule need a selected row. Moving also needs at least two rows, since a
		// single row has nothing to swap with.
		int aSelectedRow = itsSelectedTable.getSelectedRowCount();
		int rowCount = itsSelectedTable.getRowCount();
		itsEditStepRuleAction.setEnabled(aSelectedRow > 0);
		itsRemoveAction.setEnabled(aSelectedRow > 0);
		itsUpArrowAction.setEnabled(aSelectedRow > 0 && rowCount > 1);
		itsDownArrowAction.setEnabled(aSelectedRow > 0 && rowCount > 1);
	}

	/**
	 * Disable the Radio Buttons in the Pop Up Menu
	 */
	private void disabledRadioButtonPopUpMenu() {
		// Used for unsupported commands, so that none of the three items can be chosen.
		if (itsPopupMenu != null) {
			Component[] aRadioButtonMenuItems = itsPopupMenu.getComponents();
			for (Component aRadioBoxMenuItem : aRadioButtonMenuItems) {
				if (aRadioBoxMenuItem instanceof JRadioButtonMenuItem) {
					aRadioBoxMenuItem.setEnabled(false);
				}
			}

		}
	}

	/**
	 * Populate the Pop Up Menu while right click on the selected row in the
	 * Available Action Table
	 * 
	 * @param theCommentType
	 *            Type of Comment connected with this action
	 */
	private void populatePopupMenu(String theCommentType) {
		// Walks the items in menu order: Standard, Force, then No/Clear. The matching item is
		// selected and keeps the enabled state clearPopupMenu gave it. No/Clear is enabled only if
		// a match came before it, and every other item is disabled. For example, "Force Comment"
		// disables Standard, selects Force and enables No/Clear. A type matching no item disables
		// all three.
		if (!StringUtils.isNullOrEmpty(theCommentType)) {
			boolean isCommentTypeExits = false;
			if (itsPopupMenu != null) {
				Component[] aRadioButtonMenuItems = itsPopupMenu.getComponents();
				for (Component aRadioBoxMenuItem : aRadioButtonMenuItems) {
					if (aRadioBoxMenuItem instanceof JRadioButtonMenuItem) {
						JRadioButtonMenuItem aRadioButtonMenuItem = (JRadioButtonMenuItem) aRadioBoxMenuItem;
						if (theCommentType.trim().equalsIgnoreCase(aRadioButtonMenuItem.getText().trim())) {
							isCommentTypeExits = true;
							aRadioButtonMenuItem.setSelected(true);
						} else if (isCommentTypeExits
								&& "No/Clear Comment".equalsIgnoreCase(aRadioButtonMenuItem.getText().trim())) {
							aRadioBoxMenuItem.setEnabled(isCommentTypeExits);
						} else {
							aRadioBoxMenuItem.setEnabled(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Clear the Values in the radio button pop up menu
	 */
	private void clearPopupMenu() {
		// Enables Standard and Force, disables No/Clear and clears the selection, so the clear
		// option is offered only once populatePopupMenu finds an existing comment type. This
		// depends on createPopUpMenu having run.
		Enumeration<AbstractButton> elements = itsButtonGroup.getElements();
		while (elements.hasMoreElements()) {
			AbstractButton abstractButton = elements.nextElement();
			if (abstractButton instanceof JRadioButtonMenuItem) {
				JRadioButtonMenuItem aRadioButtonMenuItem = (JRadioButtonMenuItem) abstractButton;
				if ("No/Clear Comment".equalsIgnoreCase(aRadioButtonMenuItem.getText().trim())) {
					aRadioButtonMenuItem.setEnabled(false);
				} else {
					aRadioButtonMenuItem.setEnabled(true);
				}
			}
		}
		itsButtonGroup.clearSelection();
	}

	/**
	 * Creates a RadioButtonPopUpMenu for the available action table
	 */
	private void createPopUpMenu() {
		// The item labels are also the action commands that RadioButtonActionListener switches on,
		// because Swing uses a button's text as its action command when none is set.
		itsPopupMenu = new JPopupMenu();
		List<String> aValues = new ArrayList<String>();
		aValues.add("Standard Comment");
		aValues.add("Force Comment");
		aValues.add("No/Clear Comment");
		itsButtonGroup = new ButtonGroup();
		for (String aValue : aValues) {
			JRadioButtonMenuItem aRadioButtonMenuItem = new JRadioButtonMenuItem(aValue);
			itsPopupMenu.add(aRadioButtonMenuItem);
			aRadioButtonMenuItem.setSelected(false);
			itsButtonGroup.add(aRadioButtonMenuItem);
			aRadioButtonMenuItem.addActionListener(new RadioButtonActionListener());
		}
	}

	/**
	 * ActionListener for the radio button item
	 */
	private class RadioButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent theActionEvent) {
			// Guarded on the row stored by the last right click. Standard opens the comment dialog
			// for saving to macro steps, Force stores the type directly, and No/Clear resets the
			// menu and stores an empty type.
			if (itsSelectedRow >= 0) {
				String aCommandCode = getSelectedCommand(itsSelectedRow);
				String aCommand = theActionEvent.getActionCommand();
				switch (aCommand) {
				case "Standard Comment":
					CommentDialog aCommentHistoryDialog = new CommentDialog(
							CommentDialog.SaveType.SAVE_TO_MACRO_STEPS.getValue(), aCommandCode, true, null);
					aCommentHistoryDialog.setVisible(true);
					break;
				case "Force Comment":
					saveStep(aCommandCode, "Force Comment");
					break;
				case "No/Clear Comment":
					clearPopupMenu();
					saveStep(aCommandCode, "");
					break;
				}
			}
		}
	}

	/**
	 * Save the comment type associated with the action
	 * 
	 * @param theCommandCode
	 *            Associated command code
	 * @param theCommentType
	 *            Type of comment that will be added along with this command
	 *            code
	 */
	public void saveStep(String theCommandCode, String theCommentType) {
		// Writes the new comment type into three places: the ToolBar parsed from preferences, the
		// ActionButtonManager cache and the tool bar's preference string. Nothing changes when
		// either the action or its tool bar cannot be found.
		ToolBarActionItem aToolBarAction = ActionButtonManager.getInstance().getToolBarAction(theCommandCode);
		if (aToolBarAction != null) {
			ToolBar aToolBar = PreferenceManager.getInstance()
					.getPreferenceAsToolBar(aToolBarAction.getToolBarName());
			if (aToolBar != null) {
				aToolBarAction.setCommentsTypeForCommand(theCommentType);
				aToolBar.updateToolbarAction(theCommandCode, aToolBarAction);
				ActionButtonManager.getInstance().addToolBarAction(theCommandCode, aToolBarAction);
				PreferenceManager.getInstance().setPreference(aToolBarAction.getToolBarName(), aToolBar.toString());
			}
		}
	}

	/**
	 * Enable Confirmation Message for Edit and Delete action of the OsAction
	 * 
	 * @return True if the action is used inside a macro and the user did not
	 *         confirm the operation
	 */
	private boolean isExist(String theOSCommandName, boolean isDelete) {
		// Lists each stored macro once, at its first step whose trimmed name matches ignoring
		// case, then asks for confirmation. The list loses its trailing comma, and its last "','"
		// becomes "'&'", so 'A','B','C' reads as 'A','B'&'C'. A single 'A' has no separator and
		// stays as it is. No or closing the dialog returns true; Yes or no usages return false.
		StringBuffer anOsChildName = new StringBuffer();
		List<MacroDto> aMacroList = MacroManager.getInstance().getMacrosList();
		for (MacroDto aMacroDto : aMacroList) {
			List<MacroStepDto> aMacroSteps = aMacroDto.getMacroSteps();
			for (MacroStepDto aMacroStepDto : aMacroSteps) {
				if (aMacroStepDto.getCommandName().trim().equalsIgnoreCase(theOSCommandName)) {
					anOsChildName.append("'" + aMacroDto.getMacroName() + "',");
					break;
				}
			}
		}
		if (anOsChildName.length() != 0) {
			StringBuffer aOSMacrosName = new StringBuffer(anOsChildName.substring(0, anOsChildName.length() - 1));
			if (aOSMacrosName.lastIndexOf("','") > 0) {
				aOSMacrosName.replace(aOSMacrosName.lastIndexOf("','"), aOSMacrosName.lastIndexOf("','") + 3, "'&'");
			}
			String theEditingOrDeleting = "Editing";
			String theEditOrDelete = "Edit";
			if (isDelete) {
				theEditingOrDeleting = "Deleting";
				theEditOrDelete = "delete";
			}
			StringBuilder aBuilder = new StringBuilder();
			int aResult = JOptionPane.showConfirmDialog(this,
					aBuilder.append(theEditingOrDeleting).append(" the '").append(theOSCommandName)
							.append("' Custom Action will affect the steps in ").append(aOSMacrosName)
							.append(".\nDo you want to continue with the ").append(theEditOrDelete)
							.append(" operation ?").toString(),
					"Macro Editor Warning", JOptionPane.YES_NO_OPTION);
			if (aResult == JOptionPane.NO_OPTION || aResult == JOptionPane.CLOSED_OPTION) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete the OSAction from the Available OS Command
	 */
	private void deleteOSCommand(String theOSCommandName) {
		// Removes the command from MacroManager, from the available table by type and code, and
		// from every right-hand row that uses that code. Any failure is logged and the remaining
		// steps are skipped.
		try {
			String anOSCommandCode = MacroManager.getInstance().getCodeByName(theOSCommandName);
			String commandType = MacroManager.getInstance().getCustomCommandType(theOSCommandName);
			MacroManager.getInstance().deleteOsCommand(anOSCommandCode, theOSCommandName);
			itsAvailableActionTableModel.removeAvailableOsCommand(commandType, anOSCommandCode);
			itsSelectedActionTablemodel.removeSelectedAction(anOSCommandCode);
		} catch (Exception theException) {
			itsLogger.error("Exception while Performing Delete OS Action From Available Table,DB and OSCommandList"
					+ theException.getMessage());
		}
	}

	/**
	 * Check whether the new macro code is already used by another Macro
	 * 
	 * @param theNewMacroCode
	 *            Code of the entered macro name
	 * @param theOldMacroCode
	 *            Code of the macro being edited, empty when adding
	 */
	private boolean isMacroNameAlreadyExist(String theNewMacroCode, String theOldMacroCode) {
		// A new code that equals the old one ignoring case is never a conflict. Otherwise any
		// stored macro with that code, ignoring case, counts as one.
		if (theOldMacroCode.equalsIgnoreCase(theNewMacroCode)) {
			return false;
		}
		List<MacroDto> aMacrosList = MacroManager.getInstance().getMacrosList();
		for (MacroDto aMacroDto : aMacrosList) {
			if (aMacroDto.getMacroCode().equalsIgnoreCase(theNewMacroCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return Action Name of the Selected action
	 */
	@Override
	public String getSelectedCommandName() {
		// Reads the column 0 text of the selected available row and returns the trimmed part after
		// the first colon. For example, "Custom: Backup" gives "Backup". Rows without a colon, and
		// an empty selection, give null.
		int aSelectedRow = itsAvailableTable.getSelectedRow();
		if (aSelectedRow > -1) {
			String aSelectedName = (String) itsAvailableTable.getValueAt(itsAvailableTable.getSelectedRow(), 0);
			String[] aCommandNameValue = aSelectedName.split(":");
			if (aCommandNameValue.length > 1) {
				return aCommandNameValue[1].trim();
			}
		}
		return null;
	}

	/**
	 * Delete OS Command Name from available OsCommand Name
	 * 
	 * @param theOsCommandName
	 */
	@Override
	public void removeOsCommand(String theOsCommandName) {
		// Unlike deleteOSCommand, this removes the command from MacroManager and from the
		// available table only; right-hand rows using it stay.
		String commandType = MacroManager.getInstance().getCustomCommandType(theOsCommandName);
		MacroManager.getInstance().deleteOsCommand(MacroManager.getInstance().getCodeByName(theOsCommandName),
				theOsCommandName);
		itsAvailableActionTableModel.removeAvailableOsCommand(commandType,
				MacroManager.getInstance().getCodeByName(theOsCommandName));
	}

	/**
	 * Save New OsCommand in available table
	 * 
	 * @param theOSCommand
	 */
	@Override
	public void saveNewOsCommand(MacroCustomCommand theOSCommand) {
		// After the command is stored and its row added, the current search text is applied again
		// so the table keeps matching the filter. As a side effect both custom buttons are turned
		// off.
		MacroManager.getInstance().saveOsCommand(theOSCommand);
		itsAvailableActionTableModel.addNewOsCommand(theOSCommand.getKey().getCommandName(),
				theOSCommand.getCommandType());
		refreshSearchAction();
	}

	/**
	 * When some data is typed in the search text field the available action
	 * should be refreshed with the updated data
	 */
	private void refreshSearchAction() {
		// Blank or whitespace-only text reloads the full list. Both custom buttons are disabled
		// after every refresh and come back only through a new selection event.
		try {
			String aTypedValue = itsSearchTextField.getText().trim();
			if (!StringUtils.isNullOrEmpty(aTypedValue)) {
				itsAvailableActionTableModel.searchByCommandName(aTypedValue);
			} else {
				itsAvailableActionTableModel.reloadDefaultValues();
			}
			itsOSActionDelete.setEnabled(false);
			itsOSActionEdit.setEnabled(false);
		} catch (Exception theException) {
			itsLogger.error(
					"Exception while Performing the Search Pattern Key Event to Search the Action from Available Action Table of Macro Editor Dialog"
							+ theException.getMessage());
		}
	}

	/**
	 * To Handle the OSActionEditDialog cancel and Save or Update the
	 * OsCommandName to available and selected Action Table Model instance
	 * 
	 * @param theOsCommandName
	 *            Available Table New OS Command Name
	 * @param theSelectedOsName
	 *            Selected Table New OS Command Name
	 */
	@Override
	public void addOrUpdateSelectionTable(String theOsCommandName, String theSelectedOsName, String commandType) {
		// An empty selected name appends a new row of the given command type. Otherwise the
		// right-hand rows are renamed from one name to the other.
		if (StringUtils.isNullOrEmpty(theSelectedOsName)) {
			itsSelectedActionTablemodel.addSelectionTableByType(theOsCommandName, commandType);
		} else {
			itsSelectedActionTablemodel.updateSelectionTable(theOsCommandName, theSelectedOsName);
		}
	}

	/** Convert rules engine rule type to the server rule type. */
	private static com.zennerel.pacs.services.Type toServerType(Rule.Type theType) {
		// Maps by enum constant name, so both enums must define the same names; a null type stays
		// null.
		return theType == null ? null : com.zennerel.pacs.services.Type.valueOf(theType.name());
	}

	@Override
	public String getSelectedMacroName() {
		return itsSelectedMacroName;
	}
}
