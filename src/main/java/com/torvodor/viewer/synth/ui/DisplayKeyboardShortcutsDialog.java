/*
 * Shows a modal, read-only table of keyboard shortcut assignments, with one row per modifier, key,
 * action and modes, for the image-review and non-image-review contexts. The constructor first
 * turns KeyboardShortcutManager display lists into two cached row lists. It then fills the shared
 * itsModel vector according to the user context, and only then builds the GUI around a JDataTable
 * over itsModel. Two checkboxes rebuild itsModel in place from the cached lists and fire a
 * data-changed event. Export writes the visible rows as CSV and Print sends the table to a
 * printer, and both drop always-on-top while their child dialog is open.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutMode.UserContext;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class DisplayKeyboardShortcutsDialog extends SynthDialogAlwaysOnTopHack
{	
    private static final long serialVersionUID = -515176122495111237L;
    
    // ********************************************************** 
    // STATIC VARIABLES
    // **********************************************************
    private static Vector<String> sColumnNames;
    /**
     * Column order must match the order in which populateActionList fills each row (modifier, key,
     * display name, modes), and exportToFile writes these names as the CSV header.
     */
    static
    {
	    // Initialize the column names 
	    sColumnNames = new Vector<String>();
		sColumnNames.add("Modifier");
		sColumnNames.add("Key");
		sColumnNames.add("Action");
		sColumnNames.add("Modes");
    }
    
    /**
     * Per-instance logger, used only for print and export outcomes.
     */
    private Logger sLogger = Logger.getLogger(DisplayKeyboardShortcutsDialog.class);

    // ********************************************************** 
    // INSTANCE VARIABLES
    // **********************************************************
    private Component itsOwner;

    /**
     * Fixed at construction; it decides the initial checkbox states and which rows the table
     * starts with.
     */
    private UserContext itsUserContext;
    /**
     * Both row lists are built once in the constructor; toggling the checkboxes reuses them rather
     * than querying KeyboardShortcutManager again.
     */
    private Vector<Vector<String>> itsImageReviewActionsList;
    private Vector<Vector<String>> itsNonImageReviewActionsList;
    /**
     * This same Vector instance is handed to the table in initGUI, so initModel clears and refills
     * it rather than replacing it; updateContentsOfTable only fires a change event afterwards.
     */
    private Vector<Vector<String>> itsModel = new Vector<Vector<String>>();
    
    // GUI variables
	private JPanel itsMainPanel;
    private JTable itsJTable;
    private JScrollPane itsTableJScrollPane;
    private JPanel itsWhatToDisplayJPanel;
    private JLabel itsWhatToDisplayJLabel;
    private JCheckBox itsNonImageReviewActionsJCheckBox;
    private JCheckBox itsImageReviewActionsJCheckBox;
    private JButton itsExportJButton;
    private JButton itsPrintJButton;
    private JButton itsCloseButton;
    
    /**
     * Passed unchanged to getCurrentKeyboardShortcutsForCommandCode for every command, so both
     * maps must be ready before construction.
     */
    private HashMap<String, PreferenceDto> itsTemplateSettings = null;
    private HashMap<String, PreferenceDto> itsModifiedSettings = null;

    // ********************************************************** 
    // PUBLIC INTERFACE
    // **********************************************************

    public DisplayKeyboardShortcutsDialog(Component theOwner, UserContext theUserContext,
    		HashMap<String, PreferenceDto> templateSettings,
    		HashMap<String, PreferenceDto> modifiedSettings)
    {
    	itsOwner = theOwner;
    	itsUserContext = theUserContext;
    	itsTemplateSettings = templateSettings;
    	itsModifiedSettings = modifiedSettings;
    	// Order matters: initModel copies rows from the lists built here, and initGUI wraps
    	// itsModel and reads itsUserContext for the checkbox states.
    	initActionLists();
    	// At most one flag is true; a context that is neither value leaves both false and the
    	// table starts empty.
    	initModel(theUserContext == UserContext.IMAGE_REVIEW, theUserContext == UserContext.NON_IMAGE_REVIEW);
        initGUI();
    }

    /**
     * Displays the modal Display Keyboard Shortcuts Dialog.  
     * Assigned keyboard shortcuts may be exported to file or printed.
     * @param theOwner
     * @param theUserContext
     */
    public static void showDialog(Component theOwner, UserContext theUserContext,
    		HashMap<String, PreferenceDto> templateSettings,
    		HashMap<String, PreferenceDto> modifiedSettings)
    {
        // The null check runs before the look and feel is changed, so a bad call leaves global UI
        // state untouched.
        if (theOwner == null)
        {
            throw new IllegalArgumentException("The owner of the dialog does not exist");
        }
        
        // Swing components take their UI delegates from the current look and feel when they are
        // created, so it must be set before the dialog is constructed.
        LookAndFeelManager.setSynthLookAndFeel();
        DisplayKeyboardShortcutsDialog aDialog = new DisplayKeyboardShortcutsDialog(theOwner, theUserContext, templateSettings, modifiedSettings);
        aDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // pack() resizes the dialog to its preferred size, replacing the setSize call made in
        // initGUI.
        aDialog.pack();
        // initGUI made the dialog modal, so this call blocks until Close or the window close
        // button disposes it.
        aDialog.setVisible(true);
    }

    // ********************************************************** 
    // INITIALIZATION METHODS
    // **********************************************************

    private void initActionLists()
    {
    	// Get the action lists
    	ArrayList<KeyboardShortcutManager.PrefixCommandCodePair> aImgReviewDisplayList = KeyboardShortcutManager.getInstance().getDisplayList(UserContext.IMAGE_REVIEW, true);
    	itsImageReviewActionsList = new Vector<Vector<String>>();
    	populateActionList(itsImageReviewActionsList, aImgReviewDisplayList);

    	ArrayList<KeyboardShortcutManager.PrefixCommandCodePair> aNonImgReviewDisplayList = KeyboardShortcutManager.getInstance().getDisplayList(UserContext.NON_IMAGE_REVIEW, true);
    	itsNonImageReviewActionsList = new Vector<Vector<String>>();
    	populateActionList(itsNonImageReviewActionsList, aNonImgReviewDisplayList);
    }
    
    /**
     * Commands whose code has no ViewerCommand, or whose shortcut list is null or empty, add no
     * rows. Each shortcut adds its own row, so a command bound to "Ctrl-Z" and "F5" gives
     * ("Ctrl","Z",name,modes) and ("","F5",name,modes).
     */
    private void populateActionList(Vector<Vector<String>> theActionList, ArrayList<KeyboardShortcutManager.PrefixCommandCodePair> theDisplayList)
    {
   		for (KeyboardShortcutManager.PrefixCommandCodePair aPair : theDisplayList)
   		{
   			// Get the data for each column (except the keyboard shortcut column)
        	String aCommandCode = aPair.getCommandCode();
        	String aDisplayPrefix = aPair.getDisplayPrefix();
   			ViewerCommand aViewerCommand = ViewerCommand.getViewerCommand(aCommandCode);
   			if (aViewerCommand != null)  // No warning generated here if aViewerCommand is null.
   			{
   				String aCommandName = aViewerCommand.getCommandName();
				String aCommandDisplayName = getCommandDisplayName(aCommandName, aDisplayPrefix);
				// The supported modes are requested as one string with ";" passed as the
				// separator; every row of this command shares it.
				String aSupportedModesList = KeyboardShortcutManager.getInstance().getSupportedModes(aCommandCode, ";");
				List<String> aKeyboardShortcutsForCommand = KeyboardShortcutManager.getCurrentKeyboardShortcutsForCommandCode(aCommandCode, itsTemplateSettings, itsModifiedSettings);
				if (aKeyboardShortcutsForCommand != null)
				{
	   				for (String aKeyShortcut : aKeyboardShortcutsForCommand)  // There could be more than one keyboard shortcut assigned to the command code, so have all of them included in the table.
	   				{
	   					Vector<String> aRow = new Vector<String>();
	   					aRow.add(getModifier(aKeyShortcut));
	   					aRow.add(getKey(aKeyShortcut));
	   					aRow.add(aCommandDisplayName);
	   					aRow.add(aSupportedModesList);
	   					theActionList.add(aRow);
	   				}
				}
			}
   		}
    }
    
    /**
     * Create a data model for use with the table
     * @param theIncludeImageReviewActions
     * @param theIncludeNonImageReviewActions
     */
    private void initModel(boolean theIncludeImageReviewActions, boolean theIncludeNonImageReviewActions)
    {
    	itsModel.removeAllElements();
    	// Image-review rows are added as they are, with no check for duplicates within that list.
    	if (theIncludeImageReviewActions)
    	    {itsModel.addAll(itsImageReviewActionsList);}
    	if (theIncludeNonImageReviewActions)
    	{
    		for (Vector<String> aRow : itsNonImageReviewActionsList)
    		{
    			// Vector.equals compares element by element, so a non-image row equal in all four
    			// cells to a row already present is shown only once when both boxes are checked.
    			if (!itsModel.contains(aRow))
    			    {itsModel.add(aRow);}
    		}
    	}
    }
    
    /**
     * Splits at the first '-' and only when that hyphen is not the last character. For example,
     * "Ctrl-Shift-A" gives "Ctrl", "Ctrl--" gives "Ctrl", and "-" or "A-" give "". A null shortcut
     * throws NullPointerException.
     */
    private String getModifier(String aKeyShortcut)
    {
    	String aModifier = "";
    	if (aKeyShortcut.contains("-") && (aKeyShortcut.indexOf("-") != (aKeyShortcut.length() - 1)))
    	{  // Break out the modifier if it exists
    		aModifier = aKeyShortcut.substring(0, aKeyShortcut.indexOf('-'));
    	}
    	return aModifier;
    }
    
    /**
     * Uses the same test as getModifier, so the two always split a shortcut at the same point. For
     * example, "Ctrl-Shift-A" gives "Shift-A", "Ctrl--" gives "-", and "A-" stays "A-".
     */
    private String getKey(String aKeyShortcut)
    {
    	String aKey = "";
    	if (aKeyShortcut.contains("-") && (aKeyShortcut.indexOf("-") != (aKeyShortcut.length() - 1)))
    	{  // Break out the key itself if a modifier exists
    		aKey = aKeyShortcut.substring(aKeyShortcut.indexOf('-') + 1, aKeyShortcut.length());
    	}
    	else
    	{  // Use the entire string as the key if no modifier exists
    		aKey = aKeyShortcut;
    	}
    	return aKey;
    }    
    
    
    /**
     * A prefix "Series" with name "Zoom" gives "Series: Zoom"; a null or empty prefix gives just
     * "Zoom".
     */
    private String getCommandDisplayName(String theCommandName, String theDisplayPrefix)
    {
    	String aDisplayString = "";
    	if (!StringUtils.isNullOrEmpty(theDisplayPrefix))
    		aDisplayString = theDisplayPrefix + ": ";
    	aDisplayString = aDisplayString + theCommandName;
    	
		return aDisplayString;
	}

    
	private void initGUI()
    {
		// Set the title and size of this dialog.
    	String aTitle = "Keyboard Shortcut Assignments";
		aTitle = "User Preferences: " + aTitle;
        setTitle(aTitle);

		// Only holds for a caller that skips pack(); showDialog packs afterwards.
		setSize(850, 528);
        setModal(true);
        setAlwaysOnTop(true);
    	{
    		itsMainPanel = new JPanel();
    		GridBagLayout itsMainPanelLayout = new GridBagLayout();
    		itsMainPanel.setLayout(itsMainPanelLayout);
    		// The main grid has five rows and three columns. Rows 0, 2 and 4 are 7-pixel gaps, and
    		// only row 1 (the table) and column 1 take extra space, so resizing grows the table.
    		itsMainPanelLayout.rowWeights = new double[] {0.0, 1.0, 0.0, 0.0, 0.0};
    		itsMainPanelLayout.rowHeights = new int[] {7, 350, 7, 20, 7};
    		itsMainPanelLayout.columnWeights = new double[] {0.0, 0.1, 0.0};
    		itsMainPanelLayout.columnWidths = new int[] {10, 7, 10};
    		itsMainPanel.setAlignmentX(LEFT_ALIGNMENT);
    		getContentPane().add(itsMainPanel, BorderLayout.CENTER);
    	    itsMainPanel.setPreferredSize(new Dimension(825, 482));
    	    setMinimumSize(new Dimension(550, 300));
    		{
    			itsTableJScrollPane = new JScrollPane();
    			// The component weights here are zero; stretching comes from the layout's
    			// rowWeights and columnWeights, and fill BOTH lets the scroll pane use the whole
    			// cell.
    			itsMainPanel.add(itsTableJScrollPane, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    			itsTableJScrollPane.getVerticalScrollBar().setAutoscrolls(true);
    			itsTableJScrollPane.setPreferredSize(new java.awt.Dimension(819, 381));
    			{
    			    // Overriding isCellEditable to return false makes every cell read-only.
    			    itsJTable = new JDataTable(itsModel, sColumnNames) {
    			    	private static final long serialVersionUID = 7494578664564441899L;
						@Override
    			    	public boolean isCellEditable(int theRowIndex, int theColIndex) { return false; }
    			    };
    			    // Modifier and key get narrow preferred widths and action and modes wide ones;
    			    // the table's resize mode decides the final widths.
    			    itsJTable.getColumnModel().getColumn(0).setPreferredWidth(15);
    			    itsJTable.getColumnModel().getColumn(1).setPreferredWidth(15);
    			    itsJTable.getColumnModel().getColumn(2).setPreferredWidth(200);
    			    itsJTable.getColumnModel().getColumn(3).setPreferredWidth(200);
    			    // The sorter must exist before getRowSorter is called below, or that call
    			    // returns null and setSortKeys throws.
    			    itsJTable.setAutoCreateRowSorter(true);
    			    itsTableJScrollPane.setViewportView(itsJTable);
        			itsJTable.setShowHorizontalLines(true);
        			{  // Set the row sorting
        				RowSorter aRowSorter = itsJTable.getRowSorter();
        				List<SortKey> aSortKeysList = new ArrayList<SortKey>();
        				// The initial sort is by modifier, then by key for equal modifiers, both
        				// ascending; clicking a header can change it later.
        				aSortKeysList.add(new SortKey(0, SortOrder.ASCENDING));
        				aSortKeysList.add(new SortKey(1, SortOrder.ASCENDING));
        				aRowSorter.setSortKeys(aSortKeysList);
        			}
    			}
    		}
    		{
    			itsWhatToDisplayJPanel = new JPanel();
    			GridBagLayout itsWhatToDisplayJPanelLayout = new GridBagLayout();
    			// The checkbox panel sits in row 2, directly under the table.
    			itsMainPanel.add(itsWhatToDisplayJPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    			itsWhatToDisplayJPanelLayout.rowWeights = new double[] {0.0, 0.1, 0.1, 0.1, 0.0, 0.1};
    			itsWhatToDisplayJPanelLayout.rowHeights = new int[] {27, 7, 7, 7, 17, 7};
    			itsWhatToDisplayJPanelLayout.columnWeights = new double[] {0.1, 0.1, 0.1};
    			itsWhatToDisplayJPanelLayout.columnWidths = new int[] {7, 7, 7};
    			itsWhatToDisplayJPanel.setLayout(itsWhatToDisplayJPanelLayout);
    			itsWhatToDisplayJPanel.setPreferredSize(new java.awt.Dimension(829, 137));
    			{
    				itsWhatToDisplayJLabel = new JLabel();
    				BoxLayout itsWhatToDisplayJLabelLayout = new BoxLayout(itsWhatToDisplayJLabel, javax.swing.BoxLayout.Y_AXIS);
    				itsWhatToDisplayJLabel.setLayout(itsWhatToDisplayJLabelLayout);
    				itsWhatToDisplayJPanel.add(itsWhatToDisplayJLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    				itsWhatToDisplayJLabel.setText("Actions to display:");
    				itsWhatToDisplayJLabel.setHorizontalAlignment(SwingConstants.LEFT);
    			}
        		{
        			itsImageReviewActionsJCheckBox = new JCheckBox();
        			itsWhatToDisplayJPanel.add(itsImageReviewActionsJCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        			itsImageReviewActionsJCheckBox.setText("Image Review Actions");
        			// The initial state matches the initModel call in the constructor. It is set
        			// before the listener is added, so no rebuild fires during construction.
        			itsImageReviewActionsJCheckBox.setSelected(itsUserContext == UserContext.IMAGE_REVIEW);
        			itsImageReviewActionsJCheckBox.addItemListener(new ItemListener() 
        			{
        				@Override
						public void itemStateChanged(ItemEvent e) 
        				{
        					updateContentsOfTable();
        				}});
        		}
        		{
        			itsNonImageReviewActionsJCheckBox = new JCheckBox();
        			// -1 equals GridBagConstraints.RELATIVE, so GridBagLayout picks the column
        			// from what is already in row 3.
        			itsWhatToDisplayJPanel.add(itsNonImageReviewActionsJCheckBox, new GridBagConstraints(-1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        			itsNonImageReviewActionsJCheckBox.setText("Non-Image Review Actions");
        			// This is set before its listener is added for the same reason as the
        			// image-review box, so it matches the initial model without a rebuild.
        			itsNonImageReviewActionsJCheckBox.setSelected(itsUserContext == UserContext.NON_IMAGE_REVIEW);
        			itsNonImageReviewActionsJCheckBox.addItemListener(new ItemListener() 
        			{
        				@Override
						public void itemStateChanged(ItemEvent e) 
        				{
        					updateContentsOfTable();
        				}});
        		}
    		}
    		{
    			itsExportJButton = WidgetFactory.getInstance().getJButton("Export to File");
    			// Export, Print and Close all share cell (1,3) and are told apart only by anchor:
    			// WEST, CENTER and EAST.
    			itsMainPanel.add(itsExportJButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    			itsExportJButton.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					exportToFile();
    				}});
    		}
    		{
    			itsPrintJButton = WidgetFactory.getInstance().getJButton("Print");
    			itsMainPanel.add(itsPrintJButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    			itsPrintJButton.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					printAssignedKeyboardShortcuts();
    				}});
    		}
    		{
    			itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
    			itsMainPanel.add(itsCloseButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    			itsCloseButton.addActionListener(new ActionListener() {
    				@Override
					public void actionPerformed(ActionEvent e) {
    					// Disposing ends the modal loop, so showDialog returns.
    					dispose();
    				}});
    		}
    	}
    }

	// ********************************************************** 
    // METHODS
    // **********************************************************
    
	private void printAssignedKeyboardShortcuts() 
	{
		// Always-on-top is dropped so the print dialog is not hidden behind this one. The catch
		// covers any exception, so the flag is always restored, and the boolean that print()
		// returns is ignored.
		setAlwaysOnTop(false);
    	try {itsJTable.print();}
    	catch (Exception anException)
    	{sLogger.warn("Exception while printing assigned keyboard shortcuts: " + anException.getMessage());}
    	setAlwaysOnTop(true);
	}

	/**
	 * Only APPROVE_OPTION leads to writing; a cancelled chooser skips straight to restoring
	 * always-on-top.
	 */
	private void exportToFile() 
	{
    	JFileChooser aFileChooser = new JFileChooser();
        aFileChooser.setDialogTitle("Export Keyboard Shortcut Assignments");
        aFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		aFileChooser.setSelectedFile(new File("PACS_keyboard_shortcuts.csv"));
        setAlwaysOnTop(false);
        int aSelectedOption = aFileChooser.showSaveDialog(itsOwner);
        if (aSelectedOption == JFileChooser.APPROVE_OPTION)
        {  // Create the directory chosen by the user if it does not exist.  
    		File aSelectedFile = aFileChooser.getSelectedFile();
    		String aFilePath = aSelectedFile.getAbsolutePath();
    		// The directory part keeps its trailing separator. For example, "/a/b/keys.csv" gives
    		// "/a/b/", and mkdirs creates any missing parents. If that fails, the FileWriter below
    		// throws an IOException, which is logged.
    		int aIndex = aFilePath.lastIndexOf(File.separator);
    		if (aIndex != -1)
    		{
    			String aDirectoryName = aFilePath.substring(0, aIndex + File.separator.length());
    			File aDirectory = new File(aDirectoryName);
    			if (!aDirectory.exists())
        			{aDirectory.mkdirs();}
    		}
    		
        	try 
        	{  // Export the file...
                // The FileWriter creates or truncates the file at once, so with zero table rows an
                // empty file is left and no success line is logged.
                FileWriter aFileWriter = new FileWriter(aFilePath);
                if (itsJTable.getRowCount() > 0)
                {
                	// Write out the column headers...
                	for (int i = 0; i < sColumnNames.size(); i++)
                	{
                		if (i != 0) 
                			{aFileWriter.append(',');}
                		aFileWriter.append(sColumnNames.get(i));
                	}
                	aFileWriter.append('\n');

                	// Write out the data...
                	for (int i=0; i < itsJTable.getRowCount(); i++)
                	{
                		for (int j=0; j<itsJTable.getColumnCount(); j++)
                		{
                			if (j != 0) 
                				{aFileWriter.append(',');}
                		    // Every cell holds a String built in populateActionList, so the cast
                		    // holds. Commas become ';' so each line keeps four fields; for
                		    // example, "Zoom, Pan" is written as "Zoom; Pan".
                		    aFileWriter.append(((String) itsJTable.getValueAt(i, j)).replace(',', ';'));
                		}
                		aFileWriter.append('\n');
                	}
                	
                	// Flush the output to the file.
                	aFileWriter.flush();
                	aFileWriter.close();
                	sLogger.info("Exported the user preferences level list of currently-assigned keyboard shortcuts to file " + aFilePath + ".");
                }
            }
        	catch (IOException anException)
        	{sLogger.warn("Unable to export the user preferences level list of currently-assigned keyboard shortcuts to file " + aFilePath + " due to exception: " + anException.getMessage());}
        }
		// Runs whether the user approved or cancelled the chooser.
		setAlwaysOnTop(true);
	}
	
	private void updateContentsOfTable()
	{
        // Both checkboxes are read on every change, so unchecking both empties the table. The cast
        // relies on JDataTable's model being a DefaultTableModel.
        initModel(itsImageReviewActionsJCheckBox.isSelected(), itsNonImageReviewActionsJCheckBox.isSelected());
        ((DefaultTableModel) itsJTable.getModel()).fireTableDataChanged();
	}

}
