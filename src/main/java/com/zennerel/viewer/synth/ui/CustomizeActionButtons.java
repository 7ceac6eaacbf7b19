/*
 * A Swing dialog that edits one toolbar action button: its description, tooltip, gap flags,
 * modalities and icon. The constructor builds every widget once through initGUI, which in turn
 * builds the modality list. loadUI must then be called for each button. It resolves the
 * ToolBarActionItem and the toolbar name into fields, fills the widgets and shows the dialog. Ok
 * copies the widgets back into that same item, writes it into the toolbar preference and
 * ActionButtonManager, and tells the owning ActionButtonEditorPanel. Cancel only disposes the
 * dialog.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.client.worklist.display.CheckBoxList;
import com.torvodor.client.worklist.display.CheckBoxListModel;
import com.torvodor.client.worklist.display.ModalityCheckBoxList;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Dialog for customizing a toolbar action button (description, tooltip, modalities, gaps and icon).
 */
public class CustomizeActionButtons extends SynthDialog {

	/**
	 * Its List.toString() form, without the brackets, is the fallback value when the server modality property is not set.
	 */
	private static final List<String> DEFAULT_MODALITIES = Arrays.asList("AU",
				"BI", "CD", "CR",
				"CT", "DD", "DG",
				"DX", "ECG", "ES",
				"GM", "HC", "IO",
				"LS", "MG", "MR",
				"NM", "OT", "PR",
				"PT", "PX", "RF",
				"RG", "RTDOSE",
				"RTIMAGE", "RTPLAN",
				"RTRECORD", "RTSTRUCT",
				"SM", "ST", "TG",
				"US", "XA", "XC");

	private static final long serialVersionUID = 1L;
	private static final String TITLE = "Customize Action Button";
	/**
	 * Passed to the ModalityCheckBoxList constructor as its item-count argument.
	 */
	private static final int DEFAULT_NUMBER_OF_ITEMS = 8;
	/**
	 * Server property key for the modality list; its value is split on spaces and commas in
	 * loadModalityCheckBoxList.
	 */
	private static final String PROPERTY_NAME = "Torvodor.RealTimeStudyList.Modalities";

	private JButton itsCancelButton;
	private JButton itsOkButton;
	private JTextField itsDescriptionTextField;
	private JTextField itsToolTipTextField;
	private JTextField itsToolCommandTextField;
	private ActionButtonEditorPanel itsActionButtonEditorPanel;
	private ModalityCheckBoxList itsModalityCheckBoxList;
	private JCheckBox itsSeperatorBeforeCheckbox;
	private JCheckBox itsSeperatorAfterCheckBox;
	/**
	 * Stays null until loadUI runs, and saveEditUserInterfaceValues dereferences it, so Ok must
	 * not be reachable before loadUI.
	 */
	private ToolBarActionItem itsToolBarActionItem = null;
	private ActionButtonIconsList itsActionButtonsIconsList;
	/**
	 * Set in loadUI and used on Ok both to read the toolbar preference and to write the updated
	 * one back.
	 */
	private String itsToolBarName;
	private static Logger itsLogger = Logger.getLogger(CustomizeActionButtons.class);
	
	

	/**
	 * Constructor : stores the editor panel and builds the dialog UI
	 * @param theActionButtonEditorPanel - the owning action button editor panel
	 */
	public CustomizeActionButtons(
			ActionButtonEditorPanel theActionButtonEditorPanel) {
		itsActionButtonEditorPanel = theActionButtonEditorPanel;
		// All widget fields are created here; if initGUI fails, the exception is only logged and
		// later calls on those fields would fail.
		initGUI();
	}

	/**
	 * Load the Action Button Dialog UI with the selected toolbar button details
	 * @param theToolBarWindowItem - ToolBar Action Items
	 */
	public void loadUI(ToolBarButtonItem theToolBarWindowItem) {
		itsToolBarName = theToolBarWindowItem.getToolBarName();
		
		// An action already registered under this command code is edited; only when the lookup
		// returns null is a default item built below.
		itsToolBarActionItem = ActionButtonManager.getInstance()
					.getToolBarAction(theToolBarWindowItem.getCommandCode());
		

		if (itsToolBarActionItem == null) {
			itsToolBarActionItem = new ToolBarActionItem(
						theToolBarWindowItem.getCommandCode(),
						theToolBarWindowItem.getToolBarName());
			itsToolBarActionItem
						.setCommandName(theToolBarWindowItem.getCommandName());
			// A new item starts with the modality value "Any" until the user picks modalities.
			itsToolBarActionItem .setModalities("Any");
			String aCommandName = theToolBarWindowItem.getCommandName();
			
			// For "Macro: Backup" the split on ":" gives "Macro" and " Backup", and the trimmed
			// "Backup" becomes name, description and tooltip. For "Macro: a:b" only "a" is kept.
			if(!StringUtils.isNullOrEmpty(aCommandName) && aCommandName.contains("Macro: ")) {
				
				String[] aCommandNames = aCommandName.split(":");
				if(aCommandNames.length > 1){
					
					aCommandName = aCommandNames[1].trim();
				}
				
				itsToolBarActionItem  .setCommandName(aCommandName);
				itsToolBarActionItem.setDescription(aCommandName);
				itsToolBarActionItem.setToolTip(aCommandName);
				itsToolBarActionItem.setIconName("Macro");
			} else {
				
				itsToolBarActionItem.setDescription(aCommandName);
				itsToolBarActionItem.setToolTip(aCommandName);
				itsToolBarActionItem.setIconName("Help");
			}
			
			
		}
				// The title shows the raw command name, including any "Macro: " prefix.
				setTitle(TITLE
				+ " - \""
				+ theToolBarWindowItem.getCommandName()
				+ "\"");
		// Must run after the item is resolved above, because every widget value is read from
		// itsToolBarActionItem.
		loadValues(theToolBarWindowItem.getCommandCode());
		// Gets the raw command name, so the macro test there uses startsWith rather than the
		// contains test above.
		modifiedFieldStatus(theToolBarWindowItem.getCommandName());
		setVisible(true);
	}

	/**
	 * Load the tool bar action item values into the dialog fields
	 * @param theCommandCode - command code
	 */
	private void loadValues(String theCommandCode) {
		// Copies each item property into its widget; the icon list is initialised from the command
		// code and the item's current icon name.
		itsDescriptionTextField.setText(itsToolBarActionItem.getDescription());
		itsToolTipTextField.setText(itsToolBarActionItem.getToolTip());
		itsToolCommandTextField.setText(itsToolBarActionItem.getCommandCode());
		itsSeperatorBeforeCheckbox.setSelected(itsToolBarActionItem.getGapBeforeCommand());
		itsSeperatorAfterCheckBox.setSelected(itsToolBarActionItem.getGapAfterCommand());
		itsModalityCheckBoxList.refreshItemsInList(itsToolBarActionItem.getModalitiesList());
		itsActionButtonsIconsList.initializaData(theCommandCode,
					itsToolBarActionItem.getIconName());
	}
	
	/**
	 * Enabling the Description text field and icon selection for Macro, and setting the focus
	 */
	private void modifiedFieldStatus(String theCommandName)
	{
	       // Kept so the selection can be restored at the end, after the selection-interval change
	       // below.
	       int selectedIndex = itsActionButtonsIconsList.getSelectedIndex();
		boolean isCustomCommand = theCommandName.startsWith("Macro: ");
		itsDescriptionTextField.setEditable(isCustomCommand);
		if (isCustomCommand) {
			// Macro commands get the range from 0 to the model size and a focusable list, and
			// focus goes to the now-editable description. Other commands get -1, -1, and focus
			// goes to the tooltip.
			itsActionButtonsIconsList.setSelectionIntervals(0,
						 itsActionButtonsIconsList.getModel().getSize());
			itsActionButtonsIconsList .setFocusable(true);
			itsDescriptionTextField.requestFocus();
		} else {
			itsActionButtonsIconsList.setSelectionIntervals(-1, -1);
			itsActionButtonsIconsList.setFocusable(false);
			itsToolTipTextField.requestFocus();
		}
		itsActionButtonsIconsList.setSelectedIndex(selectedIndex);

	}



	/**
	 * To load all the UI components needed for the action button dialog
	 */
	private void initGUI() {
		// Any exception here is logged by message only, leaving the dialog partly built.
		try {
			
			ActionClickHandler aClickHandler = new ActionClickHandler();
			setResizable(false);

			GridBagLayout aMainLayout = new GridBagLayout();
			setLayout(aMainLayout);
			/* Adding Sub-Main Panel to the CustomizeActionButtons dialog **/
			JPanel aSubMainPanel = new JPanel();
			GridBagLayout jPanel1Layout = new GridBagLayout();
			// The dialog grid has three rows: row 0 holds this field panel, row 1 the icon scroll
			// pane and row 2 the Ok/Cancel panel.
			add(aSubMainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 5), 0, 0));
			aSubMainPanel.setLayout(jPanel1Layout);
			aSubMainPanel.setAutoscrolls(true);

			/** Start - To add and initialize UI elements  **/
			JLabel aDescriptionLabel = new JLabel("Description");
			// Inside the panel, column 0 holds the labels and column 1 the inputs. Rows 0 to 2 are
			// the text fields, row 3 is the modality list, and rows 6 and 7 are the gap check
			// boxes.
			aSubMainPanel.add(aDescriptionLabel, new GridBagConstraints(0, 0,
						1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5), 0, 0));

			JLabel aToolTipLabel = new JLabel("ToolTip");
			aSubMainPanel.add(aToolTipLabel, new GridBagConstraints(0, 1, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));

			JLabel aToolCommandLabel = new JLabel("Tool Command");
			aSubMainPanel.add(aToolCommandLabel, new GridBagConstraints(0, 2,
						1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));

			itsDescriptionTextField = new JTextField();
			aSubMainPanel.add(itsDescriptionTextField,
						new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
												5, 0, 5, 5), 0, 0));

			itsToolTipTextField = new JTextField();
			aSubMainPanel.add(itsToolTipTextField,
						new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
												0, 0, 5, 5), 0, 0));

			itsToolCommandTextField = new JTextField();
			// The command code is the key the item is stored under, so it is shown read-only.
			itsToolCommandTextField.setEditable(false);
			aSubMainPanel.add(itsToolCommandTextField,
						new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
												0, 0, 5, 5), 0, 0));
			// This 450-pixel preferred width sets the width of input column 1.
			itsToolCommandTextField.setPreferredSize(new Dimension(450, 20));

			JPanel aCheckBoxJPanel = new JPanel();
			// Must run before the next line, which adds the field this method assigns; if it
			// failed, that field is null.
			loadModalityCheckBoxList();
			aCheckBoxJPanel.add(itsModalityCheckBoxList);
			aSubMainPanel.add(aCheckBoxJPanel,
						new GridBagConstraints(1, 3, 1, 1, 0, 0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));

			JLabel aGapLabel = new JLabel("GAP(s)");
			// A gridheight of 2 lets the single label span both gap check box rows.
			aSubMainPanel.add(aGapLabel, new GridBagConstraints(0, 6, 1, 2,
						1.0, 1.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

			itsSeperatorBeforeCheckbox = new JCheckBox();
			aSubMainPanel.add(itsSeperatorBeforeCheckbox,
						new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
												0, 0, 5, 0), 0, 0));
			itsSeperatorBeforeCheckbox.setText("Add a GAP for the App toolbar before this item");

			itsSeperatorAfterCheckBox = new JCheckBox();
			aSubMainPanel.add(itsSeperatorAfterCheckBox,
						new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
												0, 0, 5, 0), 0, 0));
			itsSeperatorAfterCheckBox.setText("Add a GAP for the App toolbar after this item");

			itsActionButtonsIconsList = new ActionButtonIconsList();
			JScrollPane aIconButtonScrollPane = new JScrollPane(
						itsActionButtonsIconsList);
			aIconButtonScrollPane
						.setPreferredSize(new Dimension(350, 260));
			// A weighty of 1.0 gives the icon pane any extra vertical space of the dialog.
			add(aIconButtonScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
						1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 5, 0, 5), 0, 0));
			Border aborder = BorderFactory
						.createLineBorder(Color.GRAY, 1);
			aIconButtonScrollPane.setBorder(BorderFactory.createTitledBorder(
						aborder, "Icons"));

			/** Adds Ok and Cancel buttons to CustomizeActionButtons dialog **/
			JPanel aButtonPanel = new JPanel();
			GridBagLayout jPanel3Layout = new GridBagLayout();
			// A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the button
			// panel takes the rest of its row and column.
			add(aButtonPanel,
						new GridBagConstraints(0, 2, 0, 0, 0.0, 0.0,
									GridBagConstraints.EAST,
									GridBagConstraints.NONE, new Insets(
												10, 0, 0, 0), 0, 0));
			aButtonPanel.setLayout(jPanel3Layout);

			itsOkButton = WidgetFactory.getInstance()
						.getJButton("Ok");
			aButtonPanel.add(itsOkButton, new GridBagConstraints(2, 0, 0, 0,
						0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(0, 0, 5, 100),
						0, 0));
			// One handler serves both buttons and tells them apart by event source.
			itsOkButton.addActionListener(aClickHandler);

			itsCancelButton = WidgetFactory.getInstance()
						.getJButton("Cancel");
			aButtonPanel.add(itsCancelButton, new GridBagConstraints(3, 0, 1,
						1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(0, 0, 5, 20), 0,
						0));
			itsCancelButton.addActionListener(aClickHandler);
			/** End - To add and initialize UI elements  **/
			pack();
		} catch (Exception theException) {
			itsLogger
						.error("Exception while Initializing the UI in Edit User Interface Action Button Dialog"
									+ theException.getMessage());
		}
	}

	/**
	 * Initiate Modality CheckBox List
	 */
	private void loadModalityCheckBoxList() {
		try {
			List<String> aDefaultModalityValues = null;
			List<String> aListFromUserPreference = null;
			// List.toString gives "[AU, BI, ...]"; removing the brackets leaves "AU, BI, ...", the
			// fallback passed to the server-property lookup.
			String aDefaultModalityAsString = DEFAULT_MODALITIES.toString().replaceAll("[\\[\\]]", "");

			String aServerProperty = PreferenceManager.getInstance()
					.getServerConfiguration().getTorvodorServerProperty(
							PROPERTY_NAME, aDefaultModalityAsString);

			if (!StringUtils.isNullOrEmpty(aServerProperty)) {
				// The pattern treats any run of spaces and commas as one separator, so "AU, BI"
				// yields AU and BI. A leading separator, as in ", AU", yields an empty first
				// entry.
				String[] aProperty = aServerProperty.split("[ ,]+");
				// Copied into an ArrayList to get a resizable list, unlike the fixed-size
				// Arrays.asList view used for the second list.
				aDefaultModalityValues = new ArrayList<String>(Arrays
						.asList(aProperty));
				aListFromUserPreference = Arrays.asList(aProperty);
			}

			// A stored user preference replaces the server list as the second list; without one,
			// both lists come from the same server array.
			String[] aDefaultModalities = PreferenceManager.getInstance()
					.getPreferenceAsArray("EditUserInterfaceModalityList");
			if (aDefaultModalities != null) {
				 aListFromUserPreference = new Vector<String>(Arrays
						.asList(aDefaultModalities));
			}

			// If the server property is empty and no preference exists, both list arguments are
			// null.
			itsModalityCheckBoxList = new ModalityCheckBoxList(
						aDefaultModalityValues, aListFromUserPreference,
						new ArrayList<String>(), DEFAULT_NUMBER_OF_ITEMS,
						CheckBoxList.PreferenceState.EDITUSERINTERFACE);
		} catch (Exception theException) {
			itsLogger.error("Exception while Constructing the Modality Check Box List"
								+ theException.getMessage());
		}
	}
	/**
	 * Handler for Ok and Cancel click in Customize Action Dialog
	 */
	private class ActionClickHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				Object source = e.getSource();
				if (source.equals(itsOkButton)) {
					saveEditUserInterfaceValues();
				} 
				else if (source.equals(itsCancelButton)) {
					// Cancel disposes without copying widget values into the item, so nothing is
					// saved.
					CustomizeActionButtons.this.dispose();
				}

			} catch (Exception theException) {
				itsLogger.error("Exception while performing Action Event in Edit User Interface Dialog"
									+ theException.getMessage());
			}
		}

		/**
		 * Save the constructed action item to action button manager map 
		 * and Update the preference values
		 */
		private void saveEditUserInterfaceValues() 
		{
			// Becomes true only if a different icon is chosen; it is passed to the editor panel at
			// the end.
			boolean isIconUpdate = false;	
			itsToolBarActionItem.setDescription(itsDescriptionTextField.getText());
			itsToolBarActionItem.setToolTip(itsToolTipTextField.getText());
			itsToolBarActionItem.setGapAfterCommand(itsSeperatorAfterCheckBox.isSelected());
			itsToolBarActionItem.setGapBeforeCommand(itsSeperatorBeforeCheckbox.isSelected());
			List<String> aSelectedModalityList = new ArrayList<String>();
			
			CheckBoxListModel aListModel = itsModalityCheckBoxList.getListModel();
			// Collects the text of each ticked check box in model order; with none ticked, the
			// item gets an empty modality list.
			for(int aIndex =0; aIndex < aListModel.size(); aIndex++)
			{
				JCheckBox aModalityCheckBox = (JCheckBox)aListModel.getElementAt(aIndex);
				if(aModalityCheckBox.isSelected())
				{
					aSelectedModalityList.add(aModalityCheckBox.getText());
				}
			}
			itsToolBarActionItem.setModalitiesList(aSelectedModalityList);
			
			// An index of -1 means no icon is selected, and the item keeps its current icon name.
			if(itsActionButtonsIconsList.getSelectedIndex() != -1)
			{

				CustomizeActionLabel aSelectedItem = itsActionButtonsIconsList.getIconListModel().getElementAt(itsActionButtonsIconsList.getSelectedIndex());
				String anIconName = aSelectedItem.getIconName();

				if(!anIconName.equals(itsToolBarActionItem.getIconName()))
				{
					isIconUpdate = true;
					itsToolBarActionItem.setIconName(anIconName);
				}
			}
	
			// The toolbar preference is read, the item is replaced in it, the item is registered
			// with the manager, and the toolbar's string form is written back as the preference.
			// The panel is refreshed last, so it sees both updates.
			ToolBar aToolBar = itsActionButtonEditorPanel.getPreferenceAsToolBar(itsToolBarName, "");
			aToolBar.updateToolbarAction(itsToolBarActionItem.getCommandCode(), itsToolBarActionItem);


			ActionButtonManager.getInstance().addToolBarAction(itsToolBarActionItem.getCommandCode(), itsToolBarActionItem);
			itsActionButtonEditorPanel.updatePreference(itsToolBarName, aToolBar.toString());			
			itsActionButtonEditorPanel.updateToolBarAction(isIconUpdate);
			
			// The dialog is disposed only when the save steps above finish; an exception in them
			// is logged by actionPerformed and leaves the dialog open.
			dispose();
		}
	}
}
