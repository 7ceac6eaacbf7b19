package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.preferences.QuadrantSearchField;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroCustomCommandKey;
import com.zennerel.viewer.synth.ui.ActionButtonManager;
import com.zennerel.viewer.synth.ui.SearchTextArea;
import com.zennerel.viewer.synth.ui.SearchTextBox;
import com.zennerel.viewer.synth.ui.ValueChangeListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * The MacroOSActionDialog class creates the Add/Edit OS Action Dialog Panel for Macros
 * 
 */
public class MacroOSActionDialog extends SynthDialog
{
	/**
	 * Key char constants 
	 */
	private static final char SEARCH_CHAR = '$';
	/**
	 * START_CHAR, SEARCH_CHAR and END_CHAR form the placeholder written around an inserted tag in
	 * the command text: "{$" before the tag, "}" after it.
	 */
	private static final char START_CHAR = '{';
	private static final char END_CHAR = '}';

	private static final long serialVersionUID = 1L;

	/** The itsSelectedOsName holds the OS name to edit */
	private String itsSelectedOsName;

	/** The itsNameTextField holds the OS name to add */
	private JTextField itsNameTextField;

	/** The itsDICOMTagSearchTextField holds the DICOM tag search text */
	private JTextField itsDICOMTagSearchTextField;

	/** The itsWorkingDirTextField holds the working dir to add */
	private JTextField itsWorkingDirTextField;

	/** The itsCommandTextField holds the OS commands to add */
	private JTextArea itsCommandTextField;

	/** The itsMultipleInstancesCheckBox check box to allow the run instances */
	private JCheckBox itsMultipleInstancesCheckBox;

	/** The itsSaveButton holds the Save Button */
	private JButton itsSaveButton;

	/** The itsCloseButton holds the Close Button */
	private JButton itsCloseButton;

	/** The itsMacroAction indicates the whether it is a Add/Edit operation */
	private MacroManagerPanel.MacroAction itsMacroAction;

	/** The itsWarningLabel holds the validation warning message */
	private JLabel itsWarningLabel;

	/** The itsLogger Log4J logger */
	private static Logger itsLogger = Logger.getLogger(MacroOSActionDialog.class);

	/** The itsMacroOsCommandInterface reference handles to interact with the MacroCommandEditor Invoker */
	private MacroOsCommandInterface itsMacroOsCommandInterface;

	/** The constant value for OS Action to indicate the macro type */
	public static final String OS_ACTION = "OSAction";

	/** The itsDicomTagList stores the tag list to configure in the search text field */
	private Set<String> itsDicomTagList = new HashSet<String>(QuadrantSearchField.DICOM_OVERLAYS_SEARCH_LIST);

	/** The itsMacroOSActionDialogValueListener action listener value instance */
	private final MacroOSActionDialogValueListener itsMacroOSActionDialogValueListener = new MacroOSActionDialogValueListener();

	/** The Regular expression value */
	private static final String REGEX = "[a-zA-Z0-9\\s]*";


	/**
	 * The Class constructor
	 * 
	 * @param theMacroOsCommandInterface
	 * @param theMacroAction ADD/EDIT Action
	 */
	public MacroOSActionDialog(MacroOsCommandInterface theMacroOsCommandInterface, MacroManagerPanel.MacroAction theMacroAction)
	{
		// If editing is requested with no selected name, the constructor returns before initGUI,
		// so the dialog has no components and every UI field stays null.
		super();
		itsMacroAction = theMacroAction;
		itsMacroOsCommandInterface = theMacroOsCommandInterface;
		itsSelectedOsName = theMacroOsCommandInterface.getSelectedCommandName();
		if (itsSelectedOsName == null && itsMacroAction.equals(MacroManagerPanel.MacroAction.OSACTION_EDIT))
		{
			itsLogger.warn("Unable to continue the editing of Macro OS Command");
			return;
		}

		// initGUI must run first because loadOSCommandValues writes into the fields it creates.
		initGUI();
		if (itsMacroAction.equals(MacroManagerPanel.MacroAction.OSACTION_EDIT))
		{
			loadOSCommandValues();
		}
		else
		{
			// In add mode the old name becomes "" instead of null, because later code calls
			// getCodeByName and equalsIgnoreCase on it and passes it to addOrUpdateSelectionTable
			// as the old name.
			itsSelectedOsName = "";
		}
	}

	/**
	 * The method loadOSCommandValues load the collected values from backend to display in UI fields
	 */
	private void loadOSCommandValues()
	{
		try
		{
			// If no stored command is found, or loading throws, the fields stay blank and the
			// dialog still opens.
			MacroCustomCommand anOsCommand = MacroManager.getInstance().getOSCommand(itsSelectedOsName);
			if (anOsCommand != null)
			{
				itsNameTextField.setText(anOsCommand.getKey().getCommandName());
				itsWorkingDirTextField.setText(anOsCommand.getWorkingDirectory());
				itsCommandTextField.setText(anOsCommand.getAction());
				itsMultipleInstancesCheckBox.setSelected(anOsCommand.isMultipleInstances());
			}
		}
		catch(Exception theException)
		{
			itsLogger.error("Exception while loading the OS command information. Error :", theException);
		}
	}

	/**
	 * The method initGUI initiate the UI Components required for the panel
	 */
	private void initGUI()
	{
		/** Building the layout of the Panel Frame */
		String aTitle = "OS Action Editor";

		setTitle(aTitle);
		// Preferred, minimum and maximum size are equal and resizing is off, so the grid sizes
		// below are fixed.
		setPreferredSize(new java.awt.Dimension(500, 380));
		setMinimumSize(new java.awt.Dimension(500, 380));
		setMaximumSize(new java.awt.Dimension(500, 380));
		setResizable(false);
		try
		{
			JPanel aMainPanel = new JPanel();
			GridBagLayout jPanel1Layout = new GridBagLayout();
			// Two columns (labels 100, inputs 300) and six rows: name, working dir, tag search,
			// commands (150 high), checkbox, warning and buttons.
			jPanel1Layout.columnWidths = new int[] {100, 300};
			jPanel1Layout.rowHeights = new int[] {40, 40, 40, 150, 20, 10};
			jPanel1Layout.columnWeights = new double[] {0.0, 0.0};
			jPanel1Layout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
			aMainPanel.setLayout(jPanel1Layout);

			// Added name text field
			itsNameTextField = new JTextField();
			aMainPanel.add(itsNameTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
			itsNameTextField.setPreferredSize(new Dimension(300, 25));

			itsWorkingDirTextField = new JTextField();
			aMainPanel.add(itsWorkingDirTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
			itsWorkingDirTextField.setPreferredSize(new Dimension(300, 25));

			// Added DICOM Tag value search field
			itsDICOMTagSearchTextField = new SearchTextBox(itsDicomTagList, itsMacroOSActionDialogValueListener, true);
			aMainPanel.add(itsDICOMTagSearchTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
			itsDICOMTagSearchTextField.setPreferredSize(new Dimension(300, 25));

			itsCommandTextField = new SearchTextArea(itsDicomTagList, itsMacroOSActionDialogValueListener, false);
			JScrollPane aCommandFieldScrollPane = new JScrollPane(itsCommandTextField);
			aCommandFieldScrollPane.setVerticalScrollBar(new JScrollBar(JScrollBar.VERTICAL));
			aMainPanel.add(aCommandFieldScrollPane, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
			itsCommandTextField.setLineWrap(true);
			itsCommandTextField.setPreferredSize(new Dimension(300, 130));

			JLabel aNameLabel = new JLabel();
			aMainPanel.add(aNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			aNameLabel.setText("Name: ");

			JLabel aWorkingDirLabel = new JLabel();
			aMainPanel.add(aWorkingDirLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			aWorkingDirLabel.setText("Working Directory: ");

			JLabel aDICOMDirLabel = new JLabel();
			aMainPanel.add(aDICOMDirLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			aDICOMDirLabel.setText("DICOM Dictionary Search: ");

			JLabel aCommandLabel = new JLabel();
			aMainPanel.add(aCommandLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			aCommandLabel.setText("Command(s): ");

			// checkbox to allow multiple instances of OS command to run
			itsMultipleInstancesCheckBox = new JCheckBox();
			// The checkbox text continues in column 1 through the separate "run simultaneously"
			// label.
			aMainPanel.add(itsMultipleInstancesCheckBox, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 17, 0, 0), 0, 0));
			itsMultipleInstancesCheckBox.setText("Allow multiple instances to");

			JLabel aCheckBoxLabel = new JLabel();
			aMainPanel.add(aCheckBoxLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
			aCheckBoxLabel.setText("run simultaneously");

			// label to display validation warning msg.
			itsWarningLabel = WidgetFactory.getInstance().getJLabel();
			itsWarningLabel.setPreferredSize(new Dimension(165, 50));
			aMainPanel.add(itsWarningLabel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

			ActionClickHandler aClickHandler = new ActionClickHandler();

			itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
			// Save and Close share cell (1,5). Save is centered with a 40 left inset and Close is
			// anchored EAST, so they do not overlap.
			aMainPanel.add(itsSaveButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 40, 0, 0), 0, 0));
			itsSaveButton.setPreferredSize(new Dimension(65, 25));
			itsSaveButton.addActionListener(aClickHandler);

			itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
			aMainPanel.add(itsCloseButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			itsCloseButton.setPreferredSize(new Dimension(65, 25));
			itsCloseButton.addActionListener(aClickHandler);

			add(aMainPanel);


		}
		catch (Exception e)
		{

			// A failure here is only logged, so the dialog can open partly built.
			itsLogger.error("Exception while Initializing the UI in Macro OS Action Dialog :" + e.getMessage());
		}
	}

	/**
	 * The class ActionClickHandler to handle the Save/Close button action
	 */
	private class ActionClickHandler implements ActionListener
	{
		/**
		 * The method actionPerformed to perform the Action for the button
		 * 
		 * @param theActionEvent the caused action
		 */
		public void actionPerformed(ActionEvent theActionEvent)
		{
			// One handler serves both buttons and tells them apart by event source.
			Object aSource = theActionEvent.getSource();

			if (aSource.equals(itsSaveButton))
			{
				saveOsCommand();
			}
			else if (aSource.equals(itsCloseButton))
			{
				dispose();
			}
		}
	}


	/**
	 * The method saveOsCommand to validate the values entered for OS Command
	 */
	private void saveOsCommand()
	{
		String anOsCommandName = itsNameTextField.getText().trim();
		// The name is checked after trimming. REGEX allows only letters, digits and whitespace, so
		// "Open Viewer 2" passes and "run-it" fails.
		if (StringUtils.isNullOrEmpty(anOsCommandName))
			itsWarningLabel.setText("<html><font color='red'>Name field should not be empty</font></html>");
		else if (!anOsCommandName.matches(REGEX))
			itsWarningLabel.setText("<html><font color='red'>Name field should not contain special characters</font></html>");
		else
			saveOrUpdateOSAction(anOsCommandName);
	}

	/**
	 * The method saveOrUpdateOSAction to add/edit the custom OS command value into backend service
	 * 
	 * @param theOsCommandName OS command name to store
	 */
	private void saveOrUpdateOSAction(final String theOsCommandName)
	{
		try
		{
			// Names are compared by their codes. A code equal to the current one, ignoring case,
			// is not a conflict, so an edit can keep its own name.
			if (isOSCommandNameAlreadyExist(MacroManager.getInstance().getCodeByName(theOsCommandName), MacroManager.getInstance().getCodeByName(itsSelectedOsName)))
			{
				itsWarningLabel.setText("<html><font color='red'>OS Name Already Exists</font></html>");
			}
			else if (StringUtils.isNullOrEmpty(itsWorkingDirTextField.getText()) && StringUtils.isNullOrEmpty(itsCommandTextField.getText()))
			{
				itsWarningLabel.setText("<html><font color='red'>Working Directory and Commands cannot be empty.</font></html>");
			}
			else if (!isInvalidCommands())
			{
				if (itsMacroAction.equals(MacroManagerPanel.MacroAction.OSACTION_ADD))
				{
					MacroCustomCommand customCommand = prepareCustomComamnd(theOsCommandName);
					saveOSCommand(customCommand);
				}
				else if (itsMacroAction.equals(MacroManagerPanel.MacroAction.OSACTION_EDIT))
				{
					// In edit mode the old entry is removed before the new one is saved, so a
					// rename leaves no entry under the old name.
					MacroCustomCommand anOldCommand = MacroManager.getInstance().getOSCommand(itsSelectedOsName);
					itsMacroOsCommandInterface.removeOsCommand(itsSelectedOsName);
					MacroCustomCommand customCommand = prepareCustomComamnd(theOsCommandName);
					try
					{
						saveOSCommand(customCommand);
					}
					catch (Exception theSaveException)
					{
						if (anOldCommand != null)
							saveOSCommand(anOldCommand);
						throw theSaveException;
					}
				}
				// The old name lets the table replace the edited row. In add mode it is "".
				itsMacroOsCommandInterface.addOrUpdateSelectionTable(theOsCommandName, itsSelectedOsName, OS_ACTION);

				ToolBarActionItem aToolBarActionItem = new ToolBarActionItem(MacroManager.getInstance().getCodeByName(theOsCommandName), "generalToolBarItems");
				// The toolbar action is registered under "OSAction: " plus the command code.
				ActionButtonManager.getInstance().addToolBarAction(OS_ACTION + ": " + MacroManager.getInstance().getCodeByName(theOsCommandName), aToolBarActionItem);

				// The dialog closes only after a successful save. Validation failures leave it
				// open with the warning shown.
				dispose();
			}

		}
		catch (Exception theException)
		{
			// On an exception a warning is shown to the user. The error is logged and the dialog
			// stays open.
			itsLogger.error("Exception while performing Save Function for Macro OS Action Dialog :" + theException);
			itsWarningLabel.setText("<html><font color='red'>Unable to save the OS command.</font></html>");
		}
		
	}

	/**
	 * The method isInvalidCommands to validate the OS commands that are entered in the command filed
	 * 
	 * @return true/false flag to identify the entered OS command is valid or not
	 */
	private boolean isInvalidCommands()
	{
		String aCommandText = itsCommandTextField.getText().trim();
		// An empty command list is accepted here. The working directory check above has already
		// required one of the two.
		if (StringUtils.isNullOrEmpty(aCommandText))
			return false;

		String aDuplicateCommand = getDuplicateCommand(aCommandText);
		String anInvalidCommand = getInvalidCommand(aCommandText);

		// A duplicate is reported before a mixed-type line, even when both exist.
		if (!StringUtils.isNullOrEmpty(aDuplicateCommand))
		{
			itsWarningLabel.setText("<html><font color='red'>Duplicate Command found for \"" + aDuplicateCommand + "\" command.</font></html>");
			return true;
		}
		else if (!StringUtils.isNullOrEmpty(anInvalidCommand))
		{
			itsWarningLabel.setText("<html><font color='red'>Invalid Command found for \"" + anInvalidCommand + "\" command. Mixed OS commands will not support.</font></html>");
			return true;
		}
		return false;
	}

	/**
	 * The method getInvalidCommand validate the command field for Invalid command is presence
	 * 
	 * @param theCommandText Command field text
	 * @return Invalid command present in the command field
	 */
	private String getInvalidCommand(String theCommandText)
	{
		// The first non-blank line fixes the type, URI or not, as judged by isValidURI. The first
		// later line of the other type is returned. "" means all lines match.
		String[] aCommands = theCommandText.split("\n");
		String anOSCommandType = "";

		for (String aCommand : aCommands)
		{
			aCommand = aCommand.trim();
			if (!StringUtils.isNullOrEmpty(aCommand))
			{
				if (MacroManager.getInstance().isValidURI(aCommand))
				{
					if (anOSCommandType.isEmpty())
						anOSCommandType = "URI";

					if (anOSCommandType.equals("NonURI"))
						return aCommand;
				}
				else
				{
					if (anOSCommandType.isEmpty())
						anOSCommandType = "NonURI";

					if (anOSCommandType.equals("URI"))
						return aCommand;
				}
			}
		}
		return "";
	}

	/**
	 * The method getDuplicateCommand to validate the command field for duplicate command
	 * 
	 * @param theCommandText Command field text
	 * @return Duplicate commands present in the command field
	 */
	private String getDuplicateCommand(String theCommandText)
	{
		// Lines are trimmed and compared case-sensitively, and blank lines are skipped. For "a\n
		// b\na" the result is "a". "" means no repeat.
		String isDuplicateCommand = "";
		List<String> aCommandList = new ArrayList<String>();
		String[] aCommands = theCommandText.split("\n");

		for (String aCommand : aCommands)
		{
			aCommand = aCommand.trim();
			if (!StringUtils.isNullOrEmpty(aCommand))
			{
				if (aCommandList.contains(aCommand))
				{
					isDuplicateCommand = aCommand;
					break;
				}
				else
				{
					aCommandList.add(aCommand);
				}
			}
		}
		return isDuplicateCommand;
	}

	/**
	 * The method isOSCommandNameAlreadyExist to validate the new OS name is already available in the backend service
	 * 
	 * @param theNewOSCommandCode new OS name to validate
	 * @param theOldOSCommandCode current OS name
	 */
	private boolean isOSCommandNameAlreadyExist(String theNewOSCommandCode, String theOldOSCommandCode)
	{
		// theOldOSCommandCode must not be null.
		if (theOldOSCommandCode.equalsIgnoreCase(theNewOSCommandCode))
			return false;

		MacroCustomCommand anOsCommand = MacroManager.getInstance().getOSCommand(theNewOSCommandCode);

		return (anOsCommand != null);
	}

	/**
	 * The method prepareCustomComamnd does the building the customer command object before passing to backend for save
	 * 
	 * @param aOsCommandName the OS command name
	 * 
	 * @return Custom command object 
	 */
	private MacroCustomCommand prepareCustomComamnd(String aOsCommandName)
	{
		MacroCustomCommand aOSCommand = new MacroCustomCommand();
		MacroCustomCommandKey key = new MacroCustomCommandKey();
		key.setCommandCode(MacroManager.getInstance().getCodeByName(aOsCommandName));
		key.setCommandName(aOsCommandName);
		aOSCommand.setMultipleInstances(itsMultipleInstancesCheckBox.isSelected());
		// Working directory and action are stored as typed, untrimmed. The name was trimmed by the
		// caller.
		aOSCommand.setWorkingDirectory(itsWorkingDirTextField.getText());
		aOSCommand.setAction(itsCommandTextField.getText());
		aOSCommand.setUserId(MacroManager.getInstance().getUserId());
		aOSCommand.setKey(key);
		aOSCommand.setCommandType(OS_ACTION);
		return aOSCommand;
	}

	/**
	 * The method saveOSCommand does the save operation with backend service for custom OS command
	 * 
	 * @param theOsCommandName the OS command name
	 */
	private void saveOSCommand(MacroCustomCommand theOsCommandName)
	{
		itsMacroOsCommandInterface.saveNewOsCommand(theOsCommandName);
	}

	/**
	 * Listener class for DICOM Tag Search Panel so that on changes in search panel can update the Command Text Field box
	 * Text Field with the search tag.  
	 * 
	 */
	private class MacroOSActionDialogValueListener implements ValueChangeListener
	{
		/**
		 * The method valueChangeNotification is ValueChangeListener implemented method to update the Command Text Field with the
		 * value input from DICOM Tag Search Panel
		 * @param theTagValue DICOM Tag that is received from DICOM Search Text Box
		 */
		public void valueChangeNotification(String theTagValue)
		{
			// The search box is cleared so it is ready for the next lookup.
			itsDICOMTagSearchTextField.setText("");

			String startHolder = String.valueOf(START_CHAR) + String.valueOf(SEARCH_CHAR);
			String endHolder = String.valueOf(END_CHAR);

			try
			{
				// Only the first nine characters are inserted. A shorter value throws, is logged,
				// and leaves the command text unchanged.
				theTagValue = theTagValue.substring(0, 9);

				int aCursorLocation = itsCommandTextField.getCaretPosition();
				int searchKeyStartPosition = -1;
				String leftSubString = itsCommandTextField.getText(0, aCursorLocation);
				String rightSubString = itsCommandTextField.getText(aCursorLocation, itsCommandTextField.getText().length() - aCursorLocation);

				// The caret counts as inside an open placeholder only when the last "{$" before it
				// comes after the last "}".
				int lastIndexOfStartHolder = leftSubString.lastIndexOf(startHolder);
				int lastIndexOfEndHolder = leftSubString.lastIndexOf(endHolder);

				searchKeyStartPosition = (lastIndexOfStartHolder > lastIndexOfEndHolder) ? lastIndexOfStartHolder : -1;

				if (searchKeyStartPosition != -1)
				{
					// Partly typed text after an open "{$" is dropped and replaced by the tag.
					// Example: "run {$00" with the caret at the end becomes "run {$" with cursor
					// 6.
					leftSubString = leftSubString.substring(0, searchKeyStartPosition + 2);
					aCursorLocation = leftSubString.length();
				}

				if (leftSubString.trim().endsWith(startHolder))
				{
					leftSubString = leftSubString.trim();
				}
				else if (leftSubString.trim().endsWith(String.valueOf(START_CHAR)))
				{
					leftSubString = leftSubString.trim();
					leftSubString = leftSubString + SEARCH_CHAR;
				}
				else
				{
					leftSubString = leftSubString + startHolder;
					aCursorLocation = aCursorLocation + startHolder.length();
				}

				if (rightSubString.trim().startsWith(endHolder))
				{
					rightSubString = rightSubString.trim();
				}
				else
				{
					rightSubString = endHolder + rightSubString;
					aCursorLocation = aCursorLocation + endHolder.length();

				}

				// Continuing the example: right is "", so "}" is added and the cursor is 7. The
				// text becomes "run {$" + tag + "}" (16 chars), and the caret goes to 7 + 9 = 16,
				// after the brace.
				itsCommandTextField.setText(leftSubString + theTagValue + rightSubString);
				itsCommandTextField.grabFocus();
				itsCommandTextField.setCaretPosition(aCursorLocation + theTagValue.length());
			}
			catch (Exception theException)
			{
				itsLogger.error("Exception while updating the Macro Command Field Text Area Box from DICOM Dictionary Text Field Box", theException);
			}
		}
	}
}
