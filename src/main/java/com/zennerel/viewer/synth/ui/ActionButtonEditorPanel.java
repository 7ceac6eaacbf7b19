package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Component for customizing toolbar buttons.
 * 
 * It holds 2 tables,
 * 1) Available actions 
 * 2) Selected actions 
 * which store the list of available commands and the selected commands.
 * 
 * Classes extending Action Button Editor Panel supply the header panel
 * and the viewport panel.
 **/
public abstract class ActionButtonEditorPanel extends JPanel {

	/** Serial version 	 */
	private static final long serialVersionUID = 1L;

	/** Logger instance to execute the log4j methods. */
	protected static final Logger itsLogger = Logger.getLogger(ActionButtonEditorPanel.class);

	/** Table which holds the list of Available Actions assigned to the selected Viewport */
	protected JDataTable itsAvailableToolBarItemTable;

	/** Table which holds the list of Selected Actions assigned to the selected Viewport */
	private JDataTable itsSelectedToolBarItemTable;

	/** Table Model which holds the list of Selected Actions assigned to the selected Viewport */
	private SelectedToolBarItemTableModel itsSelectedToolBarItemTableModel;

	/** Table Model which holds the list of Available Actions assigned to the selected Viewport */
	private AvailableToolBarItemTableModel itsAvailableToolBarItemTableModel;

	/** Mouse Listener for selected and available action Table */
	private MouseClickActionButtonListener itsMouseClickHandler = new MouseClickActionButtonListener();

	/** Action Button name search Text Field */
	private JTextField itsNameSearchTextField;

	/** Edit action,Add Action,Remove Action,Move Up Action,Move Down Action used in 
	 * Available Action Table and Selected Action Table Container */
	private ContainerButton itsEditAction, itsAddAction, itsRemoveAction, itsMoveUpAction, itsMoveDownAction;

	/** Action name constants */
	private static final String ADD_ACTION = "Add Actions";

	private static final String EDIT_ACTION = "Edit";

	private static final String ADD_ACTION_ICON_NAME = "greatarrow.png";

	private static final String EDIT_ACTION_ICON_NAME = "newedit.png";

	/** Action name & Action icon used in Selected Action Table Container */
	private static final String REMOVE_ACTION = "Remove Actions";

	private static final String REMOVE_ACTION_ICON_NAME = "minus.png";

	private static final String MOVE_UP_ACTION = "Move Up";

	private static final String MOVE_UP_ICON_NAME = "upArrow.png";

	private static final String MOVE_DOWN_ACTION = "Move Down";

	private static final String MOVE_DOWN_ICON_NAME = "downArrow.png";

	private static final String[] SELECTED_ACTIONS_COLUMNN_NAME = { " Selected Actions" };

	/** Default isSaveableflag **/
	private boolean isSaveable = false;

	/**
	 * The base class reports no selected viewport.
	 */
	public String getSelectedViewport() {
		return null;
	}

	/**
	 * Gets the name of the tab in designer to be shown
	 */
	protected abstract String getTitle();

	/**
	 * Gets the header panel of the component. Classes extending ActionButtonEditorPanel must implement this method
	 * 
	 * @return
	 */
	protected abstract JPanel getHeaderPanel();

	/**
	 * Gets the viewport part the component. Classes extending ActionButtonEditorPanel must implement this method
	 * 
	 * @return
	 */
	protected abstract JPanel getViewportJPanel();

	/**
	 * Gets the list of selected toolbar actions for the selected viewport
	 * 
	 * @param theViewPortKey
	 * @return
	 */
	public abstract List<ToolBarButtonItem> getSelectedActionsList(String theViewPortKey);

	/**
	 * Gets the list of available toolbar actions for the selected viewport
	 * 
	 * @param theViewPortKey
	 * @return
	 */
	public abstract List<ToolBarButtonItem> getAvailableActionsList(String theViewPortKey);

	/** Default Image Icon Size */
	private static final int DEFAULT_ICON_SIZE = 20;

	/**
	 * This method provides the main panel for the component to be added to dialog
	 **/

	@SuppressWarnings("deprecation")
	protected void initUI() {

		try {

			// Layout: the viewport panel sits at column 0, row 0 and the header spans rows 0 and 1
			// in column 1. The search box is at column 0, row 1, and both tables share row 2 and
			// take all extra space. The abstract panel getters are called here, so subclasses must
			// be able to build them before initUI runs. Any failure is logged and the panel is
			// left partly built.
			this.setLayout(new GridBagLayout());
			JPanel aBodyPanel = new JPanel();
			GridBagLayout aJPanelLayout = new GridBagLayout();
			aBodyPanel.setLayout(aJPanelLayout);

			aBodyPanel.add(
					getViewportJPanel(),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

			aBodyPanel.add(
					getHeaderPanel(),
					new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

			itsNameSearchTextField = new JTextField();
			aBodyPanel.add(itsNameSearchTextField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			itsNameSearchTextField.setPreferredSize(new Dimension(225, 25));
			itsNameSearchTextField.addKeyListener(new SearchPatternKeyListener());

			aBodyPanel.add(
					getAvailableTable(),
					new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 0), 0, 0));

			aBodyPanel.add(
					addSelectedActionTable(),
					new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 0), 0, 0));

			this.add(aBodyPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		} catch (Exception theException) {
			itsLogger.error("Exception while Initializing the UI in Action Buttons Panel ", theException);
		}

	}

	/**
	 * Initializing the Available Action Container which will contain the
	 * list of available Actions in the Action Button Panel
	 **/
	@SuppressWarnings("deprecation")
	private DataTableContainer getAvailableTable() {

		// Both tables start with the "2D Window" actions. Subclasses switch viewports through
		// refreshActionTables, refreshAvailableActionTables and refreshEditorPanel.
		itsAvailableToolBarItemTableModel = new AvailableToolBarItemTableModel(getAvailableActionsList("2D Window"));
		itsAvailableToolBarItemTable = new JDataTable(itsAvailableToolBarItemTableModel);

		// Rows are 40 pixels high to fit the 20-pixel icons with their text.
		itsAvailableToolBarItemTable.setRowHeight(40);
		itsAvailableToolBarItemTable.setDefaultRenderer(ToolBarButtonItem.class, new ActionTableCellRenderer());
		itsAvailableToolBarItemTable.addMouseListener(itsMouseClickHandler);

		DataTableContainer aDataTableContainer = createDataTableContainer(itsAvailableToolBarItemTable, 2);

		// Create edit action and set disabled state for it
		itsEditAction = new ContainerButton(EDIT_ACTION, EDIT_ACTION_ICON_NAME);
		// Each button stays disabled until updateAvailablePanelControls sees a selection.
		itsEditAction.setEnabled(false);
		aDataTableContainer.addAction(itsEditAction);

		// Create add action and set disabled state for it
		itsAddAction = new ContainerButton(ADD_ACTION, ADD_ACTION_ICON_NAME);
		itsAddAction.setEnabled(false);
		aDataTableContainer.addAction(itsAddAction);

		return aDataTableContainer;

	}

	/**
	 * Initializing the Actions Container which will contain the list of
	 * available Actions to be selected in the Action Button Panel
	 **/
	@SuppressWarnings("deprecation")
	private DataTableContainer addSelectedActionTable() {

		itsSelectedToolBarItemTableModel = new SelectedToolBarItemTableModel(SELECTED_ACTIONS_COLUMNN_NAME,
				getSelectedActionsList("2D Window"));
		itsSelectedToolBarItemTable = new JDataTable(itsSelectedToolBarItemTableModel);

		itsSelectedToolBarItemTable.setRowHeight(40);
		itsSelectedToolBarItemTable.setDefaultRenderer(ToolBarButtonItem.class, new ActionTableCellRenderer());
		itsSelectedToolBarItemTable.addMouseListener(itsMouseClickHandler);

		DataTableContainer aDataTableContainer = createDataTableContainer(itsSelectedToolBarItemTable, 0);

		// Create remove action and set disabled state for it
		itsRemoveAction = new ContainerButton(REMOVE_ACTION, REMOVE_ACTION_ICON_NAME);
		// These buttons stay disabled until updateSelectedPanelControls sees a selection.
		itsRemoveAction.setEnabled(false);
		aDataTableContainer.addAction(itsRemoveAction);

		// Create move up action and set disabled state for it
		itsMoveUpAction = new ContainerButton(MOVE_UP_ACTION, MOVE_UP_ICON_NAME);
		itsMoveUpAction.setEnabled(false);
		aDataTableContainer.addAction(itsMoveUpAction);

		// Create move down action and set disabled state for it
		itsMoveDownAction = new ContainerButton(MOVE_DOWN_ACTION, MOVE_DOWN_ICON_NAME);
		itsMoveDownAction.setEnabled(false);
		aDataTableContainer.addAction(itsMoveDownAction);

		return aDataTableContainer;

	}

	/**
	 * Wraps the given table in a data table container with single row
	 * selection
	 **/
	@SuppressWarnings("deprecation")
	private DataTableContainer createDataTableContainer(JDataTable theActionTable, int theAlignPosition) {

		DataTableContainer aAllActionDataTableContainer = new DataTableContainer(theAlignPosition);

		try {
			aAllActionDataTableContainer.setDataTable(theActionTable);
			// Mode 0 is ListSelectionModel.SINGLE_SELECTION, so getSelectedRow always names the
			// only selected row.
			theActionTable.setSelectionMode(0);
			aAllActionDataTableContainer.setPreferredSize(new Dimension(270, 382));
		} catch (Exception theException) {
			itsLogger.error("Error while create table container.");
		}

		return aAllActionDataTableContainer;

	}

	/**
	 * This is the Custom cell renderer for Available Action Table and Selected
	 * Action Table
	 **/
	private class ActionTableCellRenderer extends DefaultTableCellRenderer {

		/** Serial version Identifier */
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean isSelected,
				boolean hasFocus, int aRow, int aColumn) {

			try {

				// The item is read from the model instead of from theValue. A cell that does not
				// hold a ToolBarButtonItem fails the cast and is drawn as an empty label.
				ToolBarButtonItem anActionIcon = (ToolBarButtonItem) theTable.getModel().getValueAt(aRow, aColumn);
				// The super call sets the colours for selection and focus. It returns this
				// renderer, so the icon, text and tooltip set below land on the returned
				// component.
				Component aComponent = super.getTableCellRendererComponent(theTable, theValue, isSelected, hasFocus,
						aRow, aColumn);

				Map<IconState, Icon> anIconMap = ActionButtonManager.getInstance().getDefaultIconList(
						anActionIcon.getCommandCode(), DEFAULT_ICON_SIZE);

				if (anIconMap != null) {

					Icon anIcon = anIconMap.get(IconState.NORMAL);
					this.setIcon(anIcon);
				}

				this.setText(anActionIcon.getCommandName());

				this.setToolTipText(ActionButtonManager.getInstance().getSeparatorDescription(
						anActionIcon.getToolBarName()));

				return aComponent;
			} catch (Exception theException) {
				itsLogger.error("Error while cell rendering component ", theException);
				return new JLabel("");
			}
		}
	}

	/**
	 * This is the Container Action Class for Available Action Table and
	 * Selected Action Table
	 **/
	private class ContainerButton extends AbstractAction {

		/** Serial version id */
		private static final long serialVersionUID = 1L;

		private ContainerButton(String theButtonName, String theIconName) {

			ImageIcon image = ImageLoader.getImageIcon(theIconName);
			this.putValue(Action.NAME, theButtonName);
			this.putValue(Action.SMALL_ICON, image);
			this.putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
		}

		public void actionPerformed(ActionEvent theEvent) {
			String aActionName = theEvent.getActionCommand();

			// Dispatch compares the event's action command with the name constants, ignoring case.
			// Each constant must therefore stay distinct ignoring case, or one button would run
			// another's handler.
			if (aActionName.equalsIgnoreCase(ADD_ACTION)) {

				addToVisibleTable();
			} else if (aActionName.equalsIgnoreCase(EDIT_ACTION)) {

				editAction();
			} else if (aActionName.equalsIgnoreCase(REMOVE_ACTION)) {

				removeFromSelectionActions();
			} else if (aActionName.equalsIgnoreCase(MOVE_UP_ACTION)) {

				// false moves the item up and true moves it down.
				moveToolBarItem(false);
			} else if (aActionName.equalsIgnoreCase(MOVE_DOWN_ACTION)) {

				moveToolBarItem(true);
			}
		}
	}

	/**
	 * This method performs the Move row in Selected Action Table
	 * 
	 * @param theIsDown
	 **/
	private void moveToolBarItem(boolean theIsDown) {

		try {

			int aSelectedRow = itsSelectedToolBarItemTable.getSelectedRow();

			int aSwapIndex;
			if (aSelectedRow > -1) {

				int aSwapRowIndex = 0;

				if (theIsDown) {
					aSwapRowIndex = aSelectedRow + 1;
					// This scrolls one row past the target so the row after the moved item is also
					// in view. For example, moving row 4 down swaps it with row 5 and scrolls to
					// row 6.
					itsSelectedToolBarItemTable.scrollRectToVisible(itsSelectedToolBarItemTable.getCellRect(
							aSwapRowIndex + 1, 0, true));

				} else {

					// Moving up from row 0 leaves the target at 0, so the model is asked to swap
					// row 0 with itself. For example, row 3 moves to 2 and row 0 stays at 0.
					if (aSelectedRow != 0) {
						aSwapRowIndex = aSelectedRow - 1;
					}
					itsSelectedToolBarItemTable.scrollRectToVisible(itsSelectedToolBarItemTable.getCellRect(
							aSwapRowIndex - 1, 0, true));
				}

				// A result of -1 means no row was moved, so the panel stays unsaved and the
				// selection is not changed. Otherwise the returned row is reselected so the moved
				// item stays highlighted.
				if ((aSwapIndex = itsSelectedToolBarItemTableModel.swapToolbarItem(aSelectedRow, aSwapRowIndex)) != -1) {

					makeSaveable();
					itsSelectedToolBarItemTable.setRowSelectionInterval(aSwapIndex, aSwapIndex);
				}
			}
		} catch (Exception theException) {

			itsLogger.error("Exception while Performing Move Row function in Selected Action Table"
					+ theException.getMessage());
		}
	}

	/**
	 * This is the custom Mouse Listener Class for both Available Actions table
	 * & Selected Action Table
	 **/
	private class MouseClickActionButtonListener extends MouseAdapter {

		public void mouseClicked(MouseEvent theMouseEvent) {

			Object aSource = theMouseEvent.getSource();

			// The event source decides which table was clicked. A double click adds or removes the
			// row first, and the button states are refreshed afterwards so they match the new
			// selection and row count.
			if (aSource.equals(itsAvailableToolBarItemTable)) {

				if (theMouseEvent.getClickCount() > 1)
					addToVisibleTable();

				updateAvailablePanelControls();
			} else if (aSource.equals(itsSelectedToolBarItemTable)) {

				if (theMouseEvent.getClickCount() > 1)
					removeFromSelectionActions();

				updateSelectedPanelControls();
			}

		}
	}

	/**
	 * Removes the selected action from the selected actions table
	 */
	private void removeFromSelectionActions() {

		try {

			// getSelectedRow gives -1 when nothing is selected. Only a non-null removed item marks
			// the panel saveable.
			int aSelectedRow = itsSelectedToolBarItemTable.getSelectedRow();
			ToolBarButtonItem aRemovedCommand = itsSelectedToolBarItemTableModel
					.removeFromSelectionActions(aSelectedRow);

			if (aRemovedCommand != null) {

				makeSaveable();
			}
		} catch (Exception theException) {

			itsLogger.error("Exception while Performing the Add Action Event in Available Action Table of Action Buttons Panel"
					+ theException.getMessage());
		}

	}

	/**
	 * This method shows the selected Actions which has been added from
	 * Available Action Table Container onto Action Container
	 **/
	private void addToVisibleTable() {

		try {
			int aSelectedRow = itsAvailableToolBarItemTable.getSelectedRow();
			// A value of -1 means no row is selected, and nothing is added.
			if (aSelectedRow != -1) {
				ToolBarButtonItem aToolBarButtonItem = (ToolBarButtonItem) itsAvailableToolBarItemTableModel
						.getValueAt(aSelectedRow, 0);
				if (aToolBarButtonItem != null) {
					itsSelectedToolBarItemTableModel.selectToolBarButtonItem(aToolBarButtonItem);
					makeSaveable();
				}
			}

		} catch (Exception theException) {

			itsLogger.error("Exception while Performing the Add Action Event in Available Action Table of Action Buttons Panel"
					+ theException.getMessage());
		}
	}

	/** Panel which holds the Customize Action button panel */
	private CustomizeActionButtons itsCustomizeActionButtons = new CustomizeActionButtons(this);

	/**
	 * This method performs the Edit action of Action Buttons Panel
	 * by loading the selected available action into the Customize Action buttons UI
	 **/
	private void editAction() {

		try {
			int index = itsAvailableToolBarItemTable.getSelectedRow();
			if (index != -1) {
				ToolBarButtonItem aSelectedCommand = (ToolBarButtonItem) itsAvailableToolBarItemTable.getValueAt(
						itsAvailableToolBarItemTable.getSelectedRow(), 0);
				itsCustomizeActionButtons.loadUI(aSelectedCommand);
			} else {
				itsLogger.warn("No action item is selected");
			}
		} catch (Exception theException) {
			itsLogger.error("Exception while performing Action Event for Customize Action buttons ", theException);
		}
	}

	/**
	 * This Custom Key Listener for performing Search Pattern Action on the
	 * Table based on the Entered Pattern in Text Box
	 **/
	private class SearchPatternKeyListener extends KeyAdapter {

		/**
		 * Method which performs the Refreshing action based on Text Entered in
		 * Editable TextBox
		 **/
		public void keyReleased(KeyEvent theKeyEvent) {

			// This runs on every key release, including keys that do not change the text.
			// Filtering comes first because it can change what is selected, and the button states
			// depend on that.
			refreshSearchAction();
			updateAvailablePanelControls();
		}
	}

	/**
	 * Searches for the toolbar action based by the text typed in search type
	 * ahead box. If no text is typed, then the complete list of available
	 * actions is shown
	 */
	private void refreshSearchAction() {

		try {
			// Trimming means text that is only spaces reloads the full list instead of searching
			// for blanks.
			String aTypedValue = itsNameSearchTextField.getText().trim();
			if (!StringUtils.isNullOrEmpty(aTypedValue)) {
				itsAvailableToolBarItemTableModel.searchByCommandName(aTypedValue);
			} else {
				itsAvailableToolBarItemTableModel.reloadDefaultValues();
			}
		} catch (Exception theException) {

			itsLogger.error("Exception while Performing the Search Pattern Key Event to Search the Action from Available Action Table of Macro Editor Dialog"
					+ theException.getMessage());
		}

	}

	/**
	 * Used by extending classes to reset some panel controls everytime a different viewport is selected
	 * 
	 * @param theViewPortKey
	 */
	protected void refreshEditorPanel(String theViewPortKey) {

		// Clearing the text before refreshSearchAction makes the available table reload its full
		// list.
		this.itsNameSearchTextField.setText("");
		refreshSearchAction();
		updateAvailablePanelControls();
		updateSelectedPanelControls();
		// Both tables are disabled when the viewport's preference key is locked.
		this.itsAvailableToolBarItemTable.setEnabled(!isPreferenceReadOnly(theViewPortKey));
		this.itsSelectedToolBarItemTable.setEnabled(!isPreferenceReadOnly(theViewPortKey));

	}

	protected void updateAvailablePanelControls() {

		int aSelectedCount = itsAvailableToolBarItemTable.getSelectedRowCount();
		// Edit needs exactly one selected row, while Add needs at least one.
		itsEditAction.setEnabled(aSelectedCount == 1);
		itsAddAction.setEnabled(aSelectedCount > 0);
	}

	protected void updateSelectedPanelControls() {

		int aSelectedCount = itsSelectedToolBarItemTable.getSelectedRowCount();
		int rowCount = itsSelectedToolBarItemTable.getRowCount();
		itsRemoveAction.setEnabled(aSelectedCount > 0);
		// Moving needs a selection and at least two rows, since a single row has nowhere to go.
		itsMoveUpAction.setEnabled(aSelectedCount > 0 && rowCount > 1);
		itsMoveDownAction.setEnabled(aSelectedCount > 0 && rowCount > 1);
	}

	protected void refreshActionTables(List<ToolBarButtonItem> theSelectedToolBarButtonItems) {

		// The table is cleared first so the given list replaces the current rows instead of being
		// appended to them.
		itsSelectedToolBarItemTableModel.clearData();
		itsSelectedToolBarItemTableModel.addToolBarButtonItem(theSelectedToolBarButtonItems);
	}

	protected void refreshAvailableActionTables(List<ToolBarButtonItem> theAvailableToolBarButtonItems) {

		 itsAvailableToolBarItemTableModel.addToolBarButtonItems(theAvailableToolBarButtonItems);
	}

	/**
	 * Used to return the all toolbar commands from selected viewport
	 * @return
	 */
	public abstract String[] getViewportCommands();

	/**
	 * Used to return the default behaviors
	 */
	public String getDefaultBehaviour(String theKey) {
		// The base class gives an empty default behaviour for any key.
		return "";
	}

	public abstract String[] getToolBarNames();

	/**
	 * This method performs the necessary action if any icons for the
	 * toolbar buttons are changed.
	 * @param theIsIconUpdated 
	 */
	public void updateToolBarAction(boolean theIsIconUpdated) {

		if (theIsIconUpdated) {
			// updateUI reinstalls the UI delegates, which makes both tables repaint with the
			// changed icons.
			itsSelectedToolBarItemTable.updateUI();
			itsAvailableToolBarItemTable.updateUI();
		}
	}

	public boolean isSaveable() {

		return isSaveable;
	}

	/**
	 * This method makes the Action Button Panel as Saveable
	 **/
	protected void makeSaveable() {

		// Nothing in this class sets the flag back to false.
		isSaveable = true;
	}

	public abstract void setSelectedViewport(String theViewPortKey);

	public abstract void refreshViewport();

	protected static final String ALWAYS_SHOW_BUTTON = "Always Show Buttons";

	protected static final String NEVER_SHOW_BUTTON = "Never Show Buttons";

	protected static final String ONLY_WHEN_SELECTED = "Only When Selected";

	/** This method merges the available Action list with the other viewer Controls Commands **/
	public List<ToolBarButtonItem> getAvailableActionsListWithOtherViewerCommands(
			List<ToolBarButtonItem> theAvailableToolBarActionCommands, boolean theShowAllMacros) {
		List<ToolBarButtonItem> availableToolBarActionCommands = new ArrayList<ToolBarButtonItem>();
		List<ToolBarButtonItem> otherViewerCommands = ActionButtonManager.getInstance().getOtherAvailableCommands(
				theShowAllMacros);
		availableToolBarActionCommands.addAll(theAvailableToolBarActionCommands);
		// Inserting at size() appends, so the viewport's own actions come first and the other
		// viewer commands follow. The result is a new list and the caller's list is left
		// unchanged.
		availableToolBarActionCommands.addAll(availableToolBarActionCommands.size(), otherViewerCommands);
		return availableToolBarActionCommands;
	}

	private HashMap<String, PreferenceDto> mTemplateSettings = null;

	private HashMap<String, PreferenceDto> mModifiedSettings = null;

	public ActionButtonEditorPanel(HashMap<String, PreferenceDto> theModifiedSettings,
			HashMap<String, PreferenceDto> theTemplateSettings) {
		// Field initializers, including the CustomizeActionButtons built with this panel, have
		// already run when these two maps are assigned, so anything that panel reads during its
		// own construction sees both maps as null.
		this.mTemplateSettings = theTemplateSettings;
		this.mModifiedSettings = theModifiedSettings;
	}

	/**
	 * This method gives the preferenceLock status for the specific preference
	 * key
	 * 
	 * @param theKey
	 * @return
	 */
	public boolean isPreferenceReadOnly(String theKey) {
		// When editing a template, a key is read-only only if its template entry is final, and a
		// missing key counts as editable. Without a template, the current user's lock state comes
		// from PreferenceManager.
		if (mTemplateSettings != null) {
			if (mTemplateSettings.get(theKey) != null)
				return mTemplateSettings.get(theKey).isFinal();
			else
				return false;
		} else {
			return PreferenceManager.getInstance().isPreferenceReadOnly(theKey);
		}
	}

	public abstract String getDefaultBehaviour();
	
	public boolean isCurrentUserPreferenceBeingEdited(){
		// A null template map means the current user's own preferences are being edited.
		return (mTemplateSettings == null);
	}
	
	public String getCurrentPreference(String theKey, String theDefVal) {
		String currPref = theDefVal;
		if (!isCurrentUserPreferenceBeingEdited()) {
			// In a template, a key with no entry falls back to theDefVal.
			if (mTemplateSettings.containsKey(theKey)) {
				currPref = mTemplateSettings.get(theKey).getValue();
			}
		} else {
			currPref = PreferenceManager.getInstance().getPreference(theKey,
					theDefVal);
		}
		return currPref;
	}
	
	
	/**
	 * Gets a toolbar preference as a ToolBar object
	 * 
	 * @param theKey
	 * @param theDefaultValue
	 * @return
	 */
	public ToolBar getPreferenceAsToolBar(String theKey, String theDefaultValue) {
		ToolBar aBar = null;
		String aPreferenceValue = this.getCurrentPreference(theKey, theDefaultValue);
		// A null or empty value gives a null ToolBar. A parse failure is logged and also gives
		// null, so callers must handle null.
		if (!StringUtils.isNullOrEmpty(aPreferenceValue)) {
			try {
				aBar = ToolBar.fromString(aPreferenceValue, theKey);
			} catch (Exception theException) {
				itsLogger.warn("Exception parsing preference " + theKey + " as ToolBar. Preference value: "
						+ aPreferenceValue, theException);
			}
		}
		return aBar;
	}
	
	/**
	 * Updates a preference with a new set of customization settings for a toolbar.
	 * 
	 * @param theKey
	 * @param theValue
	 */
	public void updatePreference(String theKey, String theValue) {
		if (mModifiedSettings != null) {
			PreferenceDto prefDto = new PreferenceDto();
			prefDto.setId(theKey);
			prefDto.setValue(theValue);
			mModifiedSettings.put(theKey, prefDto);
			// This branch expects the template map to be non-null whenever the modified map is.
			// The new entry goes into both maps so that a later getCurrentPreference, which reads
			// from the template map, returns the value just written.
			mTemplateSettings.put(theKey, prefDto);
		} else {
			PreferenceManager.getInstance().setPreference(theKey,
					theValue);
		}
	}

}
